/*
 * Declares the contract through which planning asks where avoided structures could start, or where
 * mines could be hit, around a city footprint. A probe belongs to one structure-policy root. It
 * answers scans of inclusive chunk rectangles with the chunks they block, and it publishes the
 * reservations of a persisted capital. Every use is gated by requireLive, and the owner ends use
 * with close. The nested records check their own invariants, and they copy their sets so that a
 * result cannot change after it is built.
 */
package com.ixnovik.cities.compat;

import com.ixnovik.cities.city.model.CapitalSettlementLayout;

import java.util.Comparator;
import java.util.Objects;
import java.util.Set;

/**
 * A prepared, policy-bound view of where avoided structures could start near a city footprint.
 * Scans report the requested chunks that such a start blocks; a probe is closed when its owner is
 * done with it.
 */
public interface PotentialStructureConflictProbe extends AutoCloseable {
    /** The structure-policy root the probe was prepared against. */
    String structurePolicyRootSha256();

    /** Fails when the probe is closed or previously failed. */
    void requireLive();

    /** The view that capital planning scans through; it may be this probe itself. */
    PotentialStructureConflictProbe capitalPlanningView();

    boolean isCapitalPlanningOnly();

    boolean canPublishCapitalReservations();

    /**
     * Whether intervening in the given chunks definitely hits a mine. A probe without a mine
     * forecast knows of no definite conflict.
     */
    default MineInterventionResult definiteMineshaftConflict(
            Set<InterventionChunk> initialImpactChunks,
            int planningMaximumSubmergedBlocks) {
        // Liveness is checked first, so a closed or failed probe throws even on this default path.
        requireLive();
        Objects.requireNonNull(initialImpactChunks, "initial impact chunks");
        // The default never reports a definite conflict, whatever chunks or submerged budget it is
        // given. Only implementations that carry a mine forecast can say more.
        return MineInterventionResult.none("No mineshaft forecast bound to this probe view");
    }

    /** Publishes the reservations of a persisted capital layout bound to this policy root. */
    void publishCapitalReservations(CapitalSettlementLayout layout);

    /** Scans the requested chunks and their neighbor margin for potential starts. */
    Scan scan(Rectangle requestedChunks);

    /**
     * This override declares close without a checked exception, so callers need no catch block.
     */
    @Override
    void close();

    /** One chunk by its chunk coordinates; ordered by x, then z. */
    record Chunk(int x, int z) implements Comparable<Chunk> {
        /**
         * This ordering lets chunks sit in sorted sets and maps with a stable iteration order. For
         * example, (0, 5) comes before (1, -3).
         */
        private static final Comparator<Chunk> ORDER =
                Comparator.comparingInt(Chunk::x).thenComparingInt(Chunk::z);

        @Override
        public int compareTo(Chunk other) {
            return ORDER.compare(this, other);
        }
    }

    /** An inclusive rectangle of chunks. */
    record Rectangle(int minX, int minZ, int maxX, int maxZ) {
        public Rectangle {
            // Equal bounds are allowed, so a rectangle may be a single chunk. Only reversed bounds
            // are rejected.
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("Chunk rectangle minimum exceeds its maximum");
            }
        }

        /**
         * Both bounds are inclusive. With min 0 and max 1, chunks 0 and 1 are inside and chunk 2
         * is not.
         */
        public boolean contains(int chunkX, int chunkZ) {
            return chunkX >= minX && chunkX <= maxX && chunkZ >= minZ && chunkZ <= maxZ;
        }
    }

    /** The requested chunks, the policy root scanned under, and the requested chunks blocked. */
    record Scan(Rectangle requestedChunks, String structurePolicyRootSha256, Set<Chunk> blockedChunks) {
        public Scan {
            Objects.requireNonNull(requestedChunks, "requested chunks");
            Objects.requireNonNull(structurePolicyRootSha256, "structure-policy root");
            // Set.copyOf makes the set unmodifiable and rejects null elements, so a scan result
            // cannot change after it is built.
            blockedChunks = Set.copyOf(Objects.requireNonNull(blockedChunks, "blocked chunks"));
        }
    }

    /** A chunk whose terrain the planning intervenes in. */
    record InterventionChunk(int x, int z) {
    }

    /** Whether a planned intervention definitely hits a mine, and in which chunks. */
    record MineInterventionResult(boolean definiteConflict, Set<InterventionChunk> conflictingChunks,
            String detail) {
        public MineInterventionResult {
            conflictingChunks = Set.copyOf(Objects.requireNonNull(conflictingChunks, "conflicting chunks"));
            Objects.requireNonNull(detail, "mine intervention detail");
            // Enforces that a definite conflict comes with a non-empty chunk set, and that a
            // non-conflict comes with an empty one. For example, (true, {}) and (false, {(1, 2)})
            // both throw.
            if (definiteConflict == conflictingChunks.isEmpty()) {
                throw new IllegalArgumentException("A definite conflict names its chunks, and only then");
            }
        }

        /**
         * The detail explains why there is no conflict. The chunk set is always empty, which the
         * constructor's invariant requires.
         */
        public static MineInterventionResult none(String detail) {
            return new MineInterventionResult(false, Set.of(), detail);
        }
    }
}
