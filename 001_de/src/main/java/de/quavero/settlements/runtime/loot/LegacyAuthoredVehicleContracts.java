/*
 * Recognises older vehicle loot nodes whose whole description matches one of seven reviewed
 * front/rear model pairs, returning that pair's vehicle group or null for anything else. forNode
 * first filters on the node's generation version, mirroring, asset namespace, grouping rule,
 * class, mode and its two-component count. It then reads the group key from the node id. Finally
 * it requires the two actual registry ids to equal the reviewed pair, in either order.
 */
package de.quavero.settlements.runtime.loot;

import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.WorldLootNode;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Legacy pairings are accepted only when their complete semantic tuple is known.
 * Unreviewed vehicle pairs remain non-interactive instead of receiving heuristic loot.
 */
final class LegacyAuthoredVehicleContracts {
    /**
     * One six-value box per horizontal facing; east and west are north and south with the first
     * and third values swapped, and the fourth and sixth values swapped.
     */
    private static final Map<String, List<Integer>> BOXES = Map.of(
        "north", List.of(-13, 0, -16, 29, 32, 80),
        "east", List.of(-64, 0, -13, 32, 32, 29),
        "south", List.of(-13, 0, -64, 29, 32, 32),
        "west", List.of(-16, 0, -13, 80, 32, 29));
    private static final Map<String, LootObjectProfileCatalog.VehicleGroup> REVIEWED = Map.of(
        "discard_wagon_blue",
        pair("discard_wagon_blue", "discardbluecar_1", "discardbluestationwagon"),
        "sedan_blue", pair("sedan_blue", "front_blue_sedan", "rear_blue_sedan"),
        "van_black", pair("van_black", "blackvan_1", "blackvan_2"),
        "discard_jeep_blue",
        pair("discard_jeep_blue", "discardbluejeep_1", "discardbluejeep_2"),
        "discard_sedan_white",
        pair("discard_sedan_white", "discardwhitecar_1", "discardwhitecar_2"),
        "jeep_blue", pair("jeep_blue", "blue_jeep_1", "blue_jeep_2"),
        "sedan_red", pair("sedan_red", "frontredsedan", "rearredsedan"));

    private LegacyAuthoredVehicleContracts() {
    }

    static LootObjectProfileCatalog.VehicleGroup forNode(
        WorldLootNode node,
        List<String> actualIds
    ) {
        if (node.generationVersion() != 1 || node.mirror()
            || !node.assetId().startsWith("b7_settlements:")
            || node.groupingRule() != LootGroupingRule.VEHICLE_COMPONENTS
            || node.lootClass() != de.quavero.settlements.common.model.LootClass.VEHICLE
            || node.mode() != LootNodeMode.FREE_LOOT
            || node.componentPositions().size() != 2 || actualIds.size() != 2) {
            return null;
        }
        // The limit of 3 keeps any further slashes in the last segment, so "loot/sedan_blue/a/b"
        // gives loot, sedan_blue and a/b; the middle segment selects the reviewed pair.
        String[] path = node.localNodeId().split("/", 3);
        if (path.length != 3 || !path[0].equals("loot") || path[2].isBlank()) {
            return null;
        }
        LootObjectProfileCatalog.VehicleGroup group = REVIEWED.get(path[1]);
        // The set comparison ignores order but rejects duplicates: ids [x, x] collapse to one
        // element and never match a two-id pair.
        if (group != null && Set.of(group.primaryRegistryId(), group.secondaryRegistryId())
                .equals(Set.copyOf(actualIds))) {
            return group;
        }
        return null;
    }

    /**
     * Both ids get the shared registry namespace prefix, and every reviewed pair shares the same
     * class, mode, block-entity rule, facing rule, count, flag and facing boxes.
     */
    private static LootObjectProfileCatalog.VehicleGroup pair(
        String group,
        String front,
        String rear
    ) {
        return new LootObjectProfileCatalog.VehicleGroup(
            group,
            "doomsday_decoration:" + front,
            "doomsday_decoration:" + rear,
            de.quavero.settlements.common.model.LootClass.VEHICLE,
            LootNodeMode.FREE_LOOT,
            LootObjectProfileCatalog.BlockEntityRule.REQUIRE_ABSENT,
            "OPPOSITE_PRIMARY_FACING",
            3,
            true,
            BOXES);
    }
}
