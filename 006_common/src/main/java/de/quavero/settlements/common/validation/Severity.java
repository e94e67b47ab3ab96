/*
 * Enum of three severity levels; the declaration order is what code relying on ordinal order sees.
 */
package de.quavero.settlements.common.validation;

/** Issue severity; declaration order is report order, most severe first. */
public enum Severity {
    ERROR,
    WARNING,
    INFO
}
