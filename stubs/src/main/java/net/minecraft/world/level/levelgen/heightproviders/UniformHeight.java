// Stand-in for the game's class (see README: stubs/): a height provider (Uniform).
package net.minecraft.world.level.levelgen.heightproviders;

import net.minecraft.util.RandomSource;

public class UniformHeight extends HeightProvider {
    @Override
    public int sample(RandomSource random, int minY, int maxY) {
        return maxY < minY ? minY : minY + random.nextInt(maxY - minY + 1);
    }
}
