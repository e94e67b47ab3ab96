/*
 * Checks a BuildingDefinition against the structural, anchor, loot and scan rules a building asset
 * must meet, and returns every violation found as one ValidationReport keyed by the asset id and
 * type. validate runs shared definition checks and the top-level field checks, then passes one
 * ValidationCollector through a fixed chain of private passes. No pass stops the others, so a
 * single call reports all problems at once. Several rules depend on schemaVersion: the catalogue
 * policy applies from 6, and the basement scan, loot scan and per-node audit apply from 4. The
 * room-and-anchor pass shares id sets between its loops, so entrances and rooms must be registered
 * before the anchors that reference them, and the marker types it collects feed the capability
 * checks at its end.
 */
package de.quavero.settlements.common.validation;

import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.model.BasementScan;
import de.quavero.settlements.common.model.BuildingCatalogPolicy;
import de.quavero.settlements.common.model.BuildingCategory;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.BuildingElements;
import de.quavero.settlements.common.model.FoundationType;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeDefinition;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.common.model.LootObjectAudit;
import de.quavero.settlements.common.model.LootScan;
import de.quavero.settlements.common.model.SleeperType;
import de.quavero.settlements.common.util.AssetIds;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds no mutable fields, only constant tables, so all per-call state lives in the collector and
 * in local sets created by each pass.
 */
public final class BuildingValidator {
    /**
     * Upper limits for a trader anchor's required free space: width and depth are each capped by
     * this value and height by the next one, so a 16x8x16 box passes and a box 17 wide fails.
     */
    private static final int MAX_TRADER_FREE_HORIZONTAL = 16;
    private static final int MAX_TRADER_FREE_HEIGHT = 8;
    /**
     * Accepted connection categories, all lowercase because frontage categories are stripped and
     * lower-cased before lookup; a blank category is never looked up and passes.
     */
    private static final Set<String> ROAD_CONNECTION_CATEGORIES =
            Set.of("roadway", "sidewalk", "path");
    /**
     * Settings keys that a trader_area marker must supply; map lookups are case-sensitive, so a
     * key spelled minx does not satisfy minX.
     */
    private static final Set<String> TRADER_AREA_COORDINATES =
            Set.of("minX", "minY", "minZ", "maxX", "maxY", "maxZ");

    /**
     * Builds the report by accumulating issues rather than failing fast: each check records into
     * the same collector and processing continues, so a definition with many faults yields all of
     * them. The order of the calls below fixes the order in which issues are added.
     */
    public ValidationReport validate(BuildingDefinition building) {
        ValidationCollector issues = new ValidationCollector();
        // Runs the checks common to all definitions into the same collector before the
        // building-specific ones.
        DefinitionChecks.common(building, issues);
        if (building.category() == null) {
            issues.error("BUILDING_CATEGORY", "$.category", "category is required");
        }
        // Both tiers form an inclusive range: min 0 with max 0 is allowed, while min 3 with max 2
        // or any negative minimum is rejected. The issue path names the minimum even when the
        // maximum is the offending value.
        if (building.questTierMin() < 0 || building.questTierMax() < building.questTierMin()) {
            issues.error("QUEST_TIER_RANGE", "$.quest_tier_min", "quest tier range is invalid");
        }
        // Mission tier is tied to category: TRADER must leave it null and every other non-null
        // category must set it. A null category skips both branches, since it has already produced
        // BUILDING_CATEGORY.
        if (building.category() == BuildingCategory.TRADER && building.missionTier() != null) {
            issues.error("TRADER_MISSION_TIER", "$.mission_tier", "TRADER safe zones must not have a mission tier");
        } else if (building.category() != null && building.category() != BuildingCategory.TRADER
                && building.missionTier() == null) {
            issues.error("POI_MISSION_TIER", "$.mission_tier", "mission-capable buildings require a POI tier");
        }
        if (building.weight() <= 0) {
            issues.error("BUILDING_WEIGHT", "$.weight", "weight must be greater than zero");
        }
        if (building.maxPerSettlement() < 1) {
            issues.error("MAX_PER_SETTLEMENT", "$.max_per_settlement",
                    "max_per_settlement must be at least one");
        }
        if (building.allowedSettlementTypes().isEmpty()) {
            issues.error("SETTLEMENT_TYPES_EMPTY", "$.allowed_settlement_types", "at least one settlement type is required");
        }
        if (building.allowedRotations().isEmpty()) {
            issues.error("ROTATIONS_EMPTY", "$.allowed_rotations", "at least one rotation is required");
        }

        // Later passes read bounds on their own. requireInside treats null bounds as failed
        // containment, so a null mission bounds also yields one ANCHOR_OUTSIDE for every anchor
        // checked against it.
        validateCatalogPolicy(building, issues);
        validateBoundsAndOrigin(building, issues);
        validateRoadAndEntrances(building, issues);
        validateRoomsAndAnchors(building, issues);
        validateBasementScan(building, issues);
        validateLootNodes(building, issues);
        validateLootScan(building, issues);
        validateFoundation(building, issues);
        return ValidationReport.of(building.assetId(), building.assetType(), issues.issues());
    }

    /**
     * Applies only from schema 6 on, and earlier schemas skip the whole policy. A missing policy
     * stops the remaining checks, since every one of them reads from it.
     */
    private static void validateCatalogPolicy(BuildingDefinition building, ValidationCollector issues) {
        if (building.schemaVersion() < 6) {
            return;
        }
        BuildingCatalogPolicy policy = building.catalogPolicy();
        if (policy == null) {
            issues.error("CATALOG_POLICY_MISSING", "$.catalog_policy",
                    "schema-6 buildings require an explicit catalogue policy");
            return;
        }
        if (policy.placementBand() == null) {
            issues.error("CATALOG_PLACEMENT_BAND", "$.catalog_policy.placement_band",
                    "placement_band is required");
        }
        if (policy.priority() < 0) {
            issues.error("CATALOG_PRIORITY", "$.catalog_policy.priority",
                    "priority must be non-negative");
        }
        // The pattern must match the whole string: a lowercase letter or digit, then up to 63
        // lowercase letters, digits, underscores, dots or hyphens, giving 1 to 64 characters. For
        // example market.core passes, while Market and _core fail. The alias comparison runs only
        // for a well-formed value, so at most one cap-group error is raised.
        if (!policy.capGroup().matches("[a-z0-9][a-z0-9_.-]{0,63}")) {
            issues.error("CATALOG_CAP_GROUP", "$.catalog_policy.cap_group",
                    "cap_group must be a canonical metadata identifier");
        } else if (!policy.capGroup().equals(building.cityGroup())) {
            issues.error("CATALOG_CAP_GROUP_ALIAS", "$.catalog_policy.cap_group",
                    "cap_group must equal the schema-5 city_group compatibility alias");
        }
        // Zero is accepted and, per the message, means no extra group ceiling; only negative
        // limits fail.
        if (policy.capLimit() < 0) {
            issues.error("CATALOG_CAP_LIMIT", "$.catalog_policy.cap_limit",
                    "cap_limit must be zero (no additional group ceiling) or positive");
        }
        // An empty role list is reported here and the loop below then has nothing to check.
        if (policy.allowedLocationRoles().isEmpty()) {
            issues.error("CATALOG_LOCATION_ROLES", "$.catalog_policy.allowed_location_roles",
                    "at least one location role is required");
        }
        // Each role names a settlement size that must also appear in the building's allowed
        // settlement types, and one error is added for every role whose size is missing.
        for (BuildingCatalogPolicy.LocationRole role : policy.allowedLocationRoles()) {
            if (!building.allowedSettlementTypes().contains(role.settlementSize())) {
                issues.error("CATALOG_LOCATION_ROLE_SIZE",
                        "$.catalog_policy.allowed_location_roles",
                        role + " requires allowed settlement size " + role.settlementSize());
            }
        }
    }

