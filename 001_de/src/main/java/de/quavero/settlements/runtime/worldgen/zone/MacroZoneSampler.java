/*
 * Decides which macro zone a block column falls in, and whether a rectangle lies wholly inside one
 * zone. When the snapshot carries a shared topology, both questions go to MacroZoneV3Sampler.
 * Otherwise the zones are rings around the snapshot origin, and every ring radius is shifted by
 * one direction-dependent offset no larger than the noise amplitude. That offset comes from 32
 * hashed angular cells blended smoothly and keyed by world seed, salt and layout version, so equal
 * inputs always give the same zone.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import java.util.List;
import java.util.Objects;

/** Deterministic analytic occupancy sampler backed by one compact snapshot or v3 topology. */
public final class MacroZoneSampler {
    /**
     * The mask wraps cell indexes, which works only because the cell count is a power of two.
     */
    private static final int ANGULAR_NOISE_CELLS = 32;
    private static final int ANGULAR_NOISE_MASK = ANGULAR_NOISE_CELLS - 1;
    private static final double ANGULAR_CELLS_PER_QUADRANT = ANGULAR_NOISE_CELLS / 4.0;
    /**
     * 2^-53 scales a 53-bit integer into [0, 1).
     */
    private static final double HASH_TO_UNIT = 0x1.0p-53;

    private static final long CELL_GAMMA = 0x9E3779B97F4A7C15L;
    private static final long LAYOUT_GAMMA = 0xD1B54A32D192ED03L;

    private MacroZoneSampler() {}

    /** Samples one terrain column without chunk, image, or live-block scans. */
    public static MacroZone sample(final ZoneLayoutSnapshot snapshot, final long worldSeed, final int blockX,
            final int blockZ) {
        Objects.requireNonNull(snapshot, "zone layout snapshot");
        if (snapshot.sharedTopology().isPresent()) {
            return MacroZoneV3Sampler.sample(snapshot.sharedTopology().orElseThrow(), worldSeed, blockX, blockZ);
        }
        // Long subtraction keeps extreme coordinates from overflowing int. At the origin the
        // direction is undefined, so the origin is fixed to the start zone.
        final long dx = (long) blockX - snapshot.origin().x();
        final long dz = (long) blockZ - snapshot.origin().z();
        if ((dx | dz) == 0L) {
            return MacroZone.START_FOREST;
        }
        final List<ZoneLayoutSnapshot.RingBoundary> rings = snapshot.ringBoundaries();
        final int amplitude = snapshot.noiseAmplitudeBlocks();
        // The offset never exceeds the amplitude. If either axis distance exceeds the outermost
        // ring plus the amplitude, the column lies past every possible boundary. For example, with
        // radius 1000 and amplitude 50, |dx| of 1051 returns RADIOACTIVE without computing any
        // noise.
        final double maximumFiniteRadius = (double) rings.get(3).outerRadiusBlocks() + amplitude;
        if (dx > maximumFiniteRadius || dx < -maximumFiniteRadius
                || dz > maximumFiniteRadius || dz < -maximumFiniteRadius) {
            return MacroZone.RADIOACTIVE;
        }
        // Comparing squared distances avoids a square root; the same offset is added to every ring
        // boundary for this direction.
        final double radiusSquared = (double) dx * dx + (double) dz * dz;
        final double offset = radiusOffset(snapshot, worldSeed, dx, dz);
        double boundary = rings.get(0).outerRadiusBlocks() + offset;
        if (radiusSquared < boundary * boundary) {
            return MacroZone.START_FOREST;
        }
        boundary = rings.get(1).outerRadiusBlocks() + offset;
        if (radiusSquared < boundary * boundary) {
            return MacroZone.BURNT_FOREST;
        }
        boundary = rings.get(2).outerRadiusBlocks() + offset;
        if (radiusSquared < boundary * boundary) {
            return MacroZone.DESERT;
        }
        boundary = rings.get(3).outerRadiusBlocks() + offset;
        if (radiusSquared < boundary * boundary) {
            return MacroZone.SNOW;
        }
        return MacroZone.RADIOACTIVE;
    }

