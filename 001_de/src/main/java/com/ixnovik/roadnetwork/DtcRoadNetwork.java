/*
 * Wires the road network mod into the loader. The constructor registers content, reads the
 * generation config and picks one of two exclusive modes: corridor network, which needs the cities
 * corridor API, or the legacy runtime planner. The chosen mode decides which lifecycle, chunk load
 * and tick listeners are added. The static generationEnabled flag then gates the public activation
 * and assembler binding entry points. Structure profile and template resources reload through two
 * listeners whose statuses are read as a pair under one lock, and a server stop revokes the
 * per-server state held by the runtime singletons.
 */
package com.ixnovik.roadnetwork;

import com.ixnovik.roadnetwork.construction.ConstructionEndBlocks;
import com.ixnovik.roadnetwork.corridor.CorridorFeatures;
import com.ixnovik.roadnetwork.corridor.CorridorLifecycle;
import com.ixnovik.roadnetwork.foreign.VerifiedReusableStructureTemplateSnapshot;
import com.ixnovik.roadnetwork.materialization.runtime.CurrentChunkStructureSafetyEvidenceProducer;
import com.ixnovik.roadnetwork.materialization.runtime.CurrentChunkStructureTargetRegistry;
import com.ixnovik.roadnetwork.materialization.runtime.CurrentRoadPlanRevisionAssembler;
import com.ixnovik.roadnetwork.materialization.runtime.CurrentRoadPlanRuntimeCoordinator;
import com.ixnovik.roadnetwork.materialization.runtime.DeferredCurrentChunkPendingAttachment;
import com.ixnovik.roadnetwork.materialization.runtime.ProductionCurrentRoadPlanRevisionAssembler;
import com.ixnovik.roadnetwork.materialization.runtime.RoadCurrentChunkLoadCallback;
import com.ixnovik.roadnetwork.materialization.runtime.RoadDeferredCurrentChunkQueue;
import com.ixnovik.roadnetwork.materialization.runtime.RoadRuntimePlanActivation;
import com.ixnovik.roadnetwork.materialization.runtime.RoadRuntimePlanBinding;
import com.ixnovik.roadnetwork.profile.VerifiedStructureProfileSnapshot;
import com.ixnovik.roadnetwork.profile.runtime.ReusableStructureTemplateReloadListener;
import com.ixnovik.roadnetwork.profile.runtime.StructureProfileReloadListener;
import com.ixnovik.roadnetwork.profile.runtime.StructureResourceSnapshotPairCompiler;
import com.ixnovik.roadnetwork.profile.runtime.StructureResourceSnapshotPairResult;
import com.ixnovik.roadnetwork.roadsign.RoadSignBlocks;
import com.ixnovik.roadnetwork.surface.RoadSurfaceBlocks;
import com.mojang.logging.LogUtils;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.fml.ModList;
import de.calsator.neofab.fml.common.Mod;
import de.calsator.neofab.fml.loading.FMLPaths;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.AddServerReloadListenersEvent;
import de.calsator.neofab.neoforge.event.level.ChunkEvent;
import de.calsator.neofab.neoforge.event.server.ServerAboutToStartEvent;
import de.calsator.neofab.neoforge.event.server.ServerStartedEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppingEvent;
import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;

import java.io.IOException;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

@Mod(DtcRoadNetwork.MOD_ID)
public final class DtcRoadNetwork {
    /**
     * Namespace for both reload listener identifiers and for every registry entry of the mod.
     */
    public static final String MOD_ID = "b7_roads";

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Written only in the constructor, and true only when the config enables generation and
     * corridor mode did not take over; the activation and binding methods below return empty or
     * false while it is false.
     */
    private static boolean generationEnabled;
    private static final Identifier PROFILE_RELOAD_ID = Identifier.fromNamespaceAndPath(MOD_ID,
            "structure_connection_profiles");
    private static final Identifier TEMPLATE_RELOAD_ID = Identifier.fromNamespaceAndPath(MOD_ID,
            "reusable_structure_connection_templates");
    /**
     * Shared by addServerReloadListeners and structureResourceSnapshots, so a snapshot pair is
     * never compiled between the two beginReload calls.
     */
    private static final Object STRUCTURE_RESOURCE_RELOAD_LOCK = new Object();
    private static final StructureProfileReloadListener PROFILE_RELOAD_LISTENER =
            new StructureProfileReloadListener();
    private static final ReusableStructureTemplateReloadListener TEMPLATE_RELOAD_LISTENER =
            new ReusableStructureTemplateReloadListener();
    private static final StructureResourceSnapshotPairCompiler SNAPSHOT_PAIR_COMPILER =
            new StructureResourceSnapshotPairCompiler();

