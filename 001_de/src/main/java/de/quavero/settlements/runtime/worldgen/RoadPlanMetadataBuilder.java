/*
 * Turns a planned city's road network into a RoadPlanDescriptor whose segments carry world-space
 * endpoints, per-point height samples, the 16-block chunks they touch and, for older plans, the
 * plots they serve. build reads the RoadNetworkPlan's public and access segments and offsets their
 * local block points by the city's world origin, while buildV3 emits one segment per consecutive
 * pair of centerline control points of each V3 road path. Both paths finish through
 * RoadPlanDescriptor.create with the literal 1, the city origin and the grid cell size. The class
 * holds no mutable state; the only shared value is the chunk comparator that keeps every chunk
 * list sorted.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.runtime.api.RoadPlanDescriptor;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.RoadNetworkPlan;
import de.quavero.settlements.runtime.worldgen.terrain.CityPlan;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;

/**
 * Derives metadata-only road descriptors from the already planned road topology.
 */
public final class RoadPlanMetadataBuilder {
    /**
     * Orders chunks by chunkX, then chunkZ; as the TreeSet comparator in accessAffectedChunks it
     * also makes chunks with equal coordinates collapse into one entry.
     */
    private static final Comparator<RoadPlanDescriptor.AffectedChunk> CHUNK_ORDER =
            Comparator.comparingInt(RoadPlanDescriptor.AffectedChunk::chunkX)
                    .thenComparingInt(RoadPlanDescriptor.AffectedChunk::chunkZ);

    /**
     * Not instantiable; everything is reached through the static entry points.
     */
    private RoadPlanMetadataBuilder() {
    }

    /**
     * Converts all public and access traffic paths into road descriptors.
     */
    public static RoadPlanDescriptor build(CityPlan cityPlan, String dimension) {
        Objects.requireNonNull(cityPlan, "cityPlan");
        if (dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("road plan dimension is required");
        }
        RoadNetworkPlan network = cityPlan.settlementPlan().roadNetwork();
        int grid = cityPlan.settlementPlan().gridCellSize();
        List<RoadPlanDescriptor.Segment> segments = new ArrayList<>(
                network.publicSegments().size() + network.accessSegments().size());
        // Endpoint Y comes from topSolidY of the start and end cells, not from the segment's
        // height profile.
        for (RoadNetworkPlan.PublicSegment segment : network.publicSegments()) {
            WorldPoint start = worldPoint(cityPlan, dimension, segment.start(), cityPlan.topSolidY(segment.startCell()));
            WorldPoint end = worldPoint(cityPlan, dimension, segment.end(), cityPlan.topSolidY(segment.endCell()));
            // Start cell, affected cells and end cell in that order with duplicates dropped;
            // heightCell may only choose among these, so profile points are never matched to cells
            // off this road.
            List<GridPos> heightCells = orderedDistinct(segment.startCell(),
                    segment.affectedGridCells(), segment.endCell());
            List<RoadNetworkPlan.BlockPoint> heightPoints = orderedHeightPoints(
                    segment.start(), segment.heightProfile(), segment.end());
            // Collects plot ids of access segments whose road cell lies on this segment, including
            // its end cells, deduplicated and sorted; an access road on a cell shared by two
            // public segments is listed under both.
            List<String> plots = network.accessSegments().stream()
                    .filter(access -> segment.affectedGridCells().contains(access.roadCell())
                            || access.roadCell().equals(segment.startCell())
                            || access.roadCell().equals(segment.endCell()))
                    .map(RoadNetworkPlan.AccessSegment::plotId)
                    .distinct()
                    .sorted()
                    .toList();
            segments.add(new RoadPlanDescriptor.Segment(
                    segment.segmentId(),
                    roadClass(segment.roadClass()),
                    segment.width(),
                    start,
                    end,
                    heightProfile(cityPlan, dimension, heightPoints, heightCells),
                    publicAffectedChunks(cityPlan, segment),
                    plots));
        }
        // Access segments run from the public junction, with height from the road cell, to the lot
        // connector, with height from the lot cell, and always carry the ACCESS class and exactly
        // one plot.
        for (RoadNetworkPlan.AccessSegment segment : network.accessSegments()) {
            WorldPoint start = worldPoint(cityPlan, dimension, segment.publicJunction(),
                    cityPlan.topSolidY(segment.roadCell()));
            WorldPoint end = worldPoint(cityPlan, dimension, segment.connector(),
                    cityPlan.topSolidY(segment.lotCell()));
            // With no middle cells, each height sample is taken from whichever of the road or lot
            // cell suits it best, as heightCell decides.
            List<GridPos> heightCells = orderedDistinct(segment.roadCell(), List.of(), segment.lotCell());
            List<RoadNetworkPlan.BlockPoint> heightPoints = orderedHeightPoints(
                    segment.publicJunction(), segment.heightProfile(), segment.connector());
            segments.add(new RoadPlanDescriptor.Segment(
                    segment.segmentId(),
                    RoadPlanDescriptor.RoadClass.ACCESS,
                    segment.width(),
                    start,
                    end,
                    heightProfile(cityPlan, dimension, heightPoints, heightCells),
                    accessAffectedChunks(cityPlan, segment.surfaceRectangles()),
                    List.of(segment.plotId())));
        }
        // The descriptor origin keeps the origin's Y, while segment points only shift x and z and
        // take Y from surface heights.
        BlockPos origin = cityPlan.worldOrigin();
        return RoadPlanDescriptor.create(
                1,
                new WorldPoint(dimension, origin.getX(), origin.getY(), origin.getZ()),
                grid,
                segments);
    }

