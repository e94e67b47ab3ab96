/*
 * Starts the settlements mod and a server once per JVM, then tests its gameplay handlers by
 * posting single events on the game bus and reading back the effects. start builds the host by
 * reflection, lists the mods and constructs the mod on its own bus. It then runs content
 * registration and server start, and later tests share the static server and mod bus it keeps.
 * Helpers make villagers, joined players and indexed POIs. The last tests drive the buried-wave
 * tick through reflection and run registered game tests by ticking the server.
 */
package de.quavero.settlements.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.calsator.neofab.api.distmarker.Dist;
import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.fml.ModList;
import de.calsator.neofab.fml.loading.FMLEnvironment;
import de.calsator.neofab.fml.loading.FMLLoader;
import de.calsator.neofab.host.Host;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.event.RegisterGameTestsEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.event.entity.player.PlayerInteractEvent;
import de.calsator.neofab.neoforge.event.level.block.BreakBlockEvent;
import de.calsator.neofab.neoforge.event.tick.ServerTickEvent;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;
import de.morau.dtccore.api.CharacterProgressionApi;
import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.common.model.PoiTier;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;
import de.quavero.settlements.runtime.mission.BuriedMissionRun;
import de.quavero.settlements.runtime.mission.BuriedSupplySearch.Cell;
import de.quavero.settlements.runtime.mission.QuestSatchelMissionService;
import de.quavero.settlements.runtime.mission.TemporaryBlockStateService;
import de.quavero.settlements.runtime.mission.TraderIdentity;
import de.quavero.settlements.runtime.mission.TraderMissionSavedData;
import de.quavero.settlements.runtime.network.PoiTierHudPayload;
import de.quavero.settlements.runtime.network.RadarSnapshotPayload;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.util.TriState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The gameplay handlers that DtcSettlements's constructor puts on the game bus (jobs 16-21). The mod is
 * constructed through the loader layer and the host's own registration and server start run in this JVM
 * (only this mod: the registers are static); the stand-in game posts no gameplay events, so each test posts one.
 */
public class GameplayHandlersJobTest {

    /**
     * Dimension id that the POIs, loot nodes and missions of these tests refer to.
     */
    private static final String OVERWORLD = "minecraft:overworld";
    private static final String BUILDING = "b7_settlements:test_house";
    /**
     * Set once by start and then reused; null means the mod has not started in this JVM.
     */
    private static MinecraftServer server;
    /**
     * The mod's own bus, kept so that gameTests can later post the registration event on it.
     */
    private static IEventBus modBus;

    @BeforeAll
    static void startOnce() throws Exception {
        // If another test class started the server first, start only returns the existing one.
        start();
    }

    /** Starts the mod and the server once per JVM; the other job tests of this mod use it too. */
    public static synchronized MinecraftServer start() throws Exception {
        // Synchronized and cached, so a second caller gets the same server rather than a second
        // start.
        if (server != null) return server;
        FMLEnvironment.setDist(Dist.DEDICATED_SERVER);
        // The Host constructor is not public, so it is opened by reflection.
        Constructor<Host> create = Host.class.getDeclaredConstructor(Dist.class);
        create.setAccessible(true);
        Host host = create.newInstance(Dist.DEDICATED_SERVER);
        IEventBus bus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(DtcSettlements.MOD_ID, "1.0.0", Map.of(), null, bus);
        // As the host lists them: the loader and the game, the core mod, then this mod.
        List<ModContainer> mods = List.of(new ModContainer("minecraft", "26.1.2", Map.of(), null, BusBuilder.builder().build()),
                new ModContainer("neoforge", FMLLoader.VERSION, Map.of(), null, BusBuilder.builder().build()),
                new ModContainer("b7_core", "1.0.0", Map.of(), null, BusBuilder.builder().build()), container);
        // The mod list is published before the mod's constructor runs below.
        ModList.of(mods, List.of());
        @SuppressWarnings("unchecked")
        Map<String, ModContainer> containers = (Map<String, ModContainer>) field("containers").get(host);
        // The container is also entered under the mod id in the host's private map.
        containers.put(DtcSettlements.MOD_ID, container);
        // Constructing the mod attaches its handlers. It runs after the mod list and container are
        // set up and before registration runs.
        new DtcSettlements(bus, container);
        modBus = bus;
        // Registration runs first, then the server start.
        run(host, "registerContent");
        run(host, "startServer");
        // The started server is read from the host's private field and cached for every later
        // call.
        server = (MinecraftServer) field("server").get(host);
        return server;
    }

