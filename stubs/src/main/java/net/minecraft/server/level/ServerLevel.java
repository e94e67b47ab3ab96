// Stand-in for the game's class (see README: stubs/): a level on the server: its server, seed, players and the
// server chunk cache; blocks, chunks and entities are kept by the Level it extends.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.SavedDataStorage;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private StructureTemplateManager structureTemplates;
    private StructureManager structureManager;
    private ResourceManager structureTemplatesSource;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this);
    }

    /** The first free position above the heightmap's top block in the column of pos. */
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    /** Where rain or snow lands in a ticked chunk (b7_biomes' mixin names it); no chunk ticks here. */
    private BlockPos tickPrecipitation(BlockPos pos) {
        return getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, pos);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** The players in this level. */
    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(player -> player.level() == this).toList();
    }

    /** One tick: game time and day time move on. */
    public void tick(BooleanSupplier haveTime) {
        // Nothing else happens: no weather, chunk, block or entity updates, which the game's level
        // tick runs.
        setGameTime(getGameTime() + 1);
        setDayTime(getDayTime() + 1);
    }

    /** The overworld clock's total ticks. */
    public long getOverworldClockTime() {
        return registryAccess().get(WorldClocks.OVERWORLD).map(server.clockManager()::getTotalTicks).orElse(0L);
    }

    public SavedDataStorage getDataStorage() {
        return server.getDataStorage();
    }

    /** The structure templates of the server's current resources. */
    public synchronized StructureTemplateManager getStructureTemplateManager() {
        ResourceManager resources = server.getResourceManager();
        if (structureTemplates == null || structureTemplatesSource != resources) {
            structureTemplates = new StructureTemplateManager(resources, registryAccess().lookupOrThrow(Registries.BLOCK));
            structureTemplatesSource = resources;
        }
        return structureTemplates;
    }

    public synchronized StructureManager structureManager() {
        if (structureManager == null) {
            structureManager = new StructureManager(this);
        }
        return structureManager;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // A fresh default instance for every position. The game derives it from the difficulty,
        // the time and how long the chunk has been inhabited.
        return new DifficultyInstance();
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        // Any loaded position counts; the game also requires the chunk to be entity ticking.
        return isLoaded(pos);
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        return hasChunk(net.minecraft.world.level.ChunkPos.getX(chunkPos), net.minecraft.world.level.ChunkPos.getZ(chunkPos));
    }

    /** Particles for every player in range; there are no clients here, so it only counts the receivers. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        int receivers = 0;
        for (ServerPlayer player : players()) {
            if (sendParticles(player, particle, false, false, x, y, z, count, xDist, yDist, zDist, speed)) {
                receivers++;
            }
        }
        return receivers;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter,
                                                             boolean alwaysShow, double x, double y, double z, int count,
                                                             double xDist, double yDist, double zDist, double speed) {
        if (player.level() != this) {
            return false;
        }
        double range = overrideLimiter ? 512.0 : 32.0;
        return player.distanceToSqr(x, y, z) < range * range;
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }
}
