// Stand-in for the game's class (see README: stubs/): the settings a world was created with.
package net.minecraft.world.level;

public final class LevelSettings {
    private final WorldDataConfiguration dataConfiguration;

    /**
     * Only the data configuration is kept; the game's settings also hold the level name, game mode
     * and difficulty.
     */
    public LevelSettings(WorldDataConfiguration dataConfiguration) {
        this.dataConfiguration = dataConfiguration;
    }

    public WorldDataConfiguration dataConfiguration() {
        return dataConfiguration;
    }
}
