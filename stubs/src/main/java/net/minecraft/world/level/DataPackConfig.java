// Stand-in for the game's class (see README: stubs/): the enabled data pack ids.
package net.minecraft.world.level;

import java.util.List;

/**
 * Only enabled ids; the game's config also lists disabled packs.
 */
public class DataPackConfig {
    private final List<String> enabled;

    public DataPackConfig(List<String> enabled) {
        this.enabled = List.copyOf(enabled);
    }

    public List<String> getEnabled() {
        return enabled;
    }
}