    /**
     * Applies from schema 4 on. Reading the scan before the version check has no effect for older
     * schemas, which return before it is used.
     */
    private static void validateBasementScan(
            BuildingDefinition building, ValidationCollector issues) {
        BasementScan scan = building.basementScan();
        if (building.schemaVersion() < 4) {
            return;
        }
        if (scan == null) {
            issues.error("BASEMENT_SCAN_MISSING", "$.basement_scan",
                    "schema-4 buildings require a completed basement scan");
            return;
        }
        // Both version and completion are required: a completed scan with schema 2, or a schema 1
        // scan that is not completed, each fail.
        if (scan.schemaVersion() != 1 || !scan.completed()) {
            issues.error("BASEMENT_SCAN_INCOMPLETE", "$.basement_scan",
                    "basement scan schema 1 must be completed before release");
        }
        // Format checking is delegated to Hashing.isSha256, the same helper that guards the loot
        // scan and per-node audit hashes.
        if (!Hashing.isSha256(scan.contentHash())) {
            issues.error("BASEMENT_SCAN_HASH", "$.basement_scan.content_hash",
                    "basement scan content hash must be a lowercase SHA-256 value");
        }
        // Inclusive at both ends: 0.0 and 1.0 pass, 1.01 fails.
        if (scan.confidence() < 0.0D || scan.confidence() > 1.0D) {
            issues.error("BASEMENT_SCAN_CONFIDENCE", "$.basement_scan.confidence",
                    "basement confidence must be between zero and one");
        }
        // A scan flagged for review blocks release outright, and its review issues are appended to
        // the message.
        if (scan.status() == BasementScan.Status.REVIEW_REQUIRED) {
            issues.error("BASEMENT_REVIEW_REQUIRED", "$.basement_scan.review_issues",
                    "ambiguous basement scan requires Studio review: " + scan.reviewIssues());
        }
        // Parsed as (status == BASEMENT) != hasBasement, because == and != share precedence and
        // group left to right. So status BASEMENT with has_basement false is an error, and so is
        // any other status with has_basement true, including REVIEW_REQUIRED.
        if (scan.status() == BasementScan.Status.BASEMENT != scan.hasBasement()) {
            issues.error("BASEMENT_SCAN_STATUS", "$.basement_scan.status",
                    "BASEMENT status and has_basement must agree");
        }
        // Basement geometry must lie inside both property and mission bounds; a null scan bounds
        // or a null building bounds counts as outside instead of being skipped.
        if (scan.hasBasement()) {
            if (scan.bounds() == null || building.propertyBounds() == null
                    || !building.propertyBounds().contains(scan.bounds())
                    || building.missionBounds() == null
                    || !building.missionBounds().contains(scan.bounds())) {
                issues.error("BASEMENT_BOUNDS", "$.basement_scan.bounds",
                        "basement bounds must be inside property and mission bounds");
            }
            // Compared only when bounds exist, so a null basement bounds yields the bounds error
            // above but not this one. Example: bounds from y 40 to 47 require minY 40 and maxY 47.
            if (scan.bounds() != null
                    && (scan.minY() != scan.bounds().min().y()
                    || scan.maxY() != scan.bounds().max().y())) {
                issues.error("BASEMENT_Y_RANGE", "$.basement_scan",
                        "stored min/max Y must match basement bounds");
            }
            // The minimum for a released basement is access, at least one entrance, at least 8
            // blocks and at least one room; 7 blocks fail even when everything else is present.
            if (!scan.accessible() || scan.entrancePositions().isEmpty()
                    || scan.blockCount() < 8 || scan.roomCount() < 1) {
                issues.error("BASEMENT_ACCESS", "$.basement_scan",
                        "a released basement requires access, an entrance and a walkable room");
            }
        } else if (scan.status() == BasementScan.Status.NO_BASEMENT
                && (scan.bounds() != null || scan.accessible()
                || scan.blockCount() != 0 || scan.roomCount() != 0
                || !scan.entrancePositions().isEmpty())) {
            // Reached only when has_basement is false and the status is NO_BASEMENT. Any bounds,
            // access flag, nonzero counts or entrances then count as stray payload. Other statuses
            // with no basement skip this check.
            issues.error("BASEMENT_NONE_PAYLOAD", "$.basement_scan",
                    "NO_BASEMENT must not contain basement geometry or access data");
        }
        // Runs for every status, so entrances left on a NO_BASEMENT scan are also checked against
        // mission bounds, and a null mission bounds fails each of them.
        for (int index = 0; index < scan.entrancePositions().size(); index++) {
            requireInside(scan.entrancePositions().get(index), building.missionBounds(),
                    "$.basement_scan.entrance_positions[" + index + "]", issues);
        }
    }

    /**
     * Structure bounds anchor every other check in this pass, so without them the pass reports
     * once and returns rather than reading fields of a null value.
     */
    private static void validateBoundsAndOrigin(BuildingDefinition building, ValidationCollector issues) {
        if (building.bounds() == null) {
            issues.error("BOUNDS_MISSING", "$.bounds", "structure bounds are required");
            return;
        }
        // Containment reads as outer.contains(inner). A null outer bounds is reported with the
        // same code as an outer bounds that is too small.
        if (building.propertyBounds() == null || !building.propertyBounds().contains(building.bounds())) {
            issues.error("PROPERTY_BOUNDS", "$.property_bounds", "property bounds must contain structure bounds");
        }
        if (building.missionBounds() == null || !building.missionBounds().contains(building.bounds())) {
            issues.error("MISSION_BOUNDS", "$.mission_bounds", "mission bounds must contain structure bounds");
        }
        if (building.origin() == null || !building.bounds().contains(building.origin())) {
            issues.error("ORIGIN_OUTSIDE", "$.origin", "building origin must be inside structure bounds");
        }
        // Inclusive on the structure's Y span: with bounds from y 60 to 75, ground levels 60 and
        // 75 pass, while 59 and 76 fail.
        if (building.groundLevel() < building.bounds().min().y()
                || building.groundLevel() > building.bounds().max().y()) {
            issues.error("GROUND_LEVEL", "$.ground_level", "ground level must intersect structure bounds");
        }
    }

