/*
 * Enum of three sleeper placement kinds with no data.
 */
package de.quavero.settlements.common.model;

/** Where a sleeper may be placed. */
public enum SleeperType {
    INDOOR_SLEEPER,
    OUTDOOR_SLEEPER,
    BOTH_SLEEPER
}
