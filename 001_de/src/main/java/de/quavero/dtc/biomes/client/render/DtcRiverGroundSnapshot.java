/*
 * Holds river ground data for a 3x3 block of chunks with its corner at (minChunkX, minChunkZ),
 * stored row by row with index x + z*3. resolve turns a block position in a river or frozen river
 * biome into the visual biome of the ground family recorded there. Every other case falls back to
 * BASE.
 */
package de.quavero.dtc.biomes.client.render;

import de.quavero.dtc.biomes.api.DtcNaturalGroundMaterials;
import de.quavero.dtc.biomes.api.DtcRiverGroundData;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.state.BlockState;

public final class DtcRiverGroundSnapshot {
    /**
     * All nine slots are null, so resolve always gives BASE and hasDataAt always gives false.
     */
    public static final DtcRiverGroundSnapshot EMPTY = new DtcRiverGroundSnapshot(0, 0,
            new DtcRiverGroundData[9]);

    private final int minChunkX;
    private final int minChunkZ;
    private final DtcRiverGroundData[] chunks;

    public DtcRiverGroundSnapshot(int minChunkX, int minChunkZ, DtcRiverGroundData[] chunks) {
        if (chunks.length != 9) throw new IllegalArgumentException("ground snapshot must have nine chunk slots");
        this.minChunkX = minChunkX;
        this.minChunkZ = minChunkZ;
        // The array is cloned so later changes to the caller's array cannot change the slots. Each
        // entry is checked against its own chunk, for example index 5 against chunk (minChunkX +
        // 2, minChunkZ + 1).
        this.chunks = chunks.clone();
        for (int index = 0; index < this.chunks.length; index++) {
            if (this.chunks[index] != null
                    && !this.chunks[index].matchesChunk(minChunkX + index % 3, minChunkZ + index / 3)) {
                throw new IllegalArgumentException("ground provenance belongs to another chunk");
            }
        }
    }

    public DtcVisualBiome resolve(Holder<Biome> publicBiome, BlockPos pos, BlockState currentState) {
        Objects.requireNonNull(publicBiome, "public biome");
        if (!publicBiome.is(Biomes.RIVER) && !publicBiome.is(Biomes.FROZEN_RIVER)) return DtcVisualBiome.BASE;
        // The shift by 4 rounds toward negative infinity, so block x -1 falls in chunk -1, not
        // chunk 0.
        int x = (pos.getX() >> 4) - this.minChunkX;
        int z = (pos.getZ() >> 4) - this.minChunkZ;
        if (x < 0 || x >= 3 || z < 0 || z >= 3) return DtcVisualBiome.BASE;
        DtcRiverGroundData data = this.chunks[x + z * 3];
        if (data == null) return DtcVisualBiome.BASE;
        DtcNaturalGroundMaterials.Family family = data.resolve(pos, currentState);
        return switch (family) {
            // data.resolve may return null when no family applies, and this falls back to BASE.
            case null -> DtcVisualBiome.BASE;
            case PINE_FOREST -> DtcVisualBiome.PINE_FOREST;
            case BURNT_FOREST -> DtcVisualBiome.BURNT_FOREST;
            case DESERT -> DtcVisualBiome.DESERT;
            case SNOW -> DtcVisualBiome.SNOW;
            case RADIOACTIVE_WASTELAND -> DtcVisualBiome.RADIOACTIVE_WASTELAND;
        };
    }

    /**
     * Unlike resolve, this also treats a slot whose data is empty as having no data.
     */
    public boolean hasDataAt(BlockPos pos) {
        int x = (pos.getX() >> 4) - this.minChunkX;
        int z = (pos.getZ() >> 4) - this.minChunkZ;
        return x >= 0 && x < 3 && z >= 0 && z < 3 && this.chunks[x + z * 3] != null
                && !this.chunks[x + z * 3].isEmpty();
    }
}
