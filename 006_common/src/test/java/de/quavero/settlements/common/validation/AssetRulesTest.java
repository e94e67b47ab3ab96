/*
 * Builds asset definitions from the example bundles, edits their JSON in place and checks which
 * validation issue codes result. example reads runtime/definition.json from the bundle for a type
 * and parses it as UTF-8 into a mutable JsonObject. codes turns the edited object back into text,
 * decodes and validates it, and gathers the issue codes into a set. Each test edits one definition
 * step by step and validates again after each edit, so a later assertion sees every earlier
 * change.
 */
package de.quavero.settlements.common.validation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.example.ExampleBundleFactory;
import de.quavero.settlements.common.model.AssetType;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Rules of the asset validators, checked on edited copies of the example definitions. */
class AssetRulesTest {
    /**
     * Parsing yields a new object on each call, so edits made in one test never reach another.
     */
    private static JsonObject example(AssetType type) {
        byte[] bytes = ExampleBundleFactory.create(type).requireEntry("runtime/definition.json");
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * The round trip through toString and the decoder checks each edit as text. The set drops
     * duplicate codes, so tests can only check whether a code is present.
     */
    private static Set<String> codes(JsonObject definition) {
        return AssetValidation.validate(DtcJson.decodeAssetDefinition(definition.toString())).issues().stream()
                .map(ValidationIssue::code).collect(Collectors.toSet());
    }

    /**
     * Whole block coordinates, used below for anchors, component positions and frontage positions.
     */
    private static JsonObject position(int x, int y, int z) {
        JsonObject position = new JsonObject();
        position.addProperty("x", x);
        position.addProperty("y", y);
        position.addProperty("z", z);
        return position;
    }

    @Test
    void straightRoadNeedsOppositeEdgesWhileCornerNeedsNeighbours() {
        JsonObject road = example(AssetType.ROAD);
        // Moves the south connectors to the east edge and empties the south edge, which changes
        // their layout without changing their number.
        road.add("connectors_east", road.get("connectors_south"));
        road.add("connectors_south", new JsonArray());
        assertTrue(codes(road).contains("ROAD_TOPOLOGY"));
        // Only the module type changes, so the same connector layout passes or fails depending on
        // module_type alone.
        road.addProperty("module_type", "CORNER");
        assertFalse(codes(road).contains("ROAD_TOPOLOGY"));
    }

    @Test
    void roadFrontageMustSitOnItsDeclaredPropertyEdge() {
        JsonObject building = example(AssetType.BUILDING);
        assertFalse(codes(building).contains("ROAD_FRONTAGE_EDGE"));
        // The north frontage moves five blocks into the property; its setback allows two.
        JsonObject frontage = building.getAsJsonObject("road_frontage");
        frontage.add("position", position(2, 0, 4));
        // The moved frontage is also copied into road_frontages. deepCopy keeps that list entry
        // separate from road_frontage.
        JsonArray frontages = new JsonArray();
        frontages.add(frontage.deepCopy());
        building.add("road_frontages", frontages);
        assertTrue(codes(building).contains("ROAD_FRONTAGE_EDGE"));
    }

    @Test
    void lootNodeGroupingMustMatchItsClassAndAnchor() {
        JsonObject building = example(AssetType.BUILDING);
        JsonObject node = new JsonObject();
        node.addProperty("local_node_id", "car");
        node.addProperty("loot_class", "VEHICLE");
        node.addProperty("asset_id", "test_house");
        node.add("anchor", position(1, 0, 1));
        JsonArray components = new JsonArray();
        components.add(position(1, 0, 1));
        node.add("component_positions", components);
        node.addProperty("rotation", "NORTH");
        node.addProperty("mirrored", false);
        JsonObject box = new JsonObject();
        box.addProperty("min_x_sixteenths", 0);
        box.addProperty("min_y_sixteenths", 0);
        box.addProperty("min_z_sixteenths", 0);
        box.addProperty("max_x_sixteenths", 16);
        box.addProperty("max_y_sixteenths", 16);
        box.addProperty("max_z_sixteenths", 16);
        node.add("interaction_box", box);
        // The node has one component, at its own anchor, and asks for SINGLE_BLOCK grouping. With
        // class VEHICLE that grouping is rejected.
        node.addProperty("grouping_rule", "SINGLE_BLOCK");
        node.addProperty("generation_version", 1);
        node.addProperty("mode", "FREE_LOOT");
        JsonArray nodes = new JsonArray();
        nodes.add(node);
        building.add("loot_nodes", nodes);
        assertTrue(codes(building).contains("LOOT_NODE_GROUPING"));

        // The node in loot_nodes is this same object, so changing only its class is seen on the
        // next validation and clears the grouping issue.
        node.addProperty("loot_class", "WOODEN_CRATE");
        assertFalse(codes(building).contains("LOOT_NODE_GROUPING"));
        // The anchor moves to (2,0,2), away from the only component position (1,0,1).
        node.add("anchor", position(2, 0, 2));
        assertTrue(codes(building).contains("LOOT_NODE_ANCHOR_COMPONENT"));
    }

    @Test
    void structurePartsMustFollowTheirListPositions() {
        JsonObject building = example(AssetType.BUILDING);
        JsonObject part = building.getAsJsonArray("structure_parts").get(0).getAsJsonObject();
        // The part at index 0 is given a path that names part_1, which does not match its place in
        // the list.
        part.addProperty("bundle_path", "runtime/structures/part_1.nbt");
        assertTrue(codes(building).contains("STRUCTURE_PART_PATH"));
    }
}
