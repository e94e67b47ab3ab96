// Stand-in for the mod loader (see README: stubs/): posted when the server begins to stop.
package de.calsator.neofab.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
