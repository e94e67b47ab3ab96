// Stand-in for the mod loader (see README: stubs/): the base of the server start/stop events.
package de.calsator.neofab.neoforge.event.server;

import net.neoforged.bus.api.Event;

import net.minecraft.server.MinecraftServer;

public abstract class ServerLifecycleEvent extends Event {
    private final MinecraftServer server;

    protected ServerLifecycleEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
