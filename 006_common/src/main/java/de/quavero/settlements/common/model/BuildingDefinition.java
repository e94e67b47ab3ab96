/*
 * Immutable description of a building asset. Every constructor funnels into the compact canonical
 * constructor, which rewrites its arguments before the fields are assigned. It fills defaults,
 * passes collections through the ModelSupport helpers, sorts loot nodes and road frontages into a
 * fixed order, and derives a city group and, for old schemas, a catalog policy from the category.
 * The shorter constructors accept the argument lists of earlier shapes and pass null or empty
 * values for the fields those shapes lack. Those gaps are then filled by the same normalization,
 * so no construction path skips it.
 */
package de.quavero.settlements.common.model;

import de.quavero.settlements.common.model.BuildingElements.EntranceAnchor;
import de.quavero.settlements.common.model.BuildingElements.FetchCandidate;
import de.quavero.settlements.common.model.BuildingElements.FinalLootAnchor;
import de.quavero.settlements.common.model.BuildingElements.Foundation;
import de.quavero.settlements.common.model.BuildingElements.GenericMarker;
import de.quavero.settlements.common.model.BuildingElements.RallyAnchor;
import de.quavero.settlements.common.model.BuildingElements.ResetExclusion;
import de.quavero.settlements.common.model.BuildingElements.RoadFrontage;
import de.quavero.settlements.common.model.BuildingElements.Room;
import de.quavero.settlements.common.model.BuildingElements.SleeperAnchor;
import de.quavero.settlements.common.model.BuildingElements.TraderAnchor;
import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.Geometry.Bounds;
import de.quavero.settlements.common.model.Geometry.QuarterRotation;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Record component order is the canonical constructor's parameter order, which every delegating
 * constructor below must match position by position; as an AssetDefinition its id is the
 * normalized buildingId.
 */
