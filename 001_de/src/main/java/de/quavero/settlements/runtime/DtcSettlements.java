/*
 * Acts as the mod's entry point: the constructor wires registries, providers and event handlers
 * onto the mod bus and the game bus, and each handler forwards its event to one of the static
 * service objects held here. Those services live for the whole process and outlast any single
 * server, so server lifecycle hooks bracket them. Reload-listener registration opens the
 * analysis-epoch, pinned-context and template-cache sessions when no server is current, and server
 * stop clears the services before closing those sessions in reverse order. Each server tick turns
 * safezone results into trader reconcile requests, and the static accessors let other code reach
 * the same service instances.
 */
package de.quavero.settlements.runtime;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.fml.common.Mod;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.AddServerReloadListenersEvent;
import de.calsator.neofab.neoforge.event.BuildCreativeModeTabContentsEvent;
import de.calsator.neofab.neoforge.event.RegisterCommandsEvent;
import de.calsator.neofab.neoforge.event.RegisterGameTestsEvent;
import de.calsator.neofab.neoforge.event.entity.EntityJoinLevelEvent;
import de.calsator.neofab.neoforge.event.entity.EntityLeaveLevelEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingConversionEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingDeathEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.living.MobSpawnEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.calsator.neofab.neoforge.event.level.BlockEvent;
import de.calsator.neofab.neoforge.event.level.ChunkEvent;
import de.calsator.neofab.neoforge.event.level.LevelEvent;
import de.calsator.neofab.neoforge.event.level.block.BreakBlockEvent;
import de.calsator.neofab.neoforge.event.server.ServerStartedEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;
import de.calsator.neofab.neoforge.network.event.RegisterPayloadHandlersEvent;
import de.calsator.neofab.neoforge.server.ServerLifecycleHooks;
import de.morau.dtccore.api.DangerZoneApi;
import de.quavero.settlements.runtime.asset.ContextAwareRuntimeAssetReloadListener;
import de.quavero.settlements.runtime.command.DtcSettlementCommands;
import de.quavero.settlements.runtime.compat.DtcDangerZoneProvider;
import de.quavero.settlements.runtime.economy.RegistryAuditService;
import de.quavero.settlements.runtime.economy.TraderCatalogReloadListener;
import de.quavero.settlements.runtime.economy.TraderInteractionService;
import de.quavero.settlements.runtime.gametest.RuntimeGameTests;
import de.quavero.settlements.runtime.interaction.BlockInteractionService;
import de.quavero.settlements.runtime.interaction.DoorInteractionService;
import de.quavero.settlements.runtime.interaction.EntityInteractionService;
import de.quavero.settlements.runtime.loot.LootDataReloadListener;
import de.quavero.settlements.runtime.loot.LootNodeInteractionService;
import de.quavero.settlements.runtime.loot.LootObjectProfileReloadListener;
import de.quavero.settlements.runtime.loot.PhaseFiveLootPolicyReloadListener;
import de.quavero.settlements.runtime.mission.ExplorationSleeperService;
import de.quavero.settlements.runtime.mission.PoiEntryHudService;
import de.quavero.settlements.runtime.mission.TraderLifecycleService;
import de.quavero.settlements.runtime.mission.TraderMissionBoardService;
import de.quavero.settlements.runtime.mission.TraderRadarService;
import de.quavero.settlements.runtime.network.DtcRuntimeNetwork;
import de.quavero.settlements.runtime.progression.BiomeProgressionReloadListener;
import de.quavero.settlements.runtime.progression.TraderProgressionService;
import de.quavero.settlements.runtime.registry.RuntimeAttachments;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;
import de.quavero.settlements.runtime.registry.RuntimeMenus;
import de.quavero.settlements.runtime.registry.RuntimeWorldgenRegistries;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;
import de.quavero.settlements.runtime.reload.DtcReloadPublicationListener;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;
import de.quavero.settlements.runtime.spawn.NaturalPropertySpawnGuard;
import de.quavero.settlements.runtime.worldgen.StructureTemplateCache;
import de.quavero.settlements.runtime.worldgen.authority.DtcRuntimeContextActivation;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFiveDecorReloadListener;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFourDecorReloadListener;
import de.quavero.settlements.runtime.worldgen.road.C3VanillaRoadMaterials;
import de.quavero.settlements.runtime.worldgen.road.RoadConnectorReloadListener;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiConnectionReloadListener;
import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationLifecycle;
import de.quavero.settlements.runtime.worldgen.vehicle.PhaseFourVehicleReloadListener;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.TriState;
import net.minecraft.world.item.CreativeModeTabs;

