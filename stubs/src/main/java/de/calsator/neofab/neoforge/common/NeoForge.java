// Stand-in for the mod loader (see README: stubs/): the game's event bus.
package de.calsator.neofab.neoforge.common;

import de.calsator.neofab.bus.EventBus;
import de.calsator.neofab.bus.api.IEventBus;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = new EventBus("neoforge");

    private NeoForge() {
    }
}
