// Stand-in for the mod loader (see README: stubs/): posted around each rendered frame.
package de.calsator.neofab.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderFrameEvent extends Event {
    /**
     * Unlike NeoForge, no partial tick.
     */
    public static class Post extends RenderFrameEvent {
    }
}
