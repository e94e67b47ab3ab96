/*
 * Decides, for a climate target, whether the entries of a climate parameter list that fit it best
 * are tied, and if so which protected biome entry among them has the lowest list index. Entries
 * are held in three bounding-box trees (all entries, protected only, unprotected only), each split
 * on the dimension whose entry centers spread widest. protectedTieIndex searches the protected
 * tree for its minimum fitness, then probes the unprotected tree only to learn whether any entry
 * beats or equals that minimum. Searches skip a subtree whose lower bound exceeds the best fitness
 * so far but keep equal bounds, so ties are still seen.
 */
package de.quavero.dtc.biomes.worldgen;

import com.mojang.datafixers.util.Pair;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterList;

/**
 * Resolves exact fitness ties involving protected biomes.
 *
 * <p>Fitness is exact integer math; the sum of the per-dimension lower
 * bounds below is therefore a safe pruning bound, and the bounded search
 * returns the same minimum fitness, distance equality included.</p>
 */
final class DtcExactTieResolver {
    /**
     * Six climate axes plus the offset, which parameter() turns into a one-point interval.
     */
    private static final int DIMENSIONS = 7;
    /**
     * Ranges of at most this many entries become a leaf that is scanned linearly.
     */
    private static final int LEAF_SIZE = 8;
    private static final int NO_INDEX = -1;
    /**
     * Built once when the class loads, from the stock Overworld preset.
     */
    private static final DtcExactTieResolver OVERWORLD = new DtcExactTieResolver(
        MultiNoiseBiomeSourceParameterList.knownPresets()
            .get(MultiNoiseBiomeSourceParameterList.Preset.OVERWORLD).values()
    );

    /**
     * orderedEntries stays in parameter-list order so biomeAt can index it; a subset tree is null
     * when its subset is empty.
     */
    private final Entry[] orderedEntries; private final Node allEntries, protectedSubset, unprotectedSubset;

    private DtcExactTieResolver(List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> parameters) {
        if (parameters.isEmpty()) {
            throw new IllegalArgumentException("exact-tie parameter list must not be empty");
        }
        orderedEntries = new Entry[parameters.size()];
        for (int i = 0; i < parameters.size(); i++) {
            Pair<Climate.ParameterPoint, ResourceKey<Biome>> pair = parameters.get(i);
            ResourceKey<Biome> biome = Objects.requireNonNull(pair.getSecond(), "biome key");
            orderedEntries[i] = new Entry(
                Objects.requireNonNull(pair.getFirst(), "parameter point"),
                biome,
                i,
                DtcNativeDelegation.preserves(biome));
        }
        // build sorts its array in place, so the full tree is built from a copy and orderedEntries
        // keeps list order.
        Entry[] allPruningEntries = orderedEntries.clone();
        allEntries = build(allPruningEntries, 0, allPruningEntries.length);
        Entry[] protectedEntries = Arrays.stream(orderedEntries)
            .filter(Entry::protectedBiome)
            .toArray(Entry[]::new);
        Entry[] unprotectedEntries = Arrays.stream(orderedEntries)
            .filter(entry -> !entry.protectedBiome())
            .toArray(Entry[]::new);
        protectedSubset = protectedEntries.length == 0 ? null : build(protectedEntries, 0, protectedEntries.length);
        unprotectedSubset = unprotectedEntries.length == 0 ? null : build(unprotectedEntries, 0, unprotectedEntries.length);
    }

    static DtcExactTieResolver overworld() {
        return OVERWORLD;
    }

