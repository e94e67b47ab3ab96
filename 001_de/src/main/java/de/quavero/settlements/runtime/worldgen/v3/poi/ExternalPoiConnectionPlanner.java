/*
 * Plans road connections from confirmed external structure starts to the road network of a nearby
 * city in a world blueprint, and records a reason for every start it cannot connect. Starts are
 * ranked by the priority of their best matching profile and filtered by structural exclusions.
 * Each remaining start gets the nearest eligible city, an entrance point outside its footprint and
 * the closest anchor on that city's roads. The route is first tried as six seeded Bézier curves,
 * each audited by sampling the terrain, and then by a budgeted A* search on a grid; routes that
 * cross a river are rebuilt around a planned bridge. A global routing-node counter, per-city
 * connection counts and a road network that grows with each success are shared across starts, so
 * the ranking order decides who gets budget, capacity and reusable anchors.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

import de.morau.dtccore.api.DtcStructureConnectorProviderRegistry;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.worldgen.terrain.CityHydrologyPlan;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainOracle;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Versions;
import de.quavero.settlements.runtime.worldgen.v3.land.LandWaterTopology;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import de.quavero.settlements.runtime.worldgen.v3.terrain.WorldBlueprintTerrainSampler;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Deterministic planner that connects confirmed external structure starts to nearby
 * city road networks within a global routing node budget.
 */
public final class ExternalPoiConnectionPlanner {
    /**
     * Upper limit on the gap between a structure's rotated bounds and a city's built bounds.
     * selectCity uses the smaller of this and the policy's own maximum, so a profile cannot widen
     * it.
     */
    public static final int MAXIMUM_CONNECTION_DISTANCE_BLOCKS = 1_000;
    /**
     * Cap on successful connections per city, counted in an array indexed by the city's macro-zone
     * progression index; once reached, later starts for that city are reported as ROUTING_BUDGET.
     */
    public static final int MAXIMUM_CONNECTIONS_PER_CITY = 32;
    /**
     * Total work allowed across all starts in one planning call, counting audit samples and closed
     * grid nodes together; each route only receives what earlier starts left over.
     */
    public static final int MAXIMUM_ROUTING_NODES = 16_384;
    /**
     * Spacing of the A* grid in blocks. It is also the minimum reuse credit for city anchors and
     * the distance by which bridge approach points sit beyond each bank.
     */
    private static final int ROUTING_STEP_BLOCKS = 8;
    /**
     * Margin added on every side of the start/end bounding box before the grid is aligned to the
     * end point and, if needed, shrunk to fit the node budget.
     */
    private static final int ROUTING_MARGIN_BLOCKS = 96;
    /**
     * Spacing of terrain samples along route segments in audits and grid steps; each river sample
     * also adds this many blocks to the running river width in auditRoute.
     */
    private static final int DIRECT_SAMPLE_STEP_BLOCKS = 4;
    /**
     * Mixed into every per-start route seed, so changing it changes every curve bend, tie-break
     * and bridge identifier the planner produces.
     */
    private static final long ROUTE_SALT = 0x4558545f504f495fL;

    private ExternalPoiConnectionPlanner() {}

    /** Empty plan with a fixed registry settings hash. */
    public static ExternalPoiConnectionPlan emptyPlan() {
        // Returns an empty plan with a fixed settings hash, for callers that have no typed input
        // and no starts.
        return ExternalPoiConnectionPlan.empty(
                "8c7d6432e631859846f494c4504baa21b5f347bff0972c8200d4809c5cc1868f");
    }

    /** Untyped entry point; accepts only empty input. */
    public static ExternalPoiConnectionPlan planConfirmedStarts(long worldSeed,
            List<?> confirmedStarts, List<ExternalPoiConnectionProfile> profiles) {
        // Null and empty lists are the only untyped inputs this overload accepts; any real start
        // must go through the typed PlanningInput overload and otherwise raises an exception.
        if (confirmedStarts == null || confirmedStarts.isEmpty()) {
            return emptyPlan();
        }
        throw new IllegalArgumentException(
                "typed PlanningInput is required for confirmed external structure starts");
    }

    /**
     * Runs the whole pipeline for one planning input and returns connections, unconnected entries
     * and diagnostics; the result depends only on the input, because all ordering and randomness
     * come from sorting and seeds.
     */
    public static ExternalPoiConnectionPlan planConfirmedStarts(PlanningInput input) {
        Objects.requireNonNull(input, "external POI planning input");
        // With no starts, the plan carries the input's own settings hash and neither the registry
        // nor the blueprint is consulted.
        if (input.confirmedStarts().isEmpty()) {
            return ExternalPoiConnectionPlan.empty(input.registrySettingsHash());
        }
        // Profiles are ordered by descending priority, then by selector, so matchingProfile's
        // first hit is the highest-priority match and equal priorities do not depend on input
        // order; for example, a priority-5 tag profile is tried before a priority-3 id profile.
        List<ExternalPoiConnectionProfile> profiles = input.profiles().stream()
                .sorted(Comparator.comparingInt(ExternalPoiConnectionProfile::priority).reversed()
                        .thenComparing(ExternalPoiConnectionProfile::selector))
                .toList();
        // The generator version decides three things below: whether a connector provider registry
        // is required, whether foreign-structure protection is indexed, and whether speculative
        // entrances are allowed.
        boolean currentC3 = CityWorldV3Versions.usesC3GenerationContracts(
                input.blueprint().versions().generatorVersion());
        // The registry is only resolved under the newer contracts; the null left otherwise is
        // never dereferenced, because every later use is guarded by currentC3.
        DtcStructureConnectorProviderRegistry connectorRegistry = currentC3
                ? input.resolvedConnectorProviderRegistry() : null;
        // Only starts that are both preplannable and confirmed as generated feed the protection
        // index; other starts are later reported as technically unplannable anyway.
        List<ConfirmedStructureStart> confirmedPreplanStarts = currentC3
                ? input.confirmedStarts().stream()
                        .filter(ConfirmedStructureStart::preplannable)
                        .filter(ConfirmedStructureStart::confirmedGeneratedStart)
                        .toList()
                : List.of();
        ForeignStructureProtectionIndex foreignProtection = currentC3
                ? ForeignStructureProtectionIndex.create(
                        confirmedPreplanStarts, profiles,
                        Objects.requireNonNull(connectorRegistry))
                : ForeignStructureProtectionIndex.empty();
        // Each start is paired with its best profile and that profile's priority; starts with no
        // match get Integer.MIN_VALUE and sort behind every matched start of higher priority.
        List<RankedStart> starts = new ArrayList<>(input.confirmedStarts().size());
        for (ConfirmedStructureStart start : input.confirmedStarts()) {
            ExternalPoiConnectionProfile profile = matchingProfile(start, profiles).orElse(null);
            int priority = profile == null ? Integer.MIN_VALUE : profile.priority();
            starts.add(new RankedStart(start, profile, priority));
        }
        // Sorting by descending priority, then structure id and start chunk coordinates, fixes the
        // processing order. The per-city cap, the global node budget and anchors from earlier
        // routes are all consumed in this order.
        starts.sort(Comparator.comparingInt(RankedStart::priority).reversed()
                .thenComparing(value -> value.start().structureId())
                .thenComparingInt(value -> value.start().startChunkX())
                .thenComparingInt(value -> value.start().startChunkZ()));
        // Built once from the blueprint's roads; addExternalRoute extends it after each success,
        // so later starts in the same city can attach to earlier external routes.
        RouteNetwork network = RouteNetwork.fromBlueprint(input.blueprint());
        ArrayList<ExternalPoiConnectionPlan.Connection> connections = new ArrayList<>();
        ArrayList<ExternalPoiConnectionPlan.UnconnectedPoi> unconnected = new ArrayList<>();
        // Keyed by targetKey (id@chunkX,chunkZ). A repeated target is counted as an avoided
        // duplicate and skipped without an unconnected entry.
        HashSet<String> seenTargets = new HashSet<>();
        // One slot per macro zone, indexed by progressionIndex, holding how many connections each
        // city has received so far.
        int[] perCity = new int[MacroZone.values().length];
        // Counts only starts that pass the duplicate check and are preplannable and generated,
        // whether or not they end up connected.
        int confirmed = 0;
        int technicallyUnplannable = 0;
        int routedNodes = 0;
        int reusedSegments = 0;
        int avoidedDuplicates = 0;
        // Used only by exclusion() to ask whether a start's footprint falls in an area the
        // blueprint protects from foreign structures.
        WorldBlueprintTerrainSampler cityMask = new WorldBlueprintTerrainSampler(
                input.blueprint(), 63);
        for (RankedStart ranked : starts) {
            ConfirmedStructureStart start = ranked.start();
            String targetKey = start.targetKey();
            // Set.add returns false for a key already processed, which is how duplicates are
            // detected.
            if (!seenTargets.add(targetKey)) {
                avoidedDuplicates++;
                continue;
            }
            if (!start.preplannable() || !start.confirmedGeneratedStart()) {
                technicallyUnplannable++;
                unconnected.add(unconnected(start,
                        ExternalPoiConnectionPlan.UnconnectedReason.TECHNICALLY_UNPLANNABLE));
                continue;
            }
            confirmed++;
            // Under the newer contracts a start also needs a provider connector definition that
            // matches its id and can run at preplan time; otherwise it is recorded as NO_PROFILE
            // with a detail string.
            if (currentC3 && !hasPreplanProviderClaim(
                    Objects.requireNonNull(connectorRegistry), start.structureId())) {
                unconnected.add(unconnected(start,
                        ExternalPoiConnectionPlan.UnconnectedReason.NO_PROFILE,
                        "no_frozen_preplan_provider"));
                continue;
            }
            ExternalPoiConnectionProfile profile = ranked.profile();
            // Exclusions are checked before city selection, so excluded starts never consume
            // routing budget or per-city capacity.
            Exclusion exclusion = exclusion(start, profile, cityMask);
            if (exclusion != Exclusion.NONE) {
                unconnected.add(unconnected(start, exclusion.reason));
                continue;
            }
            // A start without a profile gets a fallback policy: a footpath to the perimeter, 100
            // to 1,000 blocks, width 3, dirt surface, at most 250 per mille grade, no bridges, and
            // only its own zone.
            ConnectionPolicy policy = profile == null
                    ? ConnectionPolicy.unknownSurfaceFallback(start)
                    : ConnectionPolicy.from(profile);
            // Null means no city in the start's zone lies inside the policy's distance range; this
            // is reported as UNSAFE_TERRAIN.
            CitySelection selectedCity = selectCity(input.blueprint(), start, policy);
            if (selectedCity == null) {
                unconnected.add(unconnected(start,
                        ExternalPoiConnectionPlan.UnconnectedReason.UNSAFE_TERRAIN));
                continue;
            }
            int cityIndex = selectedCity.city().zone().progressionIndex();
            if (perCity[cityIndex] >= MAXIMUM_CONNECTIONS_PER_CITY) {
                unconnected.add(unconnected(start,
                        ExternalPoiConnectionPlan.UnconnectedReason.ROUTING_BUDGET));
                continue;
            }
            // Speculative entrances (confirmed entrance or perimeter fallback) are allowed only
            // when the generator does not use the newer contracts; under them only a
            // profile-defined entrance can succeed.
            ExternalPoiConnectionPlan.Point entrance = resolveEntrance(
                    start, profile, selectedCity.city(),
                    !CityWorldV3Versions.usesC3GenerationContracts(
                            input.blueprint().versions().generatorVersion()));
            // An entrance inside the structure's rotated footprint would route the road into the
            // building, so both null and inside entrances become INVALID_ENTRANCE.
            if (entrance == null || start.rotatedBounds().contains(entrance)) {
                unconnected.add(unconnected(start,
                        ExternalPoiConnectionPlan.UnconnectedReason.INVALID_ENTRANCE));
                continue;
            }
            // Picks the anchor of the selected city closest to the entrance; the route then runs
            // from that anchor to the entrance.
            RouteAnchor anchor = network.nearestCompatible(entrance,
                    selectedCity.city(), policy.connectionType());
            if (anchor == null) {
                unconnected.add(unconnected(start,
                        ExternalPoiConnectionPlan.UnconnectedReason.ROUTING_BUDGET));
                continue;
            }
            // The seed combines the world seed, the salt, both chunk coordinates multiplied by odd
            // 64-bit constants and the id hash, so the same start always gets the same curves
            // while neighbouring starts differ.
            long routeSeed = input.worldSeed() ^ ROUTE_SALT
                    ^ ((long) start.startChunkX() * 0x9E3779B97F4A7C15L)
                    ^ ((long) start.startChunkZ() * 0xD1B54A32D192ED03L)
                    ^ start.structureId().hashCode();
            // If earlier starts used up the whole budget, this start is rejected before any
            // routing work is done.
            int remainingRoutingNodes = MAXIMUM_ROUTING_NODES - routedNodes;
            if (remainingRoutingNodes <= 0) {
                unconnected.add(unconnected(start,
                        ExternalPoiConnectionPlan.UnconnectedReason.ROUTING_BUDGET,
                        "global_routing_budget"));
                continue;
            }
            // Routing gets only the remaining budget, and route() reports at most that many
            // examined nodes, so routedNodes never passes MAXIMUM_ROUTING_NODES.
            RouteResult route = route(routeSeed, anchor.point(), entrance, start,
                    input.confirmedStarts(), input.blueprint(), input.terrain(), policy,
                    foreignProtection, remainingRoutingNodes);
            // Work is charged even when routing fails, so failed starts also consume the global
            // budget; addExact raises an exception rather than wrapping on overflow.
            routedNodes = Math.addExact(routedNodes, route.examinedNodes());
            if (!route.success()) {
                unconnected.add(unconnected(start,
                        ExternalPoiConnectionPlan.UnconnectedReason.ROUTING_BUDGET,
                        route.failureDetail()));
                continue;
            }
            // External anchors keep their recorded reuse length, while city anchors are credited
            // at least one grid step. For example, a city path of width 3 stores max(8, 6) = 8 and
            // the official entrance stores 14.
            int reused = anchor.externalRoute() ? anchor.reusedBlocks()
                    : Math.max(ROUTING_STEP_BLOCKS, anchor.reusedBlocks());
            if (reused > 0) {
                reusedSegments++;
            }
            // Attaching to an earlier external route rather than a city road counts as a duplicate
            // road that was avoided.
            if (anchor.externalRoute()) {
                avoidedDuplicates++;
            }
            // The fingerprint hashes the target key, rotation, connection type, surface material
            // and every route point, so any change to the geometry changes it.
            String fingerprint = routeFingerprint(start, policy, route.points());
            ExternalPoiConnectionPlan.Connection connection =
                    new ExternalPoiConnectionPlan.Connection(
                            start.structureId(), start.startChunkX(), start.startChunkZ(),
                            start.rotatedBounds(), start.rotationQuarterTurns(), entrance,
                            policy.category(), policy.connectionType(), anchor.nodeId(),
                            route.points(), fingerprint, policy.roadWidthBlocks(),
                            policy.surfaceMaterial(), route.usesBridge(), route.bridge(),
                            reused);
            connections.add(connection);
            // Registers this route's points as anchors only after the connection is stored, so
            // later starts in the same city can branch off it.
            network.addExternalRoute(selectedCity.city().id(), connection);
            perCity[cityIndex]++;
        }
        // Diagnostics report counts gathered in the loop; the three trailing counters are fixed at
        // zero here.
        ExternalPoiConnectionPlan.Diagnostics diagnostics =
                new ExternalPoiConnectionPlan.Diagnostics(
                        confirmed, connections.size(), unconnected.size(),
                        technicallyUnplannable, routedNodes, MAXIMUM_ROUTING_NODES,
                        reusedSegments, avoidedDuplicates, 0, 0, 0);
        // The two leading integers and the identifier string are constants; everything else in the
        // plan comes from the loop above and the input hash.
        return new ExternalPoiConnectionPlan(
                1,
                1,
                "b7_settlements:city_world/external_poi_connections_v1",
                input.registrySettingsHash(), connections, unconnected, diagnostics);
    }

