// Stand-in for the game's class (see README: stubs/): the server: its levels, registries, data, players and tick
// count. The host constructs it; it makes an overworld and keeps its world folder in a temporary directory.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer implements CommandSource, AutoCloseable {
    private final Thread serverThread;
    private final Path serverDirectory;
    private final Path worldDirectory;
    private final RegistryAccess.Frozen registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final SavedDataStorage dataStorage;
    private final WorldGenSettings worldGenSettings;
    private final PackRepository packRepository = new PackRepository();
    private final ServerClockManager clockManager = new ServerClockManager();
    private final WorldData worldData = new WorldData(new OverworldData());
    private ReloadableResources resources;
    private int tickCount;

    public MinecraftServer() {
        this(0L);
    }

    public MinecraftServer(long seed) {
        this(seed, createTempDirectory());
    }

    public MinecraftServer(long seed, Path serverDirectory) {
        this.serverThread = Thread.currentThread();
        this.serverDirectory = serverDirectory;
        this.worldDirectory = serverDirectory.resolve("world");
        this.registryAccess = createRegistryAccess();
        this.dataStorage = new SavedDataStorage();
        this.worldGenSettings = new WorldGenSettings(new WorldOptions(seed), new WorldDimensions(Map.of()));
        ResourceManager empty = new MultiPackResourceManager(PackType.SERVER_DATA, java.util.List.of());
        this.resources = new ReloadableResources(empty, new ReloadableServerResources());
        // Only the overworld is made. The game builds a level for every dimension in its world
        // settings.
        addLevel(new ServerLevel(this, Level.OVERWORLD, seed));
    }

    private static Path createTempDirectory() {
        try {
            return Files.createTempDirectory("b7-server");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The built-in registries plus empty registries for the data-driven (worldgen) ones. */
    private static RegistryAccess.Frozen createRegistryAccess() {
        Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries = new LinkedHashMap<>();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            registries.put(registry.key(), registry);
        }
        for (ResourceKey<? extends Registry<?>> key : java.util.List.<ResourceKey<? extends Registry<?>>>of(
                Registries.BIOME, Registries.STRUCTURE, Registries.STRUCTURE_SET, Registries.FEATURE,
                Registries.PLACED_FEATURE, Registries.CARVER, Registries.NOISE_SETTINGS, Registries.NOISE,
                Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST, Registries.WORLD_PRESET,
                Registries.DIMENSION_TYPE, Registries.LEVEL_STEM)) {
            // These registries stay empty. Nothing here loads their contents from data packs,
            // while the game fills them on start.
            registries.putIfAbsent(key, dynamic(key));
        }
        MappedRegistry<WorldClock> clocks = new MappedRegistry<>(WorldClocks.REGISTRY);
        clocks.register(WorldClocks.OVERWORLD, new WorldClock(), RegistrationInfo.BUILT_IN);
        registries.put(WorldClocks.REGISTRY, clocks);
        return new RegistryAccess.ImmutableRegistryAccess(registries).freeze();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Registry<?> dynamic(ResourceKey<? extends Registry<?>> key) {
        return new MappedRegistry((ResourceKey) key);
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** One server tick: every level ticks, then the tick count moves on. */
    public void tickServer(BooleanSupplier haveTime) {
        tickCount++;
        clockManager.tick(registryAccess.lookupOrThrow(WorldClocks.REGISTRY));
        for (ServerLevel level : levels.values()) {
            level.tick(haveTime);
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public SavedDataStorage getDataStorage() {
        return dataStorage;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.getId()).normalize();
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public WorldGenSettings getWorldGenSettings() {
        return worldGenSettings;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public PackRepository getPackRepository() {
        return packRepository;
    }

    public ServerClockManager clockManager() {
        return clockManager;
    }

    public ReloadableResources getServerResources() {
        return resources;
    }

    /** Puts a reloaded resource manager in place (the host's data reload). */
    public void setResources(ResourceManager resourceManager) {
        // The old server resources are kept alongside the new manager. The game builds fresh
        // server resources on each reload.
        this.resources = new ReloadableResources(resourceManager, resources.managers());
    }

    public ResourceManager getResourceManager() {
        return resources.resourceManager();
    }

    public boolean isSingleplayer() {
        return false;
    }

    public boolean isPublished() {
        return false;
    }

    public boolean isDedicatedServer() {
        return true;
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel overworld = overworld();
        // The source always sits at the origin. The game places the server's source at the
        // overworld's spawn point.
        return new CommandSourceStack(this, Vec3.ZERO, overworld, Commands.LEVEL_OWNERS, this, null);
    }

    /** The console: messages to the server are printed. */
    @Override
    public void sendSystemMessage(Component message) {
        // Printed to standard output; the game logs the message instead.
        System.out.println(message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public void close() {
        // Only the data storage is saved. The game's close stops the server, saving players and
        // levels as well.
        dataStorage.saveAndJoin();
    }

    /** The saved world's data (here: whether the overworld was set up before; never, as each start is a fresh world). */
    public record WorldData(OverworldData overworldData) {
    }

    public static final class OverworldData {
        public boolean isInitialized() {
            return false;
        }
    }

    /** The server's resource manager and the server resources built from it. */
    public record ReloadableResources(ResourceManager resourceManager, ReloadableServerResources managers) {
    }
}
