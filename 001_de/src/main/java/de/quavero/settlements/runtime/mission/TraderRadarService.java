/*
 * Builds each player's radar state and sends it to the client as a RadarSnapshotPayload. The state
 * covers the responsible or mission trader marker, an active mission or trade route with its
 * primary target, and the last sixteen completed missions. snapshot checks the saved mission
 * against the indexed trader chain, then objectiveTarget picks the point the radar tracks during
 * the objective phase. The lastSent map lets unforced sends skip unchanged state, and clear
 * removes cached entries so the next send always goes out. NEXT_REVISION is static, so all
 * instances and players draw from one increasing sequence.
 */
package de.quavero.settlements.runtime.mission;

import de.calsator.neofab.neoforge.network.PacketDistributor;
import de.calsator.neofab.neoforge.network.registration.NetworkRegistry;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.FetchAssignment;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.network.RadarSnapshotPayload;
import de.quavero.settlements.runtime.progression.TraderProgressionService;
import de.quavero.settlements.runtime.safezone.B7Haendler;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Monster;

public final class TraderRadarService {
    /**
     * Seeded from System.nanoTime and incremented once per packet actually sent, so revisions only
     * grow within one run.
     */
    private static final AtomicLong NEXT_REVISION = new AtomicLong(System.nanoTime());
    /** Last complete radar state sent to each player. Unforced updates are sent only when this changes. */
    private final Map<UUID, SnapshotContent> lastSent = new HashMap<>();

    /**
     * Sends with no captured objective snapshot; objectiveTarget captures one itself when it needs
     * monster positions.
     */
    public void send(ServerPlayer player, boolean force) {
        send(player, force, null);
    }

    /**
     * The objectiveSnapshot may be null or stale; objectiveTarget drops it unless it matches the
     * current level, mission and POI.
     */
    void send(ServerPlayer player, boolean force, MissionObjectiveSnapshot objectiveSnapshot) {
        // Returns before caching when the client lacks the radar channel, so a later send still
        // goes out once the channel exists.
        if (player.connection == null
                || !NetworkRegistry.hasChannel(player.connection, RadarSnapshotPayload.TYPE.id())) return;
        var content = snapshot(player, objectiveSnapshot);
        // Record equality compares every component, including the completed list, so an identical
        // state is skipped unless forced or B7Haendler.radarErneuern returns true for the player.
        if (!force && !B7Haendler.radarErneuern(player) && content.equals(lastSent.get(player.getUUID()))) return;
        // The packet revision is not part of SnapshotContent, so two sends of the same state still
        // compare equal here.
        lastSent.put(player.getUUID(), content);
        PacketDistributor.sendToPlayer(
                player,
                B7Haendler.radar(content.payload(NEXT_REVISION.incrementAndGet()), player));
    }

    /**
     * After this, the next unforced send for the player always transmits, because nothing is
     * cached to compare against.
     */
    public void clear(ServerPlayer player) { lastSent.remove(player.getUUID()); }

    public void clear() { lastSent.clear(); }

    /**
     * Unforced sends, so only players whose state changed receive a packet.
     */
    public void refreshAll(MinecraftServer server) { server.getPlayerList().getPlayers().forEach(player -> send(player, false)); }

    int cachedSnapshotCount() { return lastSent.size(); }

