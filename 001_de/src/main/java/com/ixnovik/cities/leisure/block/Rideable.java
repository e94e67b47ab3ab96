package com.ixnovik.cities.leisure.block;

/** A leisure block that a player can sit on or ride with the sit key. */
public interface Rideable {
    /** Height of the seat above the block's floor, in blocks. */
    double seatHeight();
}
