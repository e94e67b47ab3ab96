// Stand-in for the game's class (see README: stubs/): a height provider (Constant).
package net.minecraft.world.level.levelgen.heightproviders;

import net.minecraft.util.RandomSource;

public class ConstantHeight extends HeightProvider {
    @Override
    public int sample(RandomSource random, int minY, int maxY) {
        return Math.max(minY, Math.min(maxY, (minY + maxY) / 2));
    }
}
