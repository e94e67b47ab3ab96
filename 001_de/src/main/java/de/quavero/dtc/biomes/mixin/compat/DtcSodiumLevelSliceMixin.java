/*
 * Makes Sodium's LevelSlice a DtcRenderBiomeView. Plain biome queries classify the Holder<Biome>
 * read from biomeSlice. Ground queries take that same classification and, only when it lacks
 * custom textures, let the DtcRiverGroundSnapshot resolve it against the ground block. copyData
 * rebuilds the snapshot and reset empties it, so ground answers track the data the slice currently
 * holds. Lookups that throw a RuntimeException or LinkageError fall back to BASE or UNAVAILABLE.
 */
package de.quavero.dtc.biomes.mixin.compat;

import de.quavero.dtc.biomes.api.DtcRiverGroundData;
import de.quavero.dtc.biomes.client.render.DtcBiomeRenderSnapshot;
import de.quavero.dtc.biomes.client.render.DtcRenderBiomeView;
import de.quavero.dtc.biomes.client.render.DtcRiverGroundCarrier;
import de.quavero.dtc.biomes.client.render.DtcRiverGroundSnapshot;
import de.quavero.dtc.biomes.client.render.DtcVisualBiome;

import net.caffeinemc.mods.sodium.client.world.biome.LevelBiomeSlice;
import net.caffeinemc.mods.sodium.client.world.cloned.ChunkRenderContext;
import net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Snapshots the river-ground data of the copied 3×3 section neighbourhood
 * when Sodium fills a LevelSlice, and answers biome queries from the slice.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.world.LevelSlice", remap = false)
public abstract class DtcSodiumLevelSliceMixin implements DtcRenderBiomeView {
    /**
     * Never null: every write assigns EMPTY or a new snapshot, so queries need no null check.
     */
    @Unique
    private DtcRiverGroundSnapshot dtc$ground = DtcRiverGroundSnapshot.EMPTY;

    @Shadow
    @Final
    private LevelBiomeSlice biomeSlice;

    @Inject(method = "copyData", at = @At("RETURN"))
    private void dtc$copyGround(ChunkRenderContext context, CallbackInfo callback) {
        dtc$ground = DtcRiverGroundSnapshot.EMPTY;
        try {
            // Section coordinates of the minimum corner of the 3×3 column grid, one section below
            // the origin on each axis. For example, origin x=10, z=-4 gives base 9, -5 and covers
            // x 9..11 and z -5..-3.
            int baseX = context.getOrigin().x() - 1;
            int baseZ = context.getOrigin().z() - 1;
            // One slot per column, indexed x + 3*z. Sections at different heights in the same
            // column share a slot, and slots never filled stay null.
            DtcRiverGroundData[] values = new DtcRiverGroundData[9];

            for (ClonedChunkSection section : context.getSections()) {
                if (!(section instanceof DtcRiverGroundCarrier carrier)) {
                    continue;
                }
                DtcRiverGroundData data = carrier.dtc$riverGroundData();
                if (data == null) {
                    continue;
                }
                // Offset from the corner. With base 9, -5, a section at x=10, z=-4 gives x=1, z=1.
                int x = section.getPosition().x() - baseX;
                int z = section.getPosition().z() - baseZ;
                // Sections outside the 3×3 columns are dropped instead of being indexed out of
                // range.
                if (x < 0 || x > 2 || z < 0 || z > 2) {
                    continue;
                }

                // For example, x=1, z=1 maps to slot 4, the centre column.
                int index = x + 3 * z;
                DtcRiverGroundData previous = values[index];
                // Sections stacked in one column may each report data. The copy accepts them when
                // they are the same object or have equal entries; any other pair abandons the
                // whole copy through the catch below.
                if (previous != null && previous != data && !previous.entries().equals(data.entries())) {
                    throw new IllegalStateException("Sodium section copies disagree on ground provenance");
                }
                values[index] = data;
            }

            dtc$ground = new DtcRiverGroundSnapshot(baseX, baseZ, values);
        } catch (RuntimeException | LinkageError unavailableCopy) {
            dtc$ground = DtcRiverGroundSnapshot.EMPTY;
        }
    }

