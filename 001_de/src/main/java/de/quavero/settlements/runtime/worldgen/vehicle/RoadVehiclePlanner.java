/*
 * Plans where a two-part vehicle goes on a road inside one chunk, as a pure function of the seed,
 * layout version, chunk and road plan. plan picks a weighted template, filters the road segments
 * and orders them by hash, then tries each one through planOnSegment. planOnSegment derives the
 * facing, a lane offset and a base cell. It then tests up to four shifted front positions against
 * the chunk bounds, the road footprint, restricted areas and junction clearance. The rear cell is
 * always computed from the front with the template's offsets, and PlannedVehicle rejects any other
 * pairing.
 */
package de.quavero.settlements.runtime.worldgen.vehicle;

import de.quavero.settlements.runtime.api.RoadPlanDescriptor;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.worldgen.landscape.PhaseThreeNoise;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Direction;

/** Deterministic road-parallel front/rear planning. The rear is never independently selected. */
public final class RoadVehiclePlanner {
    /**
     * Salt XORed into the hash inputs for template choice, segment order and the facing flip.
     */
    private static final long VEHICLE_SALT = 0x56454849434c4534L;
    /**
     * Offsets along the road axis, tried in order. The first attempt keeps the base cell.
     */
    private static final int[] RETRY_SHIFTS = {0, 2, -2, 4};
    /**
     * Segments narrower than this are skipped. It is also the lower bound of the junction
     * clearance radius.
     */
    private static final int MINIMUM_ROAD_WIDTH = 7;

    private RoadVehiclePlanner() {}