@Mod(DtcSettlements.MOD_ID)
public final class DtcSettlements {
    public static final String MOD_ID = "b7_settlements";
    /**
     * Key under which ContextAwareRuntimeAssetReloadListener is added in addReloadListeners;
     * through id() it resolves to b7_settlements:runtime_assets.
     */
    public static final Identifier ASSET_RELOAD_LISTENER_ID = id("runtime_assets");
    public static final Identifier TRADER_CATALOG_RELOAD_LISTENER_ID = id("trader_catalog");

    /**
     * All services are static, so one instance spans every server started in this process;
     * stopTraderLifecycle clears them so state from one world does not leak into the next.
     */
    private static final TraderLifecycleService TRADER_LIFECYCLE = new TraderLifecycleService();
    private static final RegistryAuditService REGISTRY_AUDIT = new RegistryAuditService();
    private static final TraderInteractionService TRADER_INTERACTION = new TraderInteractionService();
    private static final DoorInteractionService DOOR_INTERACTION = new DoorInteractionService();
    private static final BlockInteractionService BLOCK_INTERACTION = new BlockInteractionService();
    private static final EntityInteractionService ENTITY_INTERACTION = new EntityInteractionService();
    private static final TraderMissionBoardService TRADER_MISSIONS = new TraderMissionBoardService();
    private static final TraderProgressionService TRADER_PROGRESSION = new TraderProgressionService();
    private static final ExplorationSleeperService EXPLORATION_SLEEPERS = new ExplorationSleeperService();
    /**
     * Static fields initialise in textual order, so EXPLORATION_SLEEPERS must stay declared above
     * this line or the HUD service would be built with null.
     */
    private static final PoiEntryHudService POI_ENTRY_HUD = new PoiEntryHudService(EXPLORATION_SLEEPERS);
    private static final LootNodeInteractionService LOOT_INTERACTION = new LootNodeInteractionService();
    private static final NaturalPropertySpawnGuard NATURAL_PROPERTY_SPAWN_GUARD = new NaturalPropertySpawnGuard();
    private static final TraderRadarService TRADER_RADAR = new TraderRadarService();

