/*
 * Holds an immutable Cities terrain plan for one world seed. It keeps planned ground heights for
 * block columns, and rectangles that drive exclusion and environment-influence queries. Every
 * factory funnels into create, which validates the fixed contract: revision 2, profile
 * natural_seam_v2, a 64-block blend and zero buffers. It then sorts the columns by a packed x/z
 * key so lookups can binary-search the parallel arrays. Queries take one of two routes. In
 * exact-authored mode the answer is simple membership in reserved areas, owned columns or profile
 * areas. Otherwise a squared distance to the reserved areas is compared against a squared buffer
 * radius.
 */
package de.quavero.dtc.biomes.worldgen;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

/**
 * Structure-local terrain plan for Cities columns: planned ground heights and the
 * reserved areas that exclude hydrology, relief and open breaks.
 */
public final class DtcV4CityTerrainPlan {
    private final long worldSeed;
    /**
     * Sorted ascending by packed key. Entry i belongs with targetGroundYs[i].
     */
    private final long[] columnKeys;
    private final int[] targetGroundYs;
    private final List<ReservedArea> reservedAreas;
    private final DtcV4ReservedAreaIndex reservedAreaIndex;
    /**
     * Consulted only by intersectsEnvironmentInfluence in exact-authored mode; every other query
     * uses reservedAreaIndex.
     */
    private final DtcV4ReservedAreaIndex terrainProfileAreaIndex;
    /**
     * Selects membership-based answers over buffer-distance answers in the exclusion and influence
     * queries.
     */
    private final boolean exactAuthoredProfile;
    private final int environmentContractRevision;
    private final String environmentProfile;
    private final int environmentBlendBlocks;
    private final int hydrologyBufferBlocks;
    private final int reliefBufferBlocks;
    private final int openBreakBufferBlocks;

    /**
     * Stores the arrays as given; create always passes freshly built arrays that nothing else
     * references.
     */
    private DtcV4CityTerrainPlan(
            long worldSeed,
            long[] columnKeys,
            int[] targetGroundYs,
            List<ReservedArea> reservedAreas,
            List<ReservedArea> terrainProfileAreas,
            boolean exactAuthoredProfile,
            int environmentContractRevision,
            String environmentProfile,
            int environmentBlendBlocks,
            int hydrologyBufferBlocks,
            int reliefBufferBlocks,
            int openBreakBufferBlocks
    ) {
        this.worldSeed = worldSeed;
        this.columnKeys = columnKeys;
        this.targetGroundYs = targetGroundYs;
        this.reservedAreas = reservedAreas;
        this.reservedAreaIndex = new DtcV4ReservedAreaIndex(reservedAreas);
        this.terrainProfileAreaIndex = new DtcV4ReservedAreaIndex(terrainProfileAreas);
        this.exactAuthoredProfile = exactAuthoredProfile;
        this.environmentContractRevision = environmentContractRevision;
        this.environmentProfile = environmentProfile;
        this.environmentBlendBlocks = environmentBlendBlocks;
        this.hydrologyBufferBlocks = hydrologyBufferBlocks;
        this.reliefBufferBlocks = reliefBufferBlocks;
        this.openBreakBufferBlocks = openBreakBufferBlocks;
    }

    /** Builds a plan using one buffer for hydrology, relief and open-break protection. */
    public static DtcV4CityTerrainPlan of(
            long worldSeed,
            Collection<PlannedColumn> plannedColumns,
            Collection<ReservedArea> reservedAreas,
            int hydrologyBufferBlocks
    ) {
        // The same value serves all three buffers. create rejects any non-zero buffer, so only 0
        // passes.
        return of(worldSeed, plannedColumns, reservedAreas, hydrologyBufferBlocks, hydrologyBufferBlocks,
                hydrologyBufferBlocks);
    }

