// Stand-in for the game's class (see README: stubs/): a height provider (Constant).
package net.minecraft.world.level.levelgen.heightproviders;

public class ConstantHeight extends HeightProvider {
}