    /**
     * Builds road descriptors for a V3 city from its persisted centerline and height profile.
     */
    public static RoadPlanDescriptor buildV3(
            CityPlan cityPlan,
            WorldBlueprintV3.CitySpec city,
            String dimension) {
        Objects.requireNonNull(cityPlan, "cityPlan");
        Objects.requireNonNull(city, "V3 city");
        if (dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("road plan dimension is required");
        }
        ArrayList<RoadPlanDescriptor.Segment> segments = new ArrayList<>();
        // Each path is validated before its segments are emitted; one incomplete path throws and
        // aborts the whole build.
        for (WorldBlueprintV3.RoadPath path : city.roadGraph().paths()) {
            // A non-empty half-Y profile is dense, one entry per block of the rasterized line
            // including both ends, hence horizontalBlocks + 1 entries; otherwise firstAirYProfile
            // must hold one Y per control point.
            boolean halfBlockProfile = !path.surfaceHalfYProfile().isEmpty();
            if (halfBlockProfile) {
                if (path.surfaceHalfYProfile().size() != path.horizontalBlocks() + 1) {
                    throw new IllegalArgumentException(
                            "V3 road metadata requires its complete persisted height profile: " + path.id());
                }
            } else if (path.firstAirYProfile().size() != path.centerLine().size()) {
                throw new IllegalArgumentException(
                        "V3 road metadata requires its complete persisted height profile: " + path.id());
            }
            // Maps V3 road classes onto the descriptor's MAIN/SECONDARY/ACCESS values.
            RoadPlanDescriptor.RoadClass roadClass = v3RoadClass(path.roadClass());
            // Starts at 1 so each step pairs a control point with its predecessor; repeated
            // consecutive points are skipped, so ids can have gaps, for example centerline A, A, B
            // yields only curve_2.
            for (int index = 1; index < path.centerLine().size(); index++) {
                WorldBlueprintV3.Point first = path.centerLine().get(index - 1);
                WorldBlueprintV3.Point second = path.centerLine().get(index);
                if (first.equals(second)) {
                    continue;
                }
                int firstAirY = controlPointFirstAirY(path, index - 1, halfBlockProfile);
                int secondAirY = controlPointFirstAirY(path, index, halfBlockProfile);
                WorldPoint start = new WorldPoint(dimension, first.x(), firstAirY, first.z());
                WorldPoint end = new WorldPoint(dimension, second.x(), secondAirY, second.z());
                // Rounds half the width up, so width 5 gives 3 and width 4 gives 2; the two
                // points' bounding box is grown by this on every side, using centerline
                // coordinates as they stand, like start and end.
                int radius = (path.widthBlocks() + 1) / 2;
                List<RoadPlanDescriptor.AffectedChunk> chunks =
                        chunksForRect(
                                Math.min(first.x(), second.x()) - radius,
                                Math.min(first.z(), second.z()) - radius,
                                Math.max(first.x(), second.x()) + radius,
                                Math.max(first.z(), second.z()) + radius);
                // Without a dense profile only the two endpoint samples are stored; with one,
                // every block along the line gets a sample.
                segments.add(new RoadPlanDescriptor.Segment(
                        path.id() + "/curve_" + index,
                        roadClass,
                        path.widthBlocks(),
                        start,
                        end,
                        halfBlockProfile
                                ? denseHalfBlockHeightProfile(path, index, dimension)
                                : List.of(
                                new RoadPlanDescriptor.HeightSample(0, start),
                                new RoadPlanDescriptor.HeightSample(1, end)),
                        chunks,
                        List.of()));
            }
        }
        BlockPos origin = cityPlan.worldOrigin();
        return RoadPlanDescriptor.create(
                1,
                new WorldPoint(dimension, origin.getX(), origin.getY(), origin.getZ()),
                cityPlan.settlementPlan().gridCellSize(),
                segments);
    }

