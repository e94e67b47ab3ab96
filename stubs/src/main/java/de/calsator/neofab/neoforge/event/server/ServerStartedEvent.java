// Stand-in for the mod loader (see README: stubs/): posted once the server runs.
package de.calsator.neofab.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
