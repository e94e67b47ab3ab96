/*
 * Client-only entry point for the same mod id that attaches the road sign block entity renderer
 * when the renderer registration event fires on the mod bus.
 */
package com.ixnovik.roadnetwork;

import com.ixnovik.roadnetwork.roadsign.RoadSignBlocks;
import com.ixnovik.roadnetwork.roadsign.client.RoadSignRenderer;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.common.Mod;
import de.calsator.neofab.neoforge.client.event.EntityRenderersEvent;

@Mod(value = DtcRoadNetwork.MOD_ID, dist = Dist.CLIENT)
public final class DtcRoadNetworkClient {
    public DtcRoadNetworkClient(IEventBus modEventBus) {
        Bruecke.addListener(modEventBus, DtcRoadNetworkClient::registerRenderers,
                EntityRenderersEvent.RegisterRenderers.class);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // ROAD_SIGN_TYPE is resolved inside the handler, not in the constructor, so the deferred
        // entry is read only when the event fires.
        event.registerBlockEntityRenderer(RoadSignBlocks.ROAD_SIGN_TYPE.get(), RoadSignRenderer::new);
    }
}
