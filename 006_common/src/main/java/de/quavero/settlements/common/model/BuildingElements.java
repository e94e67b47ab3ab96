/*
 * Immutable records that describe semantic markers in a building, such as anchors, rooms,
 * frontages, foundations and reset exclusions. Each record checks or normalizes its components in
 * a compact constructor, so a record that callers receive has already passed those checks. Text
 * components go through ModelSupport.text, collections through ModelSupport helpers, and required
 * references through Objects.requireNonNull. Several records nest RequiredSpace, whose own
 * constructor enforces positive dimensions. RoadFrontage and SleeperAnchor add shorter
 * constructors that fill trailing components with defaults and hand off to the canonical
 * constructor, so the same checks still run.
 */
package de.quavero.settlements.common.model;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Typed invariant records for semantic building markers. */
public final class BuildingElements {
    /**
     * The private constructor means the class cannot be instantiated from outside; it only serves
     * as a namespace for the nested records.
     */
    private BuildingElements() {
    }

    /** Minimum spatial requirements declared by a marker. */
    public record RequiredSpace(int width, int height, int depth) {
        public RequiredSpace {
            // Each dimension must be at least 1, so a space of 3 by 0 by 2 throws, as does any
            // negative value.
            if (width <= 0 || height <= 0 || depth <= 0) {
                throw new IllegalArgumentException("required space dimensions must be positive");
            }
        }
    }

    /** Edge segment where a matching road connector may attach. */
    public record RoadFrontage(String connectorId, Geometry.BlockPosition position, Geometry.Facing side,
            int roadSurfaceY, int requiredLotWidth, int distanceToRoadEdge, String requiredRoadProfile,
            Set<Geometry.QuarterRotation> allowedRotations, int connectorWidth, String connectionCategory) {
        /** Constructor without connector width and connection category. */
        public RoadFrontage(String connectorId, Geometry.BlockPosition position, Geometry.Facing side,
                int roadSurfaceY, int requiredLotWidth, int distanceToRoadEdge, String requiredRoadProfile,
                Set<Geometry.QuarterRotation> allowedRotations) {
            // Passes a connector width of 0 and an empty connection category, so the canonical
            // constructor still normalizes every component.
            this(connectorId, position, side, roadSurfaceY, requiredLotWidth, distanceToRoadEdge,
                    requiredRoadProfile, allowedRotations, 0, "");
        }

        /**
         * roadSurfaceY, requiredLotWidth, distanceToRoadEdge and connectorWidth are stored as
         * given; only the strings, the two required references and the rotation set are
         * normalized.
         */
        public RoadFrontage {
            connectorId = ModelSupport.text(connectorId);
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(side, "side");
            requiredRoadProfile = ModelSupport.text(requiredRoadProfile);
            // The QuarterRotation class argument tells the helper the element type of the set it
            // rebuilds.
            allowedRotations = ModelSupport.enumSet(allowedRotations, Geometry.QuarterRotation.class);
            connectionCategory = ModelSupport.text(connectionCategory);
        }
    }

    /** Stable attachment point for doors, road access, or interior approaches. */
    public record EntranceAnchor(String anchorId, Geometry.BlockPosition position, Geometry.Facing facing,
            int requiredFreeWidth, int requiredFreeHeight, String roadFrontageId, boolean primary) {
        /**
         * requiredFreeWidth, requiredFreeHeight and the primary flag are stored unchecked, so zero
         * or negative widths pass.
         */
        public EntranceAnchor {
            anchorId = ModelSupport.text(anchorId);
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(facing, "facing");
            roadFrontageId = ModelSupport.text(roadFrontageId);
        }
    }