    /**
     * Both SECONDARY and LOCAL collapse to the descriptor's SECONDARY, so the descriptor cannot
     * tell them apart.
     */
    static RoadPlanDescriptor.RoadClass v3RoadClass(WorldBlueprintV3.RoadClass roadClass) {
        return switch (roadClass) {
            case PRIMARY -> RoadPlanDescriptor.RoadClass.MAIN;
            case SECONDARY, LOCAL -> RoadPlanDescriptor.RoadClass.SECONDARY;
            case FOOTPATH -> RoadPlanDescriptor.RoadClass.ACCESS;
        };
    }

    /**
     * Uses the half-Y value at the control point's position when the profile is dense, otherwise
     * the stored per-point first-air Y directly.
     */
    private static int controlPointFirstAirY(
            WorldBlueprintV3.RoadPath path,
            int controlPointIndex,
            boolean halfBlockProfile) {
        return halfBlockProfile
                ? firstAirYFromSurfaceHalfY(path.controlPointSurfaceHalfY(controlPointIndex))
                : path.firstAirYProfile().get(controlPointIndex);
    }

    /**
     * Samples the dense half-block surface profile along the rasterized line between two
     * consecutive control points, one sample per block.
     */
    static List<RoadPlanDescriptor.HeightSample> denseHalfBlockHeightProfile(
            WorldBlueprintV3.RoadPath path,
            int segmentIndex,
            String dimension) {
        WorldBlueprintV3.Point from = path.centerLine().get(segmentIndex - 1);
        WorldBlueprintV3.Point to = path.centerLine().get(segmentIndex);
        // profileOffset is where the start control point sits in the dense profile; expectedRows
        // counts the blocks from it to the next control point, both ends included.
        int profileOffset = path.controlPointOffset(segmentIndex - 1);
        int expectedRows = path.controlPointOffset(segmentIndex) - profileOffset + 1;
        ArrayList<RoadPlanDescriptor.HeightSample> samples = new ArrayList<>(expectedRows);
        int x = from.x();
        int z = from.z();
        // Bresenham-style walk from the start to the end point, one block per row; when both tests
        // below pass the step is diagonal.
        int deltaX = Math.abs(to.x() - x);
        int deltaZ = Math.abs(to.z() - z);
        int stepX = x < to.x() ? 1 : -1;
        int stepZ = z < to.z() ? 1 : -1;
        int error = deltaX - deltaZ;
        // Example from (0,0) to (3,1): deltaX 3, deltaZ 1, error starts at 2, rows visit (0,0),
        // (1,0), (2,1), (3,1), so expectedRows must be 4. A raster longer than the profile fails
        // in get before the size check.
        for (int row = 0; ; row++) {
            int firstAirY = firstAirYFromSurfaceHalfY(
                    path.surfaceHalfYProfile().get(profileOffset + row));
            samples.add(new RoadPlanDescriptor.HeightSample(
                    row, new WorldPoint(dimension, x, firstAirY, z)));
            // The end point is sampled before breaking, so both control points appear as the first
            // and last rows.
            if (x == to.x() && z == to.z()) {
                break;
            }
            int doubled = error * 2;
            if (doubled > -deltaZ) {
                error -= deltaZ;
                x += stepX;
            }
            if (doubled < deltaX) {
                error += deltaX;
                z += stepZ;
            }
        }
        // Guards that this raster matches the one the dense profile was written for; a shorter
        // raster is caught here.
        if (samples.size() != expectedRows) {
            throw new IllegalStateException("C3 metadata raster differs from dense halfY profile");
        }
        return List.copyOf(samples);
    }

    /**
     * Rounds half-block units up to whole blocks: 10 gives 5, 11 gives 6 and -3 gives -1, since
     * floorDiv and floorMod keep negatives consistent.
     */
    private static int firstAirYFromSurfaceHalfY(int surfaceHalfY) {
        return Math.floorDiv(surfaceHalfY, 2) + (Math.floorMod(surfaceHalfY, 2) == 0 ? 0 : 1);
    }