public record BuildingDefinition(
        int schemaVersion,
        String buildingId,
        String displayName,
        BuildingCategory category,
        int questTierMin,
        int questTierMax,
        double weight,
        int maxPerSettlement,
        Set<SettlementSize> allowedSettlementTypes,
        Set<QuarterRotation> allowedRotations,
        boolean allowMirror,
        Bounds bounds,
        Bounds propertyBounds,
        Bounds missionBounds,
        BlockPosition origin,
        int groundLevel,
        RoadFrontage roadFrontage,
        List<RoadFrontage> roadFrontages,
        List<EntranceAnchor> entrances,
        List<RallyAnchor> rallyAnchors,
        List<SleeperAnchor> sleeperAnchors,
        List<Room> rooms,
        List<FetchCandidate> fetchCandidates,
        List<TraderAnchor> traderAnchors,
        List<FinalLootAnchor> finalLootAnchors,
        List<LootNodeDefinition> lootNodes,
        Foundation foundation,
        List<ResetExclusion> resetExclusions,
        Map<String, String> localizedNames,
        Map<String, String> localizedDescriptions,
        List<String> missionCapabilities,
        List<GenericMarker> missionMarkers,
        List<String> dependencyMods,
        List<StructurePart> structureParts,
        ValidationStatus validationStatus,
        PoiTier missionTier,
        String cityGroup,
        BasementScan basementScan,
        LootScan lootScan,
        BuildingCatalogPolicy catalogPolicy,
        String contentHash
) implements AssetDefinition {
    // Reassigning parameters here changes what the record stores, so each accessor returns the
    // normalized value rather than the raw argument.
    public BuildingDefinition {
        buildingId = ModelSupport.text(buildingId);
        displayName = ModelSupport.text(displayName);
        allowedSettlementTypes = ModelSupport.enumSet(allowedSettlementTypes, SettlementSize.class);
        allowedRotations = ModelSupport.enumSet(allowedRotations, QuarterRotation.class);
        // roadFrontages must be computed before roadFrontage is overwritten, because
        // canonicalRoadFrontages needs the caller's primary to check consistency; afterwards the
        // primary is always the first canonical entry, e.g. a list with ids "b" and "a" and no
        // primary yields roadFrontage "a".
        roadFrontages = canonicalRoadFrontages(roadFrontage, roadFrontages);
        roadFrontage = roadFrontages.isEmpty() ? null : roadFrontages.get(0);
        entrances = ModelSupport.list(entrances);
        rallyAnchors = ModelSupport.list(rallyAnchors);
        sleeperAnchors = ModelSupport.list(sleeperAnchors);
        rooms = ModelSupport.list(rooms);
        fetchCandidates = ModelSupport.list(fetchCandidates);
        traderAnchors = ModelSupport.list(traderAnchors);
        finalLootAnchors = ModelSupport.list(finalLootAnchors);
        // Null becomes an empty list; otherwise nodes are ordered by localNodeId so two
        // definitions with the same nodes in a different input order store the same list, and a
        // null id among two or more nodes fails with a NullPointerException from the comparator.
        lootNodes = lootNodes == null ? List.of() : lootNodes.stream()
                .sorted(java.util.Comparator.comparing(LootNodeDefinition::localNodeId))
                .toList();
        resetExclusions = ModelSupport.list(resetExclusions);
        localizedNames = ModelSupport.sortedMap(localizedNames);
        localizedDescriptions = ModelSupport.sortedMap(localizedDescriptions);
        missionCapabilities = ModelSupport.sortedStrings(missionCapabilities);
        missionMarkers = ModelSupport.list(missionMarkers);
        dependencyMods = ModelSupport.sortedStrings(dependencyMods);
        structureParts = ModelSupport.list(structureParts);
        // A missing validation status is stored as UNKNOWN, so the field is never null afterwards.
        validationStatus = validationStatus == null ? ValidationStatus.UNKNOWN : validationStatus;
        // Traders never carry a mission tier, even when one is passed in; every other category,
        // including a null category, defaults to TIER_1.
        missionTier = category == BuildingCategory.TRADER
                ? null
                : missionTier == null ? PoiTier.TIER_1 : missionTier;
        // City group is resolved before the catalog policy because the legacy projection reads the
        // normalized group together with the already normalized settlement types.
        cityGroup = normalizeCityGroup(cityGroup, category);
        // An explicit policy always wins; without one, schema versions below 6 get a policy
        // projected from category, city group and settlement types, while version 6 and later keep
        // null, e.g. schemaVersion 5 with null policy gets a projection but schemaVersion 6 does
        // not.
        catalogPolicy = catalogPolicy != null ? catalogPolicy
                : schemaVersion < 6 ? BuildingCatalogPolicy.legacyProjection(category, cityGroup, allowedSettlementTypes)
                : null;
        // Lowercasing with Locale.ROOT keeps the hash text independent of the default locale, so
        // case differences in the supplied hash do not make equal content compare unequal.
        contentHash = ModelSupport.text(contentHash).toLowerCase(Locale.ROOT);
        // Weight is validated last, after all other arguments have been normalized, through
        // ModelSupport.requireFinite with the field name as label.
        ModelSupport.requireFinite(weight, "weight");
    }

    // Variant without a catalog policy: passing null lets the compact constructor decide between a
    // legacy projection and null from schemaVersion.
    public BuildingDefinition(int schemaVersion, String buildingId, String displayName,
            BuildingCategory category, int questTierMin, int questTierMax, double weight,
            int maxPerSettlement, Set<SettlementSize> allowedSettlementTypes,
            Set<QuarterRotation> allowedRotations, boolean allowMirror, Bounds bounds,
            Bounds propertyBounds, Bounds missionBounds, BlockPosition origin, int groundLevel,
            RoadFrontage roadFrontage, List<RoadFrontage> roadFrontages, List<EntranceAnchor> entrances,
            List<RallyAnchor> rallyAnchors, List<SleeperAnchor> sleeperAnchors,
            List<Room> rooms, List<FetchCandidate> fetchCandidates, List<TraderAnchor> traderAnchors,
            List<FinalLootAnchor> finalLootAnchors, List<LootNodeDefinition> lootNodes,
            Foundation foundation, List<ResetExclusion> resetExclusions,
            Map<String, String> localizedNames, Map<String, String> localizedDescriptions,
            List<String> missionCapabilities, List<GenericMarker> missionMarkers,
            List<String> dependencyMods, List<StructurePart> structureParts,
            ValidationStatus validationStatus, PoiTier missionTier, String cityGroup,
            BasementScan basementScan, LootScan lootScan, String contentHash) {
        // Argument order must stay aligned with the record components, since many neighbouring
        // parameters share types and a swap would compile silently.
        this(schemaVersion, buildingId, displayName, category, questTierMin, questTierMax, weight,
                maxPerSettlement, allowedSettlementTypes, allowedRotations, allowMirror, bounds,
                propertyBounds, missionBounds, origin, groundLevel, roadFrontage, roadFrontages,
                entrances, rallyAnchors, sleeperAnchors, rooms, fetchCandidates, traderAnchors,
                finalLootAnchors, lootNodes, foundation, resetExclusions, localizedNames,
                localizedDescriptions, missionCapabilities, missionMarkers, dependencyMods,
                structureParts, validationStatus, missionTier, cityGroup, basementScan, lootScan,
                null, contentHash);
    }

    // Variant with only a single road frontage: it is wrapped as a one-element list, or an empty
    // list when null, so canonicalRoadFrontages sees a primary that is trivially its own first
    // entry and the consistency check cannot fail.
    public BuildingDefinition(int schemaVersion, String buildingId, String displayName,
            BuildingCategory category, int questTierMin, int questTierMax, double weight,
            int maxPerSettlement, Set<SettlementSize> allowedSettlementTypes,
            Set<QuarterRotation> allowedRotations, boolean allowMirror, Bounds bounds,
            Bounds propertyBounds, Bounds missionBounds, BlockPosition origin, int groundLevel,
            RoadFrontage roadFrontage, List<EntranceAnchor> entrances, List<RallyAnchor> rallyAnchors,
            List<SleeperAnchor> sleeperAnchors, List<Room> rooms, List<FetchCandidate> fetchCandidates,
            List<TraderAnchor> traderAnchors, List<FinalLootAnchor> finalLootAnchors,
            List<LootNodeDefinition> lootNodes, Foundation foundation,
            List<ResetExclusion> resetExclusions, Map<String, String> localizedNames,
            Map<String, String> localizedDescriptions, List<String> missionCapabilities,
            List<GenericMarker> missionMarkers, List<String> dependencyMods,
            List<StructurePart> structureParts, ValidationStatus validationStatus,
            PoiTier missionTier, String cityGroup, BasementScan basementScan, LootScan lootScan,
            String contentHash) {
        this(schemaVersion, buildingId, displayName, category, questTierMin, questTierMax, weight,
                maxPerSettlement, allowedSettlementTypes, allowedRotations, allowMirror, bounds,
                propertyBounds, missionBounds, origin, groundLevel, roadFrontage,
                roadFrontage == null ? List.of() : List.of(roadFrontage), entrances, rallyAnchors,
                sleeperAnchors, rooms, fetchCandidates, traderAnchors, finalLootAnchors, lootNodes,
                foundation, resetExclusions, localizedNames, localizedDescriptions,
                missionCapabilities, missionMarkers, dependencyMods, structureParts,
                validationStatus, missionTier, cityGroup, basementScan, lootScan, null, contentHash);
    }

    // Variant without city group, basement scan and loot scan: the null city group is later
    // derived from the category, and both scans stay null.
    public BuildingDefinition(int schemaVersion, String buildingId, String displayName,
            BuildingCategory category, int questTierMin, int questTierMax, double weight,
            int maxPerSettlement, Set<SettlementSize> allowedSettlementTypes,
            Set<QuarterRotation> allowedRotations, boolean allowMirror, Bounds bounds,
            Bounds propertyBounds, Bounds missionBounds, BlockPosition origin, int groundLevel,
            RoadFrontage roadFrontage, List<EntranceAnchor> entrances, List<RallyAnchor> rallyAnchors,
            List<SleeperAnchor> sleeperAnchors, List<Room> rooms, List<FetchCandidate> fetchCandidates,
            List<TraderAnchor> traderAnchors, List<FinalLootAnchor> finalLootAnchors,
            List<LootNodeDefinition> lootNodes, Foundation foundation,
            List<ResetExclusion> resetExclusions, Map<String, String> localizedNames,
            Map<String, String> localizedDescriptions, List<String> missionCapabilities,
            List<GenericMarker> missionMarkers, List<String> dependencyMods,
            List<StructurePart> structureParts, ValidationStatus validationStatus,
            PoiTier missionTier, String contentHash) {
        this(schemaVersion, buildingId, displayName, category, questTierMin, questTierMax, weight,
                maxPerSettlement, allowedSettlementTypes, allowedRotations, allowMirror, bounds,
                propertyBounds, missionBounds, origin, groundLevel, roadFrontage, entrances,
                rallyAnchors, sleeperAnchors, rooms, fetchCandidates, traderAnchors,
                finalLootAnchors, lootNodes, foundation, resetExclusions, localizedNames,
                localizedDescriptions, missionCapabilities, missionMarkers, dependencyMods,
                structureParts, validationStatus, missionTier, null, null, null, contentHash);
    }

    // Variant that also lacks a mission tier: null becomes TIER_1 for non-trader categories and
    // stays null for traders.
    public BuildingDefinition(int schemaVersion, String buildingId, String displayName,
            BuildingCategory category, int questTierMin, int questTierMax, double weight,
            int maxPerSettlement, Set<SettlementSize> allowedSettlementTypes,
            Set<QuarterRotation> allowedRotations, boolean allowMirror, Bounds bounds,
            Bounds propertyBounds, Bounds missionBounds, BlockPosition origin, int groundLevel,
            RoadFrontage roadFrontage, List<EntranceAnchor> entrances, List<RallyAnchor> rallyAnchors,
            List<SleeperAnchor> sleeperAnchors, List<Room> rooms, List<FetchCandidate> fetchCandidates,
            List<TraderAnchor> traderAnchors, List<FinalLootAnchor> finalLootAnchors,
            List<LootNodeDefinition> lootNodes, Foundation foundation,
            List<ResetExclusion> resetExclusions, Map<String, String> localizedNames,
            Map<String, String> localizedDescriptions, List<String> missionCapabilities,
            List<GenericMarker> missionMarkers, List<String> dependencyMods,
            List<StructurePart> structureParts, ValidationStatus validationStatus,
            String contentHash) {
        this(schemaVersion, buildingId, displayName, category, questTierMin, questTierMax, weight,
                maxPerSettlement, allowedSettlementTypes, allowedRotations, allowMirror, bounds,
                propertyBounds, missionBounds, origin, groundLevel, roadFrontage, entrances,
                rallyAnchors, sleeperAnchors, rooms, fetchCandidates, traderAnchors,
                finalLootAnchors, lootNodes, foundation, resetExclusions, localizedNames,
                localizedDescriptions, missionCapabilities, missionMarkers, dependencyMods,
                structureParts, validationStatus, null, null, null, null, contentHash);
    }

    // Variant without loot nodes: an empty list is passed explicitly, and it then delegates
    // through the single-frontage chain like the others.
    public BuildingDefinition(int schemaVersion, String buildingId, String displayName,
            BuildingCategory category, int questTierMin, int questTierMax, double weight,
            int maxPerSettlement, Set<SettlementSize> allowedSettlementTypes,
            Set<QuarterRotation> allowedRotations, boolean allowMirror, Bounds bounds,
            Bounds propertyBounds, Bounds missionBounds, BlockPosition origin, int groundLevel,
            RoadFrontage roadFrontage, List<EntranceAnchor> entrances, List<RallyAnchor> rallyAnchors,
            List<SleeperAnchor> sleeperAnchors, List<Room> rooms, List<FetchCandidate> fetchCandidates,
            List<TraderAnchor> traderAnchors, List<FinalLootAnchor> finalLootAnchors,
            Foundation foundation, List<ResetExclusion> resetExclusions,
            Map<String, String> localizedNames, Map<String, String> localizedDescriptions,
            List<String> missionCapabilities, List<GenericMarker> missionMarkers,
            List<String> dependencyMods, List<StructurePart> structureParts,
            ValidationStatus validationStatus, String contentHash) {
        this(schemaVersion, buildingId, displayName, category, questTierMin, questTierMax, weight,
                maxPerSettlement, allowedSettlementTypes, allowedRotations, allowMirror, bounds,
                propertyBounds, missionBounds, origin, groundLevel, roadFrontage, entrances,
                rallyAnchors, sleeperAnchors, rooms, fetchCandidates, traderAnchors,
                finalLootAnchors, List.of(), foundation, resetExclusions, localizedNames,
                localizedDescriptions, missionCapabilities, missionMarkers, dependencyMods,
                structureParts, validationStatus, null, null, null, null, contentHash);
    }

    // Trims and lowercases the group with Locale.ROOT; a blank or null value falls back to a
    // category default, e.g. "  Market " becomes "market", while an empty value with category
    // RESIDENTIAL_LARGE becomes "residential".
    private static String normalizeCityGroup(String value, BuildingCategory category) {
        String normalized = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
        if (normalized.isEmpty()) {
            // Without a category no default can be derived, so the shared fallback "general" is
            // used.
            if (category == null) return "general";
            return switch (category) {
                case TRADER -> "trader";
                case WAREHOUSE -> "warehouse";
                case LANDMARK -> "landmark";
                case RESIDENTIAL_SMALL, RESIDENTIAL_LARGE -> "residential";
                // Any category not listed above uses its enum constant name lowercased as its
                // group.
                default -> category.name().toLowerCase(java.util.Locale.ROOT);
            };
        }
        // Accepts 1 to 64 characters: a lowercase letter or digit first, then lowercase letters,
        // digits, underscore, dot or hyphen; "old town" fails because of the space, and the
        // message quotes the untrimmed input.
        if (!normalized.matches("[a-z0-9][a-z0-9_.-]{0,63}")) {
            throw new IllegalArgumentException("invalid city_group: " + value);
        }
        return normalized;
    }

    // Builds the stored frontage list: a non-empty list takes precedence over the primary, the
    // result is sorted into a fixed order, ids are validated and deduplicated, and a primary given
    // alongside a list must match the sorted head.
    private static List<RoadFrontage> canonicalRoadFrontages(RoadFrontage primary,
            List<RoadFrontage> frontages) {
        // The primary alone is used only when the list is null or empty; otherwise the list is
        // copied with List.copyOf.
        List<RoadFrontage> source = frontages == null || frontages.isEmpty()
                ? primary == null ? List.of() : List.of(primary)
                : List.copyOf(frontages);
        // Null elements fail with "road frontage"; sorting by connectorId, then position x, y, z,
        // then side name gives a total order, so input order never affects the result.
        List<RoadFrontage> ordered = source.stream()
                .map(item -> Objects.requireNonNull(item, "road frontage"))
                .sorted(java.util.Comparator.comparing(RoadFrontage::connectorId)
                        .thenComparingInt(item -> item.position().x())
                        .thenComparingInt(item -> item.position().y())
                        .thenComparingInt(item -> item.position().z())
                        .thenComparing(item -> item.side().name()))
                .toList();
        // Ids are checked after sorting, so an invalid or duplicate id is reported for the first
        // offending frontage in canonical order, e.g. two frontages with id "north" fail on the
        // second one.
        java.util.HashSet<String> ids = new java.util.HashSet<>();
        for (RoadFrontage frontage : ordered) {
            if (!frontage.connectorId().matches("[a-z0-9][a-z0-9_.-]{0,63}")) {
                throw new IllegalArgumentException("invalid road frontage id: "
                        + frontage.connectorId());
            }
            if (!ids.add(frontage.connectorId())) {
                throw new IllegalArgumentException("duplicate road frontage id: "
                        + frontage.connectorId());
            }
        }
        // The primary must equal the canonical head only when the caller supplied both a primary
        // and a non-empty list, e.g. primary "b" with list ids "a" and "b" fails because "a" sorts
        // first; when the list was empty the primary is the source itself.
        if (primary != null && !ordered.isEmpty() && !ordered.getFirst().equals(primary)
                && frontages != null && !frontages.isEmpty()) {
            throw new IllegalArgumentException("road_frontage must equal canonical road_frontages[0]");
        }
        return ordered;
    }

    // Asset identity is the normalized buildingId.
    @Override
    public String assetId() { return buildingId; }

    // Every instance reports the BUILDING asset type, regardless of category.
    @Override
    public AssetType assetType() { return AssetType.BUILDING; }
}
