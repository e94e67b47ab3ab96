// Stand-in for the game's record (see README: stubs/): a carver with its configuration.
package net.minecraft.world.level.levelgen.carver;

public record ConfiguredWorldCarver<C>(WorldCarver worldCarver, C config) {
}