    /**
     * Returns the first profile in the given order that matches, so with the sorted list this is
     * the highest-priority match. Tag profiles test the start's tag set; other profiles compare
     * the selector with the structure id exactly.
     */
    private static Optional<ExternalPoiConnectionProfile> matchingProfile(
            ConfirmedStructureStart start, List<ExternalPoiConnectionProfile> profiles) {
        for (ExternalPoiConnectionProfile profile : profiles) {
            if (profile.structureTag()
                    ? start.structureTags().contains(profile.selector())
                    : start.structureId().equals(profile.selector())) {
                return Optional.of(profile);
            }
        }
        return Optional.empty();
    }

    /**
     * True if any connector definition of any registered provider both supports the preplan phase
     * and matches the structure id.
     */
    private static boolean hasPreplanProviderClaim(
            DtcStructureConnectorProviderRegistry registry, String structureId) {
        return registry.providerDefinitions().stream()
                .flatMap(provider -> provider.connectorDefinitions().stream())
                .anyMatch(definition -> definition.placementPhase().preplanCapable()
                        && definition.matchesStructureId(structureId));
    }

    /**
     * Checks run in a fixed order, and the first hit wins: a start flagged both underground and
     * aquatic reports UNDERGROUND. Flags on the start and on its profile are combined with OR, and
     * the footprint check against the city mask only runs when no flag applies.
     */
    private static Exclusion exclusion(ConfirmedStructureStart start,
            ExternalPoiConnectionProfile profile,
            WorldBlueprintTerrainSampler cityMask) {
        if (start.underground() || (profile != null && profile.underground())) {
            return Exclusion.UNDERGROUND;
        }
        if (start.aquatic() || (profile != null && profile.aquatic())) {
            return Exclusion.AQUATIC;
        }
        if (start.secret() || start.floating()
                || (profile != null && (profile.secret()
                        || profile.category()
                                == ExternalPoiConnectionProfile.Category.NO_CONNECTION
                        || profile.connectionType()
                                == ExternalPoiConnectionProfile.ConnectionType.NONE))) {
            return Exclusion.NO_CONNECTION;
        }
        // Copies the footprint into the blueprint's bounds type, which is what the terrain sampler
        // expects.
        var bounds = new WorldBlueprintV3.Bounds(
                start.rotatedBounds().minX(), start.rotatedBounds().minZ(),
                start.rotatedBounds().maxX(), start.rotatedBounds().maxZ());
        return cityMask.blocksForeignStructure(bounds)
                ? Exclusion.PROTECTED : Exclusion.NONE;
    }

    /**
     * A city is eligible when it shares the start's zone, appears in the policy's zone list if
     * that list is not empty, and lies within [minimum, min(1000, maximum)] blocks of the start.
     * The nearest eligible city wins, and on a distance tie the lower zone progression index wins;
     * returns null if none qualifies.
     */
    private static CitySelection selectCity(WorldBlueprintV3 blueprint,
            ConfirmedStructureStart start, ConnectionPolicy policy) {
        CitySelection best = null;
        for (var city : blueprint.cities()) {
            if ((!policy.allowedZones().isEmpty() && !policy.allowedZones().contains(city.zone()))
                    || start.zone() != city.zone()) {
                continue;
            }
            // Gap between the two rectangles, zero when they overlap; see distanceBetween.
            int distance = distanceBetween(start.rotatedBounds(), city.builtBounds());
            int maximum = Math.min(MAXIMUM_CONNECTION_DISTANCE_BLOCKS,
                    policy.maximumDistanceBlocks());
            if (distance < policy.minimumDistanceBlocks() || distance > maximum) {
                continue;
            }
            if (best == null || distance < best.distanceBlocks()
                    || distance == best.distanceBlocks()
                            && city.zone().progressionIndex()
                                    < best.city().zone().progressionIndex()) {
                best = new CitySelection(city, distance);
            }
        }
        return best;
    }

    /**
     * Tries three sources in order: the confirmed entrance (only with fallback allowed), the
     * profile's entrance template rotated to the start, and the closest perimeter point toward the
     * city (only with fallback allowed); returns null when none applies.
     */
    private static ExternalPoiConnectionPlan.Point resolveEntrance(ConfirmedStructureStart start,
            ExternalPoiConnectionProfile profile, WorldBlueprintV3.CitySpec city,
            boolean allowSpeculativePerimeterFallback) {
        // A confirmed entrance inside the footprint is moved just outside the nearest edge by
        // ensureOutside.
        if (allowSpeculativePerimeterFallback && start.confirmedEntrance().isPresent()) {
            return ensureOutside(start.confirmedEntrance().orElseThrow(),
                    start.rotatedBounds(), city.center());
        }
        if (profile != null && profile.entrance().isPresent()) {
            // The template is rotated by the start's quarter turns, placed relative to the
            // structure origin, moved one step in its outward direction, and then walked further
            // outward until it leaves the footprint.
            var rotated = profile.entrance().orElseThrow()
                    .rotate(start.rotationQuarterTurns());
            var point = new ExternalPoiConnectionPlan.Point(
                    start.origin().x() + rotated.x() + rotated.outward().stepX(),
                    start.origin().z() + rotated.z() + rotated.outward().stepZ());
            return pushOutside(point, start.rotatedBounds(), rotated.outward().stepX(),
                    rotated.outward().stepZ());
        }
        // With fallback disabled and no profile entrance, the result is null, which the caller
        // reports as INVALID_ENTRANCE.
        return allowSpeculativePerimeterFallback
                ? closestSafePerimeter(start.rotatedBounds(), city.center()) : null;
    }

    /**
     * A point already outside is returned unchanged; otherwise it moves one block past the nearest
     * edge, with ties resolved west, east, north, south. Example: bounds x and z 0..10 and point
     * (2,5) give distances 2, 8, 5, 5, so the result is (-1,5).
     */
    private static ExternalPoiConnectionPlan.Point ensureOutside(
            ExternalPoiConnectionPlan.Point point,
            ExternalPoiConnectionPlan.Bounds bounds, WorldBlueprintV3.Point toward) {
        if (!bounds.contains(point)) {
            return point;
        }
        int west = Math.abs(point.x() - bounds.minX()),
                east = Math.abs(bounds.maxX() - point.x()),
                north = Math.abs(point.z() - bounds.minZ()),
                south = Math.abs(bounds.maxZ() - point.z());
        int minimum = Math.min(Math.min(west, east), Math.min(north, south));
        if (minimum == west) {
            return new ExternalPoiConnectionPlan.Point(bounds.minX() - 1, point.z());
        }
        if (minimum == east) {
            return new ExternalPoiConnectionPlan.Point(bounds.maxX() + 1, point.z());
        }
        if (minimum == north) {
            return new ExternalPoiConnectionPlan.Point(point.x(), bounds.minZ() - 1);
        }
        if (minimum == south) {
            return new ExternalPoiConnectionPlan.Point(point.x(), bounds.maxZ() + 1);
        }
        return closestSafePerimeter(bounds, toward);
    }

    /**
     * Steps at most 64 times along the outward direction and returns null if the point is still
     * inside, which also happens when both step components are zero.
     */
    private static ExternalPoiConnectionPlan.Point pushOutside(
            ExternalPoiConnectionPlan.Point point, ExternalPoiConnectionPlan.Bounds bounds,
            int stepX, int stepZ) {
        int x = point.x(), z = point.z();
        for (int step = 0; step < 64
                && bounds.contains(new ExternalPoiConnectionPlan.Point(x, z)); step++) {
            x += stepX;
            z += stepZ;
        }
        var result = new ExternalPoiConnectionPlan.Point(x, z);
        return bounds.contains(result) ? null : result;
    }

    /**
     * Clamps the target point to the bounds and places the entrance one block beyond the side
     * closest to it. Example: bounds 0..20 and target (50,5) give distances west 50, east 30,
     * north 5, south 15, so the result is (20,-1).
     */
    private static ExternalPoiConnectionPlan.Point closestSafePerimeter(
            ExternalPoiConnectionPlan.Bounds bounds, WorldBlueprintV3.Point toward) {
        int x = clamp(toward.x(), bounds.minX(), bounds.maxX());
        int z = clamp(toward.z(), bounds.minZ(), bounds.maxZ());
        int west = Math.abs(toward.x() - bounds.minX()),
                east = Math.abs(toward.x() - bounds.maxX()),
                north = Math.abs(toward.z() - bounds.minZ()),
                south = Math.abs(toward.z() - bounds.maxZ());
        int minimum = Math.min(Math.min(west, east), Math.min(north, south));
        if (minimum == west) {
            return new ExternalPoiConnectionPlan.Point(bounds.minX() - 1, z);
        }
        if (minimum == east) {
            return new ExternalPoiConnectionPlan.Point(bounds.maxX() + 1, z);
        }
        if (minimum == north) {
            return new ExternalPoiConnectionPlan.Point(x, bounds.minZ() - 1);
        }
        return new ExternalPoiConnectionPlan.Point(x, bounds.maxZ() + 1);
    }

