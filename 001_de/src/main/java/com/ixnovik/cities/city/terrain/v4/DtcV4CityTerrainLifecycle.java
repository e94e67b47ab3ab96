/*
 * Plans and binds city terrain for a server whose configured Overworld uses the plan-required V4
 * generator. Before the level exists, serverAboutToStart loads the persisted plan snapshot, or
 * plans and publishes one on a fresh world, converts it to a provider plan and binds it to the
 * generator. bindIfV4 then ties that prepared state to the constructed ServerLevel and opens
 * routing-cell preparation. Views, gateway capabilities and routing requests re-check the exact
 * binding on every call through exactBound. Routing cells are sampled on a bounded worker pool,
 * cached by packed coordinates and polled from the server thread. disarmPreparedRouting must run
 * before serverStopped, which clears all state.
 */
package com.ixnovik.cities.city.terrain.v4;

import com.mojang.logging.LogUtils;

import de.calsator.neofab.Bruecke2;
import de.quavero.dtc.biomes.worldgen.DtcV4BiomeRoomPlan;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4CityTerrainPlan;
import de.quavero.dtc.biomes.worldgen.DtcV4NaturalTerrain;
import de.quavero.dtc.biomes.worldgen.DtcV4PlannedTerrain;
import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.SupportType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.slf4j.Logger;

/**
 * Instance state is guarded by this object's monitor. Every accessor and mutator synchronizes on
 * it except disarmPreparedRouting, which holds the lock only while it swaps state so that it can
 * wait for workers afterwards. Workers also take this lock briefly to check the binding before
 * they complete a cell.
 */
public final class DtcV4CityTerrainLifecycle {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Clear headroom above a road departure height used by plannedEngineeringColumn. With
     * departureY 64 the headroom top is 70.
     */
    private static final int ROAD_TUNNEL_CLEAR_HEIGHT_BLOCKS = 6;
    /**
     * Shell thickness added below the departure and above the headroom. With departureY 64 the
     * shell spans Y 63 to 71.
     */
    private static final int ROAD_TUNNEL_SHELL_BLOCKS = 1;
    /**
     * Cap on cached routing-cell futures. When trimming completed entries cannot bring the map
     * below this size, polling returns pending instead of queueing more work.
     */
    private static final int MAX_PREPARED_ROUTING_CELLS = 4096;
    /**
     * Capacity of the executor's bounded queue. A full queue makes execute throw
     * RejectedExecutionException, which poll turns into a pending result.
     */
    private static final int MAX_QUEUED_ROUTING_CELLS = 64;
    /**
     * Processor count minus two, clamped to the range 2 to 6. Four processors give 2 workers,
     * sixteen give 6, and two or fewer still give 2.
     */
    private static final int ROUTING_WORKERS = Math.max(
        2,
        Math.min(6, Runtime.getRuntime().availableProcessors() - 2)
    );
    /**
     * Static so that thread names keep rising when an executor is created again after a disarm.
     */
    private static final AtomicInteger ROUTING_WORKER_IDS = new AtomicInteger();

    /**
     * server is set when startup begins, prepared once both plan bindings succeed and bound only
     * in bindIfV4. serverStopped clears all three.
     */
    private MinecraftServer server;
    private Prepared prepared;
    private Bound bound;
    /**
     * The third constructor argument selects access order, so iteration starts at the least
     * recently read or written cell. Each get in poll moves that cell to the end, which lets
     * trimCompletedRoutingCells drop stale cells first.
     */
    private final LinkedHashMap<Long, CompletableFuture<DtcV4TerrainView.PreparedRoutingCell>>
        preparedRoutingCells = new LinkedHashMap<>(128, 0.75F, true);
    /**
     * Created lazily by routingPreparationExecutor() and detached and shut down by
     * disarmPreparedRouting. routingPreparationOpen turns true in bindIfV4 and false on disarm.
     */
    private ThreadPoolExecutor routingPreparationExecutor;
    private boolean routingPreparationOpen;
    /**
     * Process-wide timing counters shared by every lifecycle instance. They feed only the profile
     * log in recordRoutingCellTiming.
     */
    private static final AtomicLong ROUTING_CELLS_PREPARED = new AtomicLong();
    private static final AtomicLong ROUTING_CELL_NANOS = new AtomicLong();
    private static final AtomicLong ROUTING_CELL_MAX_NANOS = new AtomicLong();

    /**
     * Reads the Overworld stem from the registry rather than from a loaded level, so it works
     * before any ServerLevel exists.
     */
    public static boolean configuredOverworldRequiresCityPlan(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        return requiresCityPlan(configuredOverworldStem(server).generator());
    }

    public static boolean requiresCityPlan(ChunkGenerator generator) {
        Objects.requireNonNull(generator, "chunk generator");
        // True only for the V4 generator type that itself reports a plan requirement. Any other
        // generator gives false.
        return generator instanceof DtcV4ChunkGenerator dtc && dtc.requiresCityPlan();
    }

    public synchronized void serverAboutToStart(MinecraftServer server) {
        // The fresh-world profile matters only when no snapshot exists yet. A persisted snapshot
        // carries its own terrain profile.
        serverAboutToStart(server, CapitalTerrainProfileV4.FRESH_WORLD);
    }

    public synchronized void serverAboutToStart(
        MinecraftServer server,
        CapitalTerrainProfileV4 profile
    ) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(profile, "fresh-world terrain profile");
        // Startup is refused unless the registry's Overworld needs a plan, and refused again while
        // a server or binding is active, so only one lifecycle runs per instance.
        if (!configuredOverworldRequiresCityPlan(server)) {
            throw new IllegalStateException(
                "V4 lifecycle cannot start unless the configured Overworld requires a Cities plan"
            );
        }
        if (this.server != null || bound != null) {
            throw new IllegalStateException("V4 city-terrain lifecycle is already active");
        }

        this.server = server;
        // An uninitialized Overworld counts as a fresh world. Only then may a missing snapshot be
        // created here.
        boolean freshWorld = !server.getWorldData().overworldData().isInitialized();
        LevelStem stem = configuredOverworldStem(server);
        DtcV4ChunkGenerator generator = (DtcV4ChunkGenerator) stem.generator();
        // A seed override on the stem wins over the world-generation seed. The chosen seed must
        // later match the snapshot's regional plan.
        long worldSeed = Bruecke2.seedOverride(stem)
            .orElse(server.getWorldGenSettings().options().seed());
        String dimensionId = LevelStem.OVERWORLD.identifier().toString();
        // The biome room plan's canonical root hash is compared with the snapshot's macro layout
        // hash in requireCurrentWorld.
        DtcV4BiomeRoomPlan plan = generator.prepareCityPlanning(worldSeed);
        DtcV4MandatoryCapitalRoomSource source = new DtcV4MandatoryCapitalRoomSource(
            worldSeed,
            dimensionId,
            plan,
            generator::constructiveEnvironmentGroundY
        );

