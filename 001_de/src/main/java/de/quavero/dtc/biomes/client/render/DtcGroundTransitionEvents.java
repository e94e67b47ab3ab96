/*
 * On the client, binds each sprite source type id to its codec when sprite sources are registered.
 * This lets atlas definitions that name these types be decoded, including the ground overlay type
 * that makes DtcGroundOverlaySource run when the atlas is stitched.
 */
package de.quavero.dtc.biomes.client.render;

import de.calsator.neofab.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.client.event.RegisterSpriteSourcesEvent;

/** Registers the ground transition, side and overlay sprite sources. */
@EventBusSubscriber(modid = "b7_biomes", value = Dist.CLIENT)
public final class DtcGroundTransitionEvents {
    /**
     * Never instantiated; the event bus only calls the static handler.
     */
    private DtcGroundTransitionEvents() {}

    /**
     * Each registration pairs a source's TYPE_ID with its MAP_CODEC.
     */
    @SubscribeEvent
    public static void onRegisterSpriteSources(RegisterSpriteSourcesEvent event) {
        event.register(DtcGroundTransitionSource.TYPE_ID, DtcGroundTransitionSource.MAP_CODEC);
        event.register(DtcStoneSideSource.TYPE_ID, DtcStoneSideSource.MAP_CODEC);
        event.register(DtcBaseGroundSideSource.TYPE_ID, DtcBaseGroundSideSource.MAP_CODEC);
        event.register(DtcWholeGroundSideSource.TYPE_ID, DtcWholeGroundSideSource.MAP_CODEC);
        event.register(DtcGroundOverlaySource.TYPE_ID, DtcGroundOverlaySource.MAP_CODEC);
    }
}
