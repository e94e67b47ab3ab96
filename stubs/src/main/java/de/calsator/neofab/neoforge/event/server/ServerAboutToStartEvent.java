// Stand-in for the mod loader (see README: stubs/): posted before the server loads its levels.
package de.calsator.neofab.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
