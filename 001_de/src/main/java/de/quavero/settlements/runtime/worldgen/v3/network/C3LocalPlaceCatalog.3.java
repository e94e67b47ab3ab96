package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.planner.CityDistrictLayout;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class C3LocalPlaceCatalog {
    private record PrimaryOutpostGeometry(WorldBlueprintV3.PrimaryTraderGatewaySelectionTier selectionTier,
                                          WorldBlueprintV3.EntranceSpec cityTraderGateway,
                                          LocalPlaceGateway outpostGateway,
                                          WorldBlueprintV3.Bounds outpostBounds,
                                          LocalPlaceEnvelope reservedOutpostEnvelope,
                                          LocalPlaceEnvelope gatewayRoadEnvelope,
                                          RegionalGridRoutePlanner.Route route,
                                          int shortestBoundsGapBlocks) {
        /**
         * Every component except the gap distance must be non-null.
         */
        private PrimaryOutpostGeometry {
            Objects.requireNonNull(selectionTier, "primary outpost selection tier");
            Objects.requireNonNull(cityTraderGateway, "primary outpost city gateway");
            Objects.requireNonNull(outpostGateway, "primary outpost gateway");
            Objects.requireNonNull(outpostBounds, "primary outpost built bounds");
            Objects.requireNonNull(reservedOutpostEnvelope, "primary outpost reservation");
            Objects.requireNonNull(gatewayRoadEnvelope, "primary outpost road envelope");
            Objects.requireNonNull(route, "primary outpost exact road candidate");
        }
    }

    private record PrimaryOutpostProposal(C3PrimaryTraderGatewayPlanner.CityProposal proposal,
                                          Map<String, PrimaryOutpostGeometry> geometries) {
        /**
         * Ranks the proposal with seed 0 and requires a geometry for every ranked candidate. An
         * empty map is rejected even if nothing is ranked. Map.copyOf also rejects null keys and
         * values.
         */
        private PrimaryOutpostProposal {
            Objects.requireNonNull(proposal, "primary outpost city proposal");
            geometries = Map.copyOf(Objects.requireNonNull(geometries, "primary outpost proposal geometries"));
            List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> ranked =
                    C3PrimaryTraderGatewayPlanner.rankedCandidates(0L, proposal);
            if (geometries.isEmpty()) {
                throw new IllegalArgumentException("primary outpost proposal lost a ranked road geometry");
            }
            for (C3PrimaryTraderGatewayPlanner.GatewayCandidate candidate : ranked) {
                if (!geometries.containsKey(candidate.candidateId())) {
                    throw new IllegalArgumentException("primary outpost proposal lost a ranked road geometry");
                }
            }
        }

        /**
         * Throws if the candidate has no geometry in this proposal.
         */
        private PrimaryOutpostGeometry geometry(C3PrimaryTraderGatewayPlanner.GatewayCandidate candidate) {
            return Objects.requireNonNull(geometries.get(candidate.candidateId()), "primary outpost selected geometry");
        }
    }

    private static WorldBlueprintV3.EntranceSpec primaryCityTraderGateway(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor) {
        List<CityDistrictLayout.ExpansionSocket> sockets =
                template.settlementPlan().cityLayout().expansionSockets().stream()
                        .filter(candidate -> candidate.role()
                                == CityDistrictLayout.ExpansionRole.LARGE_EXTERNAL_STRUCTURE)
                        .sorted(Comparator.comparing(CityDistrictLayout.ExpansionSocket::id))
                        .toList();
        // Zero or several large external sockets leave no single city gateway, so the result is
        // null.
        if (sockets.size() != 1) {
            return null;
        }
        CityDistrictLayout.ExpansionSocket socket = sockets.getFirst();
        int grid = template.settlementPlan().gridCellSize();
        GridPos road = socket.roadCell();
        // Centre of the road cell in world blocks. Example: originX 100, road.x 3, grid 8 gives
        // 100 + 24 + 4 = 128.
        int roadCenterX = Math.addExact(
                template.originX(),
                Math.addExact(Math.multiplyExact(road.x(), grid), grid / 2));
        int roadCenterZ = Math.addExact(
                template.originZ(),
                Math.addExact(Math.multiplyExact(road.z(), grid), grid / 2));
        WorldBlueprintV3.Bounds built = template.builtBounds();
        // Project the road cell center onto the built edge facing the socket's outward direction.
        WorldBlueprintV3.Point local = switch (socket.outward()) {
            case NORTH -> new WorldBlueprintV3.Point(Math.max(
                    built.minX(), Math.min(built.maxX(), roadCenterX)), built.minZ());
            case EAST -> new WorldBlueprintV3.Point(built.maxX(), Math.max(
                    built.minZ(), Math.min(built.maxZ(), roadCenterZ)));
            case SOUTH -> new WorldBlueprintV3.Point(Math.max(
                    built.minX(), Math.min(built.maxX(), roadCenterX)), built.maxZ());
            case WEST -> new WorldBlueprintV3.Point(built.minX(), Math.max(
                    built.minZ(), Math.min(built.maxZ(), roadCenterZ)));
        };
        WorldBlueprintV3.Direction outward = primaryDirection(socket.outward());
        return new WorldBlueprintV3.EntranceSpec(
                new WorldBlueprintV3.Point(
                        Math.addExact(anchor.x(), local.x()), Math.addExact(anchor.z(), local.z())),
                outward,
                outward.axis());
    }

    private static WorldBlueprintV3.Direction primaryDirection(CardinalDirection direction) {
        return switch (Objects.requireNonNull(direction, "primary outpost direction")) {
            case NORTH -> WorldBlueprintV3.Direction.NORTH;
            case EAST -> WorldBlueprintV3.Direction.EAST;
            case SOUTH -> WorldBlueprintV3.Direction.SOUTH;
            case WEST -> WorldBlueprintV3.Direction.WEST;
        };
    }

    private static WorldBlueprintV3.EntranceSpec primaryTranslatedEntrance(
            WorldBlueprintV3.EntranceSpec entrance,
            RegionalSettlementPlan.Point candidatePosition) {
        return new WorldBlueprintV3.EntranceSpec(
                new WorldBlueprintV3.Point(
                        Math.addExact(candidatePosition.x(), entrance.point().x()),
                        Math.addExact(candidatePosition.z(), entrance.point().z())),
                entrance.outward(),
                entrance.axis());
    }

    private static WorldBlueprintV3.Bounds primaryTranslatedBounds(
            WorldBlueprintV3.Bounds bounds,
            RegionalSettlementPlan.Point candidatePosition) {
        return new WorldBlueprintV3.Bounds(
                Math.addExact(candidatePosition.x(), bounds.minX()),
                Math.addExact(candidatePosition.z(), bounds.minZ()),
                Math.addExact(candidatePosition.x(), bounds.maxX()),
                Math.addExact(candidatePosition.z(), bounds.maxZ()));
    }

    /**
     * Plans without a graph observation workspace, so there is no disconnection shortcut and
     * nothing is retained.
     */
    private static RegionalGridRoutePlanner.Route uncachedPrimaryRoadRoute(
            RegionalGridRoutePlanner.RoutingGridView grid,
            WorldBlueprintV3.EntranceSpec source,
            WorldBlueprintV3.EntranceSpec destination,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier selectionTier) {
        return primaryRoadRoute(grid, source, destination, selectionTier, null);
    }

    private static RegionalGridRoutePlanner.Route primaryRoadRoute(
            RegionalGridRoutePlanner.RoutingGridView grid,
            WorldBlueprintV3.EntranceSpec source,
            WorldBlueprintV3.EntranceSpec destination,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier selectionTier,
            RegionalGridRoutePlanner.GraphObservationWorkspace graphObservations) {
        int step = grid.gridStepBlocks();
        // A non-positive step would make every grid alignment below divide by zero.
        if (step <= 0) {
            return null;
        }
        // ROAD_SIDE sources start routing from the gateway point itself. Every other tier, and
        // every destination, first snaps to a grid port beyond the gateway.
        WorldBlueprintV3.Point sourcePort = selectionTier
                == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.ROAD_SIDE
                ? source.point() : primaryGridPort(source, step);
        WorldBlueprintV3.Point destinationPort = primaryGridPort(destination, step);
        RegionalGridRoutePlanner.Route core = null;
        try {
            // When both ports coincide the planner is skipped, but the shared port must still have
            // a routing sample.
            if (!sourcePort.equals(destinationPort)) {
                RegionalSettlementPlan.Point sourcePoint = new RegionalSettlementPlan.Point(
                        sourcePort.x(), sourcePort.z());
                RegionalSettlementPlan.Point destinationPoint = new RegionalSettlementPlan.Point(
                        destinationPort.x(), destinationPort.z());
                // A pair already observed as disconnected is answered without planning again. This
                // shortcut exists only when a workspace is supplied.
                if (graphObservations != null
                        && RegionalGridRoutePlanner.knownDisconnected(
                        graphObservations, sourcePoint, destinationPoint)) {
                    return null;
                }
                core = graphObservations == null
                        ? RegionalGridRoutePlanner.plan(
                        grid, sourcePoint, destinationPoint, 65_536)
                        : RegionalGridRoutePlanner
                        .planRetainingCompleteSourceComponent(
                                graphObservations,
                                sourcePoint,
                                destinationPoint,
                                65_536);
            } else if (grid.sample(new RegionalSettlementPlan.Point(
                    sourcePort.x(), sourcePort.z())) == null) {
                return null;
            }
        } catch (RegionalGridRoutePlanner.RouteException noRoute) {
            // Only an exhausted expansion budget becomes PlanningUnknownException, because it
            // means the search stopped before proving the ports are unconnected. Every other route
            // failure is a definite "no road", reported as null.
            if (noRoute.code()
                    == RegionalGridRoutePlanner.RouteFailureCode.EXPANSION_BUDGET_EXCEEDED) {
                throw new LazyC3CandidateSearch.PlanningUnknownException(
                        "LAZY_C3_PLANNING_UNKNOWN:reason="
                                + "primary-outpost-route-work");
            }
            return null;
        } catch (RegionalGridRoutePlanner.RoutingAuthorityChangedException
                authorityChanged) {
            throw new LazyC3CandidateSearch.PlanningUnknownException(
                    "LAZY_C3_PLANNING_UNKNOWN:reason="
                            + "capacity-witness-routing-authority-changed");
        } catch (ArithmeticException outsideWorld) {
            return null;
        }
        ArrayList<WorldBlueprintV3.Point> points = new ArrayList<>();
        primaryAppendPoint(points, source.point());
        primaryAppendGatewayStub(points, source, sourcePort, true);
        if (core != null) {
            for (RegionalSettlementPlan.Point point : core.centerLine()) {
                primaryAppendPoint(points, new WorldBlueprintV3.Point(point.x(), point.z()));
            }
        }
        primaryAppendGatewayStub(points, destination, destinationPort, false);
        // Consecutive duplicates were dropped, so fewer than two points means there is no segment
        // to build.
        if (points.size() < 2) {
            return null;
        }
        int length = 0;
        for (int pointIndex = 1; pointIndex < points.size(); pointIndex++) {
            WorldBlueprintV3.Point previous = points.get(pointIndex - 1);
            WorldBlueprintV3.Point next = points.get(pointIndex);
            // Routes must be axis-aligned. A diagonal step would break the Manhattan length and
            // the row-based road envelope.
            if (previous.x() != next.x() && previous.z() != next.z()) {
                return null;
            }
            length = Math.addExact(length, Math.toIntExact(
                    Math.abs((long) previous.x() - next.x())
                            + Math.abs((long) previous.z() - next.z())));
        }
        ArrayList<Integer> heights = new ArrayList<>(points.size());
        for (WorldBlueprintV3.Point point : points) {
            // Surface heights prefer the gateway stub authority when the grid provides one.
            // Long.MIN_VALUE marks a missing surface and rejects the whole route.
            long height = grid instanceof GatewayStubSurfaceAuthority authority
                    ? authority.gatewayStubSurfaceY(point.x(), point.z())
                    : grid.sampleSurfaceY(point.x(), point.z());
            if (height == Long.MIN_VALUE) {
                return null;
            }
            heights.add(Math.toIntExact(height));
        }
        // Steps steeper than 10 blocks are only allowed on edges the routing grid itself already vetted.
        for (int pointIndex = 1; pointIndex < points.size(); pointIndex++) {
            if (!primaryReusableRoutingGridEdge(
                    points.get(pointIndex - 1), points.get(pointIndex), step)
                    && Math.abs(
                    (long) heights.get(pointIndex) - heights.get(pointIndex - 1)) > 10L) {
                return null;
            }
        }
        // The weighted cost is never below the geometric length. With no core search, expansions
        // count as 1.
        return new RegionalGridRoutePlanner.Route(
                points.stream().map(point -> new RegionalSettlementPlan.Point(
                                point.x(), point.z()))
                        .toList(),
                heights,
                length,
                Math.max(length, core == null ? length : core.weightedCost()),
                core == null ? 1 : core.expansions());
    }

    private static RegionalGridRoutePlanner.Route primaryRoadRoute(
            RegionalGridRoutePlanner.RoutingGridView grid,
            WorldBlueprintV3.EntranceSpec source,
            WorldBlueprintV3.EntranceSpec destination,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier selectionTier) {
        return primaryRoadRoute(grid, source, destination, selectionTier, null);
    }

    /**
     * True only when both endpoints lie on grid lines and are exactly one step apart. Example with
     * step 16: (32, 48) to (48, 48) qualifies, while (32, 48) to (64, 48) does not.
     */
    private static boolean primaryReusableRoutingGridEdge(
            WorldBlueprintV3.Point previous,
            WorldBlueprintV3.Point next,
            int step) {
        return Math.floorMod(previous.x(), step) == 0
                && Math.floorMod(previous.z(), step) == 0
                && Math.floorMod(next.x(), step) == 0
                && Math.floorMod(next.z(), step) == 0
                && Math.abs((long) previous.x() - next.x())
                + Math.abs((long) previous.z() - next.z()) == step;
    }

    /**
     * The corner takes the port's coordinate along the outward axis and the gateway's other
     * coordinate. The stub therefore leaves the gateway straight outward, then turns once toward
     * the port. Source stubs run gateway to corner to port. Destination stubs run the reverse and
     * also close on the gateway point itself.
     */
    private static void primaryAppendGatewayStub(
            ArrayList<WorldBlueprintV3.Point> points,
            WorldBlueprintV3.EntranceSpec gateway,
            WorldBlueprintV3.Point port,
            boolean gatewayToPort) {
        WorldBlueprintV3.Point corner = switch (gateway.outward().axis()) {
            case X -> new WorldBlueprintV3.Point(port.x(), gateway.point().z());
            case Z -> new WorldBlueprintV3.Point(gateway.point().x(), port.z());
        };
        if (gatewayToPort) {
            primaryAppendPoint(points, corner);
            primaryAppendPoint(points, port);
        } else {
            primaryAppendPoint(points, port);
            primaryAppendPoint(points, corner);
            primaryAppendPoint(points, gateway.point());
        }
    }

    /**
     * Skips a point equal to the last one, so no zero-length segments appear.
     */
    private static void primaryAppendPoint(
            ArrayList<WorldBlueprintV3.Point> points,
            WorldBlueprintV3.Point point) {
        if (points.isEmpty() || !points.getLast().equals(point)) {
            points.add(point);
        }
    }

    /**
     * Snaps one step outward along the gateway's facing and to the nearest grid line across it.
     * Example with step 16: a north-facing gateway at (37, 64) gives port (32, 48). The port lies
     * strictly past the gateway even when the gateway sits on a grid line, so 64 becomes 48, not
     * 64.
     */
    private static WorldBlueprintV3.Point primaryGridPort(
            WorldBlueprintV3.EntranceSpec gateway,
            int step) {
        int nearX = primaryNearestAligned(gateway.point().x(), step);
        int nearZ = primaryNearestAligned(gateway.point().z(), step);
        return switch (gateway.outward()) {
            case NORTH -> new WorldBlueprintV3.Point(
                    nearX, primaryAlignedBefore(gateway.point().z(), step));
            case EAST -> new WorldBlueprintV3.Point(
                    primaryAlignedAfter(gateway.point().x(), step), nearZ);
            case SOUTH -> new WorldBlueprintV3.Point(
                    nearX, primaryAlignedAfter(gateway.point().z(), step));
            case WEST -> new WorldBlueprintV3.Point(
                    primaryAlignedBefore(gateway.point().x(), step), nearZ);
        };
    }

    /**
     * Ties go to the lower grid line: value 8 with step 16 returns 0. Long arithmetic keeps the
     * upper candidate from overflowing before toIntExact.
     */
    private static int primaryNearestAligned(int value, int step) {
        long before = Math.multiplyExact((long) Math.floorDiv(value, step), step);
        long after = Math.addExact(before, step);
        return Math.toIntExact(value - before <= after - value ? before : after);
    }

    /**
     * Always strictly less than value: 32 with step 16 gives 16.
     */
    private static int primaryAlignedBefore(int value, int step) {
        return Math.toIntExact(Math.multiplyExact(
                (long) Math.floorDiv(Math.subtractExact(value, 1), step), step));
    }

    /**
     * Always strictly greater than value: 32 with step 16 gives 48.
     */
    private static int primaryAlignedAfter(int value, int step) {
        return Math.toIntExact(Math.multiplyExact(
                Math.addExact(Math.floorDiv(value, step), 1L), step));
    }

    private static WorldBlueprintV3.Point primaryStep(
            WorldBlueprintV3.Point point,
            WorldBlueprintV3.Direction direction,
            int distance) {
        return new WorldBlueprintV3.Point(
                Math.addExact(point.x(), Math.multiplyExact(direction.stepX(), distance)),
                Math.addExact(point.z(), Math.multiplyExact(direction.stepZ(), distance)));
    }

    /**
     * Each segment is widened by halfWidth on both sides, giving a 5-block road. Rows are stored
     * relative to outpostOrigin. A centre line with fewer than two points yields an empty
     * envelope.
     */
    private static LocalPlaceEnvelope primaryRoadEnvelope(
            List<RegionalSettlementPlan.Point> centerLine,
            RegionalSettlementPlan.Point outpostOrigin) {
        ArrayList<LocalPlaceEnvelope.RowSpan> rows = new ArrayList<>();
        int halfWidth = 2;
        for (int pointIndex = 1; pointIndex < centerLine.size(); pointIndex++) {
            RegionalSettlementPlan.Point previous = centerLine.get(pointIndex - 1);
            RegionalSettlementPlan.Point next = centerLine.get(pointIndex);
            if (previous.z() == next.z()) {
                int minX = Math.min(previous.x(), next.x());
                int maxX = Math.max(previous.x(), next.x());
                // The loop ends by equality rather than <=, so a bound at Integer.MAX_VALUE cannot
                // wrap the counter.
                for (int z = Math.subtractExact(previous.z(), halfWidth); ; z++) {
                    rows.add(LocalPlaceEnvelope.RowSpan.of(
                            Math.subtractExact(z, outpostOrigin.z()),
                            Math.subtractExact(minX, outpostOrigin.x()),
                            Math.subtractExact(maxX, outpostOrigin.x()),
                            LocalPlaceEnvelope.Category.BUILT_CORE,
                            LocalPlaceEnvelope.Category.DRY_CORE));
                    if (z == Math.addExact(previous.z(), halfWidth)) {
                        break;
                    }
                }
            } else if (previous.x() == next.x()) {
                int minZ = Math.min(previous.z(), next.z());
                int maxZ = Math.max(previous.z(), next.z());
                int minX = Math.subtractExact(previous.x(), halfWidth);
                int maxX = Math.addExact(previous.x(), halfWidth);
                for (int z = minZ; ; z++) {
                    rows.add(LocalPlaceEnvelope.RowSpan.of(
                            Math.subtractExact(z, outpostOrigin.z()),
                            Math.subtractExact(minX, outpostOrigin.x()),
                            Math.subtractExact(maxX, outpostOrigin.x()),
                            LocalPlaceEnvelope.Category.BUILT_CORE,
                            LocalPlaceEnvelope.Category.DRY_CORE));
                    if (z == maxZ) {
                        break;
                    }
                }
            } else {
                throw new IllegalArgumentException("primary outpost road contains a diagonal segment");
            }
        }
        return new LocalPlaceEnvelope(rows);
    }

    /**
     * Covers 50 blocks outward from the gateway, padded by 1 on every side. That gives a
     * 3-block-wide strip 53 blocks long in world coordinates, since it is placed at (0, 0).
     */
    private static LocalPlaceEnvelope.PlacedEnvelope primarySpawnCorridor(
            WorldBlueprintV3.EntranceSpec gateway) {
        WorldBlueprintV3.Point start = gateway.point();
        WorldBlueprintV3.Point end = primaryStep(start, gateway.outward(), 50);
        ArrayList<LocalPlaceEnvelope.RowSpan> rows = new ArrayList<>();
        int minX = Math.subtractExact(Math.min(start.x(), end.x()), 1);
        int maxX = Math.addExact(Math.max(start.x(), end.x()), 1);
        int minZ = Math.subtractExact(Math.min(start.z(), end.z()), 1);
        int maxZ = Math.addExact(Math.max(start.z(), end.z()), 1);
        for (int z = minZ; ; z++) {
            rows.add(LocalPlaceEnvelope.RowSpan.of(
                    z, minX, maxX, LocalPlaceEnvelope.Category.DRY_CORE));
            if (z == maxZ) {
                break;
            }
        }
        return new LocalPlaceEnvelope(rows).at(0, 0);
    }

    /**
     * Unsigned base 36, so negative ids still render without a sign. Example: (35, 36) gives
     * "z-10".
     */
    private static String primaryOutpostCandidateId(int cityCandidateId, int outpostCandidateId) {
        return Integer.toUnsignedString(cityCandidateId, 36)
                + "-"
                + Integer.toUnsignedString(outpostCandidateId, 36);
    }

    /**
     * Narrows a proposal to the one chosen road. A CITY_EDGE geometry puts the road in the first
     * candidate list, any other tier in the second. The single geometry must match so the
     * re-ranking check in PrimaryOutpostProposal passes.
     */
    private static PrimaryOutpostProposal primaryOutpostSingletonProposal(
            PrimaryOutpostProposal window,
            C3PrimaryTraderGatewayPlanner.GatewayCandidate road) {
        PrimaryOutpostGeometry selectedGeometry = window.geometry(road);
        boolean cityEdge = selectedGeometry.selectionTier()
                == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE;
        C3PrimaryTraderGatewayPlanner.CityProposal source = window.proposal();
        C3PrimaryTraderGatewayPlanner.CityProposal singleton =
                new C3PrimaryTraderGatewayPlanner.CityProposal(
                        source.candidateId(),
                        source.zone(),
                        source.cityBuiltBounds(),
                        source.startSpawnGateway(),
                        source.drySpawnCorridor(),
                        cityEdge ? List.of(road) : List.of(),
                        cityEdge ? List.of() : List.of(road));
        return new PrimaryOutpostProposal(singleton, Map.of(road.candidateId(), selectedGeometry));
    }

}
