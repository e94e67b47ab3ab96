// Stand-in for the mod loader (see README: stubs/): posted after tags were (re)bound, here after a server data load.
package de.calsator.neofab.neoforge.event;

import net.neoforged.bus.api.Event;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.ReloadableServerResources;

public abstract class TagsUpdatedEvent extends Event {
    private final RegistryAccess registries;

    protected TagsUpdatedEvent(RegistryAccess registries) {
        this.registries = registries;
    }

    public RegistryAccess getRegistries() {
        return registries;
    }

    /** Tags bound from a server's data packs. */
    public static class ServerDataLoad extends TagsUpdatedEvent {
        private final ReloadableServerResources serverResources;

        public ServerDataLoad(RegistryAccess registries, ReloadableServerResources serverResources) {
            super(registries);
            this.serverResources = serverResources;
        }

        public ReloadableServerResources getServerResources() {
            return serverResources;
        }
    }
}
