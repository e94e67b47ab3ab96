/*
 * Places a building definition authored in asset-local coordinates into a world dimension as a
 * PoiRecord, mapping every anchor, room, marker, loot node and bounds box around the definition's
 * origin to a world origin under a quarter-turn rotation and optional mirror. The three public
 * build entry points differ only in how the POI and settlement UUIDs are derived, and all of them
 * delegate to buildWithPoiUuid. migrateLootNodes runs placement in reverse for a stored record: it
 * rebuilds the transform from the stored rotation and mirror, infers the world origin from the
 * stored world bounds, then recomputes loot nodes through the same lootNodes path. Loot
 * interaction boxes are measured in sixteenths of a block and are turned around the block centre
 * by a separate routine.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.BuildingElements.GenericMarker;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.LootInteractionBox;
import de.quavero.settlements.common.model.LootNodeDefinition;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.ExternalCapitalRegistration;
import de.quavero.settlements.runtime.api.ExternalMissionPoiRegistration;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldAnchor;
import de.quavero.settlements.runtime.api.WorldFetchCandidate;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldMissionMarker;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldRallyAnchor;
import de.quavero.settlements.runtime.api.WorldRoom;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;
import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.api.WorldTraderArea;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainClearanceMetadata;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Has no fields, so every result depends only on the arguments of the call.
 */
public final class PoiMetadataBuilder {

    public PoiRecord build(
            UUID settlementUuid,
            String placementKey,
            String dimension,
            BuildingDefinition definition,
            BlockPosition worldOrigin,
            AssetTransform transform,
            long generationSeed) {

        // The UUID name uses the canonical asset id, so raw ids that AssetIds parses to the same
        // canonical form yield the same POI identity.
        var canonicalAssetId = canonical(definition.assetId());
        /* UUIDv3 gives a stable, deterministic PoI identity across regeneration. */
        UUID poiUuid = UUID.nameUUIDFromBytes(
                (settlementUuid + ":" + placementKey + ":" + canonicalAssetId)
                        .getBytes(StandardCharsets.UTF_8));
        return buildWithPoiUuid(poiUuid, settlementUuid, dimension,
                definition, worldOrigin, transform, generationSeed);
    }

    /* External mission building with a stable POI identity. */
    public PoiRecord buildExternal(
            UUID settlementUuid, String stablePoiId, String dimension,
            BuildingDefinition definition, BlockPosition worldOrigin,
            AssetTransform transform, long generationSeed) {
        // The caller's settlement UUID is passed through unchanged. Only the POI UUID comes from
        // ExternalMissionPoiRegistration, keyed by settlement and stable id.
        return buildWithPoiUuid(ExternalMissionPoiRegistration.stablePoiUuid(
                settlementUuid, stablePoiId), settlementUuid, dimension,
                definition, worldOrigin, transform, generationSeed);
    }

    /* External trader occurrence using the runtime's stable trader identity. */
    public PoiRecord buildExternalTrader(
            String stableOccurrenceId, String dimension,
            BuildingDefinition definition, BlockPosition worldOrigin,
            AssetTransform transform, long generationSeed) {
        // Both the POI UUID and the settlement UUID are derived from the single occurrence id, so
        // no caller-supplied settlement is involved.
        return buildWithPoiUuid(ExternalCapitalRegistration.stableTraderPoiUuid(
                stableOccurrenceId),
                ExternalCapitalRegistration.stableSettlementUuid(
                        stableOccurrenceId), dimension, definition,
                worldOrigin, transform, generationSeed);
    }

