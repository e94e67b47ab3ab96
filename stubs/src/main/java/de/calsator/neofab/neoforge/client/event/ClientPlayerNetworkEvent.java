// Stand-in for the mod loader (see README: stubs/): the client's player joins (LoggingIn) or leaves (LoggingOut) a world.
package de.calsator.neofab.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /**
     * Unlike NeoForge, carries no player or connection.
     */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
