/*
 * Tags each trader SavedData instance with how it came to exist, and refuses setDirty(true) unless
 * that origin is a verified decode or a permitted new creation. The no-argument constructor gives
 * UNVERIFIED, the permit constructor GUARDED_NEW and the origin constructor only DECODED_VALID.
 * The raw/failure constructor gives QUARANTINED and keeps the original text and a failure
 * description.
 */
package de.quavero.settlements.runtime.persistence;

import java.util.Objects;

import net.minecraft.world.level.saveddata.SavedData;

/** Base for trader SavedData that refuses to be marked dirty unless its origin was verified. */
public abstract class GuardedTraderSavedData extends SavedData {
    public enum Origin { UNVERIFIED, DECODED_VALID, GUARDED_NEW, QUARANTINED }

    private final Origin origin;
    private final String rawQuarantine;
    private final String quarantineReason;

    protected GuardedTraderSavedData() {
        this(Origin.UNVERIFIED, null, "unverified default");
    }

    protected GuardedTraderSavedData(TraderSavedDataAccess.NewDataPermit permit) {
        this(Origin.GUARDED_NEW, null, "");
        // The null check can only follow this(...), but it still throws before the constructor
        // returns, so no GUARDED_NEW instance exists without a permit.
        Objects.requireNonNull(permit, "guarded creation permit");
    }

    protected GuardedTraderSavedData(Origin origin) {
        this(origin, null, "");
        if (origin != Origin.DECODED_VALID) throw new IllegalArgumentException("decoded origin required");
    }

    protected GuardedTraderSavedData(String raw, RuntimeException failure) {
        // Example: an IllegalStateException with message "bad" gives the reason
        // "IllegalStateException: bad".
        this(Origin.QUARANTINED, raw, failure.getClass().getSimpleName() + ": " + failure.getMessage());
    }

    private GuardedTraderSavedData(Origin origin, String raw, String reason) {
        this.origin = origin;
        this.rawQuarantine = raw;
        this.quarantineReason = reason;
    }

    public final Origin persistenceOrigin() { return origin; }
    public final String quarantineReason() { return quarantineReason; }

    public final void requireUsable() {
        if (origin != Origin.DECODED_VALID && origin != Origin.GUARDED_NEW) {
            throw new IllegalStateException("TRADER_PERSISTENCE_RECOVERY_REQUIRED: "
                + origin + ": " + quarantineReason);
        }
    }

    protected final String preservedQuarantine() {
        if (origin != Origin.QUARANTINED || rawQuarantine == null) {
            throw new IllegalStateException("No original trader JSON available");
        }
        return rawQuarantine;
    }

    @Override
    public final void setDirty(boolean dirty) {
        // Clearing the flag is always allowed, so unusable data can still be read but never queued
        // for saving.
        if (dirty) requireUsable();
        super.setDirty(dirty);
    }
}