    public DtcRoadNetwork(IEventBus modEventBus, ModContainer modContainer) {
        ConstructionEndBlocks.register(modEventBus);
        RoadSurfaceBlocks.register(modEventBus);
        RoadSignBlocks.register(modEventBus);
        CorridorFeatures.register(modEventBus);
        DeferredCurrentChunkPendingAttachment.register(modEventBus);
        // Registries are attached before the config is read, so blocks and items exist whatever
        // mode is chosen.
        boolean enableCorridorPlanner;
        try {
            // Both reads use the same properties file; the first decides legacy generation, the
            // second asks for corridor network mode.
            generationEnabled = RoadGenerationMode.load(FMLPaths.CONFIGDIR.get().resolve("b7_roads.properties"));
            enableCorridorPlanner = RoadGenerationMode.corridorNetwork(FMLPaths.CONFIGDIR.get().resolve("b7_roads.properties"));
        } catch (IOException | IllegalArgumentException error) {
            // An unreadable or invalid file turns generation off but still requests corridor mode,
            // which is dropped below if the cities API is absent.
            generationEnabled = false;
            enableCorridorPlanner = true;
            LOGGER.warn("DTC Road Network generation configuration unreadable; generation remains OFF", error);
        }

        // Reload and stop listeners are added in every mode, so resources load and per-server
        // state is released even when generation is off.
        Bruecke.addListener(NeoForge.EVENT_BUS, DtcRoadNetwork::addServerReloadListeners,
                AddServerReloadListenersEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, DtcRoadNetwork::onServerStopped,
                ServerStoppedEvent.class);
        // A missing cities API downgrades corridor mode here instead of failing, leaving the
        // legacy setting from the file in force.
        if (enableCorridorPlanner && !corridorApiPresent()) {
            LOGGER.info("DTC Road Network corridor network mode unavailable: Cities corridor API is not loaded");
            enableCorridorPlanner = false;
        }
        if (enableCorridorPlanner) {
            // LOWEST priority makes corridor setup run after other listeners of the about-to-start
            // event.
            Bruecke.addListener(NeoForge.EVENT_BUS, EventPriority.LOWEST,
                    CorridorLifecycle::onServerAboutToStart, ServerAboutToStartEvent.class);
            Bruecke.addListener(NeoForge.EVENT_BUS, CorridorLifecycle::onServerStarted,
                    ServerStartedEvent.class);
            Bruecke.addListener(NeoForge.EVENT_BUS, CorridorLifecycle::onServerStopping,
                    ServerStoppingEvent.class);
            Bruecke.addListener(NeoForge.EVENT_BUS, CorridorLifecycle::onServerStopped,
                    ServerStoppedEvent.class);
            LOGGER.info("DTC Road Network corridor network mode ON (legacy runtime planner disabled)");
            // Corridor mode forces the legacy planner off, so the two never run together even if
            // the file enabled both.
            generationEnabled = false;
        }
        // The lambdas are deferred setup steps: binding the production assembler, a NORMAL
        // priority chunk load callback, and post-tick handlers for the coordinator and the
        // deferred chunk queue; nothing happens until RoadGenerationMode.register invokes them
        // with the final flag.
        RoadGenerationMode.register(
                generationEnabled,
                () -> CurrentRoadPlanRuntimeCoordinator.INSTANCE.bindAssembler(
                        ProductionCurrentRoadPlanRevisionAssembler.INSTANCE),
                () -> Bruecke.addListener(
                        NeoForge.EVENT_BUS,
                        EventPriority.NORMAL,
                        RoadCurrentChunkLoadCallback::onChunkLoad,
                        ChunkEvent.Load.class),
                () -> Bruecke.addListener(
                        NeoForge.EVENT_BUS,
                        CurrentRoadPlanRuntimeCoordinator::onServerTickPost,
                        ServerTickEvent.Post.class),
                () -> Bruecke.addListener(
                        NeoForge.EVENT_BUS,
                        RoadDeferredCurrentChunkQueue::onServerTickPost,
                        ServerTickEvent.Post.class));
        LOGGER.info("DTC Road Network generation={}; automatic planning, chunk writes and retries {}; restart required to change mode",
                generationEnabled ? "ON" : "OFF",
                generationEnabled ? "enabled" : "disabled");
    }