    /**
     * Shared placement path. Each local position goes through point() around the definition
     * origin, each facing is transformed and stored by its enum name, and the list fields are
     * built with Stream.toList, which makes them unmodifiable.
     */
    private PoiRecord buildWithPoiUuid(
            UUID poiUuid, UUID settlementUuid, String dimension,
            BuildingDefinition definition, BlockPosition worldOrigin,
            AssetTransform transform, long generationSeed) {

        var canonicalAssetId = canonical(definition.assetId());
        var sourceOrigin = definition.origin();

        List<WorldAnchor> entrances = definition.entrances().stream()
                .map(entrance -> new WorldAnchor(
                        entrance.anchorId(),
                        world(dimension, point(entrance.position(),
                                sourceOrigin, worldOrigin, transform)),
                        CoordinateTransform.transform(entrance.facing(), transform).name()))
                .toList();

        // Block facing and sign facing are transformed separately. Radius, primary flag and
        // entrance id are copied as authored.
        List<WorldRallyAnchor> rallyAnchors = definition.rallyAnchors().stream()
                .map(anchor -> new WorldRallyAnchor(
                        anchor.anchorId(), world(dimension, point(
                                anchor.position(), sourceOrigin,
                                worldOrigin, transform)),
                        CoordinateTransform.transform(anchor.blockFacing(), transform).name(),
                        CoordinateTransform.transform(anchor.signFacing(), transform).name(),
                        anchor.activationRadius(), anchor.primary(),
                        anchor.entranceId()))
                .toList();

        // The sub-block offset and the yaw and pitch orientation are relative quantities, so they
        // are rotated and mirrored without the origin translation that point() applies to the
        // block position.
        List<WorldSleeperAnchor> sleeperAnchors = definition.sleeperAnchors().stream()
                .map(anchor -> {
                    Geometry.Offset transformedOffset = CoordinateTransform
                            .transform(anchor.offset(), transform);
                    Geometry.Orientation sourceOrientation = new Geometry.Orientation(
                            anchor.bodyYaw(), anchor.headYaw(), anchor.pitch());
                    Geometry.Orientation transformedOrientation = CoordinateTransform
                            .transform(sourceOrientation, transform);
                    return new WorldSleeperAnchor(
                            anchor.anchorId(), world(dimension, point(
                                    anchor.blockPosition(), sourceOrigin,
                                    worldOrigin, transform)),
                            transformedOffset.x(), transformedOffset.y(),
                            transformedOffset.z(), transformedOrientation.bodyYaw(),
                            transformedOrientation.headYaw(),
                            transformedOrientation.pitch(), anchor.entityType(),
                            anchor.mobPool(), anchor.roomId(), anchor.groupId(),
                            anchor.mandatory(), anchor.weight(),
                            anchor.minimumTier(), anchor.maximumTier(),
                            anchor.exteriorAllowed(), anchor.roofAllowed(),
                            anchor.pose(), anchor.activationRadius(),
                            anchor.activationDelayTicks(), anchor.spawnProbability(),
                            anchor.sleeperType());
                })
                .toList();

        // Room bounds are transformed as a whole box and then flattened into a BlockBox. Flags and
        // sleeper groups are copied unchanged.
        List<WorldRoom> rooms = definition.rooms().stream()
                .map(room -> new WorldRoom(
                        room.roomId(), box(CoordinateTransform.transformAround(
                                room.bounds(), sourceOrigin,
                                worldOrigin, transform)),
                        room.interior(), room.exterior(), room.roof(),
                        room.sleeperGroups()))
                .toList();

        List<WorldFetchCandidate> fetchCandidates = definition.fetchCandidates()
                .stream()
                .map(candidate -> new WorldFetchCandidate(
                        candidate.candidateId(), candidate.candidateGroup(),
                        world(dimension, point(candidate.position(),
                                sourceOrigin, worldOrigin, transform)),
                        CoordinateTransform.transform(candidate.facing(), transform).name(),
                        candidate.weight(), candidate.roomId(),
                        candidate.minimumTier(), candidate.maximumTier(),
                        candidate.fallbackPriority()))
                .toList();

        // Zero trader anchors is allowed and leaves traderAnchor null, but two or more fails the
        // whole build.
        if (definition.traderAnchors().size() > 1)
            throw new IllegalStateException(
                    definition.assetId() + " has more than one trader anchor");
        // This runs even when there is no trader anchor, so a definition with two trader_area
        // markers throws here whether or not it has a trader.
        WorldTraderArea traderArea = traderArea(definition, dimension,
                sourceOrigin, worldOrigin, transform);
        WorldTraderAnchor traderAnchor = definition.traderAnchors().stream()
                .findFirst()
                .map(anchor -> {
                    // Only the yaws are transformed. Pitch is fixed at 0 and is then discarded.
                    Geometry.Orientation orientation =
                            CoordinateTransform.transform(new Geometry.Orientation(
                                    anchor.bodyYaw(), anchor.headYaw(), 0.0), transform);
                    var space = anchor.requiredFreeSpace();
                    // An odd number of quarter turns (1 or 3) swaps the horizontal extents. For
                    // example, width 3 and depth 5 under one turn give freeWidth 5 and freeDepth
                    // 3, while two turns keep them as they are. Mirroring does not change extents,
                    // and height is never swapped.
                    boolean quarterTurn = (transform.rotation()
                            .quarterTurnsClockwise() & 1) != 0;
                    int freeWidth = quarterTurn ? space.depth() : space.width();
                    int freeDepth = quarterTurn ? space.width() : space.depth();
                    return new WorldTraderAnchor(anchor.anchorId(),
                            world(dimension, point(anchor.position(), sourceOrigin,
                                    worldOrigin, transform)), orientation.bodyYaw(),
                            orientation.headYaw(), anchor.traderRole(),
                            anchor.buildingId(), freeWidth, space.height(),
                            freeDepth, traderArea);
                }).orElse(null);

        // Only the first final loot anchor is used. Any further ones are ignored, and none gives
        // null.
        WorldAnchor finalLootAnchor = definition.finalLootAnchors().stream().findFirst()
                .map(anchor -> new WorldAnchor(
                        anchor.anchorId(),
                        world(dimension, point(anchor.position(),
                                sourceOrigin, worldOrigin, transform)),
                        CoordinateTransform.transform(anchor.facing(), transform).name()))
                .orElse(null);

        // Markers whose type is exactly property_edge_span are dropped, with a case-sensitive
        // match. Trader area markers are not filtered out and appear here as ordinary mission
        // markers as well.
        List<WorldMissionMarker> missionMarkers = definition.missionMarkers().stream()
                .filter(marker -> !"property_edge_span".equals(marker.markerType()))
                .map(marker -> missionMarker(marker, definition, dimension,
                        sourceOrigin, worldOrigin, transform))
                .toList();

        // Goes through the public lootNodes method, so freshly built records and migrated records
        // resolve loot nodes identically.
        List<WorldLootNode> lootNodes = lootNodes(poiUuid, dimension,
                definition, worldOrigin, transform);

        // Stores the rotation as a quarter-turn count plus the mirror flag. Together with the
        // world bounds, these are exactly what migrateLootNodes later uses to rebuild the
        // transform and origin.
        return new PoiRecord(
                poiUuid, settlementUuid, canonicalAssetId, dimension,
                box(CoordinateTransform.transformAround(definition.bounds(),
                        sourceOrigin, worldOrigin, transform)),
                box(CoordinateTransform.transformAround(definition.propertyBounds(),
                        sourceOrigin, worldOrigin, transform)),
                box(CoordinateTransform.transformAround(definition.missionBounds(),
                        sourceOrigin, worldOrigin, transform)),
                entrances, rallyAnchors, sleeperAnchors, rooms, fetchCandidates,
                definition.missionCapabilities(), missionMarkers, lootNodes,
                traderAnchor, finalLootAnchor,
                transform.rotation().quarterTurnsClockwise(), transform.mirror(),
                generationSeed, definition.questTierMin(), definition.questTierMax(),
                definition.missionTier());
    }