    /**
     * Resolves the active mission, validates it against the trader chain, then layers the trade
     * route and mission targets over the trader marker to choose the primary marker.
     */
    private SnapshotContent snapshot(ServerPlayer player, MissionObjectiveSnapshot objectiveSnapshot) {
        MinecraftServer server = player.level().getServer();
        TraderMissionSavedData data = TraderMissionSavedData.get(server);
        var active = data.active(player.getUUID());
        var completedMissions = data.completedMissionHistory(player.getUUID());
        // Without a mission the radar follows the player's responsible trader; with one, it
        // follows the marker for the mission's settlement.
        var progressTrader = active == null
                ? DtcSettlements.progression().responsibleTraderMarker(player).orElse(null)
                : DtcSettlements.progression().markerForSettlement(player, active.settlementUuid()).orElse(null);
        // Validation needs the trader found in the chain by tier, settlement and trader UUID to
        // agree with the mission's tier and trader and with the progression marker's position.
        if (active != null) {
            int activeTier = active.tier();
            UUID activeSettlementUuid = active.settlementUuid();
            UUID activeTraderUuid = active.traderUuid();
            var currentTrader = SettlementIndexSavedData.get(server).macroPlanTraderChain()
                    .flatMap(chain -> chain.trader(activeTier, activeSettlementUuid, activeTraderUuid))
                    .orElse(null);
            // Drop the mission when its trader no longer matches the indexed trader chain.
            if (progressTrader == null
                    || currentTrader == null
                    || currentTrader.tier() != active.tier()
                    || !currentTrader.traderEntityUuid().equals(active.traderUuid())
                    || !currentTrader.anchor().position().equals(progressTrader.position())) {
                // Any mismatch treats the player as having no mission, and the trader marker falls
                // back to the responsible trader.
                active = null;
                progressTrader = DtcSettlements.progression()
                        .responsibleTraderMarker(player).orElse(null);
            }
        }
        MarkerData trader = progressTrader == null ? null : marker(progressTrader);
        // A mission in a terminal phase is kept for its revision but is not shown as active.
        boolean missionActive = active != null && !active.phase().terminal();
        MarkerData primary = trader;
        String missionId = "";
        String missionType = "";
        int missionTier = 0;
        String missionPhase = "";
        int objectiveMask = 0;
        var boundary = MissionBoundaryTracker.Status.none();
        int tracking = 0;
        // A trade route is only looked up when no non-terminal mission exists; it replaces the
        // trader marker and becomes the primary target.
        MarkerData route = missionActive ? null : DtcSettlements.progression().activeRouteMarker(player).map(TraderRadarService::marker).orElse(null);
        if (route != null) {
            primary = route;
            trader = null;
            missionActive = true;
            missionId = route.targetKey();
            missionType = "TRADE_ROUTE";
            missionTier = route.tier();
            missionPhase = "TRADE_ROUTE";
        }
        // Mission fields are only filled for a live non-terminal mission, so the trade-route
        // values set above stay in place otherwise.
        if (missionActive && active != null && !active.phase().terminal()) {
            missionId = active.missionUuid().toString();
            missionType = active.type();
            missionTier = active.tier();
            missionPhase = active.phase().name();
            objectiveMask = objectiveMask(active);
            boundary = DtcSettlements.missionBoard().boundaryStatus(player, active);
            // While travelling, the primary marker is the saved target coordinates labelled RALLY;
            // other non-terminal phases keep the trader as primary.
            if (active.phase() == TraderMissionSavedData.Phase.TRAVEL_TO_RALLY) {
                primary = new MarkerData(missionKey(active, "rally"), active.poiName(), "RALLY", active.tier(),
                        new WorldPoint(active.targetDimension(), active.targetX(), active.targetY(), active.targetZ()));
            } else if (active.phase() == TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE) {
                // The marker key includes the target kind, so switching from a sleeper hint (1) to
                // a living monster (2) changes the key as well as the position.
                var target = objectiveTarget(player, active, objectiveSnapshot);
                primary = new MarkerData(missionKey(active, "objective/" + target.kind()), active.poiName(),
                        "OBJECTIVE", active.tier(), target.position());
                tracking = target.kind();
            }
        }
        // Keeps at most the last 16 entries, newest first; with 20 completed, entries 4 to 19 are
        // taken and entry 19 is listed first.
        int completedStart = Math.max(0, completedMissions.size() - 16);
        List<RadarSnapshotPayload.CompletedMissionView> completed =
                completedMissions.subList(completedStart, completedMissions.size()).reversed().stream()
                        .map(mission -> new RadarSnapshotPayload.CompletedMissionView(
                                mission.missionUuid().toString(), mission.type(), mission.tier(), mission.poiName()))
                        .toList();
        // Negative remaining boundary seconds are clamped to 0, and the revision is 0 when no
        // mission remains after validation.
        return new SnapshotContent(trader,
                missionActive, missionId, missionType, missionTier, missionPhase, objectiveMask,
                boundary.state().networkId(), Math.max(0, boundary.remainingSeconds()), tracking, primary,
                active == null ? 0 : active.revision(), completed);
    }

