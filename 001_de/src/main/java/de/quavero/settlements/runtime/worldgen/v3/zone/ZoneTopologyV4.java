/*
 * Describes and evaluates a seeded zone map around a world origin. The map is a set of nested
 * radial bands. Two-octave value noise pushes each band's circular edge in and out. Each band is
 * split into angular arcs, and a second noise field warps the lines between arcs. Beyond the last
 * band, a jittered-grid Voronoi pattern assigns random zones. The compact constructor and
 * validateBands enforce the layout rules once, so sample, sectorZone and shapeAudit can rely on
 * arcs that sum to one turn and on bands ordered by radius; the codec and canonicalBytes give a
 * stable serialised form for hashing.
 */
package de.quavero.settlements.runtime.worldgen.v3.zone;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Angles throughout are in turn units, TURN_UNITS to a full circle, and radii are in blocks
 * measured from origin.
 */
public record ZoneTopologyV4(
        int schemaVersion,
        int topologyVersion,
        long worldSeed,
        ZoneLayoutSnapshot.Origin origin,
        List<RadialBand> coreBands,
        int boundaryCellSizeBlocks,
        int boundaryAmplitudeBlocks,
        int sectorCellSizeBlocks,
        int sectorWarpUnits,
        long boundarySalt,
        long sectorSalt,
        int auditOuterRadiusBlocks,
        String progressionHash
) {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    public static final int TOPOLOGY_VERSION = 4;
    /**
     * One full turn; pointAt maps one unit to π/32768 radians, so 16_384 units make a quarter
     * turn.
     */
    public static final int TURN_UNITS = 65_536;
    public static final int MAXIMUM_ZONES_PER_BAND = 3;

    /**
     * These multipliers spread outer-cell coordinates across 64-bit seeds before mix64.
     * OUTER_ZONE_GAMMA keeps the zone-choice hash of a cell apart from the site-placement hash of
     * the same cell.
     */
    private static final long OUTER_X_GAMMA = 0x9e3779b97f4a7c15L;
    private static final long OUTER_Z_GAMMA = 0xd1b54a32d192ed03L;
    private static final long OUTER_ZONE_GAMMA = 0xa24baed4963ee407L;
    /**
     * Cached because values() returns a fresh array on every call, and outerZone indexes it for
     * every block sampled outside the core.
     */
    private static final MacroZone[] ZONES = MacroZone.values();

    /**
     * Pinning intRange on both version fields makes decoding reject any other schema or topology
     * version before the constructor runs; the other ranges bound the noise parameters and the
     * audit radius.
     */
    public static final Codec<ZoneTopologyV4> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(CURRENT_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION).fieldOf("schema_version")
                    .forGetter(ZoneTopologyV4::schemaVersion),
            Codec.intRange(TOPOLOGY_VERSION, TOPOLOGY_VERSION).fieldOf("topology_version")
                    .forGetter(ZoneTopologyV4::topologyVersion),
            Codec.LONG.fieldOf("world_seed").forGetter(ZoneTopologyV4::worldSeed),
            ZoneLayoutSnapshot.Origin.CODEC.fieldOf("origin").forGetter(ZoneTopologyV4::origin),
            RadialBand.CODEC.listOf().fieldOf("core_bands").forGetter(ZoneTopologyV4::coreBands),
            Codec.intRange(256, 8_192).fieldOf("boundary_cell_size_blocks")
                    .forGetter(ZoneTopologyV4::boundaryCellSizeBlocks),
            Codec.intRange(128, 1_024).fieldOf("boundary_amplitude_blocks")
                    .forGetter(ZoneTopologyV4::boundaryAmplitudeBlocks),
            Codec.intRange(256, 8_192).fieldOf("sector_cell_size_blocks")
                    .forGetter(ZoneTopologyV4::sectorCellSizeBlocks),
            Codec.intRange(64, 8_192).fieldOf("sector_warp_units")
                    .forGetter(ZoneTopologyV4::sectorWarpUnits),
            Codec.LONG.fieldOf("boundary_salt").forGetter(ZoneTopologyV4::boundarySalt),
            Codec.LONG.fieldOf("sector_salt").forGetter(ZoneTopologyV4::sectorSalt),
            Codec.intRange(4_096, 29_999_984)
                    .fieldOf("audit_outer_radius_blocks")
                    .forGetter(ZoneTopologyV4::auditOuterRadiusBlocks),
            Codec.STRING.fieldOf("progression_hash").forGetter(ZoneTopologyV4::progressionHash)
    ).apply(instance, ZoneTopologyV4::new));

    public ZoneTopologyV4 {
        if (schemaVersion != CURRENT_SCHEMA_VERSION || topologyVersion != TOPOLOGY_VERSION) {
            throw new IllegalArgumentException("unsupported CITY-WORLD-V3 zone topology");
        }
        Objects.requireNonNull(origin, "zone topology origin");
        // An immutable copy, so later changes to the caller's list cannot alter a validated
        // topology; null becomes empty and is then rejected by validateBands.
        coreBands = coreBands == null ? List.of() : List.copyOf(coreBands);
        // Normalised before the check, so surrounding whitespace and upper-case hex are accepted
        // and stored in the one form canonicalBytes encodes.
        progressionHash = progressionHash == null ? "" : progressionHash.trim().toLowerCase(Locale.ROOT);
        if (!progressionHash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("progression hash must be SHA-256");
        }
        if (boundarySalt == 0 || sectorSalt == 0 || boundarySalt == sectorSalt) {
            throw new IllegalArgumentException("zone topology requires distinct non-zero salts");
        }
        if (boundaryCellSizeBlocks == sectorCellSizeBlocks) {
            throw new IllegalArgumentException("radial and sector fields require distinct frequencies");
        }
        // Runs after the copy and normalisation above, so it checks exactly the list the record
        // will hold.
        validateBands(coreBands, boundaryAmplitudeBlocks, auditOuterRadiusBlocks);
    }

    /**
     * Walks the bands from the inside out and returns the first one whose noise-shifted outer edge
     * lies beyond the block; a block outside every band falls through to outerZone. Distances are
     * compared squared, so no square root is needed.
     */
    public MacroZone sample(int blockX, int blockZ) {
        // Offsets are taken in long so that subtracting the origin from a block near the int
        // limits cannot overflow.
        long dx = (long) blockX - origin.x();
        long dz = (long) blockZ - origin.z();
        // The origin itself has no direction and is always the start forest, which matches the
        // pure start band that validateBands requires first.
        if ((dx | dz) == 0L) {
            return MacroZone.START_FOREST;
        }
        double radiusSquared = (double) dx * dx + (double) dz * dz;
        for (int bandIndex = 0; bandIndex < coreBands.size(); bandIndex++) {
            RadialBand band = coreBands.get(bandIndex);
            // The edge moves by boundaryOffset blocks per band. For example, an offset of -200 at
            // radius 1_792 puts the edge at 1_592, so a block 1_700 away lands in the next band.
            double boundary = band.outerRadiusBlocks() + boundaryOffset(blockX, blockZ, bandIndex);
            if (radiusSquared < boundary * boundary) {
                // Single-arc bands skip the angular lookup and its noise entirely.
                return band.arcs().size() == 1 ? band.arcs().getFirst().zone()
                        : sectorZone(band, blockX, blockZ, bandIndex, dx, dz);
            }
        }
        return outerZone(blockX, blockZ);
    }

    /** A conservative nine-point test using corners, edge midpoints, and center. */
    public boolean conservativelyContains(
            MacroZone zone,
            int minimumX,
            int minimumZ,
            int maximumX,
            int maximumZ
    ) {
        if (minimumX > maximumX || minimumZ > maximumZ) {
            throw new IllegalArgumentException("rectangle minimum exceeds maximum");
        }
        // Midpoints are the minimum plus half the width, rounded toward the minimum: 0..9 gives 4,
        // and -9..0 gives -5.
        int midX = minimumX + ((maximumX - minimumX) / 2);
        int midZ = minimumZ + ((maximumZ - minimumZ) / 2);
        // Stops at the first of the nine samples that falls in another zone; only these nine
        // points are tested.
        return sample(minimumX, minimumZ) == zone
                && sample(minimumX, midZ) == zone
                && sample(minimumX, maximumZ) == zone
                && sample(midX, minimumZ) == zone
                && sample(midX, midZ) == zone
                && sample(midX, maximumZ) == zone
                && sample(maximumX, minimumZ) == zone
                && sample(maximumX, midZ) == zone
                && sample(maximumX, maximumZ) == zone;
    }

    /**
     * Returns the signed radial shift, in blocks, of band bandIndex's edge at this block. A broad
     * octave at boundaryCellSizeBlocks and a detail octave at half that size are blended 72/28, so
     * the weights sum to one, and the blend is scaled by boundaryAmplitudeBlocks.
     */
    public double boundaryOffset(int blockX, int blockZ, int bandIndex) {
        // Multiplying the band index into the seed gives each band its own noise; the detail
        // octave XORs in a further constant so it does not repeat the broad one.
        long seed = boundarySalt ^ worldSeed ^ ((long) bandIndex * -7_723_592_293_110_705_685L);
        double broad = CityWorldV3Math.valueNoise2d(seed, blockX, blockZ, boundaryCellSizeBlocks);
        double detail = CityWorldV3Math.valueNoise2d(
                seed ^ 0x632BE59BD9B4E019L,
                blockX,
                blockZ,
                boundaryCellSizeBlocks / 2
        );
        return (broad * 0.72D + detail * 0.28D) * boundaryAmplitudeBlocks;
    }

    /**
     * Uses the same two-octave scheme as boundaryOffset, with the sector salt and cell size,
     * blended 75/25 and rounded to whole turn units. sectorZone adds this value to the block's
     * angle, so arc borders bend instead of running straight.
     */
    public int sectorWarpAt(int blockX, int blockZ, int bandIndex) {
        long seed = sectorSalt ^ worldSeed ^ ((long) bandIndex * -3_335_678_366_873_096_957L);
        double broad = CityWorldV3Math.valueNoise2d(seed, blockX, blockZ, sectorCellSizeBlocks);
        double detail = CityWorldV3Math.valueNoise2d(
                seed ^ 0x8CB92BAA3F3D8DD7L,
                blockX,
                blockZ,
                sectorCellSizeBlocks / 2
        );
        return (int) Math.round((broad * 0.75D + detail * 0.25D) * sectorWarpUnits);
    }

    /**
     * Measures the configured shape with fixed probes. For each band it tests 128 evenly spaced
     * points on the nominal outer circle and records the spread of rounded boundary offsets. For
     * each interior arc border it tests 32 radii along the border angle and records the spread of
     * sector warp, converted to blocks. Minimums across bands are reported, so a single flat edge
     * is enough to flag a perfect circle or a straight border.
     */
    public ShapeAudit shapeAudit() {
        int minimumRadialVariation = Integer.MAX_VALUE;
        int minimumLateralVariation = Integer.MAX_VALUE;
        int maximumZones = 0;
        EnumSet<MacroZone> represented = EnumSet.noneOf(MacroZone.class);
        boolean equalWidths = true;
        int innerRadius = 0;
        for (int bandIndex = 0; bandIndex < coreBands.size(); bandIndex++) {
            RadialBand band = coreBands.get(bandIndex);
            maximumZones = Math.max(maximumZones, band.arcs().size());
            int minimum = Integer.MAX_VALUE;
            int maximum = Integer.MIN_VALUE;
            for (int sample = 0; sample < 128; sample++) {
                // The probe angle advances by 512 units per sample, covering the whole turn.
                Point point = pointAt(sample * TURN_UNITS / 128, band.outerRadiusBlocks());
                int value = (int) Math.round(boundaryOffset(point.x(), point.z(), bandIndex));
                minimum = Math.min(minimum, value);
                maximum = Math.max(maximum, value);
            }
            minimumRadialVariation = Math.min(minimumRadialVariation, maximum - minimum);
            int firstSpan = band.arcs().getFirst().spanUnits();
            int relativeBoundary = 0;
            for (ZoneArc arc : band.arcs()) {
                represented.add(arc.zone());
                equalWidths &= arc.spanUnits() == firstSpan;
                relativeBoundary += arc.spanUnits();
                // Skips the last arc, whose end meets the band start at TURN_UNITS and is not a
                // separate border, and skips single-arc bands, which have no borders.
                if (relativeBoundary >= TURN_UNITS || band.arcs().size() == 1) {
                    continue;
                }
                int minWarp = Integer.MAX_VALUE;
                int maxWarp = Integer.MIN_VALUE;
                // Probes stay 256 blocks inside both band edges; for the factory's second band
                // that means radii 2_048 to 5_632.
                int firstRadius = innerRadius + 256;
                int lastRadius = band.outerRadiusBlocks() - 256;
                for (int step = 0; step < 32; step++) {
                    // Integer steps run from firstRadius at step 0 to exactly lastRadius at step
                    // 31.
                    int radius = firstRadius + (lastRadius - firstRadius) * step / 31;
                    // The border sits at rotation plus the cumulative span, which inverts the
                    // rotation subtraction in sectorZone.
                    Point point = pointAt(band.rotationUnits() + relativeBoundary, radius);
                    int warp = sectorWarpAt(point.x(), point.z(), bandIndex);
                    minWarp = Math.min(minWarp, warp);
                    maxWarp = Math.max(maxWarp, warp);
                }
                int averageRadius = (firstRadius + lastRadius) / 2;
                // Gives the arc length of one turn unit at the mean radius. At 3_840 blocks this
                // is about 0.368 blocks, so a warp spread of 1_000 units reports about 368 blocks.
                double metresPerUnit = (2.0D * Math.PI * averageRadius) / TURN_UNITS;
                int lateral = (int) Math.round((maxWarp - minWarp) * metresPerUnit);
                minimumLateralVariation = Math.min(minimumLateralVariation, lateral);
            }
            // The next band's border probes start from this band's nominal edge.
            innerRadius = band.outerRadiusBlocks();
        }
        // No band had an interior border, so lateral variation is reported as zero and
        // straightSectorBoundary comes out true.
        if (minimumLateralVariation == Integer.MAX_VALUE) {
            minimumLateralVariation = 0;
        }
        return new ShapeAudit(
                represented.size(),
                maximumZones,
                minimumRadialVariation,
                minimumLateralVariation,
                minimumRadialVariation == 0,
                minimumLateralVariation == 0,
                equalWidths
        );
    }

    public byte[] canonicalBytes() {
        // Encodes through CODEC, so only the serialised fields, in their normalised form, affect
        // these bytes and canonicalHash.
        return CityWorldV3Math.canonicalBytes(CODEC, this);
    }

    public String canonicalHash() {
        return CityWorldV3Math.sha256(canonicalBytes());
    }

    /**
     * Nominal radii ignore boundary noise. The start forest owns band 0, BURNT_FOREST, DESERT and
     * SNOW are placed in band 1, and every other zone in band 2, which needs at least three core
     * bands.
     */
    public int nominalInnerRadius(MacroZone zone) {
        if (zone == MacroZone.START_FOREST) return 0;
        if (zone == MacroZone.BURNT_FOREST || zone == MacroZone.DESERT || zone == MacroZone.SNOW) {
            return coreBands.getFirst().outerRadiusBlocks();
        }
        return coreBands.get(1).outerRadiusBlocks();
    }

    /**
     * Returns the outer radius of the band that nominalInnerRadius assigns the zone to, so the two
     * methods bracket one band.
     */
    public int nominalOuterRadius(MacroZone zone) {
        if (zone == MacroZone.START_FOREST) return coreBands.getFirst().outerRadiusBlocks();
        if (zone == MacroZone.BURNT_FOREST || zone == MacroZone.DESERT || zone == MacroZone.SNOW) {
            return coreBands.get(1).outerRadiusBlocks();
        }
        return coreBands.get(2).outerRadiusBlocks();
    }

    /**
     * Turns the block's diamond angle, warped by sectorWarpAt and measured from the band's
     * rotation, into a position in [0, TURN_UNITS). It then returns the first arc whose cumulative
     * end exceeds that position. With the factory's spans of 26_000, 13_536 and 26_000, the ends
     * are 26_000, 39_536 and 65_536, so a turn of 30_000 is DESERT.
     */
    private MacroZone sectorZone(
            RadialBand band,
            int blockX,
            int blockZ,
            int bandIndex,
            long dx,
            long dz
    ) {
        // floorMod keeps the result non-negative even when warp and rotation push the sum below
        // zero or past one turn.
        int turn = Math.floorMod(
                squareTurn(dx, dz) + sectorWarpAt(blockX, blockZ, bandIndex) - band.rotationUnits(),
                TURN_UNITS
        );
        int end = 0;
        for (ZoneArc arc : band.arcs()) {
            end += arc.spanUnits();
            if (turn < end) return arc.zone();
        }
        // Unreachable for validated bands, whose spans sum to exactly TURN_UNITS while turn stays
        // below it.
        throw new IllegalStateException("validated sector arcs do not cover one turn");
    }

    /**
     * Picks a zone by nearest site. The plane is cut into 6_144-block cells, each with one hashed
     * site, and the block takes the zone hashed from the cell whose site is closest. Zones beyond
     * the core therefore form irregular patches that may be any MacroZone.
     */
    private MacroZone outerZone(int blockX, int blockZ) {
        final int cellSize = 6_144;
        int cellX = Math.floorDiv(blockX, cellSize);
        int cellZ = Math.floorDiv(blockZ, cellSize);
        long bestDistance = Long.MAX_VALUE;
        int bestX = 0;
        int bestZ = 0;
        // Every site lies 1_536 to 4_607 blocks from its cell's low corner on each axis. A site
        // two cells away is therefore at least 7_680 blocks off on one axis, farther than the
        // block's own cell site, so the 3×3 neighbourhood is enough.
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                int candidateX = cellX + ox;
                int candidateZ = cellZ + oz;
                long hash = CityWorldV3Math.mix64(
                        worldSeed ^ sectorSalt
                                ^ ((long) candidateX * OUTER_X_GAMMA)
                                ^ ((long) candidateZ * OUTER_Z_GAMMA)
                );
                // The low 32 bits of the hash place X and the high 32 bits place Z, each within
                // [cellSize/4, 3·cellSize/4).
                long siteX = (long) candidateX * cellSize + cellSize / 4
                        + Math.floorMod((int) hash, cellSize / 2);
                long siteZ = (long) candidateZ * cellSize + cellSize / 4
                        + Math.floorMod((int) (hash >>> 32), cellSize / 2);
                long dx = blockX - siteX;
                long dz = blockZ - siteZ;
                long distance = dx * dx + dz * dz;
                // The strict comparison keeps the first candidate in loop order on ties.
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestX = candidateX;
                    bestZ = candidateZ;
                }
            }
        }
        // A second hash, kept apart by OUTER_ZONE_GAMMA, picks the zone, so every block nearest
        // the same site gets the same zone.
        long mixed = CityWorldV3Math.mix64(
                worldSeed ^ sectorSalt ^ OUTER_ZONE_GAMMA
                        ^ ((long) bestX * OUTER_X_GAMMA)
                        ^ ((long) bestZ * OUTER_Z_GAMMA)
        );
        return ZONES[Math.floorMod((int) mixed, ZONES.length)];
    }

    /**
     * Converts a turn-unit angle and radius to the nearest block around origin, with X along the
     * cosine and Z along the sine, the same orientation squareTurn uses; 16_384 units at radius
     * 100 gives origin plus (0, 100).
     */
    private Point pointAt(int turnUnits, int radius) {
        double radians = Math.floorMod(turnUnits, TURN_UNITS) * (Math.PI / 32_768.0D);
        return new Point(
                origin.x() + (int) Math.round(Math.cos(radians) * radius),
                origin.z() + (int) Math.round(Math.sin(radians) * radius)
        );
    }

    /** Diamond-angle approximation of the direction of (dx, dz), in turn units. */
    static int squareTurn(long dx, long dz) {
        // The zero vector would divide by zero below, so it maps to 0.
        if ((dx | dz) == 0L) return 0;
        long ax = Math.abs(dx);
        long az = Math.abs(dz);
        double denominator = (double) ax + (double) az;
        // The value dz / (|dx| + |dz|) runs from -1 to 1 on the right half-plane and is reflected
        // as 2 minus itself on the left, giving a value in quarter turns. For example, (1, 0) is
        // 0, (0, 1) is 1, (-1, 0) is 2 and (-1, -1) is 2.5.
        double turns = dx >= 0L ? dz / denominator : 2.0D - dz / denominator;
        // Lower-right directions come out negative, so they are shifted by four quarters: (0, -1)
        // gives -1, then 3.
        if (dx >= 0L && turns < 0.0D) turns += 4.0D;
        // Scales each quarter turn to 16_384 units with truncation, and the mask keeps the result
        // within 0..65_535.
        return (int) (turns * 16_384.0D) & 0xFFFF;
    }

    private static void validateBands(
            List<RadialBand> bands,
            int boundaryAmplitude,
            int auditOuterRadius
    ) {
        if (bands.size() < 2 || bands.size() > 5) {
            throw new IllegalArgumentException("V4 requires two to five planning bands");
        }
        int previous = 0;
        EnumSet<MacroZone> represented = EnumSet.noneOf(MacroZone.class);
        for (RadialBand band : bands) {
            // Each band must be wider than twice the noise amplitude plus 512 blocks; with
            // amplitude 384 that means at least 1_281 blocks. Because previous starts at 0, radii
            // must also strictly increase.
            if (band.outerRadiusBlocks() - previous <= boundaryAmplitude * 2 + 512) {
                throw new IllegalArgumentException("V4 band cannot collapse under boundary noise");
            }
            previous = band.outerRadiusBlocks();
            for (ZoneArc arc : band.arcs()) represented.add(arc.zone());
        }
        if (bands.getFirst().arcs().size() != 1
                || bands.getFirst().arcs().getFirst().zone() != MacroZone.START_FOREST) {
            throw new IllegalArgumentException("V4 must begin with a pure start-forest band");
        }
        // Coverage is counted across all bands together, so every MacroZone constant must appear
        // in some arc.
        if (!represented.equals(EnumSet.allOf(MacroZone.class))) {
            throw new IllegalArgumentException("V4 core must represent all five macro zones");
        }
        // The audit radius must exceed the last nominal radius by more than the amplitude: for the
        // factory, 9_216 + 384 = 9_600, which is below its 10_240.
        if (auditOuterRadius <= previous + boundaryAmplitude) {
            throw new IllegalArgumentException("V4 audit radius must contain the deformed core");
        }
    }

    /**
     * A ring from the previous band's radius out to outerRadiusBlocks. Its arcs are laid end to
     * end, starting at rotationUnits.
     */
    public record RadialBand(
            int outerRadiusBlocks,
            int rotationUnits,
            List<ZoneArc> arcs
    ) {
        public static final Codec<RadialBand> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(1, 29_999_984).fieldOf("outer_radius_blocks")
                        .forGetter(RadialBand::outerRadiusBlocks),
                Codec.intRange(0, TURN_UNITS - 1).fieldOf("rotation_units")
                        .forGetter(RadialBand::rotationUnits),
                ZoneArc.CODEC.listOf().fieldOf("arcs").forGetter(RadialBand::arcs)
        ).apply(instance, RadialBand::new));

        public RadialBand {
            // Copied immutably like the core band list; null is treated as empty and rejected just
            // below.
            arcs = arcs == null ? List.of() : List.copyOf(arcs);
            if (arcs.isEmpty() || arcs.size() > MAXIMUM_ZONES_PER_BAND) {
                throw new IllegalArgumentException("V4 band requires one to three arcs");
            }
            int span = 0;
            HashSet<MacroZone> zones = new HashSet<>();
            for (ZoneArc arc : arcs) {
                if (!zones.add(arc.zone())) {
                    throw new IllegalArgumentException("V4 band cannot repeat a zone");
                }
                // addExact throws ArithmeticException rather than letting large spans wrap around
                // to a sum that looks valid.
                span = Math.addExact(span, arc.spanUnits());
            }
            if (span != TURN_UNITS) {
                throw new IllegalArgumentException("V4 arcs must cover one full turn");
            }
        }
    }

    /**
     * An arc's share of its band, in turn units.
     */
    public record ZoneArc(MacroZone zone, int spanUnits) {
        public static final Codec<ZoneArc> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                MacroZone.CODEC.fieldOf("zone").forGetter(ZoneArc::zone),
                Codec.intRange(1, TURN_UNITS).fieldOf("span_units").forGetter(ZoneArc::spanUnits)
        ).apply(instance, ZoneArc::new));

        public ZoneArc {
            Objects.requireNonNull(zone, "V4 zone arc");
        }
    }

    /**
     * Holds the result of shapeAudit, with variations in blocks. The first two flags are true
     * exactly when the matching minimum is zero. equalWidthBiomeStrips is true when every band's
     * arcs share one span, so the factory's 26_000/13_536 split makes it false.
     */
    public record ShapeAudit(
            int mandatoryZones,
            int maximumZonesPerBand,
            int minimumBoundaryRadialVariationBlocks,
            int minimumSectorLateralVariationBlocks,
            boolean perfectCircularBoundary,
            boolean straightSectorBoundary,
            boolean equalWidthBiomeStrips
    ) {}

    private record Point(int x, int z) {}
}
