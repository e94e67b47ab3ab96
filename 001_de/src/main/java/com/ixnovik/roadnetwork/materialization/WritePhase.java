/*
 * Names the three kinds of effect a road write can have on its cell.
 */
package com.ixnovik.roadnetwork.materialization;

/**
 * What a single road block write does to its cell. Order of the constants is the order a column is
 * built: cells below the road are filled, the road surface is laid, and the space above is cleared.
 */
public enum WritePhase {
    SUPPORT,
    SURFACE,
    EXCAVATE
}