    /**
     * Checks each road frontage on its own, then the entrances, whose frontage references resolve
     * only against frontage connector ids.
     */
    private static void validateRoadAndEntrances(BuildingDefinition building, ValidationCollector issues) {
        if (building.roadFrontages().isEmpty()) {
            issues.error("ROAD_FRONTAGE_MISSING", "$.road_frontages", "at least one road connector is required");
        } else {
            for (int index = 0; index < building.roadFrontages().size(); index++) {
                BuildingElements.RoadFrontage frontage = building.roadFrontages().get(index);
                String path = "$.road_frontages[" + index + "]";
                if (frontage.connectorId().isBlank() || frontage.requiredRoadProfile().isBlank()) {
                    issues.error("ROAD_FRONTAGE_ID", path, "connector id and road profile are required");
                }
                if (frontage.side() == null || !frontage.side().horizontal()) {
                    issues.error("ROAD_FRONTAGE_SIDE", path + ".side", "road frontage side must be horizontal");
                }
                if (frontage.requiredLotWidth() <= 0 || frontage.distanceToRoadEdge() < 0) {
                    issues.error("ROAD_FRONTAGE_DIMENSIONS", path, "lot width must be positive and setback non-negative");
                }
                // Normalises the category before comparing, so " Path " becomes "path". Both the
                // path width rule and the set lookup below use this normalised value.
                String connectionCategory =
                        frontage.connectionCategory().strip().toLowerCase(Locale.ROOT);
                // Zero means inherit and passes; any other width must fit the lot. With lot width
                // 4, widths 0 to 4 pass and 5 fails.
                if (frontage.connectorWidth() < 0
                        || frontage.connectorWidth() > frontage.requiredLotWidth()) {
                    issues.error("ROAD_FRONTAGE_WIDTH", path + ".connector_width",
                            "connector width must be zero (inherit) or fit inside the required lot width");
                }
                // A path overrides the inherit rule: its width must be exactly 1 or 2, so 0 now
                // fails. Width 3 on a lot of width 2 raises ROAD_FRONTAGE_WIDTH twice, once from
                // each rule.
                if (connectionCategory.equals("path")
                        && (frontage.connectorWidth() < 1 || frontage.connectorWidth() > 2)) {
                    issues.error("ROAD_FRONTAGE_WIDTH", path + ".connector_width",
                            "path connector width must be explicitly 1 or 2 blocks");
                }
                // Blank categories are allowed and skip the lookup; only non-blank values other
                // than roadway, sidewalk and path fail.
                if (!connectionCategory.isBlank()
                        && !ROAD_CONNECTION_CATEGORIES.contains(connectionCategory)) {
                    issues.error("ROAD_FRONTAGE_CATEGORY", path + ".connection_category",
                            "connection category must be roadway, sidewalk or path");
                }
                // Position and edge checks need property bounds. When they are null this block is
                // skipped, so no ANCHOR_OUTSIDE or ROAD_FRONTAGE_EDGE is reported for the
                // frontage.
                if (building.propertyBounds() != null) {
                    requireInside(frontage.position(), building.propertyBounds(), path + ".position", issues);
                    // Distance from the declared property edge inwards to the connector marker.
                    int edgeDistance = frontage.side() == null ? Integer.MAX_VALUE : switch (frontage.side()) {
                        // For each cardinal side the distance is measured inward from that side's
                        // face: NORTH from min z, SOUTH from max z, WEST from min x, EAST from max
                        // x. A null side or any other facing yields Integer.MAX_VALUE, which
                        // always fails the edge test below.
                        case NORTH -> frontage.position().z() - building.propertyBounds().min().z();
                        case SOUTH -> building.propertyBounds().max().z() - frontage.position().z();
                        case WEST -> frontage.position().x() - building.propertyBounds().min().x();
                        case EAST -> building.propertyBounds().max().x() - frontage.position().x();
                        default -> Integer.MAX_VALUE;
                    };
                    // The allowed distance is the declared setback, but never less than 1. Example
                    // NORTH with property min z 100 and setback 0: z 100 or 101 passes, z 103
                    // fails unless the setback is 3 or more, and z 99 gives -1 and fails.
                    if (edgeDistance < 0
                            || edgeDistance > Math.max(1, frontage.distanceToRoadEdge())) {
                        issues.error("ROAD_FRONTAGE_EDGE", path + ".position",
                                "road connector must be on or immediately inside its declared property edge");
                    }
                }
                // Marker Y minus road surface Y must be 0 or 1: a marker at y 65 over a surface at
                // 64 passes, 66 fails, and 63 lies below the road and fails. This runs even
                // without property bounds.
                int markerAboveRoad = frontage.position().y() - frontage.roadSurfaceY();
                if (markerAboveRoad < 0 || markerAboveRoad > 1) {
                    issues.error("ROAD_FRONTAGE_SURFACE", path + ".road_surface_y",
                            "connector marker must be on the walkable surface or one block above it");
                }
                // An empty rotation list fails outright; otherwise every connector rotation must
                // appear among the building's rotations.
                if (frontage.allowedRotations().isEmpty()
                        || !building.allowedRotations().containsAll(frontage.allowedRotations())) {
                    issues.error("ROAD_FRONTAGE_ROTATIONS", path + ".allowed_rotations",
                            "connector rotations must be a non-empty subset of building rotations");
                }
            }
        }
        // An empty list also trips the primary check below, because noneMatch on an empty stream
        // is true, so having no entrances yields two errors.
        if (building.entrances().isEmpty()) {
            issues.error("ENTRANCE_MISSING", "$.entrances", "at least one entrance is required");
        }
        // Passes as soon as any entrance is flagged primary; this check does not count primaries.
        if (building.entrances().stream().noneMatch(BuildingElements.EntranceAnchor::primary)) {
            issues.error("PRIMARY_ENTRANCE_MISSING", "$.entrances", "one primary entrance is required");
        }
        for (int index = 0; index < building.entrances().size(); index++) {
            BuildingElements.EntranceAnchor entrance = building.entrances().get(index);
            String path = "$.entrances[" + index + "]";
            requireInside(entrance.position(), building.missionBounds(), path + ".position", issues);
            if (entrance.anchorId().isBlank() || !entrance.facing().horizontal() || entrance.requiredFreeWidth() <= 0
                    || entrance.requiredFreeHeight() <= 0) {
                issues.error("ENTRANCE_INVALID", path, "entrance id, horizontal facing and positive free space are required");
            }
            // The reference check runs only when frontages exist, so an entrance is not flagged
            // again when ROAD_FRONTAGE_MISSING is already reported. Matching uses exact string
            // equality with connector ids.
            if (!building.roadFrontages().isEmpty() && building.roadFrontages().stream()
                    .noneMatch(frontage -> entrance.roadFrontageId().equals(frontage.connectorId()))) {
                issues.error("ENTRANCE_FRONTAGE_REFERENCE", path + ".road_frontage_id",
                        "entrance references an unknown road frontage");
            }
        }
    }

