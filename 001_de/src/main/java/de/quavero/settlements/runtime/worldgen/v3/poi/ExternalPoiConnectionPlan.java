/*
 * Holds the persisted result of planning road links to external points of interest: the structures
 * that got a routed connection, the ones left unconnected with a reason, run counters, and an
 * optional connector snapshot. Each nested record has a DataFixerUpper codec, and its constructor
 * normalizes and validates, so decoding and direct construction go through the same checks. The
 * plan constructor sorts both lists by target id and then start chunk, and rejects duplicate
 * connection targets. This makes canonicalBytes and canonicalHash independent of the order in
 * which connections were supplied. The methods empty and withConnectorSnapshot build new plans
 * through that same validating constructor.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.morau.dtccore.api.DtcStructureConnectorSnapshot;
import de.quavero.settlements.runtime.worldgen.terrain.CityHydrologyPlan;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/** Persisted plan of connected and unconnected external POIs. */
public record ExternalPoiConnectionPlan(
        int schemaVersion,
        int planVersion,
        String contractId,
        String registrySettingsHash,
        List<Connection> connections,
        List<UnconnectedPoi> unconnectedPois,
        Diagnostics diagnostics,
        Optional<DtcStructureConnectorSnapshot> connectorSnapshot) {
    /**
     * The codec's intRange(1, 1) and the constructor's equality check both reject any other schema
     * or plan version.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;
    public static final int CURRENT_PLAN_VERSION = 1;
    public static final String CONTRACT_ID = "b7_settlements:city_world/external_poi_connections_v1";
    /**
     * The connector_snapshot field is optional: when it is absent on decode it becomes
     * Optional.empty(), and an empty value is left out on encode.
     */
    public static final Codec<ExternalPoiConnectionPlan> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(CURRENT_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION)
                    .fieldOf("schema_version").forGetter(ExternalPoiConnectionPlan::schemaVersion),
            Codec.intRange(CURRENT_PLAN_VERSION, CURRENT_PLAN_VERSION)
                    .fieldOf("plan_version").forGetter(ExternalPoiConnectionPlan::planVersion),
            Codec.STRING.fieldOf("contract_id").forGetter(ExternalPoiConnectionPlan::contractId),
            Codec.STRING.fieldOf("registry_settings_hash")
                    .forGetter(ExternalPoiConnectionPlan::registrySettingsHash),
            Connection.CODEC.listOf().fieldOf("connections").forGetter(ExternalPoiConnectionPlan::connections),
            UnconnectedPoi.CODEC.listOf().fieldOf("unconnected_pois")
                    .forGetter(ExternalPoiConnectionPlan::unconnectedPois),
            Diagnostics.CODEC.fieldOf("diagnostics").forGetter(ExternalPoiConnectionPlan::diagnostics),
            DtcConnectorSnapshotCodec.CODEC.optionalFieldOf("connector_snapshot")
                    .forGetter(ExternalPoiConnectionPlan::connectorSnapshot)
    ).apply(instance, ExternalPoiConnectionPlan::new));

    /**
     * Convenience form for plans without a connector snapshot.
     */
    public ExternalPoiConnectionPlan(int schemaVersion, int planVersion, String contractId,
                                     String registrySettingsHash, List<Connection> connections,
                                     List<UnconnectedPoi> unconnectedPois, Diagnostics diagnostics) {
        this(schemaVersion, planVersion, contractId, registrySettingsHash, connections,
                unconnectedPois, diagnostics, Optional.empty());
    }

    public ExternalPoiConnectionPlan(int schemaVersion, int planVersion, String contractId,
                                     String registrySettingsHash, List<Connection> connections,
                                     List<UnconnectedPoi> unconnectedPois, Diagnostics diagnostics,
                                     Optional<DtcStructureConnectorSnapshot> connectorSnapshot) {
        // Checked before any normalization, so an unknown version or contract id fails fast,
        // whether the plan was decoded or built in code.
        if (schemaVersion != CURRENT_SCHEMA_VERSION || planVersion != CURRENT_PLAN_VERSION
                || !CONTRACT_ID.equals(contractId)) {
            throw new IllegalArgumentException("unsupported external POI connection plan");
        }
        // Trims and lowercases the hash, then requires exactly 64 hex digits, so an uppercase
        // digest is stored in lowercase form.
        registrySettingsHash = normalizedHash(registrySettingsHash);
        // A null list becomes empty and a null element throws. Entries are ordered by id, then X,
        // then Z: for example, a:x at (0,5) comes before a:x at (1,-2), which comes before b:y at
        // (-9,0).
        connections = connections == null ? List.of() : connections.stream()
                .map(value -> Objects.requireNonNull(value, "external POI connection"))
                .sorted(Comparator.comparing(Connection::targetStructureId)
                        .thenComparingInt(Connection::startChunkX)
                        .thenComparingInt(Connection::startChunkZ))
                .toList();
        // Same ordering as connections, but duplicates are not checked here, so entries with equal
        // keys keep their incoming order.
        unconnectedPois = unconnectedPois == null ? List.of() : unconnectedPois.stream()
                .map(value -> Objects.requireNonNull(value, "unconnected external POI"))
                .sorted(Comparator.comparing(UnconnectedPoi::targetStructureId)
                        .thenComparingInt(UnconnectedPoi::startChunkX)
                        .thenComparingInt(UnconnectedPoi::startChunkZ))
                .toList();
        diagnostics = Objects.requireNonNull(diagnostics, "external POI diagnostics");
        // A null Optional is treated as no snapshot.
        connectorSnapshot = connectorSnapshot == null ? Optional.empty() : connectorSnapshot;
        // Compares targetKey strings: two connections that both resolve to minecraft:village@3,-4
        // make the count 1 against a size of 2, and the plan is rejected.
        long uniqueTargets = connections.stream().map(Connection::targetKey).distinct().count();
        if (uniqueTargets != connections.size()) {
            throw new IllegalArgumentException("external POI plan contains duplicate targets");
        }
        // An explicit canonical constructor must assign every component itself, using the
        // normalized locals above.
        this.schemaVersion = schemaVersion;
        this.planVersion = planVersion;
        this.contractId = contractId;
        this.registrySettingsHash = registrySettingsHash;
        this.connections = connections;
        this.unconnectedPois = unconnectedPois;
        this.diagnostics = diagnostics;
        this.connectorSnapshot = connectorSnapshot;
    }

    /**
     * Starts with no entries, Diagnostics.empty() and no snapshot, but still validates the hash,
     * so a malformed hash throws here as well.
     */
    public static ExternalPoiConnectionPlan empty(String registrySettingsHash) {
        return new ExternalPoiConnectionPlan(CURRENT_SCHEMA_VERSION, CURRENT_PLAN_VERSION,
                CONTRACT_ID, registrySettingsHash, List.of(), List.of(), Diagnostics.empty());
    }

    /**
     * Re-runs the full constructor; the lists are already sorted, so re-sorting leaves them
     * unchanged. A null replacement throws instead of clearing the snapshot.
     */
    public ExternalPoiConnectionPlan withConnectorSnapshot(DtcStructureConnectorSnapshot replacement) {
        return new ExternalPoiConnectionPlan(schemaVersion, planVersion, contractId, registrySettingsHash,
                connections, unconnectedPois, diagnostics,
                Optional.of(Objects.requireNonNull(replacement, "connector snapshot")));
    }

    /**
     * Encodes through CODEC. Because the constructor has already sorted and normalized the fields,
     * plans built from the same entries in any order reach this step with identical values.
     */
    public byte[] canonicalBytes() {
        return CityWorldV3Math.canonicalBytes(CODEC, this);
    }

    /**
     * The digest covers every encoded field, including diagnostics and the optional snapshot.
     */
    public String canonicalHash() {
        return CityWorldV3Math.sha256(canonicalBytes());
    }

    /**
     * One routed link from a road node to a structure entrance. The route is a point list that
     * must end at the entrance, and bridge geometry is stored only when usesBridge is set.
     */
    public record Connection(
            String targetStructureId,
            int startChunkX,
            int startChunkZ,
            Bounds rotatedBounds,
            int rotationQuarterTurns,
            Point entrance,
            ExternalPoiConnectionProfile.Category category,
            ExternalPoiConnectionProfile.ConnectionType connectionType,
            String startRoadNodeId,
            List<Point> route,
            String routeFingerprint,
            int roadWidthBlocks,
            String materialProfile,
            boolean usesBridge,
            Optional<CityHydrologyPlan.Bridge> bridge,
            int reusedSegmentBlocks) {
        /**
         * On decode the codec also bounds rotationQuarterTurns to 0..3 and roadWidthBlocks to
         * 1..15. The constructor itself does not check these ranges.
         */
        public static final Codec<Connection> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("target_structure_id").forGetter(Connection::targetStructureId),
                Codec.INT.fieldOf("start_chunk_x").forGetter(Connection::startChunkX),
                Codec.INT.fieldOf("start_chunk_z").forGetter(Connection::startChunkZ),
                Bounds.CODEC.fieldOf("rotated_bounds").forGetter(Connection::rotatedBounds),
                Codec.intRange(0, 3).fieldOf("rotation_quarter_turns")
                        .forGetter(Connection::rotationQuarterTurns),
                Point.CODEC.fieldOf("entrance").forGetter(Connection::entrance),
                ExternalPoiConnectionProfile.Category.CODEC.fieldOf("category")
                        .forGetter(Connection::category),
                ExternalPoiConnectionProfile.ConnectionType.CODEC.fieldOf("connection_type")
                        .forGetter(Connection::connectionType),
                Codec.STRING.fieldOf("start_road_node_id").forGetter(Connection::startRoadNodeId),
                Point.CODEC.listOf().fieldOf("route").forGetter(Connection::route),
                Codec.STRING.fieldOf("route_fingerprint").forGetter(Connection::routeFingerprint),
                Codec.intRange(1, 15).fieldOf("road_width_blocks")
                        .forGetter(Connection::roadWidthBlocks),
                Codec.STRING.fieldOf("material_profile").forGetter(Connection::materialProfile),
                Codec.BOOL.fieldOf("uses_bridge").forGetter(Connection::usesBridge),
                CityHydrologyPlan.Bridge.CODEC.optionalFieldOf("bridge")
                        .forGetter(Connection::bridge),
                Codec.INT.fieldOf("reused_segment_blocks")
                        .forGetter(Connection::reusedSegmentBlocks)
        ).apply(instance, Connection::new));

        public Connection {
            targetStructureId = resourceId(targetStructureId);
            rotatedBounds = Objects.requireNonNull(rotatedBounds, "rotated structure bounds");
            entrance = Objects.requireNonNull(entrance, "external POI entrance");
            category = Objects.requireNonNull(category, "external POI category");
            connectionType = Objects.requireNonNull(connectionType, "external connection type");
            // A NONE connection type can never be stored as a connection.
            if (connectionType == ExternalPoiConnectionProfile.ConnectionType.NONE) {
                throw new IllegalArgumentException("persisted connection cannot use NONE");
            }
            if (startRoadNodeId == null || startRoadNodeId.isBlank()) {
                throw new IllegalArgumentException("external connection needs a road node");
            }
            // A null route becomes empty and then fails the size check below.
            route = route == null ? List.of() : List.copyOf(route);
            // Example: the route (0,0),(5,1),(10,0) with entrance (10,0) passes, because the
            // middle point is off the chord. The route (0,0),(5,0),(10,0) is straight and is
            // rejected, as is any route with fewer than three points.
            if (route.size() < 3 || !route.getLast().equals(entrance) || !hasNaturalBend(route)) {
                throw new IllegalArgumentException("external route must be curved and terminate at its entrance");
            }
            routeFingerprint = normalizedHash(routeFingerprint);
            // Footpath types reject widths above 3; other types are limited only by the codec
            // range when decoded.
            if ((connectionType == ExternalPoiConnectionProfile.ConnectionType.FOOTPATH
                    || connectionType == ExternalPoiConnectionProfile.ConnectionType.FOOTPATH_TO_PERIMETER)
                    && roadWidthBlocks > 3) {
                throw new IllegalArgumentException("footpaths may be only one to three blocks wide");
            }
            materialProfile = resourceId(materialProfile);
            bridge = bridge == null ? Optional.empty() : bridge;
            // The flag and the Optional must agree in both directions: true with no geometry
            // fails, and so does false with geometry present.
            if (usesBridge != bridge.isPresent()) {
                throw new IllegalArgumentException("external bridge flag requires exact persisted geometry");
            }
            if (bridge.isPresent()) {
                CityHydrologyPlan.Bridge geometry = bridge.orElseThrow();
                // Bridges are allowed only on drivable types, must share the road width exactly,
                // and need a route segment that crosses the whole channel.
                if (connectionType == ExternalPoiConnectionProfile.ConnectionType.FOOTPATH
                        || connectionType == ExternalPoiConnectionProfile.ConnectionType.FOOTPATH_TO_PERIMETER
                        || geometry.roadWidthBlocks() != roadWidthBlocks
                        || !bridgeAttachedToRoute(route, geometry)) {
                    throw new IllegalArgumentException("external bridge does not match its drivable route");
                }
            }
            // Zero is allowed and means no existing road length was reused.
            if (reusedSegmentBlocks < 0) {
                throw new IllegalArgumentException("reused route length cannot be negative");
            }
        }

        /**
         * The identity used for the plan-level duplicate check, built from the same fields as the
         * sort key, for example minecraft:village@3,-4.
         */
        public String targetKey() {
            return targetStructureId + "@" + startChunkX + "," + startChunkZ;
        }

        /**
         * Scans consecutive route points for one segment that lies on the bridge deck, runs along
         * the bridge axis, and spans the channel from edge to edge.
         */
        private static boolean bridgeAttachedToRoute(List<Point> route,
                                                     CityHydrologyPlan.Bridge bridge) {
            // The bridge direction decides which coordinate must stay fixed along the segment and
            // which one must cover the channel.
            boolean alongX = bridge.runsAlongX();
            for (int index = 1; index < route.size(); index++) {
                Point first = route.get(index - 1), second = route.get(index);
                // Segments with either endpoint off the deck cannot carry the crossing and are
                // skipped.
                if (!bridge.deckBounds().contains(first.x(), first.z())
                        || !bridge.deckBounds().contains(second.x(), second.z())) {
                    continue;
                }
                // Example: a bridge running along X with channel minX 10 and maxX 14 is matched by
                // the segment (8,5)→(16,5) if both points are on the deck. The segment
                // (11,5)→(16,5) does not reach minX and is not matched.
                if (alongX && first.z() == second.z()
                        && Math.min(first.x(), second.x()) <= bridge.channelBounds().minX()
                        && Math.max(first.x(), second.x()) >= bridge.channelBounds().maxX()) {
                    return true;
                }
                if (!alongX && first.x() == second.x()
                        && Math.min(first.z(), second.z()) <= bridge.channelBounds().minZ()
                        && Math.max(first.z(), second.z()) >= bridge.channelBounds().maxZ()) {
                    return true;
                }
            }
            return false;
        }

        /** True when some interior point lies off the straight line from the first to the last point. */
        private static boolean hasNaturalBend(List<Point> points) {
            Point first = points.getFirst(), last = points.getLast();
            // Widening to long keeps the differences and the products below from overflowing when
            // coordinates are far apart.
            long dx = (long) last.x() - first.x(), dz = (long) last.z() - first.z();
            for (int index = 1; index < points.size() - 1; index++) {
                Point point = points.get(index);
                // This cross product equals the point's perpendicular distance from the chord
                // times the chord length. With dx=10 and dz=0, the point (5,1) gives 10*1-0*5=10.
                long cross = dx * ((long) point.z() - first.z()) - dz * ((long) point.x() - first.x());
                // The threshold is absolute, so a longer chord needs a smaller offset: with a
                // chord length of 10, an offset of 0.4 already reaches 4.
                if (Math.abs(cross) >= 4L) return true;
            }
            return false;
        }
    }

    /**
     * A planned target that received no route, kept with a reason and an optional short detail
     * code.
     */
    public record UnconnectedPoi(
            String targetStructureId,
            int startChunkX,
            int startChunkZ,
            UnconnectedReason reason,
            String detail) {
        /**
         * A missing detail field decodes to the empty string, which passes the pattern check.
         */
        public static final Codec<UnconnectedPoi> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("target_structure_id").forGetter(UnconnectedPoi::targetStructureId),
                Codec.INT.fieldOf("start_chunk_x").forGetter(UnconnectedPoi::startChunkX),
                Codec.INT.fieldOf("start_chunk_z").forGetter(UnconnectedPoi::startChunkZ),
                UnconnectedReason.CODEC.fieldOf("reason").forGetter(UnconnectedPoi::reason),
                Codec.STRING.optionalFieldOf("detail", "").forGetter(UnconnectedPoi::detail)
        ).apply(instance, UnconnectedPoi::new));

        /**
         * Shorthand for entries with no detail.
         */
        public UnconnectedPoi(String targetStructureId, int startChunkX, int startChunkZ,
                              UnconnectedReason reason) {
            this(targetStructureId, startChunkX, startChunkZ, reason, "");
        }

        public UnconnectedPoi {
            targetStructureId = resourceId(targetStructureId);
            // The result is not assigned; the call only makes a null reason throw.
            Objects.requireNonNull(reason, "unconnected reason");
            // Example: " Budget.Exceeded " becomes budget.exceeded. Spaces inside the text, or
            // more than 96 characters, are rejected.
            detail = detail == null ? "" : detail.trim().toLowerCase(Locale.ROOT);
            if (!detail.matches("[a-z0-9_.:-]{0,96}")) {
                throw new IllegalArgumentException("invalid unconnected POI detail");
            }
        }
    }

    /**
     * Counters from a planning run, stored with the plan so they are covered by its canonical
     * hash.
     */
    public record Diagnostics(
            int confirmedStarts,
            int connectedPois,
            int unconnectedValidPois,
            int technicallyUnplannableStructures,
            int routedNodes,
            int maximumRoutedNodes,
            int reusedRoadSegments,
            int avoidedDuplicateRoads,
            int forcedChunkLoads,
            int chunkTickets,
            int errors) {
        public static final Codec<Diagnostics> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("confirmed_starts").forGetter(Diagnostics::confirmedStarts),
                Codec.INT.fieldOf("connected_pois").forGetter(Diagnostics::connectedPois),
                Codec.INT.fieldOf("unconnected_valid_pois")
                        .forGetter(Diagnostics::unconnectedValidPois),
                Codec.INT.fieldOf("technically_unplannable_structures")
                        .forGetter(Diagnostics::technicallyUnplannableStructures),
                Codec.INT.fieldOf("routed_nodes").forGetter(Diagnostics::routedNodes),
                Codec.INT.fieldOf("maximum_routed_nodes")
                        .forGetter(Diagnostics::maximumRoutedNodes),
                Codec.INT.fieldOf("reused_road_segments")
                        .forGetter(Diagnostics::reusedRoadSegments),
                Codec.INT.fieldOf("avoided_duplicate_roads")
                        .forGetter(Diagnostics::avoidedDuplicateRoads),
                Codec.INT.fieldOf("forced_chunk_loads").forGetter(Diagnostics::forcedChunkLoads),
                Codec.INT.fieldOf("chunk_tickets").forGetter(Diagnostics::chunkTickets),
                Codec.INT.fieldOf("errors").forGetter(Diagnostics::errors)
        ).apply(instance, Diagnostics::new));

        public Diagnostics {
            // Besides the non-negative check on every counter, there are two cross-field rules:
            // connectedPois may not exceed confirmedStarts, and routedNodes may not exceed
            // maximumRoutedNodes.
            if (confirmedStarts < 0 || connectedPois < 0 || unconnectedValidPois < 0
                    || technicallyUnplannableStructures < 0 || routedNodes < 0
                    || maximumRoutedNodes < 0 || reusedRoadSegments < 0
                    || avoidedDuplicateRoads < 0 || forcedChunkLoads < 0
                    || chunkTickets < 0 || errors < 0 || connectedPois > confirmedStarts
                    || routedNodes > maximumRoutedNodes) {
                throw new IllegalArgumentException("invalid external POI diagnostics");
            }
        }

        public static Diagnostics empty() {
            // Every counter is zero except maximumRoutedNodes, which is set to 16_384.
            return new Diagnostics(0, 0, 0, 0, 0, 16_384, 0, 0, 0, 0, 0);
        }
    }

    public enum UnconnectedReason {
        NO_PROFILE, TECHNICALLY_UNPLANNABLE, PROTECTED_AREA, UNDERGROUND, AQUATIC,
        INVALID_ENTRANCE, ROUTING_BUDGET, UNSAFE_TERRAIN;
        /**
         * Names are written in lowercase and read in any case. An unknown name makes valueOf throw
         * IllegalArgumentException.
         */
        static final Codec<UnconnectedReason> CODEC = Codec.STRING.xmap(
                value -> UnconnectedReason.valueOf(value.toUpperCase(Locale.ROOT)),
                value -> value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * A horizontal x/z coordinate pair used for route points and entrances.
     */
    public record Point(int x, int z) {
        public static final Codec<Point> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("x").forGetter(Point::x),
                Codec.INT.fieldOf("z").forGetter(Point::z)
        ).apply(instance, Point::new));
    }

    /**
     * Axis-aligned rectangle whose min and max edges are both inclusive.
     */
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
        public static final Codec<Bounds> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("min_x").forGetter(Bounds::minX),
                Codec.INT.fieldOf("min_z").forGetter(Bounds::minZ),
                Codec.INT.fieldOf("max_x").forGetter(Bounds::maxX),
                Codec.INT.fieldOf("max_z").forGetter(Bounds::maxZ)
        ).apply(instance, Bounds::new));

        public Bounds {
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("external POI bounds are inverted");
            }
        }

        /**
         * Inclusive on all sides: bounds (0,0,4,4) contain (4,4) but not (5,4).
         */
        public boolean contains(Point point) {
            return point.x >= minX && point.x <= maxX
                    && point.z >= minZ && point.z <= maxZ;
        }
    }

    /**
     * Requires namespace:path form, where only the path may contain '/'. For example, "
     * Minecraft:Village/Plains " becomes minecraft:village/plains. A null value turns into the
     * empty string and throws, and the message shows the raw input.
     */
    static String resourceId(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("expected canonical resource id: " + value);
        }
        return normalized;
    }

    /**
     * Shared by the plan's registry hash and each route fingerprint, so both are stored as
     * lowercase 64-digit hex text.
     */
    static String normalizedHash(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("expected SHA-256 hash");
        }
        return normalized;
    }
}
