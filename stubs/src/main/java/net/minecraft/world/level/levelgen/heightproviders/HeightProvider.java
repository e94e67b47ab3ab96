// Stand-in for the game's class (see README: stubs/): picks a Y for feature placement.
package net.minecraft.world.level.levelgen.heightproviders;

import net.minecraft.util.RandomSource;

public abstract class HeightProvider {
    public abstract int sample(RandomSource random, int minY, int maxY);
}