    /* Re-resolves the loot nodes of a persisted POI while keeping its stable UUID. */
    public PoiRecord migrateLootNodes(
            PoiRecord poi, BuildingDefinition definition) {
        // Both sides are canonicalized, so a stored record whose building id is spelled
        // differently but parses to the same asset still matches.
        if (!canonical(poi.buildingId()).equals(canonical(definition.assetId())))
            throw new IllegalArgumentException("POI and building definition asset IDs differ");
        AssetTransform transform = persistedTransform(poi);
        // The world origin is not stored in PoiRecord, so it is recovered from the stored world
        // bounds.
        BlockPosition worldOrigin = inferWorldOrigin(poi, definition, transform);
        List<WorldLootNode> nodes = lootNodes(poi.poiUuid(), poi.dimension(),
                definition, worldOrigin, transform);
        String canonicalAsset = canonical(definition.assetId());
        // If the stored id is already canonical, only the loot nodes are replaced. Otherwise the
        // record is rebuilt with the canonical id and the definition's current mission tier, and
        // every other field is copied from the stored record.
        if (canonicalAsset.equals(poi.buildingId())) return poi.withLootNodes(nodes);
        return new PoiRecord(poi.poiUuid(), poi.settlementUuid(), canonicalAsset,
                poi.dimension(), poi.worldBounds(), poi.propertyBounds(),
                poi.missionBounds(), poi.entrances(), poi.rallyAnchors(),
                poi.sleeperAnchors(), poi.rooms(), poi.fetchCandidates(),
                poi.missionCapabilities(), poi.missionMarkers(), nodes,
                poi.traderAnchor(), poi.finalLootAnchor(), poi.quarterTurnsClockwise(),
                poi.mirror(), poi.generationSeed(), poi.minimumTier(), poi.maximumTier(),
                definition.missionTier());
    }