        AtomicDtcV4PlanSnapshotStore store = new AtomicDtcV4PlanSnapshotStore(server);
        // A one-element array lets the lambda record whether the snapshot was created here, which
        // decides the source reported in the profile log line.
        boolean[] publishedFresh = new boolean[] {false};
        // An existing snapshot is used as loaded. Without one, an initialized world throws, while
        // a fresh world samples natural terrain, plans the regional layout and per-role details,
        // publishes the snapshot and returns it.
        var snapshotHolder = store.load().orElseGet(() -> {
            if (!freshWorld) {
                throw new DtcV4PlanPersistenceException(
                    "Initialized V4 world is missing its authoritative plan snapshot: " + store.path()
                );
            }
            DtcV4NaturalTerrain terrain = preLevelNaturalTerrain(server, generator, worldSeed);
            MandatoryCapitalRegionsV4 published =
                new MandatoryCapitalRegionPlannerV4().planWithStableConstructiveHeights(
                    profile,
                    worldSeed,
                    dimensionId,
                    source,
                    terrain
                );
            DtcV4PlanSnapshotCodec.Snapshot publishedSnapshot =
                DtcV4PlanSnapshotCodec.Snapshot.allCapitals(
                    published,
                    planDetails(published, source)
                );
            store.publishNew(publishedSnapshot);
            publishedFresh[0] = true;
            return publishedSnapshot;
        });
        DtcV4PlanSnapshotCodec.Snapshot snapshot = snapshotHolder;
        // The checks here run for freshly published and loaded snapshots alike, so both are
        // matched against this seed, dimension and biome macro layout.
        requireCurrentWorld(snapshot, worldSeed, dimensionId, plan);
        var terrainProfile = snapshot.regionalPlan().terrainProfile();
        LOGGER.info(
            "DTC_V4_TERRAIN_PROFILE profile={} core_diameter={} town_frame={} gateway_inner={} plan_radius={} source={}",
            terrainProfile.id(),
            terrainProfile.nominalCoreDiameterBlocks(),
            terrainProfile.townFrameBlocks(),
            terrainProfile.gatewayInnerStartBlocks(),
            terrainProfile.planRadiusBlocks(),
            publishedFresh[0] ? "fresh_world" : "persisted_snapshot"
        );
        // Building Prepared validates the role map before anything is bound. The reservation
        // session is bound before the generator, so a generator failure clears the session.
        // this.prepared is assigned only after both bindings succeed.
        DtcV4CityTerrainPlan providerPlan = toProviderPlan(snapshot);
        Prepared prepared = new Prepared(
            generator,
            providerPlan,
            snapshot.regionalPlan(),
            snapshot.pinePlan(),
            snapshot.detailPlanSetKind(),
            snapshot.detailPlansByRole(),
            store.path()
        );
        DtcV4FeatureReservationSession.bind(
            this.server,
            generator,
            snapshot.regionalPlan(),
            snapshot.pinePlan(),
            snapshot.detailPlanSetKind(),
            snapshot.detailPlansByRole()
        );
        try {
            generator.bindCityPlan(providerPlan);
        } catch (Error | RuntimeException e) {
            DtcV4FeatureReservationSession.clear(this.server);
            throw e;
        }
        this.prepared = prepared;
    }

    /**
     * Plans one detail plan per biome role. The worker count is the smaller of the role count and
     * processors minus one (at least 1); with 3 roles and 8 processors that gives 3 workers.
     */
    static EnumMap<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> planDetails(
        MandatoryCapitalRegionsV4 regionalPlan,
        DtcV4MandatoryCapitalRoomSource source
    ) {
        MandatoryCapitalRegionsV4.BiomeRole[] roles =
            MandatoryCapitalRegionsV4.BiomeRole.values();
        int workers = Math.min(
            roles.length,
            Math.max(1, Runtime.getRuntime().availableProcessors() - 1)
        );
        // Roles are planned on a bounded pool; results come back in role-ordinal order.
        List<CapitalTerrainPlanV4> validated = inRoleOrder(
            roles,
            workers,
            "dtc-v4-detail-planner-",
            role -> new PineCapitalPlannerV4().plan(
                regionalPlan,
                role,
                source.constructivePlanningSurface()
            )
        );
        // The index-based fill relies on inRoleOrder returning result i for roles[i]. Every role
        // receives an entry.
        var details = new EnumMap<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4>(
            MandatoryCapitalRegionsV4.BiomeRole.class
        );
        for (int index = 0; index < roles.length; index++) {
            details.put(roles[index], validated.get(index));
        }
        return details;
    }

    /**
     * Maps each role to a result. It runs sequentially with one thread or at most one role, and
     * otherwise on a fixed pool of daemon threads. Results are collected in submission order, so
     * output index i always matches roles[i] whatever order tasks finish in. A null result throws
     * NullPointerException.
     */
    static <R, P> List<P> inRoleOrder(
        R[] roles,
        int threadCount,
        String threadNamePrefix,
        Function<R, P> plan
    ) {
        List<P> ordered = new ArrayList<>(roles.length);
        if (threadCount <= 1 || roles.length <= 1) {
            for (R role : roles) ordered.add(Objects.requireNonNull(plan.apply(role), "role result"));
            return ordered;
        }
        AtomicInteger ids = new AtomicInteger();
        ExecutorService executor = Executors.newFixedThreadPool(
            Math.min(threadCount, roles.length),
            task -> {
                // Thread names are the prefix plus a 1-based counter local to this call, for
                // example prefix followed by 1, 2 and 3.
                Thread thread = new Thread(task, threadNamePrefix + ids.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        );
        try {
            List<Future<P>> futures = new ArrayList<>(roles.length);
            for (R role : roles) {
                futures.add(executor.submit(() -> plan.apply(role)));
            }
            for (Future<P> future : futures) {
                try {
                    // future.get blocks in submission order. The first failure stops the
                    // gathering, and the finally block then interrupts any tasks still running.
                    ordered.add(Objects.requireNonNull(future.get(), "role result"));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(
                        "Interrupted while planning the V4 capital detail plans",
                        e
                    );
                } catch (ExecutionException e) {
                    // Unchecked causes are rethrown unchanged so callers see the planner's own
                    // exception. A checked cause is wrapped in IllegalStateException.
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException runtime) throw runtime;
                    if (cause instanceof Error error) throw error;
                    throw new IllegalStateException("V4 capital detail planner failed", cause);
                }
            }
        } finally {
            executor.shutdownNow();
        }
        return ordered;
    }

    /**
     * No ServerLevel exists yet, so the height range and noise RandomState are rebuilt from the
     * generator's noise settings and the world seed to sample natural terrain.
     */
    private static DtcV4NaturalTerrain preLevelNaturalTerrain(
        MinecraftServer server,
        DtcV4ChunkGenerator generator,
        long worldSeed
    ) {
        NoiseGeneratorSettings settings = generator.generatorSettings().value();
        LevelHeightAccessor heightAccessor = LevelHeightAccessor.create(
            settings.noiseSettings().minY(),
            settings.noiseSettings().height()
        );
        RandomState randomState = RandomState.create(
            server.registryAccess().lookupOrThrow(Registries.NOISE),
            worldSeed,
            settings
        );
        return generator.naturalTerrain(heightAccessor, randomState);
    }

    /**
     * Empty unless called for the active server after preparation. A new RandomState is built on
     * every call from the plan's seed, and the natural and mandatory planned terrain views come
     * from the same one.
     */
    public synchronized Optional<RoadCorridorInputs> preparedRoadCorridorInputs(
        MinecraftServer server
    ) {
        Objects.requireNonNull(server, "server");
        if (this.server != server || prepared == null) return Optional.empty();
        DtcV4ChunkGenerator generator = prepared.generator();
        long worldSeed = prepared.regionalPlan().worldSeed();
        NoiseGeneratorSettings settings = generator.generatorSettings().value();
        LevelHeightAccessor heightAccessor =
            LevelHeightAccessor.create(
                settings.noiseSettings().minY(),
                settings.noiseSettings().height()
            );
        RandomState randomState = RandomState.create(
            server.registryAccess().lookupOrThrow(Registries.NOISE),
            worldSeed,
            settings
        );
        return Optional.of(
            new RoadCorridorInputs(
                generator,
                prepared.providerPlan(),
                prepared.regionalPlan(),
                generator.naturalTerrain(heightAccessor, randomState),
                generator.mandatoryPlannedTerrain(heightAccessor, randomState)
            )
        );
    }

    /**
     * Present only for the active server and only when the snapshot holds the all-capitals detail
     * set. Any other set kind gives empty.
     */
    public synchronized Optional<PreparedCapitalPlans> preparedCapitalPlans(
        MinecraftServer server
    ) {
        Objects.requireNonNull(server, "server");
        return this.server == server
            && prepared != null
            && prepared.detailPlanSetKind()
            == DtcV4PlanSnapshotCodec.DetailPlanSetKind.ALL_CAPITALS
            ? Optional.of(new PreparedCapitalPlans(
                prepared.regionalPlan(),
                prepared.detailPlansByRole()
            ))
            : Optional.empty();
    }

    /**
     * Providers may be bound only after preparation and before bindIfV4. Once the level is bound
     * this throws. bindIfV4 demands a regional provider, so that provider must be attached before
     * the level is constructed.
     */
    public synchronized void bindRoadCorridorProvider(
        MinecraftServer server,
        DtcV4RoadCorridorContract.Provider provider
    ) {
        if (this.server != Objects.requireNonNull(server, "server")
            || prepared == null
            || bound != null) {
            throw new IllegalStateException("Road corridor provider has no exact prepared V4 generator");
        }
        prepared.generator().bindRoadCorridorProvider(
            Objects.requireNonNull(provider, "road corridor provider")
        );
    }

    public synchronized void bindRegionalCityPlanProvider(
        MinecraftServer server,
        DtcV4ChunkGenerator.RegionalCityPlanProvider provider
    ) {
        if (this.server != Objects.requireNonNull(server, "server")
            || prepared == null
            || bound != null) {
            throw new IllegalStateException("Regional Cities provider has no exact prepared V4 generator");
        }
        prepared.generator().bindRegionalCityPlanProvider(
            Objects.requireNonNull(provider, "regional Cities provider")
        );
    }

    /**
     * Throws rather than returning a default when no plan is prepared for this exact server.
     */
    public synchronized long preparedWorldSeed(MinecraftServer server) {
        if (this.server != Objects.requireNonNull(server, "server") || prepared == null) {
            throw new IllegalStateException("No V4 terrain plan is prepared for this server");
        }
        return prepared.regionalPlan().worldSeed();
    }

    /**
     * Returns false only for a non-V4 or plan-free generator while no lifecycle is active. A
     * plan-free generator during an active lifecycle throws. Calling it again with the same level
     * and generator returns true without rebinding.
     */
    public synchronized boolean bindIfV4(ServerLevel level) {
        Objects.requireNonNull(level, "level");
        if (!(level.getChunkSource().getGenerator() instanceof DtcV4ChunkGenerator generator)
            || !generator.requiresCityPlan()) {
            if (server != null) {
                throw new IllegalStateException("Plan-required V4 Overworld was replaced before level load");
            }
            return false;
        }
        if (server == null || level.getServer() != server) {
            throw new IllegalStateException("V4 Overworld load does not belong to the active Cities server");
        }
        if (bound != null) {
            // A second, different level or generator cannot replace the binding, so this throws
            // instead of overwriting it.
            if (bound.level() != level || bound.generator() != generator) {
                throw new IllegalStateException("A different V4 Overworld is already bound");
            }
            return true;
        }
        Prepared prepared = this.prepared;
        if (prepared == null) {
            throw new IllegalStateException("V4 Cities plan was not prepared before Overworld construction");
        }
        // Identity checks: the level must use the very generator instance prepared earlier, and
        // that generator must still hold the exact provider plan object built at startup.
        if (prepared.generator() != generator) {
            throw new IllegalStateException("Constructed V4 Overworld does not use the pre-bound generator instance");
        }
        if (generator.boundCityPlan().orElseThrow(() ->
            new IllegalStateException("Pre-bound V4 generator lost its Cities plan")) != prepared.providerPlan()) {
            throw new IllegalStateException("Constructed V4 Overworld does not retain the authoritative Cities plan");
        }
        if (!generator.hasRegionalCityPlanProvider()) {
            throw new IllegalStateException(
                "Constructed V4 Overworld has no early additional-city terrain provider"
            );
        }
        // Bound copies the prepared plans and revalidates the role map, so a binding is only
        // created from consistent state.
        bound = new Bound(
            level,
            generator,
            prepared.regionalPlan(),
            prepared.pinePlan(),
            prepared.detailPlanSetKind(),
            prepared.detailPlansByRole(),
            prepared.snapshotPath()
        );
        // Routing-cell preparation opens only once the Overworld is bound.
        routingPreparationOpen = true;
        return true;
    }

    /**
     * The view keeps only the level and generator. Each of its methods goes back through
     * requireExactBound, so a view that outlives its binding throws instead of reading stale
     * plans.
     */
    public synchronized Optional<DtcV4TerrainView> viewIfBound(ServerLevel level) {
        Bound exact = exactBound(level, null);
        return exact == null
            ? Optional.empty()
            : Optional.of(new ExactBoundTerrainView(this, level, exact.generator()));
    }

    /**
     * Returns empty when unbound, when an argument is null or when no gateway matches. The
     * capability captures the requirement and root hash, and its check reruns
     * requireExactGatewayCapability, so later use fails if the binding or plan has changed.
     */
    public synchronized Optional<DtcV4GatewayRoadWriteCapability> gatewayRoadWriteCapabilityIfBound(
        ServerLevel level,
        String gatewayId,
        MandatoryCapitalRegionsV4.Direction direction
    ) {
        Bound exact = exactBound(level, null);
        if (exact == null || gatewayId == null || direction == null) return Optional.empty();
        Optional<MandatoryCapitalRegionsV4.GatewayRequirement> current =
            findGateway(exact.regionalPlan(), gatewayId, direction);
        if (current.isEmpty()) return Optional.empty();
        String rootSha256 = exact.regionalPlan().canonicalRootSha256();
        MandatoryCapitalRegionsV4.GatewayRequirement requirement = current.orElseThrow();
        return Optional.of(DtcV4GatewayRoadWriteCapability.create(
            requirement,
            rootSha256,
            () -> requireExactGatewayCapability(
                level,
                exact.generator(),
                gatewayId,
                direction,
                requirement,
                rootSha256
            )
        ));
    }

    /**
     * Identity comparison of the server, not equals. A null server always fails here because a
     * bound lifecycle always has a server.
     */
    public synchronized Bound requireBound(MinecraftServer server) {
        if (this.server != server || bound == null) {
            throw new IllegalStateException("No V4 city-terrain plan is bound for this server");
        }
        return bound;
    }

    public synchronized boolean isBound(MinecraftServer server) {
        return this.server == server && bound != null;
    }

    /**
     * A no-op when nothing is active. Routing must already be disarmed, meaning closed, executor
     * detached and cache empty, otherwise this throws before touching any state. The finally block
     * clears the fields even if clearing the reservation session throws.
     */
    public synchronized void serverStopped(MinecraftServer server) {
        if (this.server == null) return;
        if (this.server != server) {
            throw new IllegalStateException("Cannot stop another server's V4 lifecycle");
        }
        if (routingPreparationOpen || routingPreparationExecutor != null || !preparedRoutingCells.isEmpty()) {
            throw new IllegalStateException(
                "V4 routing preparation must be disarmed before closing its city plan"
            );
        }
        try {
            DtcV4FeatureReservationSession.clear(server);
        } finally {
            bound = null;
            prepared = null;
            this.server = null;
        }
    }

    /**
     * Returns null on any mismatch: level identity, server, the level's live generator, an
     * optionally given generator (null skips that check), seed, dimension id string, and whether
     * prepared and bound still share the generator and provider plan instance.
     */
    private synchronized Bound exactBound(ServerLevel level, DtcV4ChunkGenerator generator) {
        Bound exact = bound;
        Prepared preparedExact = prepared;
        if (level == null
            || server == null
            || exact == null
            || preparedExact == null
            || level != exact.level()
            || level.getServer() != server
            || level.getChunkSource().getGenerator() != exact.generator()
            || (generator != null && generator != exact.generator())
            || level.getSeed() != exact.regionalPlan().worldSeed()
            || !level.dimension().identifier().toString().equals(exact.regionalPlan().dimensionId())
            || preparedExact.generator() != exact.generator()
            || exact.generator().boundCityPlan().orElse(null) != preparedExact.providerPlan()) {
            return null;
        }
        return exact;
    }

    private synchronized Bound requireExactBound(
        ServerLevel level,
        DtcV4ChunkGenerator generator
    ) {
        Bound exact = exactBound(level, generator);
        if (exact == null) {
            throw new IllegalStateException(
                "V4 terrain view is no longer bound to its exact server level and generator"
            );
        }
        return exact;
    }

    /**
     * Server thread only. It checks the binding and open state but schedules nothing; work is
     * queued on the request's first poll.
     */
    private synchronized DtcV4TerrainView.PreparedRoutingRequest requestPreparedRoutingCell(
        ServerLevel level,
        DtcV4ChunkGenerator generator,
        int blockX,
        int blockZ
    ) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Routing-cell requests require the server thread");
        }
        Bound exact = requireExactBound(level, generator);
        if (!routingPreparationOpen) {
            throw new IllegalStateException("V4 routing-cell preparation is disarmed");
        }
        return new ExactBoundPreparedRoutingRequest(this, exact, blockX, blockZ);
    }

    /**
     * Resolves the request's future on its first successful poll and reuses it afterwards.
     * Requests for the same cell share one cached future. A stale binding or a closed gate throws
     * instead of returning data.
     */
    private synchronized DtcV4TerrainView.PreparedRoutingCell pollPreparedRoutingCell(
        ExactBoundPreparedRoutingRequest request
    ) {
        Bound exact = request.bound;
        if (!exact.level().getServer().isSameThread()) {
            throw new IllegalStateException("Routing-cell polling requires the server thread");
        }
        if (!routingPreparationOpen || requireExactBound(exact.level(), exact.generator()) != exact) {
            throw new IllegalStateException("V4 routing-cell request has a stale world binding");
        }
        CompletableFuture<DtcV4TerrainView.PreparedRoutingCell> future = request.future;
        if (future == null) {
            // Same packing as coordinateKey: x in the high 32 bits and z masked into the low 32.
            // For x=1, z=-1 the key is 0x1_FFFFFFFF.
            long key = ((long) request.blockX << 32) ^ (request.blockZ & 0xFFFF_FFFFL);
            future = preparedRoutingCells.get(key);
            if (future == null) {
                trimCompletedRoutingCells();
                // If trimming leaves the map at its cap, the result is pending and request.future
                // stays null, so the next poll retries the lookup.
                if (preparedRoutingCells.size() >= MAX_PREPARED_ROUTING_CELLS) {
                    return DtcV4TerrainView.PreparedRoutingCell.pending();
                }
                future = new CompletableFuture<>();
                // The planned terrain is built here on the server thread, under the lock and from
                // the level's RandomState. The worker receives only this terrain object and the
                // coordinates.
                DtcV4PlannedTerrain terrain = exact.generator().plannedTerrain(
                    LevelHeightAccessor.create(
                        exact.level().getMinY(),
                        exact.level().getHeight()
                    ),
                    exact.level().getChunkSource().randomState()
                );
                // The future is cached before execute. On a saturated queue, remove(key, future)
                // drops only this exact entry and the poll reports pending, so a later poll can
                // queue the cell again. On any other failure the future is completed exceptionally
                // and stays cached, so later polls for the cell rethrow it.
                preparedRoutingCells.put(key, future);
                CompletableFuture<DtcV4TerrainView.PreparedRoutingCell> queued = future;
                try {
                    routingPreparationExecutor().execute(() ->
                        prepareRoutingCell(exact, terrain, request.blockX, request.blockZ, queued));
                } catch (RejectedExecutionException saturated) {
                    preparedRoutingCells.remove(key, future);
                    return DtcV4TerrainView.PreparedRoutingCell.pending();
                } catch (Error | RuntimeException e) {
                    future.completeExceptionally(e);
                    throw e;
                }
            }
            request.future = future;
        }
        try {
            // getNow never blocks. A failed preparation arrives as CompletionException, and its
            // unchecked cause is rethrown unwrapped.
            DtcV4TerrainView.PreparedRoutingCell now = future.getNow(null);
            return now == null ? DtcV4TerrainView.PreparedRoutingCell.pending() : now;
        } catch (CompletionException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            if (e.getCause() instanceof Error error) throw error;
            throw e;
        }
    }

    /**
     * Called only from the synchronized poll path. Core and maximum sizes are equal, so the pool
     * never grows beyond ROUTING_WORKERS. AbortPolicy makes a full queue throw, and core-thread
     * timeout lets idle workers exit after 30 seconds.
     */
    private ThreadPoolExecutor routingPreparationExecutor() {
        if (routingPreparationExecutor == null) {
            routingPreparationExecutor = new ThreadPoolExecutor(
                ROUTING_WORKERS,
                ROUTING_WORKERS,
                30L,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(MAX_QUEUED_ROUTING_CELLS),
                task -> {
                    Thread thread = new Thread(
                        task,
                        "dtc-v4-routing-prepare-" + ROUTING_WORKER_IDS.incrementAndGet()
                    );
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy()
            );
            routingPreparationExecutor.allowCoreThreadTimeOut(true);
        }
        return routingPreparationExecutor;
    }

    /**
     * Runs on a worker thread. Only the surface sampling is timed. Ground Y is the first free Y
     * above the ocean floor minus one. Any Throwable, including the binding check below, ends up
     * in the future instead of on the worker.
     */
    private void prepareRoutingCell(
        Bound exact,
        DtcV4PlannedTerrain terrain,
        int blockX,
        int blockZ,
        CompletableFuture<DtcV4TerrainView.PreparedRoutingCell> future
    ) {
        try {
            long started = System.nanoTime();
            DtcV4PlannedTerrain.PreparedSurface surface = terrain.sampleSurfaceWithReservation(blockX, blockZ);
            recordRoutingCellTiming(System.nanoTime() - started);
            var prepared = DtcV4TerrainView.PreparedRoutingCell.ready(
                new DtcV4TerrainView.PlannedSurface(
                    surface.surface().oceanFloorFreeY() - 1,
                    classifyPlannedSurface(surface.surface())
                ),
                surface.cityReserved()
            );
            // Before completing, the worker checks under the lock that the same server and binding
            // are still current and preparation is open. A cell finished after a disarm or rebind
            // is completed exceptionally, not delivered.
            synchronized (this) {
                if (server != exact.level().getServer()
                    || bound != exact
                    || !routingPreparationOpen) {
                    throw new IllegalStateException("V4 routing-cell preparation completed after world disarm");
                }
            }
            future.complete(prepared);
        } catch (Throwable failure) {
            future.completeExceptionally(failure);
        }
    }

    /**
     * Logs on the first cell and every 1000th. mean_us is total nanoseconds divided by count, then
     * by 1000: 2000 cells totalling 4,000,000,000 ns log mean_us=2000. max_ms is the largest
     * single sample in whole milliseconds.
     */
    private static void recordRoutingCellTiming(long nanos) {
        long count = ROUTING_CELLS_PREPARED.incrementAndGet();
        long total = ROUTING_CELL_NANOS.addAndGet(nanos);
        ROUTING_CELL_MAX_NANOS.accumulateAndGet(nanos, Math::max);
        if (count == 1 || count % 1000 == 0) {
            LOGGER.info(
                "DTC_V4_ROUTING_CELL_PROFILE prepared={} mean_us={} max_ms={} workers={}",
                count,
                total / count / 1000,
                ROUTING_CELL_MAX_NANOS.get() / 1_000_000,
                ROUTING_WORKERS
            );
        }
    }

    /**
     * Walks from the least recently used end and removes only completed futures, stopping once the
     * map is below the cap. Pending futures are never evicted, so the map can stay at the cap when
     * all cached cells are still running.
     */
    private void trimCompletedRoutingCells() {
        var iterator = preparedRoutingCells.entrySet().iterator();
        while (preparedRoutingCells.size() >= MAX_PREPARED_ROUTING_CELLS
            && iterator.hasNext()) {
            if (iterator.next().getValue().isDone()) iterator.remove();
        }
    }

    /**
     * A no-op when nothing is active. Under the lock it closes the gate, detaches the executor,
     * fails every cached future and empties the cache, which is the state serverStopped requires.
     * The wait for workers happens outside the lock because workers synchronize on this before
     * completing, and holding the lock would stall them for the whole timeout.
     */
    public void disarmPreparedRouting(MinecraftServer server) {
        ThreadPoolExecutor executor;
        synchronized (this) {
            if (this.server == null) return;
            if (this.server != Objects.requireNonNull(server, "server")) {
                throw new IllegalStateException("Cannot disarm another server's V4 routing work");
            }
            routingPreparationOpen = false;
            executor = routingPreparationExecutor;
            routingPreparationExecutor = null;
            preparedRoutingCells.values().forEach(future ->
                future.completeExceptionally(new IllegalStateException("V4 routing-cell world binding closed"))
            );
            preparedRoutingCells.clear();
        }
        if (executor != null) {
            executor.shutdownNow();
            try {
                // Throws if workers are still running after 5 seconds. The lifecycle fields are
                // already cleared by then, so serverStopped can still proceed.
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("V4 routing preparation did not stop before world cleanup");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while disarming V4 routing preparation", e);
            }
        }
    }

    /**
     * Samples synchronously on the caller's thread under the lock, using the level itself as the
     * height accessor. Returns the top ground block, one below the OCEAN_FLOOR_WG base height.
     */
    private synchronized int plannedGroundY(
        ServerLevel level,
        DtcV4ChunkGenerator generator,
        int blockX,
        int blockZ
    ) {
        Bound exact = requireExactBound(level, generator);
        DtcV4PlannedTerrain terrain = exact.generator().plannedTerrain(
            level,
            level.getChunkSource().randomState()
        );
        return terrain.baseHeight(blockX, blockZ, Heightmap.Types.OCEAN_FLOOR_WG) - 1;
    }

    /**
     * Never schedules work. It returns ready only if the planned terrain already holds a prepared
     * surface for the cell, and pending otherwise.
     */
    private synchronized DtcV4TerrainView.PreparedRoutingCell peekPreparedRoutingCell(
        ServerLevel level,
        DtcV4ChunkGenerator generator,
        int blockX,
        int blockZ
    ) {
        Bound exact = requireExactBound(level, generator);
        return exact.generator().plannedTerrain(level, level.getChunkSource().randomState())
            .peekPreparedSurface(blockX, blockZ)
            .map(surface -> DtcV4TerrainView.PreparedRoutingCell.ready(
                new DtcV4TerrainView.PlannedSurface(
                    surface.surface().oceanFloorFreeY() - 1,
                    classifyPlannedSurface(surface.surface())
                ),
                surface.cityReserved()
            ))
            .orElseGet(DtcV4TerrainView.PreparedRoutingCell::pending);
    }

    /**
     * Synchronous counterpart of the routing-cell path. It samples the surface immediately and
     * classifies it with the same rules the workers use.
     */
    private synchronized DtcV4TerrainView.PlannedSurface plannedSurface(
        ServerLevel level,
        DtcV4ChunkGenerator generator,
        int blockX,
        int blockZ
    ) {
        Bound exact = requireExactBound(level, generator);
        var surface = exact.generator().plannedTerrain(
            level,
            level.getChunkSource().randomState()
        ).sampleSurface(blockX, blockZ);
        int groundY = surface.oceanFloorFreeY() - 1;
        return new DtcV4TerrainView.PlannedSurface(groundY, classifyPlannedSurface(surface));
    }

    /**
     * Returns empty when departureY lies outside the level's height range. waterFloorY takes the
     * higher of the terrain top and the block below the first free world-surface Y, so standing
     * water raises it above the ground.
     */
    private synchronized Optional<DtcV4TerrainView.PlannedEngineeringColumn> plannedEngineeringColumn(
        ServerLevel level,
        DtcV4ChunkGenerator generator,
        int blockX,
        int blockZ,
        int departureY
    ) {
        Bound exact = requireExactBound(level, generator);
        if (departureY < level.getMinY() || departureY >= level.getMaxY()) return Optional.empty();
        DtcV4PlannedTerrain.ColumnSample sample = exact.generator()
            .plannedTerrain(level, level.getChunkSource().randomState())
            .sampleColumn(blockX, blockZ);
        NoiseColumn column = sample.column();
        int terrainSurfaceY = sample.oceanFloorFreeY() - 1;
        int waterFloorY = Math.max(
            terrainSurfaceY,
            sample.worldSurfaceFreeY() - 1
        );
        DtcV4TerrainView.SurfaceKind surfaceKind = classifyPlannedSurface(
            column,
            terrainSurfaceY,
            sample.worldSurfaceFreeY()
        );
        BlockState floor = column.getBlock(terrainSurfaceY);
        // Support means the top terrain block is neither air nor fluid and has a full collision
        // cube.
        boolean supported = !floor.isAir()
            && floor.getFluidState().isEmpty()
            && floor.isCollisionShapeFullBlock(
                EmptyBlockGetter.INSTANCE,
                BlockPos.ZERO
            );
        // The departure must be supported and above the surface, and every block strictly between
        // surface and departure must be air or water. Lava, other fluids or solids in between make
        // it false.
        boolean departureClear = supported && departureY > terrainSurfaceY;
        for (int y = terrainSurfaceY + 1; departureClear && y < departureY; y++) {
            BlockState state = column.getBlock(y);
            FluidState fluid = state.getFluidState();
            departureClear = state.isAir()
                || (!fluid.isEmpty()
                && (fluid.getType().isSame(Fluids.WATER)
                || fluid.getType().isSame(Fluids.FLOWING_WATER)));
        }
        int headroomTop = Math.addExact(departureY, ROAD_TUNNEL_CLEAR_HEIGHT_BLOCKS);
        int shellMinY = Math.subtractExact(departureY, ROAD_TUNNEL_SHELL_BLOCKS);
        int shellMaxY = Math.addExact(headroomTop, ROAD_TUNNEL_SHELL_BLOCKS);
        // The shell counts as loaded only if it fits inside the level's height range. Otherwise
        // the fluid scan is skipped and water and lava stay false.
        boolean shellLoaded = shellMinY >= level.getMinY() && shellMaxY < level.getMaxY();
        boolean water = false;
        boolean lava = false;
        if (shellLoaded) {
            // The scan reaches up to the water floor when that lies above the shell. With shell 63
            // to 71 and water up to Y 75, Y 63 to 75 is checked. An unknown fluid sets both flags.
            int scanMaxY = Math.max(shellMaxY, waterFloorY);
            for (int y = shellMinY; y <= scanMaxY; y++) {
                FluidState fluid = column.getBlock(y).getFluidState();
                switch (classifyPlannedFluid(fluid)) {
                    case WATER -> water = true;
                    case LAVA -> lava = true;
                    case OTHER -> {
                        water = true;
                        lava = true;
                    }
                    case NONE -> {
                    }
                }
            }
        }
        // Solid cover above the shell, clamped to zero. Surface 80 with departure 64 gives shell
        // top 71 and 9 cover blocks.
        int coverBlocks = Math.max(0, Math.subtractExact(terrainSurfaceY, shellMaxY));
        return Optional.of(new DtcV4TerrainView.PlannedEngineeringColumn(
            departureY,
            terrainSurfaceY,
            waterFloorY,
            surfaceKind,
            supported,
            departureClear,
            coverBlocks,
            shellLoaded,
            water,
            lava
        ));
    }

    /**
     * Covers the half-open range from minY up to maxY of 1 to 256 blocks inside the level, and
     * returns empty otherwise. The height is computed in long so a wide int range cannot overflow
     * before the check.
     */
    private synchronized Optional<DtcV4TerrainView.PlannedVerticalColumn> plannedVerticalColumn(
        ServerLevel level,
        DtcV4ChunkGenerator generator,
        int blockX,
        int blockZ,
        int minY,
        int maxY
    ) {
        Bound exact = requireExactBound(level, generator);
        long height = (long) maxY - minY;
        if (height < 1L
            || height > 256L
            || minY < level.getMinY()
            || maxY > level.getMaxY()) {
            return Optional.empty();
        }
        NoiseColumn column = exact.generator().plannedTerrain(level, level.getChunkSource().randomState())
            .sampleColumn(blockX, blockZ)
            .column();
        List<DtcV4TerrainView.PlannedVerticalCell> cells =
            new ArrayList<>(Math.toIntExact(height));
        for (int y = minY; y < maxY; y++) {
            BlockState state = column.getBlock(y);
            FluidState fluid = state.getFluidState();
            boolean dynamicShape = state.getBlock().hasDynamicShape();
            boolean fullBlock = state.isCollisionShapeFullBlock(
                EmptyBlockGetter.INSTANCE,
                BlockPos.ZERO
            );
            boolean noShape = state.getCollisionShape(
                EmptyBlockGetter.INSTANCE,
                BlockPos.ZERO
            ).isEmpty();
            DtcV4TerrainView.PlannedFluid fluidKind = classifyPlannedFluid(fluid);
            // Collision precedence: dynamic shape first, then no shape, then full cube, else
            // partial.
            DtcV4TerrainView.PlannedCollision collision =
                dynamicShape ? DtcV4TerrainView.PlannedCollision.DYNAMIC
                    : noShape ? DtcV4TerrainView.PlannedCollision.NONE
                    : fullBlock
                    ? DtcV4TerrainView.PlannedCollision.FULL_CUBE
                    : DtcV4TerrainView.PlannedCollision.PARTIAL;
            DtcV4TerrainView.PlannedSubstrate substrate;
            // A bearing top needs a full collision cube whose up face is sturdy for full support.
            boolean upSupport = fullBlock
                && state.isFaceSturdy(
                    EmptyBlockGetter.INSTANCE,
                    BlockPos.ZERO,
                    Direction.UP,
                    SupportType.FULL
                );
            // Substrate precedence: falling blocks; then unsuitable for block entities, dynamic
            // shapes, leaves, lava or unknown fluid; then air for air or a shapeless water source
            // block; then bearing for a sturdy dry top; anything else, such as a waterlogged full
            // block, is solid.
            if (state.getBlock() instanceof FallingBlock) {
                substrate = DtcV4TerrainView.PlannedSubstrate.FALLING;
            } else if (state.hasBlockEntity()
                || dynamicShape
                || state.is(BlockTags.LEAVES)
                || fluidKind == DtcV4TerrainView.PlannedFluid.LAVA
                || fluidKind == DtcV4TerrainView.PlannedFluid.OTHER) {
                substrate = DtcV4TerrainView.PlannedSubstrate.UNSUITABLE;
            } else if (state.isAir() || (noShape
                && fluidKind == DtcV4TerrainView.PlannedFluid.WATER
                && state.getBlock() == Blocks.WATER)) {
                substrate = DtcV4TerrainView.PlannedSubstrate.AIR;
            } else if (upSupport && fluidKind == DtcV4TerrainView.PlannedFluid.NONE) {
                substrate = DtcV4TerrainView.PlannedSubstrate.BEARING;
            } else {
                substrate = DtcV4TerrainView.PlannedSubstrate.SOLID;
            }
            cells.add(new DtcV4TerrainView.PlannedVerticalCell(
                y,
                canonicalBlockState(state),
                canonicalFluidState(fluid),
                substrate,
                fluidKind,
                collision,
                state.hasBlockEntity()
            ));
        }
        return Optional.of(new DtcV4TerrainView.PlannedVerticalColumn(
            minY,
            maxY,
            cells
        ));
    }

    /**
     * Both helpers require the type to be registered and throw otherwise, so every reported state
     * has a registry identifier.
     */
    private static String canonicalFluidState(FluidState state) {
        Identifier id = BuiltInRegistries.FLUID.getKey(state.getType());
        if (id == null) {
            throw new IllegalStateException("Planned fluid is not registered");
        }
        return canonicalState(id.toString(), state);
    }

    private static String canonicalBlockState(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (id == null) {
            throw new IllegalStateException("Planned block is not registered");
        }
        return canonicalState(id.toString(), state);
    }

    /**
     * Writes the id followed by the properties sorted by name in brackets, for example
     * minecraft:oak_log[axis=y]. A state without properties gives the bare id, so equal states
     * always give equal strings.
     */
    private static String canonicalState(
        String id,
        StateHolder<?, ?> holder
    ) {
        StringBuilder builder = new StringBuilder(id);
        var properties = holder.getValues()
            .sorted(Comparator.comparing(value -> value.property().getName()))
            .toList();
        for (int i = 0; i < properties.size(); i++) {
            Property.Value<?> value = properties.get(i);
            builder.append(i == 0 ? '[' : ',')
                .append(value.property().getName())
                .append('=')
                .append(value.valueName());
        }
        if (!properties.isEmpty()) builder.append(']');
        return builder.toString();
    }

    /**
     * Classifies from the sample's surface fluid first. Only a fluid-free surface is split by dry
     * full support into passable or unsupported.
     */
    static DtcV4TerrainView.SurfaceKind classifyPlannedSurface(
        DtcV4PlannedTerrain.SurfaceSample sample
    ) {
        return switch (sample.surfaceFluid()) {
            case OTHER -> DtcV4TerrainView.SurfaceKind.OTHER_FLUID;
            case WATER -> DtcV4TerrainView.SurfaceKind.SURFACE_WATER;
            case LAVA -> DtcV4TerrainView.SurfaceKind.SURFACE_LAVA;
            case NONE -> sample.dryFullSupport()
                ? DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                : DtcV4TerrainView.SurfaceKind.UNSUPPORTED_SURFACE;
        };
    }

    /**
     * Scans the blocks strictly between the terrain top and the first free world Y. An unknown
     * fluid, or water and lava together, gives OTHER_FLUID. Only with no fluid does the terrain
     * top's solidity decide between passable and unsupported.
     */
    static DtcV4TerrainView.SurfaceKind classifyPlannedSurface(
        NoiseColumn column,
        int terrainSurfaceY,
        int worldFirstFreeY
    ) {
        Objects.requireNonNull(column, "planned noise column");
        boolean water = false;
        boolean lava = false;
        boolean other = false;
        for (int y = terrainSurfaceY + 1; y < worldFirstFreeY; y++) {
            FluidState fluid = column.getBlock(y).getFluidState();
            if (fluid.isEmpty()) continue;
            if (fluid.getType().isSame(Fluids.WATER)
                || fluid.getType().isSame(Fluids.FLOWING_WATER)) {
                water = true;
            } else if (fluid.getType().isSame(Fluids.LAVA)
                || fluid.getType().isSame(Fluids.FLOWING_LAVA)) {
                lava = true;
            } else {
                other = true;
            }
        }
        if (other || water && lava) return DtcV4TerrainView.SurfaceKind.OTHER_FLUID;
        if (water) return DtcV4TerrainView.SurfaceKind.SURFACE_WATER;
        if (lava) return DtcV4TerrainView.SurfaceKind.SURFACE_LAVA;
        BlockState supportState = column.getBlock(terrainSurfaceY);
        return !supportState.isAir()
            && supportState.getFluidState().isEmpty()
            && supportState.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
            ? DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
            : DtcV4TerrainView.SurfaceKind.UNSUPPORTED_SURFACE;
    }

    /**
     * Flowing and still variants map to the same kind. Any fluid other than water or lava becomes
     * OTHER.
     */
    static DtcV4TerrainView.PlannedFluid classifyPlannedFluid(FluidState fluid) {
        Objects.requireNonNull(fluid, "planned fluid state");
        if (fluid.isEmpty()) return DtcV4TerrainView.PlannedFluid.NONE;
        if (fluid.getType().isSame(Fluids.WATER)
            || fluid.getType().isSame(Fluids.FLOWING_WATER)) {
            return DtcV4TerrainView.PlannedFluid.WATER;
        }
        if (fluid.getType().isSame(Fluids.LAVA)
            || fluid.getType().isSame(Fluids.FLOWING_LAVA)) {
            return DtcV4TerrainView.PlannedFluid.LAVA;
        }
        return DtcV4TerrainView.PlannedFluid.OTHER;
    }

    /**
     * Fails if the plan's root hash changed, the gateway is gone, or its requirement no longer
     * equals the one captured when the capability was issued.
     */
    private synchronized void requireExactGatewayCapability(
        ServerLevel level,
        DtcV4ChunkGenerator generator,
        String gatewayId,
        MandatoryCapitalRegionsV4.Direction direction,
        MandatoryCapitalRegionsV4.GatewayRequirement expected,
        String expectedRootSha256
    ) {
        Bound exact = requireExactBound(level, generator);
        Optional<MandatoryCapitalRegionsV4.GatewayRequirement> current =
            findGateway(exact.regionalPlan(), gatewayId, direction);
        if (!expectedRootSha256.equals(exact.regionalPlan().canonicalRootSha256())
            || current.isEmpty()
            || !expected.equals(current.orElseThrow())) {
            throw new IllegalStateException(
                "V4 gateway Road capability is no longer bound to its exact plan"
            );
        }
    }

    /**
     * Matches anchors by stable id, then gateways by direction. If several match, the first in
     * anchor and gateway list order wins.
     */
    private static Optional<MandatoryCapitalRegionsV4.GatewayRequirement> findGateway(
        MandatoryCapitalRegionsV4 plan,
        String gatewayId,
        MandatoryCapitalRegionsV4.Direction direction
    ) {
        return plan.anchors().stream()
            .filter(anchor -> anchor.stableId().equals(gatewayId))
            .flatMap(anchor -> anchor.gateways().stream())
            .filter(gateway -> gateway.direction() == direction)
            .findFirst();
    }

    /**
     * Throws if the registry lacks the Overworld stem, which the requireNonNull callers above pass
     * through unchanged.
     */
    private static LevelStem configuredOverworldStem(MinecraftServer server) {
        return Objects.requireNonNull(server, "server").registryAccess()
            .lookupOrThrow(Registries.LEVEL_STEM)
            .getValueOrThrow(LevelStem.OVERWORLD);
    }

    /**
     * The snapshot must match seed, dimension id and biome macro layout hash. Each detail plan
     * must also be bound to the regional plan under its own role; any mismatch is a persistence
     * error.
     */
    private static void requireCurrentWorld(
        DtcV4PlanSnapshotCodec.Snapshot snapshot,
        long worldSeed,
        String dimensionId,
        DtcV4BiomeRoomPlan plan
    ) {
        MandatoryCapitalRegionsV4 regionalPlan = snapshot.regionalPlan();
        if (regionalPlan.worldSeed() != worldSeed
            || !regionalPlan.dimensionId().equals(dimensionId)
            || !regionalPlan.macroLayoutRootSha256().equals(plan.canonicalRootSha256())) {
            throw new DtcV4PlanPersistenceException(
                "Persisted V4 plan does not match this seed, dimension, or Biomes macro layout"
            );
        }
        snapshot.detailPlansByRole().forEach((role, detailPlan) ->
            detailPlan.requireBoundTo(regionalPlan, role));
    }

    static DtcV4CityTerrainPlan toProviderPlan(DtcV4PlanSnapshotCodec.Snapshot snapshot) {
        return toProviderPlan(snapshot, Optional.empty());
    }

    /**
     * Merges capital detail columns, and optional additional-city columns, into one provider plan.
     * When the additional plan is absent and all detail bounds are pairwise disjoint, columns are
     * simply appended; otherwise a coordinate-keyed map removes duplicates and throws on
     * conflicting target heights.
     */
    static DtcV4CityTerrainPlan toProviderPlan(
        DtcV4PlanSnapshotCodec.Snapshot snapshot,
        Optional<DtcV4AdditionalCityTerrainPlan> additionalCities
    ) {
        Objects.requireNonNull(snapshot, "V4 capital snapshot");
        Optional<DtcV4AdditionalCityTerrainPlan> validatedAdditional =
            Objects.requireNonNull(additionalCities, "V4 additional-city terrain plan");
        // Disjoint capital details cannot overlap, so their columns need no de-duplication map.
        List<DtcV4CityTerrainPlan.PlannedColumn> columns = validatedAdditional.isEmpty()
            && disjointDetailBounds(snapshot.detailPlansByRole())
                ? new ArrayList<>()
                : null;
        Map<Long, DtcV4CityTerrainPlan.PlannedColumn> columnMap =
            columns == null ? new HashMap<>() : null;
        // Roles are visited in ordinal order, which fixes the column order on the list path. Roles
        // absent from the snapshot are skipped.
        for (MandatoryCapitalRegionsV4.BiomeRole role
            : MandatoryCapitalRegionsV4.BiomeRole.values()) {
            CapitalTerrainPlanV4 detail = snapshot.detailPlansByRole().get(role);
            if (detail == null) continue;
            detail.forEachInfluencedColumn((x, z, y) -> {
                long key = coordinateKey(x, z);
                DtcV4CityTerrainPlan.PlannedColumn column =
                    new DtcV4CityTerrainPlan.PlannedColumn(x, z, y);
                if (columns != null) {
                    columns.add(column);
                } else {
                    DtcV4CityTerrainPlan.PlannedColumn existing = columnMap.putIfAbsent(key, column);
                    if (existing != null && existing.targetGroundY() != y) {
                        throw new CapitalTerrainPlanFormatException(
                            "Overlapping V4 capital details disagree at "
                                + x + "," + z + ": "
                                + existing.targetGroundY() + " != " + y
                        );
                    }
                }
            });
        }
        // An additional plan always forces the map path, since the list is built only without one,
        // so columnMap is non-null here. Its seed must equal the capital plan's, and shared
        // columns must agree on ground height.
        validatedAdditional.ifPresent(additional -> {
            if (additional.worldSeed() != snapshot.regionalPlan().worldSeed()) {
                throw new CapitalTerrainPlanFormatException(
                    "V4 additional-city terrain plan belongs to another world seed"
                );
            }
            for (DtcV4AdditionalCityTerrainPlan.PlannedColumn column
                : additional.plannedColumns()) {
                long key = coordinateKey(column.blockX(), column.blockZ());
                DtcV4CityTerrainPlan.PlannedColumn projected =
                    new DtcV4CityTerrainPlan.PlannedColumn(
                        column.blockX(),
                        column.blockZ(),
                        column.targetGroundY()
                    );
                DtcV4CityTerrainPlan.PlannedColumn existing = columnMap.putIfAbsent(key, projected);
                if (existing != null && existing.targetGroundY() != column.targetGroundY()) {
                    throw new CapitalTerrainPlanFormatException(
                        "V4 capital/additional-city terrain profiles disagree at "
                            + column.blockX() + "," + column.blockZ() + ": "
                            + existing.targetGroundY() + " != "
                            + column.targetGroundY()
                    );
                }
            }
        });
        List<DtcV4CityTerrainPlan.PlannedColumn> plannedColumns;
        // The list path keeps insertion order. The map path sorts by Z, then X, so output does not
        // depend on hash iteration order.
        if (columns != null) {
            plannedColumns = columns;
        } else {
            plannedColumns = new ArrayList<>(columnMap.values());
            plannedColumns.sort(Comparator.comparingInt(DtcV4CityTerrainPlan.PlannedColumn::blockZ)
                .thenComparingInt(DtcV4CityTerrainPlan.PlannedColumn::blockX));
        }
        MandatoryCapitalRegionsV4 regionalPlan = snapshot.regionalPlan();
        regionalPlan.terrainEnvironmentClearanceBlocks();
        List<DtcV4CityTerrainPlan.ReservedArea> reservedAreas = new ArrayList<>();
        // Each row span of each protection zone becomes a one-row rectangle from (minX, z) to
        // (maxX, z). Additional-city terrain reservations are appended after them in the same
        // form.
        for (MandatoryCapitalRegionsV4.ProtectionZone zone : regionalPlan.protectionZones()) {
            for (MandatoryCapitalRegionsV4.RowSpan span : zone.footprint().rowSpans()) {
                reservedAreas.add(new DtcV4CityTerrainPlan.ReservedArea(
                    span.minX(),
                    span.z(),
                    span.maxX(),
                    span.z()
                ));
            }
        }
        validatedAdditional.ifPresent(additional -> additional.terrainReservations().forEach(span ->
            reservedAreas.add(new DtcV4CityTerrainPlan.ReservedArea(
                span.minX(),
                span.z(),
                span.maxX(),
                span.z()
            ))
        ));
        return DtcV4CityTerrainPlan.of(
            regionalPlan.worldSeed(),
            plannedColumns,
            reservedAreas,
            regionalPlan.environmentContractRevision(),
            regionalPlan.environmentProfile(),
            regionalPlan.environmentSeamBlendBlocks(),
            regionalPlan.hydrologyClearanceBlocks(),
            regionalPlan.reliefClearanceBlocks(),
            regionalPlan.openBreakClearanceBlocks()
        );
    }

    /**
     * Inclusive bounding-box overlap test on every pair. Touching boxes count as overlapping: maxX
     * 10 against minX 10 returns false, which sends the merge to the map path.
     */
    private static boolean disjointDetailBounds(
        Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> detailPlans
    ) {
        List<CapitalTerrainPlanV4.Bounds> bounds = detailPlans.values().stream()
            .map(CapitalTerrainPlanV4::bounds)
            .toList();
        for (int i = 0; i < bounds.size(); i++) {
            CapitalTerrainPlanV4.Bounds left = bounds.get(i);
            for (int j = i + 1; j < bounds.size(); j++) {
                CapitalTerrainPlanV4.Bounds right = bounds.get(j);
                if (left.minX() <= right.maxX() && right.minX() <= left.maxX()
                    && left.minZ() <= right.maxZ() && right.minZ() <= left.maxZ()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Projects an additional-city terrain plan into a provider plan with its
     * exact authored profile, terrain reservations and structure reservations.
     */
    static DtcV4CityTerrainPlan toRegionalProviderPlan(DtcV4AdditionalCityTerrainPlan plan) {
        // Maps each column and span one to one without de-duplication or conflict checks, and
        // keeps structure reservations separate from terrain reservations.
        Objects.requireNonNull(plan, "V4 additional-city terrain plan");
        List<DtcV4CityTerrainPlan.PlannedColumn> columns = plan.plannedColumns()
            .stream()
            .map(column -> new DtcV4CityTerrainPlan.PlannedColumn(
                column.blockX(), column.blockZ(), column.targetGroundY()
            ))
            .toList();
        List<DtcV4CityTerrainPlan.ReservedArea> terrainReservations = plan.terrainReservations()
            .stream()
            .map(span -> new DtcV4CityTerrainPlan.ReservedArea(
                span.minX(), span.z(), span.maxX(), span.z()
            ))
            .toList();
        List<DtcV4CityTerrainPlan.ReservedArea> structureReservations = plan.structureReservations()
            .stream()
            .map(span -> new DtcV4CityTerrainPlan.ReservedArea(
                span.minX(), span.z(), span.maxX(), span.z()
            ))
            .toList();
        return DtcV4CityTerrainPlan.ofExactAuthoredProfile(
            plan.worldSeed(), columns, terrainReservations, structureReservations
        );
    }

    /**
     * x fills the high 32 bits. Masking z stops a negative z from sign-extending over those bits:
     * x=-1, z=2 gives 0xFFFFFFFF_00000002.
     */
    private static long coordinateKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFF_FFFFL);
    }

    /**
     * Inputs for planning road corridors. Every component is required non-null.
     */
    public record RoadCorridorInputs(
        DtcV4ChunkGenerator generator,
        DtcV4CityTerrainPlan providerPlan,
        MandatoryCapitalRegionsV4 regionalPlan,
        DtcV4NaturalTerrain naturalTerrain,
        DtcV4PlannedTerrain plannedTerrain
    ) {
        public RoadCorridorInputs {
            Objects.requireNonNull(generator, "generator");
            Objects.requireNonNull(providerPlan, "provider plan");
            Objects.requireNonNull(regionalPlan, "regional plan");
            Objects.requireNonNull(naturalTerrain, "natural terrain");
            Objects.requireNonNull(plannedTerrain, "planned terrain");
        }
    }

    /**
     * Binding created in bindIfV4. The compact constructor copies the role map into an
     * unmodifiable EnumMap, checks that each plan is bound to the regional plan under its role,
     * and requires the Pine plan to be the very object stored under PINE_FOREST, so that role must
     * be present.
     */
    public record Bound(
        ServerLevel level,
        DtcV4ChunkGenerator generator,
        MandatoryCapitalRegionsV4 regionalPlan,
        CapitalTerrainPlanV4 pinePlan,
        DtcV4PlanSnapshotCodec.DetailPlanSetKind detailPlanSetKind,
        Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> detailPlansByRole,
        Path snapshotPath
    ) {
        public Bound {
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(generator, "generator");
            Objects.requireNonNull(regionalPlan, "regional plan");
            Objects.requireNonNull(pinePlan, "Pine plan");
            Objects.requireNonNull(detailPlanSetKind, "detail-plan set kind");
            var roles = immutableRolePlans(detailPlansByRole);
            Objects.requireNonNull(snapshotPath, "snapshot path");
            roles.forEach((role, plan) -> plan.requireBoundTo(regionalPlan, role));
            if (roles.get(MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST) != pinePlan) {
                throw new IllegalArgumentException(
                    "Bound Pine compatibility plan differs from the role-indexed map"
                );
            }
            detailPlansByRole = roles;
        }

        /**
         * Throws, naming the set kind, when the snapshot holds no plan for the role, instead of
         * returning null.
         */
        public CapitalTerrainPlanV4 capitalPlan(
            MandatoryCapitalRegionsV4.BiomeRole role
        ) {
            CapitalTerrainPlanV4 plan = detailPlansByRole.get(Objects.requireNonNull(role, "biome role"));
            if (plan == null) {
                throw new IllegalStateException(
                    "Bound " + detailPlanSetKind + " snapshot has no plan for " + role
                );
            }
            return plan;
        }
    }

    /**
     * Delegates every query to the lifecycle's synchronized methods with its fixed level and
     * generator, so each call revalidates the exact binding.
     */
    private static final class ExactBoundTerrainView implements DtcV4TerrainView {
        private final DtcV4CityTerrainLifecycle lifecycle;
        private final ServerLevel level;
        private final DtcV4ChunkGenerator generator;

        private ExactBoundTerrainView(
            DtcV4CityTerrainLifecycle lifecycle,
            ServerLevel level,
            DtcV4ChunkGenerator generator
        ) {
            this.lifecycle = Objects.requireNonNull(lifecycle, "lifecycle");
            this.level = Objects.requireNonNull(level, "level");
            this.generator = Objects.requireNonNull(generator, "generator");
        }

        @Override
        public MandatoryCapitalRegionsV4 regionalPlan() {
            return lifecycle.requireExactBound(level, generator).regionalPlan();
        }

        @Override
        public CapitalTerrainPlanV4 pinePlan() {
            return lifecycle.requireExactBound(level, generator).pinePlan();
        }

        @Override
        public Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> detailPlansByRole() {
            return lifecycle.requireExactBound(level, generator).detailPlansByRole();
        }

        @Override
        public DtcV4PlanSnapshotCodec.DetailPlanSetKind detailPlanSetKind() {
            return lifecycle.requireExactBound(level, generator).detailPlanSetKind();
        }

        @Override
        public int plannedGroundY(int blockX, int blockZ) {
            return lifecycle.plannedGroundY(level, generator, blockX, blockZ);
        }

        @Override
        public PlannedSurface plannedSurface(int blockX, int blockZ) {
            return lifecycle.plannedSurface(level, generator, blockX, blockZ);
        }

        @Override
        public PreparedRoutingCell peekPreparedRoutingCell(int blockX, int blockZ) {
            return lifecycle.peekPreparedRoutingCell(level, generator, blockX, blockZ);
        }

        @Override
        public PreparedRoutingRequest requestPreparedRoutingCell(int blockX, int blockZ) {
            return lifecycle.requestPreparedRoutingCell(level, generator, blockX, blockZ);
        }

        /**
         * True because awaitUpTo can block on the worker's future for a caller-chosen time.
         */
        @Override
        public boolean supportsBoundedPreparedAwait() {
            return true;
        }

        @Override
        public Optional<PlannedEngineeringColumn> plannedEngineeringColumn(
            int blockX,
            int blockZ,
            int departureY
        ) {
            return lifecycle.plannedEngineeringColumn(level, generator, blockX, blockZ, departureY);
        }

        @Override
        public Optional<PlannedVerticalColumn> plannedVerticalColumn(
            int blockX,
            int blockZ,
            int minYInclusive,
            int maxYExclusive
        ) {
            return lifecycle.plannedVerticalColumn(
                level,
                generator,
                blockX,
                blockZ,
                minYInclusive,
                maxYExclusive
            );
        }
    }

    /**
     * Per-cell handle from requestPreparedRoutingCell. Its future is filled in by the first
     * successful poll and is read and written only on the server thread.
     */
    private static final class ExactBoundPreparedRoutingRequest
        implements DtcV4TerrainView.PreparedRoutingRequest {
        private final DtcV4CityTerrainLifecycle lifecycle;
        private final Bound bound;
        private final int blockX;
        private final int blockZ;
        private CompletableFuture<DtcV4TerrainView.PreparedRoutingCell> future;

        private ExactBoundPreparedRoutingRequest(
            DtcV4CityTerrainLifecycle lifecycle,
            Bound bound,
            int blockX,
            int blockZ
        ) {
            this.lifecycle = lifecycle;
            this.bound = bound;
            this.blockX = blockX;
            this.blockZ = blockZ;
        }

        @Override
        public DtcV4TerrainView.PreparedRoutingCell poll() {
            return lifecycle.pollPreparedRoutingCell(this);
        }

        /**
         * Returns at once when the cell is not pending, the timeout is not positive, or no future
         * is attached yet because the cache was full or the queue saturated. Otherwise it blocks
         * on the future outside the lifecycle lock, which lets the worker run its synchronized
         * binding check.
         */
        @Override
        public DtcV4TerrainView.PreparedRoutingCell awaitUpTo(long timeoutNanos) {
            DtcV4TerrainView.PreparedRoutingCell cell = lifecycle.pollPreparedRoutingCell(this);
            if (cell.status() != DtcV4TerrainView.PreparedRoutingStatus.PENDING
                || timeoutNanos <= 0L
                || future == null) {
                return cell;
            }
            try {
                // Timeout and interrupt return the earlier pending result, and interrupt also
                // restores the flag. A failed future falls through to the re-poll below.
                future.get(timeoutNanos, TimeUnit.NANOSECONDS);
            } catch (TimeoutException expected) {
                return cell;
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return cell;
            } catch (ExecutionException ignored) {
                // Re-polling surfaces the failure on the server thread.
            }
            return lifecycle.pollPreparedRoutingCell(this);
        }
    }

    /**
     * Startup state held between serverAboutToStart and bindIfV4. It applies the same role-map
     * checks as Bound and also carries the provider plan bound to the generator.
     */
    private record Prepared(
        DtcV4ChunkGenerator generator,
        DtcV4CityTerrainPlan providerPlan,
        MandatoryCapitalRegionsV4 regionalPlan,
        CapitalTerrainPlanV4 pinePlan,
        DtcV4PlanSnapshotCodec.DetailPlanSetKind detailPlanSetKind,
        Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> detailPlansByRole,
        Path snapshotPath
    ) {
        private Prepared {
            Objects.requireNonNull(generator, "generator");
            Objects.requireNonNull(providerPlan, "provider plan");
            Objects.requireNonNull(regionalPlan, "regional plan");
            Objects.requireNonNull(pinePlan, "Pine plan");
            Objects.requireNonNull(detailPlanSetKind, "detail-plan set kind");
            var roles = immutableRolePlans(detailPlansByRole);
            Objects.requireNonNull(snapshotPath, "snapshot path");
            roles.forEach((role, plan) -> plan.requireBoundTo(regionalPlan, role));
            if (roles.get(MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST) != pinePlan) {
                throw new IllegalArgumentException(
                    "Prepared Pine compatibility plan differs from the role-indexed map"
                );
            }
            detailPlansByRole = roles;
        }

        public CapitalTerrainPlanV4 capitalPlan(
            MandatoryCapitalRegionsV4.BiomeRole role
        ) {
            CapitalTerrainPlanV4 plan = detailPlansByRole.get(Objects.requireNonNull(role, "biome role"));
            if (plan == null) {
                throw new IllegalStateException(
                    "Prepared " + detailPlanSetKind + " snapshot has no plan for " + role
                );
            }
            return plan;
        }
    }

    /**
     * Copies into an EnumMap so iteration follows role ordinal order, then wraps it read-only.
     * Later changes to the argument map are not seen, and a null map or null key throws
     * NullPointerException.
     */
    private static Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> immutableRolePlans(
        Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> detailPlansByRole
    ) {
        var roles = new EnumMap<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4>(
            MandatoryCapitalRegionsV4.BiomeRole.class
        );
        roles.putAll(Objects.requireNonNull(detailPlansByRole, "detail plans by role"));
        return Collections.unmodifiableMap(roles);
    }

    /**
     * Carries Prepared's already read-only role map together with its regional plan, and adds no
     * checks of its own.
     */
    public record PreparedCapitalPlans(
        MandatoryCapitalRegionsV4 regionalPlan,
        Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> detailPlansByRole
    ) {}
}
