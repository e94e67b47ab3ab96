// Stand-in for the mod loader (see README: stubs/): posted before (Pre) and after (Post) each client tick.
package de.calsator.neofab.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static class Pre extends ClientTickEvent {
    }

    public static class Post extends ClientTickEvent {
    }
}