    /**
     * The mod must be loaded and its corridor contract class loadable; LinkageError is caught too,
     * so a class that is present but fails to link also counts as absent.
     */
    private static boolean corridorApiPresent() {
        if (!ModList.get().isLoaded("b7_cities")) {
            return false;
        }
        try {
            DtcRoadNetwork.class.getClassLoader().loadClass("com.ixnovik.cities.roads.RoadCorridorContracts");
            return true;
        } catch (ClassNotFoundException | LinkageError missing) {
            return false;
        }
    }

    /**
     * Both listeners are reset under the reload lock before being handed to the event, so a
     * concurrent structureResourceSnapshots sees the state from before either reset or after both.
     */
    private static void addServerReloadListeners(AddServerReloadListenersEvent event) {
        synchronized (STRUCTURE_RESOURCE_RELOAD_LOCK) {
            PROFILE_RELOAD_LISTENER.beginReload();
            TEMPLATE_RELOAD_LISTENER.beginReload();
        }
        event.addListener(PROFILE_RELOAD_ID, PROFILE_RELOAD_LISTENER);
        event.addListener(TEMPLATE_RELOAD_ID, TEMPLATE_RELOAD_LISTENER);
    }

    /**
     * Runs on every server stop regardless of mode, revoking the server's entries in each runtime
     * singleton, clearing its deferred chunk queue and resetting the chunk load diagnostics.
     */
    private static void onServerStopped(ServerStoppedEvent event) {
        RoadRuntimePlanBinding.INSTANCE.revoke(event.getServer());
        CurrentRoadPlanRuntimeCoordinator.INSTANCE.revoke(event.getServer());
        CurrentChunkStructureSafetyEvidenceProducer.INSTANCE.revoke(event.getServer());
        CurrentChunkStructureTargetRegistry.INSTANCE.revoke(event.getServer());
        RoadDeferredCurrentChunkQueue.clear(event.getServer());
        RoadCurrentChunkLoadCallback.resetDiagnostics();
    }

    /**
     * Returns empty without reaching the activation code while generation is off, for example in
     * corridor mode.
     */
    public static Optional<RoadRuntimePlanBinding.Binding> activateCommittedPlan(
            ServerLevel level,
            RoadRuntimePlanActivation.Request request) {
        if (!generationEnabled) {
            return Optional.empty();
        }
        return RoadRuntimePlanActivation.activate(level, request);
    }

    public static Optional<RoadRuntimePlanBinding.Binding> activateCommittedNativePlan(
            ServerLevel level,
            RoadRuntimePlanActivation.NativeRequest request) {
        if (!generationEnabled) {
            return Optional.empty();
        }
        return RoadRuntimePlanActivation.activateNative(level, request);
    }

    /**
     * Lets a caller bind an assembler other than the production one; returns false when generation
     * is off, otherwise whatever the coordinator reports.
     */
    public static boolean bindCurrentRoadPlanRevisionAssembler(
            CurrentRoadPlanRevisionAssembler assembler) {
        if (!generationEnabled) {
            return false;
        }
        return CurrentRoadPlanRuntimeCoordinator.INSTANCE.bindAssembler(assembler);
    }

    /**
     * Reads the profile snapshot alone; structureResourceSnapshots gives profile and template
     * statuses compiled together under the reload lock.
     */
    @Deprecated(forRemoval = false)
    public static Optional<VerifiedStructureProfileSnapshot> structureProfiles() {
        return PROFILE_RELOAD_LISTENER.currentSnapshot();
    }

    public static StructureProfileReloadListener.Status structureProfileStatus() {
        return PROFILE_RELOAD_LISTENER.status();
    }

    @Deprecated(forRemoval = false)
    public static Optional<VerifiedReusableStructureTemplateSnapshot> structureTemplates() {
        return TEMPLATE_RELOAD_LISTENER.currentSnapshot();
    }

    public static ReusableStructureTemplateReloadListener.Status structureTemplateStatus() {
        return TEMPLATE_RELOAD_LISTENER.status();
    }

    /**
     * Holding the lock across both status reads and the compile keeps a profile status from one
     * reload from being paired with templates from another.
     */
    public static StructureResourceSnapshotPairResult structureResourceSnapshots() {
        synchronized (STRUCTURE_RESOURCE_RELOAD_LOCK) {
            return SNAPSHOT_PAIR_COMPILER.compile(
                    PROFILE_RELOAD_LISTENER.status(),
                    TEMPLATE_RELOAD_LISTENER.status());
        }
    }
}
