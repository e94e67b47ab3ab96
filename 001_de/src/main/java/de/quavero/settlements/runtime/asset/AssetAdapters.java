/*
 * Converts authored building and road definitions into runtime assets, canonicalizing ids, turning
 * double weights into bounded integers and mapping structure parts to template ids. For buildings
 * it also turns road frontages into connectors and strictly validates property_edge_span mission
 * markers, throwing IllegalArgumentException that names the asset on any deviation. building and
 * road are the entry points; templateId is also reachable in the package. All methods are static
 * and share no state.
 */
package de.quavero.settlements.runtime.asset;

import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.BuildingElements;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.util.AssetIds;
import de.quavero.settlements.runtime.planner.BuildingRoadConnector;
import de.quavero.settlements.runtime.planner.CardinalDirection;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Builds runtime assets from authored building and road definitions. */
final class AssetAdapters {

    private AssetAdapters() {
    }

    /**
     * Footprint width and depth come from the property bounds, not from the structure bounds.
     */
    static RuntimeBuildingAsset building(BuildingDefinition definition) {
        Geometry.Dimensions dimensions = definition.propertyBounds().dimensions();
        List<BuildingRoadConnector> roadConnectors = roadConnectors(definition);
        // With no authored frontage, the primary connector is a legacy placeholder with an empty
        // id facing north; the full connector list then stays empty.
        BuildingRoadConnector primaryRoadConnector = roadConnectors.isEmpty()
                ? BuildingRoadConnector.legacy("", CardinalDirection.NORTH, definition.allowedRotations(), 0)
                : roadConnectors.getFirst();
        // maxPerSettlement of zero or less becomes 1. The mission flag is set when any capability
        // other than trader_hub (case-insensitive) exists, so a building listing only trader_hub
        // is no mission site.
        return new RuntimeBuildingAsset(
                AssetIds.parse(definition.buildingId()).canonical(),
                definition.category(),
                scaledWeight(definition.weight()),
                definition.maxPerSettlement() <= 0 ? 1 : definition.maxPerSettlement(),
                definition.allowedSettlementTypes(),
                definition.allowedRotations(),
                definition.allowMirror(),
                dimensions.width(),
                dimensions.depth(),
                definition.propertyBounds(),
                definition.bounds(),
                definition.missionBounds(),
                definition.origin(),
                definition.groundLevel(),
                primaryRoadConnector,
                !definition.rallyAnchors().isEmpty(),
                !definition.traderAnchors().isEmpty(),
                definition.missionCapabilities().stream().anyMatch(capability -> !"trader_hub".equalsIgnoreCase(capability)),
                parts(definition.assetId(), "building", definition.structureParts()),
                definition.cityGroup(),
                roadConnectors,
                propertyEdgeSpans(definition),
                definition.catalogPolicy());
    }

