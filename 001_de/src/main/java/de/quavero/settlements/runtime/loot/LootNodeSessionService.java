/*
 * Opens shared, withdrawal-only chest menus for free-loot world nodes, builds their contents from
 * SHA-256-derived seeds and persists them through LootNodeSavedData. open checks the node mode,
 * the loaded loot data, the loot class and tier, and whether storage needs recovery. It then
 * either restores saved state, cleaning it and possibly respawning it, or builds a provisional
 * session that is written to storage only after the menu has opened. Each Session wraps a
 * PersistentContainer whose change, open and close callbacks write withdrawals back against a
 * revision number and deplete non-respawning nodes once they are empty. Item quality is carried as
 * a tier plus an owner bitmask (Core and Survival), and prepareContents rebuilds the stacks and
 * checks that each owner reads the expected tier back before the contents are used. All sessions
 * live in one map keyed by node stable key and context UUID.
 */
package de.quavero.settlements.runtime.loot;

import com.mojang.logging.LogUtils;

import de.calsator.neofab.Bruecke2;
import de.morau.dtccore.registry.ModDataComponents;
import de.morau.dtccore.tier.TieredToolSystem;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.LootNodeLookup;
import de.quavero.settlements.runtime.api.SurvivalLootQualityBridge;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;
import de.quavero.settlements.runtime.reload.RuntimeCatalogContexts;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

import org.slf4j.Logger;