    /**
     * All anchor-like ids share one set, so an id may be used only once across entrances, rooms,
     * rally, sleeper, fetch, trader, final loot and mission markers combined. Entrance and room
     * ids also go into typed sets that later loops consult, which is why entrances and rooms are
     * registered first.
     */
    private static void validateRoomsAndAnchors(BuildingDefinition building, ValidationCollector issues) {
        Set<String> anchorIds = new HashSet<>();
        Set<String> roomIds = new HashSet<>();
        Set<String> entranceIds = new HashSet<>();
        // Entrance ids are collected before any rally anchor is read, so entrance references
        // resolve whatever order the lists are in.
        building.entrances().forEach(entrance -> addId(entrance.anchorId(), "$.entrances", anchorIds, entranceIds, issues));

        for (int index = 0; index < building.rooms().size(); index++) {
            BuildingElements.Room room = building.rooms().get(index);
            String path = "$.rooms[" + index + "]";
            addId(room.roomId(), path, anchorIds, roomIds, issues);
            // Room containment is skipped when mission bounds are null, unlike the anchors that go
            // through requireInside.
            if (building.missionBounds() != null && !building.missionBounds().contains(room.bounds())) {
                issues.error("ROOM_OUTSIDE", path + ".bounds", "room bounds must be inside mission bounds");
            }
            // At least one of interior, exterior or roof must be set, and combinations are
            // allowed.
            if (!room.interior() && !room.exterior() && !room.roof()) {
                issues.error("ROOM_CLASSIFICATION", path, "room must be interior, exterior or roof");
            }
        }

        // Rally anchors are mandatory for TRADER buildings and for any building that declares a
        // mission capability, even an unknown one.
        boolean rallyRequired = building.category() == BuildingCategory.TRADER
                || !building.missionCapabilities().isEmpty();
        if (rallyRequired && building.rallyAnchors().isEmpty()) {
            issues.error("RALLY_MISSING", "$.rally_anchors", "at least one rally anchor is required");
        }
        // The primary requirement also applies when rally anchors are supplied without being
        // required. A required but empty list reports both RALLY_MISSING and
        // PRIMARY_RALLY_MISSING.
        if ((rallyRequired || !building.rallyAnchors().isEmpty()) && building.rallyAnchors().stream()
                .noneMatch(BuildingElements.RallyAnchor::primary)) {
            issues.error("PRIMARY_RALLY_MISSING", "$.rally_anchors", "one primary rally anchor is required");
        }
        for (int index = 0; index < building.rallyAnchors().size(); index++) {
            BuildingElements.RallyAnchor anchor = building.rallyAnchors().get(index);
            String path = "$.rally_anchors[" + index + "]";
            addId(anchor.anchorId(), path, anchorIds, null, issues);
            requireInside(anchor.position(), building.missionBounds(), path + ".position", issues);
            // The entrance reference must name an entrance id registered above. A rally anchor
            // that points to a room id fails, even though that id is in the shared set.
            if (anchor.activationRadius() <= 0 || !entranceIds.contains(anchor.entranceId())) {
                issues.error("RALLY_INVALID", path, "rally anchor requires positive radius and a valid entrance reference");
            }
        }

        for (int index = 0; index < building.sleeperAnchors().size(); index++) {
            BuildingElements.SleeperAnchor anchor = building.sleeperAnchors().get(index);
            String path = "$.sleeper_anchors[" + index + "]";
            addId(anchor.anchorId(), path, anchorIds, null, issues);
            requireInside(anchor.blockPosition(), building.missionBounds(), path + ".block_position", issues);
            if (!anchor.offset().isSixteenthAligned()) {
                issues.error("SLEEPER_OFFSET", path + ".offset", "sleeper offset must use 1/16-block increments");
            }
            // Pitch is inclusive from -90 to 90, weight must be positive, and the tiers form a
            // non-negative inclusive range.
            if (anchor.pitch() < -90.0D || anchor.pitch() > 90.0D || anchor.weight() <= 0
                    || anchor.minimumTier() < 0 || anchor.maximumTier() < anchor.minimumTier()) {
                issues.error("SLEEPER_ORIENTATION_OR_RANGE", path, "sleeper pitch, weight or tier range is invalid");
            }
            // At least one of entity type or mob pool must be non-blank, and both may be set.
            if (anchor.entityType().isBlank() && anchor.mobPool().isBlank()) {
                issues.error("SLEEPER_ENTITY", path, "entity_type or mob_pool is required");
            }
            // Pose must be one of the four exact lowercase words, so "Sleeping" fails. Radius and
            // delay may be zero, and probability is inclusive from 0 to 1.
            if (!Set.of("standing", "sleeping", "sitting", "crouching").contains(anchor.pose())
                    || anchor.activationRadius() < 0.0D || anchor.activationDelayTicks() < 0
                    || anchor.spawnProbability() < 0.0D || anchor.spawnProbability() > 1.0D) {
                issues.error("SLEEPER_ACTIVATION", path,
                        "pose, activation radius/delay or spawn probability is invalid");
            }
            // Outdoor sleepers are held to property bounds on top of the mission bounds check
            // above, must leave room id blank and must allow exterior activation. Every other
            // sleeper type must name a registered room.
            if (anchor.sleeperType() == SleeperType.OUTDOOR_SLEEPER) {
                requireInside(anchor.blockPosition(), building.propertyBounds(),
                        path + ".block_position", issues);
                if (!anchor.roomId().isBlank()) {
                    issues.error("OUTDOOR_SLEEPER_ROOM", path + ".room_id",
                            "outdoor sleepers must not reference an indoor room");
                }
                if (!anchor.exteriorAllowed()) {
                    issues.error("OUTDOOR_SLEEPER_EXTERIOR", path + ".exterior_allowed",
                            "outdoor sleepers must allow exterior activation");
                }
            } else {
                requireRoom(anchor.roomId(), roomIds, path + ".room_id", issues);
            }
            if (anchor.groupId().isBlank()) {
                issues.error("SLEEPER_GROUP", path + ".group_id", "sleeper group is required");
            }
        }

        for (int index = 0; index < building.fetchCandidates().size(); index++) {
            BuildingElements.FetchCandidate anchor = building.fetchCandidates().get(index);
            String path = "$.fetch_candidates[" + index + "]";
            addId(anchor.candidateId(), path, anchorIds, null, issues);
            requireInside(anchor.position(), building.missionBounds(), path + ".position", issues);
            // Fetch candidates always need a known room, unlike outdoor sleepers.
            requireRoom(anchor.roomId(), roomIds, path + ".room_id", issues);
            if (anchor.candidateGroup().isBlank() || anchor.weight() <= 0 || anchor.minimumTier() < 0
                    || anchor.maximumTier() < anchor.minimumTier() || anchor.fallbackPriority() < 0) {
                issues.error("FETCH_INVALID", path, "fetch candidate group, weight, tiers or priority are invalid");
            }
        }

        for (int index = 0; index < building.traderAnchors().size(); index++) {
            BuildingElements.TraderAnchor anchor = building.traderAnchors().get(index);
            String path = "$.trader_anchors[" + index + "]";
            addId(anchor.anchorId(), path, anchorIds, null, issues);
            // Trader anchors are checked against property bounds, not mission bounds.
            requireInside(anchor.position(), building.propertyBounds(), path + ".position", issues);
            if (anchor.traderRole().isBlank() || !anchor.buildingId().equals(building.buildingId())) {
                issues.error("TRADER_INVALID", path, "trader role and matching building id are required");
            }
            BuildingElements.RequiredSpace free = anchor.requiredFreeSpace();
            // Width and depth are capped at 16 and height at 8, each on its own: 16x8x16 passes
            // and 16x9x16 fails.
            if (free.width() > MAX_TRADER_FREE_HORIZONTAL || free.height() > MAX_TRADER_FREE_HEIGHT
                    || free.depth() > MAX_TRADER_FREE_HORIZONTAL) {
                issues.error("TRADER_FREE_SPACE", path + ".required_free_space",
                        "trader free space must not exceed 16x8x16 blocks");
            }
        }

        // The count error is raised once, but each anchor beyond the first is still validated by
        // the loop below.
        if (building.finalLootAnchors().size() > 1) {
            issues.error("FINAL_LOOT_COUNT", "$.final_loot_anchors", "MVP supports at most one final loot anchor");
        }
        for (int index = 0; index < building.finalLootAnchors().size(); index++) {
            BuildingElements.FinalLootAnchor anchor = building.finalLootAnchors().get(index);
            String path = "$.final_loot_anchors[" + index + "]";
            addId(anchor.anchorId(), path, anchorIds, null, issues);
            // Final loot must lie inside the structure bounds, which property and mission bounds
            // are each required to contain.
            requireInside(anchor.position(), building.bounds(), path + ".position", issues);
            if (anchor.lootProfile().isBlank() || anchor.questTier() < 0) {
                issues.error("FINAL_LOOT_INVALID", path, "loot profile and non-negative quest tier are required");
            }
        }

        // Collects authored marker types verbatim for the capability checks. Those checks compare
        // case-sensitively, so generator_anchor must be written in lowercase, while trader_area is
        // matched ignoring case.
        Set<String> markerTypes = new HashSet<>();
        for (int index = 0; index < building.missionMarkers().size(); index++) {
            BuildingElements.GenericMarker marker = building.missionMarkers().get(index);
            String path = "$.mission_markers[" + index + "]";
            addId(marker.markerId(), path, anchorIds, null, issues);
            requireInside(marker.position(), building.missionBounds(), path + ".position", issues);
            if (marker.markerType().isBlank() || marker.facing() == null || !marker.facing().horizontal()) {
                issues.error("MISSION_MARKER_INVALID", path, "mission marker type and horizontal facing are required");
            }
            // Marker type is matched ignoring case here and in the trader area count, so
            // TRADER_AREA and trader_area are treated alike.
            if ("trader_area".equalsIgnoreCase(marker.markerType())) {
                validateTraderArea(building, marker, path, issues);
            }
            markerTypes.add(marker.markerType());
        }
        // Runs last so that the marker types from every mission marker are known.
        validateCapabilities(building, markerTypes, issues);
    }

