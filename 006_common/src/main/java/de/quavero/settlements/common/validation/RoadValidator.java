/*
 * Checks one road module definition and returns a report of every problem found, without stopping
 * at the first failure. It runs the shared definition checks first, then the road-level fields,
 * then the connector topology, then each connector on the four edges in north, east, south, west
 * order. All findings go into one ValidationCollector. ValidationReport then sorts them by
 * severity, code, path and message, so the order in which checks run does not change the report.
 * One set of connector IDs is shared by all four edges.
 */
package de.quavero.settlements.common.validation;

import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.RoadModels;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Validates reusable road geometry and every connector edge signature. */
public final class RoadValidator {
    /**
     * Validates a road definition.
     *
     * @param road the road
     * @return a deterministic report
     */
    public ValidationReport validate(RoadDefinition road) {
        // Issues collect here instead of throwing, so a single call reports every fault in the
        // definition.
        var collector = new ValidationCollector();
        DefinitionChecks.common(road, collector);
        if (road.moduleType() == null) {
            collector.error("ROAD_MODULE_TYPE", "$.module_type", "road module type is required");
        }
        if (road.roadProfile().isBlank()) {
            collector.error("ROAD_PROFILE", "$.road_profile", "road profile is required");
        }
        // A single issue covers both axes, so a width of 3 with a depth of 0 produces the same
        // finding as both being 0.
        if (road.occupiedCellsX() <= 0 || road.occupiedCellsZ() <= 0) {
            collector.error("ROAD_GRID_SIZE", "$.occupied_cells_x", "occupied grid dimensions must be positive");
        }
        if (road.variantGroup().isBlank()) {
            collector.error("VARIANT_GROUP", "$.variant_group", "variant group is required");
        }
        if (road.weight() <= 0.0D) {
            collector.error("ROAD_WEIGHT", "$.weight", "weight must be greater than zero");
        }
        // The sizes are compared by enum ordinal, so an equal minimum and maximum is accepted. A
        // missing bound is reported here instead of failing on the ordinal call.
        if (road.minimumCitySize() == null
                || road.maximumCitySize() == null
                || road.minimumCitySize().ordinal() > road.maximumCitySize().ordinal()) {
            collector.error("CITY_SIZE_RANGE", "$.minimum_city_size", "city size range is invalid");
        }
        if (road.allowedRotations().isEmpty()) {
            collector.error("ROTATIONS_EMPTY", "$.allowed_rotations", "at least one rotation is required");
        }
        // The topology check is skipped when the module type is null, which is already reported
        // above, so a missing type gives one error rather than two.
        validateTopology(road, collector);
        // The set is shared by all four edges, so an ID used on north and again on west is flagged
        // at the west entry. The first use passes.
        var connectorIds = new HashSet<String>();
        validateEdge("north", road.connectorsNorth(), road, connectorIds, collector);
        validateEdge("east", road.connectorsEast(), road, connectorIds, collector);
        validateEdge("south", road.connectorsSouth(), road, connectorIds, collector);
        validateEdge("west", road.connectorsWest(), road, connectorIds, collector);
        return ValidationReport.of(road.assetId(), road.assetType(), collector.issues());
    }

    /**
     * Compares the number of edges that carry connectors with the shape the module type claims,
     * and records one ROAD_TOPOLOGY error on a mismatch.
     */
    private static void validateTopology(RoadDefinition road, ValidationCollector collector) {
        int edges = road.connectedEdgeCount();
        if (road.moduleType() == null) {
            return;
        }
        // The switch is exhaustive over the module types listed here. STRAIGHT needs exactly two
        // edges that face each other, such as north plus south.
        boolean valid = switch (road.moduleType()) {
            case STRAIGHT -> edges == 2
                    && ((has(road.connectorsNorth()) && has(road.connectorsSouth()))
                            || (has(road.connectorsEast()) && has(road.connectorsWest())));
            // CORNER also needs exactly two edges, but they may not face each other. North plus
            // east passes; north plus south fails.
            case CORNER -> edges == 2
                    && (!has(road.connectorsNorth()) || !has(road.connectorsSouth()))
                    && (!has(road.connectorsEast()) || !has(road.connectorsWest()));
            case T_JUNCTION -> edges == 3;
            case CROSS -> edges == 4;
            case DEAD_END, END_CAP -> edges == 1;
            // These open layouts accept any non-zero number of connected edges, from 1 to 4.
            case PARKING, ALLEY, PLAZA -> edges >= 1;
        };
        if (!valid) {
            collector.error("ROAD_TOPOLOGY", "$.module_type",
                    "connector edges do not match " + road.moduleType());
        }
    }

