/*
 * Validates and freezes one city's terrain regions, per-cell surface heights and blend limits,
 * then answers per-column questions during world generation. The constructor checks the limits
 * allowed for each terrain mode and the height span of the targets, and derives the core and
 * affected bounds. It also builds a chunk index that maps each packed chunk position to the
 * indices of regions whose blend reach touches that chunk. columnAt and containsAffectedColumn use
 * that index as a coarse filter before exact squared-distance checks, while the region-membership
 * queries scan the whole region list.
 */
package de.quavero.settlements.runtime.worldgen.terrain;

import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.SettlementPlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/** Immutable city layout and boundary-column height plan. */
public final class CityPlan {
    /**
     * Accepts only lowercase namespace:path resource identifiers, for example a biome id with one
     * colon; uppercase letters or a missing namespace fail the match.
     */
    private static final Pattern RESOURCE_ID_PATTERN =
            Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    private final UUID cityId;
    private final long generationSeed;
    private final String dimensionId;
    private final SettlementPlan settlementPlan;
    private final BlockPos worldOrigin;
    private final List<TerrainRegion> regions;
    private final TerrainRegion.Rect coreBounds;
    private final TerrainRegion.Rect affectedBounds;
    private final int blendWidth;
    private final int maximumCutOrFill;
    private final int maximumCityHeightDifference;
    private final TerrainMode terrainMode;
    private final String terrainSurfaceBiomeOverride;
    private final Map<GridPos, Integer> cellSurfaceHeights;
    /**
     * Keys are ChunkPos.pack values; each value is an immutable list of indices into regions, in
     * ascending order.
     */
    private final Map<Long, List<Integer>> regionsByChunk;
    private final Diagnostics diagnostics;

    /**
     * Delegates with TerrainMode.NATURAL and no biome override, so the natural-mode limits below
     * apply.
     */
    public CityPlan(UUID cityId, long generationSeed, String dimensionId, SettlementPlan settlementPlan,
                    BlockPos worldOrigin, List<TerrainRegion> regions, int blendWidth,
                    int maximumCutOrFill, int maximumCityHeightDifference,
                    Map<GridPos, Integer> cellSurfaceHeights, Diagnostics diagnostics) {
        this(cityId, generationSeed, dimensionId, settlementPlan, worldOrigin, regions,
                blendWidth, maximumCutOrFill, maximumCityHeightDifference, cellSurfaceHeights,
                TerrainMode.NATURAL, diagnostics);
    }

    public CityPlan(UUID cityId, long generationSeed, String dimensionId,
                    SettlementPlan settlementPlan, BlockPos worldOrigin,
                    List<TerrainRegion> regions, int blendWidth, int maximumCutOrFill,
                    int maximumCityHeightDifference, Map<GridPos, Integer> cellSurfaceHeights,
                    TerrainMode terrainMode, Diagnostics diagnostics) {
        this(
                cityId,
                generationSeed,
                dimensionId,
                settlementPlan,
                worldOrigin,
                regions,
                blendWidth,
                maximumCutOrFill,
                maximumCityHeightDifference,
                cellSurfaceHeights,
                terrainMode,
                null,
                diagnostics);
    }

