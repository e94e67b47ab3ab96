/*
 * When Sodium constructs a ClonedChunkSection, this code stores the owning chunk's ground data in
 * a field of that clone. It exposes the value through DtcRiverGroundCarrier, which dtc$copyGround
 * in the LevelSlice code reads for each cloned section. @Pseudo with a string target lets the
 * mixin refer to a Sodium class that may be absent at runtime.
 */
package de.quavero.dtc.biomes.mixin.compat;

import de.calsator.neofab.Bruecke2;
import de.quavero.dtc.biomes.api.DtcRiverGroundAttachments;
import de.quavero.dtc.biomes.api.DtcRiverGroundData;
import de.quavero.dtc.biomes.client.render.DtcRiverGroundCarrier;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures the chunk's river-ground attachment when Sodium clones a chunk
 * section.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSection", remap = false)
public abstract class DtcSodiumClonedGroundMixin implements DtcRiverGroundCarrier {
    /**
     * Written once, when the constructor returns. May be null, and dtc$copyGround skips clones
     * whose value is null.
     */
    @Unique private @Nullable DtcRiverGroundData dtc$ground;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void dtc$captureGround(
            Level world,
            LevelChunk chunk,
            LevelChunkSection section,
            SectionPos pos,
            CallbackInfo callback
    ) {
        // The lookup is keyed by the whole LevelChunk, not the section. Sections cloned from the
        // same chunk therefore query the same attachment. The cast requires the stored value to be
        // DtcRiverGroundData.
        dtc$ground = (DtcRiverGroundData) Bruecke2.anhang_getExistingDataOrNull(chunk, DtcRiverGroundAttachments.GROUND);
    }

    @Override
    public final @Nullable DtcRiverGroundData dtc$riverGroundData() {
        return dtc$ground;
    }
}
