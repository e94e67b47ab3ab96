/*
 * Wires the settlement network payloads into one registrar. The two client-to-server requests get
 * handlers that act on the sending server player, and the three server-to-client payloads are
 * registered here with their type and stream codec only. Each server-bound handler wraps its body
 * in context.enqueueWork, and the queued task reads the player from the context before acting.
 */
package de.quavero.settlements.runtime.network;

import de.calsator.neofab.neoforge.network.event.RegisterPayloadHandlersEvent;
import de.calsator.neofab.neoforge.network.handling.IPayloadContext;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.economy.TraderMenu;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class DtcRuntimeNetwork {
    private DtcRuntimeNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("6")
                .playToServer(
                        LootSearchRequestPayload.TYPE,
                        LootSearchRequestPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            Player contextPlayer = context.player();
                            // Packets whose context player is not a ServerPlayer are dropped
                            // without effect; the loot search request carries no data, so the
                            // player is the only input.
                            if (contextPlayer instanceof ServerPlayer player) {
                                DtcSettlements.handleLootSearchRequest(player);
                            }
                        })
                )
                .playToServer(
                        TraderBuyPayload.TYPE,
                        TraderBuyPayload.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> {
                            Player contextPlayer = context.player();
                            // The buy is ignored unless the sender currently has a TraderMenu
                            // open; all four payload values, including the client-sent
                            // containerId, are handed to buy unchanged.
                            if (contextPlayer instanceof ServerPlayer player
                                    && player.containerMenu instanceof TraderMenu menu) {
                                menu.buy(player, payload.containerId(), payload.tier(), payload.offerIndex(), payload.quantity());
                            }
                        })
                )
                .playToClient(RadarSnapshotPayload.TYPE, RadarSnapshotPayload.STREAM_CODEC)
                .playToClient(PoiTierHudPayload.TYPE, PoiTierHudPayload.STREAM_CODEC)
                .playToClient(TraderHatchReplyPayload.TYPE, TraderHatchReplyPayload.STREAM_CODEC);
    }
}
