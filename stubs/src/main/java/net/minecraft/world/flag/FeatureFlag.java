// Stand-in for the game's class (see README: stubs/): one feature that data packs can switch on.
package net.minecraft.world.flag;

public final class FeatureFlag {
    final int bit;

    FeatureFlag(int bit) {
        this.bit = bit;
    }
}
