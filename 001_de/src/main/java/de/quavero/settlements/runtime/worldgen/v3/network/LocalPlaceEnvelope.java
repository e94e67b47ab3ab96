/*
 * Stores a planar shape on an integer X/Z lattice as canonical row spans tagged with category bit
 * masks, and answers geometric queries on it: point containment, exact squared Euclidean distance,
 * dilation by a radius (per row or materialized as a new shape), minimum distance and minimum-gap
 * tests between two shapes. Every constructor path passes spans through canonicalize or
 * requireCanonicalRows, then derives category-blind DistanceRow intervals and Bounds that the fast
 * query paths use. PlacedEnvelope pairs a shape with a Translation and maps world coordinates into
 * the shape's relative frame before delegating. The envelope's own mutable state is two lazily
 * filled caches, a per-radius dilation profile and the canonical hash, published through volatile
 * fields and atomic array slots.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Exact canonical integer row-span geometry for one semantic local place.
 * Categories are independent bit flags; a point may belong to more than one
 * category. Spans are sorted by Z and X and never overlap; adjacent spans of a
 * row with equal categories are merged.
 */
public final class LocalPlaceEnvelope {
    /**
     * Only version 1 exists; the codec's intRange(1, 1) rejects any other value while decoding,
     * and decode checks it again.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * Serializes as schema_version plus the canonical row_spans; decoding goes through the public
     * constructor, so spans read from data are re-canonicalized and validated like any caller
     * input.
     */
    public static final Codec<LocalPlaceEnvelope> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(1, 1).fieldOf("schema_version").forGetter(LocalPlaceEnvelope::schemaVersion),
            RowSpan.CODEC.listOf().fieldOf("row_spans").forGetter(LocalPlaceEnvelope::rowSpans)
    ).apply(instance, LocalPlaceEnvelope::decode));

    /**
     * Upper bound on the spans accepted by canonicalize and requireCanonicalRows, and on the
     * estimated span count of a materialized dilation.
     */
    private static final int MAXIMUM_INPUT_SPANS = 1_000_000;
    /** Largest radius accepted by {@link #dilated}. */
    private static final int MAXIMUM_MATERIALIZED_DILATION_RADIUS = 4_096;
    // The dense all-category cache is only an optimization. Large
    // envelopes keep the exact per-query computation instead of retaining one
    // complete interval list for every possibly inspected row.
    private static final int MAXIMUM_CACHED_DILATION_ROWS = 16_384;
    /**
     * Widest X range, in columns, that computeDilatedIntervalsAtZ may represent as a bitmap;
     * 16,384 columns take 256 longs.
     */
    private static final int MAXIMUM_DILATION_BITMAP_COLUMNS = 16_384;
    /**
     * Cached once so that loops over categories do not copy the array that values() returns on
     * each call.
     */
    private static final Category[] CATEGORY_VALUES = Category.values();
    private static final int CATEGORY_COUNT = CATEGORY_VALUES.length;
    /**
     * One bit per category ordinal; with the six constants declared below this is 63, binary
     * 111111. Passing this mask selects the faster category-blind paths.
     */
    private static final int ALL_CATEGORY_MASK = (1 << CATEGORY_COUNT) - 1;

    /**
     * Canonical spans: sorted by Z then X, non-overlapping, with adjacent spans of equal mask
     * merged. Spans with different masks may still touch.
     */
    private final List<RowSpan> rowSpans;
    /**
     * The same geometry with categories dropped: one entry per occupied Z in ascending order,
     * whose intervals join touching spans of any mask into fewer, non-touching intervals.
     */
    private final List<DistanceRow> distanceRows;
    private final Bounds bounds;
    /**
     * Computed once because rowSpans is an unmodifiable list that never changes.
     */
    private final int structuralHashCode;
    /**
     * Holds dilation rows for one radius at a time; an all-category query with a different radius
     * replaces the whole profile. Stays null until first use, or while the envelope is too tall to
     * cache.
     */
    private volatile DilationProfile completeDilationProfile;
    /**
     * Filled lazily by canonicalHash under double-checked locking; volatile so that a published
     * value is seen fully.
     */
    private volatile String canonicalHash;

    public LocalPlaceEnvelope(List<RowSpan> rowSpans) {
        this(rowSpans, false);
    }

    /**
     * Order matters: the span list must be canonical and non-empty before distanceRowsOf and
     * boundsOf run, since both read the first span and assume Z-sorted rows.
     */
    private LocalPlaceEnvelope(List<RowSpan> rowSpans, boolean alreadyCanonical) {
        this.rowSpans = alreadyCanonical ? requireCanonicalRows(rowSpans) : canonicalize(rowSpans);
        this.distanceRows = distanceRowsOf(this.rowSpans);
        this.bounds = boundsOf(this.rowSpans);
        this.structuralHashCode = this.rowSpans.hashCode();
    }

    private static LocalPlaceEnvelope decode(int schemaVersion, List<RowSpan> rowSpans) {
        // The codec already limits the field to 1; this check also throws for any other value that
        // reaches decode.
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported local-place envelope schema");
        }
        return new LocalPlaceEnvelope(rowSpans);
    }

    /**
     * A null varargs array counts as no additional spans; a null element inside it fails later in
     * canonicalize.
     */
    public static LocalPlaceEnvelope of(RowSpan first, RowSpan... additional) {
        Objects.requireNonNull(first, "first local-place row span");
        ArrayList<RowSpan> spans = new ArrayList<>(1 + (additional == null ? 0 : additional.length));
        spans.add(first);
        if (additional != null) {
            spans.addAll(Arrays.asList(additional));
        }
        return new LocalPlaceEnvelope(spans);
    }

    /**
     * Unions any number of shapes in one canonical sweep.
     */
    public static LocalPlaceEnvelope union(Collection<LocalPlaceEnvelope> envelopes) {
        Objects.requireNonNull(envelopes, "local-place envelopes");
        if (envelopes.isEmpty()) {
            throw new IllegalArgumentException("local-place union requires at least one envelope");
        }
        // All members' spans are concatenated and canonicalized together, and the sweep combines
        // categories where members overlap. The span limit is checked on this concatenated total,
        // so it can reject a union whose merged result would be small.
        ArrayList<RowSpan> spans = new ArrayList<>();
        for (LocalPlaceEnvelope envelope : envelopes) {
            spans.addAll(Objects.requireNonNull(envelope, "local-place union member").rowSpans);
        }
        return new LocalPlaceEnvelope(spans);
    }

    /**
     * Delegates to the collection form so that two-way unions follow the same canonical sweep.
     */
    public LocalPlaceEnvelope union(LocalPlaceEnvelope other) {
        return union(List.of(this, Objects.requireNonNull(other, "other local-place envelope")));
    }

    /**
     * Constant because every instance is built in the current schema; the codec writes this value.
     */
    public int schemaVersion() {
        return CURRENT_SCHEMA_VERSION;
    }

    public List<RowSpan> rowSpans() {
        return rowSpans;
    }

    public Bounds bounds() {
        return bounds;
    }

    /**
     * The geometry accessors expose the category-blind distanceRows by index: the row index
     * selects a Z row in ascending order, the interval index one merged X interval in ascending
     * order.
     */
    int geometryRowCount() {
        return distanceRows.size();
    }

    int geometryRowZ(int rowIndex) {
        return distanceRows.get(rowIndex).z();
    }

    int geometryIntervalCount(int rowIndex) {
        return distanceRows.get(rowIndex).intervals().length;
    }

    /**
     * Decodes the packed interval key back to its inclusive bounds.
     */
    int geometryIntervalMinimum(int rowIndex, int intervalIndex) {
        return intervalKeyMinimum(distanceRows.get(rowIndex).intervals()[intervalIndex]);
    }

    int geometryIntervalMaximum(int rowIndex, int intervalIndex) {
        return intervalKeyMaximum(distanceRows.get(rowIndex).intervals()[intervalIndex]);
    }

    /**
     * All-category containment is true for any covered column, whatever its categories.
     */
    public boolean contains(int relativeX, int relativeZ) {
        return contains(relativeX, relativeZ, ALL_CATEGORY_MASK);
    }

    public boolean contains(int relativeX, int relativeZ, Category category) {
        return contains(relativeX, relativeZ, Objects.requireNonNull(category, "local-place category").bit());
    }

    public boolean contains(int relativeX, int relativeZ, Category first, Category... additional) {
        return contains(relativeX, relativeZ, categoryMask(first, additional));
    }

    /**
     * Linear scan that relies on Z order: once a span lies past the query row, no later span can
     * match, so the scan stops. Example: spans at Z 0, 2 and 5 with query Z 3 stop at the Z 5
     * span. A point matches when it lies inside a span whose mask shares at least one bit with the
     * selection.
     */
    private boolean contains(int x, int z, int selectedCategoryMask) {
        for (RowSpan span : rowSpans) {
            if (span.z() > z) {
                return false;
            }
            if (span.z() == z
                    && x >= span.minX()
                    && x <= span.maxX()
                    && (span.categoryMask() & selectedCategoryMask) != 0) {
                return true;
            }
        }
        return false;
    }

    /** Exact squared Euclidean distance from the integer column to the nearest lattice point in the envelope. */
    public long squaredDistanceTo(int relativeX, int relativeZ) {
        // With all categories selected the result is finite, since every envelope has at least one
        // span.
        return squaredDistanceTo(relativeX, relativeZ, ALL_CATEGORY_MASK);
    }

    /** Exact Euclidean distance from the integer column to the nearest lattice point in the envelope. */
    public double distanceTo(int relativeX, int relativeZ) {
        // No Long.MAX_VALUE check is needed here, because the all-category distance is always
        // finite.
        return Math.sqrt(squaredDistanceTo(relativeX, relativeZ));
    }

    public long squaredDistanceTo(int relativeX, int relativeZ, Category first, Category... additional) {
        return squaredDistanceTo(relativeX, relativeZ, categoryMask(first, additional));
    }

    public double distanceTo(int relativeX, int relativeZ, Category first, Category... additional) {
        long squared = squaredDistanceTo(relativeX, relativeZ, first, additional);
        // A category selection with no spans leaves the search result at Long.MAX_VALUE, which
        // maps to positive infinity rather than to a large finite root.
        return squared == Long.MAX_VALUE ? Double.POSITIVE_INFINITY : Math.sqrt(squared);
    }

    /**
     * Exact integer-Euclidean test whether the column lies within radiusBlocks
     * of the envelope, without materializing the dilated shape.
     */
    public boolean containsWithinDilation(int relativeX, int relativeZ, int radiusBlocks) {
        return containsWithinDilation(relativeX, relativeZ, radiusBlocks, ALL_CATEGORY_MASK);
    }

    /** Exact integer-Euclidean dilation test restricted to the given categories. */
    public boolean containsWithinDilation(
            int relativeX,
            int relativeZ,
            int radiusBlocks,
            Category first,
            Category... additional) {
        return containsWithinDilation(relativeX, relativeZ, radiusBlocks, categoryMask(first, additional));
    }

    private boolean containsWithinDilation(int x, int z, int radiusBlocks, int selectedCategoryMask) {
        // Negative radii are rejected before squaring, because their square would look like a
        // valid positive radius.
        if (radiusBlocks < 0) {
            throw new IllegalArgumentException("local-place dilation radius must be non-negative");
        }
        // Comparing squared values keeps the test exact with no floating point: radius 3 accepts a
        // column 2 and 2 away, since 4 + 4 = 8 is at most 9, and rejects one 3 and 1 away, since
        // 10 exceeds 9.
        long squaredRadius = (long) radiusBlocks * radiusBlocks;
        return squaredDistanceTo(x, z, selectedCategoryMask) <= squaredRadius;
    }

    /**
     * Returns the X intervals of the closed dilation neighborhood at one row.
     * The intervals are merged so that they neither overlap nor touch.
     */
    public List<XInterval> dilatedIntervalsAtZ(int relativeZ, int radiusBlocks) {
        return dilatedIntervalsAtZ(relativeZ, radiusBlocks, ALL_CATEGORY_MASK);
    }

    public List<XInterval> dilatedIntervalsAtZ(
            int relativeZ,
            int radiusBlocks,
            Category first,
            Category... additional
    ) {
        return dilatedIntervalsAtZ(relativeZ, radiusBlocks, categoryMask(first, additional));
    }

    private List<XInterval> dilatedIntervalsAtZ(int relativeZ, int radiusBlocks, int selectedCategoryMask) {
        if (radiusBlocks < 0) {
            throw new IllegalArgumentException("local-place dilation radius must be non-negative");
        }
        // Only all-category queries use the cache; category-restricted queries are computed fresh
        // each time.
        if (selectedCategoryMask == ALL_CATEGORY_MASK) {
            DilationProfile profile = completeDilationProfile;
            // A missing profile, or one built for another radius, is replaced. Racing threads may
            // each build a profile and overwrite the field; every profile computes the same rows,
            // so the race costs only repeated work.
            if (profile == null || profile.radiusBlocks != radiusBlocks) {
                // Rows that can be non-empty run from minZ - radius to maxZ + radius. Example:
                // bounds Z 0..9 with radius 5 give 9 - 0 + 10 + 1 = 20 rows. Computed in long so
                // that a large radius cannot overflow.
                long rowCount = (long) bounds.maxZ() - bounds.minZ() + radiusBlocks * 2L + 1L;
                if (rowCount <= MAXIMUM_CACHED_DILATION_ROWS) {
                    profile = new DilationProfile(radiusBlocks, Math.toIntExact(rowCount));
                    completeDilationProfile = profile;
                } else {
                    // Too tall to cache: the query falls through to the exact per-query
                    // computation.
                    profile = null;
                }
            }
            if (profile != null) {
                return profile.intervalsAt(relativeZ);
            }
        }
        return computeDilatedIntervalsAtZ(relativeZ, radiusBlocks, selectedCategoryMask);
    }

    private List<XInterval> computeDilatedIntervalsAtZ(
            int relativeZ,
            int radiusBlocks,
            int selectedCategoryMask
    ) {
        // Works in two passes over the same sources. The first finds how many dilated intervals
        // reach this row and their combined X range, which decides between the bitmap and the
        // sort-and-merge strategy and sizes the arrays; the second fills them.
        long squaredRadius = (long) radiusBlocks * radiusBlocks;
        int intervalCount = 0;
        int dilationMinimum = Integer.MAX_VALUE;
        int dilationMaximum = Integer.MIN_VALUE;
        // First pass: count the contributing intervals and their overall X range.
        if (selectedCategoryMask == ALL_CATEGORY_MASK) {
            for (DistanceRow row : distanceRows) {
                // A row farther than the radius in Z contributes nothing; the difference is taken
                // in long so that extreme Z values cannot overflow.
                long deltaZ = Math.abs((long) relativeZ - row.z());
                if (deltaZ > radiusBlocks) {
                    continue;
                }
                // Half-width of the disk at this Z offset, floor(sqrt(r^2 - dz^2)). Example:
                // radius 5 and dz 3 give floor(sqrt(16)) = 4, so interval [10, 12] widens to [6,
                // 16].
                int extent = integerFloorSqrt(squaredRadius - deltaZ * deltaZ);
                for (long interval : row.intervals()) {
                    // Exact arithmetic throws ArithmeticException if a widened bound leaves the
                    // int range.
                    int minimum = Math.subtractExact(intervalKeyMinimum(interval), extent);
                    int maximum = Math.addExact(intervalKeyMaximum(interval), extent);
                    intervalCount++;
                    dilationMinimum = Math.min(dilationMinimum, minimum);
                    dilationMaximum = Math.max(dilationMaximum, maximum);
                }
            }
        } else {
            // Category-restricted queries read rowSpans directly, so that each span's mask can be
            // tested.
            for (RowSpan span : rowSpans) {
                if ((span.categoryMask() & selectedCategoryMask) == 0) {
                    continue;
                }
                long deltaZ = Math.abs((long) relativeZ - span.z());
                if (deltaZ > radiusBlocks) {
                    continue;
                }
                int extent = integerFloorSqrt(squaredRadius - deltaZ * deltaZ);
                int minimum = Math.subtractExact(span.minX(), extent);
                int maximum = Math.addExact(span.maxX(), extent);
                intervalCount++;
                dilationMinimum = Math.min(dilationMinimum, minimum);
                dilationMaximum = Math.max(dilationMaximum, maximum);
            }
        }
        // No source row lies within the radius of this Z, so the dilated row is empty.
        if (intervalCount == 0) {
            return List.of();
        }
        // Width of the combined range, computed in long because the difference of two ints may
        // exceed the int range.
        long dilationColumns = (long) dilationMaximum - dilationMinimum + 1L;
        // The bitmap is used only when the range is narrow enough and the estimate in
        // preferBitmapDilation rates it cheaper.
        if (dilationColumns <= MAXIMUM_DILATION_BITMAP_COLUMNS
                && preferBitmapDilation(intervalCount, Math.toIntExact(dilationColumns))) {
            return computeBitmapDilatedIntervalsAtZ(
                    relativeZ,
                    radiusBlocks,
                    selectedCategoryMask,
                    squaredRadius,
                    dilationMinimum,
                    Math.toIntExact(dilationColumns)
            );
        }

        // One packed long holds each biased minimum and maximum. Sorting those
        // numbers orders intervals the same way as comparing their two fields,
        // without a comparator or interval objects.
        long[] intervals = new long[intervalCount];
        // The second pass repeats the first pass's filters, so exactly intervalCount keys are
        // written.
        int intervalIndex = 0;
        if (selectedCategoryMask == ALL_CATEGORY_MASK) {
            for (DistanceRow row : distanceRows) {
                long deltaZ = Math.abs((long) relativeZ - row.z());
                if (deltaZ > radiusBlocks) {
                    continue;
                }
                int extent = integerFloorSqrt(squaredRadius - deltaZ * deltaZ);
                for (long interval : row.intervals()) {
                    intervals[intervalIndex++] = intervalSortKey(
                            Math.subtractExact(intervalKeyMinimum(interval), extent),
                            Math.addExact(intervalKeyMaximum(interval), extent)
                    );
                }
            }
        } else {
            for (RowSpan span : rowSpans) {
                if ((span.categoryMask() & selectedCategoryMask) == 0) {
                    continue;
                }
                long deltaZ = Math.abs((long) relativeZ - span.z());
                if (deltaZ > radiusBlocks) {
                    continue;
                }
                int extent = integerFloorSqrt(squaredRadius - deltaZ * deltaZ);
                intervals[intervalIndex++] = intervalSortKey(
                        Math.subtractExact(span.minX(), extent),
                        Math.addExact(span.maxX(), extent)
                );
            }
        }
        // Sorting the packed keys orders intervals by minimum and then maximum, which the linear
        // merge below requires.
        Arrays.sort(intervals);
        ArrayList<XInterval> merged = new ArrayList<>(Math.min(4, intervalCount));
        int mergedMinimum = intervalKeyMinimum(intervals[0]);
        int mergedMaximum = intervalKeyMaximum(intervals[0]);
        for (int index = 1; index < intervals.length; index++) {
            int minimum = intervalKeyMinimum(intervals[index]);
            int maximum = intervalKeyMaximum(intervals[index]);
            // Merges overlapping and touching intervals: [6, 16] followed by [17, 20] become [6,
            // 20], while [22, 25] starts a new interval. The +1L makes this long arithmetic, so a
            // maximum of Integer.MAX_VALUE does not wrap.
            if (minimum <= mergedMaximum + 1L) {
                mergedMaximum = Math.max(mergedMaximum, maximum);
            } else {
                merged.add(new XInterval(mergedMinimum, mergedMaximum));
                mergedMinimum = minimum;
                mergedMaximum = maximum;
            }
        }
        // The open interval is emitted after the loop; the array holds at least one key, since
        // intervalCount was non-zero.
        merged.add(new XInterval(mergedMinimum, mergedMaximum));
        // Returned lists are unmodifiable, so cached rows can be shared with callers.
        return List.copyOf(merged);
    }

    /**
     * Rough cost model: sorting packed keys costs about n times ceil(log2 n) steps, the bitmap
     * about two steps per interval, four per 64-column word and a fixed 32. Example: 100 intervals
     * over 640 columns give 100 * 7 = 700 against 200 + 40 + 32 = 272, so the bitmap wins; 2
     * intervals over 100 columns give 2 against 44, so sorting wins.
     */
    private static boolean preferBitmapDilation(int intervalCount, int dilationColumns) {
        int bitmapWordCount = (dilationColumns + Long.SIZE - 1) / Long.SIZE;
        // For n of at least 2 this is ceil(log2 n): n = 8 gives 3 and n = 9 gives 4; n = 1 gives 1
        // through the max.
        int sortLevels = 32 - Integer.numberOfLeadingZeros(Math.max(1, intervalCount - 1));
        long packedSortWork = (long) intervalCount * sortLevels;
        long bitmapWork = intervalCount * 2L + bitmapWordCount * 4L + 32L;
        return bitmapWork < packedSortWork;
    }

    private List<XInterval> computeBitmapDilatedIntervalsAtZ(
            int relativeZ,
            int radiusBlocks,
            int selectedCategoryMask,
            long squaredRadius,
            int dilationMinimum,
            int dilationColumns
    ) {
        // One bit per column, with bit 0 standing for dilationMinimum.
        long[] occupiedWords = new long[(dilationColumns + Long.SIZE - 1) / Long.SIZE];
        // Difference array that marks runs of wholly covered inner words, so a long interval costs
        // constant work rather than one write per word. With a single word no interval has inner
        // words, so no array is allocated.
        int[] fullWordDeltas = occupiedWords.length == 1 ? null : new int[occupiedWords.length + 1];
        // Same sources and filters as the counting pass in computeDilatedIntervalsAtZ.
        if (selectedCategoryMask == ALL_CATEGORY_MASK) {
            for (DistanceRow row : distanceRows) {
                long deltaZ = Math.abs((long) relativeZ - row.z());
                if (deltaZ > radiusBlocks) {
                    continue;
                }
                int extent = integerFloorSqrt(squaredRadius - deltaZ * deltaZ);
                for (long interval : row.intervals()) {
                    addDilatedBitmapInterval(occupiedWords, fullWordDeltas, dilationMinimum,
                            Math.subtractExact(intervalKeyMinimum(interval), extent),
                            Math.addExact(intervalKeyMaximum(interval), extent));
                }
            }
        } else {
            for (RowSpan span : rowSpans) {
                if ((span.categoryMask() & selectedCategoryMask) == 0) {
                    continue;
                }
                long deltaZ = Math.abs((long) relativeZ - span.z());
                if (deltaZ > radiusBlocks) {
                    continue;
                }
                int extent = integerFloorSqrt(squaredRadius - deltaZ * deltaZ);
                addDilatedBitmapInterval(occupiedWords, fullWordDeltas, dilationMinimum,
                        Math.subtractExact(span.minX(), extent), Math.addExact(span.maxX(), extent));
            }
        }
        // Prefix sums of the deltas give, for each word, how many intervals cover it completely;
        // any non-zero count fills the word with ones.
        if (fullWordDeltas != null) {
            int fullCoverage = 0;
            for (int wordIndex = 0; wordIndex < occupiedWords.length; wordIndex++) {
                fullCoverage += fullWordDeltas[wordIndex];
                if (fullCoverage != 0) {
                    occupiedWords[wordIndex] = -1L;
                }
            }
        }

        // Scans maximal runs of set bits; each run is one merged interval, so touching intervals
        // come out joined.
        ArrayList<XInterval> merged = new ArrayList<>();
        int exclusiveLastBit;
        for (int firstBit = nextSetBit(occupiedWords, 0, dilationColumns);
                firstBit < dilationColumns;
                firstBit = nextSetBit(occupiedWords, exclusiveLastBit, dilationColumns)) {
            // exclusiveLastBit is the first clear bit after the run, or dilationColumns when the
            // run reaches the end.
            exclusiveLastBit = nextClearBit(occupiedWords, firstBit, dilationColumns);
            merged.add(new XInterval(
                    Math.addExact(dilationMinimum, firstBit),
                    Math.addExact(dilationMinimum, exclusiveLastBit - 1)
            ));
            // A run that reaches the last column ends the scan; otherwise the next search starts
            // at the clear bit just found.
            if (exclusiveLastBit == dilationColumns) {
                break;
            }
        }
        return List.copyOf(merged);
    }

    private static void addDilatedBitmapInterval(
            long[] occupiedWords,
            int[] fullWordDeltas,
            int dilationMinimum,
            int minimum,
            int maximum
    ) {
        // Converts absolute X bounds to bit offsets from dilationMinimum; toIntExact guards the
        // long difference, which fits because the first pass measured this range.
        int firstBit = Math.toIntExact((long) minimum - dilationMinimum);
        int exclusiveLastBit = Math.toIntExact((long) maximum - dilationMinimum + 1L);
        addWordBitmapRange(occupiedWords, fullWordDeltas, firstBit, exclusiveLastBit);
    }

    private static void addWordBitmapRange(
            long[] words,
            int[] fullWordDeltas,
            int firstBit,
            int exclusiveLastBit
    ) {
        // Sets bits [firstBit, exclusiveLastBit) as partial masks in the first and last words and
        // a delta pair for the words between. Example: bits 60 to 199 mark bits 60..63 of word 0
        // and bits 0..7 of word 3, and record +1 at index 1 and -1 at index 3, so words 1 and 2
        // become full.
        int firstWord = firstBit >>> 6;
        int lastWord = (exclusiveLastBit - 1) >>> 6;
        long firstMask = -1L << (firstBit & 63);
        int lastBitInWord = exclusiveLastBit & 63;
        // An exclusive end on a word boundary, such as 128, leaves lastBitInWord at 0; the last
        // word, here word 1, must then be filled completely.
        long lastMask = lastBitInWord == 0 ? -1L : (1L << lastBitInWord) - 1L;
        // A range inside one word needs only the intersection of the two masks and never touches
        // the deltas, which may be null.
        if (firstWord == lastWord) {
            words[firstWord] |= firstMask & lastMask;
            return;
        }
        words[firstWord] |= firstMask;
        words[lastWord] |= lastMask;
        int firstFullWord = firstWord + 1;
        // Deltas are recorded only when at least one word lies strictly between the two edge
        // words.
        if (firstFullWord < lastWord) {
            fullWordDeltas[firstFullWord]++;
            fullWordDeltas[lastWord]--;
        }
    }

    private static int nextSetBit(long[] words, int fromBit, int bitCount) {
        if (fromBit >= bitCount) {
            return bitCount;
        }
        int wordIndex = fromBit >>> 6;
        // Bits below fromBit in its word are masked off; later words are read whole. Results past
        // bitCount are clamped, so no returned column lies beyond the range.
        long word = words[wordIndex] & (-1L << (fromBit & 63));
        while (true) {
            if (word != 0L) {
                int bit = (wordIndex << 6) + Long.numberOfTrailingZeros(word);
                return Math.min(bit, bitCount);
            }
            if (++wordIndex == words.length) {
                return bitCount;
            }
            word = words[wordIndex];
        }
    }

    private static int nextClearBit(long[] words, int fromBit, int bitCount) {
        if (fromBit >= bitCount) {
            return bitCount;
        }
        int wordIndex = fromBit >>> 6;
        // Inverting each word turns the search for a clear bit into a search for a set bit; unused
        // high bits of the last word are zero, so their inverse ends a run at bitCount through the
        // clamp.
        long word = ~words[wordIndex] & (-1L << (fromBit & 63));
        while (true) {
            if (word != 0L) {
                int bit = (wordIndex << 6) + Long.numberOfTrailingZeros(word);
                return Math.min(bit, bitCount);
            }
            if (++wordIndex == words.length) {
                return bitCount;
            }
            word = ~words[wordIndex];
        }
    }

    /**
     * Packs a closed interval into one long that sorts like the pair (minimum, maximum): the
     * signed minimum fills the high 32 bits, and the maximum with its sign bit flipped fills the
     * low 32 bits as an unsigned value. Example: [-1, 2] packs to high word -1 and low word
     * 0x80000002.
     */
    private static long intervalSortKey(int minimum, int maximum) {
        return ((long) minimum << Integer.SIZE)
                | (Integer.toUnsignedLong(maximum ^ Integer.MIN_VALUE));
    }

    /**
     * The arithmetic shift restores the signed minimum from the high word.
     */
    private static int intervalKeyMinimum(long key) {
        return (int) (key >> Integer.SIZE);
    }

    /**
     * Flipping the sign bit again undoes the bias applied when packing; the low word 0x80000002
     * gives back 2.
     */
    private static int intervalKeyMaximum(long key) {
        return ((int) key) ^ Integer.MIN_VALUE;
    }

    /**
     * Lazily filled per-row cache of all-category dilated intervals for one radius; it reads the
     * enclosing envelope's bounds and calls its computation.
     */
    private final class DilationProfile {
        private final int radiusBlocks;
        private final long minimumZ;
        private final AtomicReferenceArray<List<XInterval>> rows;

        private DilationProfile(int radiusBlocks, int rowCount) {
            this.radiusBlocks = radiusBlocks;
            // Row index 0 stands for the lowest Z the dilation can reach.
            this.minimumZ = (long) bounds.minZ() - radiusBlocks;
            // Atomic slots let concurrent readers fill rows without locking.
            this.rows = new AtomicReferenceArray<>(rowCount);
        }

        private List<XInterval> intervalsAt(int relativeZ) {
            // An int minus a long is evaluated in long, so the subtraction cannot overflow.
            // Indices outside the profile lie farther than the radius from every row and are
            // therefore empty.
            long relativeIndex = relativeZ - minimumZ;
            if (relativeIndex < 0 || relativeIndex >= rows.length()) {
                return List.of();
            }
            int index = Math.toIntExact(relativeIndex);
            List<XInterval> cached = rows.get(index);
            if (cached != null) {
                return cached;
            }
            // Calls the computation directly rather than dilatedIntervalsAtZ, so the cache is not
            // re-entered.
            List<XInterval> computed = computeDilatedIntervalsAtZ(
                    relativeZ,
                    radiusBlocks,
                    ALL_CATEGORY_MASK
            );
            // When two threads race, the first stored list wins and the other thread returns it;
            // both lists are equal, so callers see consistent rows.
            return rows.compareAndSet(index, null, computed) ? computed : rows.get(index);
        }
    }

    /**
     * Materializes the exact integer Euclidean dilation of the selected source
     * categories (all categories when none are given) as a new envelope whose
     * spans carry only resultCategory. Each Z offset's half-width is computed
     * once; overlapping or adjacent intervals are then merged per row.
     */
    public LocalPlaceEnvelope dilated(int radiusBlocks, Category resultCategory, Category... sourceCategories) {
        // The radius cap keeps the per-delta extent table and the sweep bounded.
        if (radiusBlocks < 0 || radiusBlocks > MAXIMUM_MATERIALIZED_DILATION_RADIUS) {
            throw new IllegalArgumentException(
                    "materialized local-place dilation radius must be in [0,"
                            + MAXIMUM_MATERIALIZED_DILATION_RADIUS + "]");
        }
        // No source categories, or a null array, means all categories; otherwise the first
        // category and a copy of the rest form the mask.
        int sourceMask = sourceCategories == null || sourceCategories.length == 0
                ? ALL_CATEGORY_MASK
                : categoryMask(sourceCategories[0], Arrays.copyOfRange(sourceCategories, 1, sourceCategories.length));
        Category output = Objects.requireNonNull(resultCategory, "local-place dilation result category");
        // First pass over the spans: counts those that carry a selected category and records their
        // Z range, which fixes the target rows of the sweep.
        int selectedSpanCount = 0;
        int selectedMinimumZ = Integer.MAX_VALUE;
        int selectedMaximumZ = Integer.MIN_VALUE;
        for (RowSpan span : rowSpans) {
            if ((span.categoryMask() & sourceMask) == 0) {
                continue;
            }
            selectedSpanCount++;
            selectedMinimumZ = Math.min(selectedMinimumZ, span.z());
            selectedMaximumZ = Math.max(selectedMaximumZ, span.z());
        }
        if (selectedSpanCount == 0) {
            throw new IllegalArgumentException(
                    "selected local-place dilation categories carry no geometry");
        }

        // Each selected span contributes to at most 2 * radius + 1 target rows;
        // bound that estimate before sweeping.
        long expandedSpanCount = Math.multiplyExact(selectedSpanCount, radiusBlocks * 2L + 1L);
        // Example: 1,000 selected spans at radius 500 reach 1,000 * 1,001 = 1,001,000 target spans
        // and are rejected; multiplyExact throws on overflow instead of wrapping.
        if (expandedSpanCount > MAXIMUM_INPUT_SPANS) {
            throw new IllegalArgumentException(
                    "local-place envelope requires 1..1000000 row spans");
        }

        long squaredRadius = (long) radiusBlocks * radiusBlocks;
        // extentByDelta[d] is the half-width at Z offset d, computed once per offset rather than
        // once per span; for radius 5 it holds 5, 4, 4, 4, 3, 0.
        int[] extentByDelta = new int[radiusBlocks + 1];
        for (int delta = 0; delta <= radiusBlocks; delta++) {
            extentByDelta[delta] = integerFloorSqrt(squaredRadius - (long) delta * delta);
        }

        // Exact arithmetic throws if the dilated Z range leaves the int range.
        int minimumTargetZ = Math.subtractExact(selectedMinimumZ, radiusBlocks);
        int maximumTargetZ = Math.addExact(selectedMaximumZ, radiusBlocks);
        ArrayList<RowSpan> canonical = new ArrayList<>();
        // Scratch buffer of packed intervals for one target row, reused across rows.
        long[] intervals = new long[Math.min(64, rowSpans.size())];
        int sourceStart = 0;
        int sourceEnd = 0;
        // The loop ends through the equality test after the body, so it also ends when
        // maximumTargetZ is Integer.MAX_VALUE, where a <= condition would never turn false.
        for (int targetZ = minimumTargetZ; ; targetZ++) {
            long minimumSourceZ = (long) targetZ - radiusBlocks;
            long maximumSourceZ = (long) targetZ + radiusBlocks;
            // rowSpans is sorted by Z, so [sourceStart, sourceEnd) is a sliding window of the
            // spans within the radius of targetZ. Both ends only move forward, so over the whole
            // sweep each span enters and leaves the window once.
            while (sourceStart < rowSpans.size() && rowSpans.get(sourceStart).z() < minimumSourceZ) {
                sourceStart++;
            }
            // If the start has overtaken the end, the end restarts from the start.
            if (sourceEnd < sourceStart) {
                sourceEnd = sourceStart;
            }
            while (sourceEnd < rowSpans.size() && rowSpans.get(sourceEnd).z() <= maximumSourceZ) {
                sourceEnd++;
            }

            int intervalCount = 0;
            for (int index = sourceStart; index < sourceEnd; index++) {
                RowSpan span = rowSpans.get(index);
                // Spans without a selected category lie inside the window but contribute nothing.
                if ((span.categoryMask() & sourceMask) == 0) {
                    continue;
                }
                // Window membership guarantees that deltaZ is at most radiusBlocks, so it indexes
                // extentByDelta within range.
                int deltaZ = Math.toIntExact(Math.abs((long) targetZ - span.z()));
                int extent = extentByDelta[deltaZ];
                // Each window holds at most rowSpans.size() spans, so the scratch array never
                // needs to grow beyond that.
                if (intervalCount == intervals.length) {
                    // Grow the scratch array geometrically, capped at the
                    // envelope's span count, which bounds the contributions.
                    int grownLength = intervals.length <= rowSpans.size() / 2
                            ? intervals.length * 2
                            : rowSpans.size();
                    intervals = Arrays.copyOf(intervals, grownLength);
                }
                // Packed so that sorting the longs orders intervals by minimum and then maximum.
                intervals[intervalCount++] = packInterval(
                        Math.subtractExact(span.minX(), extent),
                        Math.addExact(span.maxX(), extent)
                );
            }
            // Target rows without contributions emit nothing, so gaps wider than twice the radius
            // stay empty.
            if (intervalCount != 0) {
                Arrays.sort(intervals, 0, intervalCount);
                int mergedMinimum = unpackMinimum(intervals[0]);
                int mergedMaximum = unpackMaximum(intervals[0]);
                for (int index = 1; index < intervalCount; index++) {
                    int minimum = unpackMinimum(intervals[index]);
                    int maximum = unpackMaximum(intervals[index]);
                    // Touching intervals merge too, e.g. [0, 4] and [5, 9] become [0, 9], which
                    // keeps the output free of adjacent spans with equal masks.
                    if (minimum <= mergedMaximum + 1L) {
                        mergedMaximum = Math.max(mergedMaximum, maximum);
                    } else {
                        // Each merged interval carries only the result category's bit.
                        canonical.add(new RowSpan(targetZ, mergedMinimum, mergedMaximum, output.bit()));
                        mergedMinimum = minimum;
                        mergedMaximum = maximum;
                    }
                }
                canonical.add(new RowSpan(targetZ, mergedMinimum, mergedMaximum, output.bit()));
            }
            if (targetZ == maximumTargetZ) {
                break;
            }
        }
        // The sweep emits rows and canonical spans in strict order and coalesces
        // overlapping or adjacent intervals, so its result already has exactly
        // the invariants that full canonicalization would rediscover.
        return new LocalPlaceEnvelope(canonical, true);
    }

    private long squaredDistanceTo(int x, int z, int selectedCategoryMask) {
        // The row-indexed search is used only for all-category queries whose coordinate
        // differences fit in the int range; every other query scans all spans.
        if (selectedCategoryMask == ALL_CATEGORY_MASK
                && completeDistanceRowsAreLongSafe(x, z)) {
            long best = Long.MAX_VALUE;
            // Start at the nearest Z row and alternate outward; once the row
            // distance alone reaches the best result, no farther row can improve it.
            int low = 0;
            // Binary search for the first row whose Z is at or above the query Z; low ends at that
            // index, or at the row count if there is none.
            int high = distanceRows.size();
            while (low < high) {
                int middle = (low + high) >>> 1;
                if (distanceRows.get(middle).z() < z) {
                    low = middle + 1;
                } else {
                    high = middle;
                }
            }
            // left walks toward smaller Z and right toward larger Z, starting from the query row.
            int left = low - 1;
            int right = low;
            while (left >= 0 || right < distanceRows.size()) {
                long leftDz = left < 0 ? Long.MAX_VALUE : Math.abs((long) z - distanceRows.get(left).z());
                long rightDz = right >= distanceRows.size()
                        ? Long.MAX_VALUE
                        : Math.abs((long) z - distanceRows.get(right).z());
                // Takes whichever neighbouring row is nearer in Z, preferring the left one on
                // ties, so rows are visited in non-decreasing Z distance.
                DistanceRow row = leftDz <= rightDz ? distanceRows.get(left--) : distanceRows.get(right++);
                long dz = Math.abs((long) z - row.z());
                // Later rows are no nearer in Z, so a row whose Z gap alone reaches the best
                // squared distance ends the search. Example: a best of 4 found at dz 1 stops at
                // the first row with dz 2.
                if (dz * dz >= best) {
                    break;
                }
                long[] intervals = row.intervals();
                for (int intervalIndex = 0; intervalIndex < intervals.length; intervalIndex++) {
                    long interval = intervals[intervalIndex];
                    // axisDistance is zero inside the interval, so dx measures the gap to its
                    // nearest column.
                    long dx = axisDistance(x, intervalKeyMinimum(interval), intervalKeyMaximum(interval));
                    long squared = squaredDistance(dx, dz);
                    if (squared < best) {
                        best = squared;
                        // Zero cannot be improved, so the search returns at once.
                        if (best == 0L) {
                            return 0L;
                        }
                    }
                }
            }
            return best;
        }

        // Fallback scan over every span with category filtering; it returns Long.MAX_VALUE when no
        // span carries a selected category.
        long best = Long.MAX_VALUE;
        for (RowSpan span : rowSpans) {
            if ((span.categoryMask() & selectedCategoryMask) == 0) {
                continue;
            }
            long dx = axisDistance(x, span.minX(), span.maxX());
            long dz = Math.abs((long) z - span.z());
            // squaredDistance uses exact arithmetic, so a squared distance beyond the long range
            // throws ArithmeticException instead of wrapping.
            long squared = squaredDistance(dx, dz);
            if (squared < best) {
                best = squared;
                if (best == 0L) {
                    return 0L;
                }
            }
        }
        return best;
    }

    /**
     * Whether every coordinate difference between the column and the envelope
     * bounds fits in an int; only then is the row-indexed search used.
     */
    private boolean completeDistanceRowsAreLongSafe(int x, int z) {
        // The largest difference along an axis is always to one of its two bound edges, so
        // checking both edges covers every span.
        long maximumDx = Math.max(Math.abs((long) x - bounds.minX()), Math.abs((long) x - bounds.maxX()));
        long maximumDz = Math.max(Math.abs((long) z - bounds.minZ()), Math.abs((long) z - bounds.maxZ()));
        return maximumDx <= Integer.MAX_VALUE && maximumDz <= Integer.MAX_VALUE;
    }

    /** Exact squared minimum Euclidean distance between two canonical integer-lattice shapes. */
    public long squaredMinimumDistanceTo(LocalPlaceEnvelope other) {
        // Both shapes are placed at the zero translation, so the distance is measured in their
        // shared relative frame by PlacedEnvelope's all-pairs scan.
        return at(Translation.ZERO).squaredMinimumDistanceTo(
                Objects.requireNonNull(other, "other local-place envelope").at(Translation.ZERO)
        );
    }

    /** Exact minimum Euclidean distance between two canonical integer-lattice shapes. */
    public double minimumDistanceTo(LocalPlaceEnvelope other) {
        return Math.sqrt(squaredMinimumDistanceTo(other));
    }

    public PlacedEnvelope at(int blockX, int blockZ) {
        return at(new Translation(blockX, blockZ));
    }

    boolean hasMinimumGapAt(
            int blockX,
            int blockZ,
            LocalPlaceEnvelope other,
            int otherBlockX,
            int otherBlockZ,
            int minimumGapBlocks,
            DynamicRegionalPlanner.FineCspWorkCharger work,
            String workPhase
    ) {
        // Makes the same decision as PlacedEnvelope.hasMinimumGap for the two shapes at the given
        // offsets, but builds no PlacedEnvelope objects and reserves one unit from work under
        // workPhase for the call and for each row, window step and interval pair it examines.
        if (minimumGapBlocks < 0) {
            throw new IllegalArgumentException("local-place minimum gap must be non-negative");
        }
        Objects.requireNonNull(other, "other local-place envelope");
        Objects.requireNonNull(work, "local-place gap work authority");
        // The phase label must contain some non-whitespace text.
        if (workPhase == null || workPhase.isBlank()) {
            throw new IllegalArgumentException("local-place gap work phase is blank");
        }
        // Translated bounds use exact arithmetic, so offsets that push a bound out of the int
        // range throw ArithmeticException.
        int firstMinX = Math.addExact(bounds.minX(), blockX);
        int firstMaxX = Math.addExact(bounds.maxX(), blockX);
        int firstMinZ = Math.addExact(bounds.minZ(), blockZ);
        int firstMaxZ = Math.addExact(bounds.maxZ(), blockZ);
        int secondMinX = Math.addExact(other.bounds.minX(), otherBlockX);
        int secondMaxX = Math.addExact(other.bounds.maxX(), otherBlockX);
        int secondMinZ = Math.addExact(other.bounds.minZ(), otherBlockZ);
        int secondMaxZ = Math.addExact(other.bounds.maxZ(), otherBlockZ);
        // This reservation comes before the zero-gap shortcut, so even a gap of zero charges one
        // unit.
        work.reserve(1L, workPhase);
        if (minimumGapBlocks == 0) {
            return true;
        }
        long boundsDx = PlacedEnvelope.intervalDistance(
                firstMinX, firstMaxX, secondMinX, secondMaxX);
        long boundsDz = PlacedEnvelope.intervalDistance(
                firstMinZ, firstMaxZ, secondMinZ, secondMaxZ);
        // The gaps between the bounds are a lower bound on the distance of any pair of points; if
        // that bound already meets the gap, no row needs checking.
        if (!squaredDistanceIsLessThan(boundsDx, boundsDz, minimumGapBlocks)) {
            return true;
        }

        // Left rows ascend in Z, so the first relevant right row only moves forward and the window
        // scan stays linear overall.
        int rightWindowStart = 0;
        for (DistanceRow leftRow : distanceRows) {
            work.reserve(1L, workPhase);
            long leftZ = (long) leftRow.z() + blockZ;
            // Right rows with |dz| < gap matter, that is Z from leftZ - gap + 1 to leftZ + gap -
            // 1. Example: gap 3 and leftZ 10 select right rows at Z 8 through 12.
            long firstRelevantZ = leftZ - minimumGapBlocks + 1L;
            while (rightWindowStart < other.distanceRows.size()) {
                work.reserve(1L, workPhase);
                if ((long) other.distanceRows.get(rightWindowStart).z() + otherBlockZ
                        >= firstRelevantZ) {
                    break;
                }
                rightWindowStart++;
            }
            long exclusiveLastRelevantZ = leftZ + minimumGapBlocks;
            for (int rightIndex = rightWindowStart; rightIndex < other.distanceRows.size(); rightIndex++) {
                work.reserve(1L, workPhase);
                DistanceRow rightRow = other.distanceRows.get(rightIndex);
                long rightZ = (long) rightRow.z() + otherBlockZ;
                // Right rows at or past leftZ + gap are too far in Z alone, and the rows are
                // sorted, so the scan stops.
                if (rightZ >= exclusiveLastRelevantZ) {
                    break;
                }
                long dz = Math.abs(leftZ - rightZ);
                if (!rowIntervalsHaveMinimumGapAt(
                        leftRow.intervals(),
                        blockX,
                        rightRow.intervals(),
                        otherBlockX,
                        dz,
                        minimumGapBlocks,
                        work,
                        workPhase
                )) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean rowIntervalsHaveMinimumGapAt(
            long[] left,
            int leftDeltaX,
            long[] right,
            int rightDeltaX,
            long dz,
            int minimumGapBlocks,
            DynamicRegionalPlanner.FineCspWorkCharger work,
            String workPhase
    ) {
        // Two-pointer sweep over both rows' sorted, non-touching intervals, shifted into world X,
        // charging one unit per compared pair.
        int leftIndex = 0;
        int rightIndex = 0;
        while (leftIndex < left.length && rightIndex < right.length) {
            work.reserve(1L, workPhase);
            long leftInterval = left[leftIndex];
            long rightInterval = right[rightIndex];
            long leftMinimum = (long) intervalKeyMinimum(leftInterval) + leftDeltaX;
            long leftMaximum = (long) intervalKeyMaximum(leftInterval) + leftDeltaX;
            long rightMinimum = (long) intervalKeyMinimum(rightInterval) + rightDeltaX;
            long rightMaximum = (long) intervalKeyMaximum(rightInterval) + rightDeltaX;
            long dx = PlacedEnvelope.intervalDistance(
                    leftMinimum, leftMaximum, rightMinimum, rightMaximum);
            // Inside the Z window dz is below the gap, so a pair with dx 0 always fails here; this
            // is why overlapping intervals cannot reach the final branch.
            if (squaredDistanceIsLessThan(dx, dz, minimumGapBlocks)) {
                return false;
            }
            // The interval that ends first is dropped: every later interval of the other row lies
            // farther right, so none can come closer to it than the current one.
            if (leftMaximum < rightMinimum) {
                leftIndex++;
            } else if (rightMaximum < leftMinimum) {
                rightIndex++;
            } else {
                throw new IllegalStateException(
                        "overlapping local-place intervals escaped minimum-gap rejection");
            }
        }
        return true;
    }

    /**
     * The translation is kept alongside this envelope; derived bounds are computed in the
     * PlacedEnvelope constructor.
     */
    public PlacedEnvelope at(Translation translation) {
        return new PlacedEnvelope(this, Objects.requireNonNull(translation, "local-place translation"));
    }

    /**
     * Codec encoding of this envelope; the span list is canonical and categories are written in
     * enum order, so spans and categories come out in a fixed order.
     */
    public byte[] canonicalBytes() {
        return CityWorldV3Math.canonicalBytes(CODEC, this);
    }

    public String canonicalHash() {
        // Double-checked locking: the volatile read serves the common cached case without locking,
        // and the second read inside the lock stops two threads from both hashing.
        String cached = canonicalHash;
        if (cached != null) {
            return cached;
        }
        synchronized (this) {
            cached = canonicalHash;
            if (cached == null) {
                cached = CityWorldV3Math.sha256(canonicalBytes());
                canonicalHash = cached;
            }
            return cached;
        }
    }

    @Override
    public boolean equals(Object value) {
        // Equality compares canonical span lists, so envelopes built from differently ordered or
        // split input spans that cover the same cells with the same categories are equal.
        return this == value
                || (value instanceof LocalPlaceEnvelope other
                && rowSpans.equals(other.rowSpans));
    }

    @Override
    public int hashCode() {
        // Precomputed in the constructor; consistent with equals because both are based on
        // rowSpans.
        return structuralHashCode;
    }

    @Override
    public String toString() {
        return "LocalPlaceEnvelope[spans=" + rowSpans.size() + ", bounds=" + bounds + "]";
    }

    private static List<RowSpan> canonicalize(List<RowSpan> input) {
        Objects.requireNonNull(input, "local-place row spans");
        // Rejects empty input and more than a million spans before any sorting work.
        if (input.isEmpty() || input.size() > MAXIMUM_INPUT_SPANS) {
            throw new IllegalArgumentException("local-place envelope requires 1..1000000 row spans");
        }
        // Groups spans by Z; the TreeMap yields rows in ascending Z, which gives the output its Z
        // order.
        TreeMap<Integer, List<RowSpan>> byRow = new TreeMap<>();
        for (RowSpan span : List.copyOf(input)) {
            RowSpan required = Objects.requireNonNull(span, "local-place row span");
            byRow.computeIfAbsent(required.z(), ignored -> new ArrayList<>()).add(required);
        }
        ArrayList<RowSpan> result = new ArrayList<>();
        for (Map.Entry<Integer, List<RowSpan>> row : byRow.entrySet()) {
            // Sweep over sparse per-category add/remove events at span edges, so
            // the work depends on the span count rather than on the row width.
            TreeMap<Long, int[]> events = new TreeMap<>();
            // Each span adds +1 for its categories at minX and -1 at maxX + 1; the end key is a
            // long, so a span ending at Integer.MAX_VALUE still gets its closing event.
            for (RowSpan span : row.getValue()) {
                addCategoryEvent(events, span.minX(), span.categoryMask(), 1);
                addCategoryEvent(events, (long) span.maxX() + 1L, span.categoryMask(), -1);
            }
            int[] activeCounts = new int[CATEGORY_COUNT];
            // cursor is the X of the previous event; until the first event is seen there is no
            // segment to emit.
            long cursor = 0L;
            boolean cursorSet = false;
            int activeMask = 0;
            for (Map.Entry<Long, int[]> event : events.entrySet()) {
                long x = event.getKey();
                // The segment [cursor, x - 1] had a constant category set and is emitted only when
                // some category was active. Example: [0, 5] A with [3, 8] B yields [0, 2] A, [3,
                // 5] A+B and [6, 8] B.
                if (cursorSet && cursor < x && activeMask != 0) {
                    appendCanonical(result, row.getKey(), Math.toIntExact(cursor), Math.toIntExact(x - 1L),
                            activeMask);
                }
                // Applies every category's delta for this X at once, so several spans sharing an
                // edge act as one event.
                for (int category = 0; category < activeCounts.length; category++) {
                    activeCounts[category] = Math.addExact(activeCounts[category], event.getValue()[category]);
                    if (activeCounts[category] < 0) {
                        throw new IllegalStateException("negative local-place sweep count");
                    }
                }
                activeMask = activeMask(activeCounts);
                cursor = x;
                cursorSet = true;
            }
            // Each opening event has a matching closing event, so all counts return to zero after
            // a row's last event; a non-zero mask here signals a broken invariant.
            if (activeMask != 0) {
                throw new IllegalStateException("unterminated local-place row-span sweep");
            }
        }
        return List.copyOf(result);
    }

    /**
     * Accumulates one span edge into the per-category counters stored at x, creating a zeroed
     * array the first time x is seen.
     */
    private static void addCategoryEvent(TreeMap<Long, int[]> events, long x, int mask, int delta) {
        int[] values = events.computeIfAbsent(x, ignored -> new int[CATEGORY_COUNT]);
        for (Category category : CATEGORY_VALUES) {
            if ((mask & category.bit()) != 0) {
                values[category.ordinal()] = Math.addExact(values[category.ordinal()], delta);
            }
        }
    }

    /**
     * A category is active while at least one covering span is open; overlapping spans of the same
     * category raise its count above one.
     */
    private static int activeMask(int[] counts) {
        int mask = 0;
        for (Category category : CATEGORY_VALUES) {
            if (counts[category.ordinal()] > 0) {
                mask |= category.bit();
            }
        }
        return mask;
    }

    /**
     * Only the count is checked and the list copied; order, disjointness and merging are taken as
     * given from the caller, which is dilated's sweep.
     */
    private static List<RowSpan> requireCanonicalRows(List<RowSpan> rows) {
        Objects.requireNonNull(rows, "canonical local-place row spans");
        if (rows.isEmpty() || rows.size() > MAXIMUM_INPUT_SPANS) {
            throw new IllegalArgumentException("local-place envelope requires 1..1000000 row spans");
        }
        return List.copyOf(rows);
    }

    /**
     * Same layout as intervalSortKey; dilated uses this pair of helpers and the distance and
     * dilation-query code uses the other.
     */
    private static long packInterval(int minimum, int maximum) {
        return ((long) minimum << Integer.SIZE)
                | Integer.toUnsignedLong(maximum ^ Integer.MIN_VALUE);
    }

    private static int unpackMinimum(long packed) {
        return (int) (packed >> Integer.SIZE);
    }

    private static int unpackMaximum(long packed) {
        return ((int) packed) ^ Integer.MIN_VALUE;
    }

    /**
     * Joins a segment to the previous output span when it continues it on the same row with the
     * same mask, so split input such as [0, 3] A, [4, 5] A, [6, 9] A becomes [0, 9] A.
     */
    private static void appendCanonical(ArrayList<RowSpan> output, int z, int minX, int maxX, int mask) {
        if (!output.isEmpty()) {
            RowSpan previous = output.getLast();
            // maxX + 1 is computed in long, so a previous span ending at Integer.MAX_VALUE cannot
            // wrap and appear adjacent.
            if (previous.z() == z && previous.categoryMask() == mask && (long) previous.maxX() + 1L == minX) {
                output.set(output.size() - 1, new RowSpan(z, previous.minX(), maxX, mask));
                return;
            }
        }
        output.add(new RowSpan(z, minX, maxX, mask));
    }

    /**
     * Z extremes come from the first and last spans because spans are sorted by Z; X extremes need
     * a full scan since rows differ. orElseThrow cannot fire because the list is non-empty.
     */
    private static Bounds boundsOf(List<RowSpan> spans) {
        int minX = spans.stream().mapToInt(RowSpan::minX).min().orElseThrow();
        int minZ = spans.get(0).z();
        int maxX = spans.stream().mapToInt(RowSpan::maxX).max().orElseThrow();
        int maxZ = spans.get(spans.size() - 1).z();
        return new Bounds(minX, minZ, maxX, maxZ);
    }

    /**
     * Builds one DistanceRow per Z by walking the sorted spans and merging intervals that touch,
     * across categories. Example: [0, 2] A and [3, 5] B on one row become the single interval [0,
     * 5].
     */
    private static List<DistanceRow> distanceRowsOf(List<RowSpan> spans) {
        ArrayList<DistanceRow> rows = new ArrayList<>();
        // Scratch array reused across rows, starting with one to sixteen slots and doubling when
        // full.
        long[] intervals = new long[Math.min(16, spans.size())];
        int intervalCount = 0;
        int currentZ = spans.get(0).z();
        for (RowSpan span : spans) {
            // A new Z closes the current row: its filled prefix is copied out and the scratch
            // array is reused.
            if (span.z() != currentZ) {
                rows.add(new DistanceRow(currentZ, Arrays.copyOf(intervals, intervalCount)));
                intervalCount = 0;
                currentZ = span.z();
            }
            if (intervalCount != 0) {
                long previous = intervals[intervalCount - 1];
                int previousMaximum = intervalKeyMaximum(previous);
                // Spans on a row are sorted and non-overlapping, so a span either touches the
                // previous interval and extends it, or starts a new one.
                if (span.minX() <= previousMaximum + 1L) {
                    intervals[intervalCount - 1] = intervalSortKey(
                            intervalKeyMinimum(previous),
                            Math.max(previousMaximum, span.maxX())
                    );
                    continue;
                }
            }
            if (intervalCount == intervals.length) {
                intervals = Arrays.copyOf(intervals, Math.multiplyExact(intervalCount, 2));
            }
            intervals[intervalCount++] = intervalSortKey(span.minX(), span.maxX());
        }
        // The final row is flushed after the loop.
        rows.add(new DistanceRow(currentZ, Arrays.copyOf(intervals, intervalCount)));
        return List.copyOf(rows);
    }

    /**
     * Distance from value to the closed range: 0 inside it, otherwise the gap to the nearer end.
     * Example: value 3 and range [5, 9] give 2.
     */
    private static long axisDistance(long value, long minimum, long maximum) {
        if (value < minimum) {
            return minimum - value;
        }
        return value > maximum ? value - maximum : 0L;
    }

    private static long squaredDistance(long dx, long dz) {
        // Exact arithmetic throws ArithmeticException if either square or their sum exceeds the
        // long range.
        return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
    }

    /**
     * Whether dx * dx + dz * dz is less than the squared threshold. An axis
     * distance at or above the threshold already decides the result without
     * multiplying.
     */
    private static boolean squaredDistanceIsLessThan(long dx, long dz, int distanceThreshold) {
        long threshold = distanceThreshold;
        if (dx >= threshold || dz >= threshold) {
            return false;
        }
        // Reached only when both distances are below the threshold, which is at most
        // Integer.MAX_VALUE, so each square is below 2^62 and the sum fits in a long.
        return dx * dx + dz * dz < threshold * threshold;
    }

    private static int integerFloorSqrt(long value) {
        // Math.sqrt only seeds the estimate; the loops correct any
        // floating-point rounding to the exact integer floor.
        int estimate = (int) Math.sqrt(value);
        // Example: 24 seeds an estimate of 4; 25 exceeds 24 and 16 does not, so 4 stands. Callers
        // pass r^2 - dz^2 with dz at most r, so the value is never negative.
        while ((estimate + 1L) * (estimate + 1L) <= value) {
            estimate++;
        }
        while ((long) estimate * estimate > value) {
            estimate--;
        }
        return estimate;
    }

    private static int categoryMask(Category first, Category... additional) {
        // Repeated categories are harmless because bits are ORed; a null additional array counts
        // as none, but a null element throws.
        int mask = Objects.requireNonNull(first, "first local-place category").bit();
        if (additional != null) {
            for (Category category : additional) {
                mask |= Objects.requireNonNull(category, "additional local-place category").bit();
            }
        }
        return mask;
    }

    /**
     * Fixed set of categories; each constant's ordinal gives its bit, and its serialized name is
     * what the codecs read and write.
     */
    public enum Category {
        BUILT_CORE("built_core"),
        DRY_CORE("dry_core"),
        LOCAL_BRIDGE_CHANNEL("local_bridge_channel"),
        ABUTMENT("abutment"),
        TRANSITION("transition"),
        FUTURE_RESERVATION("future_reservation");

        /**
         * Reads strings through decode and writes serializedName, so serialized data carries names
         * rather than bit positions.
         */
        public static final Codec<Category> CODEC = Codec.STRING.comapFlatMap(
                Category::decode,
                Category::serializedName
        );

        private final String serializedName;

        Category(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        /**
         * The bit position is the ordinal, so reordering the constants changes in-memory masks but
         * not the serialized names.
         */
        private int bit() {
            return 1 << ordinal();
        }

        private static DataResult<Category> decode(String serialized) {
            // Matching ignores surrounding whitespace and letter case; a null input yields the
            // same error result as an unknown name instead of throwing.
            String normalized = serialized == null ? "" : serialized.trim().toLowerCase(Locale.ROOT);
            for (Category category : CATEGORY_VALUES) {
                if (category.serializedName.equals(normalized)) {
                    return DataResult.success(category);
                }
            }
            return DataResult.error(() -> "unknown local-place category " + serialized);
        }
    }

    /**
     * Closed X range [minX, maxX] on row z, with a non-empty category bit mask.
     */
    public record RowSpan(int z, int minX, int maxX, int categoryMask) {
        /**
         * Written with the category names in enum order; read through decode, which rejects
         * repeated names.
         */
        public static final Codec<RowSpan> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("z").forGetter(RowSpan::z),
                Codec.INT.fieldOf("min_x").forGetter(RowSpan::minX),
                Codec.INT.fieldOf("max_x").forGetter(RowSpan::maxX),
                Category.CODEC.listOf().fieldOf("categories").forGetter(RowSpan::categories)
        ).apply(instance, RowSpan::decode));

        /**
         * Every span keeps minX <= maxX and a mask that is non-zero with no bits outside the
         * declared categories.
         */
        public RowSpan {
            if (minX > maxX) {
                throw new IllegalArgumentException("local-place row span is reversed");
            }
            if (categoryMask == 0 || (categoryMask & ~ALL_CATEGORY_MASK) != 0) {
                throw new IllegalArgumentException("local-place row span has invalid categories");
            }
        }

        /**
         * Varargs form; repeated categories are allowed and collapse into one bit.
         */
        public static RowSpan of(int z, int minX, int maxX, Category first, Category... additional) {
            return new RowSpan(z, minX, maxX, LocalPlaceEnvelope.categoryMask(first, additional));
        }

        /**
         * Collection form; duplicates collapse silently here, unlike in decoding.
         */
        public static RowSpan of(int z, int minX, int maxX, Collection<Category> categories) {
            return new RowSpan(z, minX, maxX, categoryMask(categories, false));
        }

        private static RowSpan decode(int z, int minX, int maxX, List<Category> categories) {
            return new RowSpan(z, minX, maxX, categoryMask(categories, true));
        }

        /**
         * Lists categories in ascending ordinal order, which makes the codec output independent of
         * how the mask was built.
         */
        public List<Category> categories() {
            ArrayList<Category> values = new ArrayList<>(CATEGORY_COUNT);
            for (Category category : CATEGORY_VALUES) {
                if (hasCategory(category)) {
                    values.add(category);
                }
            }
            return List.copyOf(values);
        }

        public boolean hasCategory(Category category) {
            return (categoryMask & Objects.requireNonNull(category, "local-place category").bit()) != 0;
        }

        private static int categoryMask(Collection<Category> categories, boolean rejectDuplicates) {
            // Collects categories into an EnumSet; with rejectDuplicates a repeat throws,
            // otherwise it is absorbed. A null element or an empty collection throws.
            Objects.requireNonNull(categories, "local-place categories");
            EnumSet<Category> unique = EnumSet.noneOf(Category.class);
            for (Category category : categories) {
                Category required = Objects.requireNonNull(category, "local-place category");
                if (rejectDuplicates && !unique.add(required)) {
                    throw new IllegalArgumentException("duplicate local-place row category");
                }
                unique.add(required);
            }
            if (unique.isEmpty()) {
                throw new IllegalArgumentException("local-place row requires a category");
            }
            int mask = 0;
            for (Category category : unique) {
                mask |= category.bit();
            }
            return mask;
        }
    }

    /** Closed X interval on one Z row. */
    public record XInterval(int minX, int maxX) {
        public XInterval {
            if (minX > maxX) {
                throw new IllegalArgumentException("local-place X interval is reversed");
            }
        }
    }

    /** One Z row with its merged closed X intervals, packed by intervalSortKey. */
    private record DistanceRow(int z, long[] intervals) {
    }

    /**
     * Optional counters filled in by the minimum-gap check; passing none
     * leaves the check free of any counting.
     */
    static final class MinimumGapDiagnostics {
        /**
         * Set when the bounds test alone decided the result.
         */
        private boolean provenByBounds;
        /**
         * Number of row pairs inside the Z window that were compared interval by interval.
         */
        private long rowPairChecks;
        /**
         * Number of interval pairs compared, summed over all row pairs.
         */
        private long intervalPairChecks;

        boolean provenByBounds() {
            return provenByBounds;
        }

        long rowPairChecks() {
            return rowPairChecks;
        }

        long intervalPairChecks() {
            return intervalPairChecks;
        }
    }

    /**
     * An envelope shifted by a Translation into world coordinates; queries subtract the
     * translation with exact arithmetic, delegate to the envelope, and shift any returned X
     * intervals back.
     */
    public static final class PlacedEnvelope {
        private final LocalPlaceEnvelope envelope;
        private final Translation translation;
        private final Bounds bounds;

        private PlacedEnvelope(LocalPlaceEnvelope envelope, Translation translation) {
            this.envelope = envelope;
            this.translation = translation;
            // Bounds are translated once here; translatedBy throws ArithmeticException if the
            // shifted bounds leave the int range.
            this.bounds = envelope.bounds.translatedBy(translation);
        }

        public LocalPlaceEnvelope envelope() {
            return envelope;
        }

        public Translation translation() {
            return translation;
        }

        public Bounds bounds() {
            return bounds;
        }

        public boolean contains(int blockX, int blockZ) {
            // Converts world coordinates into the envelope's relative frame; subtractExact throws
            // on overflow instead of wrapping.
            return envelope.contains(
                    Math.subtractExact(blockX, translation.deltaX()),
                    Math.subtractExact(blockZ, translation.deltaZ())
            );
        }

        public boolean contains(int blockX, int blockZ, Category category) {
            return envelope.contains(
                    Math.subtractExact(blockX, translation.deltaX()),
                    Math.subtractExact(blockZ, translation.deltaZ()),
                    category
            );
        }

        public boolean contains(int blockX, int blockZ, Category first, Category... additional) {
            return envelope.contains(
                    Math.subtractExact(blockX, translation.deltaX()),
                    Math.subtractExact(blockZ, translation.deltaZ()),
                    first,
                    additional
            );
        }

        public long squaredDistanceTo(int blockX, int blockZ) {
            return envelope.squaredDistanceTo(
                    Math.subtractExact(blockX, translation.deltaX()),
                    Math.subtractExact(blockZ, translation.deltaZ())
            );
        }

        public double distanceTo(int blockX, int blockZ) {
            return Math.sqrt(squaredDistanceTo(blockX, blockZ));
        }

        public long squaredDistanceTo(int blockX, int blockZ, Category first, Category... additional) {
            return envelope.squaredDistanceTo(
                    Math.subtractExact(blockX, translation.deltaX()),
                    Math.subtractExact(blockZ, translation.deltaZ()),
                    first,
                    additional
            );
        }

        public double distanceTo(int blockX, int blockZ, Category first, Category... additional) {
            long squared = squaredDistanceTo(blockX, blockZ, first, additional);
            // Long.MAX_VALUE means that no span carries a selected category, reported as an
            // infinite distance.
            return squared == Long.MAX_VALUE ? Double.POSITIVE_INFINITY : Math.sqrt(squared);
        }

        public boolean containsWithinDilation(int blockX, int blockZ, int radiusBlocks) {
            return envelope.containsWithinDilation(
                    Math.subtractExact(blockX, translation.deltaX()),
                    Math.subtractExact(blockZ, translation.deltaZ()),
                    radiusBlocks
            );
        }

        public boolean containsWithinDilation(
                int blockX,
                int blockZ,
                int radiusBlocks,
                Category first,
                Category... additional
        ) {
            return envelope.containsWithinDilation(
                    Math.subtractExact(blockX, translation.deltaX()),
                    Math.subtractExact(blockZ, translation.deltaZ()),
                    radiusBlocks,
                    first,
                    additional
            );
        }

        /**
         * Translates the query Z into the relative frame and the resulting X intervals back into
         * world X.
         */
        public List<XInterval> dilatedIntervalsAtZ(int blockZ, int radiusBlocks) {
            return translateIntervals(envelope.dilatedIntervalsAtZ(
                    Math.subtractExact(blockZ, translation.deltaZ()), radiusBlocks));
        }

        public List<XInterval> dilatedIntervalsAtZ(
                int blockZ,
                int radiusBlocks,
                Category first,
                Category... additional
        ) {
            return translateIntervals(envelope.dilatedIntervalsAtZ(
                    Math.subtractExact(blockZ, translation.deltaZ()), radiusBlocks, first, additional));
        }

        public long squaredMinimumDistanceTo(PlacedEnvelope other) {
            Objects.requireNonNull(other, "other placed local-place envelope");
            // Compares every span of this envelope with every span of the other, so the cost is
            // the product of the span counts; a zero result ends early. Example: [0, 2] at Z 0 and
            // [5, 6] at Z 4 give dx 3, dz 4 and 25.
            long best = Long.MAX_VALUE;
            for (RowSpan left : envelope.rowSpans) {
                // addExact on the two ints throws if a shifted coordinate leaves the int range;
                // the result is then widened to long for the distance math.
                long leftMinX = Math.addExact(left.minX(), translation.deltaX());
                long leftMaxX = Math.addExact(left.maxX(), translation.deltaX());
                long leftZ = Math.addExact(left.z(), translation.deltaZ());
                for (RowSpan right : other.envelope.rowSpans) {
                    long rightMinX = Math.addExact(right.minX(), other.translation.deltaX());
                    long rightMaxX = Math.addExact(right.maxX(), other.translation.deltaX());
                    long rightZ = Math.addExact(right.z(), other.translation.deltaZ());
                    long dx = intervalDistance(leftMinX, leftMaxX, rightMinX, rightMaxX);
                    long dz = Math.abs(leftZ - rightZ);
                    long squared = squaredDistance(dx, dz);
                    if (squared < best) {
                        best = squared;
                        if (best == 0L) {
                            return 0L;
                        }
                    }
                }
            }
            return best;
        }

        public double minimumDistanceTo(PlacedEnvelope other) {
            return Math.sqrt(squaredMinimumDistanceTo(other));
        }

        /**
         * True iff every pair of represented integer lattice pixels is at least
         * minimumGapBlocks apart. One only forbids overlap; zero disables checks.
         */
        public boolean hasMinimumGap(PlacedEnvelope other, int minimumGapBlocks) {
            return hasMinimumGap(other, minimumGapBlocks, null);
        }

        boolean hasMinimumGap(
                PlacedEnvelope other,
                int minimumGapBlocks,
                MinimumGapDiagnostics diagnostics
        ) {
            // A gap of g holds when every pair of covered cells has squared distance at least g^2.
            // Example: with gap 2, cells (0, 0) and (1, 1) are sqrt(2) apart, so the check fails.
            if (minimumGapBlocks < 0) {
                throw new IllegalArgumentException("local-place minimum gap must be non-negative");
            }
            Objects.requireNonNull(other, "other placed local-place envelope");
            // A gap of zero is always satisfied, even for overlapping shapes.
            if (minimumGapBlocks == 0) {
                return true;
            }

            // The axis gaps between the placed bounds are a lower bound on the
            // distance of any two points. If that lower bound is already large
            // enough, the exact row/interval scan below can be skipped.
            long boundsDx = intervalDistance(
                    bounds.minX(), bounds.maxX(), other.bounds.minX(), other.bounds.maxX());
            long boundsDz = intervalDistance(
                    bounds.minZ(), bounds.maxZ(), other.bounds.minZ(), other.bounds.maxZ());
            if (!squaredDistanceIsLessThan(boundsDx, boundsDz, minimumGapBlocks)) {
                if (diagnostics != null) {
                    diagnostics.provenByBounds = true;
                }
                return true;
            }

            List<DistanceRow> leftRows = envelope.distanceRows;
            List<DistanceRow> rightRows = other.envelope.distanceRows;
            // Shared across left rows: since left rows ascend, firstRelevantZ ascends and the
            // window start never moves back.
            int rightWindowStart = 0;
            for (DistanceRow leftRow : leftRows) {
                long leftZ = (long) leftRow.z() + translation.deltaZ();
                long firstRelevantZ = leftZ - minimumGapBlocks + 1L;
                // Rows whose Z distance alone reaches the gap are irrelevant
                // regardless of X. Only the window between the two edges needs
                // exact dx work.
                while (rightWindowStart < rightRows.size()
                        && worldZ(rightRows.get(rightWindowStart), other.translation) < firstRelevantZ) {
                    rightWindowStart++;
                }
                // Right rows at Z leftZ + gap or beyond are at least the gap away in Z alone.
                long exclusiveLastRelevantZ = leftZ + minimumGapBlocks;
                for (int rightIndex = rightWindowStart; rightIndex < rightRows.size(); rightIndex++) {
                    DistanceRow rightRow = rightRows.get(rightIndex);
                    long rightZ = worldZ(rightRow, other.translation);
                    if (rightZ >= exclusiveLastRelevantZ) {
                        break;
                    }
                    if (diagnostics != null) {
                        diagnostics.rowPairChecks++;
                    }
                    long dz = Math.abs(leftZ - rightZ);
                    if (!rowIntervalsHaveMinimumGap(
                            leftRow.intervals(),
                            translation.deltaX(),
                            rightRow.intervals(),
                            other.translation.deltaX(),
                            dz,
                            minimumGapBlocks,
                            diagnostics
                    )) {
                        return false;
                    }
                }
            }
            return true;
        }

        public boolean overlaps(PlacedEnvelope other) {
            // A gap of 1 fails only when some pair of cells is closer than 1, that is, when both
            // shapes cover the same cell.
            return !hasMinimumGap(other, 1);
        }

        private static long worldZ(DistanceRow row, Translation translation) {
            // Widened to long so that the shifted Z cannot wrap.
            return (long) row.z() + translation.deltaZ();
        }

        private static boolean rowIntervalsHaveMinimumGap(
                long[] left,
                int leftDeltaX,
                long[] right,
                int rightDeltaX,
                long dz,
                int minimumGapBlocks,
                MinimumGapDiagnostics diagnostics
        ) {
            // Inputs are canonical: sorted, pairwise non-overlapping, and
            // non-adjacent. A two-pointer sweep therefore sees exactly the
            // interval pairs that can decide the predicate.
            int leftIndex = 0;
            int rightIndex = 0;
            while (leftIndex < left.length && rightIndex < right.length) {
                long leftInterval = left[leftIndex];
                long rightInterval = right[rightIndex];
                long leftMinimum = (long) intervalKeyMinimum(leftInterval) + leftDeltaX;
                long leftMaximum = (long) intervalKeyMaximum(leftInterval) + leftDeltaX;
                long rightMinimum = (long) intervalKeyMinimum(rightInterval) + rightDeltaX;
                long rightMaximum = (long) intervalKeyMaximum(rightInterval) + rightDeltaX;
                long dx = intervalDistance(leftMinimum, leftMaximum, rightMinimum, rightMaximum);
                if (diagnostics != null) {
                    diagnostics.intervalPairChecks++;
                }
                if (squaredDistanceIsLessThan(dx, dz, minimumGapBlocks)) {
                    return false;
                }

                // Drops whichever interval ends first; any later interval of the other row lies
                // farther right and so farther from it.
                if (leftMaximum < rightMinimum) {
                    leftIndex++;
                } else if (rightMaximum < leftMinimum) {
                    rightIndex++;
                } else {
                    // Defensive invariant failure: overlapping intervals have
                    // dx == 0 inside the relevant Z window and must have been
                    // rejected above.
                    throw new IllegalStateException(
                            "overlapping local-place intervals escaped minimum-gap rejection");
                }
            }
            return true;
        }

        private List<XInterval> translateIntervals(List<XInterval> relative) {
            // With no X shift, or no intervals, the relative list is already the answer and is
            // returned as is.
            if (translation.deltaX() == 0 || relative.isEmpty()) {
                return relative;
            }
            return relative.stream()
                    .map(interval -> new XInterval(
                            Math.addExact(interval.minX(), translation.deltaX()),
                            Math.addExact(interval.maxX(), translation.deltaX())))
                    .toList();
        }

        @Override
        public boolean equals(Object value) {
            // Placed envelopes are equal when both the shape and the translation match.
            return this == value
                    || (value instanceof PlacedEnvelope other
                    && (envelope.equals(other.envelope) && translation.equals(other.translation)));
        }

        @Override
        public int hashCode() {
            return 31 * envelope.hashCode() + translation.hashCode();
        }

        @Override
        public String toString() {
            return "PlacedEnvelope[translation=" + translation + ", bounds=" + bounds + "]";
        }

        /**
         * Gap between two closed ranges along one axis: 0 when they overlap or share a point,
         * otherwise the distance between the facing ends. Example: [0, 2] and [5, 9] give 3.
         */
        private static long intervalDistance(
                long firstMinimum,
                long firstMaximum,
                long secondMinimum,
                long secondMaximum
        ) {
            if (firstMaximum < secondMinimum) {
                return secondMinimum - firstMaximum;
            }
            return secondMaximum < firstMinimum ? firstMinimum - secondMaximum : 0L;
        }
    }

    /**
     * Integer offset added to relative coordinates to obtain world coordinates.
     */
    public record Translation(int deltaX, int deltaZ) {
        public static final Translation ZERO = new Translation(0, 0);
    }

    /**
     * Inclusive axis-aligned box around every span of an envelope.
     */
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
        public Bounds {
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("local-place bounds are reversed");
            }
        }

        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        public Bounds translatedBy(Translation translation) {
            // Each edge is shifted with exact arithmetic, so a translation that leaves the int
            // range throws ArithmeticException.
            Objects.requireNonNull(translation, "local-place translation");
            return new Bounds(
                    Math.addExact(minX, translation.deltaX()),
                    Math.addExact(minZ, translation.deltaZ()),
                    Math.addExact(maxX, translation.deltaX()),
                    Math.addExact(maxZ, translation.deltaZ())
            );
        }
    }
}
