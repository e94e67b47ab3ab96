// Stand-in for the game's class (see README: stubs/): a height provider (VeryBiasedToBottom).
package net.minecraft.world.level.levelgen.heightproviders;

import net.minecraft.util.RandomSource;

public class VeryBiasedToBottomHeight extends HeightProvider {
    @Override
    public int sample(RandomSource random, int minY, int maxY) {
        if (maxY <= minY) return minY;
        int a = random.nextInt(maxY - minY + 1) + 1;
        int b = random.nextInt(a) + 1;
        return minY + random.nextInt(b);
    }
}
