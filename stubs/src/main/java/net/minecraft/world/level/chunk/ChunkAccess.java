// Stand-in for the game's class (see README: stubs/): a chunk column of sections holding block states,
// block entities, biomes and structure starts.
package net.minecraft.world.level.chunk;

import de.calsator.neofab.neoforge.attachment.IAttachmentHolder;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.FluidState;

public abstract class ChunkAccess implements BlockGetter, IAttachmentHolder {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final UpgradeData upgradeData;
    protected final BlendingData blendingData;
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private NoiseChunk noiseChunk;

    protected ChunkAccess(ChunkPos chunkPos, UpgradeData upgradeData, LevelHeightAccessor levelHeightAccessor,
            PalettedContainerFactory containerFactory, LevelChunkSection[] sections, BlendingData blendingData) {
        this.chunkPos = chunkPos;
        this.upgradeData = upgradeData;
        this.levelHeightAccessor = levelHeightAccessor;
        this.sections = new LevelChunkSection[levelHeightAccessor.getSectionsCount()];
        this.blendingData = blendingData;
        for (int i = 0; i < this.sections.length; i++) {
            this.sections[i] = sections != null && i < sections.length && sections[i] != null
                    ? sections[i] : new LevelChunkSection(containerFactory);
        }
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getMinY() {
        return levelHeightAccessor.getMinY();
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    public LevelHeightAccessor getHeightAccessorForGeneration() {
        return this;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public int getHighestFilledSectionIndex() {
        for (int i = sections.length - 1; i >= 0; i--) {
            if (!sections[i].hasOnlyAir()) return i;
        }
        return -1;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return Blocks.AIR.defaultBlockState();
        return sections[getSectionIndex(y)].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Stores the state and returns the one it replaced, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        // Only the section is written in this stub, unlike the game's level chunk, which also
        // updates heightmaps and block entities and runs the block's place and remove hooks.
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return null;
        BlockState old = sections[getSectionIndex(y)].setBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15, state);
        if (old == state) return null;
        markUnsaved();
        return old;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        synchronized (blockEntities) {
            return blockEntities.get(pos);
        }
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        synchronized (blockEntities) {
            blockEntities.put(blockEntity.getBlockPos().immutable(), blockEntity);
        }
        markUnsaved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed;
        synchronized (blockEntities) {
            removed = blockEntities.remove(pos);
        }
        if (removed != null) removed.setRemoved();
    }

    /** The Y of the highest block in the column that the heightmap type counts, or minY - 1. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Each call scans the column's sections here, where the game reads a stored heightmap.
        for (int index = getHighestFilledSectionIndex(); index >= 0; index--) {
            LevelChunkSection section = sections[index];
            if (section.hasOnlyAir()) continue;
            int baseY = getSectionYFromSectionIndex(index) << 4;
            for (int localY = 15; localY >= 0; localY--) {
                if (type.isOpaque().test(section.getBlockState(x & 15, localY, z & 15))) return baseY + localY;
            }
        }
        return getMinY() - 1;
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        // A new heightmap is returned on every call and none is kept, unlike the game, which
        // stores one for each type.
        return new Heightmap();
    }

    public boolean hasPrimedHeightmap(Heightmap.Types type) {
        // Always true here, where the game answers true only for types whose heightmap it holds.
        return true;
    }

    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int minQuartY = QuartPos.fromBlock(getMinY());
        int maxQuartY = minQuartY + QuartPos.fromBlock(getHeight()) - 1;
        int clampedY = Math.max(minQuartY, Math.min(maxQuartY, quartY));
        int index = getSectionIndex(QuartPos.toBlock(clampedY));
        return sections[index].getNoiseBiome(quartX & 3, clampedY & 3, quartZ & 3);
    }

    public void fillBiomesFromNoise(SampledBiomeResolver resolver, Climate.Sampler sampler) {
        int quartX = QuartPos.fromBlock(chunkPos.getMinBlockX());
        int quartZ = QuartPos.fromBlock(chunkPos.getMinBlockZ());
        for (int i = 0; i < sections.length; i++) {
            int quartY = QuartPos.fromSection(getSectionYFromSectionIndex(i));
            sections[i].fillBiomesFromNoise(resolver, sampler, quartX, quartY, quartZ);
        }
    }

    public abstract ChunkStatus getPersistedStatus();

    public void setStartForStructure(Structure structure, StructureStart start) {
        synchronized (structureStarts) {
            structureStarts.put(structure, start);
        }
        markUnsaved();
    }

    public Map<Structure, StructureStart> getAllStarts() {
        // This stub returns a copy made under the lock, while the game returns an unmodifiable
        // view of its live map.
        synchronized (structureStarts) {
            return Collections.unmodifiableMap(new HashMap<>(structureStarts));
        }
    }

    /** None: no structure references are made here. */
    public Map<Structure, LongSet> getAllReferences() {
        return Map.of();
    }

    public BlendingData getBlendingData() {
        return blendingData;
    }

    public boolean isOldNoiseGeneration() {
        return blendingData != null;
    }

    public boolean isUpgrading() {
        return !upgradeData.isEmpty();
    }

    public NoiseChunk getOrCreateNoiseChunk(Function<ChunkAccess, NoiseChunk> factory) {
        if (noiseChunk == null) noiseChunk = factory.apply(this);
        return noiseChunk;
    }

    /**
     * Does nothing in this stub; the game's chunk records that it needs saving.
     */
    public void markUnsaved() {
    }

    /** A biome lookup that also receives the climate sampler. */
    @FunctionalInterface
    public interface SampledBiomeResolver {
        Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
    }
}
