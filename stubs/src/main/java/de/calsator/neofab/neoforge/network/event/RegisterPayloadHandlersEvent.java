// Stand-in for the mod loader (see README: stubs/): posted on the mod bus so that mods register their payloads.
package de.calsator.neofab.neoforge.network.event;

import net.neoforged.bus.api.Event;
import de.calsator.neofab.fml.event.IModBusEvent;
import de.calsator.neofab.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version);
    }
}
