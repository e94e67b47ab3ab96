/*
 * Builds a complete example asset bundle for either a building or a straight road from fixed data.
 * create lays out a block map for the type and derives a source map by overlaying studio marker
 * blocks on it. It encodes both maps as NBT structure templates and builds the asset definition
 * twice: first without a hash, so the content hash can be computed over it and the runtime NBT,
 * then with that hash. It then validates the definition and packages it with editor metadata, a
 * dependency report and a manifest into a DtcAssetBundle of six files. The remaining helpers
 * produce the portable studio project JSON, whose markers repeat the anchors and settings of the
 * definition at the same block positions.
 */
package de.quavero.settlements.common.example;

import de.quavero.settlements.common.bundle.BundlePaths;
import de.quavero.settlements.common.bundle.DtcAssetBundle;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.ContentHash;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.AssetManifest;
import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.model.BuildingCategory;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.BuildingElements.EntranceAnchor;
import de.quavero.settlements.common.model.BuildingElements.FetchCandidate;
import de.quavero.settlements.common.model.BuildingElements.FinalLootAnchor;
import de.quavero.settlements.common.model.BuildingElements.Foundation;
import de.quavero.settlements.common.model.BuildingElements.RallyAnchor;
import de.quavero.settlements.common.model.BuildingElements.RequiredSpace;
import de.quavero.settlements.common.model.BuildingElements.RoadFrontage;
import de.quavero.settlements.common.model.BuildingElements.Room;
import de.quavero.settlements.common.model.BuildingElements.SleeperAnchor;
import de.quavero.settlements.common.model.DependencyReport;
import de.quavero.settlements.common.model.EditorProjectMetadata;
import de.quavero.settlements.common.model.FoundationType;
import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.Geometry.Bounds;
import de.quavero.settlements.common.model.Geometry.Dimensions;
import de.quavero.settlements.common.model.Geometry.Facing;
import de.quavero.settlements.common.model.Geometry.Offset;
import de.quavero.settlements.common.model.Geometry.QuarterRotation;
import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.RoadModels.RoadConnector;
import de.quavero.settlements.common.model.RoadModels.RoadEdgeSignature;
import de.quavero.settlements.common.model.RoadModels.RoadProfile;
import de.quavero.settlements.common.model.RoadModuleType;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.model.ValidationStatus;
import de.quavero.settlements.common.validation.AssetValidation;
import de.quavero.settlements.common.validation.ValidationReport;

