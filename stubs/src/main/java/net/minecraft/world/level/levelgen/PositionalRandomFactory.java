// Stand-in for the game's interface (see README: stubs/): random sources derived from a position or name.
package net.minecraft.world.level.levelgen;

public interface PositionalRandomFactory {
    /** A factory mixing the seed with the position or name hash. */
    static PositionalRandomFactory of(long seed) {
        // The seed is ignored here: an empty factory comes back.
        return new PositionalRandomFactory() {
        };
    }
}