    /**
     * Collects the exact property_edge_span markers in authoring order, checks each marker's id,
     * settings, side, facing, coordinates and position, then requires the list to already be in
     * canonical order.
     */
    private static List<PropertyEdgeSpan> propertyEdgeSpans(BuildingDefinition definition) {
        List<BuildingElements.GenericMarker> markers = new ArrayList<>();
        for (BuildingElements.GenericMarker marker : definition.missionMarkers()) {
            String rawType = marker.markerType();
            String normalizedType = rawType.trim().toLowerCase(java.util.Locale.ROOT);
            // Near misses are rejected instead of skipped: " Property_Edge_Span" or
            // "property_edge_span_v2" normalize to the prefix but are not the exact type, so they
            // throw.
            if (normalizedType.startsWith("property_edge_span") && !"property_edge_span".equals(rawType)) {
                throw invalidEdgeMarker(definition, "unsupported marker type " + rawType);
            }
            if ("property_edge_span".equals(rawType)) {
                markers.add(marker);
            }
        }
        List<PropertyEdgeSpan> result = new ArrayList<>(markers.size());
        // The settings key set must match exactly, with no missing or extra keys.
        Set<String> expectedKeys = Set.of("encoding", "end", "inset", "side", "start");
        for (int index = 0; index < markers.size(); index++) {
            BuildingElements.GenericMarker marker = markers.get(index);
            // Ids must be dense from 001 in list order: markers 001 then 003 fail at the second,
            // which expects property_edge_span_002.
            String expectedId = "property_edge_span_" + String.format(java.util.Locale.ROOT, "%03d", index + 1);
            if (!expectedId.equals(marker.markerId())) {
                throw invalidEdgeMarker(definition, "marker IDs must be dense and canonical; expected " + expectedId);
            }
            Map<String, String> settings = marker.settings();
            if (!settings.keySet().equals(expectedKeys)
                    || !"edge-offset-v1".equals(settings.get("encoding"))) {
                throw invalidEdgeMarker(definition, marker.markerId() + " has unsupported settings or encoding");
            }
            String sideText = settings.get("side");
            final CardinalDirection side;
            try {
                // Only the exact uppercase enum name passes; "north" is refused before valueOf,
                // and an unknown uppercase name makes valueOf throw. Both land in the catch.
                if (sideText == null || !sideText.equals(sideText.toUpperCase(java.util.Locale.ROOT))) {
                    throw new IllegalArgumentException("side is not canonical uppercase");
                }
                side = CardinalDirection.valueOf(sideText);
            } catch (IllegalArgumentException exception) {
                throw invalidEdgeMarker(definition, marker.markerId() + " has invalid side", exception);
            }
            // Facing is compared by enum name because it is a different enum type from
            // CardinalDirection.
            if (!marker.facing().name().equals(side.name())) {
                throw invalidEdgeMarker(definition, marker.markerId() + " facing does not match its side");
            }
            PropertyEdgeSpan span;
            // NumberFormatException from canonicalInteger is an IllegalArgumentException, so parse
            // errors and bound violations are both reported as invalid coordinates.
            try {
                span = new PropertyEdgeSpan(side,
                        canonicalInteger(settings, "start"),
                        canonicalInteger(settings, "end"),
                        canonicalInteger(settings, "inset"));
                span.validateAgainst(definition.propertyBounds());
            } catch (IllegalArgumentException exception) {
                throw invalidEdgeMarker(definition, marker.markerId() + " has invalid coordinates", exception);
            }
            // The marker must sit exactly where the span's start lies, as computed from side,
            // start and inset at ground level.
            if (!marker.position().equals(span.startPosition(definition.propertyBounds(), definition.groundLevel()))) {
                throw invalidEdgeMarker(definition, marker.markerId() + " position does not match side/start/inset");
            }
            result.add(span);
        }
        // Spans are never reordered here: if the authored order differs from CANONICAL_ORDER the
        // definition is refused, so the returned list equals the authored one.
        List<PropertyEdgeSpan> canonical = result.stream().sorted(PropertyEdgeSpan.CANONICAL_ORDER).toList();
        if (!result.equals(canonical)) {
            throw invalidEdgeMarker(definition, "property edge spans are not in canonical order");
        }
        return canonical;
    }

    /**
     * Rejects forms that parse but do not round-trip: "007" and "+7" become "7", "-0" becomes "0",
     * and all three fail; "7" passes. Values beyond int range throw from parseInt.
     */
    private static int canonicalInteger(Map<String, String> settings, String key) {
        String raw = settings.get(key);
        if (raw == null) {
            throw new IllegalArgumentException("missing " + key);
        }
        int value = Integer.parseInt(raw);
        if (!Integer.toString(value).equals(raw)) {
            throw new IllegalArgumentException(key + " is not a canonical integer");
        }
        return value;
    }

    /**
     * Both overloads prefix the message with the raw asset id; the second keeps the underlying
     * cause.
     */
    private static IllegalArgumentException invalidEdgeMarker(
            BuildingDefinition definition, String detail) {
        return new IllegalArgumentException(
                definition.assetId() + " property edge authority is invalid: " + detail);
    }

    private static IllegalArgumentException invalidEdgeMarker(
            BuildingDefinition definition, String detail, IllegalArgumentException cause) {
        return new IllegalArgumentException(
                definition.assetId() + " property edge authority is invalid: " + detail, cause);
    }

    /**
     * One connector per frontage in authored order; the side is converted by enum name, so a name
     * CardinalDirection lacks makes valueOf throw.
     */
    private static List<BuildingRoadConnector> roadConnectors(BuildingDefinition definition) {
        return definition.roadFrontages().stream()
                .map(frontage -> new BuildingRoadConnector(
                        frontage.connectorId(),
                        frontage.position(),
                        CardinalDirection.valueOf(frontage.side().name()),
                        frontage.roadSurfaceY(),
                        frontage.requiredLotWidth(),
                        frontage.distanceToRoadEdge(),
                        frontage.requiredRoadProfile(),
                        frontage.allowedRotations(),
                        frontage.connectorWidth(),
                        frontage.connectionCategory()))
                .toList();
    }