    /**
     * Throws IllegalArgumentException for an empty region list, an override in NATURAL mode, a
     * malformed override, or limits outside the table checked below.
     */
    public CityPlan(UUID cityId, long generationSeed, String dimensionId,
                    SettlementPlan settlementPlan, BlockPos worldOrigin,
                    List<TerrainRegion> regions, int blendWidth, int maximumCutOrFill,
                    int maximumCityHeightDifference, Map<GridPos, Integer> cellSurfaceHeights,
                    TerrainMode terrainMode, String terrainSurfaceBiomeOverride,
                    Diagnostics diagnostics) {
        this.cityId = Objects.requireNonNull(cityId, "cityId");
        this.generationSeed = generationSeed;
        this.dimensionId = Objects.requireNonNull(dimensionId, "dimensionId");
        this.settlementPlan = Objects.requireNonNull(settlementPlan, "settlementPlan");
        this.worldOrigin = Objects.requireNonNull(worldOrigin, "worldOrigin");
        // The copy means later changes to the caller's list cannot alter the plan, and the chunk
        // index's integer positions stay valid.
        this.regions = List.copyOf(regions);
        if (this.regions.isEmpty()) {
            throw new IllegalArgumentException("city plan needs terrain regions");
        }
        this.terrainMode = Objects.requireNonNull(terrainMode, "terrainMode");
        // A blank override counts as no override, so it is neither rejected in NATURAL mode nor
        // pattern-checked.
        this.terrainSurfaceBiomeOverride =
                terrainSurfaceBiomeOverride == null || terrainSurfaceBiomeOverride.isBlank()
                ? null
                : terrainSurfaceBiomeOverride;
        if (terrainMode == TerrainMode.NATURAL
                && this.terrainSurfaceBiomeOverride != null) {
            throw new IllegalArgumentException("natural city cannot override its biome");
        }
        if (this.terrainSurfaceBiomeOverride != null
                && !RESOURCE_ID_PATTERN.matcher(this.terrainSurfaceBiomeOverride).matches()) {
            throw new IllegalArgumentException("invalid terrain biome override");
        }
        // Allowed blends: BLUEPRINT_V3 needs blend 0 with cut/fill 30; NATURAL accepts blend 96 to
        // 128, or blend 0 with cut/fill 30; START_FALLBACK needs blend 112 to 384.
        boolean legacyNaturalBlend = blendWidth >= 96 && blendWidth <= 128;
        boolean v2CoreOnlyTerrain = blendWidth == 0 && maximumCutOrFill == 30;
        boolean validBlend = terrainMode == TerrainMode.BLUEPRINT_V3
                ? blendWidth == 0 && maximumCutOrFill == 30
                : terrainMode == TerrainMode.NATURAL
                ? legacyNaturalBlend || v2CoreOnlyTerrain
                : blendWidth >= 112 && blendWidth <= 384;
        // The height-difference limit must lie between 4 and this cap, which is 30 for
        // BLUEPRINT_V3 and 6 otherwise. Example: NATURAL with blend 100, cut/fill 5 and difference
        // 6 passes, while difference 7 throws.
        int maximumPermittedHeightDifference =
                terrainMode == TerrainMode.BLUEPRINT_V3 ? 30 : 6;
        if (!validBlend
                || (maximumCutOrFill != 5 && maximumCutOrFill != 30)
                || maximumCityHeightDifference < 4
                || maximumCityHeightDifference > maximumPermittedHeightDifference) {
            throw new IllegalArgumentException("invalid city terrain limits");
        }
        // orElseThrow cannot fire because an empty region list was already rejected. Example:
        // targets 64, 66 and 69 give a span of 5, which fails when the limit is 4.
        int minimum = this.regions.stream().mapToInt(TerrainRegion::targetSurfaceY).min().orElseThrow();
        int maximum = this.regions.stream().mapToInt(TerrainRegion::targetSurfaceY).max().orElseThrow();
        if (maximum - minimum > maximumCityHeightDifference) {
            throw new IllegalArgumentException("planned city height span exceeds limit");
        }
        this.coreBounds = TerrainRegion.Rect.enclosing(
                this.regions.stream().map(TerrainRegion::bounds).toList());
        this.affectedBounds = this.coreBounds.expanded(blendWidth);
        this.blendWidth = blendWidth;
        this.maximumCutOrFill = maximumCutOrFill;
        this.maximumCityHeightDifference = maximumCityHeightDifference;
        // The copy keeps the caller's map iteration order and cannot be modified through the
        // getter.
        this.cellSurfaceHeights = Collections.unmodifiableMap(new LinkedHashMap<>(cellSurfaceHeights));
        // Built from this.regions after copying, so the stored indices match regions.get(index) in
        // the queries.
        this.regionsByChunk = buildChunkIndex(this.regions, blendWidth);
        // A null diagnostics argument becomes the all-zero empty record, so diagnostics() never
        // returns null.
        this.diagnostics = diagnostics == null ? Diagnostics.empty() : diagnostics;
    }

