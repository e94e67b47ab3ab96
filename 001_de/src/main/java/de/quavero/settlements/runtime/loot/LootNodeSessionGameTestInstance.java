/*
 * Runs an end-to-end game test of loot node sessions against a live server level. Each run builds
 * its own settlement and POI, finds a node whose deterministic loot is non-empty, registers it,
 * and opens it through LootNodeSessionService for stub players. The test then checks several
 * things in turn: that viewers share one session, that a withdrawal persists at once, that the
 * respawn is scheduled three active days ahead and ignores world-clock jumps, that sessions are
 * released on close, that a new service reuses the stored contents, and that a refused menu open
 * persists nothing. The stub players build the requested menu themselves and store it in
 * containerMenu, so the test can read slots directly.
 */
package de.quavero.settlements.runtime.loot;

import com.mojang.authlib.GameProfile;

import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.LootNodeLookup;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.BuiltinTestFunctions;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Registered as a function game test with ALWAYS_PASS handed to the superclass, but run is
 * overridden so the scenario below is what actually executes.
 */
public final class LootNodeSessionGameTestInstance extends FunctionGameTestInstance {
    public LootNodeSessionGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> data) {
        super(BuiltinTestFunctions.ALWAYS_PASS, data);
    }

    @Override
    public void run(GameTestHelper helper) {
        // Catching Throwable also catches assertion failures raised by the helper, so every
        // problem is reported once through fail with the thrown value in the message; succeed is
        // reached only when execute returns normally.
        try {
            execute(helper);
            helper.succeed();
        } catch (Throwable thrown) {
            helper.fail("loot session integration failed: " + thrown);
        }
    }

    private void execute(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos localOrigin = new BlockPos(1, 2, 1);
        BlockPos origin = helper.absolutePos(localOrigin);
        String dimension = level.dimension().identifier().toString();
        // System.nanoTime makes each run's identity unique, so the derived settlement and POI ids
        // and the node definitions differ between runs in the same world and cannot collide with
        // state saved by an earlier run; the empty-state check below depends on that.
        String runIdentity = dimension + ":" + origin + ":" + System.nanoTime();
        UUID settlementId = stableUuid("settlement", runIdentity);
        UUID poiId = stableUuid("poi", runIdentity);
        LootDataSnapshot snapshot = LootDataCatalog.get().snapshot();
        // A generation of zero or less means no validated loot data has been loaded, so rolls
        // would be meaningless.
        helper.assertTrue(snapshot.generation() > 0L, "validated loot data must be loaded");
        // The node is chosen so that its roll is non-empty, which guarantees an occupied slot for
        // the withdrawal step.
        WorldLootNode node = findNonEmptyNode(level, settlementId, poiId, dimension, origin, snapshot, runIdentity);
        PoiRecord poi = poi(settlementId, poiId, dimension, origin, List.of(node));
        SettlementIndexSavedData.get(level.getServer()).registerPoi(poi);
        LootNodeLookup lookup = new LootNodeLookup(settlementId, poiId, node);

        LootNodeSavedData storage = LootNodeSavedData.get(level.getServer());
        helper.assertTrue(storage.state(node).isEmpty(), "unopened authored node must have no persisted contents");

        LootNodeSessionService service = new LootNodeSessionService();
        CapturingPlayer first = new CapturingPlayer(level, "loot-first");
        CapturingPlayer second = new CapturingPlayer(level, "loot-second");
        first.setPos(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D);
        second.setPos(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D);
        // The 1 and 10 arguments are the same values findNonEmptyNode passes to the generator.
        helper.assertValueEqual(service.open(first, lookup, 1, 10), LootNodeSessionService.OpenStatus.OPENED, "first successful server open");
        helper.assertTrue(storage.state(node).isPresent(), "state must be committed only after the vanilla menu opens");
        helper.assertValueEqual(service.open(second, lookup, 1, 10), LootNodeSessionService.OpenStatus.OPENED, "second simultaneous server open");
        helper.assertValueEqual(service.activeSessionCount(), 1, "two players must share one node/context session");
        helper.assertValueEqual(containerContents(first.containerMenu), containerContents(second.containerMenu),
            "simultaneous viewers must see identical contents");

        // Reading the active clock before and after the withdrawal brackets whatever time the
        // service used, so the scheduled respawn must lie between before plus three days and after
        // plus three days.
        long activeBeforeWithdrawal = LootRespawnClock.now(level);
        // Only the first nine slots are the node's container; both content helpers read the same
        // range. orElseThrow fails the test if the roll left every slot empty.
        Slot firstOccupied = first.containerMenu.slots.stream().limit(9).filter(Slot::hasItem).findFirst().orElseThrow();
        int before = firstOccupied.getItem().getCount();
        firstOccupied.remove(1);
        // setChanged is called after remove so the change is signalled the way a real slot edit
        // would be, which is what the immediate-persistence check relies on.
        firstOccupied.setChanged();
        int after = firstOccupied.getItem().getCount();
        helper.assertValueEqual(after, before - 1, "one item must be withdrawn exactly once");
        helper.assertValueEqual(containerContents(first.containerMenu), containerContents(second.containerMenu),
            "partial withdrawal must be immediately shared without copying");
        helper.assertValueEqual(storage.state(node).orElseThrow().contents(), storedContents(first.containerMenu),
            "partial withdrawal must persist immediately");
        long activeAfterWithdrawal = LootRespawnClock.now(level);
        long scheduledRespawn = storage.state(node).orElseThrow().respawnAtActiveTick();
        helper.assertTrue(
            scheduledRespawn >= activeBeforeWithdrawal + LootRespawnClock.durationForDays(3)
                && scheduledRespawn <= activeAfterWithdrawal + LootRespawnClock.durationForDays(3),
            "actual withdrawal must schedule exactly three fixed active DTC days");

        // Vanilla daylight/sleep mutates the overworld clock; active loot time must not follow
        // that jump or make the partially emptied node due.
        Holder<WorldClock> overworldClock = level.registryAccess().get(WorldClocks.OVERWORLD)
            .orElseThrow(() -> new IllegalStateException("overworld clock registry entry is missing"));
        // A jump of 720_000 ticks is applied to the overworld clock, and the finally block
        // restores the original total so the rest of the test and later tests see the real time
        // even if an assertion throws.
        long originalClockTime = level.getOverworldClockTime();
        long activeBeforeClockJump = LootRespawnClock.now(level);
        try {
            level.getServer().clockManager().setTotalTicks(overworldClock, originalClockTime + 720_000L);
            helper.assertValueEqual(LootRespawnClock.now(level), activeBeforeClockJump,
                "sleep/daylight-style world-clock jump must not advance active loot time");
            helper.assertTrue(!storage.state(node).orElseThrow().respawnDue(LootRespawnClock.now(level)),
                "sleep/daylight-style world-clock jump must not make loot due");
        } finally {
            level.getServer().clockManager().setTotalTicks(overworldClock, originalClockTime);
        }

        // Closing goes through doCloseContainer on the stub player so the service sees an ordinary
        // close.
        first.doCloseContainer();
        helper.assertValueEqual(service.activeSessionCount(), 1, "closing one viewer must retain the other shared view");
        second.doCloseContainer();
        helper.assertValueEqual(service.activeSessionCount(), 0, "last close may release only transient menu state");

        // A new service has no in-memory sessions, so reopening with it can only show the earlier
        // partial contents if they come from LootNodeSavedData.
        LootNodeSessionService restartedService = new LootNodeSessionService();
        CapturingPlayer afterRestart = new CapturingPlayer(level, "loot-restart");
        afterRestart.setPos(origin.getX() + 0.5D, origin.getY(), origin.getZ() + 0.5D);
        helper.assertValueEqual(restartedService.open(afterRestart, lookup, 1, 10), LootNodeSessionService.OpenStatus.OPENED,
            "restart-style reopen");
        helper.assertValueEqual(storedContents(afterRestart.containerMenu), storage.state(node).orElseThrow().contents(),
            "restart-style reopen must reuse persisted partial contents without reroll");
        afterRestart.doCloseContainer();

        BlockPos failedOrigin = origin.offset(2, 0, 0);
        WorldLootNode failedNode = node(poiId, "loot/minecraft_stone/failed_" + Math.abs(runIdentity.hashCode()), dimension, failedOrigin);
        // The failure case uses its own POI id and a position two blocks away on x, so its node is
        // distinct from the node opened above.
        UUID failedPoiId = stableUuid("failed-poi", runIdentity);
        failedNode = node(failedPoiId,
            "loot/minecraft_stone/failed_" + Math.abs(runIdentity.hashCode()), dimension, failedOrigin);
        SettlementIndexSavedData.get(level.getServer()).registerPoi(
            poi(settlementId, failedPoiId, dimension, failedOrigin, List.of(failedNode)));
        LootNodeLookup failedLookup = new LootNodeLookup(settlementId, failedPoiId, failedNode);
        // RejectingPlayer refuses every menu, which drives the service's OPEN_FAILED path.
        RejectingPlayer rejected = new RejectingPlayer(level, "loot-rejected");
        rejected.setPos(failedOrigin.getX() + 0.5D, failedOrigin.getY(), failedOrigin.getZ() + 0.5D);
        helper.assertValueEqual(new LootNodeSessionService().open(rejected, failedLookup, 1, 10),
            LootNodeSessionService.OpenStatus.OPEN_FAILED, "rejected vanilla menu open");
        helper.assertTrue(storage.state(failedNode).isEmpty(), "a failed menu open must not mark the authored node opened or persist loot");
    }

    /**
     * Tries up to 256 definition names, numbered by candidate index. For each one it derives the
     * seed the way the service does, from the level seed, the settlement id, the node and
     * BASE_CONTEXT_UUID, and rolls with the generator. It returns the first node whose stacks are
     * non-empty and throws if all 256 come up empty.
     */
    private static WorldLootNode findNonEmptyNode(ServerLevel level, UUID settlementId, UUID poiId,
        String dimension, BlockPos origin, LootDataSnapshot snapshot, String runIdentity
    ) {
        DeterministicLootGenerator generator = new DeterministicLootGenerator();
        for (int candidate = 0; candidate < 256; candidate++) {
            WorldLootNode node = node(poiId, "loot/minecraft_stone/session_" + Math.abs(runIdentity.hashCode()) + "_" + candidate,
                dimension, origin);
            long seed = LootNodeSessionService.deterministicSeed(
                level.getSeed(), settlementId, node, LootNodeSavedData.BASE_CONTEXT_UUID);
            if (!generator.generate(snapshot, LootClass.TRASH_BAG, 1, seed, 10).stacks().isEmpty()) {
                return node;
            }
        }
        throw new IllegalStateException("could not find deterministic non-empty test node");
    }

    /**
     * Builds a single-block, free-loot TRASH_BAG node at the given block. The interaction box is
     * the block's coordinates scaled by 16; for example, block (3,4,5) gives (48,64,80) to
     * (64,80,96).
     */
    private static WorldLootNode node(UUID poiId, String def, String dimension, BlockPos block) {
        WorldPoint position = new WorldPoint(dimension, block.getX(), block.getY(), block.getZ());
        return new WorldLootNode(poiId, def, de.quavero.settlements.common.model.LootClass.TRASH_BAG,
            "b7_settlements:loot_session_gametest", position,
            List.of(position), 0, false, new WorldInteractionBox(block.getX() * 16, block.getY() * 16, block.getZ() * 16,
            (block.getX() + 1) * 16, (block.getY() + 1) * 16, (block.getZ() + 1) * 16),
            LootGroupingRule.SINGLE_BLOCK, 1, LootNodeMode.FREE_LOOT);
    }

    /**
     * The footprint is a 3×3×3 box centred on origin and is passed for all three box arguments.
     * The remaining lists are empty, and only the given loot nodes are attached.
     */
    private static PoiRecord poi(UUID settlementId, UUID poiId, String dimension, BlockPos origin, List<WorldLootNode> loot) {
        BlockBox footprint = new BlockBox(origin.getX() - 1, origin.getY() - 1, origin.getZ() - 1,
            origin.getX() + 1, origin.getY() + 1, origin.getZ() + 1);
        return new PoiRecord(poiId, settlementId, "b7_settlements:loot_session_gametest", dimension,
            footprint, footprint, footprint, List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
            List.of(), loot, null, null, 0, false, 991L, 1, 6);
    }

    /**
     * Produces one string per slot for slots 0 to 8, with "" for an empty slot, so two menus
     * compare equal only when every position matches, gaps included.
     */
    private static List<String> containerContents(AbstractContainerMenu menu) {
        List<String> result = new ArrayList<>();
        for (int index = 0; index < 9; index++) {
            ItemStack stack = menu.getSlot(index).getItem();
            result.add(stack.isEmpty() ? "" : stack.getItem() + "x" + stack.getCount());
        }
        return List.copyOf(result);
    }

    /**
     * Skips empty slots and records damage only for damageable stacks with a damage value above
     * zero, otherwise null. The equality checks against persisted contents therefore hold only
     * when storage keeps stacks in this same form.
     */
    private static List<LootNodeSavedData.StoredLootStack> storedContents(AbstractContainerMenu menu) {
        List<LootNodeSavedData.StoredLootStack> result = new ArrayList<>();
        for (int index = 0; index < 9; index++) {
            ItemStack stack = menu.getSlot(index).getItem();
            if (!stack.isEmpty()) {
                String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                Integer damage = stack.isDamageableItem() && stack.getDamageValue() > 0
                    ? stack.getDamageValue() : null;
                result.add(new LootNodeSavedData.StoredLootStack(itemId, stack.getCount(), damage));
            }
        }
        return List.copyOf(result);
    }

    /**
     * UUID.nameUUIDFromBytes gives a name-based id, so the same role and run identity always map
     * to the same UUID. The NUL separators keep different role and identity splits from producing
     * the same bytes.
     */
    private static UUID stableUuid(String role, String runIdentity) {
        return UUID.nameUUIDFromBytes(("dtc-loot-session\0" + role + "\0" + runIdentity)
            .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Replaces the networked menu opening with a direct construction. Each call uses the next
     * container id, starting at 1, stores the menu in containerMenu and returns its id. The
     * profile gets a random UUID for each instance.
     */
    private static class CapturingPlayer extends ServerPlayer {
        private int nextContainerId = 1;
        private CapturingPlayer(ServerLevel level, String name) {
            super(level.getServer(), level, new GameProfile(UUID.randomUUID(), name), ClientInformation.createDefault());
        }

        @Override
        public OptionalInt openMenu(@Nullable MenuProvider provider) {
            // A null provider, or a provider that returns no menu, yields an empty result, leaving
            // containerMenu unchanged.
            if (provider == null) {
                return OptionalInt.empty();
            }
            AbstractContainerMenu menu = provider.createMenu(nextContainerId++, getInventory(), this);
            if (menu == null) {
                return OptionalInt.empty();
            }
            containerMenu = menu;
            return OptionalInt.of(menu.containerId);
        }
    }

    /**
     * Always returns an empty result without asking the provider for a menu, so nothing is created
     * and containerMenu is left as it was.
     */
    private static final class RejectingPlayer extends CapturingPlayer {
        private RejectingPlayer(ServerLevel level, String name) {
            super(level, name);
        }
        @Override
        public OptionalInt openMenu(@Nullable MenuProvider provider) {
            return OptionalInt.empty();
        }
    }
}