    /**
     * Clearing on reset stops ground data from a finished copy answering queries made before the
     * next copyData.
     */
    @Inject(method = "reset", at = @At("RETURN"))
    private void dtc$clearGround(CallbackInfo callback) {
        dtc$ground = DtcRiverGroundSnapshot.EMPTY;
    }

    @Override
    public final DtcVisualBiome dtc$getGroundVisualBiome(BlockPos pos, BlockState ground) {
        try {
            // The snapshot is consulted only when the slice's own biome has no custom textures. A
            // custom-texture biome wins over any river-ground data.
            var original = dtc$publicBiome(biomeSlice, pos);
            var classified = DtcVisualBiome.fromPublicHolder(original);
            return classified.hasCustomTextures() ? classified : dtc$ground.resolve(original, pos, ground);
        } catch (RuntimeException | LinkageError unavailableCopy) {
            return DtcVisualBiome.BASE;
        }
    }

    @Override
    public final boolean dtc$hasGroundData(BlockPos pos) {
        return dtc$ground.hasDataAt(pos);
    }

    @Override
    public final DtcRenderBiomeView.Availability dtc$getGroundAvailability(BlockPos pos, BlockState ground) {
        // A custom-texture ground result counts as KNOWN_DTC even when the plain biome is native.
        // Otherwise the answer is the plain-biome availability.
        return dtc$getGroundVisualBiome(pos, ground).hasCustomTextures()
                ? DtcRenderBiomeView.Availability.KNOWN_DTC
                : dtc$getBiomeAvailability(pos);
    }

    @Override
    public final void dtc$attachBiomeSnapshot(DtcBiomeRenderSnapshot snapshot) {
        // Ignored: this slice takes its ground data from dtc$copyGround instead.
    }

    @Override
    public final DtcVisualBiome dtc$getVisualBiome(BlockPos pos) {
        return dtc$safeClassify(biomeSlice, pos);
    }

    @Override
    public final DtcRenderBiomeView.Availability dtc$getBiomeAvailability(BlockPos pos) {
        return dtc$safeAvailability(biomeSlice, pos);
    }

    /**
     * Each safe wrapper owns the catch, so dtc$availability can reuse the plain dtc$classify.
     * Failures map to BASE here and to UNAVAILABLE in dtc$safeAvailability.
     */
    private static DtcVisualBiome dtc$safeClassify(LevelBiomeSlice slice, BlockPos pos) {
        try {
            return dtc$classify(slice, pos);
        } catch (RuntimeException | LinkageError unavailableSlice) {
            return DtcVisualBiome.BASE;
        }
    }

    private static DtcRenderBiomeView.Availability dtc$safeAvailability(LevelBiomeSlice slice, BlockPos pos) {
        try {
            return dtc$availability(slice, pos);
        } catch (RuntimeException | LinkageError unavailableSlice) {
            return DtcRenderBiomeView.Availability.UNAVAILABLE;
        }
    }

    private static DtcVisualBiome dtc$classify(LevelBiomeSlice slice, BlockPos pos) {
        return DtcVisualBiome.fromPublicHolder(dtc$publicBiome(slice, pos));
    }

    /**
     * Never yields UNAVAILABLE itself; that value only comes from the catch in
     * dtc$safeAvailability.
     */
    private static DtcRenderBiomeView.Availability dtc$availability(LevelBiomeSlice slice, BlockPos pos) {
        return dtc$classify(slice, pos).hasCustomTextures()
                ? DtcRenderBiomeView.Availability.KNOWN_DTC
                : DtcRenderBiomeView.Availability.KNOWN_NATIVE;
    }

    private static Holder<Biome> dtc$publicBiome(LevelBiomeSlice slice, BlockPos pos) {
        return slice.getBiome(pos.getX(), pos.getY(), pos.getZ());
    }
}
