// Stand-in for the game's record (see README: stubs/): a world's options and dimensions.
package net.minecraft.world.level.levelgen;

public record WorldGenSettings(WorldOptions options, WorldDimensions dimensions) {
}