    /**
     * A side counts as a connector when its connector list is non-empty. A missing size range
     * defaults to OUTPOST through CITY.
     */
    static RuntimeRoadAsset road(RoadDefinition definition) {
        EnumSet<CardinalDirection> connectors = EnumSet.noneOf(CardinalDirection.class);
        if (!definition.connectorsNorth().isEmpty()) {
            connectors.add(CardinalDirection.NORTH);
        }
        if (!definition.connectorsEast().isEmpty()) {
            connectors.add(CardinalDirection.EAST);
        }
        if (!definition.connectorsSouth().isEmpty()) {
            connectors.add(CardinalDirection.SOUTH);
        }
        if (!definition.connectorsWest().isEmpty()) {
            connectors.add(CardinalDirection.WEST);
        }
        SettlementSize minimum = definition.minimumCitySize() == null
                ? SettlementSize.OUTPOST : definition.minimumCitySize();
        SettlementSize maximum = definition.maximumCitySize() == null
                ? SettlementSize.CITY : definition.maximumCitySize();
        return new RuntimeRoadAsset(
                AssetIds.parse(definition.roadId()).canonical(),
                definition.roadProfile(),
                connectors,
                definition.variantGroup(),
                scaledWeight(definition.weight()),
                minimum,
                maximum,
                definition.allowedRotations(),
                parts(definition.assetId(), "road", definition.structureParts()));
    }

    /**
     * Weight times 1000, rounded and clamped to 1..2097151: 0.25 gives 250, 0.0001 rounds to 0 and
     * becomes 1, 5000 gives 5000000 and is capped. Zero, negative, NaN and infinite weights throw.
     */
    private static int scaledWeight(double weight) {
        if (!Double.isFinite(weight) || weight <= 0.0D) {
            throw new IllegalArgumentException("asset weight must be finite and positive");
        }
        return (int) Math.max(1L,
                Math.min(2097151L, Math.round(weight * 1000.0D)));
    }

    /**
     * The asset id is canonicalized once and passed to templateId for every part. A part without
     * bounds is placed at offset 0, 0, 0; otherwise its bounds minimum is the offset.
     */
    private static List<TemplatePart> parts(
            String rawAssetId,
            String assetDirectory,
            List<StructurePart> source) {
        String canonicalAssetId = AssetIds.parse(rawAssetId).canonical();
        List<TemplatePart> result = new ArrayList<>();
        for (StructurePart part : source) {
            Geometry.BlockPosition offset = part.bounds() == null
                    ? new Geometry.BlockPosition(0, 0, 0) : part.bounds().min();
            result.add(new TemplatePart(
                    templateId(canonicalAssetId, assetDirectory, part),
                    offset.x(), offset.y(), offset.z()));
        }
        // Returned as an unmodifiable copy.
        return List.copyOf(result);
    }

    /**
     * Resolves in order: backslashes become slashes and a trailing .nbt is removed. A path that
     * already contains a colon is returned as is. A data pack path like
     * "x/data/foo/structure/a/b.nbt" gives "foo:a/b". Otherwise the last segment goes under
     * namespace:directory/assetpath/, e.g. asset "ns:tall_house", directory "building" and
     * "parts/roof.nbt" give "ns:building/tall_house/roof".
     */
    static String templateId(String rawAssetId, String assetDirectory, StructurePart part) {
        String bundlePath = part.bundlePath().replace('\\', '/');
        if (bundlePath.endsWith(".nbt")) {
            bundlePath = bundlePath.substring(0, bundlePath.length() - 4);
        }
        if (bundlePath.contains(":")) {
            return bundlePath;
        }
        AssetIds.ParsedAssetId asset = AssetIds.parse(rawAssetId);
        int dataIndex = bundlePath.indexOf("data/");
        int structureIndex = bundlePath.indexOf("/structure/");
        // Requires at least one character between "data/" and "/structure/"; "data//structure/x"
        // has its "/structure/" at index 4, not past 5, so it falls through.
        if (dataIndex >= 0 && structureIndex > dataIndex + 5) {
            String namespace = bundlePath.substring(dataIndex + 5, structureIndex);
            return namespace + ":"
                    + bundlePath.substring(structureIndex + "/structure/".length());
        }
        // Without any slash, lastIndexOf gives -1 and the whole path is the leaf. The leaf is
        // blank only for an empty path or one ending in a slash, and then the part index names it.
        String leaf = bundlePath.substring(bundlePath.lastIndexOf('/') + 1);
        if (leaf.isBlank()) {
            leaf = "part_" + part.index();
        }
        // Lowercased with the root locale so the result does not depend on the server's default
        // locale.
        String assetPath = asset.path().toLowerCase(java.util.Locale.ROOT);
        return asset.namespace() + ":"
                + assetDirectory + "/" + assetPath + "/" + leaf;
    }
}