    public UUID cityId() { return cityId; }
    public long generationSeed() { return generationSeed; }
    public String dimensionId() { return dimensionId; }
    public SettlementPlan settlementPlan() { return settlementPlan; }
    public BlockPos worldOrigin() { return worldOrigin; }
    public List<TerrainRegion> regions() { return regions; }
    public TerrainRegion.Rect coreBounds() { return coreBounds; }
    public TerrainRegion.Rect affectedBounds() { return affectedBounds; }
    public int blendWidth() { return blendWidth; }
    public int maximumCutOrFill() { return maximumCutOrFill; }
    public int maximumCityHeightDifference() { return maximumCityHeightDifference; }
    public TerrainMode terrainMode() { return terrainMode; }
    public Optional<String> terrainSurfaceBiomeOverride() {
        return Optional.ofNullable(terrainSurfaceBiomeOverride);
    }
    public Map<GridPos, Integer> cellSurfaceHeights() { return cellSurfaceHeights; }
    public Diagnostics diagnostics() { return diagnostics; }

    /**
     * The stored cell height is the first air Y. Cells absent from the map throw instead of
     * falling back to a default.
     */
    public int firstAirY(GridPos cell) {
        Integer height = cellSurfaceHeights.get(cell);
        if (height == null) {
            throw new IllegalArgumentException("cell is not part of city plan: " + cell);
        }
        return height;
    }

    /**
     * subtractExact throws instead of wrapping when the stored height is Integer.MIN_VALUE.
     */
    public int topSolidY(GridPos cell) {
        return Math.subtractExact(firstAirY(cell), 1);
    }

    public int surfaceHeight(GridPos cell) {
        return firstAirY(cell);
    }