    int protectedTieIndex(Climate.TargetPoint target) {
        Climate.TargetPoint safeTarget = Objects.requireNonNull(target, "target point");
        // The target has six values; the offset dimension is measured from zero in both fitness
        // and lowerBound.
        SearchAccumulator result = new SearchAccumulator(
            safeTarget.temperature(), safeTarget.humidity(), safeTarget.continentalness(),
            safeTarget.erosion(), safeTarget.depth(), safeTarget.weirdness());
        if (protectedSubset == null) return NO_INDEX;
        protectedSubset.search(result);
        long protectedFitness = result.minimumFitness();

        if (unprotectedSubset != null) {
            int unprotectedProbe = unprotectedSubset.probe(result, protectedFitness);
            // Example: protected minimum 40 and an unprotected entry at 35 gives PROBE_BELOW, so
            // the best entry is unprotected and there is no index; an unprotected entry at exactly
            // 40 is a tie, so the lowest-indexed protected minimizer is returned.
            if (unprotectedProbe == PROBE_BELOW) return NO_INDEX;
            if (unprotectedProbe == PROBE_EQUAL) return result.protectedIndex;
        }

        // No unprotected entry reaches the protected minimum; only a tie
        // among protected minimizers yields an index.
        return result.protectedTieIndex();
    }

    /**
     * Reference implementation that resolves the tie in a single search over all entries.
     */
    int singleTraversalProtectedTieIndex(Climate.TargetPoint target) {
        SearchAccumulator result = new SearchAccumulator(
            target.temperature(), target.humidity(), target.continentalness(),
            target.erosion(), target.depth(), target.weirdness());
        // Branch.search still descends into subtrees whose bound equals the current minimum, so
        // every entry at the minimum reaches accept and the result matches a full scan.
        allEntries.search(result);
        return result.protectedTieIndex();
    }

    ResourceKey<Biome> biomeAt(int parameterListIndex) {
        if (parameterListIndex < 0 || parameterListIndex >= orderedEntries.length) {
            throw new IndexOutOfBoundsException("invalid Overworld parameter-list index " + parameterListIndex);
        }
        // Entry.index is the position in the original list, so this maps a returned tie index back
        // to its biome.
        return orderedEntries[parameterListIndex].biome();
    }

    static DtcExactTieResolver forTesting(List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> parameters) {
        // List.copyOf snapshots the caller's list and rejects null elements.
        return new DtcExactTieResolver(List.copyOf(parameters));
    }

    /**
     * Recursively halves the range at the median center on its widest dimension; sorting is in
     * place, so the two children cover disjoint contiguous ranges.
     */
    private static Node build(Entry[] entries, int fromIndex, int toIndex) {
        int size = toIndex - fromIndex;
        if (size <= LEAF_SIZE) return new Leaf(Arrays.copyOfRange(entries, fromIndex, toIndex));
        int splitDimension = widestCenterDimension(entries, fromIndex, toIndex);
        Arrays.sort(
            entries,
            fromIndex,
            toIndex,
            Comparator.comparingLong((Entry entry) -> center(entry, splitDimension))
                .thenComparingInt(Entry::index));
        // For 17 entries the left half gets 8 and becomes a leaf, while the right half of 9 splits
        // again into 4 and 5.
        int midpoint = fromIndex + size / 2;
        return new Branch(build(entries, fromIndex, midpoint), build(entries, midpoint, toIndex));
    }

    private static int widestCenterDimension(Entry[] entries, int fromIndex, int toIndex) {
        int bestDimension = 0;
        // Dimension 0 always takes the first span, and a later dimension replaces it only when
        // strictly wider, so ties keep the lower dimension.
        long bestSpan = Long.MIN_VALUE;
        for (int dimension = 0; dimension < DIMENSIONS; dimension++) {
            long minimum = Long.MAX_VALUE;
            long maximum = Long.MIN_VALUE;
            for (int i = fromIndex; i < toIndex; i++) {
                long center = center(entries[i], dimension);
                minimum = Math.min(minimum, center);
                maximum = Math.max(maximum, center);
            }
            long span = maximum - minimum;
            if (span > bestSpan) { bestSpan = span; bestDimension = dimension; }
        }
        return bestDimension;
    }

    private static long center(Entry entry, int dimension) {
        Climate.Parameter parameter = parameter(entry.point(), dimension);
        // Integer division truncates toward zero, so min -3 and max 4 give 0; centers only order
        // entries for splitting.
        return (parameter.min() + parameter.max()) / 2L;
    }

