/*
 * Once Minecraft's RenderRegionCache has built a RenderSectionRegion, this code captures a
 * DtcBiomeRenderSnapshot for the same section node. It hands the snapshot to the region through
 * DtcRenderBiomeView, so that region answers later biome queries from the snapshot.
 */
package de.quavero.dtc.biomes.mixin.client;

import de.quavero.dtc.biomes.client.render.DtcBiomeRenderSnapshot;
import de.quavero.dtc.biomes.client.render.DtcRenderBiomeView;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RenderRegionCache.class)
public abstract class DtcRenderRegionCacheMixin {
    @Inject(method = "createRegion", at = @At("RETURN"))
    private void dtc$attachBiomeSnapshot(ClientLevel world, long sectionNode, CallbackInfoReturnable<RenderSectionRegion> cir) {
        RenderSectionRegion section = cir.getReturnValue();
        if (!(section instanceof DtcRenderBiomeView view)) {
            return;
        }

        // A RuntimeException from the capture is swallowed so that createRegion still returns its
        // region. That region then answers with its no-snapshot defaults.
        try {
            view.dtc$attachBiomeSnapshot(DtcBiomeRenderSnapshot.capture(world, sectionNode));
        } catch (RuntimeException ignored) {
            // A failed capture leaves the region without a snapshot.
        }
    }
}