    /**
     * Scans every region instead of the chunk index, so it answers for any column, even far
     * outside the affected chunks.
     */
    public boolean containsBuiltArea(int blockX, int blockZ) {
        for (TerrainRegion region : regions) {
            if (region.bounds().contains(blockX, blockZ)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts LOT and POI regions, and excludes ROAD.
     */
    public boolean containsBuildingOrPoi(int blockX, int blockZ) {
        for (TerrainRegion region : regions) {
            if (region.kind() != TerrainRegion.Kind.ROAD
                    && region.bounds().contains(blockX, blockZ)) {
                return true;
            }
        }
        return false;
    }
    /** True only inside road regions. */
    public boolean containsRoadSurface(int blockX, int blockZ) {
        for (TerrainRegion region : regions) {
            if (region.kind() == TerrainRegion.Kind.ROAD
                    && region.bounds().contains(blockX, blockZ)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns Euclidean distance to the nearest region bounds, for example 5.0 when the smallest
     * squared distance is 25.
     */
    public double distanceFromBuiltEdge(int blockX, int blockZ) {
        if (containsBuiltArea(blockX, blockZ)) {
            return 0;
        }
        return Math.sqrt(squaredDistanceFromBuiltUnion(blockX, blockZ));
    }
    /**
     * Squared distance to the nearest region bounds; zero when the column lies
     * inside any region.
     */
    public long squaredDistanceFromBuiltUnion(int blockX, int blockZ) {
        // Because regions is never empty, the result is a real region distance and never
        // Long.MAX_VALUE. The early return skips the rest once a containing region is found.
        long minimum = Long.MAX_VALUE;
        for (TerrainRegion region : regions) {
            long distance = region.bounds().squaredDistance(blockX, blockZ);
            if (distance == 0) {
                return 0;
            }
            minimum = Math.min(minimum, distance);
        }
        return minimum;
    }

    /**
     * Places the single entry point at the block centre of the official entrance cell. Example:
     * grid 16, origin X 100 and cell X 2 give 100 + 32 + 8 = 140. The list is empty when that cell
     * has no planned height.
     */
    public List<EntryPoint> entryPoints() {
        int grid = settlementPlan.gridCellSize();
        GridPos cell = settlementPlan.roadNetwork().officialEntrance();
        Integer surfaceY = cellSurfaceHeights.get(cell);
        if (surfaceY == null) {
            return List.of();
        }
        return List.of(new EntryPoint(new BlockPos(
                worldOrigin.getX() + cell.x() * grid + grid / 2, surfaceY,
                worldOrigin.getZ() + cell.z() * grid + grid / 2),
                settlementPlan.roadNetwork().entranceOutward()));
    }

    /**
     * True only for chunks that buildChunkIndex kept, meaning at least one region's bounds lie
     * within blendWidth of the chunk's square.
     */
    public boolean affects(ChunkPos chunkPos) {
        return regionsByChunk.containsKey(chunkPos.pack());
    }

    /** Avoid retaining a column when coarse chunk candidates have no precise overlap. */
    public boolean containsAffectedColumn(int blockX, int blockZ) {
        // An arithmetic shift by 4 equals floor division by 16 even for negative blocks, so block
        // -1 falls in chunk -1.
        List<Integer> candidates =
                regionsByChunk.get(ChunkPos.pack(blockX >> 4, blockZ >> 4));
        if (candidates == null) {
            return false;
        }
        // Comparing squared values avoids a square root. With blendWidth 0, only columns inside
        // some region's bounds qualify.
        long maximumDistance = (long) blendWidth * blendWidth;
        for (int index : candidates) {
            if (regions.get(index).bounds().squaredDistance(blockX, blockZ) <= maximumDistance) {
                return true;
            }
        }
        return false;
    }

    public int affectedChunkCount() {
        return regionsByChunk.size();
    }

    /**
     * Computes the blended height plan for one column, or null when no region lies
     * within the blend width.
     */
    public ColumnPlan columnAt(int blockX, int blockZ, int naturalSurfaceY) {
        // Columns in chunks with no indexed region return null without any distance work.
        List<Integer> candidates = regionsByChunk.get(ChunkPos.pack(blockX >> 4, blockZ >> 4));
        if (candidates == null) {
            return null;
        }
        TerrainRegion selected = null;
        long bestDistance = Long.MAX_VALUE;
        for (int index : candidates) {
            TerrainRegion candidate = regions.get(index);
            long distance = candidate.bounds().squaredDistance(blockX, blockZ);
            // The nearest region wins; on equal distance the higher priority wins, then the
            // lexicographically smaller id. This makes the choice independent of candidate order,
            // which matters where overlapping regions all report distance 0.
            if (distance < bestDistance
                    || (distance == bestDistance && selected != null
                    && candidate.priority() > selected.priority())
                    || (distance == bestDistance && selected != null
                    && candidate.priority() == selected.priority()
                    && candidate.id().compareTo(selected.id()) < 0)) {
                bestDistance = distance;
                selected = candidate;
            }
        }
        // A chunk can be indexed because part of it is within reach while this particular column
        // lies beyond blendWidth, so the exact check is still needed.
        if (selected == null || bestDistance > (long) blendWidth * blendWidth) {
            return null;
        }
        double weight;
        if (bestDistance == 0) {
            weight = 1.0d;
        } else {
            if (blendWidth == 0) {
                return null;
            }
            // Smootherstep easing gives zero slope at both ends. With blendWidth 100, distance 50
            // gives t 0.5 and weight 0.5; distance 25 gives t 0.75 and weight about 0.896.
            double distance = Math.sqrt(bestDistance);
            double t = clamp(1.0d - distance / blendWidth);
            weight = t * t * t * (t * (t * 6.0d - 15.0d) + 10.0d);
        }

        // Example: natural 70, target 64 and weight 0.5 give 67, so rawDelta is -3.
        int unclamped = (int) Math.round(naturalSurfaceY + (selected.targetSurfaceY() - naturalSurfaceY) * weight);
        int rawDelta = unclamped - naturalSurfaceY;
        // Only NATURAL mode clamps the delta. Example: natural 80, target 64, weight 1 and limit 5
        // give rawDelta -16, which is clamped to -5 for a final height of 75; other modes keep -16
        // and reach 64.
        int delta = terrainMode == TerrainMode.NATURAL
                ? Math.max(-maximumCutOrFill, Math.min(maximumCutOrFill, rawDelta))
                : rawDelta;
        int finalHeight = naturalSurfaceY + delta;
        Zone zone;
        // Only columns inside a region's bounds take that region's kind; every blended column
        // outside is TRANSITION.
        if (bestDistance == 0) {
            zone = switch (selected.kind()) {
                case ROAD -> Zone.ROAD;
                case POI -> Zone.POI;
                case LOT -> Zone.LOT;
            };
        } else {
            zone = Zone.TRANSITION;
        }
        return new ColumnPlan(zone, selected.id(), naturalSurfaceY,
                selected.targetSurfaceY(), finalHeight, delta, weight);
    }

    private static double clamp(double value) {
        return Math.max(0, Math.min(1, value));
    }

    /**
     * For each region, walks the chunk rectangle covering its blend-expanded bounds, then keeps
     * only chunks whose nearest block lies within blendWidth. This trims the corner chunks that a
     * square expansion would include but a circular reach does not. Indices are added in region
     * order, so each list is ascending.
     */
    private static Map<Long, List<Integer>> buildChunkIndex(List<TerrainRegion> regions,
            int blendWidth) {
        Map<Long, List<Integer>> mutable = new HashMap<>();
        for (int index = 0; index < regions.size(); index++) {
            TerrainRegion.Rect expanded = regions.get(index).bounds().expanded(blendWidth);
            int minChunkX = Math.floorDiv(expanded.minX(), 16);
            int maxChunkX = Math.floorDiv(expanded.maxX(), 16);
            int minChunkZ = Math.floorDiv(expanded.minZ(), 16);
            int maxChunkZ = Math.floorDiv(expanded.maxZ(), 16);
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    if (!chunkWithinBlend(regions.get(index).bounds(), chunkX, chunkZ, blendWidth)) {
                        continue;
                    }
                    mutable.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ), ignored -> new ArrayList<>())
                            .add(index);
                }
            }
        }
        // Freezes each per-chunk list and then the map, so the shared index cannot be changed by
        // callers.
        mutable.replaceAll((ignored, value) -> List.copyOf(value));
        return Collections.unmodifiableMap(mutable);
    }

    /**
     * Measures the gap between the chunk's 16-block square and the bounds on each axis, 0 where
     * they overlap. Example: chunk X 1 spans 16 to 31 and bounds starting at 40 give dx 9.
     */
    private static boolean chunkWithinBlend(TerrainRegion.Rect bounds, int chunkX, int chunkZ,
            int blendWidth) {
        // multiplyExact and addExact throw instead of wrapping for chunk coordinates near the int
        // limits.
        int chunkMinX = Math.multiplyExact(chunkX, 16);
        int chunkMinZ = Math.multiplyExact(chunkZ, 16);
        int chunkMaxX = Math.addExact(chunkMinX, 15);
        int chunkMaxZ = Math.addExact(chunkMinZ, 15);
        // The gaps are widened to long before squaring, so large coordinates cannot overflow the
        // comparison.
        long dx = chunkMaxX < bounds.minX() ? (long) bounds.minX() - chunkMaxX
                : chunkMinX > bounds.maxX() ? (long) chunkMinX - bounds.maxX() : 0;
        long dz = chunkMaxZ < bounds.minZ() ? (long) bounds.minZ() - chunkMaxZ
                : chunkMinZ > bounds.maxZ() ? (long) chunkMinZ - bounds.maxZ() : 0;
        return dx * dx + dz * dz <= (long) blendWidth * blendWidth;
    }

    public enum Zone { LOT, ROAD, POI, TRANSITION }
    public enum TerrainMode { NATURAL, START_FALLBACK, BLUEPRINT_V3 }
    /**
     * cutOrFill is the delta after any clamping, positive when raising the natural surface and
     * negative when cutting. plannedSurfaceY is the selected region's target.
     */
    public record ColumnPlan(Zone zone, String regionId, int naturalSurfaceY,
            int plannedSurfaceY, int finalSurfaceY, int cutOrFill, double weight) {}
    public record EntryPoint(BlockPos position, CardinalDirection outward) {}

    public record Diagnostics(int coarseCandidates, int exactCandidates, long planningNanos,
                              int maximumObservedCutOrFill, List<String> notes) {
        /**
         * Null notes become an empty list, and any given notes are copied.
         */
        public Diagnostics {
            notes = notes == null ? List.of() : List.copyOf(notes);
        }

        public static Diagnostics empty() {
            return new Diagnostics(0, 0, 0, 0, List.of());
        }
    }
}
