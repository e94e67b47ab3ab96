// Stand-in for the game's interface (see README: stubs/): a value computed at each block position.
package net.minecraft.world.level.levelgen.densityfunction;

public interface DensityFunction {
    double compute(FunctionContext context);

    /**
     * Only Y is offered here; the game's context also gives X and Z.
     */
    interface FunctionContext {
        int blockY();
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }
}
