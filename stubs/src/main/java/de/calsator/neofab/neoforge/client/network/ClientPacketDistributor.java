// Stand-in for the mod loader (see README: stubs/): sends payloads from the client to the server.
package de.calsator.neofab.neoforge.client.network;

import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {
    }

    /** Hands the payload to its server handler, as sent by the client's player. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToServer(Minecraft.getInstance().player, payload);
        for (CustomPacketPayload more : payloads) NetworkRegistry.sendToServer(Minecraft.getInstance().player, more);
    }
}
