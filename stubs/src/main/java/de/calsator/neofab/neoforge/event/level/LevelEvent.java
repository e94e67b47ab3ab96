// Stand-in for the mod loader (see README: stubs/): a level is loaded or unloaded.
package de.calsator.neofab.neoforge.event.level;

import net.neoforged.bus.api.Event;

import net.minecraft.world.level.LevelAccessor;

public abstract class LevelEvent extends Event {
    private final LevelAccessor level;

    protected LevelEvent(LevelAccessor level) {
        this.level = level;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public static class Load extends LevelEvent {
        public Load(LevelAccessor level) {
            super(level);
        }
    }

    public static class Unload extends LevelEvent {
        public Unload(LevelAccessor level) {
            super(level);
        }
    }
}