    /**
     * Opens a private Host field by name; a wrong name throws NoSuchFieldException.
     */
    private static Field field(String name) throws Exception {
        Field field = Host.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Calls a private Host method by name with no arguments.
     */
    private static void run(Host host, String name) throws Exception {
        Method method = Host.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(host);
    }

    /**
     * The villager is built for the overworld but never added to it; the damage test only needs it
     * as the event's target.
     */
    private static Villager villager(UUID uuid, String... tags) {
        Villager villager = new Villager(EntityTypes.VILLAGER, server.overworld());
        villager.setUUID(uuid);
        for (String tag : tags) villager.addTag(tag);
        return villager;
    }

    /** A player who joined the server, standing at the given block. */
    public static ServerPlayer player(String name, double x, double y, double z) {
        // A random profile id keeps players from different tests apart even if they share a name.
        GameProfile profile = new GameProfile(UUID.randomUUID(), name);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        player.setPos(x, y, z);
        // Placing the player through the player list makes them a joined player on the server.
        server.getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), player,
                CommonListenerCookie.createInitial(profile, false));
        return player;
    }

    @Test
    void job16_theSettlementsTraderTakesNoDamageButAnImpostorDoes() {
        UUID settlement = UUID.randomUUID();
        // Only the trader gets the id that TraderIdentity derives from the settlement. The
        // impostor carries the same tags with a random id, so tags alone must not protect it.
        Villager trader = villager(TraderIdentity.entityUuid(settlement), "b7_settlements.trader", TraderIdentity.settlementTag(settlement));
        Villager impostor = villager(UUID.randomUUID(), "b7_settlements.trader", TraderIdentity.settlementTag(settlement));
        LivingIncomingDamageEvent hit = new LivingIncomingDamageEvent(trader, new DamageSource("generic", null), 5F);
        LivingIncomingDamageEvent wrongHit = new LivingIncomingDamageEvent(impostor, new DamageSource("generic", null), 5F);
        NeoForge.EVENT_BUS.post(hit);
        NeoForge.EVENT_BUS.post(wrongHit);
        // A cancelled event means the damage is blocked.
        assertTrue(hit.isCanceled());
        assertFalse(wrongHit.isCanceled());
    }

    @Test
    void job17_loginEnrollsThePlayerInTheMissionRewardBookAndSendsTheRadar() {
        ServerPlayer player = player("Mia", 0.5, 65, 0.5);
        // A fresh player starts unenrolled, so the READY below can only come from the login
        // handler.
        assertEquals(CharacterProgressionApi.MissionReadStatus.UNENROLLED, CharacterProgressionApi.missionSnapshot(player.getUUID()).status());
        // Clears payloads queued by earlier steps, so the check below sees only what this login
        // sent.
        NetworkRegistry.drainUndelivered();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertEquals(CharacterProgressionApi.MissionReadStatus.READY, CharacterProgressionApi.missionSnapshot(player.getUUID()).status());
        assertTrue(NetworkRegistry.drainUndelivered().stream().anyMatch(sent -> sent.player() == player
                && sent.payload() instanceof RadarSnapshotPayload), "radar");
    }

    /** A POI of the shipped example building over the box, indexed as world generation records it. */
    private static PoiRecord indexPoi(UUID poi, BlockBox box, List<WorldLootNode> lootNodes, PoiTier tier) {
        // The same box serves as all three bounds, in the overworld, under the example building
        // id.
        PoiRecord record = new PoiRecord(poi, UUID.randomUUID(), BUILDING, OVERWORLD, box, box, box, null, null, null, null,
                null, null, null, lootNodes, null, null, 0, false, 1L, 1, 6, tier);
        SettlementIndexSavedData.get(server).registerPoi(record);
        return record;
    }

    @Test
    void job18_breakingALootNodeConsumesIt() {
        UUID poi = UUID.randomUUID();
        WorldPoint cell = new WorldPoint(OVERWORLD, 200, 64, 200);
        // The node's single cell at 200,64,200 lies inside the POI box 196..204 that is registered
        // below.
        WorldLootNode fridge = new WorldLootNode(poi, "fridge_1", LootClass.FRIDGE, BUILDING, cell, List.of(cell), 0, false,
                new WorldInteractionBox(3200, 1024, 3200, 3216, 1040, 3216), LootGroupingRule.SINGLE_BLOCK, 1, LootNodeMode.FREE_LOOT);
        indexPoi(poi, new BlockBox(196, 60, 196, 204, 70, 204), List.of(fridge), PoiTier.TIER_1);
        // The node has no state before the break, so the tombstone afterwards comes from the
        // handler.
        assertTrue(LootNodeSavedData.get(server).state(fridge).isEmpty());
        BlockPos pos = new BlockPos(200, 64, 200);
        // The block is broken at the node's cell by a player standing two blocks away.
        NeoForge.EVENT_BUS.post(new BreakBlockEvent(server.overworld(), pos, server.overworld().getBlockState(pos), player("Ben", 202.5, 64, 200.5)));
        assertTrue(LootNodeSavedData.get(server).state(fridge).orElseThrow().tombstone());
    }

    @Test
    void job20_theSettlementsDoorsAreKeyOnlyWhileVanillaDoorsKeepTheMouse() {
        BlockPos shopDoor = new BlockPos(-40, 121, 2);
        BlockPos oakDoor = new BlockPos(-38, 121, 2);
        // Flag 3 updates neighbours and sends the change to clients.
        server.overworld().setBlock(shopDoor, RuntimeBlocks.SHOP_DOOR.get().defaultBlockState(), 3);
        server.overworld().setBlock(oakDoor, Blocks.OAK_DOOR.defaultBlockState(), 3);
        ServerPlayer player = player("Ida", -39.5, 120, 0.5);
        PlayerInteractEvent.RightClickBlock onShopDoor = rightClick(player, shopDoor);
        PlayerInteractEvent.RightClickBlock onOakDoor = rightClick(player, oakDoor);
        NeoForge.EVENT_BUS.post(onShopDoor);
        NeoForge.EVENT_BUS.post(onOakDoor);
        // FALSE denies the shop door its own use, so a hand click does not open it; DEFAULT leaves
        // the oak door to normal handling.
        assertEquals(TriState.FALSE, onShopDoor.getUseBlock());
        assertEquals(TriState.DEFAULT, onOakDoor.getUseBlock());
    }

    private static PlayerInteractEvent.RightClickBlock rightClick(ServerPlayer player, BlockPos pos) {
        return new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
    }

    @Test
    void job21_enteringAMissionPropertyShowsItsTierOnTheHud() {
        indexPoi(UUID.randomUUID(), new BlockBox(400, 60, 400, 410, 70, 410), List.of(), PoiTier.TIER_3);
        ServerPlayer player = player("Ole", 405.5, 64, 405.5);
        NetworkRegistry.drainUndelivered();
        // One server tick lets the handler find the player inside the 400..410 property.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
        assertTrue(NetworkRegistry.drainUndelivered().stream().anyMatch(sent -> sent.player() == player
                && sent.payload() instanceof PoiTierHudPayload(int tier) && tier == 3));
    }

    @Test
    void job21_aFetchCaseAlreadyGoneFromItsAirIsReleased() {
        BlockPos stash = new BlockPos(-36, 121, 2);
        String lease = QuestSatchelMissionService.leaseId(UUID.randomUUID());
        TemporaryBlockStateService blocks = new TemporaryBlockStateService();
        server.overworld().setBlock(stash, Blocks.AIR.defaultBlockState(), 3);
        // place must accept the spot while it holds air, keeping a snapshot under the lease.
        assertTrue(blocks.place(server.overworld(), stash, RuntimeBlocks.QUEST_SATCHEL.get().defaultBlockState(), lease));
        // The case is gone again, so its spot already holds the air it replaced.
        server.overworld().setBlock(stash, Blocks.AIR.defaultBlockState(), 3);
        // restore still succeeds when the spot already holds air, and the lease's snapshot leaves
        // the index.
        assertTrue(blocks.restore(server.overworld(), lease));
        assertTrue(SettlementIndexSavedData.get(server).blockSnapshot(lease).isEmpty());
    }

    @Test
    void job21_aBuriedSearchWaveKilledBeforeARestartIsNotCalledAgain() throws Exception {
        UUID poi = UUID.randomUUID();
        PoiRecord site = indexPoi(poi, new BlockBox(590, 60, 590, 610, 70, 610), List.of(), PoiTier.TIER_1);
        ServerPlayer player = player("Uwe", 600.5, 64, 600.5);
        var active = new TraderMissionSavedData.ActiveMission(player.getUUID(), UUID.randomUUID(), UUID.randomUUID(),
                UUID.randomUUID(), poi, BuriedMissionRun.TYPE, 1, TraderMissionSavedData.Phase.TRAVEL_TO_RALLY, "",
                OVERWORLD, 600, 64, 600, 8.0, OVERWORLD, 0, 64, 0, 0, List.of(), false, false, false, 1L);
        Cell center = new Cell(600, 64, 600);
        TraderMissionSavedData data = TraderMissionSavedData.get(server);
        // The first refinement stage is closed after three digs.
        assertTrue(data.accept(active) && data.beginBuriedSearch(active, new BuriedMissionRun(active.missionUuid(),
                player.getUUID(), poi, OVERWORLD, center, new Cell(602, 62, 600),
                List.of(center, new Cell(601, 64, 600), new Cell(600, 64, 601)), List.of(3))));
        // The wave class is package-private in another package, so its class and its tick method
        // are reached by reflection.
        Class<?> waves = Class.forName("de.quavero.settlements.runtime.mission.WildernessBuriedWaves");
        Method tick = waves.getDeclaredMethod("tick", ServerPlayer.class, TraderMissionSavedData.ActiveMission.class,
                PoiRecord.class);
        tick.setAccessible(true);
        ServerLevel level = server.overworld();
        while (level.getGameTime() % 20L != 0L) level.tick(() -> true);
        // Searches 560..640 on x and z over nearly the whole world height.
        AABB around = new AABB(560, -100, 560, 640, 400, 640);
        tick.invoke(null, player, active, site);
        List<Zombie> wave = level.getEntitiesOfClass(Zombie.class, around);
        // Two zombies is the wave size for the lowest tiers.
        assertEquals(2, wave.size());
        // The wave is killed, then the server restarts: the dead are gone, only the saved index remembers the wave.
        wave.forEach(level::removeEntity);
        // With no living wave, only the stage-1 receipt in the index can stop a new spawn.
        tick.invoke(null, player, active, site);
        assertTrue(level.getEntitiesOfClass(Zombie.class, around).isEmpty());
    }

    /** The game tests the mod adds when the loader posts RegisterGameTestsEvent on its bus. */
    private static Map<Identifier, GameTestInstance> gameTests() {
        // Needs start to have run, because it posts on the mod bus that start stored.
        RegisterGameTestsEvent event = new RegisterGameTestsEvent();
        modBus.post(event);
        return event.getTests();
    }

    /** Runs one game test as the game's runner does: at an origin in the overworld, ticking until it succeeds or times out. */
    private static boolean runGameTest(GameTestInstance test, BlockPos origin) {
        // A one-element array lets the anonymous helper set the flag from inside succeed.
        boolean[] succeeded = new boolean[1];
        GameTestHelper helper = new GameTestHelper(server.overworld(), origin) {
            @Override
            public void succeed() {
                succeeded[0] = true;
                super.succeed();
            }
        };
        test.run(helper);
        // Each step ticks the server and then the helper, and stops early on success; maxTicks
        // bounds the wait when a test never succeeds.
        for (int tick = 0; tick < test.info().maxTicks() && !succeeded[0]; tick++) {
            server.tickServer(() -> true);
            helper.tick();
        }
        return succeeded[0];
    }

    @Test
    void job27_gameTestsRegisteredThroughTheLoaderRunAndPass() {
        Map<Identifier, GameTestInstance> tests = gameTests();
        // A test meant only for the full modpack must not be registered here.
        assertFalse(tests.containsKey(DtcSettlements.id("paid_vending_atomic_exact_one")), "full-modpack tests only on request");
        int x = 1000;
        for (String id : List.of("runtime_load_smoke", "mission_sleeper_spawn", "road_network_t_junction"))
            assertTrue(runGameTest(tests.get(DtcSettlements.id(id)), new BlockPos(x += 256, 100, 1000)), id);
    }
}
