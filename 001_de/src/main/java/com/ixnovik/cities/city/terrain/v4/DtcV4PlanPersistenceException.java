/*
 * Signals a failed snapshot load or publish; being an IllegalStateException, it is unchecked and
 * needs no throws clause.
 */
package com.ixnovik.cities.city.terrain.v4;

/** The persisted V4 plan snapshot is missing, unreadable or belongs to another world. */
public final class DtcV4PlanPersistenceException extends IllegalStateException {
    public DtcV4PlanPersistenceException(String message) {
        super(message);
    }

    public DtcV4PlanPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
