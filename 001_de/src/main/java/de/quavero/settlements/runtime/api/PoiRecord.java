/*
 * Immutable description of a placed POI in world coordinates: its bounds, anchors, rooms, loot
 * nodes and the mission tier it offers. The compact constructor normalizes every list and derives
 * the mission tier from whether a trader anchor exists. The shorter constructors and withLootNodes
 * all route through it, so those rules hold for every instance. supportsTier and
 * supportsCapability answer mission queries from that normalized state.
 */
package de.quavero.settlements.runtime.api;

import de.quavero.settlements.common.model.PoiTier;
import de.quavero.settlements.runtime.mission.B7Auftrag;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/** Runtime record of a placed POI. */
public record PoiRecord(UUID poiUuid, UUID settlementUuid, String buildingId, String dimension, BlockBox worldBounds,
        BlockBox propertyBounds, BlockBox missionBounds, List<WorldAnchor> entrances, List<WorldRallyAnchor> rallyAnchors,
        List<WorldSleeperAnchor> sleeperAnchors, List<WorldRoom> rooms, List<WorldFetchCandidate> fetchCandidates,
        List<String> missionCapabilities, List<WorldMissionMarker> missionMarkers,
        List<WorldLootNode> lootNodes, WorldTraderAnchor traderAnchor, WorldAnchor finalLootAnchor,
        int quarterTurnsClockwise, boolean mirror, long generationSeed, int minimumTier, int maximumTier,
        PoiTier missionTier) {
    public PoiRecord {
        // Null lists become empty and the others are copied with List.copyOf, which also rejects
        // null elements, so later changes to a caller's list do not reach this record.
        entrances = entrances == null ? List.of() : List.copyOf(entrances);
        rallyAnchors = rallyAnchors == null ? List.of() : List.copyOf(rallyAnchors);
        sleeperAnchors = sleeperAnchors == null ? List.of() : List.copyOf(sleeperAnchors);
        rooms = rooms == null ? List.of() : List.copyOf(rooms);
        fetchCandidates = fetchCandidates == null ? List.of() : List.copyOf(fetchCandidates);
        missionCapabilities = missionCapabilities == null ? List.of() : List.copyOf(missionCapabilities);
        missionMarkers = missionMarkers == null ? List.of() : List.copyOf(missionMarkers);
        // Loot nodes are sorted by localNodeId rather than kept in input order, so records built
        // from the same nodes in a different order are equal.
        lootNodes = lootNodes == null ? List.of() : lootNodes.stream()
                .sorted(Comparator.comparing(WorldLootNode::localNodeId)).toList();
        // A trader POI never carries a mission tier, and otherwise a missing tier defaults to
        // TIER_1. Example: a set traderAnchor with TIER_3 gives null, while a null traderAnchor
        // with a null missionTier gives TIER_1.
        missionTier = traderAnchor != null ? null : missionTier == null ? PoiTier.TIER_1 : missionTier;
    }

    public PoiRecord(UUID poiUuid, UUID settlementUuid, String buildingId, String dimension, BlockBox worldBounds,
            BlockBox propertyBounds, BlockBox missionBounds, List<WorldAnchor> entrances,
            List<WorldRallyAnchor> rallyAnchors, List<WorldSleeperAnchor> sleeperAnchors, List<WorldRoom> rooms,
            List<WorldFetchCandidate> fetchCandidates, List<String> missionCapabilities,
            List<WorldMissionMarker> missionMarkers, List<WorldLootNode> lootNodes, WorldTraderAnchor traderAnchor,
            WorldAnchor finalLootAnchor, int quarterTurnsClockwise, boolean mirror, long generationSeed,
            int minimumTier, int maximumTier) {
        // Passing null as the mission tier lets the compact constructor pick TIER_1, or null for a
        // trader POI.
        this(poiUuid, settlementUuid, buildingId, dimension, worldBounds, propertyBounds, missionBounds, entrances,
                rallyAnchors, sleeperAnchors, rooms, fetchCandidates, missionCapabilities, missionMarkers, lootNodes,
                traderAnchor, finalLootAnchor, quarterTurnsClockwise, mirror, generationSeed, minimumTier,
                maximumTier, null);
    }

    /** Constructor without loot nodes; they default to an empty list. */
    public PoiRecord(UUID poiUuid, UUID settlementUuid, String buildingId, String dimension, BlockBox worldBounds,
            BlockBox propertyBounds, BlockBox missionBounds, List<WorldAnchor> entrances,
            List<WorldRallyAnchor> rallyAnchors, List<WorldSleeperAnchor> sleeperAnchors, List<WorldRoom> rooms,
            List<WorldFetchCandidate> fetchCandidates, List<String> missionCapabilities,
            List<WorldMissionMarker> missionMarkers, WorldTraderAnchor traderAnchor, WorldAnchor finalLootAnchor,
            int quarterTurnsClockwise, boolean mirror, long generationSeed, int minimumTier, int maximumTier) {
        this(poiUuid, settlementUuid, buildingId, dimension, worldBounds, propertyBounds, missionBounds, entrances,
                rallyAnchors, sleeperAnchors, rooms, fetchCandidates, missionCapabilities, missionMarkers, List.of(),
                traderAnchor, finalLootAnchor, quarterTurnsClockwise, mirror, generationSeed, minimumTier,
                maximumTier, null);
    }

    /** Returns a copy of this POI with the given loot nodes. */
    public PoiRecord withLootNodes(List<WorldLootNode> replacement) {
        // missionTier is carried over, and because traderAnchor is unchanged the compact
        // constructor keeps it; the new nodes are re-sorted there.
        return new PoiRecord(poiUuid, settlementUuid, buildingId, dimension, worldBounds, propertyBounds,
                missionBounds, entrances, rallyAnchors, sleeperAnchors, rooms, fetchCandidates, missionCapabilities,
                missionMarkers, replacement, traderAnchor, finalLootAnchor, quarterTurnsClockwise, mirror,
                generationSeed, minimumTier, maximumTier, missionTier);
    }

    /** True only when the POI has a mission tier whose level equals the given tier. */
    public boolean supportsTier(int tier) {
        // Trader POIs, whose mission tier is always null, answer false for every tier.
        return missionTier != null && missionTier.level() == tier;
    }

    /** Explicit capabilities win; otherwise the capability is derived from the POI's anchors and candidates. */
    public boolean supportsCapability(String capability) {
        // With an explicit list the input is plain membership, and the derived rules below are not
        // consulted.
        if (!missionCapabilities.isEmpty())
            return B7Auftrag.faehigkeit(missionCapabilities.contains(capability), this, capability);
        // Derived rules: clear needs sleeper anchors, fetch needs fetch candidates, fetch_clear
        // needs both, and trader_hub needs a trader anchor; unknown names give false, and a null
        // capability makes the string switch throw NullPointerException.
        boolean supported = switch (capability) {
            case "clear" -> !sleeperAnchors.isEmpty();
            case "fetch" -> !fetchCandidates.isEmpty();
            case "fetch_clear" -> !sleeperAnchors.isEmpty() && !fetchCandidates.isEmpty();
            case "trader_hub" -> traderAnchor != null;
            default -> false;
        };
        // Both paths pass the computed value, this record and the capability to
        // B7Auftrag.faehigkeit, and its result is what callers receive.
        return B7Auftrag.faehigkeit(supported, this, capability);
    }
}
