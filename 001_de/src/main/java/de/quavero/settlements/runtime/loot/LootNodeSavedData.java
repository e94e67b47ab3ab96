/*
 * Stores persistent loot container state for settlement POIs: each free-loot node's contents for
 * each context, the mission context each POI is in, and the latest mission start day per POI.
 * Callers open a node, which rolls contents through a supplier only on first opening. Later they
 * write back using the revision they read, and a stale revision rejects the write. In the base
 * context, a withdrawal sets a respawn deadline in active ticks, and refreshIfEligible rolls a new
 * generation once the node is due and empty. Beginning, sealing, switching, aborting and ending
 * missions change which context key node lookups use. Every public mutator locks the instance and
 * refuses work when the stored data failed to decode.
 */
package de.quavero.settlements.runtime.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Either;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.WorldLootNode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.slf4j.Logger;

/**
 * Registered as world saved data through TYPE and obtained with get; it serializes as sorted JSON
 * encoded to UTF-8 bytes.
 */
public final class LootNodeSavedData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Context key for base (non-mission) loot; every mission method rejects it as a mission UUID,
     * so base and mission states never share a key.
     */
    public static final UUID BASE_CONTEXT_UUID = new UUID(0L, 0L);
    /**
     * Canonical hash reported when no saved data exists yet, so an absent snapshot still carries a
     * well-formed SHA-256 value.
     */
    private static final String ABSENT_ACCEPTANCE_SHA256 = Hashing.sha256(
            "DTC_LOOT_NODE_STATES_ACCEPTANCE_V1\0ABSENT".getBytes(StandardCharsets.UTF_8));
    /**
     * The only JSON keys accepted inside a persisted stack object; any other key makes decoding
     * fail and sends the instance into recovery.
     */
    private static final Set<String> STACK_FIELDS = Set.of(
            "item_id", "quantity", "damage", "quality_tier", "quality_owners");
    /**
     * Decoding accepts either a JSON string or raw bytes, and both go through the safe decoders.
     * Encoding always writes the byte form, so a save written as a string is rewritten as bytes
     * the next time it is saved.
     */
    private static final Codec<LootNodeSavedData> CODEC = Codec.either(Codec.STRING, Codec.BYTE_BUFFER).xmap(
            payload -> payload.map(LootNodeSavedData::decodeSafely, LootNodeSavedData::decodeUtf8Safely),
            data -> Either.right(ByteBuffer.wrap(data.encodeForStorageBytes())));
    public static final SavedDataType<LootNodeSavedData> TYPE =
            new SavedDataType<>(DtcSettlements.id("loot_node_states"), LootNodeSavedData::new, CODEC, null);

    /**
     * One state per node and context, so a node's base inventory and each mission's inventory are
     * kept apart.
     */
    private final Map<StateKey, LootNodeState> states = new HashMap<>();
    /**
     * Keyed by POI UUID, so a POI holds at most one mission context at a time, whether active or
     * sealed.
     */
    private final Map<UUID, MissionLootContext> missionContexts = new HashMap<>();
    /**
     * POI UUID to the latest mission start day recorded; duplicates are merged with max, so an
     * earlier day never overwrites a later one.
     */
    private final Map<UUID, Long> missionCooldownDays = new HashMap<>();
    /**
     * False only for an instance built from data flagged or found unrecoverable; such an instance
     * keeps all maps empty.
     */
    private final boolean persistenceHealthy;

    public LootNodeSavedData() {
        this.persistenceHealthy = true;
    }

    /**
     * Any exception thrown here propagates to decodeSafely, which replaces the whole load with a
     * recovery-required instance instead of a partial one.
     */
    private LootNodeSavedData(Persistence persisted) {
        // A recovery-flagged payload is not replayed; returning early leaves every map empty and
        // all later mutations refused.
        this.persistenceHealthy = !persisted.recoveryRequired();
        if (!this.persistenceHealthy) {
            return;
        }
        for (var state : safe(persisted.states())) {
            StateKey key = new StateKey(state.stableNodeKey(), state.contextUuid());
            // putIfAbsent detects two persisted records for the same node and context and rejects
            // the load rather than silently keeping one of them.
            if (this.states.putIfAbsent(key, state) != null) {
                throw new IllegalArgumentException("duplicate persisted loot state: " + key);
            }
        }
        for (var context : safe(persisted.missionContexts())) {
            Objects.requireNonNull(context.poiUuid(), "mission context POI UUID");
            Objects.requireNonNull(context.missionUuid(), "mission context mission UUID");
            if (BASE_CONTEXT_UUID.equals(context.missionUuid())) {
                throw new IllegalArgumentException("base context must not be persisted as active mission");
            }
            // Nulls in an older context record fall back to type LEGACY, tier 1 and the earliest
            // possible start day, and the record counts as sealed unless it was explicitly active.
            MissionLootContext restored = new MissionLootContext(
                    context.missionUuid(),
                    context.missionType() == null ? "LEGACY" : context.missionType(),
                    context.tier() == null ? 1 : context.tier(),
                    context.startDay() == null ? Long.MIN_VALUE : context.startDay(),
                    context.lifecycleActive() != null && context.lifecycleActive());
            if (this.missionContexts.putIfAbsent(context.poiUuid(), restored) != null) {
                throw new IllegalArgumentException("duplicate persisted mission context: " + context.poiUuid());
            }
        }
        for (var cooldown : safe(persisted.missionCooldowns())) {
            Objects.requireNonNull(cooldown.poiUuid(), "mission cooldown POI UUID");
            // Only validates the stored type; cooldowns are keyed by POI alone, so the type does
            // not select a separate cooldown. The return value is discarded.
            canonicalMissionType(cooldown.missionType());
            // For example, two entries for one POI with days 5 and 9 leave 9.
            this.missionCooldownDays.merge(cooldown.poiUuid(), cooldown.lastStartDay(), Math::max);
        }
    }

    public static LootNodeSavedData get(MinecraftServer server) {
        // computeIfAbsent creates and registers an empty healthy instance when none exists.
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public static AcceptanceSnapshot snapshot(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // Uses get rather than computeIfAbsent, so taking a snapshot never creates saved data as a
        // side effect.
        LootNodeSavedData data = server.getDataStorage().get(TYPE);
        return data == null ? AcceptanceSnapshot.absent() : data.acceptanceSnapshot();
    }

    public synchronized AcceptanceSnapshot acceptanceSnapshot() {
        // Counts stacks rather than items: one state holding stacks of 16 and 3 adds 2.
        long storedStackCount = this.states.values().stream()
                .mapToLong(state -> state.contents().size()).sum();
        long activeMissionContextCount = this.missionContexts.values().stream()
                .filter(MissionLootContext::lifecycleActive).count();
        long duplicates = 0L;
        Set<StateKey> stateKeys = new HashSet<>();
        for (var entry : this.states.entrySet()) {
            if (!stateKeys.add(entry.getKey())) {
                duplicates++;
            }
        }
        // Adds one for each mission UUID that already appeared under another POI.
        Set<UUID> missionUuids = new HashSet<>();
        for (MissionLootContext context : this.missionContexts.values()) {
            if (!missionUuids.add(context.missionUuid())) {
                duplicates++;
            }
        }
        // The hash covers the sorted canonical encoding, so equal contents give equal hashes
        // whatever the map iteration order. isDirty is read, not cleared, so a pending save
        // request survives the probe.
        return new AcceptanceSnapshot(true, Hashing.sha256(encodeForStorageBytes()),
                this.states.size(), storedStackCount,
                this.missionContexts.size(), activeMissionContextCount,
                this.missionCooldownDays.size(), duplicates, !this.persistenceHealthy,
                isDirty());
    }

    /**
     * Assigns a generated inventory to a node/generation only on its first opening.
     * Later quantity mutations and player contributions persist without being replaced.
     */
    public synchronized OpenResult openOrCreate(
            WorldLootNode node,
            Supplier<List<StoredLootStack>> initialContents) {
        // Unlike the Optional overloads, this variant throws when persistence needs recovery.
        requireHealthy();
        UUID contextUuid = contextUuid(requireFreeLootNode(node).poiUuid());
        // Yields empty, and orElseThrow then throws, if the context changed while the supplier
        // ran.
        return openOrCreateInContext(node, contextUuid, initialContents, 0L, 0L)
                .orElseThrow();
    }

    /**
     * Opens or creates a node state only if the caller still has an exact snapshot
     * of the mission context in which the container interaction began.
     */
    public synchronized Optional<OpenResult> openOrCreate(
            WorldLootNode node,
            UUID expectedContextUuid,
            Supplier<List<StoredLootStack>> initialContents) {
        // Reports unavailability as empty instead of throwing, so a container interaction can
        // simply fail to open.
        if (!this.persistenceHealthy) {
            return Optional.empty();
        }
        return openOrCreateInContext(node, expectedContextUuid, initialContents, 0L, 0L);
    }

    /**
     * Atomically opens or creates the state for an exact context snapshot and
     * stores the server tick used to re-roll only a completely empty public opening.
     * Contributions and withdrawals persist; no new stack enters a looted container.
     */
    public synchronized Optional<OpenResult> openOrCreate(
            WorldLootNode node,
            UUID expectedContextUuid,
            Supplier<List<StoredLootStack>> initialContents,
            long activeTick,
            long emptyResultRetryDelayTicks) {
        if (!this.persistenceHealthy) {
            return Optional.empty();
        }
        return openOrCreateInContext(node, expectedContextUuid, initialContents,
                activeTick, emptyResultRetryDelayTicks);
    }

    /**
     * Shared body of the openOrCreate overloads. An existing state is returned untouched without
     * calling the supplier, so loot for a node and generation is rolled exactly once.
     */
    private Optional<OpenResult> openOrCreateInContext(
            WorldLootNode node,
            UUID expectedContextUuid,
            Supplier<List<StoredLootStack>> initialContents,
            long activeTick,
            long emptyResultRetryDelayTicks) {
        requireFreeLootNode(node);
        Objects.requireNonNull(expectedContextUuid, "expectedContextUuid");
        Objects.requireNonNull(initialContents, "initialContents");
        // A zero delay is allowed here and means no empty-result retry deadline; negative values
        // are rejected outright.
        if (activeTick < 0L || emptyResultRetryDelayTicks < 0L) {
            throw new IllegalArgumentException(
                    "initial loot retry time must not be negative");
        }
        // Rejects callers whose snapshot predates a mission begin, end or switch for this POI.
        if (!expectedContextUuid.equals(contextUuid(node.poiUuid()))) {
            return Optional.empty();
        }
        StateKey key = new StateKey(node.stableKey(), expectedContextUuid);
        LootNodeState existing = this.states.get(key);
        if (existing != null) {
            return Optional.of(new OpenResult(existing, false));
        }
        // The supplier is called inside this lock, and a reentrant call from it could begin or end
        // a mission. The context check is therefore repeated before anything is stored.
        List<StoredLootStack> generated = validatedContents(initialContents.get());
        if (!expectedContextUuid.equals(contextUuid(node.poiUuid()))) {
            return Optional.empty();
        }
        // Only an empty roll in the base context with a positive delay gets a retry deadline. For
        // example, tick 1000 with delay 200 gives 1200. Otherwise the deadline is 0, meaning none.
        long emptyDeadline = generated.isEmpty()
                && BASE_CONTEXT_UUID.equals(expectedContextUuid)
                && emptyResultRetryDelayTicks > 0L
                ? saturatedAdd(activeTick, emptyResultRetryDelayTicks) : 0L;
        // A new state starts at revision 1 and generation 1, with a fingerprint of the rolled
        // contents.
        LootNodeState created = new LootNodeState(node.stableKey(), node.poiUuid(), expectedContextUuid,
                generated, 1L, 1L, emptyDeadline,
                generationFingerprint(generated), false);
        this.states.put(key, created);
        setDirty();
        return Optional.of(new OpenResult(created, true));
    }

    public synchronized Optional<LootNodeState> state(WorldLootNode node) {
        requireFreeLootNode(node);
        return state(node.stableKey(), contextUuid(node.poiUuid()));
    }

    /**
     * Direct lookup by key; the key must parse as a POI UUID and local ID, or this throws before
     * reading.
     */
    public synchronized Optional<LootNodeState> state(String stableNodeKey, UUID contextUuid) {
        validateStableNodeKey(stableNodeKey);
        Objects.requireNonNull(contextUuid, "contextUuid");
        return Optional.ofNullable(this.states.get(new StateKey(stableNodeKey, contextUuid)));
    }

    /**
     * Validates the inventory revision captured when a menu/container was opened and
     * atomically persists the next exact contents. Stale or missing states are rejected.
     */
    public synchronized Optional<LootNodeState> updateContents(
            WorldLootNode node,
            UUID expectedContextUuid,
            long expectedRevision,
            List<StoredLootStack> contents) {
        if (!this.persistenceHealthy) {
            return Optional.empty();
        }
        requireFreeLootNode(node);
        Objects.requireNonNull(expectedContextUuid, "expectedContextUuid");
        if (!expectedContextUuid.equals(contextUuid(node.poiUuid()))) {
            return Optional.empty();
        }
        StateKey key = new StateKey(node.stableKey(), expectedContextUuid);
        LootNodeState current = this.states.get(key);
        // Optimistic concurrency: the caller must pass the revision it read when the menu opened.
        // Two menus opened at revision 3 cannot both commit, because the first write moves the
        // state to 4.
        if (current == null || current.revision() != expectedRevision) {
            return Optional.empty();
        }
        // Generation, deadline, fingerprint and tombstone are carried over, so an edit never
        // counts as a new roll. On a tombstoned state, non-empty contents make the state
        // constructor throw.
        LootNodeState updated = new LootNodeState(
                current.stableNodeKey(),
                current.poiUuid(),
                current.contextUuid(),
                validatedContents(contents),
                Math.addExact(current.revision(), 1L),
                current.generation(),
                current.respawnAtActiveTick(),
                current.generationFingerprint(), current.tombstone());
        this.states.put(key, updated);
        setDirty();
        return Optional.of(updated);
    }

    /**
     * Persists a player withdrawal and, in neverending base-loot contexts, starts a
     * durable respawn cooldown when this interaction actually removed items.
     * Mission nodes never receive a base respawn deadline.
     *
     * The respawn deadline is measured in active play only, and a negative
     * time basis is rejected instead of treating the node as already due.
     */
    public synchronized Optional<LootNodeState> updateContentsAfterLoot(
            WorldLootNode node,
            UUID expectedContextUuid,
            long expectedRevision,
            List<StoredLootStack> contents,
            long activeTick,
            long respawnDelayTicks) {
        if (!this.persistenceHealthy) {
            return Optional.empty();
        }
        requireFreeLootNode(node);
        Objects.requireNonNull(expectedContextUuid, "expectedContextUuid");
        // The delay must be at least one tick; a zero delay would make the node due immediately.
        if (activeTick < 0L || respawnDelayTicks < 1L) {
            throw new IllegalArgumentException(
                    "invalid active-play respawn time");
        }
        if (!expectedContextUuid.equals(contextUuid(node.poiUuid()))) {
            return Optional.empty();
        }
        StateKey key = new StateKey(node.stableKey(), expectedContextUuid);
        LootNodeState current = this.states.get(key);
        // Tombstoned states are refused here, unlike in the plain updateContents.
        if (current == null || current.revision() != expectedRevision
                || current.tombstone()) {
            return Optional.empty();
        }
        List<StoredLootStack> validated = validatedContents(contents);
        // Compares total item counts, not stack lists. Rearranging or adding items is not a
        // withdrawal; going from 10 items to 7 is.
        boolean actualWithdrawal = totalItems(validated)
                < totalItems(current.contents());
        // Example: a withdrawal at tick 5000 with delay 6000 sets 11000. A deposit, or any change
        // in a mission context, keeps the previous deadline.
        long deadline = BASE_CONTEXT_UUID.equals(expectedContextUuid)
                && actualWithdrawal
                ? saturatedAdd(activeTick, respawnDelayTicks)
                : current.respawnAtActiveTick();
        LootNodeState updated = new LootNodeState(
                current.stableNodeKey(),
                current.poiUuid(),
                current.contextUuid(),
                validated,
                Math.addExact(current.revision(), 1L),
                current.generation(),
                deadline, current.generationFingerprint(), false);
        this.states.put(key, updated);
        setDirty();
        return Optional.of(updated);
    }

    /**
     * Atomically advances a due, continuously empty neverending base-loot node.
     * An empty generation only retries after the separate retry interval.
     */
    public synchronized Optional<LootNodeState> refreshIfEligible(
            WorldLootNode node,
            long expectedRevision,
            long activeTick,
            long emptyResultRetryDelayTicks,
            List<StoredLootStack> generatedContents) {
        // Invalid timing arguments yield empty here rather than an exception as in the other
        // methods.
        if (!this.persistenceHealthy || activeTick < 0L
                || emptyResultRetryDelayTicks < 1L) {
            return Optional.empty();
        }
        requireFreeLootNode(node);
        UUID contextUuid = contextUuid(node.poiUuid());
        // Mission contexts never respawn; only base loot refreshes.
        if (!BASE_CONTEXT_UUID.equals(contextUuid)) {
            return Optional.empty();
        }
        StateKey key = new StateKey(node.stableKey(), contextUuid);
        LootNodeState current = this.states.get(key);
        // All of these must hold: same revision, not tombstoned, still empty, a deadline set, and
        // the deadline reached. A deadline of 0 means no respawn is pending.
        if (current == null || current.revision() != expectedRevision
                || current.tombstone() || !current.contents().isEmpty()
                || current.respawnAtActiveTick() <= 0L
                || activeTick < current.respawnAtActiveTick()) {
            return Optional.empty();
        }
        List<StoredLootStack> generated = validatedContents(generatedContents);
        // An empty roll schedules another attempt. For example, tick 20000 with retry 1200 gives
        // 21200. A non-empty roll clears the deadline until the next withdrawal.
        long nextDeadline = generated.isEmpty()
                ? saturatedAdd(activeTick, emptyResultRetryDelayTicks) : 0L;
        // Both revision and generation advance, and the fingerprint describes the freshly rolled
        // contents.
        LootNodeState refreshed = new LootNodeState(
                current.stableNodeKey(), current.poiUuid(), current.contextUuid(),
                generated, Math.addExact(current.revision(), 1L),
                Math.addExact(current.generation(), 1L), nextDeadline,
                generationFingerprint(generated), false);
        this.states.put(key, refreshed);
        setDirty();
        return Optional.of(refreshed);
    }

    /** Updates contents in the node's current context. */
    public synchronized Optional<LootNodeState> updateContents(
            WorldLootNode node,
            long expectedRevision,
            List<StoredLootStack> contents) {
        // The context is read at call time, so this overload cannot detect a context change since
        // the caller opened the menu.
        return updateContents(node, contextUuid(requireFreeLootNode(node).poiUuid()),
                expectedRevision, contents);
    }

    /**
     * Creates an empty tombstoned state without rolling loot, consuming the
     * node's current generation.
     */
    public synchronized boolean consumeWithoutLoot(WorldLootNode node) {
        if (!this.persistenceHealthy) {
            return false;
        }
        requireFreeLootNode(node);
        UUID contextUuid = contextUuid(node.poiUuid());
        StateKey key = new StateKey(node.stableKey(), contextUuid);
        LootNodeState current = this.states.get(key);
        // Idempotent: an existing tombstone is left as it is, with no new revision and no dirty
        // mark.
        if (current != null && current.tombstone()) {
            return true;
        }
        // Overwrites any existing contents with an empty list while keeping the generation, so the
        // state is marked consumed without rolling.
        long revision = current == null ? 1L : Math.addExact(current.revision(), 1L);
        this.states.put(key, new LootNodeState(node.stableKey(), node.poiUuid(), contextUuid,
                List.of(), revision, current == null ? 1L : current.generation(),
                0L, generationFingerprint(List.of()), true));
        setDirty();
        return true;
    }

    /**
     * Legacy entry point: type LEGACY, tier 1, day 0, and cooldown 0, which makes
     * isMissionRepeatCoolingDown return false so the cooldown never blocks.
     */
    @Deprecated(forRemoval = false)
    public synchronized boolean beginMissionContext(UUID poiUuid, UUID missionUuid) {
        return beginMissionContext(poiUuid, missionUuid, "LEGACY", 1, 0L, 0L);
    }

    public synchronized boolean beginMissionContext(UUID poiUuid, UUID missionUuid,
            String missionType, int tier, long startDay, long cooldownDays) {
        if (!this.persistenceHealthy) {
            return false;
        }
        requireMissionIds(poiUuid, missionUuid);
        MissionLootContext replacement = new MissionLootContext(missionUuid, missionType, tier,
                startDay, true);
        MissionLootContext current = this.missionContexts.get(poiUuid);
        // A POI already holding a context accepts only the same mission UUID, type and tier; the
        // start day is ignored. A sealed match is reactivated, and any other mission is refused.
        if (current != null) {
            if (!current.sameGeneration(replacement)) {
                return false;
            }
            if (!current.lifecycleActive()) {
                this.missionContexts.put(poiUuid, current.activated());
                setDirty();
            }
            return true;
        }
        // Only a brand-new mission for the POI is checked against the cooldown and records a new
        // start day.
        if (isMissionRepeatCoolingDown(poiUuid, replacement.missionType(), startDay, cooldownDays)) {
            return false;
        }
        this.missionContexts.put(poiUuid, replacement);
        recordMissionCooldown(poiUuid, replacement.missionType(), startDay);
        setDirty();
        return true;
    }

    public synchronized boolean endMissionContext(UUID poiUuid, UUID missionUuid) {
        if (!this.persistenceHealthy) return false;
        requireMissionIds(poiUuid, missionUuid);
        MissionLootContext current = this.missionContexts.get(poiUuid);
        // Removing the context returns the POI to the base context. States stored under the
        // mission UUID are left in the map.
        if (current == null || !missionUuid.equals(current.missionUuid())) return false;
        this.missionContexts.remove(poiUuid);
        setDirty();
        return true;
    }

    public synchronized boolean sealMissionContext(UUID poiUuid, UUID missionUuid) {
        if (!this.persistenceHealthy) {
            return false;
        }
        requireMissionIds(poiUuid, missionUuid);
        MissionLootContext current = this.missionContexts.get(poiUuid);
        if (current == null || !missionUuid.equals(current.missionUuid())) {
            return false;
        }
        // Already sealed counts as success without a new write.
        if (!current.lifecycleActive()) {
            return true;
        }
        // The sealed context stays in place, so contextUuid still returns the mission UUID and
        // nodes keep resolving to mission-keyed states.
        this.missionContexts.put(poiUuid, current.sealed());
        setDirty();
        return true;
    }

    /**
     * Atomically seals the exact mission context and tombstones every FREE_LOOT
     * state for that mission, so items inserted earlier cannot become visible
     * again when the node is reopened.
     */
    public synchronized boolean abortUnstartedMissionContext(UUID poiUuid, UUID missionUuid,
            List<WorldLootNode> nodes) {
        if (!this.persistenceHealthy) {
            return false;
        }
        requireMissionIds(poiUuid, missionUuid);
        Objects.requireNonNull(nodes, "mission POI loot nodes");
        MissionLootContext currentContext = this.missionContexts.get(poiUuid);
        if (currentContext == null || !missionUuid.equals(currentContext.missionUuid())) {
            return false;
        }
        // Every node is checked before any state is written, so a foreign or duplicate node throws
        // and leaves the data unchanged.
        Set<String> unique = new HashSet<>();
        List<WorldLootNode> freeNodes = new ArrayList<>();
        for (WorldLootNode node : nodes) {
            requireNode(node);
            if (!poiUuid.equals(node.poiUuid())) {
                throw new IllegalArgumentException("mission loot node belongs to another POI");
            }
            if (!unique.add(node.stableKey())) {
                throw new IllegalArgumentException("duplicate mission loot node: " + node.stableKey());
            }
            // Nodes in other modes are validated but get no tombstone, since only free-loot nodes
            // own stored contents.
            if (node.mode() == LootNodeMode.FREE_LOOT) {
                freeNodes.add(node);
            }
        }
        for (WorldLootNode node : freeNodes) {
            // Keyed by the mission UUID directly, whether or not the node was ever opened.
            // Unopened nodes get a fresh tombstone at revision 1.
            StateKey key = new StateKey(node.stableKey(), missionUuid);
            LootNodeState existing = this.states.get(key);
            long revision = existing == null ? 1L : Math.addExact(existing.revision(), 1L);
            this.states.put(key, new LootNodeState(node.stableKey(), poiUuid, missionUuid,
                    List.of(), revision, existing == null ? 1L : existing.generation(),
                    0L, generationFingerprint(List.of()), true));
        }
        // Seals the context even if it was already sealed, and marks the data dirty in every
        // successful case.
        this.missionContexts.put(poiUuid, currentContext.sealed());
        setDirty();
        return true;
    }

    /**
     * Atomically replaces the POI's mission context and discards the node states
     * of the replaced mission.
     */
    @Deprecated(forRemoval = false)
    public synchronized boolean switchMissionContext(UUID poiUuid, UUID expectedMissionUuid,
            UUID replacementMissionUuid) {
        // Legacy variant with the same fixed type, tier, day and zero cooldown as the legacy
        // beginMissionContext.
        return switchMissionContext(poiUuid, expectedMissionUuid, replacementMissionUuid,
                "LEGACY", 1, 0L, 0L);
    }

    public synchronized boolean switchMissionContext(UUID poiUuid, UUID expectedMissionUuid,
            UUID replacementMissionUuid, String missionType, int tier, long startDay,
            long cooldownDays) {
        if (!this.persistenceHealthy) {
            return false;
        }
        requireMissionIds(poiUuid, expectedMissionUuid);
        requireMissionIds(poiUuid, replacementMissionUuid);
        MissionLootContext current = this.missionContexts.get(poiUuid);
        if (current == null || !expectedMissionUuid.equals(current.missionUuid())) {
            return false;
        }
        MissionLootContext replacement = new MissionLootContext(replacementMissionUuid,
                missionType, tier, startDay, true);
        // Switching to the same mission behaves like beginMissionContext on an existing context: a
        // generation match reactivates it, and a mismatch refuses the switch.
        if (expectedMissionUuid.equals(replacementMissionUuid)) {
            if (!current.sameGeneration(replacement)) return false;
            if (!current.lifecycleActive()) {
                this.missionContexts.put(poiUuid, current.activated());
                setDirty();
            }
            return true;
        }
        if (isMissionRepeatCoolingDown(poiUuid, replacement.missionType(), startDay, cooldownDays)) {
            return false;
        }
        this.missionContexts.put(poiUuid, replacement);
        // Discards only the old mission's states for this POI, matched by the "poiUuid/" key
        // prefix. For example, a key starting with this POI's UUID and a slash under the old
        // mission UUID is dropped.
        this.states.keySet().removeIf(key -> key.contextUuid().equals(expectedMissionUuid)
                && key.stableNodeKey().startsWith(poiUuid + "/"));
        recordMissionCooldown(poiUuid, replacement.missionType(), startDay);
        setDirty();
        return true;
    }

    /**
     * Read-only counterpart of beginMissionContext that mutates nothing. When a different mission
     * already holds the POI, the answer rests on the cooldown alone.
     */
    public synchronized boolean canStartMissionContext(UUID poiUuid, UUID missionUuid,
            String missionType, int tier, long startDay, long cooldownDays) {
        if (!this.persistenceHealthy) {
            return false;
        }
        requireMissionIds(poiUuid, missionUuid);
        MissionLootContext prospective = new MissionLootContext(missionUuid, missionType, tier, startDay, true);
        MissionLootContext current = this.missionContexts.get(poiUuid);
        if (current != null && current.missionUuid().equals(missionUuid)) {
            return current.sameGeneration(prospective);
        }
        return !isMissionRepeatCoolingDown(poiUuid, prospective.missionType(), startDay, cooldownDays);
    }

    /**
     * Example: last start day 10 with cooldown 3 makes day 13 available, so day 12 returns true
     * and day 13 returns false. A cooldown of 0 or less never blocks.
     */
    public synchronized boolean isMissionRepeatCoolingDown(UUID poiUuid, String missionType,
            long currentDay, long cooldownDays) {
        Objects.requireNonNull(poiUuid, "poiUuid");
        // The type is validated but not used as a key; the cooldown applies per POI across all
        // types.
        canonicalMissionType(missionType);
        if (cooldownDays <= 0L) {
            return false;
        }
        Long lastStartDay = this.missionCooldownDays.get(poiUuid);
        if (lastStartDay == null) {
            return false;
        }
        long availableDay;
        try {
            availableDay = Math.addExact(lastStartDay, cooldownDays);
        } catch (ArithmeticException overflow) {
            availableDay = Long.MAX_VALUE;
        }
        return currentDay < availableDay;
    }

    public synchronized Optional<MissionLootContext> missionContext(UUID poiUuid) {
        Objects.requireNonNull(poiUuid, "poiUuid");
        return Optional.ofNullable(this.missionContexts.get(poiUuid));
    }

    public synchronized UUID contextUuid(UUID poiUuid) {
        Objects.requireNonNull(poiUuid, "poiUuid");
        MissionLootContext context = this.missionContexts.get(poiUuid);
        // A sealed context still counts, so nodes of a sealed mission do not fall back to base
        // loot until the context is ended or switched.
        return context == null ? BASE_CONTEXT_UUID : context.missionUuid();
    }

    public synchronized int persistedStateCount() {
        return this.states.size();
    }

    public synchronized boolean requiresRecovery() {
        return !this.persistenceHealthy;
    }

    String encodeForStorage() {
        synchronized (this) {
            // Sorting by node key, then context, and sorting contexts and cooldowns by POI UUID
            // makes the output independent of hash-map order; the acceptance hash depends on this.
            List<LootNodeState> savedStates = this.states.values().stream()
                    .sorted(Comparator.comparing(LootNodeState::stableNodeKey)
                            .thenComparing(LootNodeState::contextUuid))
                    .toList();
            List<MissionContext> savedContexts = this.missionContexts.entrySet().stream()
                    .map(entry -> new MissionContext(entry.getKey(),
                            entry.getValue().missionUuid(), entry.getValue().missionType(),
                            entry.getValue().tier(), entry.getValue().startDay(),
                            entry.getValue().lifecycleActive()))
                    .sorted(Comparator.comparing(MissionContext::poiUuid))
                    .toList();
            List<MissionCooldown> savedCooldowns = this.missionCooldownDays.entrySet().stream()
                    .map(entry -> new MissionCooldown(
                            entry.getKey(), "POI_RESET", entry.getValue()))
                    .sorted(Comparator.comparing(MissionCooldown::poiUuid)).toList();
            // The recovery flag is written too, so a recovery-required instance reloads as
            // recovery-required.
            return DtcJson.toJson(new Persistence(savedStates, savedContexts, savedCooldowns,
                    !this.persistenceHealthy));
        }
    }

    private byte[] encodeForStorageBytes() {
        return encodeForStorage().getBytes(StandardCharsets.UTF_8);
    }

    static LootNodeSavedData decodeForStorage(String persisted) {
        // The raw-JSON check runs first because typed decoding would otherwise drop unknown stack
        // fields.
        rejectUnsupportedStackFields(persisted);
        Persistence restored = DtcJson.fromJson(persisted, Persistence.class);
        // A null decode result yields a fresh, healthy, empty instance.
        return restored == null ? new LootNodeSavedData() : new LootNodeSavedData(restored);
    }

    private static LootNodeSavedData decodeSafely(String persisted) {
        try {
            return decodeForStorage(persisted);
        } catch (RuntimeException exception) {
            // Any decoding or validation exception is turned into a recovery-required instance, so
            // loading does not fail and every loot mutation is refused instead.
            LOGGER.error("DTC loot-node persistence is invalid; all loot initialization is blocked until the save is repaired or restored",
                    exception);
            return new LootNodeSavedData(new Persistence(List.of(), List.of(), List.of(), true));
        }
    }

    private static LootNodeSavedData decodeUtf8Safely(ByteBuffer payload) {
        // duplicate() reads the bytes without moving the codec's buffer position.
        ByteBuffer copy = payload.duplicate();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        return decodeSafely(new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * Gson would otherwise discard unknown stack fields such as NBT.  Reject them
     * before codec decoding so a malformed or tampered container cannot be normalized.
     */
    private static void rejectUnsupportedStackFields(String json) {
        // Also enforces shape: the root must be an object, states and contents must be arrays or
        // absent, and every entry must be an object.
        JsonElement parsed = JsonParser.parseString(json);
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("loot state must be a JSON object");
        }
        JsonArray states = arrayOrEmpty(parsed.getAsJsonObject(), "states");
        for (JsonElement stateElement : states) {
            if (!stateElement.isJsonObject()) {
                throw new IllegalArgumentException("loot state entry must be an object");
            }
            JsonArray contents = arrayOrEmpty(
                    stateElement.getAsJsonObject(), "contents");
            for (JsonElement stackElement : contents) {
                if (!stackElement.isJsonObject()) {
                    throw new IllegalArgumentException("loot stack entry must be an object");
                }
                JsonObject stack = stackElement.getAsJsonObject();
                for (String field : stack.keySet()) {
                    if (!STACK_FIELDS.contains(field)) {
                        throw new IllegalArgumentException(
                                "unsupported persisted loot stack field: " + field);
                    }
                }
            }
        }
    }

    /**
     * Missing fields and explicit JSON null both read as an empty array; any other non-array value
     * throws.
     */
    private static JsonArray arrayOrEmpty(JsonObject object, String field) {
        JsonElement value = object.get(field);
        if (value == null || value.isJsonNull()) {
            return new JsonArray();
        }
        if (!value.isJsonArray()) {
            throw new IllegalArgumentException(field + " must be an array");
        }
        return value.getAsJsonArray();
    }

    private static WorldLootNode requireNode(WorldLootNode node) {
        return Objects.requireNonNull(node, "node");
    }

    /**
     * Every content operation goes through this check, so only free-loot nodes ever get a stored
     * state.
     */
    private static WorldLootNode requireFreeLootNode(WorldLootNode node) {
        requireNode(node);
        if (node.mode() != LootNodeMode.FREE_LOOT) {
            throw new IllegalArgumentException("only FREE_LOOT nodes may own generated contents");
        }
        return node;
    }

    private void requireHealthy() {
        if (!this.persistenceHealthy) {
            throw new IllegalStateException("loot-node persistence requires recovery");
        }
    }

    private static void requireMissionIds(UUID poiUuid, UUID missionUuid) {
        Objects.requireNonNull(poiUuid, "poiUuid");
        Objects.requireNonNull(missionUuid, "missionUuid");
        if (BASE_CONTEXT_UUID.equals(missionUuid)) {
            throw new IllegalArgumentException("base context is not a mission UUID");
        }
    }

    /**
     * Merging with max keeps the latest start day, so a replay with an older day cannot shorten
     * the cooldown.
     */
    private void recordMissionCooldown(UUID poiUuid, String missionType, long startDay) {
        Objects.requireNonNull(poiUuid, "poiUuid");
        canonicalMissionType(missionType);
        this.missionCooldownDays.merge(poiUuid, startDay, Math::max);
    }

    /**
     * Uppercases with the root locale, then allows only A to Z, 0 to 9 and underscore, in 1 to 128
     * characters. For example, "patrol_2" becomes "PATROL_2", while "a-b" throws.
     */
    private static String canonicalMissionType(String missionType) {
        if (missionType == null || missionType.isBlank() || missionType.length() > 128) {
            throw new IllegalArgumentException("mission type is required");
        }
        String canonical = missionType.toUpperCase(Locale.ROOT);
        for (int index = 0; index < canonical.length(); index++) {
            char value = canonical.charAt(index);
            if ((value < 'A' || value > 'Z') && (value < '0' || value > '9') && value != '_') {
                throw new IllegalArgumentException("invalid mission type: " + missionType);
            }
        }
        return canonical;
    }

    /**
     * Returns an immutable copy, so later changes to the caller's list cannot reach stored state.
     * A null list or a null element throws.
     */
    private static List<StoredLootStack> validatedContents(List<StoredLootStack> contents) {
        if (contents == null) {
            throw new IllegalArgumentException("loot contents are required");
        }
        List<StoredLootStack> copy = new ArrayList<>(contents.size());
        for (StoredLootStack stack : contents) {
            copy.add(Objects.requireNonNull(stack, "loot stack"));
        }
        return List.copyOf(copy);
    }

    /**
     * Stacks of the same item, damage, tier and owners are summed and sorted by identity before
     * hashing. Two stacks of 16 therefore hash the same as one of 32, in any order. Missing
     * optional values are written as "-".
     */
    static String generationFingerprint(List<StoredLootStack> contents) {
        Map<String, Long> quantitiesByIdentity = new TreeMap<>();
        for (StoredLootStack stack: validatedContents(contents)) {
            String identity = stack.itemId() + '\0' + (stack.damage() == null ? "-" : stack.damage())
                    + '\0' + (stack.qualityTier() == null ? "-" : stack.qualityTier())
                    + '\0' + (stack.qualityOwners() == null ? "-" : stack.qualityOwners());
            quantitiesByIdentity.merge(identity, (long) stack.quantity(),
                    (left, right) -> Math.addExact(left, right));
        }
        StringBuilder canonical = new StringBuilder();
        quantitiesByIdentity.forEach((identity, quantity) ->
                canonical.append(identity).append('\0').append(quantity).append('\n'));
        return Hashing.sha256(canonical.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static long totalItems(List<StoredLootStack> contents) {
        long result = 0L;
        for (StoredLootStack stack : contents) {
            // addExact throws on overflow rather than producing a wrapped total that could hide a
            // withdrawal.
            result = Math.addExact(result, stack.quantity());
        }
        return result;
    }

    /**
     * Clamps at the long maximum, so a huge delay sets a deadline that is never reached instead of
     * throwing.
     */
    private static long saturatedAdd(long left, long right) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException overflow) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * The key must be "<POI UUID>/<local id>" with at most 512 characters. The local part may not
     * contain a colon and must be a valid asset path under a fixed namespace.
     */
    private static void validateStableNodeKey(String stableNodeKey) {
        if (stableNodeKey == null || stableNodeKey.isBlank() || stableNodeKey.length() > 512) {
            throw new IllegalArgumentException("invalid stable loot node key");
        }
        int separator = stableNodeKey.indexOf('/');
        if (separator <= 0 || separator == stableNodeKey.length() - 1) {
            throw new IllegalArgumentException(
                    "stable loot node key must contain POI UUID and local ID");
        }
        // Called only for its side effect: UUID.fromString throws IllegalArgumentException when
        // the prefix is not a UUID.
        UUID.fromString(stableNodeKey.substring(0, separator));
        String localNodeId = stableNodeKey.substring(separator + 1);
        if (localNodeId.contains(":") || !AssetIds.isValid("b7_settlements:" + localNodeId)) {
            throw new IllegalArgumentException("stable loot node key has an invalid local ID");
        }
    }

    /**
     * Treats a null persisted list as empty, for example when a field is absent from the JSON.
     */
    private static <T> List<T> safe(List<T> values) {
        return values == null ? List.of() : values;
    }

    /**
     * One persisted stack. Quantity is positive, damage is non-negative, the tier is 1 to 6, and
     * owners form a bitmask that needs a tier.
     */
    public record StoredLootStack(
            String itemId,
            int quantity,
            Integer damage,
            Integer qualityTier,
            Integer qualityOwners
    ) {
        public static final int QUALITY_OWNER_CORE = 1;
        public static final int QUALITY_OWNER_SURVIVAL = 2;
        /**
         * Equals 3, so owners may be 1, 2 or 3; a value such as 4 sets a bit outside this mask and
         * is rejected.
         */
        public static final int ALL_QUALITY_OWNERS =
                QUALITY_OWNER_CORE | QUALITY_OWNER_SURVIVAL;

        public StoredLootStack(String itemId, int quantity, Integer damage, Integer qualityTier) {
            this(itemId, quantity, damage, qualityTier, null);
        }

        public StoredLootStack(String itemId, int quantity, Integer damage) {
            this(itemId, quantity, damage, null, null);
        }

        public StoredLootStack(String itemId, int quantity) {
            this(itemId, quantity, null, null, null);
        }

        public StoredLootStack {
            // The ID must already be in canonical namespaced form; an ID that parses but
            // normalizes differently is rejected rather than rewritten.
            if (itemId == null || itemId.indexOf(':') <= 0
                    || !AssetIds.parse(itemId).canonical().equals(itemId)) throw new IllegalArgumentException(
                    "item ID must be a canonical namespaced registry ID");
            if (quantity <= 0) throw new IllegalArgumentException("loot quantity must be positive");
            if (damage != null && damage < 0)
                throw new IllegalArgumentException("loot damage must not be negative");
            if (qualityTier != null && (qualityTier < 1 || qualityTier > 6)) {
                throw new IllegalArgumentException("loot quality tier must be 1..6");
            }
            if (qualityOwners != null && (qualityOwners < 1
                    || (qualityOwners & ~ALL_QUALITY_OWNERS) != 0)) {
                throw new IllegalArgumentException(
                        "loot quality owners must contain Core and/or Survival");
            }
            if (qualityTier == null && qualityOwners != null) {
                throw new IllegalArgumentException(
                        "loot quality owners require a quality tier");
            }
        }
    }

    /**
     * Immutable snapshot of one node in one context. Revision counts every committed write,
     * generation counts respawn rolls, and a respawn tick of 0 means no deadline is pending.
     */
    public record LootNodeState(
            String stableNodeKey,
            UUID poiUuid,
            UUID contextUuid,
            List<StoredLootStack> contents,
            long revision,
            long generation,
            long respawnAtActiveTick,
            String generationFingerprint,
            boolean tombstone
    ) {
        public LootNodeState {
            validateStableNodeKey(stableNodeKey);
            Objects.requireNonNull(poiUuid, "poiUuid");
            Objects.requireNonNull(contextUuid, "contextUuid");
            // Ties the key's UUID prefix to poiUuid, which switchMissionContext relies on when it
            // removes states by prefix.
            if (!stableNodeKey.startsWith(poiUuid + "/")) {
                throw new IllegalArgumentException("stable node key does not belong to POI");
            }
            contents = validatedContents(contents);
            if (revision < 1L) throw new IllegalArgumentException("loot revision must be positive");
            // A generation of 0 is normalized to 1, while negative values still throw.
            if (generation == 0L) generation = 1L;
            if (generation < 1L) {
                throw new IllegalArgumentException("loot generation must be positive");
            }
            if (respawnAtActiveTick < 0L) {
                throw new IllegalArgumentException("loot respawn deadline must not be negative");
            }
            // A blank fingerprint is recomputed from the contents. A supplied one must be SHA-256
            // and is stored in lowercase, so acceptance hashes stay canonical.
            if (generationFingerprint == null || generationFingerprint.isBlank()) {
                generationFingerprint = LootNodeSavedData.generationFingerprint(contents);
            } else if (!Hashing.isSha256(generationFingerprint)) {
                throw new IllegalArgumentException("invalid loot generation fingerprint");
            }
            generationFingerprint = generationFingerprint.toLowerCase(Locale.ROOT);
            if (tombstone) {
                if (!contents.isEmpty()) {
                    throw new IllegalArgumentException("tombstoned loot node must be empty");
                }
                // A tombstone always drops its deadline, so it can never become due for respawn.
                respawnAtActiveTick = 0L;
            }
        }

        public LootNodeState(
                String stableNodeKey,
                UUID poiUuid,
                UUID contextUuid,
                List<StoredLootStack> contents,
                long revision
        ) {
            // Convenience form for a first-generation, non-tombstoned state with no deadline and a
            // fingerprint of its own contents.
            this(stableNodeKey, poiUuid, contextUuid, contents, revision,
                    1L, 0L, LootNodeSavedData.generationFingerprint(contents), false);
        }

        /**
         * A persisted state record exists only after the first transaction for this
         * node/generation. This predicate intentionally does not infer first opening
         * from an empty list, which would make consumed neverending containers reopen.
         */
        public boolean opened() {
            return true;
        }

        /**
         * Uses the same conditions refreshIfEligible checks for the state itself: base context,
         * not tombstoned, empty, and a positive deadline that has been reached.
         */
        public boolean respawnDue(long activeTick) {
            return BASE_CONTEXT_UUID.equals(contextUuid)
                    && !this.tombstone && this.contents.isEmpty()
                    && respawnAtActiveTick > 0L && activeTick >= respawnAtActiveTick;
        }
    }

    /** Result of opening a node; {@code initialized} is true when the state was just created. */
    public record OpenResult(LootNodeState state, boolean initialized) {
        public OpenResult {
            Objects.requireNonNull(state, "state");
        }
    }

    /**
     * Map key combining node and context; the mission UUID, or the base UUID, is what separates
     * per-mission inventories.
     */
    private record StateKey(String stableNodeKey, UUID contextUuid) {}

    /** Persistent display-independent authority for repetition and assignment rollback. */
    public record MissionLootContext(
            UUID missionUuid,
            String missionType,
            int tier,
            long startDay,
            boolean lifecycleActive
    ) {
        /**
         * Explicit canonical constructor so missionType is stored in canonical uppercase form. The
         * base UUID and tiers outside 1 to 6 are rejected.
         */
        public MissionLootContext(UUID missionUuid, String missionType, int tier,
                long startDay, boolean lifecycleActive) {
            Objects.requireNonNull(missionUuid, "missionUuid");
            if (BASE_CONTEXT_UUID.equals(missionUuid)) {
                throw new IllegalArgumentException("base context is not a mission UUID");
            }
            missionType = LootNodeSavedData.canonicalMissionType(missionType);
            if (tier < 1 || tier > 6) {
                throw new IllegalArgumentException("mission tier must be 1..6");
            }
            this.missionUuid = missionUuid;
            this.missionType = missionType;
            this.tier = tier;
            this.startDay = startDay;
            this.lifecycleActive = lifecycleActive;
        }

        /**
         * Identity check used when a mission is begun again or switched to itself; start day and
         * lifecycle flag are deliberately not compared.
         */
        private boolean sameGeneration(MissionLootContext other) {
            return this.missionUuid.equals(other.missionUuid())
                    && this.missionType.equals(other.missionType())
                    && this.tier == other.tier();
        }

        /**
         * Copies with lifecycleActive false while keeping the mission UUID, so the POI stays in
         * this mission's context.
         */
        private MissionLootContext sealed() {
            return new MissionLootContext(this.missionUuid, this.missionType, this.tier,
                    this.startDay, false);
        }

        /**
         * Copy with lifecycleActive true, used when the same mission generation is begun again
         * after sealing.
         */
        private MissionLootContext activated() {
            return new MissionLootContext(this.missionUuid, this.missionType, this.tier,
                    this.startDay, true);
        }
    }

    /**
     * Consistent, mutation-free persistent evidence for the acceptance harness.
     * {@code isDirty} belongs to this live instance so the probe cannot destroy
     * the save-data write request issued by the scenario it is testing.
     */
    public record AcceptanceSnapshot(
            boolean present,
            String canonicalSha256,
            long stateCount,
            long storedStackCount,
            long missionContextCount,
            long activeMissionContextCount,
            long missionCooldownCount,
            long duplicateCount,
            boolean recoveryRequired,
            boolean isDirty
    ) {
        private static final AcceptanceSnapshot ABSENT = new AcceptanceSnapshot(false, ABSENT_ACCEPTANCE_SHA256,
                0L, 0L, 0L, 0L, 0L, 0L, false, false);

        /**
         * Besides requiring a SHA-256 hash, enforces that active contexts never exceed total
         * contexts and that an absent snapshot carries only zeros and false flags.
         */
        public AcceptanceSnapshot {
            if (!Hashing.isSha256(canonicalSha256)) {
                throw new IllegalArgumentException("acceptance hash must be lowercase SHA-256");
            }
            if (stateCount < 0L || storedStackCount < 0L || missionContextCount < 0L
                    || activeMissionContextCount < 0L || missionCooldownCount < 0L
                    || duplicateCount < 0L
                    || activeMissionContextCount > missionContextCount) {
                throw new IllegalArgumentException("invalid acceptance counts");
            }
            if (!present && (stateCount != 0L || storedStackCount != 0L
                    || missionContextCount != 0L || activeMissionContextCount != 0L
                    || missionCooldownCount != 0L || duplicateCount != 0L
                    || recoveryRequired || isDirty)) {
                throw new IllegalArgumentException(
                        "absent loot acceptance evidence must be empty and clean");
            }
        }

        public static AcceptanceSnapshot absent() {
            return ABSENT;
        }
    }

    /**
     * Boxed fields let the loading constructor see absent values as null and apply the legacy
     * defaults.
     */
    private record MissionContext(
            UUID poiUuid, UUID missionUuid, String missionType, Integer tier,
            Long startDay, Boolean lifecycleActive) {
    }

    /**
     * The stored type is validated on load but plays no part in the cooldown lookup.
     */
    private record MissionCooldown(UUID poiUuid, String missionType, long lastStartDay) {}

    /**
     * Top-level JSON shape; recoveryRequired marks a payload whose contents must not be replayed.
     */
    private record Persistence(List<LootNodeState> states, List<MissionContext> missionContexts,
            List<MissionCooldown> missionCooldowns, boolean recoveryRequired) {
    }
}
