/*
 * Follows one client path against the shared in-process server. The client registration class is
 * subscribed to a fresh client mod bus, and its payload handlers and GUI layers are captured by
 * posting registration events. A POI tier payload sent by the server is drained from the network
 * queue and handed to its captured handler. The skull layer is rendered with a counting graphics
 * object before and after delivery.
 */
package de.quavero.settlements.runtime.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.calsator.neofab.fml.event.IModBusEvent;
import de.calsator.neofab.host.Host;
import de.calsator.neofab.neoforge.client.event.RegisterGuiLayersEvent;
import de.calsator.neofab.neoforge.client.gui.GuiLayer;
import de.calsator.neofab.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.calsator.neofab.neoforge.network.handling.IPayloadHandler;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.GameplayHandlersJobTest;
import de.quavero.settlements.runtime.network.PoiTierHudPayload;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/**
 * Job 26, one client path: the client subscriber registers its payload handlers and overlay layers on the
 * client's mod bus (as the loader registers @EventBusSubscriber classes); the server's POI tier payload then
 * reaches the client's handler and the skull plate is drawn.
 */
class PoiTierHudClientJobTest {

    @Test
    void thePoiTierSentByTheServerIsDrawnAsASkullPlate() throws Exception {
        MinecraftServer server = GameplayHandlersJobTest.start();
        IEventBus clientBus = BusBuilder.builder().build();
        // The predicate keeps only listeners for event types assignable to IModBusEvent, as on a
        // mod bus.
        Host.subscribe(clientBus, RuntimeClientRegistration.class, IModBusEvent.class::isAssignableFrom);
        // The client's handlers are kept here, in place of the connection that would deliver to them.
        Map<Identifier, IPayloadHandler<?>> handlers = new HashMap<>();
        // The anonymous event overrides register to keep each handler under its payload id.
        clientBus.post(new RegisterClientPayloadHandlersEvent() {
            @Override
            public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
                handlers.put(type.id(), handler);
            }
        });
        Map<Identifier, GuiLayer> layers = new LinkedHashMap<>();
        clientBus.post(new RegisterGuiLayersEvent(layers));
        // The local player lives on the client singleton shared across the JVM, so finally clears
        // it again even when an assertion fails.
        Minecraft.getInstance().player = new LocalPlayer(new ClientLevel(Level.OVERWORLD, server.registryAccess()),
                new GameProfile(UUID.randomUUID(), "Lea"));
        try {
            GuiLayer skulls = layers.get(DtcSettlements.id("poi_tier_skulls"));
            // Before any payload arrives, the layer fills nothing.
            assertEquals(0, fills(skulls));
            ServerPlayer player = GameplayHandlersJobTest.player("Lea", 0.5, 100, 0.5);
            // Draining drops what joining the player queued, so the loop below delivers only what
            // sendToPlayer queued.
            NetworkRegistry.drainUndelivered();
            PacketDistributor.sendToPlayer(player, new PoiTierHudPayload(2));
            // Each drained payload goes to the handler kept for its type id; a type with no client
            // handler gives null and fails.
            for (NetworkRegistry.Undelivered sent : NetworkRegistry.drainUndelivered())
                deliver(handlers.get(sent.payload().type().id()), sent.payload());
            assertTrue(fills(skulls) > 2, "plate and two skulls");
        } finally {
            Minecraft.getInstance().player = null;
        }
    }

    /**
     * The wildcard handler is cast so the payload can be passed in; the context argument is null.
     */
    @SuppressWarnings("unchecked")
    private static void deliver(IPayloadHandler<?> handler, CustomPacketPayload payload) {
        ((IPayloadHandler<CustomPacketPayload>) handler).handle(payload, null);
    }

    /**
     * Renders the layer on a 480 by 270 graphics object whose fill only counts calls, so the
     * result is the number of rectangles filled.
     */
    private static int fills(GuiLayer layer) {
        int[] count = new int[1];
        layer.render(new GuiGraphicsExtractor(480, 270) {
            @Override
            public void fill(int x1, int y1, int x2, int y2, int color) {
                count[0]++;
            }
        }, null);
        return count[0];
    }
}
