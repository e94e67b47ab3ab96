// Stand-in for the game's interface (see README: stubs/): random sources derived from a position or name.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public interface PositionalRandomFactory {
    RandomSource at(int x, int y, int z);

    default RandomSource at(BlockPos pos) {
        return at(pos.getX(), pos.getY(), pos.getZ());
    }

    RandomSource fromHashOf(String name);

    default RandomSource fromHashOf(Identifier id) {
        return fromHashOf(id.toString());
    }

    /** A factory mixing the seed with the position or name hash. */
    static PositionalRandomFactory of(long seed) {
        return new PositionalRandomFactory() {
            @Override
            public RandomSource at(int x, int y, int z) {
                long hash = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y;
                hash = hash * hash * 42317861L + hash * 11L;
                return new LegacyRandomSource(hash >> 16 ^ seed);
            }

            @Override
            public RandomSource fromHashOf(String name) {
                return new LegacyRandomSource((long) name.hashCode() ^ seed);
            }
        };
    }
}
