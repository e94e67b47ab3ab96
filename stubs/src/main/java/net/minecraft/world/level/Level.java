// Stand-in for the game's class (see README: stubs/): a dimension's blocks, block entities and entities,
// held in chunks created on first touch (a plain in-memory store; no lighting, ticking or saving).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final int MAX_LEVEL_SIZE = 30_000_000;

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final boolean clientSide;
    private final int minY;
    private final int height;
    private final RandomSource random = RandomSource.create();
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final BiomeManager biomeManager;
    private final ChunkSource defaultChunkSource;
    private long gameTime;
    private long dayTime;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean clientSide) {
        // Levels made this way span Y -64 to 319 whatever their dimension; the game takes the
        // height from the dimension type.
        this(dimension, registryAccess, clientSide, -64, 384);
    }

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean clientSide, int minY, int height) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.clientSide = clientSide;
        this.minY = minY;
        this.height = height;
        this.biomeManager = new BiomeManager(this::getNoiseBiome, 0L);
        this.defaultChunkSource = new ChunkSource(this);
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(ResourceKey.<Level>createRegistryKey(Identifier.withDefaultNamespace("dimension")),
                Identifier.withDefaultNamespace(path));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getSeaLevel() {
        // Fixed at 63 for every dimension; in the game the value comes from the dimension's
        // generator settings, so the Nether differs.
        return 63;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    /** The world spawn: this dimension's origin at the surface height. */
    public LevelData.RespawnData getRespawnData() {
        // Worked out afresh from column 0,0 on each call; the game reads a spawn point stored in
        // the level data, which can be moved.
        return new LevelData.RespawnData(dimension, new BlockPos(0, getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), 0),
                0.0F, 0.0F);
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public ChunkSource getChunkSource() {
        return defaultChunkSource;
    }

    // ---- chunks ----

    /** The chunk at the given chunk coordinates, created empty on first touch. */
    public LevelChunk getChunk(int x, int z) {
        // Creates an empty chunk with no terrain generation and no loading from disk, unlike the
        // game.
        return chunks.computeIfAbsent(ChunkPos.pack(x, z), key -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return load ? getChunk(x, z) : chunks.get(ChunkPos.pack(x, z));
    }

    /** The chunk if it was touched already, else null. */
    public LevelChunk getChunkIfLoaded(int x, int z) {
        return chunks.get(ChunkPos.pack(x, z));
    }

    public Collection<LevelChunk> loadedChunks() {
        return chunks.values();
    }

    @Override
    public boolean hasChunk(int x, int z) {
        // True for any chunk inside the world limits, touched or not; in the game it depends on
        // the chunk being loaded.
        return Math.abs(x) <= (MAX_LEVEL_SIZE >> 4) && Math.abs(z) <= (MAX_LEVEL_SIZE >> 4);
    }

    public boolean isLoaded(BlockPos pos) {
        // Only a bounds check here; the game also requires the chunk to be loaded.
        return isInWorldBounds(pos);
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < MAX_LEVEL_SIZE && Math.abs(pos.getZ()) < MAX_LEVEL_SIZE;
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!isInWorldBounds(pos) || recursionLeft < 0) return false;
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state, flags);
        if (old == null) return false;
        BlockPos at = pos.immutable();
        if (!old.is(state.getBlock())) {
            if (old.hasBlockEntity()) chunk.removeBlockEntity(at);
            if (this instanceof ServerLevel serverLevel) {
                old.affectNeighborsAfterRemoval(serverLevel, at, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
            }
        }
        if (state.getBlock() instanceof EntityBlock entityBlock && chunk.getBlockEntity(at) == null) {
            BlockEntity created = entityBlock.newBlockEntity(at, state);
            if (created != null) setBlockEntity(created);
        } else {
            BlockEntity existing = chunk.getBlockEntity(at);
            if (existing != null) existing.setBlockState(state);
        }
        if ((flags & Block.UPDATE_SKIP_ON_PLACE) == 0 && !old.is(state.getBlock())) {
            state.onPlace(this, at, old, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(at, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0 && recursionLeft > 0) updateNeighborsAt(at, old.getBlock());
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        BlockState replacement = getFluidState(pos).createLegacyBlock();
        return setBlock(pos, replacement, Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    /** Tells the six neighbours that the block at pos changed. */
    public void updateNeighborsAt(BlockPos pos, Block changed) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            if (isOutsideBuildHeight(neighbor)) continue;
            LevelChunk chunk = getChunkIfLoaded(neighbor.getX() >> 4, neighbor.getZ() >> 4);
            if (chunk == null) continue;
            BlockState state = chunk.getBlockState(neighbor);
            if (!state.isAir()) state.handleNeighborChanged(this, neighbor, changed, null, false);
        }
    }

    /**
     * Empty here, so no client is told of the change; the game's server level sends it to the
     * players watching that chunk.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void setSectionDirtyWithNeighbors(int sectionX, int sectionY, int sectionZ) {
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        return getChunkAt(pos).getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        if (isOutsideBuildHeight(blockEntity.getBlockPos())) return;
        blockEntity.setLevel(this);
        getChunkAt(blockEntity.getBlockPos()).setBlockEntity(blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        getChunkAt(pos).removeBlockEntity(pos);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
    }

    // ---- biomes ----

    @Override
    public BiomeManager getBiomeManager() {
        return biomeManager;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return getChunk(quartX >> 2, quartZ >> 2).getNoiseBiome(quartX, quartY, quartZ);
    }

    /** The biome a fresh chunk starts with: plains from the registries when present. */
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return (registryAccess == null ? java.util.Optional.<Holder<Biome>>empty() : registryAccess.lookup(Registries.BIOME).flatMap(registry -> registry.get(Biomes.PLAINS)))
                .<Holder<Biome>>map(holder -> holder)
                .orElseGet(() -> Holder.direct(Biome.PLACEHOLDER));
    }

    // ---- entities ----

    @Override
    public boolean addFreshEntity(Entity entity) {
        synchronized (entities) {
            entities.put(entity.getUUID(), entity);
        }
        return true;
    }

    public void removeEntity(Entity entity) {
        synchronized (entities) {
            entities.remove(entity.getUUID());
        }
    }

    public Entity getEntity(UUID uuid) {
        synchronized (entities) {
            return entities.get(uuid);
        }
    }

    public Entity getEntity(int id) {
        synchronized (entities) {
            for (Entity entity : entities.values()) {
                if (entity.getId() == id) return entity;
            }
        }
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        synchronized (entities) {
            return new ArrayList<>(entities.values());
        }
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
                T cast = type.cast(entity);
                if (filter.test(cast)) found.add(cast);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    // ---- effects without behaviour here ----

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return "Level[" + dimension.identifier() + "]";
    }
}
