// Stand-in for the game's class (see README: stubs/): a smooth value noise (the game's double Perlin noise
// is replaced by a hashed value noise with the same call shape).
package net.minecraft.world.level.levelgen.synth;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

public final class NormalNoise {
    private final long seed;
    private final NoiseParameters parameters;

    private NormalNoise(long seed, NoiseParameters parameters) {
        this.seed = seed;
        this.parameters = parameters;
    }

    /**
     * Takes a raw seed where the game takes a RandomSource.
     */
    public static NormalNoise create(long seed, NoiseParameters parameters) {
        return new NormalNoise(seed, parameters);
    }

    /** A value in about -1..1, summed over the octaves with their amplitudes. */
    public double getValue(double x, double y, double z) {
        double total = 0;
        double norm = 0;
        double frequency = Math.pow(2.0, parameters.firstOctave());
        for (int i = 0; i < parameters.amplitudes().size(); i++) {
            double amplitude = parameters.amplitudes().get(i);
            if (amplitude != 0) {
                total += amplitude * valueNoise(x * frequency, y * frequency, z * frequency, seed + i);
                norm += Math.abs(amplitude);
            }
            frequency *= 2.0;
        }
        // Dividing by the summed absolute amplitudes keeps the result within -1..1, whereas the
        // game's value is not normalised this way, so magnitudes differ.
        return norm == 0 ? 0 : total / norm;
    }

    private static double valueNoise(double x, double y, double z, long seed) {
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        int z0 = (int) Math.floor(z);
        double fx = smooth(x - x0);
        double fy = smooth(y - y0);
        double fz = smooth(z - z0);
        double result = 0;
        for (int dx = 0; dx <= 1; dx++) {
            for (int dy = 0; dy <= 1; dy++) {
                for (int dz = 0; dz <= 1; dz++) {
                    double weight = (dx == 0 ? 1 - fx : fx) * (dy == 0 ? 1 - fy : fy) * (dz == 0 ? 1 - fz : fz);
                    result += weight * corner(x0 + dx, y0 + dy, z0 + dz, seed);
                }
            }
        }
        return result;
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    private static double corner(int x, int y, int z, long seed) {
        long h = seed ^ x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        h = (h ^ h >>> 33) * 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        return ((h >>> 11) / (double) (1L << 53)) * 2.0 - 1.0;
    }

    public record NoiseParameters(int firstOctave, List<Double> amplitudes) {
        public static final Codec<NoiseParameters> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("firstOctave").forGetter(NoiseParameters::firstOctave),
                Codec.DOUBLE.listOf().fieldOf("amplitudes").forGetter(NoiseParameters::amplitudes)
        ).apply(instance, NoiseParameters::new));
    }
}