    public static Optional<PlannedVehicle> plan(
            long worldSeed,
            int layoutVersion,
            int chunkX,
            int chunkZ,
            MacroZone zone,
            RoadPlanDescriptor roadPlan,
            List<VehicleTemplate> templates,
            List<RestrictedArea> restrictions
    ) {
        if (templates == null || templates.isEmpty()) return Optional.empty();
        // The template pick uses only the seed and the chunk coordinates, not layoutVersion. A
        // pick that lacks this zone or the ROAD_EDGE context ends the plan; no other template is
        // tried.
        VehicleTemplate template = selectTemplate(worldSeed, chunkX, chunkZ, templates);
        if (template == null || !template.zones().contains(zone)
                || !template.allowedContexts().contains(VehicleTemplate.Context.ROAD_EDGE)) {
            return Optional.empty();
        }
        List<RoadPlanDescriptor.Segment> eligible = new ArrayList<>();
        // A segment qualifies only if it is not an access road, is at least seven blocks wide,
        // runs straight along one axis and lists this chunk among its affected chunks.
        for (RoadPlanDescriptor.Segment segment : roadPlan.segments()) {
            if (segment.roadClass() != RoadPlanDescriptor.RoadClass.ACCESS
                    && segment.width() >= MINIMUM_ROAD_WIDTH
                    && cardinal(segment)
                    && affectsChunk(segment, chunkX, chunkZ)) eligible.add(segment);
        }
        // Sorting by a per-segment hash gives a fixed, seed-dependent order. The same inputs
        // always try the segments in the same order and return the first one that fits.
        eligible.sort(Comparator.comparingLong(segment -> PhaseThreeNoise.hash(
                worldSeed ^ layoutVersion,
                VEHICLE_SALT ^ segment.segmentId().hashCode(),
                chunkX,
                chunkZ)));
        for (RoadPlanDescriptor.Segment segment : eligible) {
            // A null restriction list is treated as having no restrictions.
            Optional<PlannedVehicle> result = planOnSegment(
                    worldSeed, layoutVersion, chunkX, chunkZ, roadPlan, segment, template,
                    restrictions == null ? List.of() : restrictions);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    private static Optional<PlannedVehicle> planOnSegment(
            long seed,
            int layoutVersion,
            int chunkX,
            int chunkZ,
            RoadPlanDescriptor roadPlan,
            RoadPlanDescriptor.Segment segment,
            VehicleTemplate template,
            List<RestrictedArea> restrictions
    ) {
        Direction axis = direction(segment);
        if (axis == null) return Optional.empty();
        // The low hash bit decides whether the vehicle faces along the segment's start-to-end
        // direction or against it.
        boolean reverse = (PhaseThreeNoise.hash(seed,
                VEHICLE_SALT ^ layoutVersion ^ segment.segmentId().hashCode(), chunkX, chunkZ) & 1) != 0L;
        Direction facing = reverse ? axis.getOpposite() : axis;
        Direction right = facing.getClockWise();
        // Parked vehicles sit off the centerline by half the width minus two, and at least one
        // block. For example, width 7 gives 1 and width 11 gives 3. Other templates stay on the
        // centerline.
        int laneMagnitude = template.parked() ? Math.max(1, (segment.width() / 2) - 2) : 0;
        // A separate hash, with the chunk coordinates swapped, picks which side of the road the
        // lane offset goes to.
        int laneSign = (PhaseThreeNoise.hash(seed, 0x564548490f0d0b71L ^ segment.segmentId().hashCode(),
                chunkZ, chunkX) & 1L) == 0L ? -1 : 1;
        int laneX = right.getStepX() * laneMagnitude * laneSign;
        int laneZ = right.getStepZ() * laneMagnitude * laneSign;
        // multiplyExact throws on overflow instead of wrapping the chunk bounds.
        int chunkMinX = Math.multiplyExact(chunkX, 16);
        int chunkMinZ = Math.multiplyExact(chunkZ, 16);
        int chunkMaxX = chunkMinX + 15;
        int chunkMaxZ = chunkMinZ + 15;
        int baseX;
        int baseZ;
        // The base cell sits at the middle of the part of the segment inside this chunk, and its
        // cross coordinate is the start's plus the lane offset. For example, a segment along x
        // from 10 to 40 in chunk x 1 (16 to 31) gives low 16, high 31 and base x 23.
        if (axis.getAxis() == Direction.Axis.X) {
            int low = Math.max(Math.min(segment.worldStart().x(), segment.worldEnd().x()), chunkMinX);
            int high = Math.min(Math.max(segment.worldStart().x(), segment.worldEnd().x()), chunkMaxX);
            // The segment does not reach into this chunk along its axis.
            if (low > high) return Optional.empty();
            baseX = low + ((high - low) / 2);
            baseZ = segment.worldStart().z() + laneZ;
        } else {
            int low = Math.max(Math.min(segment.worldStart().z(), segment.worldEnd().z()), chunkMinZ);
            int high = Math.min(Math.max(segment.worldStart().z(), segment.worldEnd().z()), chunkMaxZ);
            if (low > high) return Optional.empty();
            baseX = segment.worldStart().x() + laneX;
            baseZ = low + ((high - low) / 2);
        }
        // Retries are capped by both the template and the shift table, so a template allowing more
        // than four still gets at most four.
        int retries = Math.min(template.maxPlacementRetries(), RETRY_SHIFTS.length);
        for (int attempt = 0; attempt < retries; attempt++) {
            int shift = RETRY_SHIFTS[attempt];
            int frontX = baseX + axis.getStepX() * shift;
            int frontZ = baseZ + axis.getStepZ() * shift;
            Cell front = new Cell(frontX, segment.worldStart().y(), frontZ);
            // The rear is derived from the front and never chosen on its own, which matches the
            // check in PlannedVehicle.
            Cell rear = offset(front, facing, template.rearForwardOffset(), template.rearRightOffset());
            // A failed check moves on to the next shift instead of ending this segment.
            if (!sameChunk(front, chunkX, chunkZ) || !sameChunk(rear, chunkX, chunkZ) ||
                    !envelopeFits(front, facing, template, chunkX, chunkZ, segment, roadPlan,
                            restrictions, template.clearanceBlocks())) {
                continue;
            }
            // The width minus three must leave at least three lane blocks. The plan stores this
            // value along with the index of the attempt that succeeded.
            int residualLaneBlocks = segment.width() - 3;
            if (residualLaneBlocks < 3) continue;
            List<Cell> envelope = envelope(front, facing, template);
            return Optional.of(new PlannedVehicle(template, segment.segmentId(), facing, front, rear,
                    List.copyOf(envelope), residualLaneBlocks, attempt));
        }
        return Optional.empty();
    }

    /**
     * Picks a template by weight. With weights 3 and 1 the total is 4: a bounded value from 0 to 2
     * selects the first template and 3 selects the second. A total of zero or less yields null,
     * and the last template is returned if the loop finishes.
     */
    private static VehicleTemplate selectTemplate(long seed, int chunkX, int chunkZ, List<VehicleTemplate> templates) {
        int total = 0;
        for (VehicleTemplate template : templates) total += template.weight();
        if (total <= 0) return null;
        int selected = PhaseThreeNoise.bounded(seed, VEHICLE_SALT, chunkX, chunkZ, total);
        int cumulative = 0;
        for (VehicleTemplate template : templates) {
            cumulative += template.weight();
            if (selected < cumulative) return template;
        }
        return templates.getLast();
    }

    /**
     * Moves forward along facing and right along its clockwise turn, keeping the height. For
     * example, facing north from (0, y, 0) with forward 2 and right 1 gives (1, y, -2).
     */
    public static Cell offset(Cell origin, Direction facing, int forward, int right) {
        Direction clockwise = facing.getClockWise();
        return new Cell(origin.x + facing.getStepX() * forward + clockwise.getStepX() * right,
                origin.y,
                origin.z + facing.getStepZ() * forward + clockwise.getStepZ() * right);
    }

    /**
     * Lists every cell of the template's rectangle in facing-relative coordinates, inclusive at
     * both ends, with the forward offset as the outer loop.
     */
    static List<Cell> envelope(Cell front, Direction facing, VehicleTemplate template) {
        List<Cell> cells = new ArrayList<>(template.envelopeCellCount());
        for (int forward = template.minimumEnvelopeForward(); forward <= template.maximumEnvelopeForward(); forward++) {
            for (int right = template.minimumEnvelopeRight(); right <= template.maximumEnvelopeRight(); right++) {
                cells.add(offset(front, facing, forward, right));
            }
        }
        return cells;
    }

    private static boolean envelopeFits(
            Cell front,
            Direction facing,
            VehicleTemplate template,
            int chunkX,
            int chunkZ,
            RoadPlanDescriptor.Segment segment,
            RoadPlanDescriptor roadPlan,
            List<RestrictedArea> restrictions,
            int clearance
    ) {
        Direction clockwise = facing.getClockWise();
        // Uses the same coordinate math as offset, written inline. The first cell that leaves the
        // chunk, leaves the road, hits a restriction or comes near a junction rejects the whole
        // placement.
        for (int forward = template.minimumEnvelopeForward(); forward <= template.maximumEnvelopeForward(); forward++) {
            for (int right = template.minimumEnvelopeRight(); right <= template.maximumEnvelopeRight(); right++) {
                int x = front.x + facing.getStepX() * forward + clockwise.getStepX() * right;
                int z = front.z + facing.getStepZ() * forward + clockwise.getStepZ() * right;
                if (!sameChunk(x, z, chunkX, chunkZ) || !insideRoad(segment, x, z)
                        || intersectsRestriction(x, z, restrictions)
                        || intersectsJunction(x, z, roadPlan, clearance)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean intersectsRestriction(int x, int z, List<RestrictedArea> restrictions) {
        for (RestrictedArea restriction : restrictions) if (restriction.contains(x, z)) return true;
        return false;
    }

    private static boolean intersectsJunction(int x, int z, RoadPlanDescriptor roadPlan, int clearance) {
        // The clearance radius is never below the minimum road width: clearance 2 gives 7 and
        // clearance 5 gives 9. Distances are compared as squares in long.
        int radius = Math.max(MINIMUM_ROAD_WIDTH, clearance + 4);
        long maximum = (long) radius * radius;
        for (RoadPlanDescriptor.Segment segment : roadPlan.segments()) {
            // Because && binds tighter than ||, each endpoint is paired with its own junction
            // check.
            if (squared(x, z, segment.worldStart().x(), segment.worldStart().z()) <= maximum
                    && semanticJunction(roadPlan, segment.worldStart())
                    || squared(x, z, segment.worldEnd().x(), segment.worldEnd().z()) <= maximum
                    && semanticJunction(roadPlan, segment.worldEnd())) return true;
        }
        return false;
    }

    /**
     * A point is a junction if three or more non-access segments touch it, or if segments along
     * both axes meet there. An L corner has two incident segments on different axes and counts.
     * Two collinear segments joined end to end do not count.
     */
    private static boolean semanticJunction(RoadPlanDescriptor roadPlan, WorldPoint point) {
        int incident = 0;
        boolean xAxis = false;
        boolean zAxis = false;
        for (RoadPlanDescriptor.Segment candidate : roadPlan.segments()) {
            if (candidate.roadClass() == RoadPlanDescriptor.RoadClass.ACCESS) continue;
            boolean touches = containsCenterlinePoint(candidate, point);
            if (!touches) continue;
            incident++;
            // A segment with equal z at both ends runs along x, and one with equal x runs along z.
            xAxis |= candidate.worldStart().z() == candidate.worldEnd().z();
            zAxis |= candidate.worldStart().x() == candidate.worldEnd().x();
        }
        return incident >= 3 || xAxis && zAxis;
    }

    private static boolean sameHorizontalPoint(WorldPoint first, WorldPoint second) {
        return first.x() == second.x() && first.z() == second.z();
    }

    /**
     * Endpoints match on x and z only. Interior points count only when strictly between the ends
     * of an axis-aligned segment, and a segment that is neither matches only at its ends.
     */
    private static boolean containsCenterlinePoint(RoadPlanDescriptor.Segment segment, WorldPoint point) {
        if (sameHorizontalPoint(segment.worldStart(), point) || sameHorizontalPoint(segment.worldEnd(), point)) return true;
        if (segment.worldStart().x() == segment.worldEnd().x()) {
            return point.x() == segment.worldStart().x()
                    && point.z() > Math.min(segment.worldStart().z(), segment.worldEnd().z())
                    && point.z() < Math.max(segment.worldStart().z(), segment.worldEnd().z());
        }
        if (segment.worldStart().z() == segment.worldEnd().z()) {
            return point.z() == segment.worldStart().z()
                    && point.x() > Math.min(segment.worldStart().x(), segment.worldEnd().x())
                    && point.x() < Math.max(segment.worldStart().x(), segment.worldEnd().x());
        }
        return false;
    }

    /**
     * Long differences keep the squares from overflowing int when coordinates are far apart.
     */
    private static long squared(int x, int z, int otherX, int otherZ) {
        long dx = (long) x - otherX;
        long dz = (long) z - otherZ;
        return dx * dx + dz * dz;
    }

    private static boolean insideRoad(RoadPlanDescriptor.Segment segment, int x, int z) {
        int minX = Math.min(segment.worldStart().x(), segment.worldEnd().x());
        int maxX = Math.max(segment.worldStart().x(), segment.worldEnd().x());
        int minZ = Math.min(segment.worldStart().z(), segment.worldEnd().z());
        int maxZ = Math.max(segment.worldStart().z(), segment.worldEnd().z());
        // The road extends half of (width minus one) around the centerline. Width 7 allows 3
        // blocks on each side; width 8 gives 3.5, which still admits only 3 whole blocks.
        double halfWidth = (segment.width() - 1) / 2.0D;
        // A segment with constant x runs along z. Any other segment is treated as running along x
        // at the start's z.
        if (segment.worldStart().x() == segment.worldEnd().x()) {
            return z >= minZ && z <= maxZ && Math.abs(x - segment.worldStart().x()) <= halfWidth;
        }
        return x >= minX && x <= maxX && Math.abs(z - segment.worldStart().z()) <= halfWidth;
    }

    /**
     * XOR is true only when exactly one coordinate stays constant, so diagonal and zero-length
     * segments are excluded.
     */
    private static boolean cardinal(RoadPlanDescriptor.Segment segment) {
        return (segment.worldStart().x() == segment.worldEnd().x()) ^
                (segment.worldStart().z() == segment.worldEnd().z());
    }

    /**
     * Returns null for any segment that is not axis-aligned, and planOnSegment then gives up on
     * that segment.
     */
    private static Direction direction(RoadPlanDescriptor.Segment segment) {
        int dx = Integer.compare(segment.worldEnd().x(), segment.worldStart().x());
        int dz = Integer.compare(segment.worldEnd().z(), segment.worldStart().z());
        if (dx != 0 && dz == 0) return dx > 0 ? Direction.EAST : Direction.WEST;
        if (dz != 0 && dx == 0) return dz > 0 ? Direction.SOUTH : Direction.NORTH;
        return null;
    }

    private static boolean sameChunk(Cell cell, int chunkX, int chunkZ) {
        return sameChunk(cell.x, cell.z, chunkX, chunkZ);
    }

    /**
     * floorDiv keeps negative coordinates in the right chunk: x = -1 lies in chunk -1, not 0.
     */
    private static boolean sameChunk(int x, int z, int chunkX, int chunkZ) {
        return Math.floorDiv(x, 16) == chunkX && Math.floorDiv(z, 16) == chunkZ;
    }

    private static boolean affectsChunk(RoadPlanDescriptor.Segment segment, int chunkX, int chunkZ) {
        for (RoadPlanDescriptor.AffectedChunk chunk : segment.affectedChunks()) {
            if (chunk.chunkX() == chunkX && chunk.chunkZ() == chunkZ) return true;
        }
        return false;
    }

    public record Cell(int x, int y, int z) {}

    public enum Restriction { SIDEWALK, INTERSECTION, BUILDING, TRADER, RALLY_POINT, ACCESS, OTHER_VEHICLE, DECOR, BRIDGE }

    /**
     * An inclusive rectangle in x and z. Inverted bounds are rejected, and contains ignores the
     * reason.
     */
    public record RestrictedArea(int minX, int minZ, int maxX, int maxZ, Restriction reason) {
        public RestrictedArea {
            if (minX > maxX || minZ > maxZ) throw new IllegalArgumentException("invalid restriction");
        }
        public boolean contains(int x, int z) { return x >= minX && x <= maxX && z >= minZ && z <= maxZ; }
    }

    public record PlannedVehicle(
            VehicleTemplate template,
            String roadSegmentId,
            Direction frontFacing,
            Cell front,
            Cell rear,
            List<Cell> envelope,
            int residualLaneBlocks,
            int retryIndex
    ) {
        /**
         * The envelope is copied. Creation fails unless both parts share a height and the rear
         * equals the front offset by the template's rear offsets for the given facing.
         */
        public PlannedVehicle { envelope = List.copyOf(envelope);
            if (front.y != rear.y) throw new IllegalArgumentException("vehicle parts differ in height");
            Cell expectedRear = RoadVehiclePlanner.offset(front, frontFacing, template.rearForwardOffset(), template.rearRightOffset());
            if (!expectedRear.equals(rear)) throw new IllegalArgumentException("wrong vehicle partner offset");
        }
    }
}