import java.time.Instant;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class ExampleBundleFactory {
    /**
     * Used for every created and updated time in the metadata, manifest and studio project, so the
     * output never depends on the clock.
     */
    public static final Instant FIXED_CREATED_AT = Instant.parse("2026-01-01T00:00:00Z");
    private static final String PROFILE_ID = "dtc_standard_16";
    /**
     * Shared by the building's road frontage, both road connectors and the studio project through
     * PROFILE_ID; its JSON form is stored in the editor metadata and studioProfile copies its
     * values field by field.
     */
    private static final RoadProfile PROFILE = new RoadProfile(PROFILE_ID, 16, 8, 3, 3, 1, 0, 2, 8);

    private ExampleBundleFactory() {
    }

    public static DtcAssetBundle create(AssetType type) {
        // The chosen bounds serve as the structure part's bounds, as all three bounds slots of the
        // editor metadata and, for a building, as its room and foundation bounds.
        Bounds bounds = type == AssetType.BUILDING
                ? new Bounds(new BlockPosition(0, 0, 0), new BlockPosition(4, 4, 4))
                : new Bounds(new BlockPosition(0, 0, 0), new BlockPosition(15, 3, 15));
        // The runtime map holds only ordinary blocks; the source map is the same layout with
        // studio marker blocks written over the anchor positions, so the two templates differ only
        // at those cells.
        Map<BlockPosition, String> runtimeBlocks = runtimeBlocks(type, bounds.dimensions());
        Map<BlockPosition, String> sourceBlocks = sourceBlocks(type, runtimeBlocks);
        byte[] runtimeNbt = TechnicalNbt.structureTemplate(bounds.dimensions(), runtimeBlocks);
        byte[] sourceNbt = TechnicalNbt.structureTemplate(bounds.dimensions(), sourceBlocks);

        // The part's bundle path is also used as the key of the runtime NBT in the file map below,
        // so both must come from BundlePaths.runtimeStructure(0). The part carries the SHA-256 of
        // exactly those bytes.
        StructurePart part = new StructurePart(0, BundlePaths.runtimeStructure(0), bounds, Hashing.sha256(runtimeNbt));
        // The hash cannot be embedded before it exists, so this first pass carries an empty hash
        // and is used only as input to ContentHash.compute together with the runtime NBT keyed by
        // its bundle path.
        AssetDefinition unhashed = type == AssetType.BUILDING ? building(part, "", bounds) : road(part, "");
        String contentHash = ContentHash.compute(unhashed, Map.of(part.bundlePath(), runtimeNbt));
        // Second pass with identical content except for the computed hash; this is the definition
        // that is validated, serialized and whose id and dependencies feed the other documents.
        AssetDefinition definition = type == AssetType.BUILDING ? building(part, contentHash, bounds) : road(part, contentHash);
        ValidationReport validation = AssetValidation.validate(definition);
        // A failing example aborts bundle creation instead of shipping an invalid bundle; on
        // success the report's status is carried into the manifest and the report itself is
        // written to reports/validation.json.
        if (!validation.valid()) {
            throw new IllegalStateException("example definition is invalid: " + validation.issues());
        }

        // The settings map holds the profile and the studio project as JSON strings, next to a
        // fixture marker. The content hash matches the one in the definition and manifest.
        EditorProjectMetadata metadata = new EditorProjectMetadata(
                1,
                type,
                definition.assetId(),
                bounds,
                bounds,
                bounds,
                new BlockPosition(0, 0, 0),
                anchorIds(type),
                definition.dependencyMods(),
                Map.of(
                        "fixture", "technical",
                        "road_profile", DtcJson.toJson(PROFILE),
                        "studio_project", portableStudioProject(type, definition.assetId(), bounds)
                ),
                FIXED_CREATED_AT,
                FIXED_CREATED_AT,
                contentHash
        );
        // Lists the definition's dependency mods in both mod lists, with an empty third list and a
        // VALID status.
        DependencyReport dependencies = new DependencyReport(
                1,
                definition.dependencyMods(),
                definition.dependencyMods(),
                List.of(),
                ValidationStatus.VALID
        );
        // Each path named here must equal a key of the file map built below, otherwise the
        // manifest would point at files the bundle does not contain.
        AssetManifest manifest = new AssetManifest(
                definition.schemaVersion(),
                definition.assetId(),
                type,
                "source/project_structure.nbt",
                "source/editor_metadata.json",
                "runtime/definition.json",
                List.of(part),
                "reports/validation.json",
                "reports/dependencies.json",
                definition.dependencyMods(),
                FIXED_CREATED_AT,
                contentHash,
                validation.status()
        );
        // Map.of rejects duplicate keys, so all six paths must stay distinct; the runtime
        // structure key comes from the same BundlePaths call as the part's path.
        return new DtcAssetBundle(manifest, Map.of(
                "source/project_structure.nbt", sourceNbt,
                "source/editor_metadata.json", DtcJson.toJsonBytes(metadata),
                "runtime/definition.json", DtcJson.encodeAssetDefinitionBytes(definition),
                BundlePaths.runtimeStructure(0), runtimeNbt,
                "reports/validation.json", DtcJson.toJsonBytes(validation),
                "reports/dependencies.json", DtcJson.toJsonBytes(dependencies)
        ));
    }

    /**
     * The anchors reference each other by id: the entrance names the frontage "front", the rally
     * anchor names "entrance_main", the sleeper and fetch candidate name "room_main", and the room
     * lists "group_main", which is the sleeper's group. Their positions are the cells where
     * sourceBlocks puts the matching marker blocks and where studioMarkers puts the matching
     * markers.
     */
    private static BuildingDefinition building(StructurePart part, String hash, Bounds bounds) {
        // The property bounds extend the structure by one block on x and z; the mission bounds
        // extend it by two blocks on x and z and by one block upwards.
        Bounds property = new Bounds(new BlockPosition(-1, 0, -1), new BlockPosition(5, 4, 5));
        Bounds mission = new Bounds(new BlockPosition(-2, 0, -2), new BlockPosition(6, 5, 6));
        RequiredSpace one = new RequiredSpace(1, 2, 1);
        return new BuildingDefinition(
                2, "test_house", "Technical Test House", BuildingCategory.RESIDENTIAL_SMALL,
                1, 5, 1.0D, 1, EnumSet.allOf(SettlementSize.class), EnumSet.allOf(QuarterRotation.class),
                false, bounds, property, mission, new BlockPosition(0, 0, 0), 0,
                new RoadFrontage("front", new BlockPosition(2, 0, 0), Facing.NORTH, 0, 5, 2, PROFILE_ID,
                        EnumSet.allOf(QuarterRotation.class)),
                List.of(new EntranceAnchor("entrance_main", new BlockPosition(2, 1, 0), Facing.NORTH, 1, 2, "front", true)),
                List.of(new RallyAnchor("rally_main", new BlockPosition(2, 1, 1), Facing.NORTH, Facing.NORTH, 2.0D,
                        one, true, "entrance_main")),
                List.of(new SleeperAnchor("sleeper_1", new BlockPosition(2, 1, 2), new Offset(0D, 0D, 0D),
                        0D, 0D, 0D, "minecraft:zombie", "", "room_main", "group_main", true, 1D, 1, 5,
                        false, false, "standing", 8D, 0, 1D)),
                List.of(new Room("room_main", bounds, true, false, false, List.of("group_main"))),
                List.of(new FetchCandidate("fetch_1", "default", new BlockPosition(1, 1, 1), Facing.NORTH,
                        1.0D, "room_main", 1, 5, one, 0)),
                List.of(),
                List.of(new FinalLootAnchor("loot_final", new BlockPosition(3, 1, 3), Facing.SOUTH, "test", 1, one)),
                new Foundation(FoundationType.FOOTPRINT_FILL, bounds, 8, List.of()),
                List.of(),
                Map.of("en_us", "Technical Test House", "de_de", "Technisches Testhaus"),
                Map.of(),
                List.of("clear", "fetch"),
                List.of(),
                List.of(),
                List.of(part),
                ValidationStatus.VALID,
                hash
        );
    }

    /**
     * Both connectors use one edge signature whose materials are the black concrete and smooth
     * stone laid by runtimeBlocks, and they are placed in the first and third connector lists,
     * matching the north and south markers at (8,0,0) and (8,0,15).
     */
    private static RoadDefinition road(StructurePart part, String hash) {
        RoadEdgeSignature signature = new RoadEdgeSignature(
                0, 8, 3, 3, 1, 8, 5,
                List.of("minecraft:black_concrete"),
                List.of("minecraft:smooth_stone"),
                List.of("minecraft:smooth_stone"),
                false,
                false
        );
        RoadConnector north = new RoadConnector("north", 8, 8, 0, 5, PROFILE_ID, signature);
        RoadConnector south = new RoadConnector("south", 8, 8, 0, 5, PROFILE_ID, signature);
        return new RoadDefinition(
                2, "test_road_straight", "Technical Straight Road", RoadModuleType.STRAIGHT,
                PROFILE_ID, 1, 1,
                List.of(north), List.of(), List.of(south), List.of(),
                "asphalt_straight", 1.0D,
                SettlementSize.OUTPOST, SettlementSize.CITY,
                EnumSet.allOf(QuarterRotation.class), List.of(), List.of(part),
                ValidationStatus.VALID, hash
        );
    }

    /**
     * Building layout: a stone brick floor over the full width and depth at y=0, plus oak plank
     * columns from y=1 upwards at two opposite corners, for example (0,y,0) and (4,y,4) when width
     * and depth are 5. Road layout: a floor where x from 4 to 11 is black concrete, eight columns
     * wide, and every other x is smooth stone.
     */
    private static Map<BlockPosition, String> runtimeBlocks(AssetType type, Dimensions size) {
        Map<BlockPosition, String> blocks = new LinkedHashMap<>();
        if (type == AssetType.BUILDING) {
            for (int x = 0; x < size.width(); x++) {
                for (int z = 0; z < size.depth(); z++) {
                    blocks.put(new BlockPosition(x, 0, z), "minecraft:stone_bricks");
                }
            }
            for (int y = 1; y < size.height(); y++) {
                blocks.put(new BlockPosition(0, y, 0), "minecraft:oak_planks");
                blocks.put(new BlockPosition(size.width() - 1, y, size.depth() - 1), "minecraft:oak_planks");
            }
        } else {
            for (int x = 0; x < size.width(); x++) {
                for (int z = 0; z < size.depth(); z++) {
                    // For a width of 16 this gives smooth stone at x 0 to 3 and 12 to 15 on either
                    // side of the concrete band.
                    String block = x >= 4 && x < 12 ? "minecraft:black_concrete" : "minecraft:smooth_stone";
                    blocks.put(new BlockPosition(x, 0, z), block);
                }
            }
            // Two loose blocks above the road surface, so the runtime template holds more than a
            // flat floor.
            blocks.put(new BlockPosition(6, 1, 7), "minecraft:gravel");
            blocks.put(new BlockPosition(10, 1, 9), "minecraft:iron_bars");
        }
        return blocks;
    }

    private static Map<BlockPosition, String> sourceBlocks(AssetType type, Map<BlockPosition, String> runtime) {
        // Starts from a copy so the runtime map is left unchanged; each put below replaces the
        // block already at that cell, and LinkedHashMap keeps the original insertion order for
        // existing keys.
        Map<BlockPosition, String> blocks = new LinkedHashMap<>(runtime);
        // Both asset types get the origin marker at (0,0,0), replacing the floor block there.
        blocks.put(new BlockPosition(0, 0, 0), "dtc_settlement_studio:building_origin");
        if (type == AssetType.BUILDING) {
            blocks.put(new BlockPosition(2, 0, 0), "dtc_settlement_studio:building_road_connector");
            blocks.put(new BlockPosition(2, 1, 0), "dtc_settlement_studio:main_entrance_anchor");
            blocks.put(new BlockPosition(2, 1, 1), "dtc_settlement_studio:rally_anchor");
            blocks.put(new BlockPosition(2, 1, 2), "dtc_settlement_studio:sleeper_anchor");
            blocks.put(new BlockPosition(1, 1, 1), "dtc_settlement_studio:fetch_candidate_anchor");
            blocks.put(new BlockPosition(3, 1, 3), "dtc_settlement_studio:final_loot_anchor");
        } else {
            blocks.put(new BlockPosition(8, 0, 0), "dtc_settlement_studio:building_road_connector");
            blocks.put(new BlockPosition(8, 0, 15), "dtc_settlement_studio:building_road_connector");
        }
        return blocks;
    }

    /**
     * The origin comes first, followed by the ids used by the definition's frontage or connectors
     * and its anchors.
     */
    private static List<String> anchorIds(AssetType type) {
        return type == AssetType.BUILDING
                ? List.of("building_origin", "front", "entrance_main", "rally_main", "sleeper_1", "fetch_1", "loot_final")
                : List.of("building_origin", "north", "south");
    }

    /**
     * TreeMap keeps the project keys sorted and, unlike Map.of, accepts the null value stored for
     * selectedMarker. stripTrailing removes any trailing whitespace, such as a final newline, from
     * the serialized JSON before it is stored as a metadata setting.
     */
    private static String portableStudioProject(AssetType type, String id, Bounds bounds) {
        Map<String, Object> project = new TreeMap<>();
        project.put("schemaVersion", 1);
        project.put("type", type.name());
        project.put("id", id);
        project.put("displayName", type == AssetType.BUILDING ? "Technical Test House" : "Technical Straight Road");
        project.put("level", "");
        project.put("pos1", point(bounds.min()));
        project.put("pos2", point(bounds.max()));
        project.put("origin", point(new BlockPosition(0, 0, 0)));
        project.put("roadProfileId", PROFILE_ID);
        project.put("roadProfile", studioProfile());
        project.put("previewRotation", "north");
        project.put("dependencyMods", List.of());
        // Only the building has a room; its min and max repeat the structure bounds and its flags
        // and sleeper group match the Room in building().
        project.put("rooms", type == AssetType.BUILDING
                ? List.of(Map.of(
                        "roomId", "room_main",
                        "min", point(bounds.min()),
                        "max", point(bounds.max()),
                        "interior", true,
                        "exterior", false,
                        "roof", false,
                        "sleeperGroups", List.of("group_main")
                ))
                : List.of());
        // The marker map is keyed by "x,y,z" strings that repeat each marker's own worldPosition.
        project.put("markers", studioMarkers(type));
        // Kept explicitly as null so the key is present in the project; this put works only
        // because the map is a TreeMap.
        project.put("selectedMarker", null);
        project.put("createdAt", FIXED_CREATED_AT.toString());
        project.put("updatedAt", FIXED_CREATED_AT.toString());
        return DtcJson.toJson(project).stripTrailing();
    }

    /**
     * Nine pairs, so this stays within Map.of's limit of ten.
     */
    private static Map<String, Object> studioProfile() {
        return Map.of(
                "profileId", PROFILE.profileId(),
                "gridCellSize", PROFILE.gridCellSize(),
                "roadWidth", PROFILE.roadWidth(),
                "sidewalkWidthLeft", PROFILE.sidewalkWidthLeft(),
                "sidewalkWidthRight", PROFILE.sidewalkWidthRight(),
                "curbHeight", PROFILE.curbHeight(),
                "surfaceY", PROFILE.surfaceY(),
                "lotSetback", PROFILE.lotSetback(),
                "connectorWidth", PROFILE.connectorWidth()
        );
    }

    private static Map<String, Object> studioMarkers(AssetType type) {
        // Sorted by key string, so "1,1,1" comes before "2,0,0" and "8,0,15" before "8,0,0" only
        // by character order, not by coordinate value.
        Map<String, Object> markers = new TreeMap<>();
        // Every setting value is a string, including numbers and booleans, mirroring the
        // corresponding fields of the building definition.
        markers.put("0,0,0", marker("BUILDING_ORIGIN", 0, 0, 0, "north", Map.of(
                "category", "residential_small",
                "quest_tier_min", "1",
                "quest_tier_max", "5",
                "weight", "1.0",
                "max_per_settlement", "1",
                "allow_mirror", "false",
                "foundation_type", "footprint_fill",
                "foundation_max_depth", "8",
                "ground_level", "0"
        )));
        if (type == AssetType.BUILDING) {
            markers.put("2,0,0", marker("BUILDING_ROAD_CONNECTOR", 2, 0, 0, "north", Map.of(
                    "connector_id", "front",
                    "required_profile", PROFILE_ID,
                    "lot_width", "5",
                    "setback", "2"
            )));
            markers.put("2,1,0", marker("MAIN_ENTRANCE_ANCHOR", 2, 1, 0, "north", Map.of(
                    "anchor_id", "entrance_main",
                    "free_width", "1",
                    "free_height", "2",
                    "primary", "true"
            )));
            markers.put("2,1,1", marker("RALLY_ANCHOR", 2, 1, 1, "north", Map.of(
                    "anchor_id", "rally_main",
                    "activation_radius", "2.0",
                    "primary", "true",
                    "entrance_id", "entrance_main"
            )));
            // The sleeper needs fourteen pairs, more than Map.of accepts, so it is built with
            // settings().
            markers.put("2,1,2", marker("SLEEPER_ANCHOR", 2, 1, 2, "north", settings(
                    "anchor_id", "sleeper_1",
                    "offset_x", "0.0",
                    "offset_y", "0.0",
                    "offset_z", "0.0",
                    "body_yaw", "0.0",
                    "head_yaw", "0.0",
                    "pitch", "0.0",
                    "entity_type", "minecraft:zombie",
                    "room_id", "room_main",
                    "group_id", "group_main",
                    "mandatory", "true",
                    "weight", "1.0",
                    "minimum_tier", "1",
                    "maximum_tier", "5"
            )));
            markers.put("1,1,1", marker("FETCH_CANDIDATE_ANCHOR", 1, 1, 1, "north", Map.of(
                    "candidate_id", "fetch_1",
                    "candidate_group", "default",
                    "room_id", "room_main",
                    "weight", "1.0",
                    "minimum_tier", "1",
                    "maximum_tier", "5",
                    "fallback_priority", "0"
            )));
            markers.put("3,1,3", marker("FINAL_LOOT_ANCHOR", 3, 1, 3, "south", Map.of(
                    "anchor_id", "loot_final",
                    "loot_profile", "test",
                    "quest_tier", "1"
            )));
        } else {
            // The two road connectors share their settings and differ only in id, z position and
            // facing.
            markers.put("8,0,0", marker("BUILDING_ROAD_CONNECTOR", 8, 0, 0, "north", roadMarker("north")));
            markers.put("8,0,15", marker("BUILDING_ROAD_CONNECTOR", 8, 0, 15, "south", roadMarker("south")));
        }
        return markers;
    }

    private static Map<String, String> roadMarker(String id) {
        return Map.of(
                "connector_id", id,
                "width", "8",
                "free_height", "5",
                "variant_group", "asphalt_straight",
                "weight", "1.0",
                "road_material", "minecraft:black_concrete",
                "sidewalk_material", "minecraft:smooth_stone",
                "curb_material", "minecraft:smooth_stone"
        );
    }

    // Map.of is limited to ten pairs, so larger setting maps are built from a flat key/value list.
    private static Map<String, String> settings(String... keyValues) {
        // An odd count would leave a final key without a value, and reading keyValues[index + 1]
        // would then run past the array.
        if (keyValues.length % 2 != 0) {
            throw new IllegalArgumentException("settings require key/value pairs");
        }
        // Pairs are stored in key order; a repeated key keeps the later value.
        Map<String, String> result = new TreeMap<>();
        for (int index = 0; index < keyValues.length; index += 2) {
            result.put(keyValues[index], keyValues[index + 1]);
        }
        return result;
    }

    private static Map<String, Object> marker(
            String type,
            int x,
            int y,
            int z,
            String facing,
            Map<String, String> settings
    ) {
        // The settings are copied into a TreeMap so each marker's settings are key-sorted
        // regardless of the iteration order of the Map.of passed in.
        return Map.of(
                "type", type,
                "worldPosition", point(new BlockPosition(x, y, z)),
                "facing", facing,
                "settings", new TreeMap<>(settings)
        );
    }

    /**
     * Converts a position into an x/y/z map, the shape the studio project uses for every point.
     */
    private static Map<String, Integer> point(BlockPosition position) {
        return Map.of("x", position.x(), "y", position.y(), "z", position.z());
    }
}