    private static RoadPlanDescriptor.RoadClass roadClass(RoadNetworkPlan.RoadClass roadClass) {
        return switch (roadClass) {
            case MAIN -> RoadPlanDescriptor.RoadClass.MAIN;
            case SECONDARY -> RoadPlanDescriptor.RoadClass.SECONDARY;
            case ACCESS -> RoadPlanDescriptor.RoadClass.ACCESS;
        };
    }

    /**
     * The sample index is the point's position in localPoints, and the Y is the chosen cell's
     * topSolidY rather than a per-block value.
     */
    private static List<RoadPlanDescriptor.HeightSample> heightProfile(
            CityPlan cityPlan,
            String dimension,
            List<RoadNetworkPlan.BlockPoint> localPoints,
            List<GridPos> candidateCells) {
        List<RoadPlanDescriptor.HeightSample> result = new ArrayList<>(localPoints.size());
        for (int index = 0; index < localPoints.size(); index++) {
            RoadNetworkPlan.BlockPoint point = localPoints.get(index);
            GridPos cell = heightCell(cityPlan, point, candidateCells);
            int surfaceY = cityPlan.topSolidY(cell);
            result.add(new RoadPlanDescriptor.HeightSample(
                    index,
                    worldPoint(cityPlan, dimension, point, surfaceY)));
        }
        return List.copyOf(result);
    }

    private static GridPos heightCell(CityPlan cityPlan,
                                      RoadNetworkPlan.BlockPoint point,
                                      List<GridPos> candidateCells) {
        int grid = cityPlan.settlementPlan().gridCellSize();
        // Prefers the grid cell containing the point, for example grid 8 and x 10 give cell 1, but
        // only if that cell is a candidate and has a stored height.
        GridPos direct = new GridPos(Math.floorDiv(point.x(), grid), Math.floorDiv(point.z(), grid));
        if (candidateCells.contains(direct) && cityPlan.cellSurfaceHeights().containsKey(direct)) {
            return direct;
        }
        // Otherwise takes the candidate with a height whose centre is closest, breaking distance
        // ties by GridPos natural order so the choice is repeatable; throws when no candidate has
        // a height.
        return candidateCells.stream()
                .filter(cityPlan.cellSurfaceHeights()::containsKey)
                .min(Comparator.comparingLong((GridPos cell) -> squaredDistance(point, cell, grid))
                        .thenComparing(Comparator.naturalOrder()))
                .orElseThrow(() -> new IllegalStateException(
                        "road height profile has no CityPlan cell height at " + point));
    }

    private static long squaredDistance(RoadNetworkPlan.BlockPoint point,
                                        GridPos cell,
                                        int grid) {
        // Cell centre is cell * grid + grid / 2, for example cell 1 at grid 8 gives 12; exact
        // arithmetic in long throws instead of wrapping.
        long centerX = Math.addExact(Math.multiplyExact((long) cell.x(), grid), grid / 2L);
        long centerZ = Math.addExact(Math.multiplyExact((long) cell.z(), grid), grid / 2L);
        long dx = point.x() - centerX;
        long dz = point.z() - centerZ;
        return dx * dx + dz * dz;
    }

    /**
     * Only x and z are shifted by the origin; the given Y is already absolute.
     */
    private static WorldPoint worldPoint(CityPlan cityPlan,
                                         String dimension,
                                         RoadNetworkPlan.BlockPoint local,
                                         int absoluteSurfaceY) {
        return new WorldPoint(
                dimension,
                Math.addExact(cityPlan.worldOrigin().getX(), local.x()),
                absoluteSurfaceY,
                Math.addExact(cityPlan.worldOrigin().getZ(), local.z()));
    }

    /**
     * Start comes first and end last, with profile points in their original order between them,
     * skipping the endpoints and repeats; a null source counts as empty, and if start equals end
     * only one point remains.
     */
    private static List<RoadNetworkPlan.BlockPoint> orderedHeightPoints(
            RoadNetworkPlan.BlockPoint start,
            List<RoadNetworkPlan.HeightSample> source,
            RoadNetworkPlan.BlockPoint end) {
        List<RoadNetworkPlan.BlockPoint> points = new ArrayList<>();
        points.add(start);
        if (source != null) {
            source.stream()
                    .map(RoadNetworkPlan.HeightSample::point)
                    .forEach(point -> {
                        if (!point.equals(start) && !point.equals(end) && !points.contains(point)) {
                            points.add(point);
                        }
                    });
        }
        if (!end.equals(start)) {
            points.add(end);
        }
        return List.copyOf(points);
    }

