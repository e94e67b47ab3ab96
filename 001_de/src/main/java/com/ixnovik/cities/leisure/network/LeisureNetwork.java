/*
 * Registers one client-to-server payload, SitRequestPayload, under the version string "leisure1".
 * On the server thread it re-checks distances before handing the block position and hit point to
 * LeisureActions.activate.
 */
package com.ixnovik.cities.leisure.network;

import com.ixnovik.cities.leisure.LeisureActions;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import de.calsator.neofab.neoforge.network.event.RegisterPayloadHandlersEvent;
import de.calsator.neofab.neoforge.network.handling.IPayloadContext;

public final class LeisureNetwork {
    private LeisureNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("leisure1").playToServer(
                SitRequestPayload.TYPE, SitRequestPayload.STREAM_CODEC, LeisureNetwork::handle);
    }

    private static void handle(SitRequestPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The check runs inside queued work on the main thread, and a context player that is
            // not a ServerPlayer drops the request.
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // The hit point becomes a Vec3 so it can be measured against the block centre. The
            // limit of 9.0 on the squared distance allows 3 blocks, and the reach check adds a 1.0
            // margin.
            Vec3 vec = new Vec3(payload.hitX(), payload.hitY(), payload.hitZ());
            // Distance gates are re-checked here no matter what the client claims.
            if (!player.isWithinBlockInteractionRange(payload.pos(), 1.0)
                    || vec.distanceToSqr(Vec3.atCenterOf(payload.pos())) > 9.0) {
                return;
            }
            LeisureActions.activate(player, payload.pos(), vec);
        });
    }
}
