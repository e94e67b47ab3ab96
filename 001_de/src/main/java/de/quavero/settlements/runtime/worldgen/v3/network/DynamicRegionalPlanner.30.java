package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.Arrays;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String reason);
    }

    @FunctionalInterface
    interface FineReachabilityLabelSource {
        int label(int ordinal, int candidate, FineCspWorkCharger work);
    }

    static final class ReachabilityCutIndex {
        private static final long MODELED_BASE_BYTES = 2048L;
        private static final long MODELED_ENTRY_BYTES = 256L;
        private static final long MODELED_POINT_SLOT_BYTES = 24L;
        private static final long MODELED_LABEL_SLOT_BYTES = 4L;
        private static final int INITIAL_POINT_CAPACITY = 4;
        private final long maximumModeledBytes;
        private PointPartitionMap partitions = new PointPartitionMap(INITIAL_POINT_CAPACITY);
        // Base index plus the initial point table and the initial label table.
        private long retainedModeledBytes = 2160L;
        private int retainedCuts;
        private int nextLabel = 1;
        private long checks;
        private long rejections;
        private long oversizeBypasses;

        ReachabilityCutIndex(long maximumModeledBytes) {
            // The budget must at least cover the starting modeled bytes.
            if (maximumModeledBytes < 2160L) {
                throw new IllegalArgumentException("regional reachability-cut byte budget cannot hold its base index");
            }
            this.maximumModeledBytes = maximumModeledBytes;
        }

        ReachabilityCutIndex() {
            // 8 MiB of modeled bytes.
            this(8388608L);
        }

        boolean add(RegionalGridRoutePlanner.ReachabilityCutWitness witness) {
            Objects.requireNonNull(witness, "regional reachability-cut witness");
            int oldLabel = partitions.get(witness.pointKeyAt(0));
            int alreadyRetained = 0;
            for (int index = 0; index < witness.pointCount(); index++) {
                int label = partitions.get(witness.pointKeyAt(index));
                if (label != oldLabel) {
                    throw new PlanningException(FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                            "C3_ROUTE_REACHABILITY_CUT_NONLAMINAR_AUTHORITY:old_label=" + oldLabel
                                    + ";mixed_label=" + label + ";point_index=" + index
                                    + ";retained_cuts=" + retainedCuts);
                }
                if (label != 0) {
                    alreadyRetained++;
                }
            }
            int oldLabelSize = oldLabel == 0 ? 0 : partitions.labelSize(oldLabel);
            if (oldLabel != 0) {
                // A tracked label count below the witness count means the label table disagrees
                // with the point table. This is treated as corrupt state, not as a bypass.
                if (oldLabelSize < alreadyRetained) {
                    throw new PlanningException(FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                            "C3_ROUTE_REACHABILITY_CUT_LABEL_COUNT_AUTHORITY:label=" + oldLabel
                                    + ";tracked=" + oldLabelSize + ";witness=" + alreadyRetained
                                    + ";retained_cuts=" + retainedCuts);
                }
                // All witness points share oldLabel here, so alreadyRetained is either 0 or the
                // full point count. Equality means the witness is exactly the existing cut, so
                // nothing is refined and no counter changes.
                if (oldLabelSize == alreadyRetained) {
                    return false;
                }
            }
            if (nextLabel <= 0 || nextLabel == Integer.MAX_VALUE) {
                oversizeBypasses = incrementSaturated(oversizeBypasses);
                return false;
            }
            // Points under label 0 are absent from the map, and points under a nonzero label are
            // already present. Duplicate points in a new witness only overstate the size, which is
            // harmless.
            int novelPoints = oldLabel == 0 ? witness.pointCount() : 0;
            int requiredSize;
            try {
                requiredSize = Math.addExact(partitions.size(), novelPoints);
            } catch (ArithmeticException ignored) {
                oversizeBypasses = incrementSaturated(oversizeBypasses);
                return false;
            }
            int requiredCapacity = partitions.capacity();
            // Keeps the point table at most half full, which is what lets probe loops always reach
            // an empty slot. Example: size 2, capacity 4, three novel points gives required size
            // 5, so capacity goes 4 to 8 to 16. Capacity stops at 2^30.
            while (requiredSize > requiredCapacity / 2) {
                if (requiredCapacity > 536870912) {
                    oversizeBypasses = incrementSaturated(oversizeBypasses);
                    return false;
                }
                requiredCapacity *= 2;
            }
            int requiredLabelCapacity = partitions.labelCapacity();
            // Labels index labelSizes directly, so the label capacity must exceed nextLabel.
            // Example: nextLabel 4 with capacity 4 grows it to 8.
            while (nextLabel >= requiredLabelCapacity) {
                if (requiredLabelCapacity > 536870912) {
                    oversizeBypasses = incrementSaturated(oversizeBypasses);
                    return false;
                }
                requiredLabelCapacity *= 2;
            }
            // Modeled bytes after commit. Example: the first cut with point capacity 16 and label
            // capacity 4 gives 2048 + 384 + 16 + 256 = 2704.
            long retainedAfterCommit = Math.addExact(MODELED_BASE_BYTES, Math.addExact(
                    Math.addExact(requiredCapacity * MODELED_POINT_SLOT_BYTES,
                            requiredLabelCapacity * MODELED_LABEL_SLOT_BYTES),
                    (retainedCuts + 1L) * MODELED_ENTRY_BYTES));
            long requestedPeak = retainedAfterCommit;
            boolean pointGrowth = requiredCapacity != partitions.capacity();
            boolean labelGrowth = requiredLabelCapacity != partitions.labelCapacity();
            // While rehashing, the old and new tables coexist, so the peak is the current retained
            // bytes plus the new tables plus one entry. For the example above that is 2160 + 384 +
            // 16 + 256 = 2816.
            if (pointGrowth) {
                requestedPeak = Math.addExact(retainedModeledBytes, Math.addExact(
                        Math.addExact(requiredCapacity * MODELED_POINT_SLOT_BYTES,
                                requiredLabelCapacity * MODELED_LABEL_SLOT_BYTES),
                        MODELED_ENTRY_BYTES));
            } else if (labelGrowth) {
                requestedPeak = Math.addExact(retainedModeledBytes, Math.addExact(
                        requiredLabelCapacity * MODELED_LABEL_SLOT_BYTES, MODELED_ENTRY_BYTES));
            }
            // Every bypass is decided before any mutation, so a false return leaves the index
            // exactly as it was.
            if (requestedPeak > maximumModeledBytes) {
                oversizeBypasses = incrementSaturated(oversizeBypasses);
                return false;
            }
            PointPartitionMap prepared;
            if (pointGrowth) {
                prepared = partitions.grown(requiredCapacity, requiredLabelCapacity);
            } else {
                if (labelGrowth) {
                    partitions.growLabels(requiredLabelCapacity);
                }
                prepared = partitions;
            }
            int label = nextLabel;
            // The witness points move to the fresh label and the old label keeps the remainder.
            // This relies on the witness being a strict subset of the old cut, which the checks
            // above establish.
            for (int index = 0; index < witness.pointCount(); index++) {
                prepared.put(witness.pointKeyAt(index), label);
            }
            prepared.setLabelSize(label, witness.pointCount());
            if (oldLabel != 0) {
                prepared.setLabelSize(oldLabel, oldLabelSize - witness.pointCount());
            }
            partitions = prepared;
            nextLabel++;
            retainedCuts++;
            // Drops the transient rehash peak; only the post-commit model is retained.
            retainedModeledBytes = retainedAfterCommit;
            return true;
        }

        boolean separates(RegionalSettlementPlan.Point firstOutwardPort,
                          RegionalSettlementPlan.Point secondOutwardPort) {
            Objects.requireNonNull(firstOutwardPort, "first regional outward port");
            Objects.requireNonNull(secondOutwardPort, "second regional outward port");
            return separates(firstOutwardPort.x(), firstOutwardPort.z(),
                    secondOutwardPort.x(), secondOutwardPort.z());
        }

        boolean separates(int firstOutwardPortX, int firstOutwardPortZ,
                          int secondOutwardPortX, int secondOutwardPortZ) {
            return separates(RegionalGridRoutePlanner.ReachabilityCutWitness.canonicalPointKey(
                            firstOutwardPortX, firstOutwardPortZ),
                    RegionalGridRoutePlanner.ReachabilityCutWitness.canonicalPointKey(
                            secondOutwardPortX, secondOutwardPortZ));
        }

        boolean separates(long firstOutwardPortKey, long secondOutwardPortKey) {
            checks = incrementSaturated(checks);
            if (separatesPure(firstOutwardPortKey, secondOutwardPortKey)) {
                rejections = incrementSaturated(rejections);
                return true;
            }
            return false;
        }

        boolean separatesPure(long firstOutwardPortKey, long secondOutwardPortKey) {
            // Absent keys read as label 0. Two uncovered ports are therefore never separated, but
            // a covered port and an uncovered one always are.
            return partitions.get(firstOutwardPortKey) != partitions.get(secondOutwardPortKey);
        }

        /**
         * Like {@link #separatesPure(long, long)}, but charges every hash probe to the work
         * authority. Without retained cuts no two ports are separated.
         */
        boolean separatesPure(long firstOutwardPortKey, long secondOutwardPortKey,
                              FineCspWorkCharger work) {
            Objects.requireNonNull(work, "regional reachability-cut work authority");
            // With no cuts, no probe runs and nothing is charged.
            if (retainedCuts == 0) {
                return false;
            }
            return labelPure(firstOutwardPortKey, work) != labelPure(secondOutwardPortKey, work);
        }

        /**
         * Return the cut label of one outward port. Zero means no retained cut covers the port.
         */
        int labelPure(long outwardPortKey, FineCspWorkCharger work) {
            Objects.requireNonNull(work, "regional reachability-cut work authority");
            if (retainedCuts == 0) {
                return 0;
            }
            return partitions.get(outwardPortKey, work);
        }

        /**
         * Standalone estimate for one witness: an entry plus a half-load point table plus 16
         * bytes. Example: 5 points need capacity 16, giving 256 + 384 + 16 = 656.
         */
        static long modeledWeight(RegionalGridRoutePlanner.ReachabilityCutWitness witness) {
            Objects.requireNonNull(witness, "regional reachability-cut witness");
            int capacity = INITIAL_POINT_CAPACITY;
            while (witness.pointCount() > capacity / 2) {
                capacity *= 2;
            }
            return Math.addExact(MODELED_ENTRY_BYTES, Math.addExact(capacity * MODELED_POINT_SLOT_BYTES, 16L));
        }

        int size() {
            return retainedCuts;
        }

        /**
         * Matches size(). It is 0 before the first retained cut, and FineReachabilityLabelMemo
         * rejects generation 0.
         */
        int generation() {
            return retainedCuts;
        }

        long retainedModeledBytes() {
            return retainedModeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        long checks() {
            return checks;
        }

        long rejections() {
            return rejections;
        }

        long oversizeBypasses() {
            return oversizeBypasses;
        }

        /**
         * Counters stop at Long.MAX_VALUE instead of wrapping negative.
         */
        private static long incrementSaturated(long value) {
            return value == Long.MAX_VALUE ? value : value + 1L;
        }

        /**
         * Open-addressing map from a canonical point key to the label of the most recent
         * retained cut holding that point, with a point count per label.
         */
        private static final class PointPartitionMap {
            private final long[] keys;
            private final int[] labels;
            private final byte[] states;
            /**
             * Four label slots, matching the initial label table counted in the starting 2160
             * bytes.
             */
            private int[] labelSizes = new int[4];
            private int size;

            private PointPartitionMap(int capacity) {
                if (capacity < 4 || Integer.bitCount(capacity) != 1) {
                    throw new IllegalArgumentException("regional point-cut table capacity must be a power of two");
                }
                keys = new long[capacity];
                labels = new int[capacity];
                states = new byte[capacity];
            }

            private int get(long key) {
                // Entries are never removed and the table stays at most half full, so probing from
                // the home slot ends at the key or at an empty slot. The mask wraps the index:
                // (slot + 1) & (length - 1).
                for (int slot = slot(key, keys.length); states[slot] != 0; slot = slot + 1 & (keys.length - 1)) {
                    if (keys[slot] == key) {
                        return labels[slot];
                    }
                }
                return 0;
            }

            /**
             * Same probe as {@link #get(long)}, charging one work unit per probed slot.
             */
            private int get(long key, FineCspWorkCharger work) {
                int slot = slot(key, keys.length);
                while (true) {
                    // Charged before the slot is read, so a lookup that stops at its first slot
                    // still costs one unit.
                    work.reserve(1L, "reachability_cut_hash_probe");
                    if (states[slot] == 0) {
                        return 0;
                    }
                    if (keys[slot] == key) {
                        return labels[slot];
                    }
                    slot = slot + 1 & (keys.length - 1);
                }
            }

            private void put(long key, int label) {
                int slot = slot(key, keys.length);
                while (states[slot] != 0) {
                    if (keys[slot] == key) {
                        // An existing key only takes the new label; size counts distinct keys.
                        labels[slot] = label;
                        return;
                    }
                    slot = slot + 1 & (keys.length - 1);
                }
                states[slot] = 1;
                keys[slot] = key;
                labels[slot] = label;
                size++;
            }

            private int labelSize(int label) {
                return label < labelSizes.length ? labelSizes[label] : 0;
            }

            private void setLabelSize(int label, int labelSize) {
                if (label < 0 || label >= labelSizes.length || labelSize < 0) {
                    throw new IllegalArgumentException("invalid regional point-partition label size");
                }
                labelSizes[label] = labelSize;
            }

            /**
             * An equal capacity is accepted and copies nothing.
             */
            private void growLabels(int capacity) {
                if (capacity < labelSizes.length || Integer.bitCount(capacity) != 1) {
                    throw new IllegalArgumentException("regional label table capacity must be a growing power of two");
                }
                if (capacity != labelSizes.length) {
                    labelSizes = Arrays.copyOf(labelSizes, capacity);
                }
            }

            private PointPartitionMap grown(int capacity, int labelCapacity) {
                PointPartitionMap grown = new PointPartitionMap(capacity);
                // The label table is grown first so the copy of the old label sizes fits.
                grown.growLabels(labelCapacity);
                System.arraycopy(labelSizes, 0, grown.labelSizes, 0, labelSizes.length);
                for (int slot = 0; slot < states.length; slot++) {
                    if (states[slot] != 0) {
                        grown.put(keys[slot], labels[slot]);
                    }
                }
                return grown;
            }

            private int size() {
                return size;
            }

            private int capacity() {
                return keys.length;
            }

            private int labelCapacity() {
                return labelSizes.length;
            }

            /**
             * Masking requires a power-of-two capacity, which the constructor enforces.
             */
            private static int slot(long key, int capacity) {
                return (int) DynamicRegionalPlanner.mix64(key) & (capacity - 1);
            }
        }
    }

    /**
     * Per-generation table of reachability labels for every ordinal and candidate pair. The
     * table stays disabled when it would exceed its modeled byte budget.
     */
    static final class FineReachabilityLabelMemo {
        private static final long MODELED_BASE_BYTES = 256L;
        private static final int MISS = -1;
        private final int ordinalCount;
        private final int candidateCount;
        private final int entryCount;
        private final long retainedModeledBytes;
        private int[] entries;
        private int preparedGeneration;

        FineReachabilityLabelMemo(int ordinalCount, int candidateCount, long maximumModeledBytes) {
            if (ordinalCount < 1 || candidateCount < 1 || maximumModeledBytes < 1L) {
                throw new IllegalArgumentException("invalid C3 fine reachability-label memo authority");
            }
            this.ordinalCount = ordinalCount;
            this.candidateCount = candidateCount;
            int requestedEntries;
            long requestedBytes;
            // An overflowing entry or byte count is treated as over budget, which disables the
            // memo instead of failing.
            try {
                requestedEntries = Math.multiplyExact(ordinalCount, candidateCount);
                requestedBytes = Math.addExact(MODELED_BASE_BYTES,
                        FinePrimaryDistanceCache.primitiveArrayBytes(requestedEntries, Integer.BYTES));
            } catch (ArithmeticException overflow) {
                requestedEntries = 0;
                requestedBytes = Long.MAX_VALUE;
            }
            // A disabled memo models only its base bytes and never allocates.
            if (requestedBytes > maximumModeledBytes) {
                entryCount = 0;
                retainedModeledBytes = MODELED_BASE_BYTES;
            } else {
                entryCount = requestedEntries;
                retainedModeledBytes = requestedBytes;
            }
        }

        /**
         * Fill the table once per generation, charging allocation and every entry to the work
         * authority. Returns whether lookups are authoritative afterwards.
         */
        boolean materialize(int generation, FineCspWorkCharger work, FineReachabilityLabelSource source) {
            requireGeneration(generation);
            Objects.requireNonNull(work, "C3 fine reachability-label work authority");
            Objects.requireNonNull(source, "C3 fine reachability-label source");
            // A disabled memo charges nothing and never calls the source.
            if (entryCount == 0) {
                return false;
            }
            // The same generation is never refilled or charged again.
            if (preparedGeneration == generation) {
                return true;
            }
            // The array is allocated and charged once, then reused across generations.
            int[] active = entries;
            if (active == null) {
                work.reserve(entryCount, "reachability_label_materialization_allocation");
                active = new int[entryCount];
            }
            // Cleared before filling, so if the source or work charge throws midway, find reports
            // MISS rather than a partly filled table. Generations are at least 1, so 0 never
            // matches.
            preparedGeneration = 0;
            for (int ordinal = 0; ordinal < ordinalCount; ordinal++) {
                for (int candidate = 0; candidate < candidateCount; candidate++) {
                    work.reserve(1L, "reachability_label_materialization_entry");
                    active[index(ordinal, candidate)] = source.label(ordinal, candidate, work);
                }
            }
            entries = active;
            preparedGeneration = generation;
            return true;
        }

        int find(int generation, int ordinal, int candidate) {
            requireGeneration(generation);
            requireLookup(ordinal, candidate);
            // MISS until the table is materialized for this exact generation.
            return entries == null || preparedGeneration != generation
                    ? MISS
                    : entries[index(ordinal, candidate)];
        }

        /**
         * A negative required label, a missing entry or a matching label all count as retained.
         */
        boolean retainsComponentOrUnknown(int generation, int ordinal, int candidate,
                                          int requiredLabel) {
            if (requiredLabel < 0) {
                return true;
            }
            int label = find(generation, ordinal, candidate);
            // Only a known label that differs from the required one excludes a candidate; MISS or
            // any negative label keeps it.
            return label < 0 || label == requiredLabel;
        }

        long retainedModeledBytes() {
            return retainedModeledBytes;
        }

        boolean cacheable() {
            return entryCount != 0;
        }

        boolean allocated() {
            return entries != null;
        }

        int preparedGeneration() {
            return preparedGeneration;
        }

        private int index(int ordinal, int candidate) {
            // Always in range once requireLookup or the materialize loops bound the arguments; the
            // exact arithmetic only guards the int product.
            return Math.addExact(Math.multiplyExact(ordinal, candidateCount), candidate);
        }

        private void requireGeneration(int generation) {
            if (generation < 1) {
                throw new IllegalArgumentException("C3 fine reachability-label generation must be positive");
            }
        }

        private void requireLookup(int ordinal, int candidate) {
            if (ordinal < 0 || ordinal >= ordinalCount
                    || candidate < 0 || candidate >= candidateCount) {
                throw new IllegalArgumentException("C3 fine reachability-label lookup escaped its authority");
            }
        }
    }

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    private record C3Placement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                               RegionalSettlementPlan.Location location) {
    }

    enum ExactPlacementFailureStage {
        NONE("none"),
        SPATIAL_FILTER("spatial_filter"),
        PREVIOUS_ACCEPTANCE_REJECTION("previous_acceptance_rejection"),
        EXACT_LOCATION("exact_location"),
        SURFACE_PREFLIGHT("surface_preflight"),
        GATEWAY("gateway"),
        FINAL_ENVELOPE("final_envelope"),
        FLEET_TRADER("fleet_trader"),
        WORLD_COORDINATE("world_coordinate"),
        COVERAGE("coverage"),
        UNKNOWN("unknown");

        /**
         * The serialized name is kept separate from the constant name, so renaming a constant does
         * not change it.
         */
        private final String serializedName;

        ExactPlacementFailureStage(String serializedName) {
            this.serializedName = serializedName;
        }

        String serializedName() {
            return serializedName;
        }
    }

    enum ExactPlacementFailureReason {
        NONE("none"),
        ENVELOPE_SEPARATION("envelope_separation"),
        PREVIOUS_ACCEPTANCE_REJECTION("previous_acceptance_rejection"),
        EXACT_LOCATION_UNSUITABLE("exact_location_unsuitable"),
        DRY_CORE_SURFACE_FLUID("dry_core_surface_fluid"),
        OCEAN_BIOME_IN_ENVELOPE_OR_HALO("ocean_biome_in_envelope_or_halo"),
        REJECTED_LARGE_WATER_IN_ENVELOPE_OR_HALO("rejected_large_water_in_envelope_or_halo"),
        OUTSIDE_REQUIRED_MACRO_ZONE("outside_required_macro_zone"),
        FOREIGN_STRUCTURE_PROTECTION("foreign_structure_protection"),
        LAYOUT_ENVELOPE_HASH_MISMATCH("layout_envelope_hash_mismatch"),
        UNSUPPORTED_LOCAL_BRIDGE_CHANNEL("unsupported_local_bridge_channel"),
        GATEWAY_OUTWARD_PORT_NOT_ROUTABLE("gateway_outward_port_not_routable"),
        FLEET_TRADER_ENVELOPE_GAP("fleet_trader_envelope_gap"),
        WORLD_COORDINATE_OVERFLOW("world_coordinate_overflow"),
        DENSITY_CAP("density_cap"),
        UNKNOWN("unknown");

        private final String serializedName;

        ExactPlacementFailureReason(String serializedName) {
            this.serializedName = serializedName;
        }

        String serializedName() {
            return serializedName;
        }

        static ExactPlacementFailureReason fromSealFailure(
                GeneratorNativeRegionalGridFactory.LocalEnvelopeSealFailure failure) {
            // The switch has no default, so every seal failure constant must be mapped here.
            return switch (Objects.requireNonNull(failure, "local-envelope seal failure")) {
                case NONE -> NONE;
                case OUTSIDE_REQUIRED_MACRO_ZONE -> OUTSIDE_REQUIRED_MACRO_ZONE;
                case FOREIGN_STRUCTURE_PROTECTION -> FOREIGN_STRUCTURE_PROTECTION;
                case LAYOUT_ENVELOPE_HASH_MISMATCH -> LAYOUT_ENVELOPE_HASH_MISMATCH;
                case DRY_CORE_SURFACE_FLUID -> DRY_CORE_SURFACE_FLUID;
                case OCEAN_BIOME_IN_ENVELOPE_OR_HALO -> OCEAN_BIOME_IN_ENVELOPE_OR_HALO;
                case REJECTED_LARGE_WATER_IN_ENVELOPE_OR_HALO -> REJECTED_LARGE_WATER_IN_ENVELOPE_OR_HALO;
                case UNSUPPORTED_LOCAL_BRIDGE_CHANNEL -> UNSUPPORTED_LOCAL_BRIDGE_CHANNEL;
            };
        }
    }

    record PlacementAttempt(C3Placement placement, String failure,
                            ExactPlacementFailureStage failureStage,
                            ExactPlacementFailureReason failureReason) {
        PlacementAttempt {
            // Null checks run first so failure.equals cannot throw.
            failure = Objects.requireNonNull(failure, "placement failure");
            failureStage = Objects.requireNonNull(failureStage, "placement failure stage");
            failureReason = Objects.requireNonNull(failureReason, "placement failure reason");
            boolean accepted = placement != null;
            // Acceptance must agree with all three failure fields: failure text "none", stage NONE
            // and reason NONE together, or none of them.
            if (accepted != failure.equals("none")
                    || accepted != (failureStage == ExactPlacementFailureStage.NONE)
                    || accepted != (failureReason == ExactPlacementFailureReason.NONE)) {
                throw new IllegalArgumentException("inconsistent exact placement attempt");
            }
        }

        static PlacementAttempt accepted(C3Placement placement) {
            return new PlacementAttempt(Objects.requireNonNull(placement, "accepted C3 placement"),
                    "none", ExactPlacementFailureStage.NONE, ExactPlacementFailureReason.NONE);
        }

        /**
         * A failure text of "none" is rejected by the record constructor.
         */
        static PlacementAttempt rejected(String failure) {
            return rejected(ExactPlacementFailureStage.UNKNOWN,
                    ExactPlacementFailureReason.UNKNOWN, failure);
        }

        static PlacementAttempt rejected(ExactPlacementFailureStage stage,
                                         ExactPlacementFailureReason reason,
                                         String failure) {
            // A null stage or reason passes this check and then fails the null checks below.
            if (stage == ExactPlacementFailureStage.NONE
                    || reason == ExactPlacementFailureReason.NONE) {
                throw new IllegalArgumentException("rejected placement needs a failure stage and reason");
            }
            return new PlacementAttempt(null, Objects.requireNonNull(failure, "failure"),
                    Objects.requireNonNull(stage, "failure stage"),
                    Objects.requireNonNull(reason, "failure reason"));
        }

        PlacementAttempt withFailureContext(String contextualFailure) {
            if (placement != null) {
                throw new IllegalStateException("accepted placement cannot acquire rejection context");
            }
            // Keeps the stage and reason and replaces only the failure text; valid for rejections
            // only.
            return rejected(failureStage, failureReason, contextualFailure);
        }
    }

}