    private static List<GridPos> orderedDistinct(GridPos first,
                                                 Collection<GridPos> middle,
                                                 GridPos last) {
        // Insertion order is kept, so if last already occurs earlier it stays in that earlier slot
        // rather than moving to the end.
        LinkedHashSet<GridPos> result = new LinkedHashSet<>();
        result.add(first);
        if (middle != null) {
            result.addAll(middle);
        }
        result.add(last);
        return List.copyOf(result);
    }

    private static List<RoadPlanDescriptor.AffectedChunk> publicAffectedChunks(
            CityPlan cityPlan,
            RoadNetworkPlan.PublicSegment segment) {
        // Splits the width around the centerline: width 5 gives 2 and 2, width 4 gives 1 below and
        // 2 above, so even widths lean toward the positive side.
        int low = (segment.width() - 1) / 2;
        int high = segment.width() / 2;
        int startX = Math.addExact(cityPlan.worldOrigin().getX(), segment.start().x());
        int startZ = Math.addExact(cityPlan.worldOrigin().getZ(), segment.start().z());
        int endX = Math.addExact(cityPlan.worldOrigin().getX(), segment.end().x());
        int endZ = Math.addExact(cityPlan.worldOrigin().getZ(), segment.end().z());
        int minX = Math.min(startX, endX);
        int maxX = Math.max(startX, endX);
        int minZ = Math.min(startZ, endZ);
        int maxZ = Math.max(startZ, endZ);
        // Axis-aligned roads only widen across their direction; a zero-length segment takes this
        // first branch and widens on X alone.
        if (startX == endX) {
            minX = Math.subtractExact(minX, low);
            maxX = Math.addExact(maxX, high);
        } else if (startZ == endZ) {
            minZ = Math.subtractExact(minZ, low);
            maxZ = Math.addExact(maxZ, high);
        } else {
            // Diagonal roads inflate their complete bounds on both axes.
            minX = Math.subtractExact(minX, low);
            maxX = Math.addExact(maxX, high);
            minZ = Math.subtractExact(minZ, low);
            maxZ = Math.addExact(maxZ, high);
        }
        return chunksForRect(minX, minZ, maxX, maxZ);
    }

    private static List<RoadPlanDescriptor.AffectedChunk> accessAffectedChunks(
            CityPlan cityPlan,
            List<RoadNetworkPlan.BlockRect> rectangles) {
        // Unions the chunks of every surface rectangle; overlaps collapse through the comparator,
        // and an empty rectangle list yields no chunks.
        Set<RoadPlanDescriptor.AffectedChunk> chunks = new TreeSet<>(CHUNK_ORDER);
        for (RoadNetworkPlan.BlockRect rectangle : rectangles) {
            int minX = Math.addExact(cityPlan.worldOrigin().getX(), rectangle.minX());
            int minZ = Math.addExact(cityPlan.worldOrigin().getZ(), rectangle.minZ());
            int maxX = Math.addExact(cityPlan.worldOrigin().getX(), rectangle.maxX());
            int maxZ = Math.addExact(cityPlan.worldOrigin().getZ(), rectangle.maxZ());
            chunks.addAll(chunksForRect(minX, minZ, maxX, maxZ));
        }
        return List.copyOf(chunks);
    }

    private static List<RoadPlanDescriptor.AffectedChunk> chunksForRect(int minX,
                                                                        int minZ,
                                                                        int maxX,
                                                                        int maxZ) {
        List<RoadPlanDescriptor.AffectedChunk> result = new ArrayList<>();
        // Block bounds are inclusive and map to chunks by floorDiv 16, so -1 falls in chunk -1, 15
        // in 0 and 16 in 1; a rectangle with min above max yields no chunks.
        for (int chunkX = Math.floorDiv(minX, 16);
             chunkX <= Math.floorDiv(maxX, 16);
             chunkX++) {
            for (int chunkZ = Math.floorDiv(minZ, 16);
                 chunkZ <= Math.floorDiv(maxZ, 16);
                 chunkZ++) {
                result.add(new RoadPlanDescriptor.AffectedChunk(chunkX, chunkZ));
            }
        }
        result.sort(CHUNK_ORDER);
        return List.copyOf(result);
    }
}