    private static MarkerData marker(TraderProgressionService.MarkerView view) {
        return new MarkerData(view.targetKey(), view.name(), view.symbol(), view.tier(), view.position());
    }

    /**
     * For role "rally" this gives b7_settlements:mission/<mission uuid>/rally.
     */
    private static String missionKey(TraderMissionSavedData.ActiveMission active, String role) {
        return "b7_settlements:mission/" + active.missionUuid() + "/" + role;
    }

    /**
     * Bit 1 means clearing is pending, bit 2 fetching, and bit 4 the generator; BURIED_SUPPLIES
     * sets bit 2 even when needsFetch is false, and ORing the same bit twice has no effect.
     */
    private static int objectiveMask(TraderMissionSavedData.ActiveMission active) {
        int mask = 0;
        if ("BURIED_SUPPLIES".equals(active.type()) && !active.fetchDone()) mask |= 2;
        if (TraderMissionBoardService.needsClear(active.type()) && !active.clearDone()) mask |= 1;
        if (TraderMissionBoardService.needsFetch(active.type()) && !active.fetchDone()) mask |= 2;
        if (active.type().equals("GENERATOR_AND_CLEAR") && !active.generatorDone()) mask |= 4;
        return mask;
    }

    /**
     * Tries targets in a fixed order: buried supplies, living monster, sleeper hint, fetch
     * container, generator, mission-bounds center, and finally the saved target coordinates. Each
     * earlier hit returns at once.
     */
    private static ObjectiveTarget objectiveTarget(
            ServerPlayer player, TraderMissionSavedData.ActiveMission active, MissionObjectiveSnapshot objectiveSnapshot) {
        if ("BURIED_SUPPLIES".equals(active.type()) && !active.fetchDone()) {
            // A null buried target falls through to the general checks below.
            var buried = BuriedMissionService.target(player, active);
            if (buried != null) return new ObjectiveTarget(buried, 0);
        }
        SettlementIndexSavedData data = SettlementIndexSavedData.get(player.level().getServer());
        PoiRecord poi = data.poi(active.poiUuid()).orElse(null);
        if (objectiveSnapshot != null
                && !objectiveSnapshot.matches(player.level(), active.missionUuid(), active.poiUuid())) {
            objectiveSnapshot = null;
        }
        if (poi != null && TraderMissionBoardService.needsClear(active.type()) && !active.clearDone()) {
            // Monsters are only searched when the player stands in the POI's dimension; a snapshot
            // is captured lazily only in that case.
            if (poi.dimension().equals(player.level().dimension().identifier().toString())) {
                if (objectiveSnapshot == null) {
                    objectiveSnapshot = MissionObjectiveSnapshot.capture(player.level(), active.missionUuid(),
                            poi, data.activatedSleeperGroups(active.missionUuid()));
                }
                // Picks the living monster in the property with the smallest squared distance to
                // the player.
                Monster alive = objectiveSnapshot.nearestLivingInProperty(
                        monster -> monster.distanceToSqr(player));
                if (alive != null) {
                    var p = alive.blockPosition();
                    return new ObjectiveTarget(new WorldPoint(poi.dimension(), p.getX(), p.getY(), p.getZ()), 2);
                }
            }
            // The sleeper hint depends on the server tick count, so it may appear only at some
            // times during the clear phase.
            if (DtcSettlements.missionBoard().sleeperHintVisible(
                    active, player.level().getServer().getTickCount())) {
                // Uses the snapshot's activated groups when one was captured, so both checks read
                // the same state; otherwise it reads the saved groups.
                Set<String> activated = objectiveSnapshot == null
                        ? data.activatedSleeperGroups(active.missionUuid())
                        : objectiveSnapshot.activatedGroups();
                // The nearest sleeper anchor whose group has not been activated yet, measured by
                // squared block distance to the player.
                WorldSleeperAnchor sleeper = poi.sleeperAnchors().stream().filter(anchor -> !activated.contains(anchor.groupId()))
                        .min(Comparator.comparingDouble(anchor -> anchor.blockPosition().blockPos()
                                .distSqr(player.blockPosition()))).orElse(null);
                if (sleeper != null) return new ObjectiveTarget(sleeper.blockPosition(), 1);
            }
        }
        // Fetch missions are any type starting with FETCH_, plus CLEAR_AND_FETCH; with no
        // assignment stored, the search continues.
        if ((active.type().startsWith("FETCH_") || active.type().equals("CLEAR_AND_FETCH")) && !active.fetchDone()) {
            FetchAssignment fetch = data.fetchAssignment(active.missionUuid()).orElse(null);
            if (fetch != null) return assignedFetchTarget(fetch);
        }
        if (active.type().equals("GENERATOR_AND_CLEAR") && !active.generatorDone()) {
            WorldPoint generator = TraderMissionBoardService.generatorPosition(poi);
            if (generator != null) return new ObjectiveTarget(generator, 0);
        }
        // Kind 3 marks the area center while clearing is still pending, for example when no
        // monster or sleeper hint was found.
        if (poi != null) {
            BlockPos center = poi.missionBounds().center();
            return new ObjectiveTarget(new WorldPoint(poi.dimension(), center.getX(), center.getY(), center.getZ()),
                    TraderMissionBoardService.needsClear(active.type()) && !active.clearDone() ? 3 : 0);
        }
        // Reached only when the POI record is missing from the index.
        return new ObjectiveTarget(new WorldPoint(active.targetDimension(), active.targetX(), active.targetY(), active.targetZ()), 0);
    }

