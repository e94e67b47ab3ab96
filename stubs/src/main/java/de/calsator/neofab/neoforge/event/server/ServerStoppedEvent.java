// Stand-in for the mod loader (see README: stubs/): posted after the server has stopped.
package de.calsator.neofab.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
