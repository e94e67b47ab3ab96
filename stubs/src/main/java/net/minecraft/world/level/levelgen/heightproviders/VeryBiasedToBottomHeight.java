// Stand-in for the game's class (see README: stubs/): a height provider (VeryBiasedToBottom).
package net.minecraft.world.level.levelgen.heightproviders;

public class VeryBiasedToBottomHeight extends HeightProvider {
}
