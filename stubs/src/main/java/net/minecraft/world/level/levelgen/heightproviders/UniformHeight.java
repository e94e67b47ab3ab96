// Stand-in for the game's class (see README: stubs/): a height provider (Uniform).
package net.minecraft.world.level.levelgen.heightproviders;

public class UniformHeight extends HeightProvider {
}
