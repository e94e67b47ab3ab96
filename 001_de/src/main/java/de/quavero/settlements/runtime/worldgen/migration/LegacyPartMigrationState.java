/*
 * Holds the progress of one migration job as an immutable value. Each transition returns either
 * this or a new instance, and the compact constructor re-checks every invariant on each build,
 * including for states rebuilt from stored data. A job starts through pending or nativeWorldgen
 * from a descriptor. Callers then record completed chunk slices or a block conflict, and
 * completing the last slice yields MIGRATED. matches lets a stored state be checked against a
 * freshly built descriptor before work resumes.
 */
package de.quavero.settlements.runtime.worldgen.migration;

import de.quavero.settlements.runtime.api.WorldPoint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/** Immutable, atomic progress of one fingerprinted legacy placement job. */
public record LegacyPartMigrationState(
        LegacyPartMigrationKey key,
        String dimension,
        LegacyPartMigrationFingerprint placementFingerprint,
        List<Long> expectedChunkSlices,
        List<Long> completedChunkSlices,
        LegacyPartMigrationStatus status,
        WorldPoint firstConflict
) {
    public LegacyPartMigrationState {
        Objects.requireNonNull(key, "key");
        if (dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("dimension is required");
        }
        Objects.requireNonNull(placementFingerprint, "placementFingerprint");
        // Both lists are normalised to ascending, duplicate-free and null-free lists, so equal
        // slice sets given in different orders produce equal states.
        expectedChunkSlices = sortedUnique(expectedChunkSlices, "expectedChunkSlices");
        completedChunkSlices = sortedUnique(completedChunkSlices,
                "completedChunkSlices");
        if (expectedChunkSlices.isEmpty()) {
            throw new IllegalArgumentException("expectedChunkSlices must not be empty");
        }
        // Completed slices must come from the expected set; a slice outside the job cannot be
        // claimed.
        if (!new HashSet<>(expectedChunkSlices).containsAll(completedChunkSlices)) {
            throw new IllegalArgumentException(
                    "completedChunkSlices must be a subset of expectedChunkSlices");
        }
        Objects.requireNonNull(status, "status");
        // Since completed is a duplicate-free subset of expected, equal sizes mean every expected
        // slice is done.
        boolean allCompleted = completedChunkSlices.size() == expectedChunkSlices.size();
        switch (status) {
            case PENDING -> {
                if (allCompleted || firstConflict != null) {
                    throw new IllegalArgumentException(
                            "PENDING requires incomplete slices and no conflict");
                }
            }
            case PENDING_CONFLICT -> {
                if (allCompleted || firstConflict == null
                        || !dimension.equals(firstConflict.dimension())) {
                    throw new IllegalArgumentException(
                            "PENDING_CONFLICT requires an in-dimension conflict");
                }
                // floorDiv maps negative coordinates to the correct chunk. For example x = -1
                // gives chunk -1, where plain division would give 0.
                long conflictChunk = LegacyTraderEnclosureContract.packChunk(
                        Math.floorDiv(firstConflict.x(), 16),
                        Math.floorDiv(firstConflict.z(), 16));
                if (!expectedChunkSlices.contains(conflictChunk)
                        || completedChunkSlices.contains(conflictChunk)) {
                    throw new IllegalArgumentException(
                            "conflict must be in an incomplete expected chunk slice");
                }
            }
            case MIGRATED -> {
                if (!allCompleted || firstConflict != null) {
                    throw new IllegalArgumentException(
                            "MIGRATED requires every slice and no conflict");
                }
            }
            // A part produced by native world generation records no migration writes at all.
            case NATIVE_WORLDGEN -> {
                if (!completedChunkSlices.isEmpty() || firstConflict != null) {
                    throw new IllegalArgumentException(
                            "NATIVE_WORLDGEN must not claim migration writes");
                }
            }
            // Any subset of completed slices is allowed here, including all of them. Only a
            // recorded conflict is forbidden.
            case ASSET_MISMATCH -> {
                if (firstConflict != null) {
                    throw new IllegalArgumentException(
                            "ASSET_MISMATCH is not a world-block conflict");
                }
            }
            // Statuses not listed above get no check beyond the shared ones.
            default -> {
            }
        }
    }

    public static LegacyPartMigrationState pending(
            LegacyPartMigrationDescriptor descriptor) {
        return initial(descriptor, LegacyPartMigrationStatus.PENDING);
    }

    public static LegacyPartMigrationState nativeWorldgen(
            LegacyPartMigrationDescriptor descriptor) {
        return initial(descriptor, LegacyPartMigrationStatus.NATIVE_WORLDGEN);
    }

    /**
     * Starts with no completed slices and no conflict, and takes the dimension from the origin.
     */
    private static LegacyPartMigrationState initial(
            LegacyPartMigrationDescriptor descriptor, LegacyPartMigrationStatus status) {
        Objects.requireNonNull(descriptor, "descriptor");
        return new LegacyPartMigrationState(
                descriptor.key(),
                descriptor.origin().dimension(),
                descriptor.fingerprint(),
                descriptor.expectedChunkSlices(),
                List.of(),
                status,
                null);
    }

    /**
     * Returns false for null or for any difference in key, dimension, fingerprint or slice list.
     * The lists compare equal only in the same order, and both are kept sorted.
     */
    public boolean matches(LegacyPartMigrationDescriptor descriptor) {
        return descriptor != null
                && key.equals(descriptor.key())
                && dimension.equals(descriptor.origin().dimension())
                && placementFingerprint.equals(descriptor.fingerprint())
                && expectedChunkSlices.equals(descriptor.expectedChunkSlices());
    }

    /**
     * An unexpected slice throws in every status. For MIGRATED, NATIVE_WORLDGEN or an already
     * recorded slice, the call is a no-op returning this, so repeated reports are idempotent.
     */
    public LegacyPartMigrationState recordSliceComplete(long chunkSlice) {
        if (!expectedChunkSlices.contains(chunkSlice)) {
            throw new IllegalArgumentException("chunk is not an expected migration slice");
        }
        if (status == LegacyPartMigrationStatus.MIGRATED
                || status == LegacyPartMigrationStatus.NATIVE_WORLDGEN) {
            return this;
        }
        if (status == LegacyPartMigrationStatus.ASSET_MISMATCH) {
            throw new IllegalStateException("asset-mismatched migration cannot record placement");
        }
        if (completedChunkSlices.contains(chunkSlice)) {
            return this;
        }

        ArrayList<Long> completed = new ArrayList<>(completedChunkSlices);
        completed.add(chunkSlice);
        completed.sort(Long::compareTo);
        boolean allCompleted = completed.size() == expectedChunkSlices.size();
        // The conflict is cleared only when the chunk holding it completes. For example, a
        // conflict at x = -1, z = 17 lies in chunk (-1, 1), so completing packChunk(-1, 1) clears
        // it, while completing other slices keeps PENDING_CONFLICT.
        WorldPoint remainingConflict = firstConflict;
        if (remainingConflict != null) {
            long conflictChunk = LegacyTraderEnclosureContract.packChunk(
                    Math.floorDiv(remainingConflict.x(), 16),
                    Math.floorDiv(remainingConflict.z(), 16));
            if (conflictChunk == chunkSlice) {
                remainingConflict = null;
            }
        }
        // Completion takes precedence. Otherwise the status falls back to PENDING once no conflict
        // remains.
        LegacyPartMigrationStatus next = allCompleted
                ? LegacyPartMigrationStatus.MIGRATED
                : remainingConflict == null
                        ? LegacyPartMigrationStatus.PENDING
                        : LegacyPartMigrationStatus.PENDING_CONFLICT;
        // MIGRATED must carry no conflict, or the constructor would throw.
        if (allCompleted) {
            remainingConflict = null;
        }
        return new LegacyPartMigrationState(
                key,
                dimension,
                placementFingerprint,
                expectedChunkSlices,
                completed,
                next,
                remainingConflict);
    }

    /**
     * Rejects slices outside the job, completed slices, and states whose status reports
     * terminal(). The position must also be in the state's dimension and inside the given chunk
     * slice.
     */
    public LegacyPartMigrationState recordConflict(long chunkSlice, WorldPoint position) {
        if (!expectedChunkSlices.contains(chunkSlice)) {
            throw new IllegalArgumentException("chunk is not an expected migration slice");
        }
        if (completedChunkSlices.contains(chunkSlice)) {
            throw new IllegalStateException("completed migration slice cannot become conflicted");
        }
        if (status.terminal()) {
            throw new IllegalStateException("terminal migration cannot become conflicted");
        }
        Objects.requireNonNull(position, "position");
        if (!dimension.equals(position.dimension())) {
            throw new IllegalArgumentException("conflict dimension differs");
        }
        long positionChunk = LegacyTraderEnclosureContract.packChunk(
                Math.floorDiv(position.x(), 16),
                Math.floorDiv(position.z(), 16));
        if (positionChunk != chunkSlice) {
            throw new IllegalArgumentException("conflict is outside the supplied chunk slice");
        }
        // The first conflict is kept. A later report, even from another chunk, does not replace
        // it.
        WorldPoint retained = firstConflict == null ? position : firstConflict;
        // When the state is already PENDING_CONFLICT, nothing changes, so the same instance is
        // returned instead of an equal copy.
        if (status == LegacyPartMigrationStatus.PENDING_CONFLICT
                && retained.equals(firstConflict)) {
            return this;
        }
        return new LegacyPartMigrationState(
                key,
                dimension,
                placementFingerprint,
                expectedChunkSlices,
                completedChunkSlices,
                LegacyPartMigrationStatus.PENDING_CONFLICT,
                retained);
    }

    /**
     * Keeps the completed slices and drops any conflict. The call is a no-op for MIGRATED,
     * NATIVE_WORLDGEN and ASSET_MISMATCH.
     */
    public LegacyPartMigrationState markAssetMismatch() {
        if (status == LegacyPartMigrationStatus.MIGRATED
                || status == LegacyPartMigrationStatus.NATIVE_WORLDGEN) {
            return this;
        }
        if (status == LegacyPartMigrationStatus.ASSET_MISMATCH) {
            return this;
        }
        return new LegacyPartMigrationState(
                key,
                dimension,
                placementFingerprint,
                expectedChunkSlices,
                completedChunkSlices,
                LegacyPartMigrationStatus.ASSET_MISMATCH,
                null);
    }

    /**
     * Null elements are rejected explicitly before hashing, since HashSet would accept them.
     * Duplicates are detected by comparing the set size with the list size.
     */
    private static List<Long> sortedUnique(List<Long> source, String name) {
        Objects.requireNonNull(source, name);
        if (source.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException(name + " contains null");
        }
        HashSet<Long> unique = new HashSet<>(source);
        if (unique.size() != source.size()) {
            throw new IllegalArgumentException(name + " contains duplicates");
        }
        // Stream.toList returns an unmodifiable list, so the record's lists cannot be changed
        // after construction.
        return unique.stream().sorted().toList();
    }
}
