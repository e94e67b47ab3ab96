// Stand-in for the game's record (see README: stubs/): loaded world data with its dimensions.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldGenSettings;

public record LevelDataAndDimensions(WorldDataAndGenSettings worldDataAndGenSettings) {
    public record WorldDataAndGenSettings(PrimaryLevelData data, WorldGenSettings genSettings) {
    }
}