    /** Builds a plan with separate relief and open-break protection buffers. */
    public static DtcV4CityTerrainPlan of(
            long worldSeed,
            Collection<PlannedColumn> plannedColumns,
            Collection<ReservedArea> reservedAreas,
            int hydrologyBufferBlocks,
            int reliefBufferBlocks,
            int openBreakBufferBlocks
    ) {
        // Fills in the only contract values create accepts: revision 2, natural_seam_v2 and a
        // 64-block blend.
        return of(worldSeed, plannedColumns, reservedAreas, 2, "natural_seam_v2",
                64, hydrologyBufferBlocks, reliefBufferBlocks,
                openBreakBufferBlocks);
    }

    /** Builds a plan bound to the given environment contract revision and profile. */
    public static DtcV4CityTerrainPlan of(
            long worldSeed,
            Collection<PlannedColumn> plannedColumns,
            Collection<ReservedArea> reservedAreas,
            int environmentContractRevision,
            String environmentProfile,
            int environmentBlendBlocks,
            int hydrologyBufferBlocks,
            int reliefBufferBlocks,
            int openBreakBufferBlocks
    ) {
        // The same collection serves as both structure and profile areas. Every planned column
        // must therefore lie inside a reserved area.
        return create(worldSeed, plannedColumns, reservedAreas, reservedAreas, false,
                environmentContractRevision, environmentProfile, environmentBlendBlocks,
                hydrologyBufferBlocks, reliefBufferBlocks, openBreakBufferBlocks);
    }

    /**
     * Builds a plan whose environment influence comes from the authored terrain profile areas,
     * while exclusions use only the exact structure reserved areas.
     */
    public static DtcV4CityTerrainPlan ofExactAuthoredProfile(
            long worldSeed,
            Collection<PlannedColumn> plannedColumns,
            Collection<ReservedArea> terrainProfileAreas,
            Collection<ReservedArea> structureReservedAreas
    ) {
        // Exact mode with zero buffers. The profile areas bound the planned columns and
        // environment influence, while the structure areas drive exclusions.
        return create(worldSeed, plannedColumns, structureReservedAreas, terrainProfileAreas, true, 2,
                "natural_seam_v2", 64, 0, 0, 0);
    }

