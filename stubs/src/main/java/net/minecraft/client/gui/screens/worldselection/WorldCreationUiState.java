// Stand-in for the game's class (see README: stubs/): what the create-world screen has chosen so far.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import org.jspecify.annotations.Nullable;

public class WorldCreationUiState {
    private final WorldCreationContext settings;
    private WorldTypeEntry worldType;
    private final String seed;

    public WorldCreationUiState(WorldCreationContext settings, WorldTypeEntry worldType, String seed) {
        this.settings = settings;
        this.worldType = worldType;
        this.seed = seed;
    }

    public WorldCreationContext getSettings() {
        return settings;
    }

    public WorldTypeEntry getWorldType() {
        return worldType;
    }

    /**
     * Only stores the entry in this stub; the game's setter also rebuilds the selected world
     * dimensions from the entry's preset when it has one.
     */
    public void setWorldType(WorldTypeEntry worldType) {
        this.worldType = worldType;
    }

    public String getSeed() {
        return seed;
    }

    public record WorldTypeEntry(@Nullable Holder<WorldPreset> preset) {
    }
}