    /**
     * Parses a trader_area marker's string settings into bounds and checks them against the
     * building. Missing coordinates, or a missing roomId or facing, stop the check early. An
     * invalid facing does not, so coordinate problems are still reported after it.
     */
    private static void validateTraderArea(
            BuildingDefinition building,
            BuildingElements.GenericMarker marker,
            String path,
            ValidationCollector issues
    ) {
        Map<String, String> settings = marker.settings();
        // A single blank or absent coordinate key fails the whole area at once, before any
        // parsing.
        if (TRADER_AREA_COORDINATES.stream().anyMatch(key -> blank(settings.get(key)))) {
            issues.error("TRADER_AREA_SETTINGS", path + ".settings",
                    "trader_area requires integer minX/minY/minZ/maxX/maxY/maxZ settings");
            return;
        }
        // roomId is only required to be non-blank; it is not compared with the declared rooms
        // here.
        String roomId = settings.get("roomId");
        String facingText = settings.get("facing");
        if (blank(roomId) || blank(facingText)) {
            issues.error("TRADER_AREA_SETTINGS", path + ".settings",
                    "trader_area requires non-blank roomId and facing settings");
            return;
        }
        // Upper-cases with the root locale so "north" parses as NORTH, and valueOf rejects unknown
        // names with IllegalArgumentException. The parsed facing must be horizontal and equal to
        // the marker's own facing.
        try {
            Geometry.Facing settingsFacing = Geometry.Facing.valueOf(
                    facingText.toUpperCase(Locale.ROOT));
            if (!settingsFacing.horizontal() || settingsFacing != marker.facing()) {
                issues.error("TRADER_AREA_SETTINGS", path + ".settings.facing",
                        "trader_area facing must be horizontal and match the marker facing");
            }
        } catch (IllegalArgumentException exception) {
            issues.error("TRADER_AREA_SETTINGS", path + ".settings.facing",
                    "trader_area facing is invalid");
        }
        Geometry.Bounds area;
        // NumberFormatException is a subclass of IllegalArgumentException, so it must be caught
        // first to keep the two messages apart. Integer.parseInt does not trim, so a value of "5 "
        // is reported as not an integer. Any IllegalArgumentException from the Bounds constructor
        // is reported as minimum exceeding maximum.
        try {
            area = new Geometry.Bounds(
                    new Geometry.BlockPosition(
                            integer(settings, "minX"), integer(settings, "minY"),
                            integer(settings, "minZ")
                    ),
                    new Geometry.BlockPosition(
                            integer(settings, "maxX"), integer(settings, "maxY"),
                            integer(settings, "maxZ")
                    )
            );
        } catch (NumberFormatException exception) {
            issues.error("TRADER_AREA_SETTINGS", path + ".settings",
                    "trader_area coordinates must be integers");
            return;
        } catch (IllegalArgumentException exception) {
            issues.error("TRADER_AREA_BOUNDS", path + ".settings",
                    "trader_area minimum coordinates must not exceed maximum coordinates");
            return;
        }
        // The area must fit inside both property and mission bounds, and either one being null
        // counts as outside.
        if (building.propertyBounds() == null
                || !building.propertyBounds().contains(area)
                || building.missionBounds() == null
                || !building.missionBounds().contains(area)) {
            issues.error("TRADER_AREA_OUTSIDE", path + ".settings",
                    "trader_area bounds must be inside property and mission bounds");
        }
        if (!area.contains(marker.position())) {
            issues.error("TRADER_AREA_MARKER", path + ".position",
                    "trader_area marker position must be inside its bounds");
        }
        // Every trader anchor of the building must lie inside this area, not only one tied to the
        // marker. With two trader_area markers each one checks all anchors, and the count rule
        // later rejects the second marker.
        for (int index = 0; index < building.traderAnchors().size(); index++) {
            if (!area.contains(building.traderAnchors().get(index).position())) {
                issues.error("TRADER_AREA_ANCHOR",
                        "$.trader_anchors[" + index + "].position",
                        "trader anchor must be inside trader_area bounds");
            }
        }
    }

