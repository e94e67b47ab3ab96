// Stand-in for the game's interface (see README: stubs/): a value computed at each block position.
package net.minecraft.world.level.levelgen.densityfunction;

public interface DensityFunction {
    double compute(FunctionContext context);

    default double minValue() {
        return Double.NEGATIVE_INFINITY;
    }

    default double maxValue() {
        return Double.POSITIVE_INFINITY;
    }

    /** Lets a rewrite rule replace this function (and, for composites, its inputs). */
    default DensityFunction mapAll(DfRewriteRule rule) {
        return rule.rewrite(this);
    }

    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }
}