    /**
     * The danger zone provider, safezone hooks and block registries are set up before any listener
     * is added. Game-bus listeners with no priority argument run at the default NORMAL priority.
     */
    public DtcSettlements(IEventBus modEventBus, ModContainer container) {
        registerDangerZoneProvider();
        de.quavero.settlements.runtime.safezone.TraderSafezoneService.registerProtectionProvider();
        de.quavero.settlements.runtime.safezone.TraderSafezoneHatchAccess.registerSurvivalGuard();
        RuntimeAttachments.register(modEventBus);
        RuntimeBlocks.register(modEventBus);
        de.quavero.settlements.runtime.compat.BlockHpCompatibility.register();
        RuntimeMenus.register(modEventBus);
        Bruecke.addListener(modEventBus, this::addCreativeItems, BuildCreativeModeTabContentsEvent.class);
        Bruecke.addListener(modEventBus, DtcRuntimeNetwork::register, RegisterPayloadHandlersEvent.class);
        RuntimeWorldgenRegistries.register(modEventBus);
        V9RuntimeLoadGenerationLifecycle.install();
        C3VanillaRoadMaterials.bootstrap();
        Bruecke.addListener(modEventBus, this::registerGameTests, RegisterGameTestsEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, this::addReloadListeners, AddServerReloadListenersEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, this::registerCommands, RegisterCommandsEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, this::startEconomy, ServerStartedEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, this::unloadLevel, LevelEvent.Unload.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, this::loadTraderAnchorChunk, ChunkEvent.Load.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, this::joinTraderEntity, EntityJoinLevelEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, this::leaveTraderEntity, EntityLeaveLevelEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, this::preventTraderConversion, LivingConversionEvent.Pre.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, this::preventTraderDeath, LivingDeathEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, this::trackMissionSleeperDeath, LivingDeathEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, this::preventTraderDamage, LivingIncomingDamageEvent.class);
        // LOWEST lets the spawn guard run after every higher-priority listener has had its say on
        // the placement check.
        Bruecke.addListener(NeoForge.EVENT_BUS, EventPriority.LOWEST, NATURAL_PROPERTY_SPAWN_GUARD::onSpawnPlacementCheck, MobSpawnEvent.SpawnPlacementCheck.class);
        // HIGHEST makes the trader mouse suppression run before other entity-interact listeners at
        // lower priorities.
        Bruecke.addListener(NeoForge.EVENT_BUS, EventPriority.HIGHEST, this::suppressMouseTraderInteraction, PlayerInteractEvent.EntityInteract.class);
        // RightClickBlock has a four-stage chain: the hatch handler at HIGHEST, mouse suppression
        // at HIGH, the mission block at NORMAL, then mouse suppression again at LOWEST.
        Bruecke.addListener(NeoForge.EVENT_BUS, EventPriority.HIGHEST, de.quavero.settlements.runtime.safezone.TraderHatchInteractionService::onRightClickBlock, PlayerInteractEvent.RightClickBlock.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, EventPriority.HIGH, BLOCK_INTERACTION::suppressMouseBlockUse, PlayerInteractEvent.RightClickBlock.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, this::interactWithMissionBlock, PlayerInteractEvent.RightClickBlock.class);
        // The second registration of the same handler runs after every NORMAL listener,
        // interactWithMissionBlock included, so the event passes through suppression both before
        // and after the normal stage.
        Bruecke.addListener(NeoForge.EVENT_BUS, EventPriority.LOWEST, BLOCK_INTERACTION::suppressMouseBlockUse, PlayerInteractEvent.RightClickBlock.class);
        // Break and place are handled at LOWEST, after listeners of every higher priority on the
        // same event.
        Bruecke.addListener(NeoForge.EVENT_BUS, EventPriority.LOWEST, this::consumeBrokenLootNode, BreakBlockEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, EventPriority.LOWEST, this::consumeReplacedLootNode, BlockEvent.EntityPlaceEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, this::playerLogin, PlayerEvent.PlayerLoggedInEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, this::playerRespawn, PlayerEvent.PlayerRespawnEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, this::playerChangedDimension, PlayerEvent.PlayerChangedDimensionEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, this::playerLogout, PlayerEvent.PlayerLoggedOutEvent.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, this::reconcileTraders, ServerTickEvent.Post.class);
        Bruecke.addListener(NeoForge.EVENT_BUS, this::stopTraderLifecycle, ServerStoppedEvent.class);
    }

    /**
     * Builds a namespaced identifier in this mod's namespace, for example id("trader_catalog")
     * gives b7_settlements:trader_catalog.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * Registered under MOD_ID during construction, before any registry or listener setup.
     */
    private static void registerDangerZoneProvider() {
        DangerZoneApi.registerProvider(MOD_ID, new DtcDangerZoneProvider());
    }

    /**
     * Exposes the shared static instance, so callers act on the same mission state that the tick,
     * death and login handlers update.
     */
    public static de.quavero.settlements.runtime.mission.TraderMissionBoardService missionBoard() {
        return TRADER_MISSIONS;
    }

    public static de.quavero.settlements.runtime.mission.TraderRadarService radar() {
        return TRADER_RADAR;
    }

    public static de.quavero.settlements.runtime.progression.TraderProgressionService progression() {
        return TRADER_PROGRESSION;
    }

    public static de.quavero.settlements.runtime.mission.ExplorationSleeperService explorationSleepers() {
        return EXPLORATION_SLEEPERS;
    }

    /**
     * Delegates to the loot service's invalidatePoi for the given POI id.
     */
    public static void closeLootSessionsForPoi(java.util.UUID poiId) {
        LOOT_INTERACTION.invalidatePoi(poiId);
    }