    /**
     * Validates each loot node on its own, except local id uniqueness, which is tracked across all
     * nodes of the building.
     */
    private static void validateLootNodes(BuildingDefinition building, ValidationCollector issues) {
        Set<String> localIds = new HashSet<>();
        for (int index = 0; index < building.lootNodes().size(); index++) {
            LootNodeDefinition node = building.lootNodes().get(index);
            String path = "$.loot_nodes[" + index + "]";
            if (!validLocalNodeId(node.localNodeId())) {
                issues.error("LOOT_NODE_ID_INVALID", path + ".local_node_id",
                        "local node id must be a lowercase, non-namespaced safe path");
            }
            // HashSet.add returns false on a repeat, so the second and every later use of an id is
            // reported, each at its own index.
            if (!localIds.add(node.localNodeId())) {
                issues.error("LOOT_NODE_ID_DUPLICATE", path + ".local_node_id",
                        "duplicate local loot node id: " + node.localNodeId());
            }
            // The mismatch check runs only for a well-formed asset id, so a malformed one gets one
            // error, not two.
            if (!AssetIds.isValid(node.assetId())) {
                issues.error("LOOT_NODE_ASSET_ID_INVALID", path + ".asset_id",
                        "loot node asset id is invalid");
            } else if (!node.assetId().equals(building.buildingId())) {
                issues.error("LOOT_NODE_ASSET_MISMATCH", path + ".asset_id",
                        "loot node asset id must exactly match building_id");
            }
            requireInside(node.anchor(), building.bounds(), path + ".anchor", issues);
            if (node.componentPositions().isEmpty()) {
                issues.error("LOOT_NODE_COMPONENTS_EMPTY", path + ".component_positions",
                        "loot node requires at least one component position");
            }
            // The collected component set serves both duplicate detection and the anchor
            // membership checks below, relying on BlockPosition equality.
            Set<Geometry.BlockPosition> components = new HashSet<>();
            for (int componentIndex = 0; componentIndex < node.componentPositions().size();
                 componentIndex++) {
                Geometry.BlockPosition component = node.componentPositions().get(componentIndex);
                String componentPath = path + ".component_positions[" + componentIndex + "]";
                if (!components.add(component)) {
                    issues.error("LOOT_NODE_COMPONENT_DUPLICATE", componentPath,
                            "component position occurs more than once");
                }
                // A null structure bounds fails every component here, in addition to the
                // BOUNDS_MISSING error.
                if (building.bounds() == null || !building.bounds().contains(component)) {
                    issues.error("LOOT_NODE_COMPONENT_OUTSIDE", componentPath,
                            "component position must be inside structure bounds");
                }
            }
            // The anchor must be one of the listed components. With an empty component list this
            // always fails, adding to the empty-list error.
            if (!components.contains(node.anchor())) {
                issues.error("LOOT_NODE_ANCHOR_COMPONENT", path + ".anchor",
                        "anchor must be one of the component positions");
            }
            if (!node.interactionBox().hasPositiveVolume()) {
                issues.error("LOOT_NODE_INTERACTION_BOX", path + ".interaction_box",
                        "interaction box must have positive volume on every axis");
            }
            if (node.generationVersion() < 1) {
                issues.error("LOOT_NODE_GENERATION_VERSION", path + ".generation_version",
                        "loot generation version must be at least one");
            }
            // Per-node provenance applies from schema 4 on, matching the basement and loot scan
            // passes.
            if (building.schemaVersion() >= 4) {
                LootObjectAudit audit = node.audit();
                if (audit == null) {
                    issues.error("LOOT_OBJECT_AUDIT_MISSING", path + ".audit",
                            "schema-4 loot nodes require scan provenance");
                } else {
                    if (audit.schemaVersion() != 1
                            || !AssetIds.isValid(audit.sourceBlockId())) {
                        issues.error("LOOT_OBJECT_AUDIT_ID", path + ".audit",
                                "loot audit schema and source block id are invalid");
                    }
                    // The master position must equal the node anchor. Since the anchor must also
                    // be a component, this ties audit, anchor and components to one block.
                    if (audit.masterPosition() == null
                            || !components.contains(audit.masterPosition())
                            || !audit.masterPosition().equals(node.anchor())) {
                        issues.error("LOOT_OBJECT_MASTER", path + ".audit.master_position",
                                "master position must be the authored node anchor/component");
                    }
                    // Parsed as multiBlock != (count > 1), because > binds tighter than !=. Two
                    // components with multi_block false fails, and so does one component with
                    // multi_block true.
                    if (audit.multiBlock() != node.componentPositions().size() > 1) {
                        issues.error("LOOT_OBJECT_MULTIBLOCK", path + ".audit.multi_block",
                                "multi-block flag must match component count");
                    }
                    if (audit.category().isBlank() || audit.profileId().isBlank()
                            || audit.blockEntityRule().isBlank()
                            || audit.interactionSide().isBlank()
                            || audit.hitboxProfile().isBlank()) {
                        issues.error("LOOT_OBJECT_AUDIT_FIELDS", path + ".audit",
                                "loot profile, block-entity, side and hitbox provenance are required");
                    }
                    if (!Hashing.isSha256(audit.buildingContentHash())
                            || !Hashing.isSha256(audit.registryFingerprint())) {
                        issues.error("LOOT_OBJECT_AUDIT_HASH", path + ".audit",
                                "building scan hash and registry fingerprint must be SHA-256 values");
                    }
                }
            }
            // Grouping and mode rules are checked for every node, whatever the schema.
            validateLootGrouping(node, path, issues);
            validateLootMode(node, path, issues);
        }
    }

