/*
 * Builds the deterministic V4 topology for a world from its seed and a SHA-256 progression hash.
 * The hash is normalised and folded into a 64-bit seed, which is then mixed with the world seed.
 * That combined seed derives the origin offset, the shared rotation of the outer bands and both
 * noise salts. Band radii, arc spans and noise sizes are fixed constants, giving a start-forest
 * disc, a ring split among three zones and a radioactive ring; the same seed and hash always yield
 * the same topology.
 */
package de.quavero.settlements.runtime.worldgen.v3.zone;

import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.util.List;
import java.util.Locale;

public final class ZoneTopologyV4Factory {
    public static final int START_OUTER_RADIUS_BLOCKS = 1_792;
    public static final int SHARED_OUTER_RADIUS_BLOCKS = 5_888;
    public static final int RADIOACTIVE_OUTER_RADIUS_BLOCKS = 9_216;
    public static final int AUDIT_OUTER_RADIUS_BLOCKS = 10_240;
    public static final int BOUNDARY_CELL_SIZE_BLOCKS = 1_280;
    public static final int SECTOR_CELL_SIZE_BLOCKS = 768;
    public static final int BOUNDARY_AMPLITUDE_BLOCKS = 384;
    public static final int SECTOR_WARP_UNITS = 1_024;

    /**
     * 26_000 + 13_536 + 26_000 = 65_536, exactly the full turn RadialBand requires; the desert arc
     * is roughly a fifth of the ring.
     */
    private static final int BURNT_ARC_UNITS = 26_000;
    private static final int DESERT_ARC_UNITS = 13_536;
    private static final int SNOW_ARC_UNITS = 26_000;
    private static final long FACTORY_SALT = 0x43575F56335F5A4FL;
    private static final long ORIGIN_X_SALT = 0x243F6A8885A308D3L;
    private static final long ORIGIN_Z_SALT = 0x13198A2E03707344L;
    private static final long ROTATION_SALT = 0xA4093822299F31D0L;
    private static final long BOUNDARY_SALT = 0x082EFA98EC4E6C89L;
    private static final long SECTOR_SALT = 0x452821E638D01377L;

    private ZoneTopologyV4Factory() {}

    public static ZoneTopologyV4 create(long worldSeed, String progressionHash) {
        // Validated before hashSeed, which slices exactly 64 characters and would otherwise fail
        // with a different exception.
        String hash = canonicalHash(progressionHash);
        long hashSeed = hashSeed(hash);
        long seed = CityWorldV3Math.mix64(worldSeed ^ hashSeed ^ FACTORY_SALT);
        // floorMod by 17, minus 8, gives -8..8; scaling by 16 shifts the origin by at most 128
        // blocks per axis, in 16-block steps.
        int originX = (Math.floorMod((int) CityWorldV3Math.mix64(seed ^ ORIGIN_X_SALT), 17) - 8)
                * 16;
        int originZ = (Math.floorMod((int) CityWorldV3Math.mix64(seed ^ ORIGIN_Z_SALT), 17) - 8)
                * 16;
        // Any rotation in [0, TURN_UNITS); the second and third bands share it, so their arc
        // frames line up.
        int rotation = Math.floorMod((int) CityWorldV3Math.mix64(seed ^ ROTATION_SALT), ZoneTopologyV4.TURN_UNITS);
        long boundarySalt = nonZero(CityWorldV3Math.mix64(seed ^ BOUNDARY_SALT));
        long sectorSalt = nonZero(CityWorldV3Math.mix64(seed ^ SECTOR_SALT));
        // Keeps the salts distinct, which the record constructor would otherwise reject.
        if (sectorSalt == boundarySalt) sectorSalt ^= 0x9E3779B97F4A7C15L;
        // Band radii of 1_792, 5_888 and 9_216 give widths of 1_792, 4_096 and 3_328, all above
        // the 1_280 floor that validateBands derives from the 384 amplitude; the 10_240 audit
        // radius also clears 9_216 + 384.
        return new ZoneTopologyV4(
                ZoneTopologyV4.CURRENT_SCHEMA_VERSION,
                ZoneTopologyV4.TOPOLOGY_VERSION,
                worldSeed,
                new ZoneLayoutSnapshot.Origin(originX, originZ),
                List.of(
                        new ZoneTopologyV4.RadialBand(
                                START_OUTER_RADIUS_BLOCKS,
                                0,
                                List.of(new ZoneTopologyV4.ZoneArc(MacroZone.START_FOREST, ZoneTopologyV4.TURN_UNITS))
                        ),
                        new ZoneTopologyV4.RadialBand(
                                SHARED_OUTER_RADIUS_BLOCKS,
                                rotation,
                                List.of(
                                        new ZoneTopologyV4.ZoneArc(MacroZone.BURNT_FOREST, BURNT_ARC_UNITS),
                                        new ZoneTopologyV4.ZoneArc(MacroZone.DESERT, DESERT_ARC_UNITS),
                                        new ZoneTopologyV4.ZoneArc(MacroZone.SNOW, SNOW_ARC_UNITS)
                                )
                        ),
                        new ZoneTopologyV4.RadialBand(
                                RADIOACTIVE_OUTER_RADIUS_BLOCKS,
                                rotation,
                                List.of(new ZoneTopologyV4.ZoneArc(MacroZone.RADIOACTIVE, ZoneTopologyV4.TURN_UNITS))
                        )
                ),
                BOUNDARY_CELL_SIZE_BLOCKS,
                BOUNDARY_AMPLITUDE_BLOCKS,
                SECTOR_CELL_SIZE_BLOCKS,
                SECTOR_WARP_UNITS,
                boundarySalt,
                sectorSalt,
                AUDIT_OUTER_RADIUS_BLOCKS,
                hash
        );
    }

    private static String canonicalHash(String value) {
        String result = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!result.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("progression hash must be SHA-256");
        }
        return result;
    }

    /**
     * Splits the 64 hex digits into four 16-digit chunks, parses each as an unsigned 64-bit value
     * and folds them through mix64 in order, so every digit affects the seed.
     */
    private static long hashSeed(String hash) {
        long seed = FACTORY_SALT;
        for (int offset = 0; offset < hash.length(); offset += 16) {
            seed = CityWorldV3Math.mix64(seed ^ Long.parseUnsignedLong(hash.substring(offset, offset + 16), 16));
        }
        return seed;
    }

    private static long nonZero(long value) {
        // A zero mix result is swapped for a fixed non-zero constant so the record's non-zero salt
        // check passes.
        return value == 0L ? 0x6A09E667F3BCC909L : value;
    }
}
