/*
 * Serves the reads and writes of one chunk generation step from a fixed cache of detached chunks
 * instead of the live level. Every block, block entity, height and biome lookup maps its position
 * to a chunk and passes one radius check around the center chunk. Reads use the step's accumulated
 * dependency radius and writes use its block-state write radius. A chunk outside the radius or
 * missing from the cache raises IllegalStateException; getChunk and hasChunk apply the same test,
 * and entities are refused outright.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * A generation region over the detached chunks of one capture. Unlike the level's region it reads
 * and writes only the cache's chunks, only within the step's dependency radius (writes within its
 * write radius), and never touches the level, its chunks or its entities.
 */
public final class StrictDetachedWorldGenRegion extends WorldGenRegion {
    /**
     * Holds the detached chunks by chunk coordinate; the region only reads from it and never adds
     * to it.
     */
    private final StaticCache2D<DetachedGenerationChunkHolder> cache;
    private final ChunkStep step;
    private final ChunkAccess center;
    private final BiomeSource biomeSource;
    private final RandomState randomState;
    /**
     * Read once from the level and used only for the biome manager's seed.
     */
    private final long seed;

    public StrictDetachedWorldGenRegion(
            ServerLevel level,
            StaticCache2D<DetachedGenerationChunkHolder> cache,
            ChunkStep step,
            ChunkAccess center,
            BiomeSource biomeSource,
            RandomState randomState) {
        super(level, center);
        this.cache = Objects.requireNonNull(cache, "detached chunk cache");
        this.step = Objects.requireNonNull(step, "generation step");
        this.center = Objects.requireNonNull(center, "region center");
        this.biomeSource = Objects.requireNonNull(biomeSource, "biome source");
        this.randomState = Objects.requireNonNull(randomState, "random state");
        this.seed = level.getSeed();
    }

    /**
     * Chebyshev distance in chunks from the center, so the allowed area is a square: with the
     * center at 10,10, chunk 12,9 is at distance 2.
     */
    private int distance(int chunkX, int chunkZ) {
        return Math.max(Math.abs(chunkX - center.getPos().x()), Math.abs(chunkZ - center.getPos().z()));
    }

    private ChunkAccess chunk(int chunkX, int chunkZ, int radius) {
        // The chunk must lie within the radius and also be present in the cache; a chunk inside
        // the radius that the cache lacks fails the same way.
        if (distance(chunkX, chunkZ) > radius || !cache.contains(chunkX, chunkZ)) {
            throw new IllegalStateException("Detached " + step.targetStatus()
                    + " region has no access to chunk " + chunkX + "," + chunkZ);
        }
        return cache.get(chunkX, chunkZ).detachedChunk();
    }

    private ChunkAccess readChunk(BlockPos pos) {
        // The arithmetic shift floors negative block coordinates, so block -1 lies in chunk -1,
        // not 0.
        return chunk(pos.getX() >> 4, pos.getZ() >> 4, step.accumulatedDependencies().getRadius());
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        if (distance(x, z) > step.accumulatedDependencies().getRadius() || !cache.contains(x, z)) {
            // With load set, a missing chunk is an error; without it, callers get null, as from a
            // region that simply lacks the chunk.
            if (load) {
                throw new IllegalStateException("Detached region asked for chunk " + x + "," + z + " outside its radius");
            }
            return null;
        }
        ChunkAccess chunk = cache.get(x, z).detachedChunk();
        // The center is the chunk being generated; its neighbours must already have the status.
        if (chunk != center && !chunk.getPersistedStatus().isOrAfter(status)) {
            if (load) {
                throw new IllegalStateException("Detached chunk " + x + "," + z + " has not reached " + status);
            }
            return null;
        }
        return chunk;
    }

    @Override
    public boolean hasChunk(int x, int z) {
        return distance(x, z) <= step.accumulatedDependencies().getRadius() && cache.contains(x, z);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return readChunk(pos).getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return readChunk(pos).getBlockEntity(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // Writes are checked against the write radius rather than the read radius. recursionLeft
        // is ignored, and any write that passes the check reports true.
        chunk(pos.getX() >> 4, pos.getZ() >> 4, step.blockStateWriteRadius()).setBlockState(pos, state, flags);
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        // Replaces the block with its fluid's block form, so removing a waterlogged block leaves
        // its water behind.
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3, 512);
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3, recursionLeft);
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        throw new IllegalStateException("A detached terrain region cannot hold entities");
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The chunk reports the highest block of its heightmap, so the +1 yields the first Y above
        // it. The center's minimum Y only serves to build a position whose x and z pick the chunk.
        return readChunk(new BlockPos(x, center.getMinY(), z)).getHeight(type, x, z) + 1;
    }

    /** Chunks that have not reached BIOMES yet read their biome straight from the source. */
    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        ChunkAccess chunk = chunk(QuartPos.toSection(quartX), QuartPos.toSection(quartZ),
                step.accumulatedDependencies().getRadius());
        return chunk.getPersistedStatus().isOrAfter(ChunkStatus.BIOMES)
                ? chunk.getNoiseBiome(quartX, quartY, quartZ)
                : biomeSource.getNoiseBiome(quartX, quartY, quartZ, randomState.sampler());
    }

    @Override
    public BiomeManager getBiomeManager() {
        // Built on every call around this region's getNoiseBiome, so the biome manager's lookups
        // stay under the same radius check.
        return new BiomeManager(this::getNoiseBiome, BiomeManager.obfuscateSeed(seed));
    }

    @Override
    public int getHeight() {
        // Height and minimum Y come from the center chunk, not from the level.
        return center.getHeight();
    }

    @Override
    public int getMinY() {
        return center.getMinY();
    }
}