    /** Proves conservatively that a rectangular leaf can contain only the supplied class. */
    public static boolean conservativelyContains(final ZoneLayoutSnapshot snapshot, final MacroZone zone,
            final int minimumX, final int minimumZ, final int maximumX, final int maximumZ) {
        Objects.requireNonNull(snapshot, "zone layout snapshot");
        Objects.requireNonNull(zone, "macro zone");
        if (minimumX > maximumX || minimumZ > maximumZ) {
            throw new IllegalArgumentException("rectangle minimum exceeds maximum");
        }
        if (snapshot.sharedTopology().isPresent()) {
            return MacroZoneV3Sampler.conservativelyContains(snapshot.sharedTopology().orElseThrow(), zone,
                    minimumX, minimumZ, maximumX, maximumZ);
        }
        final long originX = snapshot.origin().x();
        final long originZ = snapshot.origin().z();
        // On each axis, the nearest distance is zero when the origin lies within the rectangle's
        // span, and otherwise the gap to the closer edge; the farthest distance is the larger gap
        // to either edge. For origin 0 and X from 10 to 20 these are 10 and 20.
        final long nearestX = originX < minimumX ? minimumX - originX : originX > maximumX ? originX - maximumX : 0L;
        final long nearestZ = originZ < minimumZ ? minimumZ - originZ : originZ > maximumZ ? originZ - maximumZ : 0L;
        final long farthestX = Math.max(Math.abs(minimumX - originX), Math.abs(maximumX - originX));
        final long farthestZ = Math.max(Math.abs(minimumZ - originZ), Math.abs(maximumZ - originZ));
        final double minimumRadiusSquared = (double) nearestX * nearestX + (double) nearestZ * nearestZ;
        final double maximumRadiusSquared = (double) farthestX * farthestX + (double) farthestZ * farthestZ;
        final int zoneIndex = zone.progressionIndex();
        final int amplitude = snapshot.noiseAmplitudeBlocks();
        final List<ZoneLayoutSnapshot.RingBoundary> rings = snapshot.ringBoundaries();
        // Noise can push the inner boundary out by at most the amplitude, so every point must lie
        // beyond the previous ring plus the amplitude.
        if (zoneIndex > 0) {
            final double guaranteedInner = (double) rings.get(zoneIndex - 1).outerRadiusBlocks() + amplitude;
            if (minimumRadiusSquared < guaranteedInner * guaranteedInner) {
                return false;
            }
        }
        // Noise can pull the outer boundary in by at most the amplitude, so the farthest point
        // must lie inside the radius minus the amplitude; a non-positive value guarantees nothing.
        // A zone index at or past the ring count has no outer bound, so passing the inner check is
        // enough.
        if (zoneIndex < rings.size()) {
            final double guaranteedOuter = (double) rings.get(zoneIndex).outerRadiusBlocks() - amplitude;
            return guaranteedOuter > 0.0D && maximumRadiusSquared < guaranteedOuter * guaranteedOuter;
        }
        return true;
    }

    /**
     * Maps direction to a diamond angle in [0, 4) without trigonometry. dz divided by |dx| + |dz|
     * runs from -1 to 1 and is shifted into place by the signs. For dx 1, dz 1, turns is 0.5,
     * which gives cell 4 with fraction 0; for dx 0, dz -5, turns is 3.
     */
    static double radiusOffset(final ZoneLayoutSnapshot snapshot, final long worldSeed, final long dx, final long dz) {
        final int amplitude = snapshot.noiseAmplitudeBlocks();
        if (amplitude == 0 || (dx | dz) == 0L) {
            return 0.0D;
        }
        final long absoluteX = Math.abs(dx);
        final long absoluteZ = Math.abs(dz);
        final double denominator = (double) absoluteX + absoluteZ;
        double turns;
        if (dx >= 0L) {
            turns = dz / denominator;
            if (turns < 0.0D) {
                turns += 4.0D;
            }
        } else {
            turns = 2.0D - dz / denominator;
        }
        final double cellCoordinate = turns * ANGULAR_CELLS_PER_QUADRANT;
        final int lowerCell = (int) cellCoordinate;
        final double fraction = cellCoordinate - lowerCell;
        // lowerCell stays between 0 and 31, and masking wraps the upper neighbour of cell 31 to
        // cell 0, so the noise is continuous all the way round.
        final int cellIndex = lowerCell & ANGULAR_NOISE_MASK;
        // Multiplying by a gamma spreads small layout-version changes across all bits, so a new
        // version reseeds the noise.
        final long noiseSeed = worldSeed ^ snapshot.noiseSalt() ^ snapshot.layoutVersion() * LAYOUT_GAMMA;
        final double lower = unitNoise(noiseSeed, cellIndex);
        final double upper = unitNoise(noiseSeed, (cellIndex + 1) & ANGULAR_NOISE_MASK);
        // Quintic smootherstep (6t^5 - 15t^4 + 10t^3) has zero slope and curvature at both cell
        // edges. The blend stays between the two cell values, so the offset lies within plus or
        // minus the amplitude.
        final double smooth = fraction * fraction * fraction * (fraction * (fraction * 6.0D - 15.0D) + 10.0D);
        return (lower + (upper - lower) * smooth) * amplitude;
    }

    private static double unitNoise(final long seed, final int cell) {
        // The top 53 bits of the hash become a fraction in [0, 1), which is then scaled to [-1,
        // 1).
        final long mixed = mix64(seed + cell * CELL_GAMMA);
        return ((mixed >>> 11) * HASH_TO_UNIT) * 2.0D - 1.0D;
    }

    /**
     * A bit-mixing finalizer using the SplitMix64 constants, so that adjacent cells get unrelated
     * values.
     */
    static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}
