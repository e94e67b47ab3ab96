// Stand-in for the game's class (see README: stubs/): what the world list shows about one saved world.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.LevelSettings;

public class LevelSummary {
    private final LevelSettings settings;
    private final boolean locked;
    private final boolean experimental;

    public LevelSummary(LevelSettings settings, boolean locked, boolean experimental) {
        this.settings = settings;
        this.locked = locked;
        this.experimental = experimental;
    }

    public LevelSettings getSettings() {
        return settings;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isExperimental() {
        return experimental;
    }

    public boolean requiresManualConversion() {
        // Always false here, unlike the game, which works this out from the saved world's data
        // version.
        return false;
    }

    public boolean requiresFileFixing() {
        // Always false here, unlike the game, which works this out from the world's saved data.
        return false;
    }
}
