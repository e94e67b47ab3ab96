// Stand-in for the game's class (see README: stubs/): a height provider (Trapezoid).
package net.minecraft.world.level.levelgen.heightproviders;

public class TrapezoidHeight extends HeightProvider {
}
