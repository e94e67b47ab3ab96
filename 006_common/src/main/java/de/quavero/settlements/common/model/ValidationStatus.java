/*
 * Enum of four validation outcomes with no data attached.
 */
package de.quavero.settlements.common.model;

/** Aggregate validation result of an asset or report. */
public enum ValidationStatus {
    VALID,
    VALID_WITH_WARNINGS,
    INVALID,
    UNKNOWN
}