    /**
     * Tries the seeded curve candidates first and accepts the first one that passes the audit and
     * finalizes, bridge included. Only if none does is the remaining budget given to the grid
     * search, whose work is then offset by what the curves already used.
     */
    private static RouteResult route(long routeSeed, ExternalPoiConnectionPlan.Point start,
            ExternalPoiConnectionPlan.Point end, ConfirmedStructureStart target,
            List<ConfirmedStructureStart> allStarts, WorldBlueprintV3 blueprint,
            TerrainView terrain, ConnectionPolicy policy,
            ForeignStructureProtectionIndex foreignProtection, int routingNodeBudget) {
        int examined = 0;
        int[] bends = deterministicBends(routeSeed, start, end);
        for (int bend : bends) {
            List<ExternalPoiConnectionPlan.Point> candidate =
                    curvedCandidate(start, end, bend, routeSeed);
            RouteAudit audit = auditRoute(candidate, target, allStarts,
                    blueprint, terrain, policy, foreignProtection);
            examined += audit.samples();
            // When the budget is exceeded, the full budget is reported as used, so the caller's
            // running total reaches its limit.
            if (examined > routingNodeBudget) {
                return RouteResult.failed(routingNodeBudget, "global_routing_budget");
            }
            if (audit.valid()) {
                RouteResult finalized = finalizeRoute(
                        routeSeed, candidate, audit, examined, target, allStarts,
                        blueprint, terrain, policy, foreignProtection);
                if (finalized.examinedNodes() > routingNodeBudget) {
                    return RouteResult.failed(routingNodeBudget, "global_routing_budget");
                }
                // A candidate that audits as valid but fails finalization still charges its
                // bridge-validation samples before the next bend is tried.
                examined = finalized.examinedNodes();
                if (finalized.success()) {
                    return finalized;
                }
            }
        }
        int remaining = routingNodeBudget - examined;
        if (remaining <= 0) {
            return RouteResult.failed(routingNodeBudget, "global_routing_budget");
        }
        RouteResult grid = routeGrid(routeSeed, start, end, target, allStarts, blueprint,
                terrain, policy, foreignProtection, remaining);
        // Adds the curve attempts' work to the grid's count and turns the result into a budget
        // failure if the sum passes the limit.
        return grid.withExaminedOffset(examined, routingNodeBudget);
    }

    /**
     * Six bend offsets: the base is the distance divided by 8, clamped to 5..48, and the seed
     * picks the sign. Order is ±base, ±base/2, ±min(64, base+12). Example: distance 200 with a
     * positive sign gives 25, -25, 12, -12, 37, -37.
     */
    private static int[] deterministicBends(long routeSeed,
            ExternalPoiConnectionPlan.Point start, ExternalPoiConnectionPlan.Point end) {
        int distance = Math.max(1, (int) Math.round(Math.hypot(
                (double) end.x() - start.x(), (double) end.z() - start.z())));
        int base = Math.max(5, Math.min(48, distance / 8));
        int sign = (CityWorldV3Math.mix64(routeSeed) & 1L) == 0 ? 1 : -1;
        return new int[] { sign * base, -sign * base, sign * base / 2, -sign * base / 2,
                sign * Math.min(64, base + 12), -sign * Math.min(64, base + 12) };
    }

    /**
     * Samples a cubic Bézier curve. The first control point sits 31% along the chord, pushed
     * sideways by the bend along the left normal; the second sits at 69%, pushed the opposite way
     * by 0.35 times the bend times a seeded factor of 0.82 plus 0.36 times a seeded unit value.
     * The number of segments is ceil(length/20) clamped to 4..48, so a 100-block chord gives 5
     * segments and at most 6 points.
     */
    private static List<ExternalPoiConnectionPlan.Point> curvedCandidate(
            ExternalPoiConnectionPlan.Point start, ExternalPoiConnectionPlan.Point end,
            int bend, long seed) {
        double dx = (double) end.x() - start.x(), dz = (double) end.z() - start.z();
        double length = Math.max(1.0, Math.hypot(dx, dz));
        double nx = -dz / length, nz = dx / length;
        double asymmetry = 0.82 + CityWorldV3Math.unit(seed ^ 0x43555256455f5633L) * 0.36;
        double control1X = start.x() + dx * 0.31 + nx * bend;
        double control1Z = start.z() + dz * 0.31 + nz * bend;
        double control2X = start.x() + dx * 0.69 - nx * bend * 0.35 * asymmetry;
        double control2Z = start.z() + dz * 0.69 - nz * bend * 0.35 * asymmetry;
        int segments = clamp((int) Math.ceil(length / 20.0), 4, 48);
        ArrayList<ExternalPoiConnectionPlan.Point> points =
                new ArrayList<>(segments + 1);
        for (int index = 0; index <= segments; index++) {
            double t = (double) index / segments;
            double u = 1.0 - t;
            int x = (int) Math.round(u * u * u * start.x()
                    + 3.0 * u * u * t * control1X
                    + 3.0 * u * t * t * control2X
                    + t * t * t * end.x());
            int z = (int) Math.round(u * u * u * start.z()
                    + 3.0 * u * u * t * control1Z
                    + 3.0 * u * t * t * control2Z
                    + t * t * t * end.z());
            var point = new ExternalPoiConnectionPlan.Point(x, z);
            // Rounding to whole blocks can produce the same point twice in a row on short or
            // tightly bent curves; repeats are dropped.
            if (points.isEmpty() || !points.getLast().equals(point)) {
                points.add(point);
            }
        }
        // Guarantees the route begins exactly at the anchor and ends exactly at the entrance, even
        // if rounding moved the first or last sample.
        if (!points.getFirst().equals(start)) {
            points.addFirst(start);
        }
        if (!points.getLast().equals(end)) {
            points.add(end);
        }
        return List.copyOf(points);
    }

    /**
     * A route that touches no river is accepted as it is. Otherwise a bridge is planned, the
     * rebuilt route is audited again, and every river cell it crosses must lie inside the bridge's
     * channel rectangle.
     */
    private static RouteResult finalizeRoute(long routeSeed,
            List<ExternalPoiConnectionPlan.Point> route, RouteAudit audit,
            int examinedNodes, ConfirmedStructureStart target,
            List<ConfirmedStructureStart> allStarts, WorldBlueprintV3 blueprint,
            TerrainView terrain, ConnectionPolicy policy,
            ForeignStructureProtectionIndex foreignProtection) {
        if (!audit.usesBridge()) {
            return new RouteResult(true, route, false, Optional.empty(), examinedNodes, "");
        }
        Optional<BridgeRoute> planned = planCardinalBridge(routeSeed, route, target, allStarts,
                blueprint, terrain, policy, foreignProtection);
        if (planned.isEmpty()) {
            return RouteResult.failed(examinedNodes, "river_bridge_geometry");
        }
        BridgeRoute bridged = planned.orElseThrow();
        RouteAudit finalAudit = auditRoute(bridged.points(), target, allStarts,
                blueprint, terrain, policy, foreignProtection);
        // The rebuilt route must still be valid and still cross a river; a route that no longer
        // crosses water would break the rule that a result holding a bridge also reports
        // usesBridge.
        if (!finalAudit.valid() || !finalAudit.usesBridge()
                || !allRiverSamplesInsideBridge(
                        bridged.points(), bridged.bridge(), terrain)) {
            return RouteResult.failed(examinedNodes + finalAudit.samples(),
                    "river_bridge_validation");
        }
        return new RouteResult(true, bridged.points(), true, Optional.of(bridged.bridge()),
                examinedNodes + finalAudit.samples(), "");
    }

