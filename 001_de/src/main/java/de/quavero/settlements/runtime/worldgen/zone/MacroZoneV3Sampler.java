/*
 * Maps block positions to a MacroZone in layers around the topology origin. Concentric core bands
 * have outer radii that wobble with angular noise, and each band is split into angular arcs.
 * Beyond the bands lies a jittered-cell field in which each cell hashes to a zone. sample walks
 * these layers, outerRegionId and outerRegionZone expose the cell lookup as two steps, and
 * conservativelyContains checks whether a rectangle lies safely inside one zone. Band arcs,
 * rotations and warps all use the angle scale of turnUnits, which has 65536 units per turn.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import de.quavero.settlements.runtime.worldgen.zone.ZoneTopologyV3.RadialBand;
import de.quavero.settlements.runtime.worldgen.zone.ZoneTopologyV3.ZoneArc;

import java.util.List;
import java.util.Objects;

public final class MacroZoneV3Sampler {
    /**
     * Each of the 32 cells spans 2048 turn units, and being a power of two lets RADIAL_NOISE_MASK
     * wrap cell 31 back to 0.
     */
    private static final int RADIAL_NOISE_CELLS = 32;
    private static final int RADIAL_NOISE_MASK = RADIAL_NOISE_CELLS - 1;
    /**
     * Equals 2^-53, so a 53-bit integer times this lands in [0, 1).
     */
    private static final double HASH_TO_UNIT = 1.0D / (1L << 53);
    private static final long X_GAMMA = 0x9e3779b97f4a7c15L;
    private static final long Z_GAMMA = -3335678366873096957L;
    private static final long CELL_GAMMA = 0x94d049bb133111ebL;
    /**
     * XORed in only by outerRegionZone, so a cell's zone hash differs from the hash that places
     * its feature point.
     */
    private static final long ZONE_GAMMA = 0xa24baed4963ee407L;
    private static final int ANGULAR_WARP_CELL_BLOCKS = 768;
    private static final MacroZone[] ZONES = MacroZone.values();

    private MacroZoneV3Sampler() {}

    public static MacroZone sample(ZoneTopologyV3 topology, long worldSeed, int blockX, int blockZ) {
        Objects.requireNonNull(topology, "v3 zone topology");
        long dx = (long) blockX - topology.origin().x();
        long dz = (long) blockZ - topology.origin().z();
        // The origin has no direction, so it is fixed to START_FOREST.
        if ((dx | dz) == 0L) {
            return MacroZone.START_FOREST;
        }
        List<RadialBand> bands = topology.coreBands();
        int outerStartRadius = topology.outerField().startRadiusBlocks();
        int boundaryAmplitude = topology.boundaryNoiseAmplitudeBlocks();
        // The radial offset can push a boundary out by at most the amplitude, so a point beyond
        // this on either axis skips the noise and distance work.
        double maxCoreRadius = (double) outerStartRadius + boundaryAmplitude;
        if (dx > maxCoreRadius || dx < -maxCoreRadius || dz > maxCoreRadius || dz < -maxCoreRadius) {
            return outerZone(topology, worldSeed, dx, dz);
        }
        double distanceSquared = (double) dx * dx + (double) dz * dz;
        // The same offset shifts every band boundary at this angle.
        double offset = radialBoundaryOffset(topology, worldSeed, dx, dz);
        double distance = -1.0D;
        // The first band whose shifted outer radius exceeds the distance wins, so bands are
        // expected innermost first; e.g. radii 500 and 1200 with offset -30 put distance 480 in
        // the second band.
        for (int index = 0; index < bands.size(); index++) {
            RadialBand band = bands.get(index);
            double boundary = band.outerRadiusBlocks() + offset;
            if (distanceSquared < boundary * boundary) {
                if (band.arcs().size() == 1) {
                    return band.arcs().getFirst().zone();
                }
                // The square root is taken only when a multi-arc band needs the distance for its
                // warp.
                if (distance < 0.0D) {
                    distance = Math.sqrt(distanceSquared);
                }
                return bandZone(topology, worldSeed, band, dx, dz, distance);
            }
        }
        // Inside the bounding box but past every shifted band, the point still uses the outer
        // field.
        return outerZone(topology, worldSeed, dx, dz);
    }

    public static long outerRegionId(ZoneTopologyV3 topology, long worldSeed, int blockX, int blockZ) {
        Objects.requireNonNull(topology, "v3 zone topology");
        return nearestOuterCell(topology, worldSeed,
                (long) blockX - topology.origin().x(), (long) blockZ - topology.origin().z());
    }

    public static MacroZone outerRegionZone(ZoneTopologyV3 topology, long worldSeed, long regionId) {
        Objects.requireNonNull(topology, "v3 zone topology");
        // Reverses nearestOuterCell's packing; the int cast of the low half restores negative Z,
        // e.g. 0x00000001FFFFFFFF gives cellX 1 and cellZ -1.
        int cellX = (int) (regionId >> 32);
        int cellZ = (int) regionId;
        long hash = MacroZoneSampler.mix64(worldSeed
                ^ topology.outerField().salt()
                ^ ZONE_GAMMA
                ^ (cellX * X_GAMMA)
                ^ (cellZ * Z_GAMMA));
        // floorMod keeps the index non-negative when the low 32 bits of the hash are negative.
        return ZONES[Math.floorMod((int) hash, ZONES.length)];
    }

    /**
     * Returns true only when the inclusive rectangle fits one core band with a margin of the
     * boundary noise amplitude on both radii and, for multi-arc bands, one arc with a margin of
     * the warp amplitude plus 2 units; outer-field rectangles always give false.
     */
    public static boolean conservativelyContains(
            ZoneTopologyV3 topology, MacroZone zone, int minimumX, int minimumZ, int maximumX, int maximumZ) {
        Objects.requireNonNull(topology, "v3 zone topology");
        Objects.requireNonNull(zone, "macro zone");
        if (minimumX > maximumX || minimumZ > maximumZ) {
            throw new IllegalArgumentException("rectangle minimum exceeds maximum");
        }
        long originX = topology.origin().x();
        long originZ = topology.origin().z();
        // Per-axis gap from the origin to the rectangle, 0 when the origin lies in that axis
        // range.
        long distanceX = originX < minimumX ? minimumX - originX : originX > maximumX ? originX - maximumX : 0L;
        long distanceZ = originZ < minimumZ ? minimumZ - originZ : originZ > maximumZ ? originZ - maximumZ : 0L;
        // The farthest corner on each axis, so maximumDistanceSquared bounds every block of the
        // rectangle.
        long maxDx = Math.max(Math.abs(minimumX - originX), Math.abs(maximumX - originX));
        long maxDz = Math.max(Math.abs(minimumZ - originZ), Math.abs(maximumZ - originZ));
        double minimumDistanceSquared = (double) distanceX * distanceX
                + (double) distanceZ * distanceZ;
        double maximumDistanceSquared = (double) maxDx * maxDx + (double) maxDz * maxDz;
        int jitter = topology.boundaryNoiseAmplitudeBlocks();
        RadialBand containing = null;
        int innerRadius = 0;
        for (RadialBand band : topology.coreBands()) {
            // These are radii that the test squares: with amplitude 40 and a band from 500 to
            // 1200, the rectangle must stay between 540 and 1160.
            double innerGuardSquared = (double) innerRadius + jitter;
            double outerGuardSquared = (double) band.outerRadiusBlocks() - jitter;
            // A zero or negative outer guard is rejected because squaring it would give a positive
            // bound.
            if ((innerRadius == 0 || minimumDistanceSquared > innerGuardSquared * innerGuardSquared)
                    && outerGuardSquared > 0.0D
                    && maximumDistanceSquared < outerGuardSquared * outerGuardSquared) {
                containing = band;
                break;
            }
            innerRadius = band.outerRadiusBlocks();
        }
        if (containing == null) {
            return false;
        }
        List<ZoneArc> arcs = containing.arcs();
        if (arcs.size() == 1) {
            return arcs.getFirst().zone() == zone;
        }

        // Each corner's signed delta from this center angle measures how far the rectangle reaches
        // on either side.
        long rectangleCenterX = ((long) minimumX + (long) maximumX) / 2L;
        long rectangleCenterZ = ((long) minimumZ + (long) maximumZ) / 2L;
        int rectangleCenterAngle = turnUnits(
                rectangleCenterX - originX,
                rectangleCenterZ - originZ);
        int minimumAngleDelta = 0;
        int maximumAngleDelta = 0;
        // Signed deltas handle the seam at angle 0, e.g. corner 100 against center 65500 gives
        // +136.
        int angle = turnUnits(minimumX - originX, minimumZ - originZ);
        int delta = signedTurnDelta(angle, rectangleCenterAngle);
        minimumAngleDelta = Math.min(minimumAngleDelta, delta);
        maximumAngleDelta = Math.max(maximumAngleDelta, delta);
        angle = turnUnits(minimumX - originX, maximumZ - originZ);
        delta = signedTurnDelta(angle, rectangleCenterAngle);
        minimumAngleDelta = Math.min(minimumAngleDelta, delta);
        maximumAngleDelta = Math.max(maximumAngleDelta, delta);
        angle = turnUnits(maximumX - originX, minimumZ - originZ);
        delta = signedTurnDelta(angle, rectangleCenterAngle);
        minimumAngleDelta = Math.min(minimumAngleDelta, delta);
        maximumAngleDelta = Math.max(maximumAngleDelta, delta);
        angle = turnUnits(maximumX - originX, maximumZ - originZ);
        delta = signedTurnDelta(angle, rectangleCenterAngle);
        minimumAngleDelta = Math.min(minimumAngleDelta, delta);
        maximumAngleDelta = Math.max(maximumAngleDelta, delta);

        int relativeAngle = Math.floorMod(
                rectangleCenterAngle - containing.rotationUnits(), 1 << 16);
        int arcStart = 0;
        for (ZoneArc arc : arcs) {
            int arcEnd = arcStart + arc.spanUnits();
            if (relativeAngle >= arcStart && relativeAngle < arcEnd) {
                // Covers the largest warp angularWarpAtRadius can add, plus 2 units.
                int angularMargin = topology.angularWarpUnits() + 2;
                return arc.zone() == zone
                        && relativeAngle + minimumAngleDelta - angularMargin >= arcStart
                        && relativeAngle + maximumAngleDelta + angularMargin < arcEnd;
            }
            arcStart = arcEnd;
        }
        return false;
    }

    /**
     * Value noise along the radius with samples in [-1, 1) every 768 blocks, blended by
     * smoothstep, so the warp stays within ±amplitude units; e.g. radius 1152 averages samples 1
     * and 2.
     */
    static int angularWarpAtRadius(ZoneTopologyV3 topology, long worldSeed, double radiusBlocks) {
        int amplitude = topology.angularWarpUnits();
        if (amplitude == 0) {
            return 0;
        }
        double position = radiusBlocks / ANGULAR_WARP_CELL_BLOCKS;
        int cell = (int) Math.floor(position);
        double progress = position - cell;
        double left = unitNoise(worldSeed ^ topology.boundarySalt(), cell);
        double right = unitNoise(worldSeed ^ topology.boundarySalt(), cell + 1);
        double eased = progress * progress * (3.0D - 2.0D * progress);
        return (int) Math.round((left + (right - left) * eased) * amplitude);
    }

    /**
     * Diamond pseudo-angle: (1,0) gives 0, (0,1) 16384, (-1,0) 32768 and (0,-1) 49152, and it
     * rises with the true angle without being proportional to it, e.g. (1,1) gives 8192.
     */
    static int turnUnits(long dx, long dz) {
        if ((dx | dz) == 0L) {
            return 0;
        }

        long absoluteX = Math.abs(dx);
        long absoluteZ = Math.abs(dz);
        double sum = (double) absoluteX + absoluteZ;
        double turn;
        if (dx >= 0L) {
            turn = dz / sum;
            // Moves the fourth quarter from [-1, 0) to [3, 4).
            if (turn < 0.0D) {
                turn += 4.0D;
            }
        } else {
            // The second and third quarters, where dz/sum falls from 1 to -1, map to (1, 3).
            turn = 2.0D - dz / sum;
        }
        int units = (int) (turn * (1 << 14));
        // Keeps the result in 0..65535, folding 65536 back to 0.
        return units & 0xffff;
    }

    /**
     * Shortest signed difference in [-32768, 32767], so angles on either side of the 0/65536 seam
     * stay close.
     */
    private static int signedTurnDelta(int angle, int center) {
        int halfTurn = 1 << 15;
        return Math.floorMod(angle - center + halfTurn, 1 << 16) - halfTurn;
    }

    /**
     * Warps the angle by distance, removes the band rotation, then walks the cumulative arc spans;
     * e.g. spans 20000, 20000 and 25536 put relative angle 30000 in the second arc.
     */
    private static MacroZone bandZone(ZoneTopologyV3 topology, long worldSeed,
            RadialBand band, long dx, long dz, double distance) {
        int base = turnUnits(dx, dz);
        int warped = base + angularWarpAtRadius(topology, worldSeed, distance)
                - band.rotationUnits();
        int relative = Math.floorMod(warped, 1 << 16);
        int arcStart = 0;
        List<ZoneArc> arcs = band.arcs();
        for (int index = 0; index < arcs.size(); index++) {
            ZoneArc arc = arcs.get(index);
            arcStart += arc.spanUnits();
            if (relative < arcStart) {
                return arc.zone();
            }
        }
        // Reached only when the arc spans sum to less than 65536.
        throw new IllegalStateException("validated v3 arcs did not cover one turn");
    }

    private static MacroZone outerZone(ZoneTopologyV3 topology, long worldSeed, long dx, long dz) {
        long cellId = nearestOuterCell(topology, worldSeed, dx, dz);
        return outerRegionZone(topology, worldSeed, cellId);
    }

    /**
     * Each cell gets one hashed feature point, and the nearest one in the 3x3 block around the
     * point's own cell wins.
     */
    private static long nearestOuterCell(ZoneTopologyV3 topology, long worldSeed, long dx, long dz) {
        int cellSize = topology.outerField().cellSizeBlocks();
        int baseCellX = (int) Math.floorDiv(dx, cellSize);
        int baseCellZ = (int) Math.floorDiv(dz, cellSize);
        long bestDistance = Long.MAX_VALUE;
        int bestX = 0;
        int bestZ = 0;
        for (int ox = -1; ox <= 1; ox++) {
            int cx = baseCellX + ox;
            for (int oz = -1; oz <= 1; oz++) {
                int cz = baseCellZ + oz;
                long hash = MacroZoneSampler.mix64(worldSeed
                        ^ topology.outerField().salt()
                        ^ (cx * X_GAMMA)
                        ^ (cz * Z_GAMMA));
                int jitter = cellSize / 2;
                // Points stay in the middle half of their cell (e.g. 64..191 for size 256), so the
                // nearest point always lies in the 3x3 block; a cell size below 2 makes jitter 0
                // and floorMod throws.
                int px = cellSize / 4 + Math.floorMod((int) hash, jitter);
                int pz = cellSize / 4 + Math.floorMod((int) (hash >>> 32), jitter);
                long sx = (long) cx * cellSize + px;
                long sz = (long) cz * cellSize + pz;
                long rx = dx - sx;
                long rz = dz - sz;
                long distance = rx * rx + rz * rz;
                // With a strict comparison, ties keep the cell scanned first.
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestX = cx;
                    bestZ = cz;
                }
            }
        }
        // Masking stops a negative Z from sign-extending over X.
        return ((long) bestX << 32) ^ (bestZ & 0xffff_ffffL);
    }

    /**
     * Periodic noise around the turn: 32 cells with values in [-1, 1), blended by a quintic fade,
     * give an offset within ±amplitude blocks; e.g. angle 3072 blends cells 1 and 2 equally.
     */
    private static double radialBoundaryOffset(ZoneTopologyV3 topology, long worldSeed,
            long dx, long dz) {
        int amplitude = topology.boundaryNoiseAmplitudeBlocks();
        if (amplitude == 0) {
            return 0.0D;
        }
        double turn = turnUnits(dx, dz) * (RADIAL_NOISE_CELLS / 65536.0D);
        int left = (int) turn;
        double progress = turn - left;
        left &= RADIAL_NOISE_MASK;
        // Mixing in the topology version gives each version its own boundary pattern for the same
        // seed and salt.
        long seed = worldSeed ^ topology.boundarySalt()
                ^ (topology.topologyVersion() * CELL_GAMMA);
        double first = unitNoise(seed, left);
        // The mask makes cell 31 blend into cell 0, so the noise joins up across the angle seam.
        double second = unitNoise(seed, (left + 1) & RADIAL_NOISE_MASK);
        double eased = progress * progress * progress
                * (progress * (progress * 6.0D - 15.0D) + 10.0D);
        return (first + (second - first) * eased) * amplitude;
    }

    private static double unitNoise(long seed, int cell) {
        long hash = MacroZoneSampler.mix64(seed + (cell * CELL_GAMMA));
        // The top 53 bits scaled to [0, 1), then mapped to [-1, 1).
        return ((hash >>> 11) * HASH_TO_UNIT) * 2.0D - 1.0D;
    }

}