    /**
     * Entry point for the interaction key. The check order sets precedence: trader, entity, door,
     * safezone wrench, then loot. If a trader and a loot node would both claim the key, the trader
     * wins.
     */
    public static void handleLootSearchRequest(net.minecraft.server.level.ServerPlayer player) {
        // Each owner gets the key in turn; the first one that handles it ends the dispatch.
        BLOCK_INTERACTION.runKeyboardDispatch(() -> {
            if (TRADER_INTERACTION.onInteractionKey(player)) {
                return;
            }
            if (ENTITY_INTERACTION.onInteractionKey(player)) {
                return;
            }
            if (DOOR_INTERACTION.onInteractionKey(player)) {
                return;
            }
            if (BLOCK_INTERACTION.onSafezoneWrenchKey(player)) {
                return;
            }
            if (LOOT_INTERACTION.onLootKey(player)) {
                return;
            }
            // Fallback with no return check; it runs only when all five earlier owners returned
            // false.
            BLOCK_INTERACTION.onInteractionKey(player);
        });
    }

    /**
     * Requests are forwarded only once the level's runtime assets report materializationReady.
     * Before that, the request is dropped rather than queued here, and later ticks may ask again.
     */
    public static void requestTraderReconcile(ServerLevel level, java.util.UUID occurrenceId) {
        if (RuntimeCatalogContexts.get().require(level).runtimeAssets().materializationReady()) {
            TRADER_LIFECYCLE.request(level, occurrenceId);
        }
    }

    /**
     * Called whenever the server's reload listeners are assembled.
     */
    private void addReloadListeners(AddServerReloadListenersEvent event) {
        // Sessions open only when no server is current. A reload on a running server therefore
        // re-adds the listeners without reopening the sessions that stopTraderLifecycle ends.
        if (ServerLifecycleHooks.getCurrentServer() == null) {
            DtcAnalysisEpochStore.get().beginServerSession();
            PinnedWorldgenContexts.get().beginServerSession();
            StructureTemplateCache.get().beginServerSession();
        }
        event.addListener(BiomeProgressionReloadListener.LISTENER_ID, new BiomeProgressionReloadListener());
        event.addListener(ASSET_RELOAD_LISTENER_ID, new ContextAwareRuntimeAssetReloadListener());
        event.addListener(TRADER_CATALOG_RELOAD_LISTENER_ID, new TraderCatalogReloadListener());
        event.addListener(LootDataReloadListener.LISTENER_ID, new LootDataReloadListener());
        event.addListener(LootObjectProfileReloadListener.LISTENER_ID, new LootObjectProfileReloadListener());
        event.addListener(PhaseFiveLootPolicyReloadListener.LISTENER_ID, new PhaseFiveLootPolicyReloadListener());
        event.addListener(PhaseFourDecorReloadListener.LISTENER_ID, new PhaseFourDecorReloadListener());
        event.addListener(PhaseFiveDecorReloadListener.LISTENER_ID, new PhaseFiveDecorReloadListener());
        event.addListener(PhaseFourVehicleReloadListener.LISTENER_ID, new PhaseFourVehicleReloadListener());
        event.addListener(RoadConnectorReloadListener.LISTENER_ID, new RoadConnectorReloadListener());
        event.addListener(ExternalPoiConnectionReloadListener.LISTENER_ID, new ExternalPoiConnectionReloadListener());
        // The publication listener receives the server resources of this reload.
        event.addListener(DtcReloadPublicationListener.LISTENER_ID,
                new DtcReloadPublicationListener(event.getServerResources()));
        // Each predecessor id is added as a dependency of the publication listener, so the reload
        // orders publication after those listeners.
        for (Identifier predecessor : DtcReloadPublicationListener.predecessorIds()) {
            event.addDependency(predecessor, DtcReloadPublicationListener.LISTENER_ID);
        }
    }

    private void addCreativeItems(BuildCreativeModeTabContentsEvent event) {
        // Only the building blocks tab gets these items; for every other tab the handler adds
        // nothing.
        boolean buildingBlocks = event.getTabKey() == CreativeModeTabs.BUILDING_BLOCKS;
        if (buildingBlocks) {
            event.accept(RuntimeBlocks.RUBBLE_ITEM);
            event.accept(RuntimeBlocks.SHOP_DOOR_ITEM);
            event.accept(RuntimeBlocks.CELLAR_BILCO_DOOR_WOOD_ITEM);
            event.accept(RuntimeBlocks.CELLAR_BILCO_DOOR_METAL_ITEM);
            event.accept(RuntimeBlocks.EXTERIOR_SIDELIGHT_DOOR_ITEM);
            event.accept(RuntimeBlocks.BOARDED_WOOD_DOOR_ITEM);
        }
    }

