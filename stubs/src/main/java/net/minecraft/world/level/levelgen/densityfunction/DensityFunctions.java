// Stand-in for the game's class (see README: stubs/): basic density functions.
package net.minecraft.world.level.levelgen.densityfunction;

import net.minecraft.core.Holder;

public final class DensityFunctions {
    private DensityFunctions() {
    }

    public static DensityFunction zero() {
        return constant(0.0);
    }

    public static DensityFunction constant(double value) {
        return new Constant(value);
    }

    /** Falls linearly with height: 1 at fromY, -1 at toY, clamped outside. */
    public static DensityFunction yClampedGradient(int fromY, int toY, double fromValue, double toValue) {
        return context -> {
            double t = Math.max(0.0, Math.min(1.0, (context.blockY() - fromY) / (double) (toY - fromY)));
            return fromValue + t * (toValue - fromValue);
        };
    }

    public record Constant(double value) implements DensityFunction {
        @Override
        public double compute(FunctionContext context) {
            return value;
        }
    }

    /** A function held in a registry holder. */
    public record HolderHolder(Holder<DensityFunction> function) implements DensityFunction {
        @Override
        public double compute(FunctionContext context) {
            return function.value().compute(context);
        }
    }
}
