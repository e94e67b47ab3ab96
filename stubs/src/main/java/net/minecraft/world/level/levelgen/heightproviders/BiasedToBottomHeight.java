// Stand-in for the game's class (see README: stubs/): a height provider (BiasedToBottom).
package net.minecraft.world.level.levelgen.heightproviders;

public class BiasedToBottomHeight extends HeightProvider {
}