    /**
     * Each node's anchor and component positions go through point(). The node's own rotation is
     * composed with the placement rotation, and its interaction box is transformed relative to the
     * world anchor block.
     */
    public List<WorldLootNode> lootNodes(UUID poiUuid, String dimension,
            BuildingDefinition definition, BlockPosition worldOrigin, AssetTransform transform) {
        var sourceOrigin = definition.origin();
        var canonicalAssetId = canonical(definition.assetId());
        return definition.lootNodes().stream().map(node -> {
            BlockPosition worldAnchor = point(node.anchor(), sourceOrigin, worldOrigin, transform);
            int rotation = composedQuarterTurns(node, transform);
            // Two mirrors cancel: a node that is mirrored locally and placed with a mirror ends up
            // unmirrored.
            boolean mirrored = node.mirrored() ^ transform.mirror();
            return new WorldLootNode(poiUuid, node.localNodeId(), node.lootClass(),
                    canonicalAssetId, world(dimension, worldAnchor),
                    node.componentPositions().stream()
                            .map(position -> world(dimension, point(position,
                                    sourceOrigin, worldOrigin, transform))).toList(),
                    rotation, mirrored, transformInteractionBox(worldAnchor,
                    node.interactionBox(), transform), node.groupingRule(),
                    node.generationVersion(), node.mode());
        }).toList();
    }

    /**
     * Indexes QuarterRotation.values() by the stored count, so the enum constants must be declared
     * in quarter-turn order 0 to 3. The range check runs first so a bad value gives a clear error
     * instead of an array index failure.
     */
    private static AssetTransform persistedTransform(PoiRecord poi) {
        if (poi.quarterTurnsClockwise() < 0 || poi.quarterTurnsClockwise() > 3)
            throw new IllegalArgumentException("persisted POI has invalid rotation");
        return new AssetTransform(Geometry.QuarterRotation.values()[poi.quarterTurnsClockwise()],
                poi.mirror());
    }

    /**
     * Transforms the definition bounds with a zero world origin to get the placed box's offset,
     * then subtracts that offset's minimum corner from the stored minimum corner. For example, a
     * relative minimum of (-2, 0, -4) and a stored minimum of (100, 64, 200) give a target of
     * (102, 64, 204). subtractExact throws ArithmeticException on int overflow.
     */
    private static BlockPosition inferWorldOrigin(PoiRecord poi,
            BuildingDefinition definition, AssetTransform transform) {
        BlockPosition zero = new BlockPosition(0, 0, 0);
        Geometry.Bounds relative = CoordinateTransform.transformAround(definition.bounds(),
                definition.origin(), zero, transform);
        BlockPosition target = new BlockPosition(
                Math.subtractExact(poi.worldBounds().minX(), relative.min().x()),
                Math.subtractExact(poi.worldBounds().minY(), relative.min().y()),
                Math.subtractExact(poi.worldBounds().minZ(), relative.min().z()));
        Geometry.Bounds reconstructed = CoordinateTransform.transformAround(
                definition.bounds(), definition.origin(), target, transform);
        // Re-places the full box from the candidate origin and requires an exact match. A
        // definition whose bounds changed size, or a stored rotation or mirror that no longer
        // fits, fails here instead of producing misplaced loot.
        if (!box(reconstructed).equals(poi.worldBounds()))
            throw new IllegalArgumentException("persisted POI bounds do not match its asset transform");
        return target;
    }

    /* Compose local quarter rotation and mirror as one rigid local orientation. */
    private static int composedQuarterTurns(LootNodeDefinition node,
            AssetTransform placementTransform) {
        // Under a mirror, a local clockwise turn runs counter-clockwise, so its count is negated
        // before the placement turns are added. floorMod keeps the result in 0 to 3 even when the
        // sum is negative: placement 1, mirrored, local 3 gives 1 - 3 = -2, which becomes 2.
        int localQuarterTurns = node.rotation().quarterTurnsClockwise();
        int mirroredLocalTurns = placementTransform.mirror()
                ? -localQuarterTurns : localQuarterTurns;
        return Math.floorMod(
                placementTransform.rotation().quarterTurnsClockwise()
                        + mirroredLocalTurns, 4);
    }

