// Stand-in for the game's interface (see README: stubs/): rewrites density functions (e.g. to wire up caches).
package net.minecraft.world.level.levelgen.densityfunction;

@FunctionalInterface
public interface DfRewriteRule {
    DensityFunction rewrite(DensityFunction function);
}
