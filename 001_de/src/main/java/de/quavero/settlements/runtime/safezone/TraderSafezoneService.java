/*
 * Keeps a per-server, chunk-indexed view of trader safezone bindings from TraderSafezoneSavedData
 * and uses it both to answer area-protection queries and to move each site through its phases
 * every server tick. The RuntimeState is rebuilt when the saved data object or its binding
 * revision changes; runtime() does this lazily and onGeometryBound does it eagerly. tick only
 * handles sites that have a living, non-spectating player within 32 blocks. Such a site goes from
 * UNSECURED to SECURING when a player is in the yard, and to SECURED after a stable ready window;
 * after that come trader release, celebration and egress. runtime() and onGeometryBound throw
 * IllegalStateException when called off the server thread.
 */
package de.quavero.settlements.runtime.safezone;

import com.mojang.logging.LogUtils;

import de.morau.dtccore.api.AreaProtectionApi;
import de.quavero.settlements.runtime.api.TraderSafezoneGeometry;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

public final class TraderSafezoneService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Weak keys let a discarded server's state be garbage-collected; the synchronized wrapper only
     * guards the map's own operations.
     */
    private static final java.util.Map<MinecraftServer, RuntimeState> SERVERS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final AreaProtectionApi.Provider PROTECTION = TraderSafezoneService::query;

    private TraderSafezoneService() {}

    public static void registerProtectionProvider() {
        // Once registered, query answers PASS or DENY for each block position.
        AreaProtectionApi.registerProvider(Identifier.fromNamespaceAndPath("b7_settlements", "trader_safezones"), PROTECTION);
    }

    public static void onGeometryBound(MinecraftServer server) {
        requireThread(server);
        TraderSafezoneSavedData data = TraderSafezoneSavedData.find(server);
        RuntimeState previous = SERVERS.get(server);
        // Replaces the state when there is none, when the saved data object differs (including
        // becoming null), or when the binding revision moved; otherwise windows, wave timers and
        // failure-log times survive.
        if (previous == null || previous.data != data || (data != null && previous.revision != data.bindingRevision())) SERVERS.put(server, new RuntimeState(data));
    }

    public static void clear(MinecraftServer server) {
        // The next runtime() call rebuilds state from saved data.
        SERVERS.remove(server);
        TraderSafezoneEgress.clear(server);
        TraderHatchInteractionService.clear(server);
    }

    public static boolean allowsTrading(MinecraftServer server, UUID site) {
        // An active egress blocks trading before the requirement and the binding are even looked
        // up.
        return !TraderSafezoneEgress.isActive(server, site)
                && allowsTrading(SettlementIndexSavedData.get(server).requiresTraderSafezone(site), state(server, site));
    }

    public static boolean missingRequiredBinding(MinecraftServer server, UUID site) {
        return missingRequiredBinding(SettlementIndexSavedData.get(server).requiresTraderSafezone(site), state(server, site));
    }

    static boolean allowsTrading(boolean required, Optional<TraderSafezoneSavedData.View> binding) {
        // With a binding, only a SECURED site with a released trader trades; without one, trading
        // is allowed only when no safezone is required. Example: required=true and no binding
        // gives false; required=false and no binding gives true.
        return binding
                .map(view -> view.phase() == TraderSafezonePhase.SECURED && view.releasedTrader())
                .orElse(!required);
    }

    static boolean missingRequiredBinding(boolean required, Optional<TraderSafezoneSavedData.View> binding) {
        // A binding in any phase counts as present.
        return required && binding.isEmpty();
    }

    public static Optional<BlockPos> desiredTraderPosition(MinecraftServer server, UUID site) {
        // Empty when the site has no binding; otherwise the canonical anchor once the trader is
        // released, and the bunker hide anchor before that.
        return state(server, site).map(view -> view.releasedTrader()
                ? view.canonicalTraderAnchor()
                : view.geometry().bunkerHideAnchor());
    }

    public static List<UUID> traderSitesInChunk(ServerLevel level, ChunkPos chunk) {
        RuntimeState runtime = runtime(level.getServer());
        ChunkKey key = new ChunkKey(level.dimension().identifier().toString(), chunk.x(), chunk.z());
        // An unindexed chunk gives an empty list; duplicate sites are dropped and index order is
        // kept.
        return runtime.protectedChunks.getOrDefault(key, List.of()).stream().map(zone -> zone.site).distinct().toList();
    }

    private static Optional<TraderSafezoneSavedData.View> state(MinecraftServer server, UUID site) {
        RuntimeState runtime = runtime(server);
        // Without saved data, no site has state.
        return runtime.data == null ? Optional.empty() : runtime.data.state(site);
    }

    static Optional<TraderSafezoneSavedData.View> hatchState(ServerLevel level, BlockPos position) {
        RuntimeState runtime = runtime(level.getServer());
        if (runtime.data == null) return Optional.empty();
        // Shifting right by 4 turns block coordinates into chunk coordinates and floors negatives,
        // so x=-1 gives chunk -1, not 0.
        ChunkKey key = new ChunkKey(level.dimension().identifier().toString(), position.getX() >> 4, position.getZ() >> 4);
        for (Zone zone : runtime.protectedChunks.getOrDefault(key, List.of())) {
            // Only the exact bunker hatch block matches, and the first matching zone decides.
            if (zone.geometry.bunkerHatch().equals(position)) return runtime.data.state(zone.site);
        }
        return Optional.empty();
    }

    private static AreaProtectionApi.Decision query(ServerLevel level, BlockPos position, AreaProtectionApi.Operation operation, @org.jspecify.annotations.Nullable Entity actor) {
        RuntimeState runtime = runtime(level.getServer());
        // Without saved data this provider never objects.
        if (runtime.data == null) return AreaProtectionApi.Decision.PASS;
        ChunkKey key = new ChunkKey(level.dimension().identifier().toString(), position.getX() >> 4, position.getZ() >> 4);
        for (Zone zone : runtime.protectedChunks.getOrDefault(key, List.of())) {
            // Zones are built from this data's states, so a missing state throws here rather than
            // passing.
            TraderSafezoneSavedData.View view = runtime.data.state(zone.site).orElseThrow();
            // The first zone that denies decides; operation and actor play no part in the
            // decision.
            if (deniedAt(zone.assets, zone.geometry.area(), view.phase(), position)) return AreaProtectionApi.Decision.DENY;
        }
        return AreaProtectionApi.Decision.PASS;
    }

    /**
     * Asset blocks (gate, lamps, generator, bunker hatch) are always protected;
     * the whole area is protected once the site is secured.
     */
    static boolean deniedAt(Set<BlockPos> assets, AABB area, TraderSafezonePhase phase, BlockPos position) {
        // && binds tighter than ||, so an asset is denied in every phase, while other cells are
        // denied only in SECURED. Example: a plain area cell during SECURING gives false.
        return assets.contains(position)
                || phase == TraderSafezonePhase.SECURED && TraderSafezoneGeometry.containsCell(area, position);
    }

    public static List<UUID> tick(MinecraftServer server) {
        // Runs on every call, before the same-tick guard.
        B7Haendler.serverTick(server);
        RuntimeState runtime = runtime(server);
        // A second call within one server tick returns an empty list without doing any work.
        if (runtime.data == null || runtime.lastServerTick == server.getTickCount()) return List.of();
        runtime.lastServerTick = server.getTickCount();
        // Insertion order is kept and a site changed twice is reported once.
        java.util.Set<UUID> changed = new java.util.LinkedHashSet<>();
        changed.addAll(TraderSafezoneEgress.tick(server));
        java.util.Set<UUID> observed = new HashSet<>();
        for (ServerLevel level : server.getAllLevels()) {
            java.util.Set<Zone> candidates = new java.util.LinkedHashSet<>();
            String dimension = level.dimension().identifier().toString();
            for (ServerPlayer player : level.players()) {
                if (!eligiblePlayer(player)) continue;
                BlockPos pos = player.blockPosition();
                // Candidates come only from chunks holding an eligible player, looked up in
                // nearbyChunks, which is indexed by the 32-block inflated box.
                candidates.addAll(runtime.nearbyChunks.getOrDefault(new ChunkKey(dimension, pos.getX() >> 4, pos.getZ() >> 4), List.of()));
            }
            for (Zone zone : candidates) {
                List<ServerPlayer> nearby = level.players().stream()
                        .filter(TraderSafezoneService::eligiblePlayer)
                        .filter(player -> zone.nearby.contains(player.position()))
                        .toList();
                if (nearby.isEmpty()) continue;
                // Only observed sites keep their stable window and wave timer after the pruning
                // below.
                observed.add(zone.site);
                try {
                    tickSite(level, runtime, zone, nearby, changed);
                } catch (RuntimeException | LinkageError failure) {
                    // One failing site must not stop the iteration over the
                    // other sites; its stable window is reset.
                    runtime.windows.remove(zone.site);
                    long now = level.getGameTime();
                    long previous = runtime.lastFailureLog.getOrDefault(zone.site, Long.MIN_VALUE);
                    // Log a failing site at most once per 1200 game ticks.
                    if (previous == Long.MIN_VALUE || now < previous || now - previous >= 1200L) {
                        runtime.lastFailureLog.put(zone.site, now);
                        LOGGER.error("Safezone {} runtime stopped this tick; no success assumed", zone.site, failure);
                    }
                }
            }
        }
        // A site with no nearby player loses its window and its wave timer, so securing progress
        // restarts when players return; lastFailureLog is not pruned.
        runtime.windows.keySet().retainAll(observed);
        runtime.nextWaveAttempt.keySet().retainAll(observed);
        return List.copyOf(changed);
    }

    private static void tickSite(
            ServerLevel level,
            RuntimeState runtime,
            Zone zone,
            List<ServerPlayer> nearby,
            java.util.Set<UUID> changed) {
        // Runs for every site that has nearby players, whatever its phase.
        B7Haendler.tick(level, zone.site, zone.geometry, nearby);
        TraderSafezoneSavedData data = runtime.data;
        TraderSafezoneSavedData.View view = data.state(zone.site).orElseThrow();
        if (view.phase() == TraderSafezonePhase.UNSECURED) {
            // An UNSECURED site stays so until some eligible nearby player is inside the yard
            // according to imHof.
            if (nearby.stream().noneMatch(player -> B7Haendler.imHof(zone.geometry.area(), player.position()))) return;
            if (data.beginSecuring(zone.site)) changed.add(zone.site);
            // The view is re-read because beginSecuring may change the phase, which lets the
            // SECURING branch run in the same tick.
            view = data.state(zone.site).orElseThrow();
        }

        long now = level.getGameTime();
        if (view.phase() == TraderSafezonePhase.SECURING) {
            var sample = TraderSafezoneConditions.sample(level, zone.geometry);
            TraderSafezoneConditions.StableWindow window = runtime.windows.computeIfAbsent(zone.site, ignored -> new TraderSafezoneConditions.StableWindow());
            // The window alone decides when readiness has held long enough; a true result ends
            // securing.
            if (window.update(now, sample.ready())) {
                // If markSecured reports no transition, nothing is announced, but the window is
                // still dropped.
                if (data.markSecured(zone.site)) {
                    changed.add(zone.site);
                    data.releaseTrader(zone.site);
                    TraderSafezoneCelebration.send(level, zone.nearby);
                    TraderSafezoneEgress.start(level, data.state(zone.site).orElseThrow());
                }
                runtime.windows.remove(zone.site);
                view = data.state(zone.site).orElseThrow();
            } else {
                // While loaded but not ready, try spawning a wave at most every 100 ticks.
                if (!sample.ready() && sample.loaded() && now >= runtime.nextWaveAttempt.getOrDefault(zone.site, 0L)) {
                    // addExact throws on overflow instead of wrapping, and tick's handler catches
                    // that. Example: now=5000 schedules the next attempt for 5100.
                    runtime.nextWaveAttempt.put(zone.site, Math.addExact(now, 100L));
                    TraderSafezoneWaves.spawnIfDue(level, data, view, nearby.size());
                }
                // Refresh the status line for players in the yard once per second.
                if (now % 20L == 0L) {
                    Component message = Component.translatableWithFallback(
                            "message.b7_settlements.safezone_securing",
                            "Gate shut \u00b7 12 UV on \u00b7 Clear the yard.");
                    for (ServerPlayer player : nearby) {
                        if (B7Haendler.imHof(zone.geometry.area(), player.position())) {
                            B7Haendler.statuszeile(player, message, true);
                        }
                    }
                }
            }
        }

        // A secured site whose trader has not been released yet releases it now.
        if (view.phase() == TraderSafezonePhase.SECURED && !view.releasedTrader() && data.releaseTrader(zone.site)) {
            changed.add(zone.site);
        }
    }

    private static boolean eligiblePlayer(ServerPlayer player) {
        // Dead players and spectators neither start a site's tick nor count toward the nearby
        // list.
        return player.isAlive() && !player.isSpectator();
    }

    /** Gate-local coordinates: right -3..9, forward -3..5, height -1..1. */
    static boolean insidePlinth(BlockPos anchor, Direction gateFacing, BlockPos player) {
        int dx = player.getX() - anchor.getX();
        int dz = player.getZ() - anchor.getZ();
        int x;
        int z;
        // Rotates the offset into gate-local axes, with SOUTH as the identity. Example: facing
        // NORTH with the player at anchor+(-2,0,-4) gives x=2, z=4, which is inside.
        switch (gateFacing) {
            case SOUTH -> {
                x = dx;
                z = dz;
            }
            case WEST -> {
                x = dz;
                z = -dx;
            }
            case NORTH -> {
                x = -dx;
                z = -dz;
            }
            case EAST -> {
                x = -dz;
                z = dx;
            }
            default -> {
                // UP and DOWN have no horizontal frame, so they never count as inside.
                return false;
            }
        }
        int y = player.getY() - anchor.getY();
        return x >= -3 && x <= 9 && z >= -3 && z <= 5 && y >= -1 && y <= 1;
    }

    private static void requireThread(MinecraftServer server) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("safezone runtime requires server thread");
        }
    }

    private static RuntimeState runtime(MinecraftServer server) {
        requireThread(server);
        RuntimeState result = SERVERS.get(server);
        if (result == null) {
            result = new RuntimeState(TraderSafezoneSavedData.find(server));
            SERVERS.put(server, result);
        } else if (result.data != null && result.revision != result.data.bindingRevision()) {
            result = new RuntimeState(result.data);
            SERVERS.put(server, result);
        }
        return result;
    }

    /**
     * The dimension identifier string keeps equal chunk coordinates in different dimensions apart.
     */
    private record ChunkKey(String dimension, int x, int z) {}

    private static final class Zone {
        final UUID site;
        final TraderSafezoneGeometry geometry;
        final java.util.Set<BlockPos> assets;
        final AABB nearby;

        Zone(TraderSafezoneSavedData.View view) {
            this.site = view.settlementUuid();
            this.geometry = view.geometry();
            // Inflating by 32 on every axis gives the box in which players make the site tick.
            this.nearby = geometry.area().inflate(32.0D);
            java.util.Set<BlockPos> positions = new HashSet<>(geometry.gateCells());
            positions.addAll(geometry.lamps());
            positions.add(geometry.generator());
            positions.add(geometry.bunkerHatch());
            // An immutable union of the gate cells, lamps, generator and bunker hatch; these stay
            // protected in every phase.
            this.assets = java.util.Set.copyOf(positions);
        }
    }

    private static final class RuntimeState {
        final @Nullable TraderSafezoneSavedData data;
        final long revision;
        final java.util.Map<ChunkKey, List<Zone>> protectedChunks = new HashMap<>();
        final java.util.Map<ChunkKey, List<Zone>> nearbyChunks = new HashMap<>();
        final java.util.Map<UUID, TraderSafezoneConditions.StableWindow> windows = new HashMap<>();
        final java.util.Map<UUID, Long> nextWaveAttempt = new HashMap<>();
        final java.util.Map<UUID, Long> lastFailureLog = new HashMap<>();
        /**
         * The minimum value never equals a real tick count, so the first tick always runs.
         */
        int lastServerTick = Integer.MIN_VALUE;

        RuntimeState(@Nullable TraderSafezoneSavedData data) {
            this.data = data;
            // This snapshot is compared with data.bindingRevision() to detect stale indexes.
            this.revision = data == null ? 0L : data.bindingRevision();
            if (data == null) return;
            for (TraderSafezoneSavedData.View view : data.states()) {
                Zone zone = new Zone(view);
                index(protectedChunks, view.dimension(), zone.geometry.area(), zone);
                index(nearbyChunks, view.dimension(), zone.nearby, zone);
            }
        }

        private static void index(java.util.Map<ChunkKey, List<Zone>> target, String dimension, AABB box, Zone zone) {
            // The cast binds before the subtraction, so the maximum is treated as exclusive: a box
            // from 0 to 16 covers chunk 0 only, and 0 to 17 covers chunks 0 and 1. Truncation
            // toward zero turns a minX of -0.5 into 0.
            for (int x = (int) box.minX >> 4; x <= (int) box.maxX - 1 >> 4; x++) {
                for (int z = (int) box.minZ >> 4; z <= (int) box.maxZ - 1 >> 4; z++) {
                    target.computeIfAbsent(new ChunkKey(dimension, x, z), ignored -> new ArrayList<>()).add(zone);
                }
            }
        }
    }
}
