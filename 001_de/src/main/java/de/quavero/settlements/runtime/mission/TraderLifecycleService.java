/*
 * Keeps one stationary, invulnerable villager trader per permitted settlement at the position
 * chosen from the settlement's published anchor and its safezone state. Chunk loads, explicit
 * requests and a 20-tick retry loop all funnel into reconcileNow, which checks preconditions in a
 * fixed order and either adopts an existing villager with the expected UUID, spawns a new one, or
 * reports why it cannot yet. onEntityJoin vets every trader-tagged villager entering a server
 * level and cancels any that does not match the settlement's records. Two concurrent maps keyed by
 * server, dimension and settlement are shared by these paths: one holds the villager instance
 * currently claimed as joining, the other holds the tick of the next retry. Both are cleared per
 * dimension on level unload and per server on server stop.
 */
package de.quavero.settlements.runtime.mission;

import com.mojang.logging.LogUtils;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.event.EventHooks;
import de.calsator.neofab.neoforge.event.entity.EntityJoinLevelEvent;
import de.calsator.neofab.neoforge.event.entity.EntityLeaveLevelEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingConversionEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingDeathEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;
import de.calsator.neofab.neoforge.event.level.ChunkEvent;
import de.calsator.neofab.neoforge.event.level.LevelEvent;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.safezone.TraderSafezoneEgress;
import de.quavero.settlements.runtime.safezone.TraderSafezoneSavedData;
import de.quavero.settlements.runtime.safezone.TraderSafezoneService;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;

