/*
 * Three safezone states, declared in the order of their progress.
 */
package de.quavero.settlements.runtime.safezone;

/** Progress of a trader safezone: untouched, being secured by waves, or secured. */
public enum TraderSafezonePhase {
    UNSECURED,
    SECURING,
    SECURED
}