    /**
     * Bridges need a policy that allows them, a road at least 4 wide, and a type other than the
     * footpath types. Each segment is walked block by block, and at each river block the crossing
     * is tried first along the segment's dominant axis and then, with a different seed, along the
     * other axis; the first crossing that works is returned.
     */
    private static Optional<BridgeRoute> planCardinalBridge(long routeSeed,
            List<ExternalPoiConnectionPlan.Point> route, ConfirmedStructureStart target,
            List<ConfirmedStructureStart> allStarts, WorldBlueprintV3 blueprint,
            TerrainView terrain, ConnectionPolicy policy,
            ForeignStructureProtectionIndex foreignProtection) {
        if (!policy.bridgeAllowed() || policy.roadWidthBlocks() < 4
                || policy.connectionType()
                    == ExternalPoiConnectionProfile.ConnectionType.FOOTPATH
                || policy.connectionType()
                    == ExternalPoiConnectionProfile.ConnectionType.FOOTPATH_TO_PERIMETER) {
            return Optional.empty();
        }
        for (int segment = 1; segment < route.size(); segment++) {
            var a = route.get(segment - 1);
            var b = route.get(segment);
            int dx = b.x() - a.x(), dz = b.z() - a.z();
            // Using the larger of |dx| and |dz| as the step count visits every block along the
            // segment, so narrow river cells are not skipped.
            int steps = Math.max(1, Math.max(Math.abs(dx), Math.abs(dz)));
            boolean preferX = Math.abs(dx) >= Math.abs(dz);
            for (int step = 0; step <= steps; step++) {
                int x = a.x() + (int) Math.round(dx * (step / (double) steps));
                int z = a.z() + (int) Math.round(dz * (step / (double) steps));
                if (terrain.waterClass(x, z)
                        != LandWaterTopology.WaterClass.RIVER) {
                    continue;
                }
                Optional<BridgeRoute> preferred = bridgeAcrossAxis(routeSeed, route,
                        x, z, preferX, target, allStarts, blueprint, terrain, policy,
                        foreignProtection);
                if (preferred.isPresent()) {
                    return preferred;
                }
                Optional<BridgeRoute> alternate = bridgeAcrossAxis(routeSeed
                        ^ 0x4252494447455f32L, route, x, z, !preferX, target,
                        allStarts, blueprint, terrain, policy, foreignProtection);
                if (alternate.isPresent()) {
                    return alternate;
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Measures the river along one axis through the given water cell, then checks the whole deck
     * footprint and builds the bridge geometry plus a route rerouted over it. Returns empty if the
     * span is outside 4..32, the banks are not land, not stable or differ in height by more than
     * 2, or any deck cell is blocked or sits on large or deep water.
     */
    private static Optional<BridgeRoute> bridgeAcrossAxis(long routeSeed,
            List<ExternalPoiConnectionPlan.Point> route, int waterX, int waterZ,
            boolean alongX, ConfirmedStructureStart target,
            List<ConfirmedStructureStart> allStarts, WorldBlueprintV3 blueprint,
            TerrainView terrain, ConnectionPolicy policy,
            ForeignStructureProtectionIndex foreignProtection) {
        int centerAxis = alongX ? waterX : waterZ, cross = alongX ? waterZ : waterX;
        int low = centerAxis, high = centerAxis;
        // Growth stops once the span passes 32, so a river wider than that ends at 33 and is
        // rejected by the span check below without being scanned further.
        while (high - low + 1 <= 32
                && waterClass(terrain, alongX, low - 1, cross)
                    == LandWaterTopology.WaterClass.RIVER) {
            low--;
        }
        while (high - low + 1 <= 32
                && waterClass(terrain, alongX, high + 1, cross)
                    == LandWaterTopology.WaterClass.RIVER) {
            high++;
        }
        int waterSpan = high - low + 1;
        if (waterSpan < 4
                || waterSpan > 32
                || waterClass(terrain, alongX, low - 1, cross)
                    != LandWaterTopology.WaterClass.LAND
                || waterClass(terrain, alongX, high + 1, cross)
                    != LandWaterTopology.WaterClass.LAND) {
            return Optional.empty();
        }
        var lowBank = pointOnAxis(alongX, low - 1, cross);
        var highBank = pointOnAxis(alongX, high + 1, cross);
        if (!terrain.stable(lowBank.x(), lowBank.z())
                || !terrain.stable(highBank.x(), highBank.z())) {
            return Optional.empty();
        }
        int lowY = terrain.surfaceY(lowBank.x(), lowBank.z());
        int highY = terrain.surfaceY(highBank.x(), highBank.z());
        int bankDifference = Math.abs(lowY - highY);
        if (bankDifference > 2) {
            return Optional.empty();
        }
        // The deck is the road plus one sidewalk on each side, centred on the crossing line.
        // Example: a road of width 5 gives a deck of 7 running from cross-3 to cross+3.
        int sidewalkWidth = 1, deckWidth = policy.roadWidthBlocks() + sidewalkWidth * 2;
        int crossMinimum = cross - (deckWidth - 1) / 2,
                crossMaximum = crossMinimum + deckWidth - 1;
        int maxDepth = 0;
        // Every deck cell from bank to bank, banks included, must be stable and free of plots,
        // protected structures and large water, with zero clearance because the deck rectangle is
        // the footprint; the deepest river cell is tracked to size the supports.
        for (int axis = low - 1; axis <= high + 1; axis++) {
            for (int crossAxis = crossMinimum; crossAxis <= crossMaximum; crossAxis++) {
                int x = alongX ? axis : crossAxis, z = alongX ? crossAxis : axis;
                var water = terrain.waterClass(x, z);
                if (water == LandWaterTopology.WaterClass.OCEAN
                        || water == LandWaterTopology.WaterClass.COAST
                        || water == LandWaterTopology.WaterClass.SCENIC_WATER
                        || !terrain.stable(x, z)
                        || !blockReason(x, z, target, allStarts, blueprint,
                            foreignProtection).isEmpty()) {
                    return Optional.empty();
                }
                if (water == LandWaterTopology.WaterClass.RIVER) {
                    int depth = terrain.waterDepthBlocks(x, z);
                    if (depth > 32) {
                        return Optional.empty();
                    }
                    maxDepth = Math.max(maxDepth, depth);
                }
            }
        }
        // The deck spans both bank cells, the channel covers only the water cells, and the free
        // lane is a strip of at most 3 blocks centred on the crossing line over the full deck
        // length.
        TerrainRegion.Rect deck = alongX
                ? new TerrainRegion.Rect(low - 1, crossMinimum, high + 1, crossMaximum)
                : new TerrainRegion.Rect(crossMinimum, low - 1, crossMaximum, high + 1);
        TerrainRegion.Rect channel = alongX
                ? new TerrainRegion.Rect(low, crossMinimum, high, crossMaximum)
                : new TerrainRegion.Rect(crossMinimum, low, crossMaximum, high);
        int laneWidth = Math.min(3, policy.roadWidthBlocks());
        int laneMinimum = cross - (laneWidth - 1) / 2;
        int laneMaximum = laneMinimum + laneWidth - 1;
        TerrainRegion.Rect freeLane = alongX
                ? new TerrainRegion.Rect(low - 1, laneMinimum, high + 1, laneMaximum)
                : new TerrainRegion.Rect(laneMinimum, low - 1, laneMaximum, high + 1);
        // The bank nearer the route's start, which is the city anchor, is crossed first, and the
        // direction sign points from that bank to the other.
        var start = route.getFirst();
        boolean lowFirst = squaredDistance(start, lowBank)
                <= squaredDistance(start, highBank);
        var firstBank = lowFirst ? lowBank : highBank;
        var secondBank = lowFirst ? highBank : lowBank;
        int direction = alongX
                ? Integer.signum(secondBank.x() - firstBank.x())
                : Integer.signum(secondBank.z() - firstBank.z());
        // Approach points sit one grid step beyond each bank on the crossing line, so the road
        // reaches the deck straight along the bridge axis.
        var before = alongX
                ? new ExternalPoiConnectionPlan.Point(
                        firstBank.x() - direction * ROUTING_STEP_BLOCKS, cross)
                : new ExternalPoiConnectionPlan.Point(
                        cross, firstBank.z() - direction * ROUTING_STEP_BLOCKS);
        var after = alongX
                ? new ExternalPoiConnectionPlan.Point(
                        secondBank.x() + direction * ROUTING_STEP_BLOCKS, cross)
                : new ExternalPoiConnectionPlan.Point(
                        cross, secondBank.z() + direction * ROUTING_STEP_BLOCKS);
        // The original curve is cut around the crossing and rejoined through the approach points
        // and both banks.
        List<ExternalPoiConnectionPlan.Point> adjusted = bridgeAdjustedRoute(
                routeSeed, route, before, firstBank, secondBank, after);
        // The deck sits at the higher bank; support tops are 3 below the deck, and the river bed
        // is at least 4 below it or deeper for deep water. Example: banks at 64 and 63 with
        // maximum depth 6 give a deck of 64, a top of 61 and a bed of min(61, 58) = 58.
        int deckY = Math.max(lowY, highY);
        int topY = deckY - 3;
        int bedY = Math.min(topY, deckY - Math.max(4, maxDepth));
        ArrayList<CityHydrologyPlan.Pier> piers = new ArrayList<>();
        // Spans under 12 get no piers; longer ones get span/10 piers (at least 1), evenly spaced.
        // Example: span 25 with high-low = 24 gives 2 piers at low+8 and low+16, each with two
        // columns set one block in from the deck edges.
        int pierCount = waterSpan >= 12 ? Math.max(1, waterSpan / 10) : 0;
        for (int index = 0; index < pierCount; index++) {
            int axis = low + (index + 1) * (high - low) / (pierCount + 1);
            int firstCross = crossMinimum + 1, secondCross = crossMaximum - 1;
            var first = alongX
                    ? new CityHydrologyPlan.SupportColumn(axis, firstCross, bedY, topY)
                    : new CityHydrologyPlan.SupportColumn(firstCross, axis, bedY, topY);
            var second = alongX
                    ? new CityHydrologyPlan.SupportColumn(axis, secondCross, bedY, topY)
                    : new CityHydrologyPlan.SupportColumn(secondCross, axis, bedY, topY);
            piers.add(new CityHydrologyPlan.Pier(axis, List.of(first, second)));
        }
        // One mixed value gives both the bridge id suffix and the style index; floorMod keeps the
        // index in range when the upper 32 bits are negative.
        long mixed = CityWorldV3Math.mix64(routeSeed ^ 0x4558545f42524944L);
        var axisDirection = alongX
                ? (direction > 0 ? CardinalDirection.EAST : CardinalDirection.WEST)
                : (direction > 0 ? CardinalDirection.SOUTH : CardinalDirection.NORTH);
        var geometry = new CityHydrologyPlan.Bridge(
                "v3_external_bridge_" + Long.toUnsignedString(mixed, 16),
                "external:" + target.targetKey(),
                CityHydrologyPlan.BridgeStyle.values()[Math.floorMod(
                        (int) (mixed >>> 32),
                        CityHydrologyPlan.BridgeStyle.values().length)],
                axisDirection, deck, deck, channel, freeLane, deckY, waterSpan,
                bankDifference, policy.roadWidthBlocks(), sidewalkWidth, piers,
                policy.surfaceMaterial(), "minecraft:stone_bricks",
                "minecraft:iron_bars",
                List.of("minecraft:stone_bricks", "minecraft:cracked_stone_bricks",
                        "minecraft:mossy_stone_bricks", "minecraft:polished_andesite"),
                "exec-b7e53602-ac7a-40d7-b339-d3a99bf6b33c");
        return Optional.of(new BridgeRoute(adjusted, geometry));
    }

    /**
     * Keeps the original route up to the point nearest the first approach, curves into that
     * approach, crosses both banks to the far approach, curves back to the original point nearest
     * it, and then continues along the original. The first index is capped at size-2 so the second
     * search always has a later point to choose.
     */
    private static List<ExternalPoiConnectionPlan.Point> bridgeAdjustedRoute(long seed,
            List<ExternalPoiConnectionPlan.Point> original,
            ExternalPoiConnectionPlan.Point before,
            ExternalPoiConnectionPlan.Point firstBank,
            ExternalPoiConnectionPlan.Point secondBank,
            ExternalPoiConnectionPlan.Point after) {
        int firstIndex = nearestRouteIndex(original, before, 0, Math.max(0, original.size() - 2));
        int secondIndex = nearestRouteIndex(original, after,
                Math.min(original.size() - 1, firstIndex + 1), original.size() - 1);
        var approach = original.get(firstIndex);
        var departure = original.get(secondIndex);
        // The approach curve uses the first seeded bend for this leg and the departure curve uses
        // its negation, so the two legs bow to opposite sides.
        int bend = deterministicBends(seed, approach, before)[0];
        ArrayList<ExternalPoiConnectionPlan.Point> result = new ArrayList<>();
        for (int index = 0; index <= firstIndex; index++) {
            addDistinct(result, original.get(index));
        }
        for (var point : curvedCandidate(approach, before, bend, seed ^ 0x415050524f414348L)) {
            addDistinct(result, point);
        }
        addDistinct(result, firstBank);
        addDistinct(result, secondBank);
        addDistinct(result, after);
        for (var point : curvedCandidate(after, departure, -bend, seed ^ 0x4445504152545552L)) {
            addDistinct(result, point);
        }
        for (int index = secondIndex + 1; index < original.size(); index++) {
            addDistinct(result, original.get(index));
        }
        return List.copyOf(result);
    }

    /**
     * Linear scan over an inclusive index range using squared distance; the strict comparison
     * keeps the earliest index on ties.
     */
    private static int nearestRouteIndex(List<ExternalPoiConnectionPlan.Point> route,
            ExternalPoiConnectionPlan.Point target, int minimum, int maximum) {
        int selected = minimum;
        long best = Long.MAX_VALUE;
        for (int index = minimum; index <= maximum; index++) {
            long distance = squaredDistance(route.get(index), target);
            if (distance < best) {
                best = distance;
                selected = index;
            }
        }
        return selected;
    }

    /**
     * Walks the final route block by block; any river cell outside the bridge's channel rectangle
     * means the road would cross water with no bridge.
     */
    private static boolean allRiverSamplesInsideBridge(
            List<ExternalPoiConnectionPlan.Point> route,
            CityHydrologyPlan.Bridge bridge, TerrainView terrain) {
        for (int segment = 1; segment < route.size(); segment++) {
            var a = route.get(segment - 1);
            var b = route.get(segment);
            int dx = b.x() - a.x(), dz = b.z() - a.z();
            int steps = Math.max(1, Math.max(Math.abs(dx), Math.abs(dz)));
            for (int step = 0; step <= steps; step++) {
                int x = a.x() + (int) Math.round(dx * (step / (double) steps));
                int z = a.z() + (int) Math.round(dz * (step / (double) steps));
                if (terrain.waterClass(x, z) == LandWaterTopology.WaterClass.RIVER
                        && !bridge.channelBounds().contains(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Maps axis/cross coordinates back to world x/z, so the span search is written once for both
     * orientations.
     */
    private static LandWaterTopology.WaterClass waterClass(TerrainView terrain,
            boolean alongX, int axis, int cross) {
        return alongX ? terrain.waterClass(axis, cross) : terrain.waterClass(cross, axis);
    }

    /**
     * Same axis-to-world mapping as waterClass above, but producing a point.
     */
    private static ExternalPoiConnectionPlan.Point pointOnAxis(boolean alongX,
            int axis, int cross) {
        return alongX ? new ExternalPoiConnectionPlan.Point(axis, cross)
                : new ExternalPoiConnectionPlan.Point(cross, axis);
    }

    /**
     * Uses long arithmetic so coordinate differences of ±2^31 cannot overflow when squared.
     */
    private static long squaredDistance(ExternalPoiConnectionPlan.Point first,
            ExternalPoiConnectionPlan.Point second) {
        long dx = (long) first.x() - second.x(), dz = (long) first.z() - second.z();
        return dx * dx + dz * dz;
    }

    private static void addDistinct(ArrayList<ExternalPoiConnectionPlan.Point> points,
            ExternalPoiConnectionPlan.Point point) {
        if (points.isEmpty() || !points.getLast().equals(point)) {
            points.add(point);
        }
    }

    /**
     * Samples each segment about every 4 blocks, starting one step after the segment's first
     * point, so each vertex is checked once as the end of its segment and the first vertex only
     * supplies the starting height. Stability, blockers, large water, river depth and width, and
     * grade are checked in that order, and the first failure stops with its reason and the samples
     * used so far.
     */
    private static RouteAudit auditRoute(List<ExternalPoiConnectionPlan.Point> route,
            ConfirmedStructureStart target, List<ConfirmedStructureStart> allStarts,
            WorldBlueprintV3 blueprint, TerrainView terrain, ConnectionPolicy policy,
            ForeignStructureProtectionIndex foreignProtection) {
        int samples = 0, riverRun = 0, maximumRiverRun = 0;
        int previousY = terrain.surfaceY(route.getFirst().x(), route.getFirst().z());
        for (int segment = 1; segment < route.size(); segment++) {
            var a = route.get(segment - 1);
            var b = route.get(segment);
            int dx = b.x() - a.x(), dz = b.z() - a.z();
            int length = Math.max(1, (int) Math.ceil(Math.hypot(dx, dz)));
            int count = Math.max(1,
                    (length + DIRECT_SAMPLE_STEP_BLOCKS - 1) / DIRECT_SAMPLE_STEP_BLOCKS);
            for (int step = 1; step <= count; step++) {
                int x = a.x() + (int) Math.round(dx * (step / (double) count));
                int z = a.z() + (int) Math.round(dz * (step / (double) count));
                samples++;
                if (!terrain.stable(x, z)) {
                    return new RouteAudit(false, false, samples, "unstable");
                }
                // The clearance is half the road width, at least 1, so wider roads keep further
                // from plots and foreign structures.
                String blocking = blockReason(x, z, target, allStarts, blueprint,
                        foreignProtection, Math.max(1, policy.roadWidthBlocks() / 2));
                if (!blocking.isEmpty()) {
                    return new RouteAudit(false, false, samples, blocking);
                }
                var water = terrain.waterClass(x, z);
                if (water == LandWaterTopology.WaterClass.OCEAN
                        || water == LandWaterTopology.WaterClass.COAST
                        || water == LandWaterTopology.WaterClass.SCENIC_WATER) {
                    return new RouteAudit(false, false, samples, "large_water");
                }
                if (water == LandWaterTopology.WaterClass.RIVER) {
                    if (!policy.bridgeAllowed()
                            || terrain.waterDepthBlocks(x, z) > 32) {
                        return new RouteAudit(false, false, samples,
                                "river_bridge_contract");
                    }
                    // Consecutive river samples add 4 blocks each, so the ninth in a row passes 32
                    // and fails; any land sample resets the run.
                    riverRun += DIRECT_SAMPLE_STEP_BLOCKS;
                    maximumRiverRun = Math.max(maximumRiverRun, riverRun);
                    if (maximumRiverRun > 32) {
                        return new RouteAudit(false, false, samples,
                                "river_too_wide");
                    }
                } else {
                    riverRun = 0;
                }
                // Grade in per mille uses a fixed 4-block run. Example: a 1-block rise gives 250,
                // which the fallback policy's limit of 250 accepts, while a 2-block rise gives 500
                // and fails.
                int y = terrain.surfaceY(x, z);
                int horizontal = Math.max(1, DIRECT_SAMPLE_STEP_BLOCKS);
                int grade = Math.abs(y - previousY) * 1000 / horizontal;
                if (grade > policy.maximumGradePermille()) {
                    return new RouteAudit(false, false, samples, "grade");
                }
                previousY = y;
            }
        }
        // usesBridge is true when any river sample was seen, which tells finalizeRoute to plan a
        // bridge.
        return new RouteAudit(true, maximumRiverRun > 0, samples, "");
    }

    private static boolean blockedByCityOrForeign(int x, int z,
            ConfirmedStructureStart target, List<ConfirmedStructureStart> starts,
            WorldBlueprintV3 blueprint, ForeignStructureProtectionIndex foreignProtection) {
        return !blockReason(x, z, target, starts, blueprint, foreignProtection).isEmpty();
    }

    /**
     * Zero-clearance form used for bridge deck cells.
     */
    private static String blockReason(int x, int z,
            ConfirmedStructureStart target, List<ConfirmedStructureStart> starts,
            WorldBlueprintV3 blueprint, ForeignStructureProtectionIndex foreignProtection) {
        return blockReason(x, z, target, starts, blueprint, foreignProtection, 0);
    }

    /**
     * Returns an empty string when the cell is free, otherwise a reason. Reasons are checked in
     * this order: city plots grown by the clearance, a 5×5 area around the start spawn when a
     * START_FOREST city exists, then foreign structures, then the target's own footprint. A
     * non-empty protection index alone decides the foreign check and returns straight away;
     * otherwise other starts are grown by clearance+2, and the target's footprint blocks every
     * cell except its confirmed entrance when one exists.
     */
    private static String blockReason(int x, int z,
            ConfirmedStructureStart target, List<ConfirmedStructureStart> starts,
            WorldBlueprintV3 blueprint, ForeignStructureProtectionIndex foreignProtection,
            int clearance) {
        var targetEntrance = target.confirmedEntrance().orElse(null);
        for (var city : blueprint.cities()) {
            for (var district : city.districts()) {
                for (var plot : district.plots()) {
                    var bounds = plot.bounds();
                    if (x >= bounds.minX() - clearance && x <= bounds.maxX() + clearance
                            && z >= bounds.minZ() - clearance
                            && z <= bounds.maxZ() + clearance) {
                        return "city_plot";
                    }
                }
            }
            if (city.zone() == MacroZone.START_FOREST) {
                var spawn = blueprint.startSpawn().point();
                if (Math.abs(x - spawn.x()) <= 2 && Math.abs(z - spawn.z()) <= 2) {
                    return "spawn";
                }
            }
        }
        if (!foreignProtection.isEmpty()) {
            return foreignProtection.blocksFootprint(
                    x, z, clearance, Optional.of(target.targetKey()))
                    ? "foreign_structure_protection" : "";
        }
        for (var other : starts) {
            if (other == target) {
                continue;
            }
            if (expandedContains(other.rotatedBounds(), x, z, clearance + 2)) {
                return "foreign_structure";
            }
        }
        return targetEntrance != null && target.rotatedBounds()
                .contains(new ExternalPoiConnectionPlan.Point(x, z))
                && (x != targetEntrance.x() || z != targetEntrance.z())
                ? "target_foundation" : "";
    }

    /**
     * Searches for a route with A* on an 8-block grid bounded by the remaining budget. The raw
     * path is rebuilt from parent links, smoothed, audited and finalized; if the smoothed path
     * fails, the unsmoothed path gets the same treatment.
     */
    private static RouteResult routeGrid(long routeSeed,
            ExternalPoiConnectionPlan.Point start, ExternalPoiConnectionPlan.Point end,
            ConfirmedStructureStart target, List<ConfirmedStructureStart> allStarts,
            WorldBlueprintV3 blueprint, TerrainView terrain,
            ConnectionPolicy policy, ForeignStructureProtectionIndex foreignProtection,
            int routingNodeBudget) {
        // Bounding box of both endpoints widened by the margin; the lines below round it outward
        // so the end point falls exactly on a node.
        int rawMinX = Math.min(start.x(), end.x()) - ROUTING_MARGIN_BLOCKS;
        int rawMinZ = Math.min(start.z(), end.z()) - ROUTING_MARGIN_BLOCKS;
        int rawMaxX = Math.max(start.x(), end.x()) + ROUTING_MARGIN_BLOCKS;
        int rawMaxZ = Math.max(start.z(), end.z()) + ROUTING_MARGIN_BLOCKS;
        // Align the grid to the end point so that it lies exactly on a grid node.
        int minX = end.x() - Math.ceilDiv(end.x() - rawMinX, ROUTING_STEP_BLOCKS)
                * ROUTING_STEP_BLOCKS;
        int minZ = end.z() - Math.ceilDiv(end.z() - rawMinZ, ROUTING_STEP_BLOCKS)
                * ROUTING_STEP_BLOCKS;
        int maxX = end.x() + Math.ceilDiv(rawMaxX - end.x(), ROUTING_STEP_BLOCKS)
                * ROUTING_STEP_BLOCKS;
        int maxZ = end.z() + Math.ceilDiv(rawMaxZ - end.z(), ROUTING_STEP_BLOCKS)
                * ROUTING_STEP_BLOCKS;
        // Example: start (0,0) and end (100,40) give x from -100 to 196 and z from -96 to 136, so
        // the grid is 38 by 30, or 1,140 nodes.
        int width = Math.floorDiv(maxX - minX, ROUTING_STEP_BLOCKS) + 1,
                height = Math.floorDiv(maxZ - minZ, ROUTING_STEP_BLOCKS) + 1;
        // The grid never holds more nodes than the remaining routing budget allows.
        int gridNodeLimit = Math.min(MAXIMUM_ROUTING_NODES, routingNodeBudget);
        // Below 9 nodes not even a 3×3 grid fits, so the search is not attempted and no work is
        // charged.
        if (gridNodeLimit < 9) {
            return RouteResult.failed(0, "global_routing_budget");
        }
        // Removes one ring of cells at a time from every side until the grid fits the node limit;
        // since each edge moves by a whole step the end stays aligned, and a grid narrower than 3
        // cells fails.
        while ((long) width * height > gridNodeLimit) {
            minX += ROUTING_STEP_BLOCKS;
            minZ += ROUTING_STEP_BLOCKS;
            maxX -= ROUTING_STEP_BLOCKS;
            maxZ -= ROUTING_STEP_BLOCKS;
            width = Math.floorDiv(maxX - minX, ROUTING_STEP_BLOCKS) + 1;
            height = Math.floorDiv(maxZ - minZ, ROUTING_STEP_BLOCKS) + 1;
            if (width < 3 || height < 3) {
                return RouteResult.failed(0, "grid_bounds");
            }
        }
        int nodes = width * height;
        // costs holds the best known cost from the source (MAX_VALUE means unreached), parents the
        // predecessor node (-1 means none), and closed marks expanded nodes.
        int[] costs = new int[nodes];
        int[] parents = new int[nodes];
        byte[] closed = new byte[nodes];
        Arrays.fill(costs, Integer.MAX_VALUE);
        Arrays.fill(parents, -1);
        int maxCellX = width - 1;
        int maxCellZ = height - 1;
        // The endpoints snap to their nearest cells; the end lands exactly on a node because of
        // the alignment, and clamping only matters once shrinking has cut the end outside the box.
        int startX = clamp(Math.round((start.x() - minX) / (float) ROUTING_STEP_BLOCKS),
                0, maxCellX);
        int startZ = clamp(Math.round((start.z() - minZ) / (float) ROUTING_STEP_BLOCKS),
                0, maxCellZ);
        int endX = clamp(Math.round((end.x() - minX) / (float) ROUTING_STEP_BLOCKS),
                0, maxCellX);
        int endZ = clamp(Math.round((end.z() - minZ) / (float) ROUTING_STEP_BLOCKS),
                0, maxCellZ);
        // The source may be moved up to 3 rings from the snapped start cell to find a usable node;
        // the goal cell is never checked in this way.
        int source = nearestSafeGridEndpoint(start, startX, startZ, minX, minZ, width,
                height, target, allStarts, blueprint, terrain, policy, foreignProtection);
        if (source < 0) {
            return RouteResult.failed(0, "no_safe_grid_source");
        }
        startX = source % width;
        startZ = source / width;
        int goal = endX + endZ * width;
        costs[source] = 0;
        // The open set reads the shared costs array, so a lower cost written there followed by
        // pushOrDecrease reorders the node.
        PrimitiveOpenSet open = new PrimitiveOpenSet(nodes, costs, width, endX, endZ, routeSeed);
        open.pushOrDecrease(source);
        int examined = 0;
        // The first four moves are orthogonal and the last four diagonal; the cost run below
        // depends on this order.
        int[] moveX = { 1, 0, -1, 0, 1, -1, -1, 1 };
        int[] moveZ = { 0, 1, 0, -1, 1, 1, -1, -1 };
        // The search stops when the goal is closed, the open set empties, or the number of closed
        // nodes reaches the budget.
        while (!open.isEmpty() && examined < routingNodeBudget) {
            int bestNode = open.pop();
            // A guard for nodes that are already closed; pushOrDecrease keeps at most one heap
            // entry per node.
            if (closed[bestNode] != 0) {
                continue;
            }
            closed[bestNode] = 1;
            examined++;
            if (bestNode == goal) {
                break;
            }
            int gx = bestNode % width, gz = bestNode / width;
            int worldX = minX + gx * ROUTING_STEP_BLOCKS;
            int worldZ = minZ + gz * ROUTING_STEP_BLOCKS;
            int baseY = terrain.surfaceY(worldX, worldZ);
            for (int direction = 0; direction < moveX.length; direction++) {
                int nx = gx + moveX[direction], nz = gz + moveZ[direction];
                if (nx < 0 || nz < 0 || nx >= width || nz >= height) {
                    continue;
                }
                int next = nx + nz * width;
                if (closed[next] != 0) {
                    continue;
                }
                int x = minX + nx * ROUTING_STEP_BLOCKS;
                int z = minZ + nz * ROUTING_STEP_BLOCKS;
                // A neighbour must be stable and unblocked, and the straight segment to it must
                // pass gridStepAllowed, which samples terrain between the two nodes.
                int clearance = Math.max(1, policy.roadWidthBlocks() / 2);
                if (!terrain.stable(x, z)
                        || !blockReason(x, z, target, allStarts, blueprint,
                                foreignProtection, clearance).isEmpty()
                        || !gridStepAllowed(worldX, worldZ, x, z, target, allStarts,
                                blueprint, terrain, policy, foreignProtection,
                                clearance)) {
                    continue;
                }
                var water = terrain.waterClass(x, z);
                if (water == LandWaterTopology.WaterClass.OCEAN
                        || water == LandWaterTopology.WaterClass.COAST
                        || water == LandWaterTopology.WaterClass.SCENIC_WATER
                        || (water == LandWaterTopology.WaterClass.RIVER
                            && (!policy.bridgeAllowed()
                                || terrain.waterDepthBlocks(x, z) > 32))) {
                    continue;
                }
                int y = terrain.surfaceY(x, z);
                // Diagonal moves use a run of 11 as an integer approximation of 8√2 ≈ 11.3.
                int run = direction < 4 ? ROUTING_STEP_BLOCKS : ROUTING_STEP_BLOCKS + 3;
                int grade = Math.abs(y - baseY) * 1000 / run;
                if (grade > policy.maximumGradePermille()) {
                    continue;
                }
                int waterPenalty = water == LandWaterTopology.WaterClass.RIVER
                        ? 2_400 : 0;
                // Cost is ten per block of run, plus twice the grade, plus 2,400 for a river cell.
                // Example: an orthogonal step with a 1-block rise has grade 125 and costs 80 + 250
                // = 330.
                int nextCost = costs[bestNode] + run * 10 + grade * 2 + waterPenalty;
                if (nextCost < costs[next]) {
                    costs[next] = nextCost;
                    parents[next] = bestNode;
                    open.pushOrDecrease(next);
                }
            }
        }
        // An unreached goal yields a detail string with the world coordinates of the source and
        // goal nodes and the blocking reason at each, which helps explain where the search was cut
        // off.
        if (parents[goal] < 0 && goal != source) {
            int sourceWorldX = minX + startX * ROUTING_STEP_BLOCKS;
            int sourceWorldZ = minZ + startZ * ROUTING_STEP_BLOCKS;
            int goalWorldX = minX + endX * ROUTING_STEP_BLOCKS;
            int goalWorldZ = minZ + endZ * ROUTING_STEP_BLOCKS;
            int clearance = Math.max(1, policy.roadWidthBlocks() / 2);
            return RouteResult.failed(examined, "no_grid_route:source_" + sourceWorldX
                    + "_" + sourceWorldZ + ":" + blockReason(sourceWorldX, sourceWorldZ,
                            target, allStarts, blueprint, foreignProtection,
                            clearance) + ":goal_" + goalWorldX + "_" + goalWorldZ
                    + ":" + blockReason(goalWorldX, goalWorldZ, target, allStarts,
                            blueprint, foreignProtection, clearance));
        }
        // Parent links are followed back from the goal; the exact end and start points are added
        // so the route meets the real entrance and anchor, not just their grid nodes.
        ArrayList<ExternalPoiConnectionPlan.Point> reversed = new ArrayList<>();
        reversed.add(end);
        for (int node = goal; node != source && node >= 0; node = parents[node]) {
            int gx = node % width, gz = node / width;
            reversed.add(new ExternalPoiConnectionPlan.Point(
                    minX + gx * ROUTING_STEP_BLOCKS, minZ + gz * ROUTING_STEP_BLOCKS));
        }
        reversed.add(start);
        Collections.reverse(reversed);
        // Removes adjacent duplicates, which appear when an exact endpoint coincides with its grid
        // node.
        List<ExternalPoiConnectionPlan.Point> rawRoute = withoutAdjacentDuplicates(reversed);
        // The smoothed route is tried first because it has fewer sharp corners; it can fail where
        // it cuts corners the grid path went around.
        List<ExternalPoiConnectionPlan.Point> smoothed =
                smoothGridRoute(rawRoute, routeSeed);
        RouteAudit audit = auditRoute(smoothed, target, allStarts, blueprint,
                terrain, policy, foreignProtection);
        // Closed nodes and audit samples are counted together, since both draw on the same global
        // budget.
        int work = examined + audit.samples();
        if (work > routingNodeBudget) {
            return RouteResult.failed(routingNodeBudget, "global_routing_budget");
        }
        if (audit.valid()) {
            RouteResult finalized = finalizeRoute(routeSeed, smoothed, audit, work,
                    target, allStarts, blueprint, terrain, policy, foreignProtection);
            if (finalized.examinedNodes() > routingNodeBudget) {
                return RouteResult.failed(routingNodeBudget, "global_routing_budget");
            }
            if (finalized.success()) {
                return finalized;
            }
            work = finalized.examinedNodes();
        }

        // Falls back to the unsmoothed grid path, whose steps were already checked by
        // gridStepAllowed during the search.
        RouteAudit rawAudit = auditRoute(rawRoute, target, allStarts, blueprint,
                terrain, policy, foreignProtection);
        work += rawAudit.samples();
        if (work > routingNodeBudget) {
            return RouteResult.failed(routingNodeBudget, "global_routing_budget");
        }
        if (!rawAudit.valid()) {
            return RouteResult.failed(work, rawAudit.failureDetail());
        }
        return finalizeRoute(routeSeed, rawRoute, rawAudit, work,
                target, allStarts, blueprint, terrain, policy, foreignProtection);
    }

    /**
     * Searches Chebyshev rings of radius 0 to 3 around the snapped cell, row by row, and returns
     * the first node that is stable, unblocked and reachable in a straight allowed step from the
     * exact point; returns -1 if none is found.
     */
    private static int nearestSafeGridEndpoint(ExternalPoiConnectionPlan.Point exact,
            int approximateX, int approximateZ, int minX, int minZ, int width, int height,
            ConfirmedStructureStart target, List<ConfirmedStructureStart> allStarts,
            WorldBlueprintV3 blueprint, TerrainView terrain,
            ConnectionPolicy policy, ForeignStructureProtectionIndex foreignProtection) {
        int clearance = Math.max(1, policy.roadWidthBlocks() / 2);
        for (int radius = 0; radius <= 3; radius++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    int edgeX = approximateX + dx, edgeZ = approximateZ + dz;
                    if (edgeX < 0 || edgeZ < 0 || edgeX >= width || edgeZ >= height) {
                        continue;
                    }
                    int x = minX + edgeX * ROUTING_STEP_BLOCKS;
                    int z = minZ + edgeZ * ROUTING_STEP_BLOCKS;
                    if (terrain.stable(x, z)
                            && blockReason(x, z, target, allStarts, blueprint,
                                    foreignProtection, clearance).isEmpty()
                            && gridStepAllowed(exact.x(), exact.z(), x, z, target,
                                    allStarts, blueprint, terrain, policy,
                                    foreignProtection, clearance)) {
                        return edgeX + edgeZ * width;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Samples the straight segment between two points at most 4 blocks apart and applies the same
     * checks as the audit. Grade uses the actual sample spacing: a diagonal grid move of (8,8) has
     * length 12 and 3 steps, so each step covers 4 blocks.
     */
    private static boolean gridStepAllowed(int fromX, int fromZ, int toX, int toZ,
            ConfirmedStructureStart target, List<ConfirmedStructureStart> allStarts,
            WorldBlueprintV3 blueprint, TerrainView terrain, ConnectionPolicy policy,
            ForeignStructureProtectionIndex foreignProtection, int clearance) {
        int dx = toX - fromX, dz = toZ - fromZ;
        int length = Math.max(1, (int) Math.ceil(Math.hypot(dx, dz)));
        int steps = Math.max(1, (length + DIRECT_SAMPLE_STEP_BLOCKS - 1)
                / DIRECT_SAMPLE_STEP_BLOCKS);
        int previousY = terrain.surfaceY(fromX, fromZ);
        for (int step = 1; step <= steps; step++) {
            int x = fromX + (int) Math.round(dx * (step / (double) steps));
            int z = fromZ + (int) Math.round(dz * (step / (double) steps));
            if (!terrain.stable(x, z)
                    || !blockReason(x, z, target, allStarts, blueprint,
                            foreignProtection, clearance).isEmpty()) {
                return false;
            }
            var water = terrain.waterClass(x, z);
            if (water == LandWaterTopology.WaterClass.OCEAN
                    || water == LandWaterTopology.WaterClass.COAST
                    || water == LandWaterTopology.WaterClass.SCENIC_WATER
                    || (water == LandWaterTopology.WaterClass.RIVER
                        && (!policy.bridgeAllowed()
                            || terrain.waterDepthBlocks(x, z) > 32))) {
                return false;
            }
            int y = terrain.surfaceY(x, z);
            int horizontal = Math.max(1, (length + steps - 1) / steps);
            int grade = Math.abs(y - previousY) * 1000 / horizontal;
            if (grade > policy.maximumGradePermille()) {
                return false;
            }
            previousY = y;
        }
        return true;
    }

    /**
     * Drops consecutive equal points; equal points that are not adjacent are kept.
     */
    private static List<ExternalPoiConnectionPlan.Point> withoutAdjacentDuplicates(
            List<ExternalPoiConnectionPlan.Point> source) {
        ArrayList<ExternalPoiConnectionPlan.Point> result = new ArrayList<>(source.size());
        for (var point : source) {
            if (!result.isEmpty() && result.getLast().equals(point)) {
                continue;
            }
            result.add(point);
        }
        return List.copyOf(result);
    }

    /** A* priority: estimated total cost in the high bits, a seeded 16-bit tie-breaker in the low bits. */
    private static long priority(int node, int cost, int width, int targetX,
            int targetZ, long seed) {
        // Example: cost 300 with the target 3 columns and 2 rows away gives a heuristic of 5×80 =
        // 400, so the key is (700 << 16) plus the tie value. The heuristic charges 80 per
        // orthogonal cell, the cheapest cost of any single move.
        int x = node % width, z = node / width;
        int heuristic = (Math.abs(targetX - x) + Math.abs(targetZ - z))
                * ROUTING_STEP_BLOCKS * 10;
        long tie = CityWorldV3Math.mix64(seed ^ node) & 0xFFFFL;
        return (((long) cost + heuristic) << 16) | tie;
    }

    /** Arena-backed indexed heap; no node wrapper objects are created during the search. */
    private static final class PrimitiveOpenSet {
        /**
         * Heap of node ids; only the first size entries are live.
         */
        private final int[] heap;
        /**
         * Maps each node id to its heap slot, or -1 when the node is not in the heap, so
         * pushOrDecrease can find an existing entry without searching.
         */
        private final int[] positions;
        /**
         * Shared with routeGrid, not copied; priorities are computed from it at each comparison.
         */
        private final int[] costs;
        private final int width;
        private final int targetX;
        private final int targetZ;
        private final long seed;
        private int size;

        private PrimitiveOpenSet(int capacity, int[] costs, int width,
                int targetX, int targetZ, long seed) {
            heap = new int[capacity];
            positions = new int[capacity];
            Arrays.fill(positions, -1);
            this.costs = costs;
            this.width = width;
            this.targetX = targetX;
            this.targetZ = targetZ;
            this.seed = seed;
        }

        private boolean isEmpty() {
            return size == 0;
        }

        /**
         * A new node is appended and sifted up; an existing node is only sifted up, which is
         * enough because the search only ever lowers costs.
         */
        private void pushOrDecrease(int node) {
            int position = positions[node];
            if (position < 0) {
                position = size++;
                heap[position] = node;
                positions[node] = position;
            }
            siftUp(position);
        }

        /**
         * Assumes the heap is not empty; the search loop checks isEmpty first. The last entry
         * moves to the root and sifts down.
         */
        private int pop() {
            int result = heap[0];
            positions[result] = -1;
            int last = heap[--size];
            if (size > 0) {
                heap[0] = last;
                positions[last] = 0;
                siftDown(0);
            }
            return result;
        }

        private void siftUp(int position) {
            int node = heap[position];
            while (position > 0) {
                int parent = (position - 1) >>> 1;
                int parentNode = heap[parent];
                if (compare(parentNode, node) <= 0) {
                    break;
                }
                heap[position] = parentNode;
                positions[parentNode] = position;
                position = parent;
            }
            heap[position] = node;
            positions[node] = position;
        }

        private void siftDown(int position) {
            int node = heap[position];
            int half = size >>> 1;
            while (position < half) {
                int left = (position << 1) + 1;
                int right = left + 1;
                int child = left;
                if (right < size && compare(heap[right], heap[left]) < 0) {
                    child = right;
                }
                int childNode = heap[child];
                if (compare(node, childNode) <= 0) {
                    break;
                }
                heap[position] = childNode;
                positions[childNode] = position;
                position = child;
            }
            heap[position] = node;
            positions[node] = position;
        }

        /**
         * Recomputes both priorities on every comparison instead of storing them, which keeps the
         * heap valid after costs change in place.
         */
        private int compare(int left, int right) {
            return Long.compare(
                    ExternalPoiConnectionPlanner.priority(left, costs[left], width,
                            targetX, targetZ, seed),
                    ExternalPoiConnectionPlanner.priority(right, costs[right], width,
                            targetX, targetZ, seed));
        }
    }

    /**
     * Paths under 3 points become a gentle Bézier curve with bend 5. Longer paths are reduced to
     * their turning points, and each leg is then cut at 1/4 and 3/4. Example: turning points
     * (0,0), (16,0), (16,16) become (0,0), (4,0), (12,0), (16,4), (16,16).
     */
    private static List<ExternalPoiConnectionPlan.Point> smoothGridRoute(
            List<ExternalPoiConnectionPlan.Point> source, long seed) {
        if (source.size() < 3) {
            return curvedCandidate(source.getFirst(), source.getLast(), 5, seed);
        }
        ArrayList<ExternalPoiConnectionPlan.Point> reduced = new ArrayList<>();
        reduced.add(source.getFirst());
        int previousDx = 0, previousDz = 0;
        for (int index = 1; index < source.size(); index++) {
            var previous = source.get(index - 1);
            var current = source.get(index);
            int dx = Integer.signum(current.x() - previous.x());
            int dz = Integer.signum(current.z() - previous.z());
            // A turning point is kept where the sign of the step direction changes; straight runs
            // collapse to their ends.
            if (index > 1 && (dx != previousDx || dz != previousDz)) {
                reduced.add(previous);
            }
            previousDx = dx;
            previousDz = dz;
        }
        reduced.add(source.getLast());
        if (reduced.size() == 2) {
            return curvedCandidate(reduced.getFirst(), reduced.getLast(), 5, seed);
        }
        ArrayList<ExternalPoiConnectionPlan.Point> smooth = new ArrayList<>();
        smooth.add(reduced.getFirst());
        for (int index = 1; index < reduced.size(); index++) {
            var a = reduced.get(index - 1);
            var b = reduced.get(index);
            smooth.add(new ExternalPoiConnectionPlan.Point(
                    (int) Math.round(a.x() * 0.75 + b.x() * 0.25),
                    (int) Math.round(a.z() * 0.75 + b.z() * 0.25)));
            if (index < reduced.size() - 1) {
                smooth.add(new ExternalPoiConnectionPlan.Point(
                        (int) Math.round(a.x() * 0.25 + b.x() * 0.75),
                        (int) Math.round(a.z() * 0.25 + b.z() * 0.75)));
            }
        }
        // The last leg only adds its 1/4 point, so the exact end is added again here.
        if (!smooth.getLast().equals(source.getLast())) {
            smooth.add(source.getLast());
        }
        return List.copyOf(smooth);
    }

    /**
     * Builds a canonical text of the target key, rotation, connection type, surface and every
     * point, and hashes it, so identical routes give identical fingerprints.
     */
    private static String routeFingerprint(ConfirmedStructureStart start,
            ConnectionPolicy policy, List<ExternalPoiConnectionPlan.Point> route) {
        StringBuilder canonical = new StringBuilder(128 + route.size() * 24);
        canonical.append(start.targetKey()).append('|').append(start.rotationQuarterTurns())
                .append('|').append(policy.connectionType().name())
                .append('|').append(policy.surfaceMaterial());
        for (var point : route) {
            canonical.append('|').append(point.x()).append(',').append(point.z());
        }
        return CityWorldV3Math.sha256(canonical.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static ExternalPoiConnectionPlan.UnconnectedPoi unconnected(
            ConfirmedStructureStart start, ExternalPoiConnectionPlan.UnconnectedReason reason) {
        return new ExternalPoiConnectionPlan.UnconnectedPoi(
                start.structureId(), start.startChunkX(), start.startChunkZ(), reason);
    }

    private static ExternalPoiConnectionPlan.UnconnectedPoi unconnected(
            ConfirmedStructureStart start,
            ExternalPoiConnectionPlan.UnconnectedReason reason, String detail) {
        return new ExternalPoiConnectionPlan.UnconnectedPoi(start.structureId(),
                start.startChunkX(), start.startChunkZ(), reason, detail);
    }

    /**
     * Example: x ranges 0..10 and 30..50 are 20 apart; if the z ranges overlap, dz is 0 and the
     * distance is 20.
     */
    private static int distanceBetween(ExternalPoiConnectionPlan.Bounds a,
            WorldBlueprintV3.Bounds b) {
        int dx = Math.max(0, Math.max(b.minX() - a.maxX(), a.minX() - b.maxX()));
        int dz = Math.max(0, Math.max(b.minZ() - a.maxZ(), a.minZ() - b.maxZ()));
        return (int) Math.round(Math.hypot(dx, dz));
    }

    /**
     * Containment test on bounds grown by the expansion on all four sides, edges inclusive.
     */
    private static boolean expandedContains(ExternalPoiConnectionPlan.Bounds bounds,
            int x, int z, int expansion) {
        return x >= bounds.minX() - expansion && x <= bounds.maxX() + expansion
                && z >= bounds.minZ() - expansion && z <= bounds.maxZ() + expansion;
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Input to the typed planner. The registry may be null, in which case the global registry is
     * frozen and used when the newer contracts apply.
     */
    public record PlanningInput(long worldSeed, WorldBlueprintV3 blueprint,
            List<ConfirmedStructureStart> confirmedStarts,
            List<ExternalPoiConnectionProfile> profiles,
            TerrainView terrain, String registrySettingsHash,
            DtcStructureConnectorProviderRegistry connectorProviderRegistry) {
        /**
         * Convenience constructor without an explicit registry.
         */
        public PlanningInput(long worldSeed, WorldBlueprintV3 blueprint,
                List<ConfirmedStructureStart> confirmedStarts,
                List<ExternalPoiConnectionProfile> profiles,
                TerrainView terrain, String registrySettingsHash) {
            this(worldSeed, blueprint, confirmedStarts, profiles, terrain,
                    registrySettingsHash, null);
        }

        /**
         * Rejects a seed that differs from the blueprint's, replaces null lists with empty copies,
         * requires terrain, normalizes the hash to 64 lowercase hex characters, and requires any
         * explicit registry to be frozen already.
         */
        public PlanningInput {
            blueprint = Objects.requireNonNull(blueprint, "V3 blueprint");
            if (blueprint.worldSeed() != worldSeed) {
                throw new IllegalArgumentException("external POI input seed differs from blueprint");
            }
            confirmedStarts = confirmedStarts == null ? List.of() : List.copyOf(confirmedStarts);
            profiles = profiles == null ? List.of() : List.copyOf(profiles);
            terrain = Objects.requireNonNull(terrain, "external POI terrain view");
            registrySettingsHash = normalizedHash(registrySettingsHash);
            if (connectorProviderRegistry != null
                    && !connectorProviderRegistry.isFrozen()) {
                throw new IllegalArgumentException(
                        "explicit connector provider registry must already be frozen");
            }
        }

        /**
         * Falls back to the result of freezing the global registry, and fails if the registry it
         * ends up with still reports that it is not frozen.
         */
        private DtcStructureConnectorProviderRegistry resolvedConnectorProviderRegistry() {
            DtcStructureConnectorProviderRegistry resolved = connectorProviderRegistry == null
                    ? DtcStructureConnectorProviderRegistry.global().freeze()
                    : connectorProviderRegistry;
            if (!resolved.isFrozen()) {
                throw new IllegalStateException("connector provider registry is not frozen");
            }
            return resolved;
        }
    }

    public record ConfirmedStructureStart(String structureId, Set<String> structureTags,
            int startChunkX, int startChunkZ, ExternalPoiConnectionPlan.Point origin,
            ExternalPoiConnectionPlan.Bounds rotatedBounds, int rotationQuarterTurns,
            MacroZone zone, boolean preplannable, boolean confirmedGeneratedStart,
            boolean underground, boolean aquatic, boolean secret, boolean floating,
            Optional<ExternalPoiConnectionPlan.Point> confirmedEntrance) {
        /**
         * Normalizes the id and tags to lowercase canonical resource ids, failing on anything that
         * does not match; rotation is reduced modulo 4 (so -1 becomes 3); a null entrance becomes
         * empty.
         */
        public ConfirmedStructureStart {
            structureId = resourceId(structureId);
            structureTags = structureTags == null ? Set.of()
                    : structureTags.stream().map(ExternalPoiConnectionPlanner::resourceId)
                            .collect(Collectors.toUnmodifiableSet());
            origin = Objects.requireNonNull(origin, "structure origin");
            rotatedBounds = Objects.requireNonNull(rotatedBounds, "rotated structure bounds");
            rotationQuarterTurns = Math.floorMod(rotationQuarterTurns, 4);
            zone = Objects.requireNonNull(zone, "structure macro zone");
            confirmedEntrance = confirmedEntrance == null ? Optional.empty() : confirmedEntrance;
        }

        /**
         * The key used for deduplication, anchor ids, protection exclusion, bridge owner and
         * fingerprint, such as id@3,-7.
         */
        public String targetKey() { return structureId + "@" + startChunkX + "," + startChunkZ; }
    }

    /**
     * Terrain questions the planner asks per block column: surface height, water class, water
     * depth and whether the ground is stable.
     */
    public interface TerrainView {
        int surfaceY(int blockX, int blockZ);
        LandWaterTopology.WaterClass waterClass(int blockX, int blockZ);
        int waterDepthBlocks(int blockX, int blockZ);
        boolean stable(int blockX, int blockZ);

        /** Flat, dry, stable land at a fixed surface height. */
        static TerrainView flatLand(int surfaceY) {
            return new TerrainView() {
                @Override public int surfaceY(int blockX, int blockZ) { return surfaceY; }
                @Override public LandWaterTopology.WaterClass waterClass(int blockX, int blockZ) {
                    return LandWaterTopology.WaterClass.LAND;
                }
                @Override public int waterDepthBlocks(int blockX, int blockZ) { return 0; }
                @Override public boolean stable(int blockX, int blockZ) { return true; }
            };
        }

        /** Adapts a V3 blueprint terrain sampler. */
        static TerrainView of(WorldBlueprintTerrainSampler sampler) {
            Objects.requireNonNull(sampler, "V3 terrain sampler");
            return new TerrainView() {
                @Override public int surfaceY(int blockX, int blockZ) {
                    return WorldBlueprintTerrainSampler.targetFirstAirY(
                            sampler.samplePacked(blockX, blockZ));
                }
                @Override public LandWaterTopology.WaterClass waterClass(
                        int blockX, int blockZ) {
                    return WorldBlueprintTerrainSampler.waterClass(
                            sampler.samplePacked(blockX, blockZ));
                }
                @Override public int waterDepthBlocks(int blockX, int blockZ) {
                    return sampler.waterDepthBlocks(blockX, blockZ);
                }
                @Override public boolean stable(int blockX, int blockZ) { return true; }
            };
        }

        /** Adapts the generator-native terrain without a local mask. */
        static TerrainView ofNative(TerrainOracle terrain) {
            return ofNative(terrain, null);
        }

        /** Native terrain, with the local mask overriding surface height and stability where it applies. */
        static TerrainView ofNative(TerrainOracle terrain,
                WorldBlueprintTerrainSampler localMask) {
            Objects.requireNonNull(terrain, "generator-native external POI terrain");
            return new TerrainView() {
                @Override public int surfaceY(int blockX, int blockZ) {
                    if (localMask != null) {
                        long packed = localMask.samplePacked(blockX, blockZ);
                        if (WorldBlueprintTerrainSampler.weightQ16(packed) != 0) {
                            return WorldBlueprintTerrainSampler.targetFirstAirY(packed);
                        }
                    }
                    return terrain.surfaceHydrologySample(blockX, blockZ).surfaceY();
                }
                @Override public LandWaterTopology.WaterClass waterClass(
                        int blockX, int blockZ) {
                    var sample = terrain.surfaceHydrologySample(blockX, blockZ);
                    return sample.surfaceWater() || sample.surfaceLava()
                            || sample.oceanBiome()
                            ? LandWaterTopology.WaterClass.OCEAN
                            : LandWaterTopology.WaterClass.LAND;
                }
                @Override public int waterDepthBlocks(int blockX, int blockZ) {
                    var sample = terrain.surfaceHydrologySample(blockX, blockZ);
                    return sample.surfaceWater() || sample.surfaceLava()
                            || sample.oceanBiome()
                            ? 33
                            : 0;
                }
                @Override public boolean stable(int blockX, int blockZ) {
                    if (localMask != null && WorldBlueprintTerrainSampler.dryRequired(
                            localMask.samplePacked(blockX, blockZ))) {
                        return true;
                    }
                    var sample = terrain.interiorSample(blockX, blockZ);
                    return sample.stableGroundWithinFive()
                            && sample.twoBlocksClear()
                            && !sample.lava();
                }
            };
        }
    }

    /**
     * A start with its best profile (or null) and the priority used for sorting.
     */
    private record RankedStart(ConfirmedStructureStart start,
            ExternalPoiConnectionProfile profile, int priority) {}

    /**
     * Routing rules for one start, taken from a profile or from the fallback built for starts
     * without one.
     */
    private record ConnectionPolicy(ExternalPoiConnectionProfile.Category category,
            ExternalPoiConnectionProfile.ConnectionType connectionType,
            int minimumDistanceBlocks, int maximumDistanceBlocks, int roadWidthBlocks,
            String surfaceMaterial, int maximumGradePermille, boolean bridgeAllowed,
            int safetyDistanceBlocks, List<MacroZone> allowedZones) {
        private static ConnectionPolicy from(ExternalPoiConnectionProfile profile) {
            return new ConnectionPolicy(profile.category(), profile.connectionType(),
                    profile.minimumDistanceBlocks(), profile.maximumDistanceBlocks(),
                    profile.roadWidthBlocks(), profile.surfaceMaterial(),
                    profile.maximumGradePermille(), profile.bridgeAllowed(),
                    profile.safetyDistanceBlocks(), profile.allowedZones());
        }

        private static ConnectionPolicy unknownSurfaceFallback(ConfirmedStructureStart start) {
            return new ConnectionPolicy(
                    ExternalPoiConnectionProfile.Category.WILDERNESS_POI,
                    ExternalPoiConnectionProfile.ConnectionType.FOOTPATH_TO_PERIMETER,
                    100, 1_000, 3, "minecraft:dirt", 250, false, 4,
                    List.of(start.zone()));
        }
    }

    private record CitySelection(WorldBlueprintV3.CitySpec city, int distanceBlocks) {}

    /**
     * Outcome of sampling one candidate: validity, whether a river was crossed, the samples
     * charged and the first failure reason.
     */
    private record RouteAudit(boolean valid, boolean usesBridge, int samples,
            String failureDetail) {}

    /**
     * A route or a failure together with the work charged. The constructor requires usesBridge to
     * match whether a bridge is present, so geometry and flag cannot disagree.
     */
    private record RouteResult(boolean success, List<ExternalPoiConnectionPlan.Point> points,
            boolean usesBridge, Optional<CityHydrologyPlan.Bridge> bridge,
            int examinedNodes, String failureDetail) {
        private RouteResult {
            points = points == null ? List.of() : List.copyOf(points);
            bridge = bridge == null ? Optional.empty() : bridge;
            if (usesBridge != bridge.isPresent()) {
                throw new IllegalArgumentException("bridge result is not atomic");
            }
            failureDetail = failureDetail == null ? "" : failureDetail;
        }

        private static RouteResult failed(int examinedNodes, String detail) {
            return new RouteResult(false, List.of(), false, Optional.empty(),
                    examinedNodes, detail);
        }

        /**
         * Adds earlier work using long arithmetic; if the sum passes the limit the result becomes
         * a budget failure that reports the limit as its work.
         */
        private RouteResult withExaminedOffset(int offset, int hardLimit) {
            long combined = (long) offset + examinedNodes;
            if (combined > hardLimit) {
                return failed(hardLimit, "global_routing_budget");
            }
            return new RouteResult(success, points, usesBridge, bridge,
                    (int) combined, failureDetail);
        }
    }

    /**
     * A rerouted path with its bridge geometry; the bridge is required.
     */
    private record BridgeRoute(List<ExternalPoiConnectionPlan.Point> points,
            CityHydrologyPlan.Bridge bridge) {
        private BridgeRoute {
            points = List.copyOf(points);
            Objects.requireNonNull(bridge, "external bridge");
        }
    }

    /**
     * A point on a city road or on an earlier external route that a new connection can start from,
     * with the reuse length credited when it is chosen.
     */
    private record RouteAnchor(String cityId, String nodeId,
            ExternalPoiConnectionPlan.Point point, boolean externalRoute, int reusedBlocks) {}

    /**
     * Anchors for all cities, in insertion order, which grow as external routes are added.
     */
    private static final class RouteNetwork {
        private final ArrayList<RouteAnchor> anchors = new ArrayList<>();

        /**
         * Every road centerline point within 12 blocks of the built edge and at least 4 blocks
         * clear of plots becomes an anchor crediting max(8, twice the path width). The official
         * entrance is added with a credit of 14 unless an anchor already sits on the same point.
         */
        private static RouteNetwork fromBlueprint(WorldBlueprintV3 blueprint) {
            var network = new RouteNetwork();
            for (var city : blueprint.cities()) {
                for (var path : city.roadGraph().paths()) {
                    for (int index = 0; index < path.centerLine().size(); index++) {
                        var point = path.centerLine().get(index);
                        if (!safeExternalJunction(city, point)) {
                            continue;
                        }
                        network.anchors.add(new RouteAnchor(city.id(),
                                city.id() + ":" + path.id() + ":" + index,
                                new ExternalPoiConnectionPlan.Point(point.x(), point.z()),
                                false, Math.max(ROUTING_STEP_BLOCKS, path.widthBlocks() * 2)));
                    }
                }
                var entrance = city.officialEntrance().point();
                String nodeId = city.id() + ":official_entrance";
                boolean alreadyPresent = network.anchors.stream().anyMatch(anchor ->
                        anchor.cityId().equals(city.id())
                                && anchor.point().x() == entrance.x()
                                && anchor.point().z() == entrance.z());
                if (!alreadyPresent) {
                    network.anchors.add(new RouteAnchor(city.id(), nodeId,
                            new ExternalPoiConnectionPlan.Point(entrance.x(), entrance.z()),
                            false, 14));
                }
            }
            return network;
        }

        private static boolean safeExternalJunction(WorldBlueprintV3.CitySpec city,
                WorldBlueprintV3.Point point) {
            // A junction must lie near the built edge and keep a 3-block halo clear of plots.
            var bounds = city.builtBounds();
            // Absolute differences, so a point outside the built bounds is measured by its
            // distance to the nearest edge line as well.
            int edgeDistance = Math.min(Math.min(Math.abs(point.x() - bounds.minX()),
                    Math.abs(bounds.maxX() - point.x())),
                    Math.min(Math.abs(point.z() - bounds.minZ()),
                            Math.abs(bounds.maxZ() - point.z())));
            if (edgeDistance > 12) {
                return false;
            }
            for (var district : city.districts()) {
                for (var plot : district.plots()) {
                    var plotBounds = plot.bounds();
                    if (point.x() >= plotBounds.minX() - 3
                            && point.x() <= plotBounds.maxX() + 3
                            && point.z() >= plotBounds.minZ() - 3
                            && point.z() <= plotBounds.maxZ() + 3) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Nearest anchor of the given city by squared distance; ties go to the lexicographically
         * smaller node id, so the result does not depend on insertion order. Returns null when the
         * city has no anchors.
         */
        private RouteAnchor nearestCompatible(ExternalPoiConnectionPlan.Point target,
                WorldBlueprintV3.CitySpec city,
                ExternalPoiConnectionProfile.ConnectionType type) {
            RouteAnchor best = null;
            long bestDistance = Long.MAX_VALUE;
            for (var anchor : anchors) {
                if (!anchor.cityId().equals(city.id())) {
                    continue;
                }
                long dx = (long) target.x() - anchor.point().x();
                long dz = (long) target.z() - anchor.point().z();
                long distance = dx * dx + dz * dz;
                if (distance < bestDistance
                        || (distance == bestDistance && (best == null
                                || anchor.nodeId().compareTo(best.nodeId()) < 0))) {
                    bestDistance = distance;
                    best = anchor;
                }
            }
            return best;
        }

        private void addExternalRoute(String cityId,
                ExternalPoiConnectionPlan.Connection connection) {
            // Register the route start and every point at least 24 blocks before the route end
            // as reusable anchors.
            int[] remainingDistance = new int[connection.route().size()];
            // Suffix sums give the route length from each point to the end. Example: five points
            // 10 blocks apart give 40, 30, 20, 10, 0, so only indexes 0 and 1 become anchors.
            for (int index = connection.route().size() - 2; index >= 0; index--) {
                remainingDistance[index] = remainingDistance[index + 1]
                        + distance(connection.route().get(index), connection.route().get(index + 1));
            }
            for (int index = 0; index < connection.route().size(); index++) {
                if (index > 0 && remainingDistance[index] < 24) {
                    continue;
                }
                // The first point credits one grid step and the others credit the length of the
                // segment leading to them.
                anchors.add(new RouteAnchor(cityId, "external:"
                        + connection.targetKey() + ":" + index,
                        connection.route().get(index), true,
                        index == 0 ? ROUTING_STEP_BLOCKS
                                : distance(connection.route().get(index - 1),
                                        connection.route().get(index))));
            }
        }

        private static int distance(ExternalPoiConnectionPlan.Point first,
                ExternalPoiConnectionPlan.Point second) {
            return (int) Math.round(Math.hypot(
                    (double) second.x() - first.x(), (double) second.z() - first.z()));
        }
    }

    /**
     * Maps each exclusion to the reason reported for the start; NONE has no reason because the
     * caller only reads it after checking for NONE.
     */
    private enum Exclusion {
        NONE(null),
        UNDERGROUND(ExternalPoiConnectionPlan.UnconnectedReason.UNDERGROUND),
        AQUATIC(ExternalPoiConnectionPlan.UnconnectedReason.AQUATIC),
        NO_CONNECTION(ExternalPoiConnectionPlan.UnconnectedReason.NO_PROFILE),
        PROTECTED(ExternalPoiConnectionPlan.UnconnectedReason.PROTECTED_AREA);

        private final ExternalPoiConnectionPlan.UnconnectedReason reason;

        Exclusion(ExternalPoiConnectionPlan.UnconnectedReason reason) {
            this.reason = reason;
        }
    }

    /**
     * Trims, lowercases and requires the form namespace:path; null becomes an empty string, which
     * fails the pattern and raises an exception.
     */
    private static String resourceId(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("expected canonical resource id: " + value);
        }
        return normalized;
    }

    /**
     * Trims and lowercases, then requires exactly 64 hex digits; null and empty values raise an
     * exception.
     */
    private static String normalizedHash(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("expected SHA-256 hash");
        }
        return normalized;
    }
}