    /**
     * Terrain-clearance markers carry boxes inside their settings. These are parsed, checked
     * against the property bounds in local coordinates, transformed to world space and written
     * back. Settings of every other marker type pass through untouched.
     */
    private static WorldMissionMarker missionMarker(
            GenericMarker marker, BuildingDefinition definition,
            String dimension, BlockPosition sourceOrigin,
            BlockPosition worldOrigin, AssetTransform transform) {
        Map<String, String> settings = marker.settings();
        if (TerrainClearanceMetadata.isTerrainClearance(marker.markerType())) {
            List<BlockBox> transformed = TerrainClearanceMetadata.parse(settings)
                    .stream().map(local -> {
                        // The containment check runs before transformation, while both boxes are
                        // still in the same local frame.
                        requireContained(definition.propertyBounds(), local);
                        Geometry.Bounds localBounds = new Geometry.Bounds(
                                new BlockPosition(local.minX(), local.minY(),
                                        local.minZ()), new BlockPosition(local.maxX(),
                                        local.maxY(), local.maxZ()));
                        return box(CoordinateTransform.transformAround(localBounds,
                                sourceOrigin, worldOrigin, transform));
                    }).toList();
            // Replaces the local reference with the map returned by withBoxes, so the marker's own
            // settings map is not reassigned.
            settings = TerrainClearanceMetadata.withBoxes(settings, transformed);
        }
        return new WorldMissionMarker(marker.markerId(), marker.markerType(),
                world(dimension, point(marker.position(), sourceOrigin,
                        worldOrigin, transform)),
                CoordinateTransform.transform(marker.facing(), transform).name(),
                settings);
    }

    /**
     * All comparisons are inclusive, so a clearance box touching the property edge on any face is
     * accepted.
     */
    private static void requireContained(Geometry.Bounds property, BlockBox clearance) {
        if (clearance.minX() < property.min().x()
                || clearance.maxX() > property.max().x()
                || clearance.minY() < property.min().y()
                || clearance.maxY() > property.max().y()
                || clearance.minZ() < property.min().z()
                || clearance.maxZ() > property.max().z())
            throw new IllegalArgumentException("terrain clearance leaves building property bounds");
    }

    /**
     * The local box is in sixteenths of a block relative to the anchor block. All eight corners
     * are transformed and the minimum and maximum are taken again, because rotating or mirroring
     * can swap which corner is smallest. The result is then offset by the anchor block times 16,
     * so anchor (2, 5, 3) adds (32, 80, 48). Any int overflow throws ArithmeticException.
     */
    public static WorldInteractionBox transformInteractionBox(
            BlockPosition worldAnchor, LootInteractionBox local,
            AssetTransform transform) {
        int[] xs = {local.minXSixteenths(), local.maxXSixteenths()};
        int[] ys = {local.minYSixteenths(), local.maxYSixteenths()};
        int[] zs = {local.minZSixteenths(), local.maxZSixteenths()};
        int minX = Integer.MAX_VALUE; int minY = Integer.MAX_VALUE; int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE; int maxY = Integer.MIN_VALUE; int maxZ = Integer.MIN_VALUE;
        for (int x : xs) for (int y : ys) for (int z : zs) {
            BlockPosition corner = transformSixteenths(x, y, z, transform);
            minX = Math.min(minX, corner.x()); minY = Math.min(minY, corner.y()); minZ = Math.min(minZ, corner.z());
            maxX = Math.max(maxX, corner.x()); maxY = Math.max(maxY, corner.y()); maxZ = Math.max(maxZ, corner.z());
        }
        // Converts the anchor's block coordinates to sixteenths so they can be added to the corner
        // offsets.
        int baseX = Math.multiplyExact(worldAnchor.x(), 16);
        int baseY = Math.multiplyExact(worldAnchor.y(), 16);
        int baseZ = Math.multiplyExact(worldAnchor.z(), 16);
        return new WorldInteractionBox(Math.addExact(baseX, minX), Math.addExact(baseY, minY),
                Math.addExact(baseZ, minZ), Math.addExact(baseX, maxX),
                Math.addExact(baseY, maxY), Math.addExact(baseZ, maxZ));
    }

