/*
 * Activates groups of sleeper anchors for a quest when one of three triggers fires: first entry
 * into a room, an outdoor approach, or an attack on a sleeper. It does so only while that quest
 * holds the POI's objective lease in the settlement index. Each trigger picks the requested groups
 * and an eligibility filter, then hands off to activateMission. activateMission calls the caller's
 * activator per anchor, records a receipt for each success, and marks a group active only when
 * every eligible anchor in it has a receipt. Exploration entry activates nothing, and
 * finishMission clears the quest's activation record in the index.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.common.model.SleeperType;
import de.quavero.settlements.runtime.api.DtcSettlementsApi;
import de.quavero.settlements.runtime.api.SettlementApi;
import de.quavero.settlements.runtime.api.WorldRoom;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;

public final class SleeperActivationService {
    public int onFirstRoomEntry(MinecraftServer server, UUID poiUuid, UUID questUuid, String roomId, Predicate<WorldSleeperAnchor> activator) {
        SettlementIndexSavedData index = SettlementIndexSavedData.get(server);
        // Another quest, or no quest, holding the lease yields 0 before any world lookup.
        if (!index.ownsObjectiveLease(poiUuid, questUuid)) return 0;
        SettlementApi api = DtcSettlementsApi.get(server);
        // The room is found by exact roomId, and the first match wins; an unknown id returns 0.
        WorldRoom room = api.getRooms(poiUuid).stream()
            .filter(candidate -> candidate.roomId().equals(roomId))
            .findFirst()
            .orElse(null);
        if (room == null) return 0;
        // Every sleeper group listed by the room is requested, but only INDOOR_SLEEPER and
        // BOTH_SLEEPER anchors are eligible.
        return activateMission(index, poiUuid, api.getSleeperAnchors(poiUuid), questUuid,
            Set.copyOf(room.sleeperGroups()),
            anchor -> supportsMission(anchor.sleeperType()),
            activator);
    }

    /**
     * Always returns 0 and never calls the activator, so exploration never opens a group or writes
     * a receipt.
     */
    public int onExplorationRoomEntry(MinecraftServer server, UUID poiUuid, String roomId, Consumer<WorldSleeperAnchor> activator) {
        // Exploration entry leaves all sleepers pending.
        return 0;
    }

    public int onOutdoorApproach(MinecraftServer server, UUID poiUuid, UUID questUuid, String groupId, Predicate<WorldSleeperAnchor> propertyGuard, Predicate<WorldSleeperAnchor> activator) {
        SettlementIndexSavedData index = SettlementIndexSavedData.get(server);
        if (!index.ownsObjectiveLease(poiUuid, questUuid)) return 0;
        // Only the single named group is requested, and only outdoor sleepers that also pass the
        // caller's propertyGuard are eligible.
        return activateMission(index, poiUuid, DtcSettlementsApi.get(server).getSleeperAnchors(poiUuid),
            questUuid, Set.of(groupId),
            anchor -> anchor.sleeperType() == SleeperType.OUTDOOR_SLEEPER && propertyGuard.test(anchor),
            activator);
    }

    public int onSleeperAttacked(MinecraftServer server, UUID poiUuid, UUID questUuid, String anchorId, Predicate<WorldSleeperAnchor> activator) {
        SettlementIndexSavedData index = SettlementIndexSavedData.get(server);
        if (!index.ownsObjectiveLease(poiUuid, questUuid)) return 0;
        List<WorldSleeperAnchor> sleepers = DtcSettlementsApi.get(server).getSleeperAnchors(poiUuid);
        WorldSleeperAnchor attacked = sleepers.stream()
            .filter(candidate -> candidate.anchorId().equals(anchorId))
            .findFirst()
            .orElse(null);
        // An unknown anchorId, or a type outside the three mission types, returns 0 without
        // activating anything.
        if (attacked == null || !supportsMissionObjective(attacked.sleeperType())) return 0;
        // The attacked anchor's whole group is requested, restricted to anchors of the attacked
        // type; attacking an OUTDOOR_SLEEPER in group "g" activates only the outdoor anchors of
        // "g".
        return activateMission(index, poiUuid, sleepers, questUuid, Set.of(attacked.groupId()),
            anchor -> supportsMissionObjective(anchor.sleeperType())
                && anchor.sleeperType() == attacked.sleeperType(), activator);
    }

    public void finishMission(MinecraftServer server, UUID questUuid) {
        SettlementIndexSavedData.get(server).clearMissionActivation(questUuid);
    }

    /**
     * Indoor-style missions accept INDOOR_SLEEPER and BOTH_SLEEPER.
     */
    static boolean supportsMission(SleeperType type) {
        return type == SleeperType.INDOOR_SLEEPER || type == SleeperType.BOTH_SLEEPER;
    }

    /**
     * Attack objectives accept the indoor types plus OUTDOOR_SLEEPER.
     */
    static boolean supportsMissionObjective(SleeperType type) {
        return supportsMission(type) || type == SleeperType.OUTDOOR_SLEEPER;
    }

    /**
     * Returns the anchor count of the groups this call newly opened, and stops early when
     * recording a receipt fails or the lease is lost.
     */
    private static int activateMission(SettlementIndexSavedData index, UUID poiUuid,
                                       List<WorldSleeperAnchor> sleepers, UUID questUuid,
                                       Set<String> requestedGroups,
                                       Predicate<WorldSleeperAnchor> eligibility,
                                       Predicate<WorldSleeperAnchor> activator) {
        // The lease is checked again here because every caller reaches this method through the
        // same guard.
        if (!index.ownsObjectiveLease(poiUuid, questUuid)) return 0;
        Set<String> activeGroups = index.activatedSleeperGroups(questUuid);
        // Groups that are requested, eligible and not yet active are de-duplicated and sorted, so
        // groups are processed in a stable order.
        List<String> pendingGroups = sleepers.stream()
            .filter(eligibility)
            .map(WorldSleeperAnchor::groupId)
            .filter(requestedGroups::contains)
            .filter(group -> !activeGroups.contains(group))
            .distinct()
            .sorted()
            .toList();
        int activatedAnchors = 0;
        for (String group : pendingGroups) {
            // Anchors are sorted by anchorId, so the activator runs in the same order on every
            // attempt.
            List<WorldSleeperAnchor> groupAnchors = sleepers.stream()
                .filter(eligibility)
                .filter(anchor -> group.equals(anchor.groupId()))
                .sorted(Comparator.comparing(WorldSleeperAnchor::anchorId))
                .toList();
            boolean complete = true;
            for (WorldSleeperAnchor anchor : groupAnchors) {
                // Anchors that already have a receipt are skipped, so a later trigger retries only
                // the anchors that failed before.
                if (index.hasSleeperAnchorReceipt(poiUuid, questUuid, anchor.groupId(),
                    anchor.anchorId())) continue;
                // A refusing activator keeps the group closed, but the loop continues so the other
                // anchors still get activated and receipted.
                if (!activator.test(anchor)) {
                    complete = false;
                    continue;
                }
                // Stop without opening the group if the receipt cannot be recorded.
                if (!index.recordSleeperAnchorReceipt(poiUuid, questUuid, anchor.groupId(),
                    anchor.anchorId())) return activatedAnchors;
            }
            // An incomplete group stays pending and is not counted.
            if (!complete) continue;

            // Hold the index lock only for the group transition.
            Set<String> newlyActivated;
            synchronized (index) {
                // The lease is re-checked under the lock because activator calls ran in between
                // and ownership may have changed.
                if (!index.ownsObjectiveLease(poiUuid, questUuid)) return activatedAnchors;
                newlyActivated = index.activateSleeperGroups(questUuid, Set.of(group));
            }
            // The whole group is counted, including anchors receipted earlier: a group of 3
            // anchors with 2 old receipts adds 3, but only if this call is the one that opened it.
            if (newlyActivated.contains(group)) activatedAnchors += groupAnchors.size();
        }
        return activatedAnchors;
    }
}