    /** Rally point with an activation radius. */
    public record RallyAnchor(String anchorId, Geometry.BlockPosition position, Geometry.Facing blockFacing,
            Geometry.Facing signFacing, double activationRadius, RequiredSpace requiredFreeSpace, boolean primary,
            String entranceId) {
        /**
         * activationRadius only has to be finite, so zero or negative radii pass; the free space
         * must be present, and RequiredSpace has already made its dimensions positive.
         */
        public RallyAnchor {
            anchorId = ModelSupport.text(anchorId);
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(blockFacing, "blockFacing");
            Objects.requireNonNull(signFacing, "signFacing");
            ModelSupport.requireFinite(activationRadius, "activationRadius");
            Objects.requireNonNull(requiredFreeSpace, "requiredFreeSpace");
            entranceId = ModelSupport.text(entranceId);
        }
    }

    /** Sleeping position for a sleeper entity. */
    public record SleeperAnchor(String anchorId, Geometry.BlockPosition blockPosition, Geometry.Offset offset,
            double bodyYaw, double headYaw, double pitch, String entityType, String mobPool, String roomId,
            String groupId, boolean mandatory, double weight, int minimumTier, int maximumTier,
            boolean exteriorAllowed, boolean roofAllowed, String pose,
            Double activationRadius, Integer activationDelayTicks, Double spawnProbability,
            SleeperType sleeperType) {
        /**
         * The optional settings arrive boxed so that null can mean unset; each null is replaced by
         * a default before any finiteness check runs.
         */
        public SleeperAnchor {
            anchorId = ModelSupport.text(anchorId);
            Objects.requireNonNull(blockPosition, "blockPosition");
            Objects.requireNonNull(offset, "offset");
            ModelSupport.requireFinite(bodyYaw, "bodyYaw");
            ModelSupport.requireFinite(headYaw, "headYaw");
            ModelSupport.requireFinite(pitch, "pitch");
            ModelSupport.requireFinite(weight, "weight");
            entityType = ModelSupport.text(entityType);
            mobPool = ModelSupport.text(mobPool);
            roomId = ModelSupport.text(roomId);
            groupId = ModelSupport.text(groupId);
            pose = ModelSupport.text(pose);
            // The check runs on the normalized text, so a blank result falls back to the standing
            // pose.
            if (pose.isBlank()) {
                pose = "standing";
            }
            // A missing radius becomes 8.0, a missing delay 0 ticks, a missing spawn probability
            // 1.0 and a missing type INDOOR_SLEEPER.
            if (activationRadius == null) {
                activationRadius = 8.0;
            }
            if (activationDelayTicks == null) {
                activationDelayTicks = 0;
            }
            if (spawnProbability == null) {
                spawnProbability = 1.0;
            }
            if (sleeperType == null) {
                sleeperType = SleeperType.INDOOR_SLEEPER;
            }
            // These checks come after the defaults, so they see the final value. spawnProbability
            // is only required to be finite, not kept between 0 and 1, and the tiers and the delay
            // are not range checked.
            ModelSupport.requireFinite(activationRadius, "activationRadius");
            ModelSupport.requireFinite(spawnProbability, "spawnProbability");
        }

        /** Constructor that defaults the sleeper type to an indoor sleeper. */
        public SleeperAnchor(String anchorId, Geometry.BlockPosition blockPosition, Geometry.Offset offset,
                double bodyYaw, double headYaw, double pitch, String entityType, String mobPool,
                String roomId, String groupId, boolean mandatory, double weight,
                int minimumTier, int maximumTier, boolean exteriorAllowed, boolean roofAllowed,
                String pose, Double activationRadius, Integer activationDelayTicks,
                Double spawnProbability) {
            // Supplies INDOOR_SLEEPER, the same value the canonical constructor substitutes for a
            // null sleeper type.
            this(anchorId, blockPosition, offset, bodyYaw, headYaw, pitch, entityType, mobPool,
                    roomId, groupId, mandatory, weight, minimumTier, maximumTier, exteriorAllowed,
                    roofAllowed, pose, activationRadius, activationDelayTicks, spawnProbability,
                    SleeperType.INDOOR_SLEEPER);
        }
    }

