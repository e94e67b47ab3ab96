// Stand-in for the mod loader (see README: stubs/): posted on the mod bus so that the client handles server-to-client payloads.
package de.calsator.neofab.neoforge.client.network.event;

import net.neoforged.bus.api.Event;
import de.calsator.neofab.fml.event.IModBusEvent;
import de.calsator.neofab.neoforge.network.handling.IPayloadHandler;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class RegisterClientPayloadHandlersEvent extends Event implements IModBusEvent {
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        NetworkRegistry.registerClientHandler(type, handler);
    }
}
