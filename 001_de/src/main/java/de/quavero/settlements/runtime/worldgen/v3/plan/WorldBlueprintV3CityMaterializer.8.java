package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.runtime.planner.CityDistrictLayout;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.road.profile.HalfBlockRoadProfilePlanner;
import de.quavero.settlements.runtime.worldgen.road.profile.PrimaryTraderRoadProfilePlanner;
import de.quavero.settlements.runtime.worldgen.terrain.CityFootprint;
import de.quavero.settlements.runtime.worldgen.terrain.CitySurfaceHeightNormalizer;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainOracle;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class WorldBlueprintV3CityMaterializer {

    @FunctionalInterface
    private interface NaturalHeightView {
        int firstAirY(int x, int z, MacroZone zone);
    }

    /**
     * Carries a rejection reason for native C3 sites. As an IllegalStateException it is also
     * caught by handlers for that type.
     */
    private static final class C3SiteMaterializationFailure extends IllegalStateException {
        private final C3FleetMaterializationRejection.Reason reason;

        private C3SiteMaterializationFailure(
                C3FleetMaterializationRejection.Reason reason,
                String message) {
            this(reason, message, null);
        }

        private C3SiteMaterializationFailure(
                C3FleetMaterializationRejection.Reason reason,
                String message,
                Throwable cause) {
            super(message, cause);
            this.reason = Objects.requireNonNull(reason, "C3 site rejection reason");
        }

        private C3FleetMaterializationRejection.Reason reason() {
            return reason;
        }
    }

    private static Map<String, Integer> c3ConnectorLocalDistrictHeights(
            SettlementPlan settlement,
            int cityBaseY,
            Map<String, Integer> desiredHeights) {
        CityDistrictLayout layout = settlement.cityLayout();
        LinkedHashMap<String, Integer> heights = new LinkedHashMap<>();
        String mainId = layout.mainDistrict().id();
        heights.put(mainId, cityBaseY);
        List<CityDistrictLayout.Connector> connectors = layout.connectors().stream()
                .sorted(Comparator.comparing(CityDistrictLayout.Connector::id))
                .toList();
        // Spreads heights outward from the main district over the connector tree. A connector
        // counts only when exactly one end is known. Sorting connectors by id keeps the result
        // deterministic, and a district set earlier in a pass can seed later connectors in the
        // same pass. A pass that sets nothing means some district cannot be reached.
        while (heights.size() < layout.districts().size()) {
            boolean progressed = false;
            for (CityDistrictLayout.Connector connector : connectors) {
                boolean fromKnown = heights.containsKey(connector.fromDistrictId());
                boolean toKnown = heights.containsKey(connector.toDistrictId());
                if (fromKnown == toKnown) {
                    continue;
                }
                String knownId = fromKnown ? connector.fromDistrictId() : connector.toDistrictId();
                String nextId = fromKnown ? connector.toDistrictId() : connector.fromDistrictId();
                // Allows one block of relief per ten blocks of horizontal run, e.g. a 45-block run
                // allows 4, further capped by the connector's own limit.
                int maximumByRun = connector.horizontalRunBlocks(settlement.gridCellSize())
                        / 10;
                int maximumDelta = Math.min(connector.maximumHeightDelta(), maximumByRun);
                int knownY = heights.get(knownId);
                int selected = clamp(Objects.requireNonNull(desiredHeights.get(nextId)), knownY - maximumDelta,
                        knownY + maximumDelta);
                heights.put(nextId, selected);
                progressed = true;
            }
            if (!progressed) {
                throw new IllegalStateException("C3 district connector tree is disconnected");
            }
        }
        // Propagation only bounds the connector that set each district. A connector between two
        // districts that were already known is checked here against the same 1-in-10 rule.
        for (CityDistrictLayout.Connector connector : connectors) {
            int delta = Math.abs(heights.get(connector.fromDistrictId()) - heights.get(connector.toDistrictId()));
            if (!connector.supportsHeightDelta(delta, settlement.gridCellSize(),
                    10)) {
                throw new IllegalStateException(
                        "C3 district relief exceeds its persisted road run: " + connector.id());
            }
        }
        // Map.copyOf returns an immutable map without the insertion order.
        return Map.copyOf(heights);
    }

    /**
     * Tries every window of width maximumSpan that contains cityBaseY and returns its lower bound.
     * It picks the smallest worst clamp, then the smallest total clamp, then the window nearest
     * centred on the base. Example: base 64, span 6, desired {70} gives lower 64, the only window
     * that needs no clamp. With no desired heights, the centred window wins.
     */
    private static int optimalDistrictHeightWindow(
            int cityBaseY,
            int maximumSpan,
            Collection<Integer> desiredHeights) {
        int bestLower = cityBaseY - maximumSpan / 2;
        int bestMaximumAdjustment = Integer.MAX_VALUE;
        long bestTotalAdjustment = Long.MAX_VALUE;
        int bestCenterDistance = Integer.MAX_VALUE;
        for (int lower = cityBaseY - maximumSpan; lower <= cityBaseY; lower++) {
            int upper = lower + maximumSpan;
            int maximumAdjustment = 0;
            long totalAdjustment = 0;
            for (int desired : desiredHeights) {
                int selected = clamp(desired, lower, upper);
                int adjustment = Math.abs(desired - selected);
                maximumAdjustment = Math.max(maximumAdjustment, adjustment);
                totalAdjustment += adjustment;
            }
            // Uses the doubled distance of the window centre from the base so odd spans need no
            // halves.
            int centerDistance = Math.abs(lower + upper - cityBaseY * 2);
            if (maximumAdjustment < bestMaximumAdjustment
                    || (maximumAdjustment == bestMaximumAdjustment && totalAdjustment < bestTotalAdjustment)
                    || (maximumAdjustment == bestMaximumAdjustment && totalAdjustment == bestTotalAdjustment
                    && centerDistance < bestCenterDistance)
                    || (maximumAdjustment == bestMaximumAdjustment && totalAdjustment == bestTotalAdjustment
                    && centerDistance == bestCenterDistance && lower < bestLower)) {
                bestLower = lower;
                bestMaximumAdjustment = maximumAdjustment;
                bestTotalAdjustment = totalAdjustment;
                bestCenterDistance = centerDistance;
            }
        }
        return bestLower;
    }

    private static WorldBlueprintV3.EarthworkSpec measureEarthwork(
            MacroZone zone,
            WorldBlueprintV3.Bounds built,
            List<WorldBlueprintV3.DistrictSpec> districts,
            WorldBlueprintV3.RoadGraphSpec roads,
            NaturalHeightView terrain,
            int transitionBlocks,
            boolean nativeC3Materialization) {
        long affectedColumns = 0;
        long cumulative = 0;
        int samples = 0;
        int maximum = 0;
        for (WorldBlueprintV3.DistrictSpec district : districts) {
            for (WorldBlueprintV3.PlotSpec plot : district.plots()) {
                WorldBlueprintV3.Bounds bounds = plot.bounds();
                int middleX = bounds.minX() + (bounds.maxX() - bounds.minX()) / 2;
                int middleZ = bounds.minZ() + (bounds.maxZ() - bounds.minZ()) / 2;
                int d0 = earthworkDelta(terrain, zone, district.baseY(), middleX, middleZ,
                        nativeC3Materialization);
                int d1 = earthworkDelta(terrain, zone, district.baseY(), bounds.minX(), bounds.minZ(),
                        nativeC3Materialization);
                int d2 = earthworkDelta(terrain, zone, district.baseY(), bounds.minX(), bounds.maxZ(),
                        nativeC3Materialization);
                int d3 = earthworkDelta(terrain, zone, district.baseY(), bounds.maxX(), bounds.minZ(),
                        nativeC3Materialization);
                int d4 = earthworkDelta(terrain, zone, district.baseY(), bounds.maxX(), bounds.maxZ(),
                        nativeC3Materialization);
                maximum = Math.max(maximum, Math.max(d0, Math.max(Math.max(d1, d2), Math.max(d3, d4))));
                samples += 5;
                long columns = rectangleColumns(bounds);
                affectedColumns += columns;
                // (sum + 2) / 5 rounds the mean of the five samples to the nearest block: deltas
                // 1,2,2,3,4 sum to 12 and give 2; a sum of 13 gives 3.
                cumulative += columns * ((d0 + d1 + d2 + d3 + d4 + 2L) / 5L);
            }
        }
        for (WorldBlueprintV3.RoadPath road : roads.paths()) {
            List<WorldBlueprintV3.Point> line = road.centerLine();
            boolean halfBlockProfile = !road.surfaceHalfYProfile().isEmpty();
            // A half-block profile holds one entry per horizontal block plus the end point; a
            // whole-block profile holds one per center-line point.
            if (halfBlockProfile
                    ? road.surfaceHalfYProfile().size() != road.horizontalBlocks() + 1
                    : road.firstAirYProfile().size() != line.size()) {
                throw new IllegalStateException("V3 earthwork measurement requires road heights");
            }
            int previousDelta = halfBlockProfile
                    ? earthworkDeltaHalfY(terrain, zone, road.controlPointSurfaceHalfY(0), line.getFirst().x(),
                    line.getFirst().z(), nativeC3Materialization)
                    : earthworkDelta(terrain, zone, road.firstAirYProfile().getFirst(), line.getFirst().x(),
                    line.getFirst().z(), nativeC3Materialization);
            maximum = Math.max(maximum, previousDelta);
            samples++;
            for (int index = 1; index < line.size(); index++) {
                WorldBlueprintV3.Point first = line.get(index - 1);
                WorldBlueprintV3.Point second = line.get(index);
                int delta = halfBlockProfile
                        ? earthworkDeltaHalfY(terrain, zone, road.controlPointSurfaceHalfY(index), second.x(),
                        second.z(), nativeC3Materialization)
                        : earthworkDelta(terrain, zone, road.firstAirYProfile().get(index), second.x(), second.z(),
                        nativeC3Materialization);
                maximum = Math.max(maximum, delta);
                samples++;
                // Columns are the rounded-up segment length, at least 1, times road width: (0,0)
                // to (3,4) at width 3 gives 15.
                long segmentColumns = Math.max(1L,
                                (long) Math.ceil(Math.hypot((double) second.x() - first.x(),
                                        (double) second.z() - first.z())))
                        * road.widthBlocks();
                affectedColumns += segmentColumns;
                // Rounds the mean of the two end deltas half up: 3 and 4 give 4.
                cumulative += segmentColumns * ((previousDelta + delta + 1L) / 2L);
                previousDelta = delta;
            }
        }
        // Guards the mean against division by zero when there are no plots or road segments.
        long directColumns = Math.max(1L, affectedColumns);
        long transitionColumns = Math.max(0L,
                rectangleColumns(built.expand(transitionBlocks)) - rectangleColumns(built));
        long directMean = cumulative / directColumns;
        affectedColumns += transitionColumns;
        // Transition-ring columns are charged a third of the mean direct delta, multiplied before
        // dividing to keep precision. Example: built 10x10 expanded by 2 gives 196 - 100 = 96 ring
        // columns; with a direct mean of 6 that adds 96 * 6 / 3 = 192.
        cumulative += transitionColumns * directMean / 3L;
        return new WorldBlueprintV3.EarthworkSpec(1, 30, maximum, affectedColumns, cumulative,
                samples, true);
    }

    private static int earthworkDelta(
            NaturalHeightView terrain,
            MacroZone zone,
            int plannedFirstAirY,
            int x,
            int z,
            boolean nativeC3Materialization) {
        int delta = Math.abs(plannedFirstAirY - terrain.firstAirY(x, z, zone));
        // The 30-block limit is inclusive: a delta of exactly 30 passes. Native C3 gets a
        // structured reason; other callers get a plain IllegalStateException.
        if (delta > 30) {
            if (nativeC3Materialization) {
                throw new C3SiteMaterializationFailure(
                        C3FleetMaterializationRejection.Reason.EARTHWORK_LIMIT_EXCEEDED,
                        "C3_EARTHWORK_LIMIT_EXCEEDED:point=" + x + "," + z + ";planned_first_air_y="
                                + plannedFirstAirY + ";delta=" + delta);
            }
            throw new IllegalStateException("V3 city exceeds 30-block earthwork limit");
        }
        return delta;
    }

    private static int earthworkDeltaHalfY(
            NaturalHeightView terrain,
            MacroZone zone,
            int plannedSurfaceHalfY,
            int x,
            int z,
            boolean nativeC3Materialization) {
        long naturalHalfY = terrain.firstAirY(x, z, zone) * 2L;
        long differenceHalfY = Math.abs((long) plannedSurfaceHalfY - naturalHalfY);
        // Converts the half-block gap to whole blocks, rounding up: 5 half-blocks give 3 blocks.
        // Math.toIntExact throws ArithmeticException rather than IllegalStateException.
        int delta = Math.toIntExact((differenceHalfY + 1L) / 2L);
        if (delta > 30) {
            if (nativeC3Materialization) {
                throw new C3SiteMaterializationFailure(
                        C3FleetMaterializationRejection.Reason.EARTHWORK_LIMIT_EXCEEDED,
                        "C3_EARTHWORK_LIMIT_EXCEEDED:point=" + x + "," + z + ";planned_surface_half_y="
                                + plannedSurfaceHalfY + ";delta=" + delta);
            }
            throw new IllegalStateException("C3 city exceeds 30-block earthwork limit");
        }
        return delta;
    }

    private static long rectangleColumns(WorldBlueprintV3.Bounds bounds) {
        // Bounds are inclusive, hence the +1. Long arithmetic keeps large areas from overflowing.
        return ((long) bounds.maxX() - bounds.minX() + 1L) * ((long) bounds.maxZ() - bounds.minZ() + 1L);
    }

    private static NaturalHeightView nativeHeightView(TerrainOracle terrain) {
        HashMap<Long, Integer> cache = new HashMap<>();
        // Packs x into the high 32 bits and z into the low 32 bits unsigned, so every (x, z) pair
        // gets its own key. The zone is not part of the key: a column first sampled under one zone
        // answers later requests under any zone. A rejection throws inside computeIfAbsent, so
        // nothing is cached and a repeat request samples and throws again.
        return (x, z, zone) -> cache.computeIfAbsent((((long) x) << 32) ^ (z & 0xFFFF_FFFFL), ignored -> {
            TerrainOracle.ColumnSample sample = terrain.interiorSample(x, z);
            // A single unsuitable column rejects the whole site: water, lava, ocean biome, no
            // stable ground within five, or less than two clear blocks.
            if (sample.water() || sample.lava() || sample.oceanBiome()
                    || !sample.stableGroundWithinFive() || !sample.twoBlocksClear()) {
                throw new C3SiteMaterializationFailure(
                        C3FleetMaterializationRejection.Reason.NATIVE_TERRAIN_COLUMN_REJECTED,
                        "C3_NATIVE_TERRAIN_COLUMN_REJECTED:point=" + x + "," + z
                                + ";zone=" + zone.serializedName());
            }
            return sample.surfaceY();
        });
    }

    /**
     * Builds a fresh view on every call, so its cache is never shared between calls.
     */
    static int requireC3NativeFirstAirY(TerrainOracle terrain, int x, int z, MacroZone zone) {
        Objects.requireNonNull(terrain, "C3 native terrain oracle");
        Objects.requireNonNull(zone, "C3 native terrain macro zone");
        return nativeHeightView(terrain).firstAirY(x, z, zone);
    }

    /**
     * Any sample request throws, so code run with this view must take every height from persisted
     * data.
     */
    private static NaturalHeightView persistedC3HeightOnlyView() {
        return (x, z, zone) -> {
            throw new IllegalStateException(
                    "final C3 replay attempted to resample a natural terrain height at "
                            + x + "," + z + " in " + zone.serializedName());
        };
    }

    /**
     * putIfAbsent gives a shared cell to the first claimant: districts in layout order, then
     * road-graph cells, then building plots. Only cells no district claims fall back to the
     * nearest district. Sorted streams fix the insertion order the normalizer sees.
     */
    private static Map<GridPos, Integer> cellHeights(
            SettlementPlan settlement,
            Map<String, Integer> districtBaseYs,
            CityFootprint footprint,
            boolean normalizeCoupledC2Surfaces) {
        LinkedHashMap<GridPos, Integer> result = new LinkedHashMap<>();
        List<CityDistrictLayout.District> districts = settlement.cityLayout().districts();
        for (CityDistrictLayout.District district : districts) {
            int height = Objects.requireNonNull(districtBaseYs.get(district.id()));
            district.roadCells().stream().sorted().forEach(cell -> result.putIfAbsent(cell, height));
            district.plotCells().stream().sorted().forEach(cell -> result.putIfAbsent(cell, height));
        }
        settlement.roadGraph().cells().stream().sorted()
                .forEach(cell -> result.putIfAbsent(cell,
                        nearestDistrictHeight(cell, districts, districtBaseYs)));
        settlement.buildings().stream().map(building -> building.plot().cell()).sorted()
                .forEach(cell -> result.putIfAbsent(cell,
                        nearestDistrictHeight(cell, districts, districtBaseYs)));
        if (normalizeCoupledC2Surfaces) {
            CitySurfaceHeightNormalizer.normalize(footprint, result);
        }
        return Map.copyOf(result);
    }

    /**
     * Uses squared Euclidean distance to any district road cell, in long to avoid overflow. Ties
     * go to the district id that sorts first. Districts without road cells never win.
     */
    private static int nearestDistrictHeight(
            GridPos cell,
            List<CityDistrictLayout.District> districts,
            Map<String, Integer> districtBaseYs) {
        CityDistrictLayout.District nearest = null;
        long bestDistance = Long.MAX_VALUE;
        for (CityDistrictLayout.District district : districts) {
            for (GridPos candidate : district.roadCells()) {
                long dx = (long) cell.x() - candidate.x();
                long dz = (long) cell.z() - candidate.z();
                long distance = dx * dx + dz * dz;
                if (distance < bestDistance
                        || (distance == bestDistance && (nearest == null
                        || district.id().compareTo(nearest.id()) < 0))) {
                    nearest = district;
                    bestDistance = distance;
                }
            }
        }
        if (nearest == null) {
            throw new IllegalStateException("V3 road cell has no district");
        }
        return Objects.requireNonNull(districtBaseYs.get(nearest.id()));
    }

    static WorldBlueprintV3.PrimaryTraderRoadEdgeSpec materializePrimaryTraderRoadEdge(
            WorldBlueprintV3.PrimaryTraderRoadEdgeDraft draft) {
        Objects.requireNonNull(draft, "primary outpost road draft");
        // Fewer than one control point gives a negative capacity, which ArrayList rejects. Segment
        // lengths are Manhattan distances; exact arithmetic throws on overflow.
        ArrayList<Integer> segmentLengths = new ArrayList<>(draft.controlPoints().size() - 1);
        for (int index = 1; index < draft.controlPoints().size(); index++) {
            WorldBlueprintV3.Point first = draft.controlPoints().get(index - 1);
            WorldBlueprintV3.Point second = draft.controlPoints().get(index);
            int dx = Math.abs(Math.subtractExact(second.x(), first.x()));
            int dz = Math.abs(Math.subtractExact(second.z(), first.z()));
            segmentLengths.add(Math.addExact(dx, dz));
        }
        PrimaryTraderRoadProfilePlanner.Profile profile = PrimaryTraderRoadProfilePlanner.plan(
                segmentLengths,
                draft.naturalFirstAirY());
        return WorldBlueprintV3.PrimaryTraderRoadEdgeSpec.create(
                draft.edgeId(),
                draft.owningCityId(),
                draft.outpostCityId(),
                draft.cityTraderGateway(),
                draft.outpostGateway(),
                draft.controlPoints(),
                profile.surfaceHalfYProfile(),
                draft.gatewayRoadEnvelope(),
                draft.widthBlocks(),
                draft.materialProfile(),
                draft.vehicleEligible(),
                draft.shortestBoundsGapBlocks());
    }

    private static WorldBlueprintV3.RoadPath withTerrainBoundRoadHeights(
            String locationId,
            boolean nativeC3Materialization,
            WorldBlueprintV3.RoadPath path,
            int firstAirY,
            int lastAirY,
            boolean halfBlockRoads) {
        try {
            return withRoadHeights(path, firstAirY, lastAirY, halfBlockRoads);
        } catch (IllegalArgumentException | IllegalStateException rejected) {
            // Only native C3 runs turn profile failures into a site rejection; the original cause
            // is kept.
            if (!nativeC3Materialization) {
                throw rejected;
            }
            throw new C3SiteMaterializationFailure(
                    C3FleetMaterializationRejection.Reason.LOCAL_ROAD_PROFILE_UNSOLVABLE,
                    "C3_LOCAL_ROAD_PROFILE_UNSOLVABLE: city=" + locationId
                            + "; path=" + path.id()
                            + "; first_air_y=" + firstAirY
                            + "; last_air_y=" + lastAirY
                            + "; horizontal_blocks=" + path.horizontalBlocks(),
                    rejected);
        }
    }

    private static WorldBlueprintV3.RoadPath withRoadHeights(
            WorldBlueprintV3.RoadPath path,
            int firstAirY,
            int lastAirY,
            boolean halfBlockRoads) {
        if (halfBlockRoads) {
            // Math.multiplyExact throws ArithmeticException, which the
            // IllegalArgumentException/IllegalStateException catches in the callers do not
            // translate.
            int startHalfY = Math.multiplyExact(firstAirY, 2);
            int endHalfY = Math.multiplyExact(lastAirY, 2);
            int horizontalBlocks = path.horizontalBlocks();
            // Landings cannot exceed the path length. Both ends use the same class-based length
            // and are persisted as flat ranges alongside the curve ranges.
            int startLanding = Math.min(landingBlocks(path.roadClass()), horizontalBlocks);
            int endLanding = Math.min(landingBlocks(path.roadClass()), horizontalBlocks);
            List<WorldBlueprintV3.RoadFlatRange> curveRanges = curveFlatRanges(path);
            HalfBlockRoadProfilePlanner.Profile planned = planHalfBlockSpan(
                    startHalfY, endHalfY, horizontalBlocks, path.roadClass(), startLanding, endLanding,
                    curveRanges);
            ArrayList<WorldBlueprintV3.RoadFlatRange> persistedRanges =
                    new ArrayList<>(curveRanges);
            addLandingRanges(persistedRanges, horizontalBlocks, startLanding, endLanding);
            return path.withSurfaceHalfYProfile(boxed(planned.copyHalfYByBlock()), persistedRanges);
        }
        int size = path.centerLine().size();
        ArrayList<Integer> profile = new ArrayList<>(size);
        double[] cumulative = new double[size];
        for (int index = 1; index < size; index++) {
            WorldBlueprintV3.Point first = path.centerLine().get(index - 1);
            WorldBlueprintV3.Point second = path.centerLine().get(index);
            cumulative[index] = cumulative[index - 1]
                    + Math.hypot((double) second.x() - first.x(), (double) second.z() - first.z());
        }
        // The floor of 1 avoids dividing by zero for a zero-length line; every point then takes
        // firstAirY.
        double total = Math.max(1.0D, cumulative[size - 1]);
        for (int index = 0; index < size; index++) {
            double t = cumulative[index] / total;
            // Interpolates linearly by arc length and rounds: first 60, last 64, length 16 gives
            // 62 at distance 8.
            profile.add((int) Math.round(firstAirY + (lastAirY - firstAirY) * t));
        }
        for (int index = 1; index < size; index++) {
            WorldBlueprintV3.Point first = path.centerLine().get(index - 1);
            WorldBlueprintV3.Point second = path.centerLine().get(index);
            int run = Math.max(1, (int) Math.floor(
                    Math.hypot((double) second.x() - first.x(), (double) second.z() - first.z())));
            // Allows a rise of run / 4, but at least 1: run 9 allows 2, and run 3 still allows 1.
            // Only consecutive points are compared.
            int maximumRise = Math.max(1, run / 4);
            if (Math.abs(profile.get(index) - profile.get(index - 1)) > maximumRise) {
                throw new IllegalStateException("V3 road grade exceeds one block per four blocks");
            }
        }
        return path.withFirstAirYProfile(profile);
    }

    static WorldBlueprintV3.RoadPath withC3GatewayRoadHeights(
            String locationId,
            WorldBlueprintV3.RoadPath horizontalPath,
            int innerFirstAirY,
            int gatewayFirstAirY) {
        // Only the "official_access" path is accepted. It is always planned with half-block
        // heights.
        if (locationId == null || locationId.isBlank()
                || horizontalPath == null
                || !horizontalPath.id().equals("official_access")) {
            throw new IllegalArgumentException("invalid C3 gateway road-height request");
        }
        try {
            return withRoadHeights(horizontalPath, innerFirstAirY, gatewayFirstAirY, true);
        } catch (IllegalArgumentException | IllegalStateException rejected) {
            throw new C3SiteMaterializationFailure(
                    C3FleetMaterializationRejection.Reason.GATEWAY_PROFILE_UNSOLVABLE,
                    "C3_GATEWAY_PROFILE_UNSOLVABLE: city=" + locationId
                            + "; inner_half_y=" + Math.multiplyExact(innerFirstAirY, 2)
                            + "; gateway_half_y=" + Math.multiplyExact(gatewayFirstAirY, 2)
                            + "; horizontal_blocks=" + horizontalPath.horizontalBlocks(),
                    rejected);
        }
    }

}