    private static DtcV4CityTerrainPlan create(
            long worldSeed,
            Collection<PlannedColumn> plannedColumns,
            Collection<ReservedArea> structureReservedAreas,
            Collection<ReservedArea> terrainProfileAreas,
            boolean exactAuthoredProfile,
            int environmentContractRevision,
            String environmentProfile,
            int environmentBlendBlocks,
            int hydrologyBufferBlocks,
            int reliefBufferBlocks,
            int openBreakBufferBlocks
    ) {
        Objects.requireNonNull(plannedColumns, "planned columns");
        Objects.requireNonNull(structureReservedAreas, "structure reserved areas");
        Objects.requireNonNull(terrainProfileAreas, "terrain profile areas");
        Objects.requireNonNull(environmentProfile, "environment profile");
        // Any value other than the single supported contract is rejected before columns or areas
        // are examined.
        if (environmentContractRevision != 2) {
            throw new IllegalArgumentException(
                    "unsupported V4 environment contract revision: " + environmentContractRevision
            );
        }
        if (!environmentProfile.equals("natural_seam_v2")) {
            throw new IllegalArgumentException("unsupported V4 environment profile: " + environmentProfile);
        }
        if (environmentBlendBlocks != 64) {
            throw new IllegalArgumentException("V4 natural seam must be exactly 64 blocks");
        }
        // All three buffers must be zero, whichever factory was used.
        if (hydrologyBufferBlocks != 0 || reliefBufferBlocks != 0 || openBreakBufferBlocks != 0) {
            throw new IllegalArgumentException("the natural-seam V4 contract has no hydrology, relief or open-break halo");
        }

        PlannedColumn[] sortedColumns = plannedColumns.toArray(PlannedColumn[]::new);
        // Sorting makes binary search possible and places duplicate coordinates next to each
        // other, so one pass can find them.
        Arrays.sort(sortedColumns, Comparator.comparingLong(PlannedColumn::packedKey));
        long[] keys = new long[sortedColumns.length];
        int[] targetGroundYs = new int[sortedColumns.length];
        long previous = 0L;
        for (int index = 0; index < sortedColumns.length; index++) {
            PlannedColumn column = Objects.requireNonNull(sortedColumns[index], "planned column");
            long key = column.packedKey();
            // The index > 0 guard means the initial previous value of 0 never counts as a
            // duplicate of the first column.
            if (index > 0 && key == previous) {
                throw new IllegalArgumentException(
                        "duplicate planned column at " + column.blockX() + "," + column.blockZ()
                );
            }
            keys[index] = key;
            targetGroundYs[index] = column.targetGroundY();
            previous = key;
        }

        // An immutable snapshot, so later changes to the caller's collection cannot alter the
        // plan.
        List<ReservedArea> reservation = List.copyOf(structureReservedAreas);
        if (reservation.stream().anyMatch(Objects::isNull)) {
            throw new NullPointerException("structure reserved area");
        }
        // An empty reservation would leave every distance query with no area to measure from, so
        // it is refused.
        if (reservation.isEmpty()) {
            throw new IllegalArgumentException("V4 environment requires at least one exact structure footprint area");
        }
        List<ReservedArea> profile = List.copyOf(terrainProfileAreas);
        if (profile.stream().anyMatch(Objects::isNull)) {
            throw new NullPointerException("terrain profile area");
        }
        if (profile.isEmpty()) {
            throw new IllegalArgumentException("V4 environment requires at least one terrain profile area");
        }
        DtcV4ReservedAreaIndex profileIndex = new DtcV4ReservedAreaIndex(profile);
        for (PlannedColumn column : sortedColumns) {
            // A zero squared distance is treated as lying inside an area, the same test
            // isReservedColumn uses. A column outside every profile area fails the whole build.
            if (profileIndex.squaredDistanceTo(column.blockX(), column.blockZ()) != 0L) {
                throw new IllegalArgumentException(
                        "planned column is outside every terrain profile area at "
                                + column.blockX() + "," + column.blockZ()
                );
            }
        }
        return new DtcV4CityTerrainPlan(worldSeed, keys, targetGroundYs, reservation, profile,
                exactAuthoredProfile, environmentContractRevision, environmentProfile, environmentBlendBlocks,
                hydrologyBufferBlocks, reliefBufferBlocks, openBreakBufferBlocks);
    }

    public long worldSeed() {
        return worldSeed;
    }

    public int schemaVersion() {
        // Constant, independent of the contract revision passed in.
        return 4;
    }

    public int plannedColumnCount() {
        return columnKeys.length;
    }

    public int environmentContractRevision() {
        return environmentContractRevision;
    }

    public String environmentProfile() {
        return environmentProfile;
    }

    public int environmentBlendBlocks() {
        return environmentBlendBlocks;
    }

    public int hydrologyBufferBlocks() {
        return hydrologyBufferBlocks;
    }

    public int reliefBufferBlocks() {
        return reliefBufferBlocks;
    }

    public int openBreakBufferBlocks() {
        return openBreakBufferBlocks;
    }

    public OptionalInt targetGroundY(int blockX, int blockZ) {
        // A negative binarySearch result means the packed key is absent, giving an empty result
        // rather than an error.
        int index = Arrays.binarySearch(columnKeys, pack(blockX, blockZ));
        return index < 0 ? OptionalInt.empty() : OptionalInt.of(targetGroundYs[index]);
    }

    /** Whether this plan has a planned ground target for the column. */
    public boolean ownsTerrainColumn(int blockX, int blockZ) {
        return Arrays.binarySearch(columnKeys, pack(blockX, blockZ)) >= 0;
    }