    private static Climate.Parameter parameter(Climate.ParameterPoint point, int dimension) {
        return switch (dimension) {
            case 0 -> point.temperature();
            case 1 -> point.humidity();
            case 2 -> point.continentalness();
            case 3 -> point.erosion();
            case 4 -> point.depth();
            case 5 -> point.weirdness();
            // The offset becomes a degenerate interval so bounding boxes and split choice treat it
            // like the other axes.
            case 6 -> new Climate.Parameter(point.offset(), point.offset());
            default -> throw new IndexOutOfBoundsException("invalid climate dimension " + dimension);
        };
    }

    /**
     * Sum of squared distances from each target value to the entry's interval plus the squared
     * offset; integer math makes equal fitness an exact tie.
     */
    private static long fitness(Climate.ParameterPoint point, SearchAccumulator target) {
        long result = square(point.temperature().distance(target.temperature));
        result += square(point.humidity().distance(target.humidity));
        result += square(point.continentalness().distance(target.continentalness));
        result += square(point.erosion().distance(target.erosion));
        result += square(point.depth().distance(target.depth));
        result += square(point.weirdness().distance(target.weirdness));
        result += square(point.offset());
        return result;
    }

    /**
     * Squared distance from value to [minimum, maximum], zero inside it: value 5 against [2, 3]
     * gives 4, value 1 gives 1, value 2 gives 0.
     */
    private static long lowerBoundTerm(long value, long minimum, long maximum) {
        long aboveMaximum = value - maximum;
        long belowMinimum = minimum - value;
        long distance = aboveMaximum > 0L ? aboveMaximum : Math.max(belowMinimum, 0L);
        return square(distance);
    }

    private static long square(long value) { return value * value; }

    private record Entry(Climate.ParameterPoint point, ResourceKey<Biome> biome, int index, boolean protectedBiome) { }

    private static final class SearchAccumulator {
        private final long temperature, humidity, continentalness, erosion, depth, weirdness;
        /**
         * Starts at the largest long so the first accepted entry always becomes the minimum.
         */
        private long minimumFitness = Long.MAX_VALUE;
        /**
         * minimizerCount only needs to tell one minimizer from a tie, so it stops at 2;
         * protectedIndex is the lowest list index among protected entries at the current minimum.
         */
        private int minimizerCount, protectedIndex = NO_INDEX;
        SearchAccumulator(long temperature, long humidity, long continentalness, long erosion, long depth, long weirdness) {
            this.temperature = temperature;
            this.humidity = humidity;
            this.continentalness = continentalness;
            this.erosion = erosion;
            this.depth = depth;
            this.weirdness = weirdness;
        }

        long minimumFitness() { return minimumFitness; }

        void accept(Entry entry) {
            long entryFitness = DtcExactTieResolver.fitness(entry.point(), this);
            if (entryFitness < minimumFitness) {
                minimumFitness = entryFitness;
                minimizerCount = 1;
                // A strictly better entry discards earlier minimizers, including any protected
                // index they set.
                protectedIndex = entry.protectedBiome() ? entry.index() : NO_INDEX;
            } else if (entryFitness == minimumFitness) {
                minimizerCount = Math.min(2, minimizerCount + 1);
                if (entry.protectedBiome() && (protectedIndex == NO_INDEX || entry.index() < protectedIndex)) {
                    protectedIndex = entry.index();
                }
            }
        }

        /**
         * A lone minimizer is never a tie, even when it is protected.
         */
        int protectedTieIndex() { return minimizerCount >= 2 ? protectedIndex : NO_INDEX; }
    }

    /**
     * Ordered so that Math.max in Branch.probe prefers EQUAL over ABOVE.
     */
    private static final int PROBE_ABOVE = 0, PROBE_EQUAL = 1, PROBE_BELOW = 2;