    /**
     * Safezone geometry is bound on every start. The registry audit runs only when the overworld
     * requires a pinned worldgen context.
     */
    private void startEconomy(ServerStartedEvent event) {
        de.quavero.settlements.runtime.safezone.TraderSafezoneService.onGeometryBound(event.getServer());
        if (DtcRuntimeContextActivation.requiresPinnedContext(event.getServer().overworld())) {
            REGISTRY_AUDIT.serverStarted(event.getServer());
        }
    }

    private void registerCommands(RegisterCommandsEvent event) {
        DtcSettlementCommands.register(event.getDispatcher());
    }

    private void registerGameTests(RegisterGameTestsEvent event) {
        RuntimeGameTests.register(event);
    }

    /**
     * The lifecycle service and the pinned-context release see every unloaded level. Loot state is
     * cleared only for a ServerLevel, keyed by its dimension id string such as
     * minecraft:overworld.
     */
    private void unloadLevel(LevelEvent.Unload event) {
        TRADER_LIFECYCLE.onLevelUnload(event);
        PinnedWorldgenContexts.get().release(event.getLevel());
        if (event.getLevel() instanceof ServerLevel level) {
            LOOT_INTERACTION.clearDimension(level.dimension().identifier().toString());
        }
    }

    private void loadTraderAnchorChunk(ChunkEvent.Load event) {
        TRADER_LIFECYCLE.onChunkLoad(event);
    }

    private void joinTraderEntity(EntityJoinLevelEvent event) {
        // The trader tag is read before onEntityJoin runs, because that call may cancel the join.
        boolean trader = event.getEntity().entityTags()
                .contains("b7_settlements.trader");
        TRADER_LIFECYCLE.onEntityJoin(event);
        // The radar refresh runs only for a tagged trader whose join was not canceled and only in
        // a ServerLevel; any other join leaves the radar alone.
        if (trader && !event.isCanceled() && event.getLevel() instanceof ServerLevel level) {
            TRADER_RADAR.refreshAll(level.getServer());
        }
    }

    private void leaveTraderEntity(EntityLeaveLevelEvent event) {
        boolean trader = event.getEntity().entityTags()
                .contains("b7_settlements.trader");
        // Unlike the join path, the leave path refreshes the radar for any tagged trader in a
        // ServerLevel without checking cancellation.
        TRADER_LIFECYCLE.onEntityLeave(event);
        if (trader && event.getLevel() instanceof ServerLevel level) {
            TRADER_RADAR.refreshAll(level.getServer());
        }
    }

    private void preventTraderConversion(LivingConversionEvent.Pre event) {
        TRADER_LIFECYCLE.onLivingConversion(event);
    }

    private void preventTraderDeath(LivingDeathEvent event) {
        // The tag is read before the lifecycle handler runs. The radar refresh that follows does
        // not check isCanceled, so it also fires when the lifecycle service stops the death.
        boolean trader = event.getEntity().entityTags()
                .contains("b7_settlements.trader");
        TRADER_LIFECYCLE.onLivingDeath(event);
        if (trader && event.getEntity().level() instanceof ServerLevel level) {
            TRADER_RADAR.refreshAll(level.getServer());
        }
    }

    /**
     * A second LivingDeathEvent listener at the same default priority, kept separate from the
     * trader death handling above.
     */
    private void trackMissionSleeperDeath(LivingDeathEvent event) {
        TRADER_MISSIONS.onLivingDeath(event);
    }

    private void preventTraderDamage(LivingIncomingDamageEvent event) {
        TRADER_LIFECYCLE.onLivingIncomingDamage(event);
    }

    private void suppressMouseTraderInteraction(PlayerInteractEvent.EntityInteract event) {
        TRADER_INTERACTION.suppressMouseInteraction(event);
    }