    /** Whether a column lies inside one of the structure reserved areas. */
    public boolean isReservedColumn(int blockX, int blockZ) {
        // Zero distance means the column lies inside, or on the edge of, at least one reserved
        // area.
        return reservedAreaIndex.squaredDistanceTo(blockX, blockZ) == 0L;
    }

    public boolean intersectsReservedArea(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        // Bounds are inclusive on both ends; a single-column query passes min equal to max.
        if (minBlockX > maxBlockX || minBlockZ > maxBlockZ) {
            throw new IllegalArgumentException("queried reservation bounds are inverted");
        }
        return reservedAreaIndex.intersects(minBlockX, minBlockZ, maxBlockX, maxBlockZ);
    }

    public boolean excludesHydrology(int blockX, int blockZ) {
        return excludesHydrology(blockX, blockZ, hydrologyBufferBlocks);
    }

    /**
     * In exact mode only columns inside reserved areas are excluded. Otherwise the test is the
     * distance against the relief buffer, which is 0 under the current contract.
     */
    public boolean excludesMountainRelief(int blockX, int blockZ) {
        if (exactAuthoredProfile) {
            return isReservedColumn(blockX, blockZ);
        }
        return withinBuffer(blockX, blockZ, reliefBufferBlocks);
    }

    public boolean excludesOpenBreaks(int blockX, int blockZ) {
        if (exactAuthoredProfile) {
            return isReservedColumn(blockX, blockZ);
        }
        return withinBuffer(blockX, blockZ, openBreakBufferBlocks);
    }

    /**
     * Exactly 0.0 inside a reserved area. A column 3 blocks east and 4 blocks north of one gives
     * sqrt(25) = 5.0, assuming the index returns the summed squares of the two axis gaps.
     */
    public double horizontalDistanceFromFootprints(int blockX, int blockZ) {
        long squared = minimumSquaredDistance(blockX, blockZ);
        return Math.sqrt(squared);
    }

    public boolean intersectsOpenBreakProtection(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        if (minBlockX > maxBlockX || minBlockZ > maxBlockZ) {
            throw new IllegalArgumentException("queried protection bounds are inverted");
        }
        if (exactAuthoredProfile) {
            return reservedAreaIndex.intersects(minBlockX, minBlockZ, maxBlockX, maxBlockZ);
        }
        // Widened to long before squaring, so a large buffer cannot overflow int.
        long buffer = openBreakBufferBlocks;
        return reservedAreaIndex.squaredDistanceTo(minBlockX, minBlockZ, maxBlockX, maxBlockZ)
                <= buffer * buffer;
    }

    /** Whether this plan influences the environment of the column. */
    public boolean influencesEnvironment(int blockX, int blockZ) {
        if (exactAuthoredProfile) {
            return ownsTerrainColumn(blockX, blockZ);
        }
        // addExact throws ArithmeticException on int overflow. Under the contract this is 0 + 64,
        // so columns within 64 blocks count, a squared distance of at most 4096.
        return withinBuffer(blockX, blockZ, Math.addExact(reliefBufferBlocks, environmentBlendBlocks));
    }

    public boolean intersectsEnvironmentInfluence(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        if (minBlockX > maxBlockX || minBlockZ > maxBlockZ) {
            throw new IllegalArgumentException("queried environment bounds are inverted");
        }
        if (exactAuthoredProfile) {
            // Exact mode tests against the authored profile areas, not the structure reserved
            // areas used elsewhere.
            return terrainProfileAreaIndex.intersects(minBlockX, minBlockZ, maxBlockX, maxBlockZ);
        }
        return intersectsBuffer(minBlockX, minBlockZ, maxBlockX, maxBlockZ,
                Math.addExact(reliefBufferBlocks, environmentBlendBlocks));
    }

    /**
     * A biome sample stands for several block columns, so the hydrology buffer is widened
     * by 16 blocks when testing at a biome sample position.
     */
    boolean excludesHydrologyAtBiomeSample(int blockX, int blockZ) {
        // With the contract's zero buffer the radius becomes 16 blocks, a squared limit of 256.
        // Exact-authored mode ignores the buffer entirely.
        return excludesHydrology(blockX, blockZ, hydrologyBufferBlocks + 16L);
    }

