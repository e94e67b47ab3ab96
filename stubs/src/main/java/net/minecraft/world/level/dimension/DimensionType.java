// Stand-in for the game's record (see README: stubs/): the vertical extent and basic rules of a dimension type.
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height, int logicalHeight, boolean hasSkyLight, boolean hasCeiling) {
    public static final int MIN_Y = -2032;
}
