/*
 * Rejects a bad V4 capital plan; as an IllegalArgumentException, the snapshot decoder wraps it as
 * unreadable.
 */
package com.ixnovik.cities.city.terrain.v4;

/** A V4 capital terrain plan that is malformed, inconsistent or bound to another plan. */
public final class CapitalTerrainPlanFormatException extends IllegalArgumentException {
    public CapitalTerrainPlanFormatException(String message) {
        super(message);
    }
}
