// Stand-in for the game's class (see README: stubs/): samplers for density functions over whole volumes.
package net.minecraft.world.level.levelgen.densityfunction;

public final class DensitySamplerSet {
    public Sampler get(DensityFunction function) {
        return new Sampler(function);
    }

    public static final class Sampler {
        private final DensityFunction function;

        private Sampler(DensityFunction function) {
            this.function = function;
        }

        public double sample(int x, int y, int z) {
            return function.compute(new DensityFunction.SinglePointContext(x, y, z));
        }

        /** Computes the function at every block of the volume, in the volume's index order. */
        public ScopedDensityBuffer sampleVolume(DensityVolume volume) {
            double[] values = new double[volume.size()];
            for (int dy = 0; dy < volume.sizeY(); dy++) {
                for (int dz = 0; dz < volume.sizeZ(); dz++) {
                    for (int dx = 0; dx < volume.sizeX(); dx++) {
                        int x = volume.minX() + dx;
                        int y = volume.minY() + dy;
                        int z = volume.minZ() + dz;
                        values[volume.indexOfBlock(x, y, z)] = sample(x, y, z);
                    }
                }
            }
            return new ScopedDensityBuffer(values);
        }
    }
}