/** Deterministically generates, persists, and serves loot through validated containers. */
public final class LootNodeSessionService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Size of every loot container, and the most stacks shown. toItemStacks stops after this many,
     * qualityBySlot arrays have this length, and honey is only appended while fewer stacks than
     * this exist.
     */
    private static final int MENU_SLOTS = 9;
    /**
     * Number of seeds tried for one respawn generation. It is also the exclusive upper bound that
     * deterministicRespawnSeed accepts for attempt, so valid attempts are 0 to 7.
     */
    private static final int DISTINCT_RESPAWN_ATTEMPTS = 8;

    /**
     * One live session per node and context, shared by every player who opens that node. Sessions
     * remove themselves with remove(key, this), so a newer session stored under the same key is
     * never dropped by an older one.
     */
    private final Map<SessionKey, Session> sessions = new HashMap<>();
    private final DeterministicLootGenerator generator = new DeterministicLootGenerator();

    /**
     * Wraps a POI lookup as access through LootNodeAccess.poi, then continues like the access
     * overload.
     */
    public OpenStatus open(final ServerPlayer player, final LootNodeLookup lookup,
            final int effectiveTier,
            final int equalTierMissionMoneyReward) {
        return open(player, LootNodeAccess.poi(lookup), effectiveTier,
                equalTierMissionMoneyReward);
    }

    /**
     * Uses the runtime catalog bundle that RuntimeCatalogContexts requires for the player's level.
     */
    public OpenStatus open(final ServerPlayer player, final LootNodeAccess access,
            final int effectiveTier, final int equalTierMissionMoneyReward) {
        return open(player, access, effectiveTier, equalTierMissionMoneyReward,
                RuntimeCatalogContexts.get().require(player.level()));
    }

    /**
     * Passes a null server hit, so no immersive presentation is attached after opening.
     */
    public OpenStatus open(final ServerPlayer player, final LootNodeAccess access,
            final int effectiveTier,
            final int equalTierMissionMoneyReward, final DtcRuntimeCatalogBundle bundle) {
        return open(player, access, effectiveTier, equalTierMissionMoneyReward,
                bundle.lootData(), bundle.lootObjectProfiles(), null);
    }

    /**
     * Same as the bundle overload, but a non-null serverHit lets an opened withdrawal menu receive
     * the immersive presentation.
     */
    public OpenStatus open(final ServerPlayer player, final LootNodeAccess access,
            final int effectiveTier,
            final int equalTierMissionMoneyReward, final DtcRuntimeCatalogBundle bundle,
            final BlockHitResult serverHit) {
        return open(player, access, effectiveTier, equalTierMissionMoneyReward,
                bundle.lootData(), bundle.lootObjectProfiles(), serverHit);
    }

    /**
     * Checks run cheapest-first and each one returns at once: the wrong mode gives WRONG_MODE,
     * while missing data, an unknown loot class, a tier the profile does not permit, or storage in
     * recovery each give DATA_UNAVAILABLE. Only after these checks is a session found or built.
     */
    private OpenStatus open(final ServerPlayer player, final LootNodeAccess access,
            final int effectiveTier,
            final int equalTierMissionMoneyReward, final LootDataSnapshot snapshot,
            final LootObjectProfileCatalog.Snapshot profiles, final BlockHitResult serverHit) {
        final WorldLootNode node = access.node();
        if (node.mode() != LootNodeMode.FREE_LOOT) {
            return OpenStatus.WRONG_MODE;
        }
        // A snapshot generation of zero or below means no loot data has been loaded.
        if (snapshot.generation() <= 0L) {
            return OpenStatus.DATA_UNAVAILABLE;
        }
        final LootDataSnapshot.LootProfile runtimeProfile;
        try {
            // The node's loot class is mapped to the runtime LootClass by enum name. valueOf
            // throws for an unknown name, and that exception, like any runtime exception from
            // profile, becomes DATA_UNAVAILABLE.
            runtimeProfile = snapshot.profile(LootClass.valueOf(node.lootClass().name()));
        } catch (final RuntimeException invalidProfile) {
            return OpenStatus.DATA_UNAVAILABLE;
        }
        if (!runtimeProfile.tierPermitted(effectiveTier)) {
            return OpenStatus.DATA_UNAVAILABLE;
        }

        final LootNodeSavedData storage = LootNodeSavedData.get(player.level().getServer());
        // While storage needs recovery, no node can be opened, so nothing reads or writes possibly
        // inconsistent saves.
        if (storage.requiresRecovery()) {
            return OpenStatus.DATA_UNAVAILABLE;
        }
        // The POI's current context UUID is part of the session key, so a context change leads to
        // a different session. stillValid also compares it on every check.
        final UUID contextUuid = storage.contextUuid(node.poiUuid());
        final SessionKey key = new SessionKey(node.stableKey(), contextUuid);
        final LootDataSnapshot.RespawnPolicy respawnPolicy = snapshot.respawnPolicy();
        // Respawn timing uses LootRespawnClock ticks for this level; the same clock stamps later
        // withdrawals.
        final long activeTick = LootRespawnClock.now(player.level());
        Session session = sessions.get(key);
        if (session == null) {
            LootNodeSavedData.LootNodeState persisted = storage.state(node.stableKey(), contextUuid)
                    .orElse(null);
            if (persisted != null) {
                // Saved contents are normalized first, and this may rewrite storage. A null result
                // means quality could not be rebuilt or the cleanup write was rejected.
                final PreparedState preparedState = preparePersistedState(
                        storage, node, persisted, snapshot);
                if (preparedState == null) {
                    return OpenStatus.DATA_UNAVAILABLE;
                }
                persisted = preparedState.state();
                PreparedContents prepared = preparedState.contents();
                // Respawn happens only when the policy is enabled and the saved state reports it
                // is due at the current tick. Otherwise the cleaned saved contents are served
                // unchanged.
                if (respawnPolicy.enabled() && persisted.respawnDue(activeTick)) {
                    final List<LootNodeSavedData.StoredLootStack> refreshed;
                    try {
                        // Any runtime exception here, including quality-owner or overflow failures
                        // from generation, is logged and reported as DATA_UNAVAILABLE, so no
                        // partial result is stored.
                        refreshed = generateDistinctRespawn(snapshot, access, effectiveTier,
                                player.level().getSeed(), contextUuid, persisted,
                                equalTierMissionMoneyReward);
                    } catch (final RuntimeException exception) {
                        LOGGER.error("DTC loot node {} could not be regenerated; interaction failed closed",
                                node.stableKey(), exception);
                        return OpenStatus.DATA_UNAVAILABLE;
                    }
                    prepared = prepareContents(refreshed, snapshot);
                    if (prepared == null) {
                        LOGGER.error("DTC loot node {} generated equipment whose quality could not be reconstructed; respawn was not committed",
                                node.stableKey());
                        return OpenStatus.DATA_UNAVAILABLE;
                    }
                    // The refresh is conditional on the revision read above. An empty result means
                    // storage refused it at that revision, which is reported as CONTEXT_CHANGED.
                    persisted = storage.refreshIfEligible(node, persisted.revision(), activeTick,
                            LootRespawnClock.durationForDays(respawnPolicy.dtcDays()),
                            prepared.stored()).orElse(null);
                    if (persisted == null) {
                        return OpenStatus.CONTEXT_CHANGED;
                    }
                    // Reject if the stored contents are not the freshly generated ones.
                    if (!persisted.contents().equals(prepared.stored())) {
                        return OpenStatus.CONTEXT_CHANGED;
                    }
                }
                // The session starts committed because its state already exists in storage, so the
                // first change is written at once.
                session = new Session(key, access, persisted, prepared.menuStacks(), storage,
                        profiles, respawnPolicy, player.level().getServer(), true);
            } else {
                // A first visit derives its seed from the world seed, the access seed scope, the
                // node and the context. Every first visit under the same inputs therefore yields
                // the same loot until something is stored.
                final long seed = deterministicSeed(player.level().getSeed(),
                        access.seedScopeUuid(), node, contextUuid);
                final List<LootNodeSavedData.StoredLootStack> generated;
                try {
                    generated = generate(snapshot, access, effectiveTier, seed,
                            equalTierMissionMoneyReward);
                } catch (final RuntimeException exception) {
                    LOGGER.error("DTC loot node {} could not be generated; interaction failed closed",
                            node.stableKey(), exception);
                    return OpenStatus.DATA_UNAVAILABLE;
                }
                final PreparedContents prepared = prepareContents(generated, snapshot);
                if (prepared == null) {
                    LOGGER.error("DTC loot node {} generated equipment whose quality could not be reconstructed; initial generation was not committed",
                            node.stableKey());
                    return OpenStatus.DATA_UNAVAILABLE;
                }
                // A provisional state with revision 1 is held only in memory. commitProvisional
                // stores it after the menu has opened.
                final LootNodeSavedData.LootNodeState provisional =
                        new LootNodeSavedData.LootNodeState(node.stableKey(), node.poiUuid(),
                                contextUuid, prepared.stored(), 1L);
                session = new Session(key, access, provisional, prepared.menuStacks(), storage,
                        profiles, respawnPolicy, player.level().getServer(), false);
            }
            // The session is registered before the menu opens, so a second player opening at the
            // same time gets the same container.
            sessions.put(key, session);
        }
        // A session that has been invalidated is never opened again.
        if (!session.valid) {
            return OpenStatus.CONTEXT_CHANGED;
        }
        final Session selected = session;
        // Every player's WithdrawalChestMenu is built over the same session container, so all
        // viewers see the same slots.
        final SimpleMenuProvider provider = new SimpleMenuProvider((containerId, inventory, ignored)
                        -> new WithdrawalChestMenu(containerId, inventory, selected.container),
                Component.translatable("gui.b7_settlements.loot.title"));
        // openMenu returns an empty result when no menu was opened. The session is then dropped
        // unless another viewer still holds it.
        if (player.openMenu(provider).isEmpty()) {
            selected.removeIfUnused();
            return OpenStatus.OPEN_FAILED;
        }
        // The opened menu is captured before committing, because a failed commit closes it and the
        // later identity check must refer to this menu.
        final AbstractContainerMenu openedMenu = player.containerMenu;
        // Provisional sessions are persisted only after the menu has opened.
        if (!selected.committed && !selected.commitProvisional()) {
            // No revision was created; close the menu so the generated stacks are dropped.
            selected.invalidateAndClose();
            return OpenStatus.CONTEXT_CHANGED;
        }
        // Re-registers the session under its key, so after a successful open the map holds the
        // session that has this viewer.
        sessions.put(key, selected);
        // The presentation is attached only when a server hit was supplied and the player is still
        // looking at the menu that was just opened.
        if (serverHit != null && openedMenu instanceof WithdrawalChestMenu
                && player.containerMenu == openedMenu) {
            try {
                // Component positions are packed with BlockPos.asLong for the presentation bridge.
                final long[] componentPositions = access.node().componentPositions().stream()
                        .mapToLong(component -> component.blockPos().asLong()).toArray();
                ImmersiveLootPresentationBridge.attach(player, openedMenu, serverHit, componentPositions);
            } catch (final RuntimeException | LinkageError ignored) {
                // The presentation is cosmetic; a bridge failure must not affect opening.
            }
        }
        return OpenStatus.OPENED;
    }

    /** Closes all live containers and drops their sessions. */
    public void clear() {
        // The values are copied first, because invalidateAndClose removes each session from the
        // map during the loop.
        List.copyOf(sessions.values()).forEach(Session::invalidateAndClose);
    }

    /** Invalidates only containers whose resolved access is bound to the given dimension. */
    public void clearDimension(final String dimension) {
        // Matches on the dimension string of the node's anchor.
        List.copyOf(sessions.values()).stream()
                .filter(session -> session.access.node().anchor().dimension().equals(dimension))
                .forEach(Session::invalidateAndClose);
    }

    /** Invalidates registered containers for one POI. */
    public void invalidatePoi(final UUID poiUuid) {
        // Uses the same copy-then-invalidate pattern as clear, selecting sessions by the node's
        // POI UUID.
        List.copyOf(sessions.values()).stream()
                .filter(session -> session.access.node().poiUuid().equals(poiUuid))
                .forEach(Session::invalidateAndClose);
    }

    /** Invalidates containers for one logical node. */
    public void invalidateNode(final WorldLootNode node) {
        // Selects sessions by stable key, so sessions of the same node in every context are
        // closed.
        List.copyOf(sessions.values()).stream()
                .filter(session -> session.access.node().stableKey().equals(node.stableKey()))
                .forEach(Session::invalidateAndClose);
    }

    public int activeSessionCount() {
        return sessions.size();
    }

    /**
     * Rebuilds saved contents and writes them back only when normalization changed them. For
     * example, a saved stack whose item id is no longer registered becomes an empty slot in
     * toItemStacks, canonicalStored drops it, and the shorter list is stored at the same revision.
     * The method returns null when quality cannot be rebuilt or the conditional write is rejected,
     * and it leaves storage untouched on the quality failure.
     */
    private static PreparedState preparePersistedState(
            final LootNodeSavedData storage, final WorldLootNode node,
            LootNodeSavedData.LootNodeState persisted, final LootDataSnapshot snapshot) {
        PreparedContents prepared = prepareContents(persisted.contents(), snapshot);
        if (prepared == null) {
            LOGGER.error("DTC cannot safely reconstruct persisted equipment quality for loot node {}; access failed closed without mutating its saved contents",
                    node.stableKey());
            return null;
        }

        if (!prepared.stored().equals(persisted.contents())) {
            LOGGER.warn("DTC cleaned unavailable or invalid persisted stacks from loot node {}",
                    node.stableKey());
            final Optional<LootNodeSavedData.LootNodeState> cleaned = storage.updateContents(
                    node, persisted.contextUuid(), persisted.revision(), prepared.stored());
            if (cleaned.isEmpty()) {
                return null;
            }
            persisted = cleaned.orElseThrow();
        }
        return new PreparedState(persisted, prepared);
    }

    /**
     * Turns the generator's result into stored stacks. Unregistered ids are skipped, counts are
     * clamped to the maximum stack size, quality owners are detected, and a quality tier and
     * deterministic damage are set. A honey bottle may then be appended.
     */
    private List<LootNodeSavedData.StoredLootStack> generate(final LootDataSnapshot snapshot,
            final LootNodeAccess access,
            final int effectiveTier, final long seed, final int equalTierMissionMoneyReward) {
        final WorldLootNode node = access.node();
        final LootClass runtimeClass = LootClass.valueOf(node.lootClass().name());
        final DeterministicLootGenerator.LootResult result = generator.generate(
                snapshot, runtimeClass, effectiveTier, seed, equalTierMissionMoneyReward);
        final List<LootNodeSavedData.StoredLootStack> stored =
                new ArrayList<>(result.stacks().size());
        for (final DeterministicLootGenerator.LootStack generated : result.stacks()) {
            final Item item = BuiltInRegistries.ITEM.getOptional(
                    Identifier.parse(generated.registryId())).orElse(null);
            if (item == null) {
                LOGGER.warn("DTC generated item {} disappeared after catalog reload; skipped safely",
                        generated.registryId());
                continue;
            }
            final ItemStack probe = new ItemStack(item);
            // For example, a generated count of 80 for an item whose stacks hold 64 is stored as
            // 64.
            final int count = Math.min(generated.count(), probe.getMaxStackSize());
            final LootDataSnapshot.LootEntry entry = snapshot.entriesById().get(generated.registryId());
            // Only armor and weapon entries query the Survival bridge. Tools and unknown ids rely
            // on Core detection through TieredToolSystem alone.
            final boolean survivalQualityCandidate = entry != null && (entry.category() == LootCategory.ARMOR
                    || entry.category() == LootCategory.WEAPON);
            final int qualityOwners = detectedQualityOwners(probe, survivalQualityCandidate);
            // A negative owner count means the Survival integration was not ready. The thrown
            // exception makes open fail with DATA_UNAVAILABLE instead of storing a stack without
            // its quality.
            if (qualityOwners < 0) {
                throw new IllegalStateException("loaded DTC Survival loot-quality API is unavailable");
            }
            // Any recognized owner gives the stack the effective tier as its quality. Stacks with
            // no owner carry neither a tier nor an owner mask.
            final Integer qualityTier = qualityOwners == 0 ? null : effectiveTier;
            final Integer damage = deterministicDamage(snapshot, generated.registryId(), item,
                    qualityTier, qualityOwners, seed);
            stored.add(new LootNodeSavedData.StoredLootStack(
                    generated.registryId(), count, damage, qualityTier,
                    qualityOwners == 0 ? null : qualityOwners));
        }
        // Honey is added only if the seeded roll hits, there is still a free menu slot, and the
        // item is registered. It is stored as a single bottle with no damage or quality.
        if (honeySelected(seed, access.honeyChancePercent())
                && stored.size() < MENU_SLOTS
                && BuiltInRegistries.ITEM.containsKey(Identifier.parse("minecraft:honey_bottle"))) {
            stored.add(new LootNodeSavedData.StoredLootStack(
                    "minecraft:honey_bottle", 1, null));
        }
        return List.copyOf(stored);
    }

    /** Retries only deterministic seeds for the same generation until the saved signature changes. */
    private List<LootNodeSavedData.StoredLootStack> generateDistinctRespawn(
            final LootDataSnapshot snapshot, final LootNodeAccess access,
            final int effectiveTier, final long worldSeed, final UUID contextUuid,
            final LootNodeSavedData.LootNodeState previous, final int equalTierMissionMoneyReward) {
        List<LootNodeSavedData.StoredLootStack> candidate = List.of();
        final long nextGeneration = Math.addExact(previous.generation(), 1L);
        for (int attempt = 0; attempt < DISTINCT_RESPAWN_ATTEMPTS; attempt++) {
            final long seed = deterministicRespawnSeed(
                    worldSeed, access.seedScopeUuid(), access.node(), contextUuid,
                    nextGeneration, attempt);
            candidate = generate(snapshot, access, effectiveTier, seed,
                    equalTierMissionMoneyReward);
            if (!candidate.isEmpty()
                    && !LootNodeSavedData.generationFingerprint(candidate)
                    .equals(previous.generationFingerprint())) {
                return candidate;
            }
        }
        // Fall back to the last candidate, even if it matches the previous result.
        LOGGER.debug("DTC loot node {} has no distinct result after {} deterministic attempts",
                access.node().stableKey(), DISTINCT_RESPAWN_ATTEMPTS);
        return candidate;
    }

    /** Stable honey decision derived from the generation seed. */
    static boolean honeySelected(final long seed, final int chancePercent) {
        if (chancePercent < 0 || chancePercent > 100) {
            throw new IllegalArgumentException("honey chance must be 0..100");
        }
        return chancePercent > 0
                && Math.floorMod(stableHash(seed, "phase-five-honey"), 100L) < chancePercent;
    }

    /**
     * Only TOOL, ARMOR and WEAPON entries can be damaged; every other id returns null, meaning
     * undamaged.
     */
    private static Integer deterministicDamage(final LootDataSnapshot snapshot,
            final String itemId, final Item item, final Integer qualityTier, final int qualityOwners,
            final long seed) {
        final LootDataSnapshot.LootEntry entry = snapshot.entriesById().get(itemId);
        if (entry == null || (entry.category() != LootCategory.TOOL
                && entry.category() != LootCategory.ARMOR
                && entry.category() != LootCategory.WEAPON)) {
            return null;
        }
        // Quality is applied to the probe first, so damageability and maximum damage are read from
        // the stack as it will be stored.
        final ItemStack probe = new ItemStack(item);
        if (qualityTier != null) {
            applyQuality(probe, qualityTier, qualityOwners);
        }
        // About three in four damageable items are damaged by 25 to 75 percent.
        if (probe.isDamageableItem()
                && Math.floorMod(stableHash(seed, itemId, "damaged"), 4L) != 0L) {
            // floorMod by 51 gives 0..50, so the percentage is 25 to 75 inclusive. A separate hash
            // label keeps it independent of the damaged-or-not roll.
            final int percentage = 25 + (int) Math.floorMod(
                    stableHash(seed, itemId, "damage-percent"), 51L);
            return damageAtPercentage(probe.getMaxDamage(), percentage);
        }
        return null;
    }

    /**
     * Integer percentage of the maximum, kept within 1..max-1 so the item is damaged but never
     * broken. For example, max 250 at 40 percent gives 100, and max 2 at 25 percent gives 0, which
     * is raised to 1. Inputs below 2 or outside 1..99 throw.
     */
    static int damageAtPercentage(final int maximumDamage, final int percentage) {
        if (maximumDamage < 2) {
            throw new IllegalArgumentException("maximum damage must allow a damaged item");
        }
        if (percentage < 1 || percentage > 99) {
            throw new IllegalArgumentException("damage percentage must be 1..99");
        }
        return Math.max(1, Math.min(maximumDamage - 1, maximumDamage * percentage / 100));
    }

    /**
     * State of one shared container: its storage revision for conditional writes, the last stored
     * contents, the quality prototypes used on write-back, and the players currently viewing it.
     */
    private final class Session {
        private final SessionKey key;
        private final LootNodeAccess access;
        private final LootNodeSavedData storage;
        private final LootObjectProfileCatalog.Snapshot profiles;
        private final MinecraftServer server;
        /**
         * Zero when the session is not refreshable; otherwise the policy's day count converted by
         * LootRespawnClock.
         */
        private final long respawnDelayTicks;
        private final PersistentContainer container;
        private UUID contextUuid;
        /**
         * Expected revision for the next conditional write. It is updated after each accepted
         * write, so a write from another path makes the next update fail.
         */
        private long revision;
        // Last persisted contents, used to detect withdrawals.
        private List<LootNodeSavedData.StoredLootStack> lastContents;
        /**
         * One prototype per prepared slot, used to put quality tier and owners back onto stacks
         * read from the menu, since the menu holds plain ItemStacks.
         */
        private final List<QualityBinding> qualityBindings;
        /**
         * Server players with this container open. When the set becomes empty on close, the
         * session leaves the map.
         */
        private final Set<ServerPlayer> viewers = new HashSet<>();
        private final boolean refreshable;
        // Provisional sessions are committed on their first successful open; persisted ones
        // start committed.
        private boolean committed;
        /**
         * Cleared only by invalidateAndClose. After that, validity checks fail and change
         * callbacks are ignored.
         */
        private boolean valid = true;

        private Session(final SessionKey key, final LootNodeAccess access,
                final LootNodeSavedData.LootNodeState state,
                final List<ItemStack> preparedMenuStacks,
                final LootNodeSavedData storage,
                final LootObjectProfileCatalog.Snapshot profiles,
                final LootDataSnapshot.RespawnPolicy respawnPolicy,
                final MinecraftServer server,
                final boolean committed) {
            this.key = key;
            this.access = access;
            this.storage = storage;
            this.profiles = profiles;
            this.server = server;
            this.contextUuid = state.contextUuid();
            this.revision = state.revision();
            this.lastContents = state.contents();
            // qualityBindings throws if the prepared stacks and the state's contents differ in
            // length.
            this.qualityBindings = qualityBindings(preparedMenuStacks, state.contents());
            // Only live nodes in the base context respawn.
            this.refreshable = respawnPolicy.enabled()
                    && LootNodeSavedData.BASE_CONTEXT_UUID.equals(state.contextUuid())
                    && !state.tombstone();
            this.respawnDelayTicks = refreshable
                    ? LootRespawnClock.durationForDays(respawnPolicy.dtcDays())
                    : 0L;
            this.committed = committed;
            // The container calls back into this session for validity, changes, opens and closes.
            // All persistence therefore goes through these methods.
            this.container = new PersistentContainer(
                    preparedMenuStacks,
                    this::stillValid, this::changed, this::opened, this::closed);
        }

        /**
         * The player must be a server player in the node's dimension, the POI context must be
         * unchanged, the profiles must still validate the node, and the player must be within
         * interaction range of at least one component that is still indexed. A node with no
         * components never passes.
         */
        private boolean stillValid(final Player player) {
            if (!valid || !(player instanceof final ServerPlayer serverPlayer)) {
                return false;
            }
            final WorldLootNode node = access.node();
            if (!node.anchor().dimension().equals(
                    serverPlayer.level().dimension().identifier().toString())) {
                return false;
            }
            if (!storage.contextUuid(node.poiUuid()).equals(contextUuid)
                    || !profiles.validates(serverPlayer.level(), node)) {
                return false;
            }
            boolean nearComponent = false;
            for (final WorldPoint component : node.componentPositions()) {
                final BlockPos position = new BlockPos(component.x(), component.y(), component.z());
                // A zero buffer means the player's normal block interaction reach is used
                // unchanged.
                if (serverPlayer.isWithinBlockInteractionRange(position, 0.0D)
                        && access.stillIndexed(serverPlayer.level(), component)) {
                    nearComponent = true;
                    break;
                }
            }
            return nearComponent;
        }

        /**
         * Ignored until the session is committed, so a provisional session never writes before
         * commitProvisional. Withdrawal is detected by comparing total item counts; for example, 5
         * stored items dropping to 3 is a withdrawal. A withdrawal from a refreshable node also
         * stamps the current tick and respawn delay, while other changes, such as a reorder, are
         * plain content updates.
         */
        private void changed(final List<ItemStack> contents) {
            if (!valid || !committed) {
                return;
            }
            final List<LootNodeSavedData.StoredLootStack> stored = captureStored(contents,
                    qualityBindings);
            final boolean withdrewItems = totalItems(stored) < totalItems(lastContents);
            // Both writes are conditional on the session's revision and context UUID.
            final Optional<LootNodeSavedData.LootNodeState> updated = withdrewItems && refreshable
                    ? storage.updateContentsAfterLoot(access.node(), contextUuid, revision,
                    stored, LootRespawnClock.now(server), respawnDelayTicks)
                    : storage.updateContents(access.node(), contextUuid, revision, stored);
            if (updated.isEmpty()) {
                // The stored state changed elsewhere; close all viewers instead of overwriting it.
                invalidateAndClose();
                return;
            }
            final LootNodeSavedData.LootNodeState persisted = updated.orElseThrow();
            revision = persisted.revision();
            lastContents = persisted.contents();
            // A non-refreshable node that becomes empty is depleted through the level of any
            // current viewer. With no viewer present, depletion waits for the last close.
            if (persisted.contents().isEmpty() && !refreshable) {
                // A node that does not respawn is depleted once emptied.
                final ServerPlayer viewer = viewers.stream().findFirst().orElse(null);
                if (viewer != null) {
                    access.deplete(viewer.level(), profiles);
                }
            }
        }

        private void opened(final ContainerUser user) {
            if (user instanceof final ServerPlayer player) {
                viewers.add(player);
            }
        }

        private void closed(final ContainerUser user) {
            if (user instanceof final ServerPlayer player) {
                viewers.remove(player);
            }
            if (viewers.isEmpty()) {
                // The last viewer's close depletes a committed, non-refreshable node that is
                // empty. The session is then removed in every case.
                if (committed && !refreshable && isEmpty(container)
                        && user instanceof final ServerPlayer player) {
                    access.deplete(player.level(), profiles);
                }
                sessions.remove(key, this);
            }
        }

        /**
         * Writes the provisional contents through openOrCreate. The commit succeeds only if the
         * stored state's contents equal the ones shown; if storage already held different
         * contents, the menu must not show these, so false is returned. Exceptions are logged and
         * also return false.
         */
        private boolean commitProvisional() {
            if (committed) {
                return true;
            }
            final LootNodeSavedData.OpenResult opened;
            try {
                opened = storage.openOrCreate(access.node(), contextUuid, () -> lastContents,
                        LootRespawnClock.now(server), respawnDelayTicks).orElse(null);
            } catch (final RuntimeException exception) {
                LOGGER.error("DTC loot node {} could not be committed after opening",
                        access.node().stableKey(), exception);
                return false;
            }
            if (opened == null || !opened.state().contents().equals(lastContents)) {
                return false;
            }
            revision = opened.state().revision();
            lastContents = opened.state().contents();
            committed = true;
            return true;
        }

        /**
         * Used when opening failed: the session is kept only if some player already views it.
         */
        private void removeIfUnused() {
            if (viewers.isEmpty()) {
                sessions.remove(key, this);
            }
        }

        /**
         * valid is cleared before viewers are closed, so change callbacks fired while closing are
         * ignored. Viewers are copied and cleared first because closing triggers the close
         * callback, which edits the set. A player without a connection is closed on the server
         * side only, through doCloseContainer.
         */
        private void invalidateAndClose() {
            valid = false;
            sessions.remove(key, this);
            final List<ServerPlayer> activeViewers = List.copyOf(viewers);
            viewers.clear();
            for (final ServerPlayer player : activeViewers) {
                if (player.connection != null) {
                    player.closeContainer();
                } else {
                    player.doCloseContainer();
                }
            }
        }
    }

    /**
     * A fixed nine-slot SimpleContainer that rejects insertion, forwards validity, open and close
     * to the session, and reports each change as a copied snapshot except while loading.
     */
    private static final class PersistentContainer extends SimpleContainer
            implements WithdrawalChestMenu.ReorderableLoot {
        private final Predicate<Player> validity;
        private final Consumer<List<ItemStack>> changed;
        private final Consumer<ContainerUser> opened;
        private final Consumer<ContainerUser> closed;
        /**
         * True while the constructor fills slots and while reorder rewrites them. This suppresses
         * per-slot change callbacks, so a reorder produces a single persisted change.
         */
        private boolean loading = true;

        private PersistentContainer(final List<ItemStack> contents,
                final Predicate<Player> validity, final Consumer<List<ItemStack>> changed,
                final Consumer<ContainerUser> opened,
                final Consumer<ContainerUser> closed) {
            super(MENU_SLOTS);
            this.validity = validity;
            this.changed = changed;
            this.opened = opened;
            this.closed = closed;
            // Contents beyond the ninth stack are not placed.
            for (int index = 0; index < Math.min(MENU_SLOTS, contents.size()); index++) {
                setItem(index, contents.get(index));
            }
            loading = false;
        }

        @Override
        public boolean canPlaceItem(final int slot, final ItemStack stack) {
            // Players can take items out but never place any in.
            return false;
        }

        @Override
        public void reorder(final List<ItemStack> sorted) {
            if (sorted.size() != getContainerSize()) {
                throw new IllegalArgumentException("Invalid loot sort size");
            }
            loading = true;
            try {
                for (int index = 0; index < sorted.size(); index++) {
                    setItem(index, sorted.get(index).copy());
                }
            } finally {
                loading = false;
            }
            setChanged();
        }

        @Override
        public boolean stillValid(final Player player) {
            return validity.test(player);
        }

        @Override
        public void startOpen(final ContainerUser containerUser) {
            opened.accept(containerUser);
        }

        @Override
        public void stopOpen(final ContainerUser containerUser) {
            closed.accept(containerUser);
        }

        @Override
        public void setChanged() {
            // The parent notification always runs; the session callback is skipped during loading
            // and before the callback field is set.
            super.setChanged();
            if (!loading && changed != null) {
                changed.accept(snapshot(this));
            }
        }
    }

    /**
     * Normalizes the owners, builds the stacks, and verifies that each owner reads back its tier.
     * It then reads canonical stored values back from the stacks. If anything changed along the
     * way, it rebuilds and re-verifies from the canonical list. For example, a saved quantity of
     * 100 for an item whose stacks hold 64 canonicalizes to 64. toItemStacks keeps an empty
     * placeholder for unknown ids, so the slot arrays stay aligned with the stacks. Null signals
     * any failure.
     */
    private static PreparedContents prepareContents(
            final List<LootNodeSavedData.StoredLootStack> requested,
            final LootDataSnapshot snapshot) {
        final List<LootNodeSavedData.StoredLootStack> owned =
                normalizeQualityOwners(requested, snapshot);
        if (owned == null) {
            return null;
        }
        final int[] requestedQuality = qualityBySlot(owned);
        final int[] requestedOwners = qualityOwnersBySlot(owned);
        List<ItemStack> menuStacks = toItemStacks(owned);
        if (!qualitiesReconstructed(menuStacks, requestedQuality, requestedOwners)) {
            return null;
        }
        final List<LootNodeSavedData.StoredLootStack> normalized =
                canonicalStored(menuStacks, requestedQuality, requestedOwners);
        // Rebuild and re-verify quality when normalization changed the contents.
        if (!normalized.equals(owned) || !owned.equals(requested)) {
            final int[] normalizedQuality = qualityBySlot(normalized);
            final int[] normalizedOwners = qualityOwnersBySlot(normalized);
            menuStacks = toItemStacks(normalized);
            if (!qualitiesReconstructed(menuStacks, normalizedQuality, normalizedOwners)) {
                return null;
            }
        }
        return new PreparedContents(menuStacks, normalized);
    }

    /** Adds newly-owned tool authority to legacy saves while preserving the original tier. */
    private static List<LootNodeSavedData.StoredLootStack> normalizeQualityOwners(
            final List<LootNodeSavedData.StoredLootStack> requested, final LootDataSnapshot snapshot) {
        final List<LootNodeSavedData.StoredLootStack> result = new ArrayList<>(requested.size());
        for (final LootNodeSavedData.StoredLootStack value : requested) {
            if (value.qualityTier() == null) {
                result.add(value);
                continue;
            }
            final Item item = BuiltInRegistries.ITEM.getOptional(
                    Identifier.parse(value.itemId())).orElse(null);
            if (item == null) {
                // Kept as is; toItemStacks turns it into an empty slot.
                result.add(value);
                continue;
            }
            // Query Survival for persisted Survival owners, unknown entries, armor and weapons.
            final int persistedOwners = value.qualityOwners() == null ? 0 : value.qualityOwners();
            final LootDataSnapshot.LootEntry entry = snapshot.entriesById().get(value.itemId());
            final boolean querySurvival = (persistedOwners & QUALITY_OWNER_SURVIVAL) != 0
                    || entry == null
                    || entry.category() == LootCategory.ARMOR
                    || entry.category() == LootCategory.WEAPON;
            final int detectedOwners = detectedQualityOwners(
                    new ItemStack(item), querySurvival);
            if (detectedOwners < 0) {
                return null;
            }
            final int owners = persistedOwners | detectedOwners;
            // A stack with saved quality but no owner rejects the whole load.
            if (owners == 0) {
                return null;
            }
            result.add(new LootNodeSavedData.StoredLootStack(value.itemId(), value.quantity(),
                    value.damage(), value.qualityTier(), owners));
        }
        return List.copyOf(result);
    }

    /**
     * Stops after nine stacks and turns unknown ids into empty slots. Quantity is clamped to the
     * stack maximum. Quality is applied before damage, so the damage clamp uses the maximum damage
     * of the quality-applied stack.
     */
    private static List<ItemStack> toItemStacks(
            final List<LootNodeSavedData.StoredLootStack> stored) {
        final List<ItemStack> result = new ArrayList<>(MENU_SLOTS);
        for (final LootNodeSavedData.StoredLootStack value : stored) {
            if (result.size() == MENU_SLOTS) {
                break;
            }
            final Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(value.itemId()))
                    .orElse(null);
            if (item == null) {
                LOGGER.warn("DTC persisted loot item {} is no longer registered; skipped safely",
                        value.itemId());
                result.add(ItemStack.EMPTY);
                continue;
            }
            final ItemStack stack = new ItemStack(item,
                    Math.min(value.quantity(), new ItemStack(item).getMaxStackSize()));
            if (value.qualityTier() != null) {
                applyQuality(stack, value.qualityTier(),
                        value.qualityOwners() == null ? 0 : value.qualityOwners());
            }
            if (value.damage() != null && stack.isDamageableItem()) {
                // Damage is capped at max-1 so a stored value can never create a broken item; for
                // example, 300 on a maximum of 250 becomes 249.
                stack.setDamageValue(Math.min(value.damage(), Math.max(0, stack.getMaxDamage() - 1)));
            }
            result.add(stack);
        }
        return result;
    }

    /**
     * Reads stored values back from built stacks, skipping empty slots. A damage of 0 and a
     * quality or owner mask of 0 are stored as null, matching the form produced by generation.
     */
    private static List<LootNodeSavedData.StoredLootStack> canonicalStored(
            final List<ItemStack> contents, final int[] qualityBySlot, final int[] ownersBySlot) {
        final List<LootNodeSavedData.StoredLootStack> result = new ArrayList<>();
        for (int slot = 0; slot < contents.size(); slot++) {
            final ItemStack stack = contents.get(slot);
            if (stack.isEmpty()) continue;
            final String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            final Integer damage = stack.isDamageableItem() && stack.getDamageValue() > 0
                    ? stack.getDamageValue() : null;
            final int quality = slot < qualityBySlot.length ? qualityBySlot[slot] : 0;
            final int owners = slot < ownersBySlot.length ? ownersBySlot[slot] : 0;
            result.add(new LootNodeSavedData.StoredLootStack(itemId, stack.getCount(), damage,
                    quality == 0 ? null : quality, owners == 0 ? null : owners));
        }
        return List.copyOf(result);
    }

    /**
     * Converts menu contents into stored stacks on each change. Since slot order can change
     * through withdrawal or reorder, quality is found by matching prototypes instead of by slot
     * index.
     */
    private static List<LootNodeSavedData.StoredLootStack> captureStored(
            final List<ItemStack> contents, final List<QualityBinding> bindings) {
        final List<LootNodeSavedData.StoredLootStack> result = new ArrayList<>();
        for (final ItemStack stack : contents) {
            if (stack.isEmpty()) continue;
            final String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            final Integer damage = stack.isDamageableItem() && stack.getDamageValue() > 0
                    ? stack.getDamageValue() : null;
            // Match the exact prototype first, then the same item with equal damage; quality
            // metadata is never invented for unmatched stacks.
            final QualityBinding binding = bindings.stream()
                    .filter(candidate -> ItemStack.isSameItemSameComponents(stack, candidate.prototype()))
                    .findFirst()
                    .orElseGet(() -> bindings.stream()
                            .filter(candidate -> BuiltInRegistries.ITEM.getKey(candidate.prototype().getItem())
                                    .toString().equals(itemId)
                                    && equalDamage(candidate.prototype(), damage))
                            .findFirst()
                            .orElse(null));
            final Integer quality = binding == null ? null : binding.qualityTier();
            final Integer owners = binding == null ? null : binding.qualityOwners();
            if (binding == null) {
                LOGGER.error("DTC shared loot menu contained an unbound stack {}; persisted without invented quality metadata",
                        itemId);
            }
            result.add(new LootNodeSavedData.StoredLootStack(itemId, stack.getCount(), damage,
                    quality, owners));
        }
        return List.copyOf(result);
    }

    /**
     * Non-damageable and undamaged stacks both count as damage null, the same form captureStored
     * uses.
     */
    private static boolean equalDamage(final ItemStack stack, final Integer damage) {
        final Integer prototypeDamage = stack.isDamageableItem() && stack.getDamageValue() > 0
                ? stack.getDamageValue() : null;
        return Objects.equals(prototypeDamage, damage);
    }

    /**
     * Each prototype is a one-item copy of the prepared stack in the same slot, paired with that
     * slot's saved tier and owners.
     */
    private static List<QualityBinding> qualityBindings(final List<ItemStack> menuStacks,
            final List<LootNodeSavedData.StoredLootStack> stored) {
        if (menuStacks.size() != stored.size()) {
            throw new IllegalArgumentException("prepared loot stacks and persisted contents differ");
        }
        final List<QualityBinding> result = new ArrayList<>(stored.size());
        for (int slot = 0; slot < stored.size(); slot++) {
            final ItemStack prototype = menuStacks.get(slot);
            final LootNodeSavedData.StoredLootStack value = stored.get(slot);
            result.add(new QualityBinding(prototype.copyWithCount(1), value.qualityTier(),
                    value.qualityOwners()));
        }
        return List.copyOf(result);
    }

    /** Prefers the Survival tier, then the Core tier, then the persisted fallback. */
    static Integer selectQualityTier(final OptionalInt survivalTier, final int coreTier,
            final int persistedFallbackTier) {
        if (survivalTier.isPresent() && survivalTier.getAsInt() != 0) {
            return survivalTier.getAsInt();
        }
        if (coreTier != 0) {
            return coreTier;
        }
        return persistedFallbackTier == 0 ? null : persistedFallbackTier;
    }

    /**
     * The array always has nine entries, with 0 meaning no quality. Entries beyond the stored list
     * stay 0, and stacks past nine are ignored.
     */
    private static int[] qualityBySlot(final List<LootNodeSavedData.StoredLootStack> stored) {
        final int[] result = new int[MENU_SLOTS];
        for (int slot = 0; slot < Math.min(MENU_SLOTS, stored.size()); slot++) {
            final Integer tier = stored.get(slot).qualityTier();
            result[slot] = tier == null ? 0 : tier;
        }
        return result;
    }

    private static int[] qualityOwnersBySlot(final List<LootNodeSavedData.StoredLootStack> stored) {
        final int[] result = new int[MENU_SLOTS];
        for (int slot = 0; slot < Math.min(MENU_SLOTS, stored.size()); slot++) {
            final Integer owners = stored.get(slot).qualityOwners();
            result[slot] = owners == null ? 0 : owners;
        }
        return result;
    }

    /**
     * Bit flags of the owner mask. A mask of 3 means both Core and Survival own the stack's
     * quality.
     */
    private static final int QUALITY_OWNER_CORE = 1;
    private static final int QUALITY_OWNER_SURVIVAL = 1 << 1;

    /**
     * Core ownership comes from TieredToolSystem resolving the item. Survival ownership is asked
     * only when requested. -1 means the Survival integration was not ready either before or after
     * the query, and callers must fail instead of treating the stack as unowned.
     */
    private static int detectedQualityOwners(final ItemStack stack, final boolean querySurvival) {
        int result = TieredToolSystem.resolve(stack.getItem()).isPresent()
                ? QUALITY_OWNER_CORE : 0;
        if (querySurvival) {
            if (!SurvivalLootQualityBridge.integrationReady()) {
                return -1;
            }
            if (SurvivalLootQualityBridge.supports(stack)) {
                result |= QUALITY_OWNER_SURVIVAL;
            }
            // Recheck readiness after querying support.
            if (!SurvivalLootQualityBridge.integrationReady()) {
                return -1;
            }
        }
        return result;
    }

    private static void applyQuality(final ItemStack stack, final int quality, final int owners) {
        // Each owner present in the mask writes the same tier through its own API.
        if ((owners & QUALITY_OWNER_CORE) != 0) {
            TieredToolSystem.setTier(stack, quality);
        }
        if ((owners & QUALITY_OWNER_SURVIVAL) != 0) {
            SurvivalLootQualityBridge.apply(stack, quality);
        }
    }

    /** A quality owner must reconstruct itself; neither API may masquerade as the other. */
    private static boolean qualitiesReconstructed(final List<ItemStack> stacks,
            final int[] expectedBySlot, final int[] ownersBySlot) {
        for (int slot = 0; slot < Math.min(stacks.size(), expectedBySlot.length); slot++) {
            final int expected = expectedBySlot[slot];
            final int owners = slot < ownersBySlot.length ? ownersBySlot[slot] : 0;
            final ItemStack stack = stacks.get(slot);
            if (expected != 0 && !stack.isEmpty()) {
                // A stack with quality but no recognized owner fails closed.
                if (owners == 0) {
                    return false;
                }
                // Reads the TOOL_TIER value with 0 as the default; it is compared only when the
                // Core bit is set.
                final int coreTier = Bruecke2.dc_getOrDefault(stack, ModDataComponents.TOOL_TIER, 0);
                if ((owners & QUALITY_OWNER_CORE) != 0 && coreTier != expected) {
                    return false;
                }
                if ((owners & QUALITY_OWNER_SURVIVAL) != 0) {
                    final OptionalInt survivalTier =
                            SurvivalLootQualityBridge.read(stack);
                    if (survivalTier.isEmpty() || survivalTier.getAsInt() != expected) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The compact constructor stores immutable copies of both lists.
     */
    private record PreparedContents(List<ItemStack> menuStacks,
            List<LootNodeSavedData.StoredLootStack> stored) {
        private PreparedContents {
            menuStacks = List.copyOf(menuStacks);
            stored = List.copyOf(stored);
        }
    }

    private record PreparedState(LootNodeSavedData.LootNodeState state,
            PreparedContents contents) {}

    /**
     * The prototype is copied again on construction, so changes to the caller's stack cannot alter
     * the binding.
     */
    private record QualityBinding(ItemStack prototype, Integer qualityTier,
            Integer qualityOwners) {
        private QualityBinding {
            prototype = prototype.copy();
        }
    }

    /**
     * Every slot is copied, including empty ones, so the list always has the container's size and
     * does not share stacks with the live menu.
     */
    private static List<ItemStack> snapshot(final Container container) {
        final List<ItemStack> result = new ArrayList<>(container.getContainerSize());
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            result.add(container.getItem(slot).copy());
        }
        return result;
    }

    private static boolean isEmpty(final Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (!container.getItem(slot).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * addExact throws ArithmeticException if the sum overflows a long.
     */
    private static long totalItems(final List<LootNodeSavedData.StoredLootStack> contents) {
        long result = 0L;
        for (final LootNodeSavedData.StoredLootStack stack : contents) {
            result = Math.addExact(result, stack.quantity());
        }
        return result;
    }

    /** Stable seed, independent of the requesting player and chunk state. */
    public static long deterministicSeed(final long worldSeed, final UUID settlementUuid,
            final WorldLootNode node,
            final UUID contextUuid) {
        // Values are hashed in this order. A change to the node's generation version or to the
        // context therefore gives a different first-generation seed.
        return stableHash(worldSeed, settlementUuid, node.poiUuid(), node.assetId(),
                node.localNodeId(), node.generationVersion(), contextUuid);
    }

    /** Deterministic seed for one respawn generation and retry attempt. */
    public static long deterministicRespawnSeed(final long worldSeed, final UUID settlementUuid,
            final WorldLootNode node, final UUID contextUuid, final long generation, final int attempt) {
        if (generation < 2L || attempt < 0 || attempt >= DISTINCT_RESPAWN_ATTEMPTS) {
            throw new IllegalArgumentException("invalid respawn generation seed");
        }
        return stableHash(worldSeed, settlementUuid, node.poiUuid(), node.assetId(),
                node.localNodeId(), node.generationVersion(), contextUuid,
                "respawn", generation, attempt);
    }

    /**
     * Each value is turned into text with String.valueOf, so null becomes the text null. Values
     * are separated by byte 31, so ("ab") and ("a", "b") hash differently. The first eight bytes
     * of the SHA-256 digest, read big-endian by ByteBuffer, form the result.
     */
    private static long stableHash(final Object... values) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (int index = 0; index < values.length; index++) {
                if (index > 0) digest.update((byte) 31);
                digest.update(String.valueOf(values[index]).getBytes(StandardCharsets.UTF_8));
            }
            return ByteBuffer.wrap(digest.digest(), 0, Long.BYTES).getLong();
        } catch (final NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }

    /**
     * Node stable key plus context UUID: the same node in another context is a separate session.
     */
    private record SessionKey(String stableNodeKey, UUID contextUuid) {}

    /**
     * Result of open. OPENED is the only success; the other values name the failed check, and
     * CONTEXT_CHANGED covers rejected conditional writes and invalidated sessions.
     */
    public enum OpenStatus { OPENED, WRONG_MODE, DATA_UNAVAILABLE, CONTEXT_CHANGED, OPEN_FAILED }
}
