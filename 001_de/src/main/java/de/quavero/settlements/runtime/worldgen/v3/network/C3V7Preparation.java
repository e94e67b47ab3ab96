/*
 * Defines the typed states in which preparing a C3 local place catalog can end, and the checked
 * records that carry a lazy preparation forward. A result is either OrdinaryReady with a catalog
 * or LazyRequired with a trigger that must equal the preparation's own. ZoneCapacity holds the
 * validated output of a capacity pass, and LazyReady ties a preparation to that capacity field by
 * field. bindTarget then yields a BoundLazyObjective that repeats the match, checks the target
 * against the capacity range and binds the preparation to it. Both AutoCloseable records close the
 * same preparation object they were given.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.io.Serial;
import java.util.Objects;

/**
 * Immutable preparation states for a C3 local place catalog.
 */
sealed interface C3V7Preparation permits C3V7Preparation.OrdinaryReady, C3V7Preparation.LazyRequired {
    /** Preparation finished with a ready catalog. */
    record OrdinaryReady(C3LocalPlaceCatalog catalog) implements C3V7Preparation {
        public OrdinaryReady {
            Objects.requireNonNull(catalog, "ordinary-ready C3 catalog");
        }
    }

    /** Lazy preparation is required; the trigger must match the preparation's own trigger. */
    record LazyRequired(
        Trigger trigger,
        C3LocalPlaceCatalog.LazyPreparation preparation
    ) implements C3V7Preparation {
        public LazyRequired {
            Objects.requireNonNull(trigger, "C3 lazy-preparation trigger");
            Objects.requireNonNull(preparation, "C3 lazy preparation");
            // Reference comparison suffices because Trigger is an enum.
            if (preparation.trigger() != trigger) {
                throw new IllegalArgumentException(
                    "C3 lazy-preparation trigger drifted across its typed boundary");
            }
        }
    }

    /**
     * An interface field, so implicitly public static final; ZoneCapacity rejects any other
     * authority version.
     */
    int CURRENT_CAPACITY_AUTHORITY_VERSION = 2;

    /** Immutable zone capacity computed by the cheap capacity pass. */
    record ZoneCapacity(
        int authorityVersion,
        long worldSeed,
        MacroZone zone,
        String inputFingerprint,
        int requiredLocations,
        int minimumTargetLocations,
        int capacityLocations,
        long usableAreaBlocks
    ) {
        public ZoneCapacity {
            // A capacity computed under any other authority version cannot be constructed.
            if (authorityVersion != CURRENT_CAPACITY_AUTHORITY_VERSION) {
                throw new IllegalArgumentException("unsupported C3 zone-capacity authority version");
            }
            zone = Objects.requireNonNull(zone, "C3 zone-capacity macro zone");
            // Reassigning the component parameter makes the record store the checked value.
            inputFingerprint = requireSha256(
                inputFingerprint,
                "C3 zone-capacity input fingerprint"
            );
            // Exactly two: owner city and primary-trader outpost, the same as plan 5's
            // minimumTarget in C3RegionalRoleSchedule.
            if (requiredLocations != 2) {
                throw new IllegalArgumentException(
                    "C3 zone-capacity requires owner city plus primary-trader outpost");
            }
            // Keeps required <= floor <= capacity; required 2, floor 4, capacity 9 passes, while
            // floor 10 with capacity 9 fails.
            if (minimumTargetLocations < requiredLocations
                || minimumTargetLocations > capacityLocations) {
                throw new IllegalArgumentException(
                    "C3 zone-capacity coverage floor must remain inside required..capacity");
            }
            // 15 is the largest target count C3RegionalRoleSchedule accepts.
            if (capacityLocations < requiredLocations
                || capacityLocations > 15) {
                throw new IllegalArgumentException(
                    "C3 zone capacity must cover its required prefix and remain in 2..15");
            }
            if (usableAreaBlocks <= 0L) {
                throw new IllegalArgumentException("C3 zone-capacity usable area is empty");
            }
        }

        private static String requireSha256(String value, String label) {
            String hash = Objects.requireNonNull(value, label);
            // A SHA-256 digest is 32 bytes, which is 64 hex characters.
            if (hash.length() != 64) {
                throw new IllegalArgumentException(label + " is not SHA-256");
            }
            for (int index = 0; index < hash.length(); index++) {
                char current = hash.charAt(index);
                // Only 0-9 and a-f pass, so an uppercase digest of the right length fails with the
                // second message.
                if ((current < '0' || current > '9') && (current < 'a' || current > 'f')) {
                    throw new IllegalArgumentException(label + " is not lowercase SHA-256");
                }
            }
            return hash;
        }
    }

