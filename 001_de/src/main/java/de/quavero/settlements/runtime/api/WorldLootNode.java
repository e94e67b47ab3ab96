/*
 * Describes one loot source placed in the world: its owning POI, a local id, asset, rotation,
 * mirroring, interaction box, grouping rule, generation version and mode, plus the block positions
 * it covers. The compact constructor rejects inconsistent combinations and stores the component
 * positions sorted, so two nodes built from the same positions in different order compare equal.
 * stableKey and nodeUuid derive a deterministic identity from the POI UUID and local id, and
 * withDimension re-runs every check after moving all positions.
 */
package de.quavero.settlements.runtime.api;

import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.common.util.AssetIds;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Loot node identified by poiUuid and localNodeId. */
public record WorldLootNode(UUID poiUuid, String localNodeId, LootClass lootClass, String assetId, WorldPoint anchor,
        List<WorldPoint> componentPositions, int quarterTurnsClockwise, boolean mirror,
        WorldInteractionBox interactionBox, LootGroupingRule groupingRule, int generationVersion, LootNodeMode mode) {
    /**
     * Canonical order: dimension string first, then x, y and z.
     */
    private static final Comparator<WorldPoint> POSITION_ORDER = Comparator.comparing(WorldPoint::dimension)
            .thenComparingInt(WorldPoint::x).thenComparingInt(WorldPoint::y).thenComparingInt(WorldPoint::z);

    public WorldLootNode {
        Objects.requireNonNull(poiUuid, "poiUuid");
        // The local id is validated as the path half of a namespaced id; a colon is refused so it
        // cannot carry a namespace of its own.
        if (localNodeId == null || localNodeId.contains(":") || !AssetIds.isValid("b7_settlements:" + localNodeId)) {
            throw new IllegalArgumentException("local node id must be a lowercase safe path");
        }
        // indexOf <= 0 rejects both a missing namespace and an empty one such as ":chest"; the id
        // must also already equal its canonical form.
        if (assetId == null || assetId.indexOf(':') <= 0 || !AssetIds.parse(assetId).canonical().equals(assetId)) {
            throw new IllegalArgumentException("asset id must be canonical and namespaced");
        }
        Objects.requireNonNull(lootClass, "lootClass");
        Objects.requireNonNull(anchor, "anchor");
        Objects.requireNonNull(interactionBox, "interactionBox");
        Objects.requireNonNull(groupingRule, "groupingRule");
        Objects.requireNonNull(mode, "mode");
        if (quarterTurnsClockwise < 0 || quarterTurnsClockwise > 3) {
            throw new IllegalArgumentException("quarter turns must be 0..3");
        }
        if (generationVersion < 1) {
            throw new IllegalArgumentException("generation version must be positive");
        }
        // Null becomes an empty list, which the next check rejects; sorting also yields an
        // unmodifiable list.
        componentPositions = componentPositions == null ? List.of()
                : componentPositions.stream().sorted(POSITION_ORDER).toList();
        if (componentPositions.isEmpty()) {
            throw new IllegalArgumentException("loot node requires component positions");
        }
        // Duplicate detection relies on WorldPoint record equality over the dimension and all
        // three coordinates.
        if (new HashSet<>(componentPositions).size() != componentPositions.size()) {
            throw new IllegalArgumentException("loot node component positions must be unique");
        }
        if (!componentPositions.contains(anchor)) {
            throw new IllegalArgumentException("loot node anchor must be a component position");
        }
        if (componentPositions.stream().anyMatch(position -> !anchor.dimension().equals(position.dimension()))) {
            throw new IllegalArgumentException("loot node positions must share one dimension");
        }
        if (groupingRule == LootGroupingRule.SINGLE_BLOCK && componentPositions.size() != 1) {
            throw new IllegalArgumentException("single-block loot node requires one component");
        }
        if (groupingRule == LootGroupingRule.FIXED_COMPONENTS && componentPositions.size() < 2) {
            throw new IllegalArgumentException("fixed-component loot node requires multiple components");
        }
        // The pairing must hold both ways: a VEHICLE class needs VEHICLE_COMPONENTS, and that rule
        // is allowed for no other class.
        if ((groupingRule == LootGroupingRule.VEHICLE_COMPONENTS) != (lootClass == LootClass.VEHICLE)) {
            throw new IllegalArgumentException("vehicle class and grouping rule must be used together");
        }
        if ((mode == LootNodeMode.VENDING_SHOP)
                != (lootClass == LootClass.DRINK_VENDING_MACHINE_SHOP)) {
            throw new IllegalArgumentException("vending class and mode must be used together");
        }
    }

    public String stableKey() {
        return poiUuid + "/" + localNodeId;
    }

    /**
     * Name-based (MD5, version 3) UUID over the prefixed stable key, so the same POI and local id
     * always yield the same node UUID.
     */
    public UUID nodeUuid() {
        return UUID.nameUUIDFromBytes(
                ("dtc-loot-node\0" + stableKey()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds through the canonical constructor, so every check and the sort run again on the moved
     * positions.
     */
    public WorldLootNode withDimension(String dimension) {
        return new WorldLootNode(poiUuid, localNodeId, lootClass, assetId, point(anchor, dimension),
                componentPositions.stream().map(position -> point(position, dimension)).toList(),
                quarterTurnsClockwise, mirror,
                interactionBox, groupingRule, generationVersion, mode);
    }

    private static WorldPoint point(WorldPoint source, String dimension) {
        return new WorldPoint(dimension, source.x(), source.y(), source.z());
    }
}