    /**
     * The radar points at the exact position of the assigned fetch container.
     */
    static ObjectiveTarget assignedFetchTarget(FetchAssignment fetch) {
        return new ObjectiveTarget(fetch.position(), 0);
    }

    /**
     * The kind values are 0 for a plain point, 1 for a sleeper hint, 2 for a living monster and 3
     * for the area center while clearing.
     */
    record ObjectiveTarget(WorldPoint position, int kind) {}

    private record MarkerData(String targetKey, String name, String symbol, int tier, WorldPoint position) {}

    /**
     * The revision here is the active mission's revision, not the packet revision, which payload
     * adds at send time.
     */
    private record SnapshotContent(
            MarkerData trader, boolean missionActive, String missionId, String missionType, int missionTier,
            String missionPhase, int objectiveMask, int areaState, int areaSeconds, int trackingKind,
            MarkerData primary, long revision,
            List<RadarSnapshotPayload.CompletedMissionView> completedMissions) {
        /**
         * Flattens the nullable markers into plain fields, writing "" for strings and 0 for
         * numbers when a marker or its position is missing.
         */
        RadarSnapshotPayload payload(long nextRevision) {
            var traderPosition = trader == null ? null : trader.position();
            var primaryPosition = primary == null ? null : primary.position();
            return new RadarSnapshotPayload(nextRevision,
                    trader == null ? "" : trader.targetKey(), trader == null ? "" : trader.name(),
                    trader == null ? "" : trader.symbol(), trader == null ? 0 : trader.tier(),
                    traderPosition == null ? "" : traderPosition.dimension(),
                    traderPosition == null ? 0 : traderPosition.x(),
                    traderPosition == null ? 0 : traderPosition.y(),
                    traderPosition == null ? 0 : traderPosition.z(),
                    missionActive, missionId, missionType, missionTier, missionPhase, objectiveMask, areaState,
                    areaSeconds, trackingKind, primary == null ? "" : primary.targetKey(),
                    primary == null ? "" : primary.name(), primary == null ? "" : primary.symbol(),
                    primary == null ? 0 : primary.tier(),
                    primaryPosition == null ? "" : primaryPosition.dimension(),
                    primaryPosition == null ? 0 : primaryPosition.x(),
                    primaryPosition == null ? 0 : primaryPosition.y(),
                    primaryPosition == null ? 0 : primaryPosition.z(), completedMissions);
        }
    }
}
