// Stand-in for the game's class (see README: stubs/): the saved data of a world (settings and lifecycle).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Lifecycle;

import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;

public class PrimaryLevelData {
    private final LevelSettings settings;
    private final Lifecycle worldGenSettingsLifecycle;

    public PrimaryLevelData(LevelSettings settings, Lifecycle worldGenSettingsLifecycle) {
        this.settings = settings;
        this.worldGenSettingsLifecycle = worldGenSettingsLifecycle;
    }

    public WorldDataConfiguration getDataConfiguration() {
        return settings.dataConfiguration();
    }

    /** No warning is ever shown or confirmed here. */
    public boolean hasConfirmedExperimentalWarning() {
        // Unlike the game, which returns a flag kept in the world's saved data.
        return false;
    }

    public Lifecycle worldGenSettingsLifecycle() {
        return worldGenSettingsLifecycle;
    }
}