    /**
     * Cross-checks the building-level loot scan against the authored nodes; applies from schema 4
     * on.
     */
    private static void validateLootScan(BuildingDefinition building, ValidationCollector issues) {
        if (building.schemaVersion() < 4) {
            return;
        }
        LootScan scan = building.lootScan();
        if (scan == null) {
            issues.error("LOOT_SCAN_MISSING", "$.loot_scan",
                    "schema-4 buildings require a completed loot scan");
            return;
        }
        if (scan.schemaVersion() != 1 || !scan.completed()) {
            issues.error("LOOT_SCAN_INCOMPLETE", "$.loot_scan",
                    "loot scan schema 1 must be completed before release");
        }
        // REVIEW_REQUIRED is an error. Otherwise, leftover unsupported ids or review reasons only
        // produce a warning, so a completed scan that skipped objects can still pass.
        if (scan.status() == LootScan.Status.REVIEW_REQUIRED) {
            issues.error("LOOT_REVIEW_REQUIRED", "$.loot_scan",
                    "unclassified loot objects require Studio review: "
                            + scan.unsupportedRegistryIds() + " " + scan.reviewReasons());
        } else if (!scan.unsupportedRegistryIds().isEmpty()
                || !scan.reviewReasons().isEmpty()) {
            issues.warning("LOOT_OBJECTS_SKIPPED", "$.loot_scan",
                    "the completed scan safely excluded unmapped objects; mapped containers remain usable: "
                            + scan.unsupportedRegistryIds() + " " + scan.reviewReasons());
        }
        // Every authored node counts, including nodes whose audit failed, so 3 nodes require
        // object_count 3.
        if (scan.objectCount() != building.lootNodes().size()) {
            issues.error("LOOT_SCAN_COUNT", "$.loot_scan.object_count",
                    "loot scan object count must match authored loot nodes");
        }
        if (!Hashing.isSha256(scan.registryFingerprint())
                || !Hashing.isSha256(scan.contentHash())) {
            issues.error("LOOT_SCAN_HASH", "$.loot_scan",
                    "registry fingerprint and building scan hash must be SHA-256 values");
        }
        // Only nodes with an audit are compared, since a missing audit was already reported by the
        // node pass. Each node's hashes must equal the scan's hashes exactly.
        for (int index = 0; index < building.lootNodes().size(); index++) {
            LootObjectAudit audit = building.lootNodes().get(index).audit();
            if (audit != null
                    && (!scan.registryFingerprint().equals(audit.registryFingerprint())
                    || !scan.contentHash().equals(audit.buildingContentHash()))) {
                issues.error("LOOT_SCAN_PROVENANCE", "$.loot_nodes[" + index + "].audit",
                        "per-object hashes must match the building loot scan");
            }
        }
    }

    /**
     * Rejects null and any id containing a colon, then reuses the asset-id rules by prefixing a
     * fixed namespace. So the local part must satisfy whatever AssetIds accepts after that prefix:
     * shelf_1 is checked as b7_settlements:shelf_1, while mod:shelf fails before any prefixing.
     */
    private static boolean validLocalNodeId(String id) {
        return id != null && !id.contains(":")
                && AssetIds.isValid("b7_settlements:" + id);
    }

    /**
     * The four rules are independent, so one node can collect several LOOT_NODE_GROUPING errors. A
     * VEHICLE node with SINGLE_BLOCK and two components gets both the component-count error and
     * the vehicle-grouping error.
     */
    private static void validateLootGrouping(
            LootNodeDefinition node, String path, ValidationCollector issues) {
        int componentCount = node.componentPositions().size();
        if (node.groupingRule() == LootGroupingRule.SINGLE_BLOCK && componentCount != 1) {
            issues.error("LOOT_NODE_GROUPING", path + ".grouping_rule",
                    "SINGLE_BLOCK requires exactly one component");
        }
        if (node.groupingRule() == LootGroupingRule.FIXED_COMPONENTS && componentCount < 2) {
            issues.error("LOOT_NODE_GROUPING", path + ".grouping_rule",
                    "FIXED_COMPONENTS requires at least two components");
        }
        // VEHICLE class and VEHICLE_COMPONENTS grouping must appear together, and the two checks
        // cover each direction.
        if (node.groupingRule() == LootGroupingRule.VEHICLE_COMPONENTS
                && node.lootClass() != LootClass.VEHICLE) {
            issues.error("LOOT_NODE_GROUPING", path + ".grouping_rule",
                    "VEHICLE_COMPONENTS is only valid for VEHICLE nodes");
        }
        if (node.lootClass() == LootClass.VEHICLE
                && node.groupingRule() != LootGroupingRule.VEHICLE_COMPONENTS) {
            issues.error("LOOT_NODE_GROUPING", path + ".grouping_rule",
                    "VEHICLE nodes require VEHICLE_COMPONENTS grouping");
        }
    }

    /**
     * The vending class and the vending mode must occur together, both or neither: a vending class
     * with another mode fails, and so does vending mode on another class.
     */
    private static void validateLootMode(
            LootNodeDefinition node, String path, ValidationCollector issues) {
        boolean vendingClass = node.lootClass() == LootClass.DRINK_VENDING_MACHINE_SHOP;
        boolean vendingMode = node.mode() == LootNodeMode.VENDING_SHOP;
        if (vendingClass != vendingMode) {
            issues.error("LOOT_NODE_MODE", path + ".mode",
                    "DRINK_VENDING_MACHINE_SHOP and VENDING_SHOP must be used together");
        }
    }

    /**
     * Null-tolerant blank test for settings values, which come from a map and may be absent.
     */
    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Throws NumberFormatException for text that is not a plain decimal integer, which
     * validateTraderArea catches.
     */
    private static int integer(Map<String, String> settings, String key) {
        return Integer.parseInt(settings.get(key));
    }

