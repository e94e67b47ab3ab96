/*
 * Makes RenderSectionRegion a DtcRenderBiomeView backed by at most one attached
 * DtcBiomeRenderSnapshot. Each query delegates to that snapshot. While none is attached,
 * visual-biome queries return DtcVisualBiome.BASE, availability queries return UNAVAILABLE and
 * dtc$hasGroundData returns false.
 */
package de.quavero.dtc.biomes.mixin.client;

import de.quavero.dtc.biomes.client.render.DtcBiomeRenderSnapshot;
import de.quavero.dtc.biomes.client.render.DtcRenderBiomeView;
import de.quavero.dtc.biomes.client.render.DtcVisualBiome;

import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(RenderSectionRegion.class)
public abstract class DtcRenderSectionRegionMixin implements DtcRenderBiomeView {
    /**
     * Stays null until the first attach, and stays null for good if the capture in the
     * region-cache hook threw.
     */
    @Unique private @Nullable DtcBiomeRenderSnapshot dtc$biomeSnapshot;

    @Override
    public final void dtc$attachBiomeSnapshot(DtcBiomeRenderSnapshot snapshot) {
        // Only the first snapshot is kept, and later attach calls are ignored. Once a snapshot is
        // attached, the region's answers come from that snapshot alone.
        if (dtc$biomeSnapshot == null) {
            dtc$biomeSnapshot = snapshot;
        }
    }

    @Override
    public final DtcVisualBiome dtc$getVisualBiome(BlockPos pos) {
        // Copying the field into a local makes the null check and the delegated call use the same
        // reference.
        DtcBiomeRenderSnapshot snapshot = dtc$biomeSnapshot;
        return snapshot == null ? DtcVisualBiome.BASE : snapshot.visualBiomeAt(pos);
    }

    @Override
    public final DtcRenderBiomeView.Availability dtc$getBiomeAvailability(BlockPos pos) {
        DtcBiomeRenderSnapshot snapshot = dtc$biomeSnapshot;
        return snapshot == null ? DtcRenderBiomeView.Availability.UNAVAILABLE : snapshot.availabilityAt(pos);
    }

    @Override
    public final DtcVisualBiome dtc$getGroundVisualBiome(BlockPos pos, BlockState ground) {
        DtcBiomeRenderSnapshot snapshot = dtc$biomeSnapshot;
        return snapshot == null ? DtcVisualBiome.BASE : snapshot.groundVisualBiomeAt(pos, ground);
    }

    @Override
    public final boolean dtc$hasGroundData(BlockPos pos) {
        return dtc$biomeSnapshot != null && dtc$biomeSnapshot.hasGroundDataAt(pos);
    }

    @Override
    public final DtcRenderBiomeView.Availability dtc$getGroundAvailability(BlockPos pos, BlockState ground) {
        DtcBiomeRenderSnapshot snapshot = dtc$biomeSnapshot;
        return snapshot == null
                ? DtcRenderBiomeView.Availability.UNAVAILABLE
                : snapshot.groundAvailabilityAt(pos, ground);
    }
}
