// Stand-in for the game's class (see README: stubs/): a height provider (BiasedToBottom).
package net.minecraft.world.level.levelgen.heightproviders;

import net.minecraft.util.RandomSource;

public class BiasedToBottomHeight extends HeightProvider {
    @Override
    public int sample(RandomSource random, int minY, int maxY) {
        return maxY <= minY ? minY : minY + random.nextInt(random.nextInt(maxY - minY + 1) + 1);
    }
}