    /**
     * Matches declared capabilities against the markers and anchors that make them runnable, then
     * enforces the trader category contract.
     */
    private static void validateCapabilities(
            BuildingDefinition building,
            Set<String> markerTypes,
            ValidationCollector issues
    ) {
        // Capability names are compared exactly, so "Clear" is unknown, and each unknown entry is
        // reported separately.
        Set<String> supported = Set.of("clear", "fetch", "fetch_clear", "restore_power",
                "investigation", "defense", "trader_hub");
        for (String capability : building.missionCapabilities()) {
            if (!supported.contains(capability)) {
                issues.error("MISSION_CAPABILITY_UNKNOWN", "$.mission_capabilities", "unknown capability: " + capability);
            }
        }
        // A capability counts as runnable when its anchor list is non-empty. These flags count
        // authored anchors, not anchors that passed validation.
        boolean clear = !building.sleeperAnchors().isEmpty();
        boolean fetch = !building.fetchCandidates().isEmpty();
        if (building.missionCapabilities().contains("clear") && !clear) {
            issues.error("MISSION_CLEAR_MARKERS", "$.mission_capabilities", "clear requires at least one sleeper");
        }
        if (building.missionCapabilities().contains("fetch") && !fetch) {
            issues.error("MISSION_FETCH_MARKERS", "$.mission_capabilities", "fetch requires a fetch candidate");
        }
        if (building.missionCapabilities().contains("fetch_clear") && (!clear || !fetch)) {
            issues.error("MISSION_FETCH_CLEAR_MARKERS", "$.mission_capabilities", "fetch_clear requires both sleepers and a fetch candidate");
        }
        if (building.missionCapabilities().contains("restore_power") && !markerTypes.contains("generator_anchor")) {
            issues.error("MISSION_GENERATOR_MARKER", "$.mission_capabilities", "restore_power requires a generator anchor");
        }
        if (building.missionCapabilities().contains("investigation") && !markerTypes.contains("investigation_anchor")) {
            issues.error("MISSION_INVESTIGATION_MARKER", "$.mission_capabilities", "investigation requires an investigation anchor");
        }

        // TRADER category, exactly one trader anchor, trader_hub and the trader_area marker form
        // one contract, and the checks below reject each mismatch in either direction.
        boolean traderBuilding = building.category() == BuildingCategory.TRADER;
        boolean traderHub = building.missionCapabilities().contains("trader_hub");
        // Counted with the same case-insensitive match that validateTraderArea uses.
        long traderAreas = building.missionMarkers().stream()
                .filter(marker -> "trader_area".equalsIgnoreCase(marker.markerType()))
                .count();
        if (traderBuilding && building.traderAnchors().size() != 1) {
            issues.error("TRADER_ANCHOR_COUNT", "$.trader_anchors",
                    "TRADER buildings require exactly one trader anchor");
        }
        if (!traderBuilding && !building.traderAnchors().isEmpty()) {
            issues.error("TRADER_CATEGORY_CONTRACT", "$.trader_anchors",
                    "only TRADER buildings may declare trader anchors");
        }
        if (traderBuilding && !traderHub) {
            issues.error("MISSION_TRADER_CAPABILITY", "$.mission_capabilities",
                    "TRADER buildings require trader_hub");
        }
        if (!traderBuilding && traderHub) {
            issues.error("MISSION_TRADER_CATEGORY", "$.mission_capabilities",
                    "trader_hub is only valid for TRADER buildings");
        }
        // Zero areas on a TRADER building is tolerated with a warning; two or more is an error,
        // and so is any area on a non-TRADER building.
        if (traderBuilding && traderAreas == 0L) {
            issues.warning("TRADER_AREA_LEGACY", "$.mission_markers",
                    "legacy trader asset has no explicit trader_area");
        } else if (traderBuilding && traderAreas != 1L) {
            issues.error("TRADER_AREA_COUNT", "$.mission_markers",
                    "TRADER buildings support exactly one trader_area");
        } else if (!traderBuilding && traderAreas > 0L) {
            issues.error("TRADER_AREA_CATEGORY", "$.mission_markers",
                    "only TRADER buildings may declare trader_area");
        }
    }

    private static void validateFoundation(BuildingDefinition building, ValidationCollector issues) {
        if (building.foundation() == null) {
            issues.error("FOUNDATION_MISSING", "$.foundation", "foundation settings are required");
            return;
        }
        BuildingElements.Foundation foundation = building.foundation();
        if (foundation.maximumDepth() < 0) {
            issues.error("FOUNDATION_DEPTH", "$.foundation.maximum_depth", "maximum depth must be non-negative");
        }
        // NONE may omit bounds, while every other type needs them. Bounds, when present, are
        // checked against property bounds, and that check is skipped while property bounds are
        // null.
        if (foundation.type() != FoundationType.NONE && foundation.bounds() == null) {
            issues.error("FOUNDATION_BOUNDS", "$.foundation.bounds", "non-NONE foundation requires bounds");
        }
        if (foundation.bounds() != null && building.propertyBounds() != null
                && !building.propertyBounds().contains(foundation.bounds())) {
            issues.error("FOUNDATION_OUTSIDE", "$.foundation.bounds", "foundation must be inside property bounds");
        }
        if (foundation.type() == FoundationType.CUSTOM && foundation.customPositions().isEmpty()) {
            issues.error("CUSTOM_FOUNDATION_EMPTY", "$.foundation.custom_positions", "CUSTOM foundation requires positions");
        }
        // Each reset exclusion needs an id and bounds inside mission bounds, and a null mission
        // bounds fails every exclusion.
        for (int index = 0; index < building.resetExclusions().size(); index++) {
            BuildingElements.ResetExclusion exclusion = building.resetExclusions().get(index);
            if (exclusion.exclusionId().isBlank() || building.missionBounds() == null
                    || !building.missionBounds().contains(exclusion.bounds())) {
                issues.error("RESET_EXCLUSION", "$.reset_exclusions[" + index + "]", "reset exclusion id and bounds are invalid");
            }
        }
    }

    /**
     * Shared containment helper. A null bounds counts as outside, so a missing container produces
     * one ANCHOR_OUTSIDE per position tested against it. All callers use the same code and differ
     * only by path.
     */
    private static void requireInside(
            Geometry.BlockPosition position, Geometry.Bounds bounds, String path, ValidationCollector issues
    ) {
        if (bounds == null || !bounds.contains(position)) {
            issues.error("ANCHOR_OUTSIDE", path, "anchor must be inside its required bounds");
        }
    }

    /**
     * Membership is checked against room ids registered earlier in the same pass. A blank room id
     * is never registered, so it always fails.
     */
    private static void requireRoom(String roomId, Set<String> roomIds, String path, ValidationCollector issues) {
        if (!roomIds.contains(roomId)) {
            issues.error("ROOM_REFERENCE", path, "anchor references an unknown room");
        }
    }

    /**
     * Registers an id in the shared set and, when given, in a typed set. A blank or null id is
     * reported and not registered. A duplicate is reported but still added to the typed set, so
     * entrance "a" and room "a" produce one duplicate error while sleepers naming room "a" still
     * resolve.
     */
    private static void addId(
            String id,
            String path,
            Set<String> allIds,
            Set<String> typedIds,
            ValidationCollector issues
    ) {
        if (id == null || id.isBlank()) {
            issues.error("ANCHOR_ID_EMPTY", path, "anchor id must not be blank");
            return;
        }
        if (!allIds.add(id)) {
            issues.error("ANCHOR_ID_DUPLICATE", path, "duplicate anchor id: " + id);
        }
        if (typedIds != null) {
            typedIds.add(id);
        }
    }
}
