/*
 * Deterministic helpers for CityWorld V3: a 64-bit mixing function, a hash-to-unit mapping, seeded
 * 2D value noise, and canonical JSON bytes with a SHA-256 hex digest. The noise hashes the seed
 * with each lattice corner through mix64 and blends the four corners of a block's cell, so the
 * same seed and position always give the same value.
 */
package de.quavero.settlements.runtime.worldgen.v3;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import de.quavero.settlements.common.codec.DtcJson;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Shared hashing, seeding and noise helpers of the CityWorld V3 path. */
public final class CityWorldV3Math {
    private static final long CELL_X_GAMMA = 0x9E3779B97F4A7C15L;
    private static final long CELL_Z_GAMMA = 0xC2B2AE3D27D4EB4FL;
    private static final double HASH_TO_UNIT = 0x1.0p-53;

    private CityWorldV3Math() {
    }

    /**
     * Both xorshifts and both odd multipliers are invertible, so distinct inputs give distinct
     * outputs.
     */
    public static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /** Maps a value to [0, 1) through mix64. */
    public static double unit(long value) {
        // >>> 11 keeps the top 53 bits, and times 2^-53 the largest result is (2^53 - 1) / 2^53,
        // just below 1.
        return (mix64(value) >>> 11) * HASH_TO_UNIT;
    }

    /**
     * Smooth 2D value noise in [-1, 1]: one hashed value per lattice corner, blended with a
     * quintic fade. A cell size below 1 is treated as 1.
     */
    public static double valueNoise2d(long seed, int blockX, int blockZ, int cellSizeBlocks) {
        int cellSize = Math.max(1, cellSizeBlocks);
        // floorDiv and floorMod keep negative coordinates in the right cell: block -1 with cell
        // size 16 lies in cell -1 at fraction 15/16.
        int cellX = Math.floorDiv(blockX, cellSize);
        int cellZ = Math.floorDiv(blockZ, cellSize);
        double fractionX = (double) Math.floorMod(blockX, cellSize) / cellSize;
        double fractionZ = (double) Math.floorMod(blockZ, cellSize) / cellSize;
        double smoothX = fade(fractionX);
        double smoothZ = fade(fractionZ);
        // Neighboring cells share corner values, so the noise meets without a jump at cell
        // borders.
        double north = lerp(corner(seed, cellX, cellZ), corner(seed, cellX + 1, cellZ), smoothX);
        double south = lerp(corner(seed, cellX, cellZ + 1), corner(seed, cellX + 1, cellZ + 1), smoothX);
        return lerp(north, south, smoothZ);
    }

    /** Encodes through the codec and writes canonical JSON (sorted keys, UTF-8). */
    public static <T> byte[] canonicalBytes(Codec<T> codec, T value) {
        // getOrThrow throws if the codec cannot encode the value.
        JsonElement encoded = codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow();
        return DtcJson.toJsonBytes(encoded);
    }

    /** Lowercase hex SHA-256, 64 characters. */
    public static String sha256(byte[] bytes) {
        try {
            // A new MessageDigest is taken per call, and HexFormat.of() writes lowercase digits.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    private static double corner(long seed, int cellX, int cellZ) {
        long mixed = mix64(seed ^ ((long) cellX * CELL_X_GAMMA) ^ ((long) cellZ * CELL_Z_GAMMA));
        return ((mixed >>> 11) * HASH_TO_UNIT) * 2.0D - 1.0D;
    }

    private static double fade(double t) {
        // 6t^5 - 15t^4 + 10t^3: fade(0) = 0, fade(0.5) = 0.5, fade(1) = 1, with a flat slope at
        // both ends.
        return t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D);
    }

    private static double lerp(double from, double to, double t) {
        return from + (to - from) * t;
    }
}