    /** Lazy preparation checked against the zone capacity it was computed for. */
    record LazyReady(
        Trigger trigger,
        C3LocalPlaceCatalog.LazyPreparation preparation,
        ZoneCapacity capacity
    ) implements AutoCloseable {
        public LazyReady {
            Objects.requireNonNull(trigger, "C3 v8 lazy-ready trigger");
            Objects.requireNonNull(preparation, "C3 v8 lazy-ready preparation");
            Objects.requireNonNull(capacity, "C3 v8 lazy-ready capacity");
            // Only PRIMARY_COARSE_READY is accepted, unlike LazyRequired, and every
            // capacity-related field of the preparation must equal the capacity record: zones are
            // compared with !=, the fingerprint with equals, and minimumTargetCount must equal
            // requiredLocations, which is 2.
            if (trigger != Trigger.PRIMARY_COARSE_READY
                || preparation.trigger() != trigger
                || preparation.worldSeed() != capacity.worldSeed()
                || preparation.grid().zone() != capacity.zone()
                || preparation.minimumTargetCount() != capacity.requiredLocations()
                || preparation.minimumTargetLocations() != capacity.minimumTargetLocations()
                || preparation.capacityTargetCount() != capacity.capacityLocations()
                || !preparation.capacityInputFingerprint().equals(capacity.inputFingerprint())
                || preparation.usableAreaBlocks() != capacity.usableAreaBlocks()) {
                throw new IllegalArgumentException(
                    "C3 v8 lazy-ready state drifted from its cheap capacity authority");
            }
        }

        /** Binds the preparation to one target location count. */
        BoundLazyObjective bindTarget(int targetLocations) {
            // Hands on the same preparation object, so closing either this record or the bound
            // objective closes that one preparation; the target range is checked by the new
            // record.
            return new BoundLazyObjective(preparation, capacity, targetLocations);
        }

        @Override
        public void close() {
            preparation.close();
        }
    }

    /** A lazy preparation bound to a target inside its zone capacity. */
    record BoundLazyObjective(
        C3LocalPlaceCatalog.LazyPreparation preparation,
        ZoneCapacity capacity,
        int targetLocations
    ) implements AutoCloseable {
        public BoundLazyObjective {
            Objects.requireNonNull(preparation, "C3 bound lazy preparation");
            Objects.requireNonNull(capacity, "C3 bound zone capacity");
            // Repeats LazyReady's field match so this record cannot be built directly around a
            // mismatched preparation, and adds the target range [minimumTargetLocations,
            // capacityLocations]; floor 4 and capacity 9 accept 4..9.
            if (preparation.trigger() != Trigger.PRIMARY_COARSE_READY
                || preparation.worldSeed() != capacity.worldSeed()
                || preparation.grid().zone() != capacity.zone()
                || preparation.minimumTargetCount() != capacity.requiredLocations()
                || preparation.minimumTargetLocations() != capacity.minimumTargetLocations()
                || preparation.capacityTargetCount() != capacity.capacityLocations()
                || !preparation.capacityInputFingerprint().equals(capacity.inputFingerprint())
                || preparation.usableAreaBlocks() != capacity.usableAreaBlocks()
                || targetLocations < capacity.minimumTargetLocations()
                || targetLocations > capacity.capacityLocations()) {
                throw new IllegalArgumentException(
                    "C3 bound target escaped its immutable zone capacity");
            }

            // Runs only after every check passes, so a rejected target never reaches the
            // preparation; this call on the shared preparation is a side effect of constructing
            // the record.
            preparation.bindTargetCount(targetLocations);
        }

        @Override
        public void close() {
            preparation.close();
        }
    }

    /** Thrown when a zone cannot provide its required locations. */
    final class ZoneCapacityUnavailableException extends IllegalStateException {
        @Serial
        private static final long serialVersionUID = 1L;

        ZoneCapacityUnavailableException(
            MacroZone zone,
            int requiredLocations,
            String detail
        ) {
            // Message format is C3_ZONE_CAPACITY_UNAVAILABLE:zone=<serialized
            // name>;required=<n>;detail=<text>; a null zone or detail throws NullPointerException
            // while the message is built.
            super(
                "C3_ZONE_CAPACITY_UNAVAILABLE:zone="
                    + Objects.requireNonNull(zone, "C3 capacity-failure zone").serializedName()
                    + ";required="
                + requiredLocations
                    + ";detail="
                    + Objects.requireNonNull(detail, "C3 capacity-failure detail"));
        }
    }

    /**
     * LazyReady and BoundLazyObjective accept only PRIMARY_COARSE_READY; LazyRequired accepts any
     * value that matches its preparation.
     */
    enum Trigger {
        PRIMARY_COARSE_READY,
        BROAD_PREFIX_EXHAUSTED,
        TRADER_SURFACE_PREFIX_EXHAUSTED,
        ORDINARY_EXACT_EXHAUSTED
    }
}