    /**
     * An edge counts as connected when its connector list has at least one entry, however many
     * connectors it holds.
     */
    private static boolean has(List<RoadModels.RoadConnector> connectors) {
        return !connectors.isEmpty();
    }

    /**
     * Reports issues for each connector on one edge. Paths are built from the edge name and the
     * list index, for example $.connectors_east[1].connector_id.
     */
    private static void validateEdge(
            String edge,
            List<RoadModels.RoadConnector> connectors,
            RoadDefinition road,
            Set<String> connectorIds,
            ValidationCollector collector
    ) {
        for (int index = 0; index < connectors.size(); index++) {
            var connector = connectors.get(index);
            String path = "$.connectors_" + edge + "[" + index + "]";
            // When the ID is blank, the || stops before add is called, so blank IDs never go into
            // the shared set.
            if (connector.connectorId().isBlank() || !connectorIds.add(connector.connectorId())) {
                collector.error("ROAD_CONNECTOR_ID", path + ".connector_id",
                        "connector id must be non-empty and unique");
            }
            if (connector.width() <= 0 || connector.freeHeight() <= 0) {
                collector.error("ROAD_CONNECTOR_DIMENSIONS", path,
                        "connector width and free height must be positive");
            }
            // Each connector must use exactly the same profile string as the module. The
            // comparison is case-sensitive.
            if (!connector.roadProfile().equals(road.roadProfile())) {
                collector.error("ROAD_CONNECTOR_PROFILE", path + ".road_profile",
                        "connector profile does not match module profile");
            }
            var signature = connector.edgeSignature();
            if (signature == null) {
                collector.error("ROAD_EDGE_SIGNATURE", path + ".edge_signature",
                        "edge signature is required");
                // Without a signature none of the checks below can run, so the loop moves on to
                // the next connector. The ID, size and profile checks above have already run.
                continue;
            }
            // Each signature field must equal the matching connector field exactly. A surface
            // height of 64 against 65, for example, gives ROAD_EDGE_MISMATCH.
            if (signature.surfaceY() != connector.surfaceY()
                    || signature.connectorCenter() != connector.centerOffset()
                    || signature.roadWidth() != connector.width()
                    || signature.freeHeight() != connector.freeHeight()) {
                collector.error("ROAD_EDGE_MISMATCH", path + ".edge_signature",
                        "height, width, center or free height does not match connector");
            }
            if (signature.sidewalkWidthLeft() < 0
                    || signature.sidewalkWidthRight() < 0
                    || signature.curbHeight() < 0) {
                collector.error("ROAD_EDGE_GEOMETRY", path + ".edge_signature",
                        "sidewalk and curb measurements must be non-negative");
            }
            if (signature.roadMaterials().isEmpty()) {
                collector.error("ROAD_EDGE_MATERIAL", path + ".edge_signature.road_materials",
                        "road edge material signature is required");
            }
            if (signature.overhangingBlockEntities()) {
                collector.error("ROAD_EDGE_BLOCK_ENTITY", path + ".edge_signature",
                        "block entities may not overhang connection edges");
            }
            if (signature.incompatibleFluids()) {
                collector.error("ROAD_EDGE_FLUID", path + ".edge_signature",
                        "connection edge contains incompatible fluids");
            }
        }
    }
}