public final class TraderLifecycleService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Limit used by observationExpired: an observation recorded at tick 1000 stops blocking other
     * instances from tick 1100 on, which is five seconds at the standard 20 ticks per second.
     */
    private static final int JOIN_REGISTRATION_TIMEOUT_TICKS = 100;

    /**
     * reconcileTracked treats PRESENT, SPAWNED, NON_CANONICAL_SETTLEMENT, WRONG_DIMENSION,
     * MISSING_SETTLEMENT, MISSING_ANCHOR, INVALID_ANCHOR and UUID_CONFLICT as settled and drops
     * any pending retry; every other value, CREATION_FAILED included, is retried while safezone
     * state exists.
     */
    public enum ReconcileResult {
        SPAWNED,
        PRESENT,
        MISSING_SETTLEMENT,
        MISSING_ANCHOR,
        INVALID_ANCHOR,
        WRONG_DIMENSION,
        CHUNK_NOT_LOADED,
        WAITING_FOR_ENTITY_LOAD,
        JOIN_IN_PROGRESS,
        WAITING_FOR_MATERIALIZATION,
        WAITING_FOR_SAFEZONE_BINDING,
        TEMPORARILY_BLOCKED,
        UUID_CONFLICT,
        CREATION_FAILED,
        NON_CANONICAL_SETTLEMENT
    }

    /**
     * The server component lets onServerStopped and onLevelUnload remove only the entries of the
     * server being shut down, comparing it by identity.
     */
    private record TraderKey(MinecraftServer server, ResourceKey<Level> dimension, UUID settlementUuid) {
    }

    /**
     * The villager instance itself, not just its UUID, is compared by identity in observeTrader
     * and removeObservation, so two loaded copies of the same UUID are told apart.
     */
    private record JoinObservation(Villager entity, int seenTick) {
    }

    /**
     * At most one villager instance per key is claimed as joining; a different instance is refused
     * until the claimed one is removed or its observation expires.
     */
    private final Map<TraderKey, JoinObservation> observedTraders = new ConcurrentHashMap<>();
    /**
     * Maps each key to the server tick at which tickPendingSafezones should next reconcile it.
     */
    private final Map<TraderKey, Integer> pendingSafezoneReconciles = new ConcurrentHashMap<>();

    /**
     * Settlements that MacroPlanTraderChain does not permit are ignored without any result.
     */
    public void request(final ServerLevel level, final UUID settlementUuid) {
        if (MacroPlanTraderChain.permitsTrader(level.getServer(), settlementUuid)) {
            reconcileTracked(level, settlementUuid);
        }
    }

    /**
     * Returns how many permitted settlements were reconciled for the chunk; non-server levels
     * return 0.
     */
    public int onChunkLoad(final ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return 0;
        }
        final var pos = ((LevelChunk) event.getChunk()).getPos();
        final var dimension = level.dimension().identifier().toString();
        var requested = 0;
        // Merging the index list and the safezone list into one LinkedHashSet means a settlement
        // named by both is reconciled once, in first-seen order.
        final var settlements = new LinkedHashSet<UUID>(SettlementIndexSavedData.get(level.getServer())
                .traderSettlementIdsInChunk(dimension, pos));
        settlements.addAll(TraderSafezoneService.traderSitesInChunk(level, pos));
        for (final var settlementUuid : settlements) {
            if (!MacroPlanTraderChain.permitsTrader(level.getServer(), settlementUuid)) {
                continue;
            }
            reconcileTracked(level, settlementUuid);
            requested++;
        }
        return requested;
    }

    /**
     * A villager carrying the trader tag must pass every check below, in this order, or its join
     * is cancelled; untagged villagers and other entities pass through untouched.
     */
    public void onEntityJoin(final EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Villager villager)) {
            return;
        }
        final var candidate = TraderIdentity.settlementUuid(villager.entityTags());
        if (!villager.entityTags().contains("b7_settlements.trader")) {
            return;
        }
        // Tagged but without a readable settlement tag: the entity is refused outright.
        if (candidate.isEmpty()) {
            event.setCanceled(true);
            return;
        }
        if (!MacroPlanTraderChain.permitsTrader(level.getServer(), candidate.orElseThrow())) {
            event.setCanceled(true);
            return;
        }
        // The villager's UUID must equal the one TraderIdentity.entityUuid yields for the
        // settlement, the same UUID reconcileNow assigns when spawning.
        if (!TraderIdentity.entityUuid(candidate.get()).equals(villager.getUUID())) {
            event.setCanceled(true);
            return;
        }
        final var key = new TraderKey(level.getServer(), level.dimension(), candidate.get());
        // Another entity already registered under this UUID means this is a second copy, so it is
        // refused and the registered one stays.
        final Entity active = level.getEntity(villager.getUUID());
        if (active != null && active != villager) {
            event.setCanceled(true);
            return;
        }
        // Claims the join slot; this fails while a different live instance was observed under the
        // same key less than 100 ticks ago.
        if (!observeTrader(key, villager, level.getServer().getTickCount())) {
            event.setCanceled(true);
            return;
        }
        final SettlementIndexSavedData data = SettlementIndexSavedData.get(level.getServer());
        final var anchor = data.traderAnchor(candidate.get()).orElse(null);
        // From here on each refusal first releases the claim via removeObservation, so a later
        // valid join is not blocked for the full timeout.
        if (anchor == null
                || TraderSafezoneService.missingRequiredBinding(level.getServer(), candidate.get())) {
            removeObservation(key, villager);
            event.setCanceled(true);
            return;
        }
        MacroPlanTraderChain.validateLifecycleAnchor(level.getServer(), candidate.get(), anchor);
        final boolean inIntendedArea = anchor.intendedArea() != null
                && anchor.intendedArea().contains(anchor.position());
        if (!level.dimension().identifier().toString().equals(anchor.position().dimension())
                || !inIntendedArea) {
            removeObservation(key, villager);
            event.setCanceled(true);
            return;
        }
        final var destination = destinationAnchor(level.getServer(), candidate.get(), anchor);
        final var pos = destination.position().blockPos();
        // Passing false checks only that the footprint chunks are loaded, not their entity
        // sections, unlike the reconcileNow path; reserveTraderEntity is attempted only after
        // placement has passed.
        if (destinationReadiness(level, candidate.get(), anchor, destination, false) != null
                || !anchorIsUsable(level, villager, pos, destination)
                || !data.reserveTraderEntity(candidate.get(), villager.getUUID())) {
            removeObservation(key, villager);
            event.setCanceled(true);
            return;
        }
        // On acceptance the instance is placed and configured exactly like a spawned trader and
        // the observation is kept; reconcileNow drops it when it next finds this villager by UUID.
        TraderSafezoneEgress.abort(level.getServer(), candidate.get());
        configure(level, villager, candidate.get(), destination, pos);
        TraderSafezoneEgress.recoverClose(level, candidate.get(), villager);
        initializeOffers(villager, candidate.get());
        data.markTraderActivated(candidate.get());
        data.markTraderSpawned(candidate.get(), villager.getUUID());
    }

    /**
     * Any entity carrying a settlement tag is considered, but only villagers release an
     * observation, and egress is aborted only when UUID and tags match what TraderIdentity
     * expects.
     */
    public void onEntityLeave(final EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        TraderIdentity.settlementUuid(event.getEntity().entityTags()).ifPresent(settlementUuid -> {
            final var key = new TraderKey(level.getServer(), level.dimension(), settlementUuid);
            if (event.getEntity() instanceof Villager villager) {
                if (TraderIdentity.isExpected(villager.getUUID(), villager.entityTags())) {
                    TraderSafezoneEgress.abort(level.getServer(), settlementUuid);
                }
                removeObservation(key, villager);
            }
        });
    }

    /**
     * Together with the next two handlers and setPermanentlyInvulnerable in configure, an expected
     * trader is kept from converting, dying or taking damage.
     */
    public void onLivingConversion(final LivingConversionEvent.Pre event) {
        if (TraderIdentity.isExpected(event.getEntity().getUUID(), event.getEntity().entityTags())) {
            event.setCanceled(true);
        }
    }

    public void onLivingDeath(final LivingDeathEvent event) {
        if (TraderIdentity.isExpected(event.getEntity().getUUID(), event.getEntity().entityTags())) {
            event.setCanceled(true);
        }
    }

    public void onLivingIncomingDamage(final LivingIncomingDamageEvent event) {
        if (TraderIdentity.isExpected(event.getEntity().getUUID(), event.getEntity().entityTags())) {
            event.setCanceled(true);
        }
    }

    /**
     * Only entries for this server and this dimension are dropped; other dimensions keep their
     * observations and retries.
     */
    public void onLevelUnload(final LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            observedTraders.keySet().removeIf(key -> key.server() == level.getServer()
                    && key.dimension().equals(level.dimension()));
            pendingSafezoneReconciles.keySet().removeIf(key -> key.server() == level.getServer()
                    && key.dimension().equals(level.dimension()));
        }
    }

    public void onServerStopped(final ServerStoppedEvent event) {
        observedTraders.keySet().removeIf(key -> key.server() == event.getServer());
        pendingSafezoneReconciles.keySet().removeIf(key -> key.server() == event.getServer());
    }

    /**
     * Called with a server each tick or on some schedule; only entries of that server whose due
     * tick has arrived are processed.
     */
    public void tickPendingSafezones(final MinecraftServer server) {
        final var now = server.getTickCount();
        for (final var entry : pendingSafezoneReconciles.entrySet()) {
            final var key = entry.getKey();
            // The subtraction form skips entries not yet due: due at 520 with now at 510 gives
            // -10, so it waits.
            if (key.server() != server || now - entry.getValue() < 0) {
                continue;
            }
            final var level = server.getLevel(key.dimension());
            // A dimension that no longer exists cannot be reconciled, so its retry is dropped
            // rather than rescheduled.
            if (level == null) {
                pendingSafezoneReconciles.remove(key);
                continue;
            }
            // Rescheduled before reconciling, e.g. now 520 becomes due 540; a settled result then
            // removes the entry, and the weakly consistent ConcurrentHashMap iterator tolerates
            // these changes during the loop.
            pendingSafezoneReconciles.put(key, now + 20);
            reconcileTracked(level, key.settlementUuid());
        }
    }

    /**
     * Runs reconcileNow and decides whether the settlement stays in the retry queue.
     */
    private void reconcileTracked(
            final ServerLevel level,
            final UUID settlementUuid) {
        final var result = reconcileNow(level, settlementUuid);
        final var key = new TraderKey(level.getServer(), level.dimension(), settlementUuid);
        if (result == ReconcileResult.PRESENT
                || result == ReconcileResult.SPAWNED
                || result == ReconcileResult.NON_CANONICAL_SETTLEMENT
                || result == ReconcileResult.WRONG_DIMENSION
                || result == ReconcileResult.MISSING_SETTLEMENT
                || result == ReconcileResult.MISSING_ANCHOR
                || result == ReconcileResult.INVALID_ANCHOR
                || result == ReconcileResult.UUID_CONFLICT) {
            pendingSafezoneReconciles.remove(key);
            return;
        }
        final var safezones = TraderSafezoneSavedData.find(level.getServer());
        // Transient results are only queued when the settlement has safezone state; otherwise they
        // wait for the next chunk load or request. putIfAbsent keeps an already scheduled due tick
        // instead of pushing it back.
        if (safezones != null && safezones.state(settlementUuid).isPresent()) {
            pendingSafezoneReconciles.putIfAbsent(key, level.getServer().getTickCount() + 20);
        }
    }

    /**
     * Checks run cheapest and most fundamental first: permission, settlement record, safezone
     * binding, materialization, anchor and dimension, footprint readiness, UUID reservation, then
     * existing entity or spawn.
     */
    public ReconcileResult reconcileNow(final ServerLevel level, final UUID settlementUuid) {
        if (!MacroPlanTraderChain.permitsTrader(level.getServer(), settlementUuid)) {
            return ReconcileResult.NON_CANONICAL_SETTLEMENT;
        }
        final SettlementIndexSavedData data = SettlementIndexSavedData.get(level.getServer());
        if (data.settlement(settlementUuid).isEmpty()) {
            return ReconcileResult.MISSING_SETTLEMENT;
        }
        if (TraderSafezoneService.missingRequiredBinding(level.getServer(), settlementUuid)) {
            return ReconcileResult.WAITING_FOR_SAFEZONE_BINDING;
        }
        if (!data.traderEnvironmentMaterialized(settlementUuid)) {
            return ReconcileResult.WAITING_FOR_MATERIALIZATION;
        }
        final var anchorOpt = data.traderAnchor(settlementUuid);
        if (anchorOpt.isEmpty()) {
            return ReconcileResult.MISSING_ANCHOR;
        }
        final var anchor = anchorOpt.get();
        MacroPlanTraderChain.validateLifecycleAnchor(
                level.getServer(), settlementUuid, anchor);
        if (!level.dimension().identifier().toString().equals(anchor.position().dimension())) {
            return ReconcileResult.WRONG_DIMENSION;
        }
        // Activation is recorded before the intended-area check, so a settlement whose anchor then
        // proves INVALID_ANCHOR is still marked activated.
        data.markTraderActivated(settlementUuid);
        final boolean inIntendedArea = anchor.intendedArea() != null
                && anchor.intendedArea().contains(anchor.position());
        if (!inIntendedArea) {
            return ReconcileResult.INVALID_ANCHOR;
        }
        final var destination = destinationAnchor(level.getServer(), settlementUuid, anchor);
        final var pos = destination.position().blockPos();
        final var destinationReadiness = destinationReadiness(
                level, settlementUuid, anchor, destination, true);
        if (destinationReadiness != null) {
            return destinationReadiness;
        }

        final var expectedUuid = TraderIdentity.entityUuid(settlementUuid);
        final var state = data.traderState(settlementUuid);
        final var key = new TraderKey(level.getServer(), level.dimension(), settlementUuid);
        // The stored state already names a different entity UUID; nothing is spawned or adopted.
        if (state.entityUuid() != null
                && !expectedUuid.equals(state.entityUuid())) {
            return ReconcileResult.UUID_CONFLICT;
        }
        if (!data.reserveTraderEntity(settlementUuid, expectedUuid)) {
            return ReconcileResult.UUID_CONFLICT;
        }
        final Entity existing = level.getEntity(expectedUuid);
        // While egress is active, a villager that keeps its position counts as present; otherwise
        // egress is cancelled and this round reports blocked.
        if (TraderSafezoneEgress.isActive(level.getServer(), settlementUuid)) {
            if (existing instanceof Villager villager
                    && TraderSafezoneEgress.keepsPosition(level, settlementUuid, villager)) {
                return ReconcileResult.PRESENT;
            }
            TraderSafezoneEgress.abort(level.getServer(), settlementUuid);
            return ReconcileResult.TEMPORARILY_BLOCKED;
        }
        // Some entity holds the trader UUID: a non-villager is a conflict, a villager is
        // reconfigured in place if its destination is usable.
        if (existing != null) {
            if (!(existing instanceof Villager existingVillager)) {
                return ReconcileResult.UUID_CONFLICT;
            }
            if (!anchorIsUsable(level, existingVillager, pos, destination)) {
                return ReconcileResult.TEMPORARILY_BLOCKED;
            }
            configure(level, existingVillager, settlementUuid, destination, pos);
            TraderSafezoneEgress.recoverClose(level, settlementUuid, existingVillager);
            initializeOffers(existingVillager, settlementUuid);
            // The trader is registered, so any join claim under this key is cleared
            // unconditionally.
            observedTraders.remove(key);
            data.markTraderSpawned(settlementUuid, expectedUuid);
            return ReconcileResult.PRESENT;
        }
        // A spawned or joining instance is still within its 100-tick window, so another would be a
        // duplicate.
        if (observationInProgress(level, key, expectedUuid)) {
            return ReconcileResult.JOIN_IN_PROGRESS;
        }

        final var villager = EntityTypes.VILLAGER.create(level, EntitySpawnReason.EVENT);
        if (villager == null) {
            return ReconcileResult.CREATION_FAILED;
        }
        villager.setUUID(expectedUuid);
        final float bodyYaw = (float) anchor.bodyYaw();
        // Positioned at the block centre with the anchor's body yaw so the usability check and
        // difficulty lookup use the spawn spot.
        villager.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, bodyYaw, 0.0f);
        if (!anchorIsUsable(level, villager, pos, destination)) {
            return ReconcileResult.TEMPORARILY_BLOCKED;
        }
        // Spawn finalization runs before configure, so configure's profession, level 5, disabled
        // AI, tags and name are applied last and win over whatever finalization set.
        EventHooks.finalizeMobSpawn(
                villager,
                level,
                level.getCurrentDifficultyAt(villager.blockPosition()),
                EntitySpawnReason.EVENT,
                null);
        configure(level, villager, settlementUuid, destination, pos);
        initializeOffers(villager, settlementUuid);
        // A failed add is reported as JOIN_IN_PROGRESS, which reconcileTracked treats as transient
        // and retries.
        if (!level.tryAddFreshEntityWithPassengers(villager)) {
            return ReconcileResult.JOIN_IN_PROGRESS;
        }
        // Not added to the level: any claim held by this instance is released so the next attempt
        // can proceed.
        if (!Bruecke2.isAddedToLevel(villager)) {
            removeObservation(key, villager);
            return ReconcileResult.TEMPORARILY_BLOCKED;
        }
        // Added but not yet returned by getEntity: the instance is claimed so reconciles within
        // the next 100 ticks return JOIN_IN_PROGRESS instead of spawning a second copy.
        if (level.getEntity(expectedUuid) != villager) {
            observeTrader(key, villager, level.getServer().getTickCount());
            return ReconcileResult.JOIN_IN_PROGRESS;
        }
        // Fully registered, so the claim is released and the spawn is recorded.
        removeObservation(key, villager);
        data.markTraderSpawned(settlementUuid, expectedUuid);
        return ReconcileResult.SPAWNED;
    }

    /**
     * Applies the same fixed state to spawned and adopted traders, so calling it again on an
     * already configured villager only re-snaps it to the block centre and reapplies the same
     * values.
     */
    private static void configure(
            final ServerLevel level,
            final Villager villager,
            final UUID settlementUuid,
            final WorldTraderAnchor anchor,
            final BlockPos pos) {
        final float bodyYaw = (float) anchor.bodyYaw();
        villager.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, bodyYaw, 0.0f);
        villager.setYBodyRot(bodyYaw);
        villager.setYHeadRot((float) anchor.headYaw());
        villager.setNoAi(true);
        villager.setPermanentlyInvulnerable(true);
        villager.setPersistenceRequired();
        villager.setCustomName(Component.translatable("entity.b7_settlements.trader"));
        villager.addTag("b7_settlements.trader");
        villager.addTag(TraderIdentity.settlementTag(settlementUuid));
        villager.setVillagerData(villager.getVillagerData()
                .withProfession(level.registryAccess(), VillagerProfession.TOOLSMITH)
                .withLevel(5));
    }

    /**
     * Chooses between the published anchor, the settlement's safezone state (empty when no
     * safezone data exists) and the desired position reported by TraderSafezoneService.
     */
    private static WorldTraderAnchor destinationAnchor(
            final MinecraftServer server,
            final UUID settlementUuid,
            final WorldTraderAnchor published) {
        final var services = TraderSafezoneSavedData.find(server);
        return TraderSafezonePlacement.destination(
                published,
                services == null ? Optional.empty() : services.state(settlementUuid),
                TraderSafezoneService.desiredTraderPosition(server, settlementUuid));
    }

    /**
     * Returns null when every chunk under the published, destination and, if safezone state
     * exists, bunker footprints is loaded; otherwise the first missing condition found.
     */
    private static ReconcileResult destinationReadiness(
            final ServerLevel level,
            final UUID settlementUuid,
            final WorldTraderAnchor publishedAnchor,
            final WorldTraderAnchor destination,
            final boolean requireEntitySectionsLoaded) {
        // A LinkedHashSet checks anchors that compare equal only once.
        final var anchors = new LinkedHashSet<WorldTraderAnchor>();
        anchors.add(publishedAnchor);
        anchors.add(destination);
        final var safezones = TraderSafezoneSavedData.find(level.getServer());
        if (safezones != null) {
            safezones.state(settlementUuid)
                    .ifPresent(state -> anchors.add(TraderSafezonePlacement.bunker(
                            publishedAnchor, state)));
        }
        for (final var candidate : anchors) {
            final var pos = candidate.position().blockPos();
            // For x = 30 and width 5: minX = 28, maxX = 32, so chunk columns 28>>4 = 1 through
            // 32>>4 = 2 are checked; the arithmetic shift floors negatives, so x = -2 maps to
            // chunk -1.
            final int minX = pos.getX() - candidate.requiredFreeWidth() / 2;
            final int minZ = pos.getZ() - candidate.requiredFreeDepth() / 2;
            final int maxX = minX + candidate.requiredFreeWidth() - 1;
            final int maxZ = minZ + candidate.requiredFreeDepth() - 1;
            for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
                for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                    final var chunkPos = new ChunkPos(chunkX, chunkZ);
                    if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                        return ReconcileResult.CHUNK_NOT_LOADED;
                    }
                    if (requireEntitySectionsLoaded
                            && !level.areEntitiesLoaded(chunkPos.pack())) {
                        return ReconcileResult.WAITING_FOR_ENTITY_LOAD;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only logs an error when the villager has no offers; it neither adds offers nor changes the
     * villager.
     */
    private static void initializeOffers(
            final Villager villager,
            final UUID settlementUuid) {
        if (villager.getOffers().isEmpty()) {
            LOGGER.error("DTC trader {} has no merchant offers", settlementUuid);
        }
    }

    /**
     * Checks in order: block below inside the world, villager box inside the intended area, a
     * sturdy top face to stand on, every footprint cell free of fluid and collision, then no
     * entity or block collision for the box.
     */
    private static boolean anchorIsUsable(
            final ServerLevel level,
            final Villager villager,
            final BlockPos pos,
            final WorldTraderAnchor anchor) {
        final var below = pos.below();
        final AABB destinationBounds = destinationBounds(villager, pos);
        if (!level.isInWorldBounds(below)
                || !insideIntendedArea(destinationBounds, anchor)) {
            return false;
        }
        if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
            return false;
        }
        // Footprint is centred on pos: width 3 gives dx -1..1, while width 4 gives dx -2..1, one
        // more cell on the negative side; height 2 checks dy 0 and 1.
        final int minX = -(anchor.requiredFreeWidth() / 2);
        final int minZ = -(anchor.requiredFreeDepth() / 2);
        for (int dx = minX; dx < minX + anchor.requiredFreeWidth(); dx++) {
            for (int dz = minZ; dz < minZ + anchor.requiredFreeDepth(); dz++) {
                for (int dy = 0; dy < anchor.requiredFreeHeight(); dy++) {
                    final var foot = pos.offset(dx, dy, dz);
                    if (!level.isInWorldBounds(foot)) {
                        return false;
                    }
                    if (!level.getFluidState(foot).isEmpty()
                            || !level.getBlockState(foot).getCollisionShape(level, foot).isEmpty()) {
                        return false;
                    }
                }
            }
        }
        return level.noCollision(villager, destinationBounds);
    }

    /**
     * Builds the villager's current box size centred on the block: a width of 0.6 at x = 10 spans
     * 10.2 to 10.8, with feet at pos.getY().
     */
    private static AABB destinationBounds(final Villager villager, final BlockPos pos) {
        final AABB boundingBox = villager.getBoundingBox();
        final double halfWidth = (boundingBox.maxX - boundingBox.minX) * 0.5;
        final double halfDepth = (boundingBox.maxZ - boundingBox.minZ) * 0.5;
        final double height = boundingBox.maxY - boundingBox.minY;
        final double centerX = pos.getX() + 0.5;
        final double centerZ = pos.getZ() + 0.5;
        return new AABB(
                centerX - halfWidth,
                pos.getY(),
                centerZ - halfDepth,
                centerX + halfWidth,
                pos.getY() + height,
                centerZ + halfDepth);
    }

    /**
     * A null area always fails; adding 1.0 to each maximum treats the area bounds as whole blocks,
     * so a box touching the far face of block maxX still fits.
     */
    private static boolean insideIntendedArea(
            final AABB boundingBox,
            final WorldTraderAnchor anchor) {
        if (anchor.intendedArea() == null) {
            return false;
        }
        final BlockBox area = anchor.intendedArea().bounds();
        return boundingBox.minX >= area.minX() && boundingBox.maxX <= area.maxX() + 1.0
                && boundingBox.minY >= area.minY() && boundingBox.maxY <= area.maxY() + 1.0
                && boundingBox.minZ >= area.minZ() && boundingBox.maxZ <= area.maxZ() + 1.0;
    }

    /**
     * Compare-and-swap loop: the same instance seen again succeeds but keeps its original tick, a
     * different live instance within the timeout fails, and an expired one is replaced; a failed
     * replace means another thread changed the slot, so the loop retries.
     */
    private boolean observeTrader(
            final TraderKey key,
            final Villager villager,
            final int tick) {
        while (true) {
            JoinObservation observation = new JoinObservation(villager, tick);
            JoinObservation existing = observedTraders.putIfAbsent(key, observation);
            if (existing == null
                    || existing.entity() == villager) {
                return true;
            }
            if (!observationExpired(existing, tick)) {
                return false;
            }
            if (observedTraders.replace(key, existing, observation)) {
                return true;
            }
        }
    }

    /**
     * True only while the claimed instance has the expected UUID, is in this level and has not
     * expired; a stale claim is removed only if it is still the one read.
     */
    private boolean observationInProgress(
            final ServerLevel level,
            final TraderKey key,
            final UUID entityUuid) {
        final var observation = observedTraders.get(key);
        if (observation == null || !entityUuid.equals(observation.entity().getUUID())) {
            return false;
        }
        final int tick = level.getServer().getTickCount();
        if (observation.entity().level() != level
                || observationExpired(observation, tick)) {
            observedTraders.remove(key, observation);
            return false;
        }
        return true;
    }

    /**
     * An observation ends when its villager is removed from the world or at least
     * JOIN_REGISTRATION_TIMEOUT_TICKS have passed since it was seen.
     */
    private static boolean observationExpired(
            final JoinObservation observation,
            final int tick) {
        return observation.entity().isRemoved()
                || tick - observation.seenTick() >= JOIN_REGISTRATION_TIMEOUT_TICKS;
    }

    /**
     * Removes the claim only if it belongs to this exact instance, so refusing one copy never
     * erases another copy's claim.
     */
    private void removeObservation(
            final TraderKey key,
            final Villager villager) {
        final var observation = observedTraders.get(key);
        if (observation != null && observation.entity() == villager) {
            observedTraders.remove(key, observation);
        }
    }
}