    /**
     * Rotates about the block centre, which lies at 8 sixteenths on x and z. Mirroring negates x
     * before rotating, and y is unchanged. Example: x 0, z 4 under EAST centres to (-8, -4),
     * rotates to (4, -8) and shifts back to (12, 0).
     */
    private static BlockPosition transformSixteenths(int x, int y, int z, AssetTransform transform) {
        int centeredX = Math.subtractExact(x, 8), centeredZ = Math.subtractExact(z, 8);
        if (transform.mirror()) centeredX = Math.negateExact(centeredX);
        int transformedX, transformedZ;
        switch (transform.rotation()) {
            case NORTH -> { transformedX = centeredX; transformedZ = centeredZ; }
            case EAST -> { transformedX = Math.negateExact(centeredZ); transformedZ = centeredX; }
            case SOUTH -> { transformedX = Math.negateExact(centeredX); transformedZ = Math.negateExact(centeredZ); }
            case WEST -> { transformedX = centeredZ; transformedZ = Math.negateExact(centeredX); }
            // Without this branch, transformedX and transformedZ would not be definitely assigned.
            // It also fails fast for any rotation constant other than these four.
            default -> throw new IllegalStateException("unhandled rotation");
        }
        return new BlockPosition(Math.addExact(transformedX, 8), y, Math.addExact(transformedZ, 8));
    }

    private static String canonical(String assetId) {
        return AssetIds.parse(assetId).canonical();
    }

    /**
     * Maps one local block position to world space around the definition origin, with the same
     * transform used for every element.
     */
    private static BlockPosition point(
            BlockPosition localPosition, BlockPosition sourceOrigin,
            BlockPosition worldOrigin, AssetTransform transform) {
        return CoordinateTransform.transformAround(
                localPosition, sourceOrigin, worldOrigin, transform);
    }

    /**
     * Attaches the dimension name to a plain block position.
     */
    private static WorldPoint world(String dimension, BlockPosition position) {
        return new WorldPoint(dimension, position.x(), position.y(), position.z());
    }

    /**
     * Copies the corners as given without reordering, so min and max keep whatever order the
     * Bounds holds.
     */
    private static BlockBox box(Geometry.Bounds bounds) {
        return new BlockBox(bounds.min().x(), bounds.min().y(), bounds.min().z(),
                bounds.max().x(), bounds.max().y(), bounds.max().z());
    }

    /**
     * Matches trader_area case-insensitively. No marker gives null, and more than one throws. The
     * box comes from six integer settings in local coordinates and is then transformed to world
     * space. roomId defaults to an empty string when absent.
     */
    private static WorldTraderArea traderArea(
            BuildingDefinition definition, String dimension,
            BlockPosition sourceOrigin, BlockPosition worldOrigin,
            AssetTransform transform) {
        List<GenericMarker> markers = definition.missionMarkers().stream()
                .filter(marker -> "trader_area".equalsIgnoreCase(marker.markerType()))
                .toList();
        if (markers.size() > 1)
            throw new IllegalStateException(
                    definition.assetId() + " has more than one trader area");
        if (markers.isEmpty()) return null;
        GenericMarker marker = markers.getFirst();
        Map<String, String> settings = marker.settings();
        try {
            Geometry.Bounds local = new Geometry.Bounds(
                    new BlockPosition(integer(settings, "minX"),
                            integer(settings, "minY"), integer(settings, "minZ")),
                    new BlockPosition(integer(settings, "maxX"),
                            integer(settings, "maxY"), integer(settings, "maxZ")));
            Geometry.Bounds transformed = CoordinateTransform.transformAround(
                    local, sourceOrigin, worldOrigin, transform);
            return new WorldTraderArea(marker.markerId(), dimension,
                    box(transformed), settings.getOrDefault("roomId", ""));
        } catch (IllegalArgumentException exception) {
            throw new IllegalStateException(
                    definition.assetId() + " has an invalid trader area", exception);
        }
    }

    /**
     * Reads one required integer setting. An absent key throws with the key name, and
     * Integer.parseInt rejects surrounding whitespace and decimals, such as " 5" or "5.0".
     */
    private static int integer(Map<String, String> settings, String key) {
        String value = settings.get(key);
        if (value == null) {
            throw new IllegalArgumentException("missing " + key);
        }
        return Integer.parseInt(value);
    }
}