    /** Generic semantic marker with type-specific settings. */
    public record GenericMarker(String markerId, String markerType, Geometry.BlockPosition position,
            Geometry.Facing facing, Map<String, String> settings) {
        public GenericMarker {
            markerId = ModelSupport.text(markerId);
            markerType = ModelSupport.text(markerType);
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(facing, "facing");
            // Settings go through ModelSupport.sortedMap, so the stored map does not keep the
            // caller's map or its iteration order.
            settings = ModelSupport.sortedMap(settings);
        }
    }

    /** Semantic room metadata. */
    public record Room(String roomId, Geometry.Bounds bounds, boolean interior, boolean exterior, boolean roof,
            List<String> sleeperGroups) {
        public Room {
            roomId = ModelSupport.text(roomId);
            Objects.requireNonNull(bounds, "bounds");
            // The interior, exterior and roof flags are independent; all three, or none, may be
            // set.
            sleeperGroups = ModelSupport.sortedStrings(sleeperGroups);
        }
    }

    /** Weighted fetch candidate within a candidate group. */
    public record FetchCandidate(String candidateId, String candidateGroup, Geometry.BlockPosition position,
            Geometry.Facing facing, double weight, String roomId, int minimumTier, int maximumTier,
            RequiredSpace requiredFreeSpace, int fallbackPriority) {
        public FetchCandidate {
            candidateId = ModelSupport.text(candidateId);
            candidateGroup = ModelSupport.text(candidateGroup);
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(facing, "facing");
            // Only weight is checked. The tier pair and fallbackPriority are stored unchecked, so
            // minimumTier may exceed maximumTier.
            ModelSupport.requireFinite(weight, "weight");
            roomId = ModelSupport.text(roomId);
            Objects.requireNonNull(requiredFreeSpace, "requiredFreeSpace");
        }
    }

    /** Trader position and role within a building. */
    public record TraderAnchor(String anchorId, Geometry.BlockPosition position, double bodyYaw, double headYaw,
            RequiredSpace requiredFreeSpace, String traderRole, String buildingId) {
        public TraderAnchor {
            anchorId = ModelSupport.text(anchorId);
            Objects.requireNonNull(position, "position");
            // The yaw values must be finite but are not wrapped into a fixed range.
            ModelSupport.requireFinite(bodyYaw, "bodyYaw");
            ModelSupport.requireFinite(headYaw, "headYaw");
            Objects.requireNonNull(requiredFreeSpace, "requiredFreeSpace");
            traderRole = ModelSupport.text(traderRole);
            buildingId = ModelSupport.text(buildingId);
        }
    }

    /** Final loot anchor with a loot profile and quest tier. */
    public record FinalLootAnchor(String anchorId, Geometry.BlockPosition position, Geometry.Facing facing,
            String lootProfile, int questTier, RequiredSpace requiredFreeSpace) {
        public FinalLootAnchor {
            anchorId = ModelSupport.text(anchorId);
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(facing, "facing");
            // questTier is stored as given, unlike PoiTier.fromLevel, which rejects numbers
            // outside 1 to 6.
            lootProfile = ModelSupport.text(lootProfile);
            Objects.requireNonNull(requiredFreeSpace, "requiredFreeSpace");
        }
    }

    /** Explicit foundation envelope. */
    public record Foundation(FoundationType type, Geometry.Bounds bounds, int maximumDepth,
            List<Geometry.BlockPosition> customPositions) {
        public Foundation {
            // Only type is required. bounds is not null checked, maximumDepth is unchecked, and
            // customPositions go through ModelSupport.list.
            Objects.requireNonNull(type, "type");
            customPositions = ModelSupport.list(customPositions);
        }
    }

    /** Volume excluded from resets. */
    public record ResetExclusion(String exclusionId, Geometry.Bounds bounds, String reason) {
        public ResetExclusion {
            exclusionId = ModelSupport.text(exclusionId);
            // bounds is the only required reference; the identifier and the reason are normalized
            // text.
            Objects.requireNonNull(bounds, "bounds");
            reason = ModelSupport.text(reason);
        }
    }
}