    private void interactWithMissionBlock(PlayerInteractEvent.RightClickBlock event) {
        // Skips mission handling when an earlier listener, such as the HIGH-priority suppression,
        // has already set block use to FALSE; DEFAULT and TRUE both pass.
        if (event.getUseBlock() != TriState.FALSE) {
            TRADER_MISSIONS.onMissionBlockInteract(event);
        }
    }

    private void consumeBrokenLootNode(BreakBlockEvent event) {
        LOOT_INTERACTION.onBreakBlock(event);
    }

    private void consumeReplacedLootNode(BlockEvent.EntityPlaceEvent event) {
        LOOT_INTERACTION.onEntityPlace(event);
    }

    private void playerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players take part; any other player object is ignored.
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            completeSharedPlayerLogin(player);
        }
    }

    /**
     * Order matters here: pending missions are delivered first, then progression is reconciled,
     * then the radar is sent. This way the radar goes out after the mission and progression state
     * for that player is settled.
     */
    private void completeSharedPlayerLogin(net.minecraft.server.level.ServerPlayer player) {
        TRADER_MISSIONS.deliverPending(player);
        TRADER_PROGRESSION.reconcile(player);
        TRADER_RADAR.send(player, true);
    }

    /**
     * Respawn and dimension change only resend the radar. Mission delivery and progression run
     * only at login.
     */
    private void playerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            TRADER_RADAR.send(player, true);
        }
    }

    private void playerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            TRADER_RADAR.send(player, true);
        }
    }

    /**
     * Only the per-player radar and HUD entries are dropped; mission and progression state stay
     * with their services.
     */
    private void playerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            TRADER_RADAR.clear(player);
            POI_ENTRY_HUD.remove(player);
        }
    }

    /**
     * Runs after each server tick. Every occurrence id returned by the safezone tick is mapped to
     * its trader anchor in saved data. The matching level is found by comparing dimension id
     * strings, and a reconcile is requested there. Example: an anchor in minecraft:the_nether
     * matches only the level whose dimension prints that id, and the loop stops at that first
     * match. An id with no anchor or no matching loaded level produces no request.
     */
    private void reconcileTraders(ServerTickEvent.Post event) {
        for (java.util.UUID occurrenceId : de.quavero.settlements.runtime.safezone.TraderSafezoneService.tick(event.getServer())) {
            de.quavero.settlements.runtime.index.SettlementIndexSavedData.get(event.getServer()).traderAnchor(occurrenceId).ifPresent(anchor -> {
                for (ServerLevel level : event.getServer().getAllLevels()) {
                    if (level.dimension().identifier().toString().equals(anchor.position().dimension())) {
                        requestTraderReconcile(level, occurrenceId);
                        break;
                    }
                }
            });
        }
        // These three steps run on every tick, whether or not the safezone tick returned any ids.
        TRADER_LIFECYCLE.tickPendingSafezones(event.getServer());
        TRADER_MISSIONS.onServerTick(event);
        POI_ENTRY_HUD.tick(event.getServer());
    }

    /**
     * If any service clear throws, the clears after it are skipped. The finally block still resets
     * safezone and external mission state and ends the sessions before the exception propagates.
     */
    private void stopTraderLifecycle(ServerStoppedEvent event) {
        try {
            TRADER_LIFECYCLE.onServerStopped(event);
            TRADER_MISSIONS.onServerStopped();
            TRADER_RADAR.clear();
            POI_ENTRY_HUD.clear();
            DOOR_INTERACTION.clear();
            BLOCK_INTERACTION.clear();
            ENTITY_INTERACTION.clear();
            LOOT_INTERACTION.clear();
        } finally {
            de.quavero.settlements.runtime.safezone.TraderSafezoneService.clear(event.getServer());
            de.quavero.settlements.runtime.api.ExternalMissionResetSources.clear(event.getServer());
            // Sessions end in the reverse of the order addReloadListeners begins them: template
            // cache, then pinned contexts, then the analysis epoch.
            StructureTemplateCache.get().endServerSession();
            PinnedWorldgenContexts.get().endServerSession();
            DtcAnalysisEpochStore.get().endServerSession();
        }
    }

}