    private abstract static class Node {
        /**
         * Bounding box over every entry interval below this node, one slot per dimension.
         */
        private final long[] minimum = new long[DIMENSIONS];
        private final long[] maximum = new long[DIMENSIONS];
        Node(Entry[] entries) {
            Arrays.fill(minimum, Long.MAX_VALUE);
            Arrays.fill(maximum, Long.MIN_VALUE);
            for (Entry entry : entries) include(entry);
        }
        Node(Node left, Node right) {
            for (int dimension = 0; dimension < DIMENSIONS; dimension++) {
                minimum[dimension] = Math.min(left.minimum[dimension], right.minimum[dimension]);
                maximum[dimension] = Math.max(left.maximum[dimension], right.maximum[dimension]);
            }
        }
        abstract void search(SearchAccumulator result);
        abstract int probe(SearchAccumulator target, long protectedFitness);
        /**
         * Each term is no larger than the matching fitness term of any entry inside the box, so no
         * entry below this node can score less than the sum.
         */
        final long lowerBound(SearchAccumulator result) {
            long whole = lowerBoundTerm(result.temperature, minimum[0], maximum[0]);
            whole += lowerBoundTerm(result.humidity, minimum[1], maximum[1]);
            whole += lowerBoundTerm(result.continentalness, minimum[2], maximum[2]);
            whole += lowerBoundTerm(result.erosion, minimum[3], maximum[3]);
            whole += lowerBoundTerm(result.depth, minimum[4], maximum[4]);
            whole += lowerBoundTerm(result.weirdness, minimum[5], maximum[5]);
            // The offset axis is measured from zero, matching square(offset) in fitness.
            whole += lowerBoundTerm(0L, minimum[6], maximum[6]);
            return whole;
        }
        private void include(Entry entry) {
            for (int dimension = 0; dimension < DIMENSIONS; dimension++) {
                Climate.Parameter parameter = parameter(entry.point(), dimension);
                minimum[dimension] = Math.min(minimum[dimension], parameter.min());
                maximum[dimension] = Math.max(maximum[dimension], parameter.max());
            }
        }
    }

    private static final class Leaf extends Node {
        private final Entry[] entries;
        Leaf(Entry[] entries) { super(entries); this.entries = entries; }
        void search(SearchAccumulator result) { for (Entry entry : entries) result.accept(entry); }
        /**
         * BELOW returns at once; EQUAL is remembered while scanning continues, since a later entry
         * may still be lower.
         */
        int probe(SearchAccumulator target, long protectedFitness) {
            int result = PROBE_ABOVE;
            for (Entry entry : entries) {
                long entryFitness = DtcExactTieResolver.fitness(entry.point(), target);
                if (entryFitness < protectedFitness) return PROBE_BELOW;
                if (entryFitness == protectedFitness) result = PROBE_EQUAL;
            }
            return result;
        }
    }

    private static final class Branch extends Node {
        private final Node left, right;
        Branch(Node left, Node right) { super(left, right); this.left = left; this.right = right; }
        void search(SearchAccumulator result) {
            long leftLower = left.lowerBound(result), rightLower = right.lowerBound(result);
            // Visiting the child with the smaller bound first lowers minimumFitness sooner, so the
            // other child is skipped more often.
            Node first = leftLower <= rightLower ? left : right;
            Node second = first == left ? right : left;
            long firstLower = Math.min(leftLower, rightLower), secondLower = Math.max(leftLower, rightLower);
            // Using <= rather than < still searches subtrees that can only equal the current
            // minimum, so their ties are counted.
            if (firstLower <= result.minimumFitness()) first.search(result);
            // minimumFitness is read again here because the first search may have lowered it.
            if (secondLower <= result.minimumFitness()) second.search(result);
        }
        int probe(SearchAccumulator target, long protectedFitness) {
            long leftLower = left.lowerBound(target), rightLower = right.lowerBound(target);
            Node first = leftLower <= rightLower ? left : right;
            Node second = first == left ? right : left;
            long firstLower = Math.min(leftLower, rightLower), secondLower = Math.max(leftLower, rightLower);
            int result = PROBE_ABOVE;
            // A subtree whose bound exceeds protectedFitness cannot hold an entry at or below it
            // and is skipped.
            if (firstLower <= protectedFitness) {
                result = first.probe(target, protectedFitness);
                if (result == PROBE_BELOW) return PROBE_BELOW;
            }
            if (secondLower <= protectedFitness) {
                int secondResult = second.probe(target, protectedFitness);
                if (secondResult == PROBE_BELOW) return PROBE_BELOW;
                result = Math.max(result, secondResult);
            }
            return result;
        }
    }
}