    private boolean excludesHydrology(int blockX, int blockZ, long effectiveBuffer) {
        if (exactAuthoredProfile) {
            return isReservedColumn(blockX, blockZ);
        }
        return withinBuffer(blockX, blockZ, effectiveBuffer);
    }

    /**
     * Compares squared values to avoid a square root. A distance of 10 by 5 blocks gives 125,
     * which is within a 16-block buffer (256).
     */
    private boolean withinBuffer(int blockX, int blockZ, long effectiveBuffer) {
        return reservedAreaIndex.squaredDistanceTo(blockX, blockZ)
                <= effectiveBuffer * effectiveBuffer;
    }

    private boolean intersectsBuffer(
            int minBlockX,
            int minBlockZ,
            int maxBlockX,
            int maxBlockZ,
            long effectiveBuffer
    ) {
        // Repeats the inversion check so the helper stays correct for any caller.
        if (minBlockX > maxBlockX || minBlockZ > maxBlockZ) {
            throw new IllegalArgumentException("queried protection bounds are inverted");
        }
        return reservedAreaIndex.squaredDistanceTo(minBlockX, minBlockZ, maxBlockX, maxBlockZ)
                <= effectiveBuffer * effectiveBuffer;
    }

    private long minimumSquaredDistance(int blockX, int blockZ) {
        return reservedAreaIndex.squaredDistanceTo(blockX, blockZ);
    }

    private static long pack(int blockX, int blockZ) {
        // x fills the high 32 bits. z is masked to 32 bits so a negative z does not sign-extend
        // into x: x = 1, z = -1 packs to 0x00000001FFFFFFFF. Sorting and searching use this same
        // key.
        return (((long) blockX) << 32) ^ (((long) blockZ) & 0xFFFFFFFFL);
    }

    /**
     * One planned terrain column and its target ground Y. Each column may appear only once
     * in a plan.
     */
    public record PlannedColumn(int blockX, int blockZ, int targetGroundY) {
        public PlannedColumn {
            // Every column's target ground Y is validated by the worldgen contract before it can
            // enter a plan.
            DtcV4WorldgenContract.requireDimensionGroundY(targetGroundY);
        }

        private long packedKey() {
            return pack(blockX, blockZ);
        }
    }

    /** One reserved axis-aligned block area. */
    public record ReservedArea(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        public ReservedArea {
            if (minBlockX > maxBlockX || minBlockZ > maxBlockZ) {
                throw new IllegalArgumentException("reserved area bounds are inverted");
            }
        }

        private long axisDistanceX(int blockX) {
            return axisDistance(blockX, minBlockX, maxBlockX);
        }

        private long axisDistanceZ(int blockZ) {
            return axisDistance(blockZ, minBlockZ, maxBlockZ);
        }

        /**
         * Gap along one axis, in long so int extremes cannot overflow. For min 10 and max 20,
         * position 5 or 25 gives 5, and 15 gives 0.
         */
        private static long axisDistance(int position, int min, int max) {
            if (position < min) {
                return (long) min - position;
            }
            if (position > max) {
                return (long) position - max;
            }
            return 0L;
        }

        private boolean contains(int blockX, int blockZ) {
            return blockX >= minBlockX && blockX <= maxBlockX
                    && blockZ >= minBlockZ && blockZ <= maxBlockZ;
        }

        /**
         * Inclusive overlap test: rectangles that only share an edge column count as intersecting.
         */
        private boolean intersects(int minimumX, int minimumZ, int maximumX, int maximumZ) {
            return minBlockX <= maximumX
                    && maxBlockX >= minimumX
                    && minBlockZ <= maximumZ
                    && maxBlockZ >= minimumZ;
        }
    }
}
