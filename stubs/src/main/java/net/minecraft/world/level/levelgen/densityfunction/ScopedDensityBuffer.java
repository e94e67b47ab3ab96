// Stand-in for the game's class (see README: stubs/): sampled densities of a volume, valid until closed.
package net.minecraft.world.level.levelgen.densityfunction;

public final class ScopedDensityBuffer implements AutoCloseable {
    private final double[] values;
    private boolean closed;

    ScopedDensityBuffer(double[] values) {
        this.values = values;
    }

    public double get(int index) {
        if (closed) throw new IllegalStateException("Density buffer already closed");
        return values[index];
    }

    @Override
    public void close() {
        closed = true;
    }
}
