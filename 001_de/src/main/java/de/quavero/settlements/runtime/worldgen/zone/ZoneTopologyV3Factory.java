/*
 * Turns a world seed and a 64-hex-digit progression hash into a zone layout. create folds the hash
 * into a seed and mixes it with the world seed into one layout seed. From that seed, using
 * MacroZoneSampler.mix64 and separate salts, it draws every jittered value: the origin offset,
 * three nested band radii, the shared rotation, and the boundary and outer salts. It then places
 * the bands and five trader anchors around the shifted origin, nudging the anchors off their arc
 * centres by the angular warp noise. The class holds only static constants and keeps no mutable
 * state.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import java.util.List;
import java.util.Locale;

public final class ZoneTopologyV3Factory {
    /**
     * Base unit: the start radius is two of it (1536), the outer cell size eight (6144) and the
     * boundary noise a quarter (192), and angularWarp samples its noise once per 768 blocks of
     * radius.
     */
    public static final int PRIMARY_CLEARANCE_BLOCKS = 768;
    private static final int START_RADIUS_BASE = PRIMARY_CLEARANCE_BLOCKS * 2;
    private static final int SHARED_BAND_WIDTH_BASE = 3_584;
    private static final int RADIOACTIVE_BAND_WIDTH_BASE = 4_096;
    private static final int OUTER_CELL_SIZE_BLOCKS = PRIMARY_CLEARANCE_BLOCKS * 8;
    private static final int BOUNDARY_NOISE_BLOCKS = PRIMARY_CLEARANCE_BLOCKS / 4;
    private static final int ANGULAR_WARP_UNITS = 512;
    private static final int SHARED_ANCHOR_INSET_BLOCKS = 1_280;
    private static final int RADIOACTIVE_ANCHOR_INSET_BLOCKS = 1_400;
    /**
     * Angles are in turn units, 65,536 to a full circle; 27,307 + 10,922 + 27,307 = 65,536, so the
     * shared band's three arcs cover exactly one turn.
     */
    private static final int LARGE_ARC_UNITS = 27_307;
    private static final int DESERT_ARC_UNITS = 10_922;
    /**
     * Each salt is XORed into a seed so that every derived value comes from a different mix64
     * input.
     */
    private static final long LAYOUT_SALT = 0x6A09_E667_F3BC_C909L;
    private static final long ORIGIN_X_SALT = 0xBB67_AE85_84CA_A73BL;
    private static final long ORIGIN_Z_SALT = 0x3C6E_F372_FE94_F82BL;
    private static final long ROTATION_SALT = 0xA54F_F53A_5F1D_36F1L;
    private static final long BOUNDARY_SALT = 0x510E_527F_ADE6_82D1L;
    private static final long OUTER_SALT = 0x9B05_688C_2B3E_6C1FL;

    private ZoneTopologyV3Factory() {
    }

    /**
     * Throws IllegalArgumentException unless the hash trims to exactly 64 hex digits, ignoring
     * case; null is rejected too.
     */
    public static ZoneTopologyV3 create(long worldSeed, String progressionHash) {
        String canonicalHash = canonicalProgressionHash(progressionHash);
        long definitionSeed = progressionHashSeed(canonicalHash);
        long layoutSeed = MacroZoneSampler.mix64(worldSeed ^ definitionSeed
                ^ LAYOUT_SALT ^ 0x751F_DE98_74B8_C709L);
        ZoneLayoutSnapshot.Origin origin = new ZoneLayoutSnapshot.Origin(
                chunkAlignedOffset(layoutSeed ^ ORIGIN_X_SALT),
                chunkAlignedOffset(layoutSeed ^ ORIGIN_Z_SALT));
        // startOuter lies in 1536..1664 in steps of 16; sharedOuter adds 3584..3840 and
        // radioactiveOuter a further 4096..4352, so each band's outer radius is larger than the
        // one before.
        int startOuter = START_RADIUS_BASE
                + Math.floorMod((int) MacroZoneSampler.mix64(layoutSeed), 9) * 16;
        int sharedOuter = startOuter + SHARED_BAND_WIDTH_BASE
                + Math.floorMod((int) MacroZoneSampler.mix64(layoutSeed ^ ROTATION_SALT), 17)
                        * 16;
        int radioactiveOuter = sharedOuter + RADIOACTIVE_BAND_WIDTH_BASE
                + Math.floorMod((int) MacroZoneSampler.mix64(layoutSeed ^ OUTER_SALT), 17)
                        * 16;
        // floorMod keeps the rotation in 0..65535.
        int sharedRotation = Math.floorMod((int) MacroZoneSampler.mix64(layoutSeed ^ ROTATION_SALT), 65_536);
        List<ZoneTopologyV3.RadialBand> bands = List.of(
                new ZoneTopologyV3.RadialBand(startOuter, 0, List.of(
                        new ZoneTopologyV3.ZoneArc(MacroZone.START_FOREST, 65_536))),
                new ZoneTopologyV3.RadialBand(sharedOuter, sharedRotation, List.of(
                        new ZoneTopologyV3.ZoneArc(MacroZone.BURNT_FOREST, LARGE_ARC_UNITS),
                        new ZoneTopologyV3.ZoneArc(MacroZone.DESERT, DESERT_ARC_UNITS),
                        new ZoneTopologyV3.ZoneArc(MacroZone.SNOW, LARGE_ARC_UNITS))),
                new ZoneTopologyV3.RadialBand(radioactiveOuter, sharedRotation, List.of(
                        new ZoneTopologyV3.ZoneArc(MacroZone.RADIOACTIVE, 65_536))));
        long boundarySalt = nonZero(MacroZoneSampler.mix64(layoutSeed ^ BOUNDARY_SALT));
        long outerSalt = nonZero(MacroZoneSampler.mix64(layoutSeed ^ OUTER_SALT));
        ZoneTopologyV3.OuterField outerField = new ZoneTopologyV3.OuterField(
                radioactiveOuter, OUTER_CELL_SIZE_BLOCKS, outerSalt);
        // Shared anchors sit 1280 blocks past the start band edge, inside the shared band since
        // that band is at least 3584 wide; the radioactive anchor likewise sits 1400 into a band
        // at least 4096 wide.
        int sharedRadius = startOuter + SHARED_ANCHOR_INSET_BLOCKS;
        // Arc centres relative to the shared band rotation
        int burntCenter = LARGE_ARC_UNITS / 2;
        // With these widths, burntCenter is 13,653, desertCenter 32,768 and snowCenter 51,882
        // units past the band rotation.
        int desertCenter = LARGE_ARC_UNITS + DESERT_ARC_UNITS / 2;
        int snowCenter = LARGE_ARC_UNITS + DESERT_ARC_UNITS + LARGE_ARC_UNITS / 2;
        Point burnt = pointAt(topologyTurn(sharedRotation, burntCenter, boundarySalt, worldSeed, sharedRadius),
                sharedRadius, origin);
        Point desert = pointAt(topologyTurn(sharedRotation, desertCenter, boundarySalt, worldSeed, sharedRadius),
                sharedRadius, origin);
        Point snow = pointAt(topologyTurn(sharedRotation, snowCenter, boundarySalt, worldSeed, sharedRadius),
                sharedRadius, origin);
        int radioactiveRadius = sharedOuter + RADIOACTIVE_ANCHOR_INSET_BLOCKS;
        // The radioactive anchor reuses snowCenter, so it starts from the snow arc's centre but
        // lies further out, with the warp sampled at its own radius.
        Point radioactive = pointAt(topologyTurn(sharedRotation, snowCenter, boundarySalt, worldSeed, radioactiveRadius),
                radioactiveRadius, origin);
        List<ZoneLayoutSnapshot.TraderAnchor> anchors = List.of(
                anchor("b7_settlements:v3/start_trader", MacroZone.START_FOREST, origin.x(), origin.z()),
                anchor("b7_settlements:v3/burnt_trader", MacroZone.BURNT_FOREST, burnt.x(), burnt.z()),
                anchor("b7_settlements:v3/desert_trader", MacroZone.DESERT, desert.x(), desert.z()),
                anchor("b7_settlements:v3/snow_trader", MacroZone.SNOW, snow.x(), snow.z()),
                anchor("b7_settlements:v3/radioactive_trader", MacroZone.RADIOACTIVE, radioactive.x(), radioactive.z()));
        return new ZoneTopologyV3(
                1, 3,
                origin, bands, BOUNDARY_NOISE_BLOCKS, ANGULAR_WARP_UNITS, boundarySalt, outerField,
                anchors, canonicalHash);
    }

    private static int topologyTurn(int rotation, int relativeCenter, long boundarySalt,
                                    long worldSeed, int radius) {
        int warp = angularWarp(boundarySalt, worldSeed, radius);
        // The warp is subtracted and floorMod wraps the sum back into 0..65535; for example,
        // rotation 60,000 + centre 13,653 − warp 100 = 73,553, which wraps to 8,017.
        return Math.floorMod(rotation + relativeCenter - warp, 65_536);
    }

    // Smoothstep-interpolated 1D value noise over the radius, scaled to turn units
    private static int angularWarp(long boundarySalt, long worldSeed, int radius) {
        // Example: radius 2816 gives coordinate 3.667, cells 3 and 4, fraction 0.667 and smooth
        // 0.741, so the result lies 74% of the way from cell 3's noise to cell 4's, times 512; it
        // always stays within -512..512.
        double coordinate = radius / (double) PRIMARY_CLEARANCE_BLOCKS;
        int lowerCell = (int) Math.floor(coordinate);
        double fraction = coordinate - lowerCell;
        double lower = unitNoise(worldSeed ^ boundarySalt, lowerCell);
        double upper = unitNoise(worldSeed ^ boundarySalt, lowerCell + 1);
        double smooth = fraction * fraction * (3.0D - 2.0D * fraction);
        return (int) Math.round((lower + (upper - lower) * smooth) * ANGULAR_WARP_UNITS);
    }

    // Value in [-1, 1) from the top 53 bits of the mixed hash
    private static double unitNoise(long seed, int cell) {
        // The cell index is multiplied by the constant as a long before being added, so
        // neighbouring cells hash from widely separated inputs.
        long mixed = MacroZoneSampler.mix64(seed + cell * -7723592293110705685L);
        return (mixed >>> 11) * 0x1.0p-53D * 2.0D - 1.0D;
    }

    // Walks a diamond by quadrant, then scales the point out to the requested radius
    private static Point pointAt(int turnUnits, int radius, ZoneLayoutSnapshot.Origin origin) {
        // 16,384 units is a quarter turn; turnUnits must be in 0..65535 or the default branch
        // throws, and topologyTurn's floorMod guarantees that range.
        int quadrantSize = 16_384;
        int quadrant = turnUnits / quadrantSize;
        double fraction = (turnUnits % quadrantSize) / (double) quadrantSize;
        double x;
        double z;
        // Each quadrant moves linearly along one edge of the unit diamond from one axis point to
        // the next; for example, quadrant 0 goes from (1, 0) to (0, 1).
        switch (quadrant) {
            case 0 -> {
                x = 1.0D - fraction;
                z = fraction;
            }
            case 1 -> {
                x = -fraction;
                z = 1.0D - fraction;
            }
            case 2 -> {
                x = -(1.0D - fraction);
                z = -fraction;
            }
            case 3 -> {
                x = fraction;
                z = -(1.0D - fraction);
            }
            default -> throw new IllegalStateException("turn quadrant outside one rotation");
        }
        // Dividing by the point's length projects it onto the circle: turnUnits 8192 gives (0.5,
        // 0.5) with length 0.707, so both offsets become about 0.707 × radius before being added
        // to the origin.
        double scale = radius / Math.hypot(x, z);
        return new Point(origin.x() + (int) Math.round(x * scale), origin.z() + (int) Math.round(z * scale));
    }

    private static ZoneLayoutSnapshot.TraderAnchor anchor(String id, MacroZone zone, int x, int z) {
        // Copies the zone's progressionIndex into the anchor alongside the id and block
        // coordinates.
        return new ZoneLayoutSnapshot.TraderAnchor(id, zone, zone.progressionIndex(), x, z);
    }

    private static int chunkAlignedOffset(long seed) {
        // floorMod over 65 gives 0..64, and subtracting 32 gives -32..32 chunks, so offsets run
        // from -512 to 512 blocks and land on 16-block chunk borders.
        int chunks = Math.floorMod((int) MacroZoneSampler.mix64(seed), 65) - 32;
        return chunks * 16;
    }

    private static long nonZero(long value) {
        // Substitutes a fixed constant when mix64 yields zero, so the returned salt is never zero.
        return value == 0L ? 2611923443488327891L : value;
    }

    private static String canonicalProgressionHash(String value) {
        // Null becomes empty and then fails the pattern, so null, blank, short or non-hex input
        // all end in the exception; uppercase hex is accepted after lowercasing.
        String canonical = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!canonical.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("progression hash must be a SHA-256 value");
        }
        return canonical;
    }

    private static long progressionHashSeed(String progressionHash) {
        long seed = LAYOUT_SALT;
        // The 64 digits split into four 16-digit words, and each word is folded in through mix64
        // starting from LAYOUT_SALT; parseUnsignedLong accepts words above Long.MAX_VALUE, which
        // plain parseLong would reject.
        for (int offset = 0; offset < progressionHash.length(); offset += 16) {
            seed = MacroZoneSampler.mix64(seed ^ Long.parseUnsignedLong(
                    progressionHash.substring(offset, offset + 16), 16));
        }
        return seed;
    }

    /**
     * Block coordinates of an anchor point, already offset by the origin.
     */
    private record Point(int x, int z) {
    }
}
