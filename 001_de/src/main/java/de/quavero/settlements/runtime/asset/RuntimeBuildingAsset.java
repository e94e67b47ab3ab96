package de.quavero.settlements.runtime.asset;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingCatalogPolicy;
import de.quavero.settlements.common.model.BuildingCategory;
import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.Geometry.Bounds;
import de.quavero.settlements.common.model.Geometry.QuarterRotation;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.planner.BuildingRoadConnector;
import de.quavero.settlements.runtime.planner.CardinalDirection;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable placement description of one building. The compact constructor fills every optional
 * component, so accessors never return null and never return caller-owned sets or lists.
 */
public record RuntimeBuildingAsset(
        String id,
        BuildingCategory category,
        int weight,
        int maxPerSettlement,
        Set<SettlementSize> allowedSettlementSizes,
        Set<QuarterRotation> allowedRotations,
        boolean allowMirror,
        int widthBlocks,
        int depthBlocks,
        Bounds propertyBounds,
        Bounds modelBounds,
        Bounds missionBounds,
        BlockPosition origin,
        int groundLevel,
        BuildingRoadConnector roadConnector,
        boolean hasRallyAnchor,
        boolean hasTraderAnchor,
        boolean missionCapable,
        List<TemplatePart> structureParts,
        String cityGroup,
        List<BuildingRoadConnector> roadConnectors,
        List<PropertyEdgeSpan> propertyEdgeSpans,
        BuildingCatalogPolicy catalogPolicy
) {
    /**
     * Builds one immutable runtime building without reading a template.
     *
     * @param id
     *            stable non-empty asset identifier
     * @param category
     *            non-null placement category
     * @param weight
     *            positive placement weight
     * @param maxPerSettlement
     *            positive settlement quota
     * @param allowedSettlementSizes
     *            optional size policy; empty means all sizes
     * @param allowedRotations
     *            optional rotation policy; empty means north
     * @param allowMirror
     *            whether mirroring is permitted
     * @param widthBlocks
     *            positive property width
     * @param depthBlocks
     *            positive property depth
     * @param propertyBounds
     *            non-null local property bounds
     * @param modelBounds
     *            optional local model bounds; null uses the property bounds
     * @param missionBounds
     *            optional local mission bounds; null uses the property bounds
     * @param origin
     *            non-null local origin
     * @param groundLevel
     *            local Y of the level used for placement
     * @param roadConnector
     *            primary connector, used when {@code roadConnectors} is null or empty; replaced by the first
     *            sorted connector otherwise
     * @param structureParts
     *            physical parts; null means none
     * @param cityGroup
     *            optional group; null or blank derives it from category
     * @param roadConnectors
     *            optional complete connector set; null or empty uses {@code roadConnector} alone
     * @param propertyEdgeSpans
     *            optional local edge spans; null means none
     * @param catalogPolicy
     *            optional catalog policy; null derives the legacy projection
     * @throws NullPointerException
     *             if a required object or element is null
     * @throws IllegalArgumentException
     *             on identity, dimension, connector, edge span, or cityGroup errors
     */
    public RuntimeBuildingAsset {
        // A null or blank id and a null category all fail with IllegalArgumentException, not
        // NullPointerException. The category must be non-null before normalizeCityGroup switches
        // on it below.
        if (id == null || id.isBlank() || category == null) {
            throw new IllegalArgumentException("building id and category are required");
        }
        // Zero counts as invalid, so a building always has at least one block of width and depth
        // and a quota of at least one.
        if (weight <= 0 || maxPerSettlement <= 0 || widthBlocks <= 0 || depthBlocks <= 0) {
            throw new IllegalArgumentException("building numeric fields must be positive");
        }
        // Null or empty means every size. The copy detaches the set from the caller, so later
        // changes to the argument cannot alter this asset. A null element throws
        // NullPointerException.
        allowedSettlementSizes = allowedSettlementSizes == null || allowedSettlementSizes.isEmpty()
                ? Set.copyOf(EnumSet.allOf(SettlementSize.class))
                : Set.copyOf(EnumSet.copyOf(allowedSettlementSizes));
        // Null or empty means north only. normalizedRotations applies the same default, so legacy
        // connectors see the same rotation set as the asset.
        allowedRotations = allowedRotations == null || allowedRotations.isEmpty()
                ? Set.of(QuarterRotation.NORTH)
                : Set.copyOf(EnumSet.copyOf(allowedRotations));
        propertyBounds = Objects.requireNonNull(propertyBounds, "propertyBounds");
        // Model and mission bounds fall back to the property bounds, so the resolve methods never
        // see null. Under this default the terrain union equals the property bounds.
        modelBounds = Objects.requireNonNullElse(modelBounds, propertyBounds);
        missionBounds = Objects.requireNonNullElse(missionBounds, propertyBounds);
        origin = Objects.requireNonNull(origin, "origin");
        // The roadConnector argument is required only when the list is null or empty. Otherwise it
        // is ignored, may be null, and is never checked. Sorting makes the stored order
        // independent of the order the caller supplied.
        roadConnectors = roadConnectors == null || roadConnectors.isEmpty()
                ? List.of(Objects.requireNonNull(roadConnector, "roadConnector"))
                : roadConnectors.stream()
                .map(connector -> Objects.requireNonNull(connector, "road connector"))
                .sorted(Comparator.comparing(BuildingRoadConnector::connectorId)
                        .thenComparingInt(connector -> connector.localPosition().x())
                        .thenComparingInt(connector -> connector.localPosition().y())
                        .thenComparingInt(connector -> connector.localPosition().z())
                        .thenComparing(connector -> connector.localSide().name()))
                .toList();
        // The primary connector is always the first sorted one. roadProfile(), frontageSide() and
        // resolveRoadConnector all follow it, not the argument. For example, ids "b" and "a" make
        // "a" primary.
        roadConnector = roadConnectors.getFirst();
        // Ids must be unique within one building. Because id is the first sort key, the position
        // and side tie-breakers never decide the order of a list that passes this check.
        long distinctIds = roadConnectors.stream()
                .map(BuildingRoadConnector::connectorId)
                .distinct()
                .count();
        if (distinctIds != roadConnectors.size()) {
            throw new IllegalArgumentException("duplicate road connector id for " + id);
        }
        // A null list means no parts. List.copyOf rejects null elements with NullPointerException.
        structureParts = structureParts == null ? List.of() : List.copyOf(structureParts);
        // This must run after the category check, because the fallback group comes from the
        // category.
        cityGroup = normalizeCityGroup(cityGroup, category);
        // Keep this after the city group and size normalization. The derived policy is built from
        // the normalized group and the normalized size set, not from the raw arguments.
        catalogPolicy = catalogPolicy == null
                ? BuildingCatalogPolicy.legacyProjection(category, cityGroup, allowedSettlementSizes)
                : catalogPolicy;
        // The overlap loop below compares only neighbouring spans. It therefore depends on this
        // order keeping spans of one side together, with ascending starts.
        propertyEdgeSpans = propertyEdgeSpans == null ? List.of() : propertyEdgeSpans.stream()
                .map(span -> Objects.requireNonNull(span, "property edge span"))
                .sorted(PropertyEdgeSpan.CANONICAL_ORDER)
                .toList();
        PropertyEdgeSpan previous = null;
        for (PropertyEdgeSpan span : propertyEdgeSpans) {
            // Each span is checked against the property bounds before the overlap test, so a span
            // outside the bounds fails with its own error first.
            span.validateAgainst(propertyBounds);
            // Ends are treated as inclusive. On one side, spans 0..3 and 3..5 overlap and are
            // rejected, while 0..3 and 4..5 are accepted.
            if (previous != null && previous.side() == span.side() && span.start() <= previous.end()) {
                throw new IllegalArgumentException("overlapping property edge spans for " + id);
            }
            previous = span;
        }
    }


    /**
     * Passes a null catalog policy, so the policy is always the legacy projection of category,
     * normalized group and sizes.
     */
    public RuntimeBuildingAsset(
            String id,
            BuildingCategory category,
            int weight,
            int maxPerSettlement,
            Set<SettlementSize> allowedSettlementSizes,
            Set<QuarterRotation> allowedRotations,
            boolean allowMirror,
            int widthBlocks,
            int depthBlocks,
            Bounds propertyBounds,
            Bounds modelBounds,
            Bounds missionBounds,
            BlockPosition origin,
            int groundLevel,
            BuildingRoadConnector roadConnector,
            boolean hasRallyAnchor,
            boolean hasTraderAnchor,
            boolean missionCapable,
            List<TemplatePart> structureParts,
            String cityGroup,
            List<BuildingRoadConnector> roadConnectors,
            List<PropertyEdgeSpan> propertyEdgeSpans
    ) {
        this(
                id,
                category,
                weight,
                maxPerSettlement,
                allowedSettlementSizes,
                allowedRotations,
                allowMirror,
                widthBlocks,
                depthBlocks,
                propertyBounds,
                modelBounds,
                missionBounds,
                origin,
                groundLevel,
                roadConnector,
                hasRallyAnchor,
                hasTraderAnchor,
                missionCapable,
                structureParts,
                cityGroup,
                roadConnectors,
                propertyEdgeSpans,
                null
        );
    }



    /**
     * Builds an asset without property edge spans.
     *
     * @param id stable non-empty building identity
     * @param category non-null placement category
     * @param weight positive placement weight
     * @param maxPerSettlement positive settlement quota
     * @param allowedSettlementSizes size policy; empty means all sizes
     * @param allowedRotations rotation policy; empty means north-only
     * @param allowMirror whether mirroring is permitted
     * @param widthBlocks positive horizontal footprint width
     * @param depthBlocks positive horizontal footprint depth
     * @param propertyBounds non-null local property bounds
     * @param modelBounds optional local model bounds
     * @param missionBounds optional local mission bounds
     * @param origin non-null local origin
     * @param groundLevel local Y of the level used for placement
     * @param roadConnector primary connector
     * @param structureParts physical parts; null means none
     * @param cityGroup optional group; null derives it from category
     * @param roadConnectors optional complete connector set
     * @throws NullPointerException if a required object or element is null
     * @throws IllegalArgumentException on invalid identity, dimensions, connectors, or group values
     */
    public RuntimeBuildingAsset(
            String id,
            BuildingCategory category,
            int weight,
            int maxPerSettlement,
            Set<SettlementSize> allowedSettlementSizes,
            Set<QuarterRotation> allowedRotations,
            boolean allowMirror,
            int widthBlocks,
            int depthBlocks,
            Bounds propertyBounds,
            Bounds modelBounds,
            Bounds missionBounds,
            BlockPosition origin,
            int groundLevel,
            BuildingRoadConnector roadConnector,
            boolean hasRallyAnchor,
            boolean hasTraderAnchor,
            boolean missionCapable,
            List<TemplatePart> structureParts,
            String cityGroup,
            List<BuildingRoadConnector> roadConnectors
    ) {
        // No edge spans. An empty list gives the same result as null in the canonical constructor.
        this(
                id,
                category,
                weight,
                maxPerSettlement,
                allowedSettlementSizes,
                allowedRotations,
                allowMirror,
                widthBlocks,
                depthBlocks,
                propertyBounds,
                modelBounds,
                missionBounds,
                origin,
                groundLevel,
                roadConnector,
                hasRallyAnchor,
                hasTraderAnchor,
                missionCapable,
                structureParts,
                cityGroup,
                roadConnectors,
                List.of()
        );
    }

    /** Builds an asset that uses the property bounds as model and mission bounds. */
    public RuntimeBuildingAsset(
            String id,
            BuildingCategory category,
            int weight,
            int maxPerSettlement,
            Set<SettlementSize> allowedSettlementSizes,
            Set<QuarterRotation> allowedRotations,
            boolean allowMirror,
            int widthBlocks,
            int depthBlocks,
            Bounds propertyBounds,
            BlockPosition origin,
            int groundLevel,
            BuildingRoadConnector roadConnector,
            boolean hasRallyAnchor,
            boolean hasTraderAnchor,
            boolean missionCapable,
            List<TemplatePart> structureParts,
            String cityGroup,
            List<BuildingRoadConnector> roadConnectors
    ) {
        // One Bounds instance serves as property, model and mission bounds, so the terrain union
        // equals the property bounds.
        this(
                id,
                category,
                weight,
                maxPerSettlement,
                allowedSettlementSizes,
                allowedRotations,
                allowMirror,
                widthBlocks,
                depthBlocks,
                propertyBounds,
                propertyBounds,
                propertyBounds,
                origin,
                groundLevel,
                roadConnector,
                hasRallyAnchor,
                hasTraderAnchor,
                missionCapable,
                structureParts,
                cityGroup,
                roadConnectors
        );
    }

    /**
     * Builds a part that uses the same local bounds for property, model and mission bounds.
     *
     * <p>This shared-bounds convenience constructor has exactly one connector.</p>
     *
     * @param id
     *            stable non-empty asset identifier
     * @param category
     *            non-null placement category
     * @param weight
     *            positive placement weight
     * @param maxPerSettlement
     *            positive settlement quota
     * @param allowedSettlementSizes
     *            optional size policy; empty means all sizes
     * @param allowedRotations
     *            optional rotation policy; empty means north
     * @param allowMirror
     *            whether mirroring is permitted
     * @param widthBlocks
     *            positive property width
     * @param depthBlocks
     *            positive property depth
     * @param propertyBounds
     *            non-null property bounds
     * @param origin
     *            local origin
     * @param groundLevel
     *            placement level in local space
     * @param roadConnector
     *            non-null connector descriptor
     * @param structureParts
     *            structural parts; null means none
     * @param cityGroup
     *            optional group; null uses category defaults
     * @throws NullPointerException
     *             for null required objects
     * @throws IllegalArgumentException
     *             for invalid identity, dimensions, connectors, or group values
     */
    public RuntimeBuildingAsset(
            String id,
            BuildingCategory category,
            int weight,
            int maxPerSettlement,
            Set<SettlementSize> allowedSettlementSizes,
            Set<QuarterRotation> allowedRotations,
            boolean allowMirror,
            int widthBlocks,
            int depthBlocks,
            Bounds propertyBounds,
            BlockPosition origin,
            int groundLevel,
            BuildingRoadConnector roadConnector,
            boolean hasRallyAnchor,
            boolean hasTraderAnchor,
            boolean missionCapable,
            List<TemplatePart> structureParts,
            String cityGroup
    ) {
        // The connector list is exactly this one connector. List.of rejects a null connector with
        // NullPointerException before the canonical constructor runs.
        this(
                id,
                category,
                weight,
                maxPerSettlement,
                allowedSettlementSizes,
                allowedRotations,
                allowMirror,
                widthBlocks,
                depthBlocks,
                propertyBounds,
                propertyBounds,
                propertyBounds,
                origin,
                groundLevel,
                roadConnector,
                hasRallyAnchor,
                hasTraderAnchor,
                missionCapable,
                structureParts,
                cityGroup,
                List.of(roadConnector)
        );
    }

    /**
     * Builds a shared-bounds part whose city group is derived from its category.
     *
     * @param id
     *            stable non-empty asset identifier
     * @param category
     *            non-null placement category
     * @param weight
     *            positive placement weight
     * @param maxPerSettlement
     *            positive settlement quota
     * @param allowedSettlementSizes
     *            optional size policy; empty means all sizes
     * @param allowedRotations
     *            optional rotation policy; empty means north
     * @param allowMirror
     *            whether mirroring is permitted
     * @param widthBlocks
     *            positive property width
     * @param depthBlocks
     *            positive property depth
     * @param propertyBounds
     *            non-null property bounds
     * @param origin
     *            local origin
     * @param groundLevel
     *            placement level in local space
     * @param roadConnector
     *            non-null connector descriptor
     * @param structureParts
     *            structural parts; null means none
     * @throws NullPointerException
     *             for null required objects
     * @throws IllegalArgumentException
     *             for invalid identity, dimensions, or connectors
     */
    public RuntimeBuildingAsset(
            String id,
            BuildingCategory category,
            int weight,
            int maxPerSettlement,
            Set<SettlementSize> allowedSettlementSizes,
            Set<QuarterRotation> allowedRotations,
            boolean allowMirror,
            int widthBlocks,
            int depthBlocks,
            Bounds propertyBounds,
            BlockPosition origin,
            int groundLevel,
            BuildingRoadConnector roadConnector,
            boolean hasRallyAnchor,
            boolean hasTraderAnchor,
            boolean missionCapable,
            List<TemplatePart> structureParts
    ) {
        // A null city group always derives the group from the category.
        this(
                id,
                category,
                weight,
                maxPerSettlement,
                allowedSettlementSizes,
                allowedRotations,
                allowMirror,
                widthBlocks,
                depthBlocks,
                propertyBounds,
                origin,
                groundLevel,
                roadConnector,
                hasRallyAnchor,
                hasTraderAnchor,
                missionCapable,
                structureParts,
                null
        );
    }

    /** Builds a shared-bounds part without anchors; only trader buildings get a trader anchor. */
    public RuntimeBuildingAsset(
            String id,
            BuildingCategory category,
            int weight,
            int maxPerSettlement,
            Set<SettlementSize> allowedSettlementSizes,
            Set<QuarterRotation> allowedRotations,
            boolean allowMirror,
            int widthBlocks,
            int depthBlocks,
            Bounds propertyBounds,
            BlockPosition origin,
            int groundLevel,
            BuildingRoadConnector roadConnector,
            List<TemplatePart> structureParts
    ) {
        // Rally anchor and mission capability are always false here. The trader anchor is true
        // exactly when the category is TRADER.
        this(
                id,
                category,
                weight,
                maxPerSettlement,
                allowedSettlementSizes,
                allowedRotations,
                allowMirror,
                widthBlocks,
                depthBlocks,
                propertyBounds,
                origin,
                groundLevel,
                roadConnector,
                false,
                category == BuildingCategory.TRADER,
                false,
                structureParts,
                null
        );
    }

    /** Builds an asset with flat legacy bounds and a legacy road connector on the given side. */
    public RuntimeBuildingAsset(
            String id,
            BuildingCategory category,
            int weight,
            int maxPerSettlement,
            Set<SettlementSize> allowedSettlementSizes,
            Set<QuarterRotation> allowedRotations,
            boolean allowMirror,
            int widthBlocks,
            int depthBlocks,
            String roadProfile,
            CardinalDirection frontageSide,
            List<TemplatePart> structureParts,
            String cityGroup
    ) {
        // Legacy layout: flat one-block-high bounds at local Y 0, origin (0,0,0) and ground level
        // 0. The connector covers the whole chosen side.
        this(
                id,
                category,
                weight,
                maxPerSettlement,
                allowedSettlementSizes,
                allowedRotations,
                allowMirror,
                widthBlocks,
                depthBlocks,
                legacyBounds(widthBlocks, depthBlocks),
                new BlockPosition(0, 0, 0),
                0,
                BuildingRoadConnector.legacy(
                        roadProfile,
                        frontageSide,
                        normalizedRotations(allowedRotations),
                        frontageWidth(widthBlocks, depthBlocks, frontageSide)
                ),
                false,
                category == BuildingCategory.TRADER,
                false,
                structureParts,
                cityGroup
        );
    }

    /** Builds an asset with flat legacy bounds and a legacy road connector on the given side. */
    public RuntimeBuildingAsset(
            String id,
            BuildingCategory category,
            int weight,
            int maxPerSettlement,
            Set<SettlementSize> allowedSettlementSizes,
            Set<QuarterRotation> allowedRotations,
            boolean allowMirror,
            int widthBlocks,
            int depthBlocks,
            String roadProfile,
            CardinalDirection frontageSide,
            List<TemplatePart> structureParts
    ) {
        // Same legacy layout as above, with the city group derived from the category.
        this(
                id,
                category,
                weight,
                maxPerSettlement,
                allowedSettlementSizes,
                allowedRotations,
                allowMirror,
                widthBlocks,
                depthBlocks,
                legacyBounds(widthBlocks, depthBlocks),
                new BlockPosition(0, 0, 0),
                0,
                BuildingRoadConnector.legacy(
                        roadProfile,
                        frontageSide,
                        normalizedRotations(allowedRotations),
                        frontageWidth(widthBlocks, depthBlocks, frontageSide)
                ),
                false,
                category == BuildingCategory.TRADER,
                false,
                structureParts,
                null
        );
    }

    /**
     * Only the primary connector's profile is reported. Other connectors may require different
     * profiles.
     */
    public String roadProfile() {
        return roadConnector.requiredRoadProfile();
    }

    /**
     * The local side of the primary connector, before any rotation or mirroring.
     */
    public CardinalDirection frontageSide() {
        return roadConnector.localSide();
    }

    /**
     * Transforms only the primary connector around the local origin. Use resolveRoadConnectors for
     * the full set.
     */
    public BuildingRoadConnector.Transformed resolveRoadConnector(
            BlockPosition targetOrigin,
            QuarterRotation rotation,
            boolean mirrored
    ) {
        return roadConnector.transformAround(origin, targetOrigin, rotation, mirrored);
    }

    /**
     * Results keep the sorted connector order, so index 0 matches resolveRoadConnector.
     */
    public List<BuildingRoadConnector.Transformed> resolveRoadConnectors(
            BlockPosition targetOrigin,
            QuarterRotation rotation,
            boolean mirrored
    ) {
        return roadConnectors.stream()
                .map(connector -> connector.transformAround(origin, targetOrigin, rotation, mirrored))
                .toList();
    }

    /**
     * Resolves the local edge spans around {@link #origin()}.
     *
     * @param targetOrigin
     *            non-null world origin for {@link #origin()}
     * @param rotation
     *            non-null quarter-turn applied around the origin
     * @param mirrored
     *            mirror flag
     * @return
     *            transformed edge spans in canonical order
     */
    public List<PropertyEdgeSpan.Transformed> resolvePropertyEdgeSpans(
            BlockPosition targetOrigin,
            QuarterRotation rotation,
            boolean mirrored
    ) {
        // These checks are explicit because an empty span list would never reach the transform.
        // Null arguments are rejected even when there are no spans.
        Objects.requireNonNull(targetOrigin, "targetOrigin");
        Objects.requireNonNull(rotation, "rotation");
        return propertyEdgeSpans.stream()
                .map(span -> span.transformAround(
                        propertyBounds, origin, targetOrigin, rotation, mirrored, this.groundLevel))
                .toList();
    }

    /**
     * Resolves property bounds around {@link #origin()}.
     *
     * @param targetOrigin
     *            non-null world origin for {@link #origin()}
     * @param rotation
     *            non-null deterministic transform
     * @param mirrored
     *            mirror flag
     * @return
     *            transformed bounds
     * @throws NullPointerException
     *             if targetOrigin or rotation is null
     */
    public Bounds resolvePropertyBounds(
            BlockPosition targetOrigin,
            QuarterRotation rotation,
            boolean mirrored
    ) {
        return CoordinateTransform.transformAround(
                propertyBounds,
                origin,
                Objects.requireNonNull(targetOrigin, "targetOrigin"),
                new AssetTransform(
                        Objects.requireNonNull(rotation, "rotation"),
                        mirrored
                )
        );
    }

    /**
     * Resolves model bounds around {@link #origin()}.
     *
     * @param targetOrigin
     *            non-null world origin for {@link #origin()}
     * @param rotation
     *            non-null deterministic transform
     * @param mirrored
     *            mirror flag
     * @return
     *            transformed bounds
     * @throws NullPointerException
     *             if targetOrigin or rotation is null
     */
    public Bounds resolveModelBounds(
            BlockPosition targetOrigin,
            QuarterRotation rotation,
            boolean mirrored
    ) {
        return CoordinateTransform.transformAround(
                modelBounds,
                origin,
                Objects.requireNonNull(targetOrigin, "targetOrigin"),
                new AssetTransform(
                        Objects.requireNonNull(rotation, "rotation"),
                        mirrored
                )
        );
    }

    /** Resolves mission bounds for the supplied origin and transform. */
    public Bounds resolveMissionBounds(
            BlockPosition targetOrigin,
            QuarterRotation rotation,
            boolean mirrored
    ) {
        return CoordinateTransform.transformAround(
                missionBounds,
                origin,
                Objects.requireNonNull(targetOrigin, "targetOrigin"),
                new AssetTransform(
                        Objects.requireNonNull(rotation, "rotation"),
                        mirrored
                )
        );
    }

    /**
     * Resolves the union of property, model, and mission bounds around {@link #origin()}.
     *
     * @param targetOrigin
     *            non-null world origin for {@link #origin()}
     * @param rotation
     *            non-null deterministic transform
     * @param mirrored
     *            mirror flag
     * @return
     *            transformed terrain bounds
     * @throws NullPointerException
     *             if targetOrigin or rotation is null
     */
    public Bounds resolveTerrainBounds(
            BlockPosition targetOrigin,
            QuarterRotation rotation,
            boolean mirrored
    ) {
        // All three boxes are transformed with the same origin and transform before the union is
        // taken, so they stay aligned.
        Bounds property = resolvePropertyBounds(targetOrigin, rotation, mirrored);
        Bounds model = resolveModelBounds(targetOrigin, rotation, mirrored);
        Bounds mission = resolveMissionBounds(targetOrigin, rotation, mirrored);
        // Per-axis min and max. For example, property x 0..9 and model x -2..7 give a union of x
        // -2..9.
        return new Bounds(
                new BlockPosition(
                        Math.min(property.min().x(), Math.min(model.min().x(), mission.min().x())),
                        Math.min(property.min().y(), Math.min(model.min().y(), mission.min().y())),
                        Math.min(property.min().z(), Math.min(model.min().z(), mission.min().z()))
                ),
                new BlockPosition(
                        Math.max(property.max().x(), Math.max(model.max().x(), mission.max().x())),
                        Math.max(property.max().y(), Math.max(model.max().y(), mission.max().y())),
                        Math.max(property.max().z(), Math.max(model.max().z(), mission.max().z()))
                )
        );
    }

    /**
     * Converts the stored local ground level, relative to {@link #origin()}, to world Y.
     *
     * @param targetOrigin
     *            non-null world origin for {@link #origin()}
     * @return
     *            the world Y of this asset's ground level
     * @throws NullPointerException
     *             if targetOrigin is null
     * @throws ArithmeticException
     *             if extreme coordinates overflow
     */
    public int resolveGroundLevel(BlockPosition targetOrigin) {
        Objects.requireNonNull(targetOrigin, "targetOrigin");
        // World Y is target Y plus the ground level's offset from the local origin. For example,
        // origin y 2, ground level 5 and target y 64 give 67. Exact arithmetic throws instead of
        // wrapping.
        return Math.addExact(
                targetOrigin.y(),
                Math.subtractExact(groundLevel, origin.y())
        );
    }

    private static Bounds legacyBounds(int widthBlocks, int depthBlocks) {
        // Arguments are evaluated before the canonical constructor runs, so this repeats its
        // positivity check and message before building impossible bounds.
        if (widthBlocks <= 0 || depthBlocks <= 0) {
            throw new IllegalArgumentException("building numeric fields must be positive");
        }
        // Max corners are inclusive. Width 5 and depth 3 give (0,0,0) to (4,0,2).
        return new Bounds(
                new BlockPosition(0, 0, 0),
                new BlockPosition(widthBlocks - 1, 0, depthBlocks - 1)
        );
    }

    private static Set<QuarterRotation> normalizedRotations(Set<QuarterRotation> rotations) {
        // A non-empty set is returned as passed. The compact constructor makes its own copy later.
        return rotations == null || rotations.isEmpty() ? Set.of(QuarterRotation.NORTH) : rotations;
    }

    private static int frontageWidth(int widthBlocks, int depthBlocks, CardinalDirection frontageSide) {
        // East and west faces run along the depth axis. A 12 wide by 8 deep building facing EAST
        // has a frontage of 8.
        return frontageSide == CardinalDirection.EAST || frontageSide == CardinalDirection.WEST
                ? depthBlocks
                : widthBlocks;
    }

    private static String normalizeCityGroup(String value, BuildingCategory category) {
        // Lowercasing with Locale.ROOT keeps results the same whatever the default locale is. A
        // blank value trims to empty and falls back to the category.
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            // Both residential sizes share one group. Any other category without its own case uses
            // its lowercase enum name. Derived groups are not checked against the pattern below.
            return switch (category) {
                case TRADER -> "trader";
                case WAREHOUSE -> "warehouse";
                case LANDMARK -> "landmark";
                case RESIDENTIAL_SMALL, RESIDENTIAL_LARGE -> "residential";
                default -> category.name().toLowerCase(Locale.ROOT);
            };
        }
        // A group is 1 to 64 characters. It starts with a lowercase letter or digit and continues
        // with letters, digits, '_', '.' or '-'. The error message quotes the raw input.
        if (!normalized.matches("[a-z0-9][a-z0-9_.-]{0,63}")) {
            throw new IllegalArgumentException("invalid city group: " + value);
        }
        return normalized;
    }
}
