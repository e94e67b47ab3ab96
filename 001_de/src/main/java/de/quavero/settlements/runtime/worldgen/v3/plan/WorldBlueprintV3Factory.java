/*
 * Builds a deterministic world plan from a world seed and progression hash. It computes the zone
 * topology, derives the land/water topology from it, and lays out one city per macro zone in
 * progression order, each around that zone's land anchor. If those first centers break the
 * containment, spacing or leg-length rules, and the version is not C0, a backtracking search over
 * offset candidates replaces them. The spawn is placed outside the first city's entrance.
 * Hydrology, diagnostics and version tags are fixed per generator version. Cities get districts
 * with plot rings and a road graph of curved paths, and package-level helpers build straight and
 * short access paths.
 */
package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.land.LandWaterTopology;
import de.quavero.settlements.runtime.worldgen.v3.land.LandWaterTopologyFactory;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiConnectionPlan;
import de.quavero.settlements.runtime.worldgen.v3.zone.ZoneTopologyV4;
import de.quavero.settlements.runtime.worldgen.v3.zone.ZoneTopologyV4Factory;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Non-instantiable holder of static factory methods. Given the same seed, hash and version, every
 * result is recomputed from scratch with no shared mutable state.
 */
public final class WorldBlueprintV3Factory {
    /**
     * Salt mixed with the seed and zone index so each zone's city layout draws from its own hash
     * stream.
     */
    private static final long CITY_SALT = 0x434954595f56335fL;
    /**
     * Salt that keeps road-curve hashes apart from city-layout hashes that share the same seed.
     */
    private static final long ROAD_SALT = 0x524f41445f56335fL;
    /**
     * Each district spans its center ±56 blocks on both axes.
     */
    private static final int DISTRICT_HALF_EXTENT = 56;
    /**
     * Margin by which a city's built bounds are expanded to give the protected bounds used for
     * land, zone and spacing checks.
     */
    private static final int CITY_TRANSITION_AND_PROTECTION = 208;
    /**
     * The repair search tries offsets from -192 to 192 in steps of 32 on each axis, which gives 13
     * values per axis and 169 offsets per zone.
     */
    private static final int C1_CITY_CENTER_SEARCH_RADIUS = 192;
    private static final int C1_CITY_CENTER_SEARCH_STEP = 32;
    /**
     * Only the first 48 fitting candidates per zone, nearest first, are kept for the chain search.
     */
    private static final int C1_MAX_CITY_CANDIDATES_PER_ZONE = 48;

    private WorldBlueprintV3Factory() {
    }

    /**
     * Current generator, version 8, which uses the non-legacy land/water topology.
     */
    public static WorldBlueprintV3 create(long worldSeed, String progressionHash) {
        return create(worldSeed, progressionHash, 8);
    }

    /**
     * Legacy entry points map to versions 3, 4 and 5. These three versions select the legacy
     * land/water topology, and only C0 (version 3) skips extra districts and center repair.
     */
    public static WorldBlueprintV3 createLegacyC0(long worldSeed, String progressionHash) {
        return create(worldSeed, progressionHash, 3);
    }

    public static WorldBlueprintV3 createLegacyC1(long worldSeed, String progressionHash) {
        return create(worldSeed, progressionHash, 4);
    }

    public static WorldBlueprintV3 createLegacyC2(long worldSeed, String progressionHash) {
        return create(worldSeed, progressionHash, 5);
    }

    private static WorldBlueprintV3 create(long worldSeed, String progressionHash, int generatorVersion) {
        boolean legacyC0 = generatorVersion == 3;
        boolean legacyC1 = generatorVersion == 4;
        boolean legacyC2 = generatorVersion == 5;
        // Any version other than 3, 4, 5 or 8 is rejected before any topology work is done.
        if (!legacyC0 && !legacyC1 && !legacyC2 && generatorVersion != 8) {
            throw new IllegalArgumentException("unsupported CITY-WORLD-V3 generator version");
        }
        // Zones are built first because the land/water topology is derived from them.
        ZoneTopologyV4 zones = ZoneTopologyV4Factory.create(worldSeed, progressionHash);
        LandWaterTopology landWater = legacyC0 || legacyC1 || legacyC2
                ? LandWaterTopologyFactory.createLegacy(worldSeed, zones)
                : LandWaterTopologyFactory.create(worldSeed, zones);
        List<WorldBlueprintV3.CitySpec> cities = new ArrayList<>(MacroZone.values().length);
        for (MacroZone zone : MacroZone.progressionOrder()) {
            // Every zone must have a planning anchor. An empty Optional makes orElseThrow throw
            // NoSuchElementException, which aborts the whole blueprint.
            LandWaterTopology.LandComponentCertificate certificate = landWater.planningAnchor(zone).orElseThrow();
            // The first pass centers each city exactly on its land certificate's center.
            cities.add(city(worldSeed, zone, certificate.centerX(), certificate.centerZ(), legacyC0));
        }
        // C0 keeps the first-pass cities even if they break the rules. Other versions replace them
        // only when the fleet check fails.
        if (!legacyC0 && !fleetGeometryValid(zones, cities)) {
            cities = selectC1CityCenters(worldSeed, zones, landWater, cities);
        }
        // The start city is the first in progression order. Spawn sits 50 blocks beyond its
        // official entrance along the outward step, so with step (1, 0) an entrance at x=200 gives
        // spawn x=250.
        WorldBlueprintV3.CitySpec start = cities.getFirst();
        WorldBlueprintV3.Direction direction = start.officialEntrance().outward();
        WorldBlueprintV3.Point entrance = start.officialEntrance().point();
        WorldBlueprintV3.Point spawnPoint = new WorldBlueprintV3.Point(
                entrance.x() + direction.stepX() * 50,
                entrance.z() + direction.stepZ() * 50
        );
        WorldBlueprintV3.SpawnSpec spawn = new WorldBlueprintV3.SpawnSpec(
                start.id(),
                spawnPoint,
                direction.axis(),
                50,
                3,
                3,
                2,
                true,
                true,
                true
        );
        // No bridges are planned at this stage.
        List<WorldBlueprintV3.BridgeSpec> bridges = List.of();
        WorldBlueprintV3.HydrologySpec hydrology = new WorldBlueprintV3.HydrologySpec(
                2,
                0,
                0,
                true,
                true,
                true
        );
        // topologyAttempt() is offset by one, so a first attempt reported as 0 appears as 1. The
        // second value is the number of cities actually used.
        WorldBlueprintV3.Diagnostics diagnostics = new WorldBlueprintV3.Diagnostics(
                landWater.topologyAttempt() + 1,
                cities.size(),
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0
        );
        // One fixed settings hash per generator version. The same hash is also attached to the
        // external POI plan.
        String settingsHash = legacyC0
                ? "db7bd212cea303c303d9779ca8e540a2cc9baf59a0a13e630a0cedc77056c7fe"
                : legacyC1
                        ? "f16f1e46917ec03baa7d6f6b7690560db8f05ff9142b8809c4a3ea12c3c3d806"
                        : legacyC2
                                ? "5e1e1b029c9b668296cd3746b728b185b44023190b406d43d86b4f6bea629744"
                                : "8c7d6432e631859846f494c4504baa21b5f347bff0972c8200d4809c5cc1868f";
        ExternalPoiConnectionPlan external = ExternalPoiConnectionPlan.empty(settingsHash);
        // Assembled at the PLANNING stage. The empty list after the cities and the empty bridge
        // list stay empty at this point.
        return new WorldBlueprintV3(
                1,
                legacyC0
                        ? "b7_settlements:city_world_v3_c0"
                        : legacyC1
                                ? "b7_settlements:city_world_v3_c1"
                                : legacyC2
                                        ? "b7_settlements:city_world_v3_c2"
                                        : "b7_settlements:city_world_v3_c3_lazy_v2",
                legacyC0
                        ? WorldBlueprintV3.VersionSpec.legacyC0Vector()
                        : legacyC1
                                ? WorldBlueprintV3.VersionSpec.legacyC1Vector()
                                : legacyC2
                                        ? WorldBlueprintV3.VersionSpec.legacyC2Vector()
                                        : WorldBlueprintV3.VersionSpec.current(),
                worldSeed,
                progressionHash,
                settingsHash,
                WorldBlueprintV3.BlueprintStage.PLANNING,
                zones,
                landWater,
                cities,
                List.of(),
                spawn,
                hydrology,
                bridges,
                external,
                diagnostics
        );
    }

    /**
     * Gathers candidate city layouts per zone around its land anchor, then chooses one per zone
     * with a depth-first search. Depth in that search follows progression order, so baseCities
     * must be indexed by progressionIndex.
     */
    private static List<WorldBlueprintV3.CitySpec> selectC1CityCenters(
            long worldSeed,
            ZoneTopologyV4 zones,
            LandWaterTopology landWater,
            List<WorldBlueprintV3.CitySpec> baseCities
    ) {
        List<List<WorldBlueprintV3.CitySpec>> candidates = new ArrayList<>(MacroZone.values().length);
        for (MacroZone zone : MacroZone.progressionOrder()) {
            LandWaterTopology.LandComponentCertificate certificate = landWater.planningAnchor(zone).orElseThrow();
            WorldBlueprintV3.CitySpec base = baseCities.get(zone.progressionIndex());
            // The start-forest city is pinned to its first-pass layout. It is its zone's only
            // candidate and must fit, otherwise planning fails.
            if (zone == MacroZone.START_FOREST) {
                if (!cityFitsCertificateAndZone(base, certificate, zones)) {
                    throw new IllegalStateException("C1 start city no longer fits its guaranteed land certificate");
                }
                candidates.add(List.of(base));
                continue;
            }
            List<Offset> offsets = new ArrayList<>();
            for (int offsetX = -C1_CITY_CENTER_SEARCH_RADIUS;
                    offsetX <= C1_CITY_CENTER_SEARCH_RADIUS;
                    offsetX += C1_CITY_CENTER_SEARCH_STEP) {
                for (int offsetZ = -C1_CITY_CENTER_SEARCH_RADIUS;
                        offsetZ <= C1_CITY_CENTER_SEARCH_RADIUS;
                        offsetZ += C1_CITY_CENTER_SEARCH_STEP) {
                    // A deterministic hash of seed, zone and offset breaks ties between offsets at
                    // equal distance, so the order is reproducible for a given seed.
                    long tie = CityWorldV3Math.mix64(worldSeed
                            ^ (long) zone.progressionIndex() * -7046029254386353131L
                            ^ (long) offsetX * -3335678366873096957L
                            ^ (long) offsetZ * -7723592293110705685L);
                    // distanceSquared for offset (32, -64) is 1024 + 4096 = 5120. The largest
                    // value, 2 × 192², is 73728, which fits an int.
                    offsets.add(new Offset(offsetX, offsetZ, offsetX * offsetX + offsetZ * offsetZ, tie));
                }
            }
            // Sorting nearest first makes the chain search prefer centers close to the land
            // anchor.
            offsets.sort(Comparator
                    .comparingInt(Offset::distanceSquared)
                    .thenComparingLong(Offset::tie));
            List<WorldBlueprintV3.CitySpec> zoneCandidates = new ArrayList<>();
            for (Offset offset : offsets) {
                // The zero offset reuses the base city. Because city() derives its layout from
                // seed and zone only, other offsets give the same layout shifted by the offset.
                WorldBlueprintV3.CitySpec candidate = offset.x() == 0 && offset.z() == 0
                        ? base
                        : city(worldSeed, zone, certificate.centerX() + offset.x(), certificate.centerZ() + offset.z(), false);
                if (cityFitsCertificateAndZone(candidate, certificate, zones)) {
                    zoneCandidates.add(candidate);
                    if (zoneCandidates.size() == C1_MAX_CITY_CANDIDATES_PER_ZONE) {
                        break;
                    }
                }
            }
            // A zone with no fitting offset at all stops the search with an error before any
            // chaining is tried.
            if (zoneCandidates.isEmpty()) {
                throw new IllegalStateException(
                        "C1 found no city center inside guaranteed land for " + zone.serializedName()
                );
            }
            candidates.add(List.copyOf(zoneCandidates));
        }

        List<WorldBlueprintV3.CitySpec> selected = new ArrayList<>(MacroZone.values().length);
        // Starts the search at depth 0 with an empty selection. On success `selected` holds
        // exactly one city per zone in progression order.
        if (!selectCityChain(0, candidates, selected)) {
            throw new IllegalStateException(
                    "C1 could not resolve a valid five-city chain inside guaranteed land; candidate_counts="
                            + candidates.stream().map(List::size).toList()
            );
        }
        return selected;
    }

    /**
     * Grid offset from the land anchor, with its squared distance and a hash tie-breaker used only
     * for sorting.
     */
    private record Offset(int x, int z, int distanceSquared, long tie) {
    }

    /**
     * Recursive backtracking search. `selected` works as a stack shared across calls: a candidate
     * is pushed, deeper zones are tried, and it is popped if they fail. Returning false therefore
     * leaves `selected` as it was on entry. Candidates are tried in list order, so earlier, nearer
     * candidates win.
     */
    private static boolean selectCityChain(
            int depth,
            List<List<WorldBlueprintV3.CitySpec>> candidates,
            List<WorldBlueprintV3.CitySpec> selected
    ) {
        // Every zone has a city, so the chain is complete.
        if (depth == candidates.size()) {
            return true;
        }
        for (WorldBlueprintV3.CitySpec candidate : candidates.get(depth)) {
            // The first zone has no predecessor, so the leg-distance test applies from the second
            // zone on.
            if (!selected.isEmpty()) {
                WorldBlueprintV3.Point previous = selected.getLast().center();
                double routeDistance = Math.hypot(
                        (double) candidate.center().x() - previous.x(),
                        (double) candidate.center().z() - previous.z()
                );
                // Consecutive city centers must be between 1000 and 5000 blocks apart inclusive,
                // the same rule fleetGeometryValid enforces.
                if (routeDistance < 1_000.0 || routeDistance > 5_000.0) {
                    continue;
                }
            }
            // Spacing is checked against every city chosen so far, not only the previous one.
            boolean separated = true;
            for (WorldBlueprintV3.CitySpec existing : selected) {
                // Mindestabstand zwischen den geschützten Bereichen zweier Städte.
                if (candidate.protectedBounds().gap(existing.protectedBounds()) < 128.0) {
                    separated = false;
                    break;
                }
            }
            if (!separated) {
                continue;
            }
            selected.add(candidate);
            if (selectCityChain(depth + 1, candidates, selected)) {
                return true;
            }
            // Undoes the push so the next candidate at this depth starts from the same prefix.
            selected.removeLast();
        }
        return false;
    }

    /**
     * A city fits when its protected bounds lie inside the certificate square and the zone
     * topology conservatively contains them. With center 1000 and half-extent 400, minX must be at
     * least 600 and maxX at most 1400.
     */
    private static boolean cityFitsCertificateAndZone(
            WorldBlueprintV3.CitySpec city,
            LandWaterTopology.LandComponentCertificate certificate,
            ZoneTopologyV4 zones
    ) {
        WorldBlueprintV3.Bounds bounds = city.protectedBounds();
        int halfExtent = certificate.halfExtentBlocks();
        return bounds.minX() >= certificate.centerX() - halfExtent
                && bounds.minZ() >= certificate.centerZ() - halfExtent
                && bounds.maxX() <= certificate.centerX() + halfExtent
                && bounds.maxZ() <= certificate.centerZ() + halfExtent
                && zones.conservativelyContains(
                        city.zone(),
                        bounds.minX(),
                        bounds.minZ(),
                        bounds.maxX(),
                        bounds.maxZ()
                );
    }

    /**
     * Checks that every city's protected bounds lie in its zone, that every pair of cities has a
     * gap of at least 128, and that consecutive centers are 1000 to 5000 apart. It does not test
     * land certificates. With zero or one city only the first check can fail.
     */
    private static boolean fleetGeometryValid(ZoneTopologyV4 zones, List<WorldBlueprintV3.CitySpec> cities) {
        for (WorldBlueprintV3.CitySpec city : cities) {
            WorldBlueprintV3.Bounds bounds = city.protectedBounds();
            if (!zones.conservativelyContains(city.zone(), bounds.minX(), bounds.minZ(), bounds.maxX(), bounds.maxZ())) {
                return false;
            }
        }
        for (int left = 0; left < cities.size(); left++) {
            for (int right = left + 1; right < cities.size(); right++) {
                if (cities.get(left).protectedBounds().gap(cities.get(right).protectedBounds()) < 128.0) {
                    return false;
                }
            }
        }
        for (int index = 1; index < cities.size(); index++) {
            WorldBlueprintV3.Point previous = cities.get(index - 1).center();
            WorldBlueprintV3.Point current = cities.get(index).center();
            double distance = Math.hypot(
                    (double) current.x() - previous.x(),
                    (double) current.z() - previous.z()
            );
            if (distance < 1_000.0 || distance > 5_000.0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lays out one city around the given center. Every random choice comes from a single hash of
     * seed and zone index, so only the center varies between calls for the same zone.
     */
    private static WorldBlueprintV3.CitySpec city(
            long worldSeed,
            MacroZone zone,
            int centerX,
            int centerZ,
            boolean legacyC0
    ) {
        long mixed = CityWorldV3Math.mix64(worldSeed ^ CITY_SALT ^ (long) zone.progressionIndex() * 0x9E3779B97F4A7C15L);
        // Base height ranges over 68 to 78.
        int baseY = 68 + Math.floorMod((int) (mixed >>> 16), 11);
        // The low hash bit decides whether the first two districts are stacked along Z or placed
        // along X.
        boolean vertical = (mixed & 1L) != 0L;
        // Separation ranges over 136 to 160. The halves use integer division, so separation 141
        // places the districts 70 blocks either side of the center, 140 apart.
        int separation = 136 + Math.floorMod((int) (mixed >>> 8), 25);
        int firstX = centerX + (vertical ? 0 : -separation / 2);
        int firstZ = centerZ + (vertical ? -separation / 2 : 0);
        int secondX = centerX + (vertical ? 0 : separation / 2);
        int secondZ = centerZ + (vertical ? separation / 2 : 0);
        List<WorldBlueprintV3.DistrictSpec> districts = new ArrayList<>();
        districts.add(district(worldSeed, zone, 0, firstX, firstZ, baseY));
        // The second district's height is baseY shifted by -2 to +2.
        districts.add(district(worldSeed, zone, 1, secondX, secondZ, baseY + Math.floorMod((int) (mixed >>> 32), 5) - 2));
        if (!legacyC0) {
            // Non-C0 cities have 4 to 6 districts, so 2 to 4 extra districts are taken from the
            // offsets in order.
            int count = 4 + Math.floorMod((int) (mixed >>> 40), 3);
            int radial = separation;
            // The first two extra offsets lie at ±separation across the first pair's axis. The
            // last two lie on the diagonal, at (+r, +r) and (-r, -r).
            int[][] offsets = vertical
                    ? new int[][] {{-radial, 0}, {radial, 0}, {radial, radial}, {-radial, -radial}}
                    : new int[][] {{0, -radial}, {0, radial}, {radial, radial}, {-radial, -radial}};
            for (int index = 2; index < count; index++) {
                int[] offset = offsets[index - 2];
                // Each extra district's height is baseY shifted by -4 to +4, using its own rehash
                // of the city hash.
                int districtY = baseY + Math.floorMod(
                        (int) CityWorldV3Math.mix64(mixed ^ (long) index * 0x9E3779B97F4A7C15L),
                        9
                ) - 4;
                districts.add(district(worldSeed, zone, index, centerX + offset[0], centerZ + offset[1], districtY));
            }
        }
        // Built bounds are the bounding box of all district boxes. The list always has at least
        // two districts, so orElseThrow cannot fire here.
        int minX = districts.stream().mapToInt(value -> value.bounds().minX()).min().orElseThrow();
        int minZ = districts.stream().mapToInt(value -> value.bounds().minZ()).min().orElseThrow();
        int maxX = districts.stream().mapToInt(value -> value.bounds().maxX()).max().orElseThrow();
        int maxZ = districts.stream().mapToInt(value -> value.bounds().maxZ()).max().orElseThrow();
        WorldBlueprintV3.Bounds built = new WorldBlueprintV3.Bounds(minX, minZ, maxX, maxZ);
        // Protected bounds are the built bounds expanded by 208. All land, zone and spacing checks
        // use this larger box.
        WorldBlueprintV3.Bounds protectedBounds = built.expand(CITY_TRANSITION_AND_PROTECTION);
        // Hash bits from bit 48 pick the outward direction by its index in the enum.
        WorldBlueprintV3.Direction outward = WorldBlueprintV3.Direction.values()[
                Math.floorMod((int) (mixed >>> 48), 4)
        ];
        // The entrance lies on the built-bounds edge facing outward, level with the city center on
        // the other axis.
        WorldBlueprintV3.Point entrance = switch (outward) {
            case NORTH -> new WorldBlueprintV3.Point(centerX, built.minZ());
            case EAST -> new WorldBlueprintV3.Point(built.maxX(), centerZ);
            case SOUTH -> new WorldBlueprintV3.Point(centerX, built.maxZ());
            case WEST -> new WorldBlueprintV3.Point(built.minX(), centerZ);
        };
        WorldBlueprintV3.EntranceSpec officialEntrance = new WorldBlueprintV3.EntranceSpec(
                entrance,
                outward,
                outward.axis()
        );
        WorldBlueprintV3.RoadGraphSpec graph = roadGraph(worldSeed, zone, districts, officialEntrance);
        return new WorldBlueprintV3.CitySpec(
                "city_" + zone.progressionIndex() + "_" + Long.toUnsignedString(mixed, 36),
                zone,
                new WorldBlueprintV3.Point(centerX, centerZ),
                baseY,
                districts,
                graph,
                officialEntrance,
                built,
                protectedBounds,
                WorldBlueprintV3.EarthworkSpec.planning(),
                1,
                true
        );
    }

    /**
     * Builds a district box with eight 21-by-21 plots in a ring at ±42 around its center. The
     * center cell has no plot.
     */
    private static WorldBlueprintV3.DistrictSpec district(
            long seed,
            MacroZone zone,
            int ordinal,
            int centerX,
            int centerZ,
            int baseY
    ) {
        String id = "district_" + ordinal;
        WorldBlueprintV3.Bounds bounds = new WorldBlueprintV3.Bounds(
                centerX - DISTRICT_HALF_EXTENT,
                centerZ - DISTRICT_HALF_EXTENT,
                centerX + DISTRICT_HALF_EXTENT,
                centerZ + DISTRICT_HALF_EXTENT
        );
        int[][] offsets = {
                {-42, -42}, {0, -42}, {42, -42},
                {-42, 0}, {42, 0},
                {-42, 42}, {0, 42}, {42, 42}
        };
        List<WorldBlueprintV3.PlotSpec> plots = new ArrayList<>(offsets.length);
        for (int index = 0; index < offsets.length; index++) {
            int plotX = centerX + offsets[index][0];
            int plotZ = centerZ + offsets[index][1];
            WorldBlueprintV3.Bounds plotBounds = new WorldBlueprintV3.Bounds(plotX - 10, plotZ - 10, plotX + 10, plotZ + 10);
            int deltaX = plotX - centerX;
            int deltaZ = plotZ - centerZ;
            // Each plot entrance is on the plot edge facing the district center, on the axis with
            // the larger offset. Plot (42, 0) gets its entrance at center+32, and the diagonal
            // plot (-42, -42) ties and takes the X side at center-32.
            WorldBlueprintV3.Point entrance = Math.abs(deltaX) >= Math.abs(deltaZ)
                    ? new WorldBlueprintV3.Point(plotX - Integer.signum(deltaX) * 10, plotZ)
                    : new WorldBlueprintV3.Point(plotX, plotZ - Integer.signum(deltaZ) * 10);
            plots.add(new WorldBlueprintV3.PlotSpec(id + "_plot_" + index, plotBounds, entrance));
        }
        return new WorldBlueprintV3.DistrictSpec(id, baseY, bounds, plots);
    }

    /**
     * Builds the city road graph. Primary trunks run from the first district to each other
     * district, local roads lead to every plot, and one secondary road runs from the district
     * nearest the official entrance to that entrance. Node ids are the district ids plus the plot
     * ids and "official_entrance".
     */
    private static WorldBlueprintV3.RoadGraphSpec roadGraph(
            long worldSeed,
            MacroZone zone,
            List<WorldBlueprintV3.DistrictSpec> districts,
            WorldBlueprintV3.EntranceSpec officialEntrance
    ) {
        List<String> districtIds = new ArrayList<>();
        List<String> plotIds = new ArrayList<>();
        List<WorldBlueprintV3.RoadPath> paths = new ArrayList<>();

        for (WorldBlueprintV3.DistrictSpec district : districts) {
            districtIds.add(district.id());
        }
        WorldBlueprintV3.Point firstCenter = center(districts.getFirst().bounds());
        // With exactly two districts the single trunk gets the id "district_trunk" and a salt
        // without a district index. Larger cities form a star of indexed trunks from district 0.
        if (districts.size() == 2) {
            WorldBlueprintV3.Point otherCenter = center(districts.get(1).bounds());
            paths.add(curvedPath(
                    "district_trunk",
                    districts.getFirst().id(),
                    districts.get(1).id(),
                    WorldBlueprintV3.RoadClass.PRIMARY,
                    9,
                    "b7_settlements:road/asphalt_damaged",
                    firstCenter,
                    otherCenter,
                    worldSeed ^ ROAD_SALT ^ zone.progressionIndex()
            ));
        } else {
            for (int districtIndex = 1; districtIndex < districts.size(); districtIndex++) {
                WorldBlueprintV3.Point otherCenter = center(districts.get(districtIndex).bounds());
                paths.add(curvedPath(
                        "district_trunk_0_" + districtIndex,
                        districts.getFirst().id(),
                        districts.get(districtIndex).id(),
                        WorldBlueprintV3.RoadClass.PRIMARY,
                        9,
                        "b7_settlements:road/asphalt_damaged",
                        firstCenter,
                        otherCenter,
                        worldSeed ^ ROAD_SALT ^ zone.progressionIndex()
                                ^ (long) districtIndex * 0x9E3779B97F4A7C15L
                ));
            }
        }

        // Each plot gets a width-5 local road from its district center to the plot entrance.
        for (int districtIndex = 0; districtIndex < districts.size(); districtIndex++) {
            WorldBlueprintV3.DistrictSpec district = districts.get(districtIndex);
            WorldBlueprintV3.Point districtCenter = center(district.bounds());
            for (int plotIndex = 0; plotIndex < district.plots().size(); plotIndex++) {
                WorldBlueprintV3.PlotSpec plot = district.plots().get(plotIndex);
                plotIds.add(plot.id());
                paths.add(curvedPath(
                        district.id() + "_access_" + plotIndex,
                        district.id(),
                        plot.id(),
                        WorldBlueprintV3.RoadClass.LOCAL,
                        5,
                        "b7_settlements:road/local_damaged",
                        districtCenter,
                        plot.entrance(),
                        worldSeed ^ ROAD_SALT ^ ((long) districtIndex << 32) ^ plotIndex
                ));
            }
        }

        // Finds the district whose center is nearest the official entrance. The strict comparison
        // keeps the lowest index on ties.
        int nearest = 0;
        int nearestDistance = Integer.MAX_VALUE;
        for (int index = 0; index < districts.size(); index++) {
            int distance = squaredDistance(center(districts.get(index).bounds()), officialEntrance.point());
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = index;
            }
        }
        WorldBlueprintV3.Point nearestCenter = center(districts.get(nearest).bounds());

        // This salt depends only on the seed, so the official access road's curve hash is the same
        // in every city of a world.
        paths.add(curvedPath(
                "official_access",
                districts.get(nearest).id(),
                "official_entrance",
                WorldBlueprintV3.RoadClass.SECONDARY,
                7,
                "b7_settlements:road/asphalt_damaged",
                nearestCenter,
                officialEntrance.point(),
                worldSeed ^ ROAD_SALT ^ 0x4f4646494349414cL
        ));
        // The entrance is registered as a graph node so the official access road's endpoint
        // resolves.
        plotIds.add("official_entrance");
        return new WorldBlueprintV3.RoadGraphSpec(
                2,
                districtIds,
                plotIds,
                paths
        );
    }

    /**
     * Approximates a cubic Bézier from start to end with two control points pushed to opposite
     * sides of the chord, giving an S-curve. It rasterizes the curve to block points, then checks
     * it for a real bend and at least two turns. If the rounded curve fails, it uses a fixed
     * five-point fallback, and it throws if even that lacks two turns.
     */
    static WorldBlueprintV3.RoadPath curvedPath(
            String id,
            String from,
            String to,
            WorldBlueprintV3.RoadClass roadClass,
            int width,
            String material,
            WorldBlueprintV3.Point start,
            WorldBlueprintV3.Point end,
            long salt
    ) {
        double dx = (double) end.x() - start.x();
        double dz = (double) end.z() - start.z();
        // The length is clamped to at least 1 so the normal never divides by zero. Coinciding
        // endpoints are rejected later by fallbackCurve.
        double length = Math.max(1.0, Math.hypot(dx, dz));
        double normalX = -dz / length;
        double normalZ = dx / length;
        // The bend cap scales with length and is clamped to 5..18, so a 60-block road gives 12.
        int maximumBend = Math.max(5, Math.min(18, (int) Math.round(length / 5.0)));
        // The bend is drawn from 4 up to the cap: with a cap of 12 that is 4..12, and with the
        // minimum cap of 5 it is 4..5.
        int bend = 4 + Math.floorMod(
                (int) CityWorldV3Math.mix64(salt),
                maximumBend - 3
        );
        // A separate hash bit chooses which side of the chord the first bulge goes.
        if ((CityWorldV3Math.mix64(salt ^ ROAD_SALT) & 1L) == 0L) {
            bend = -bend;
        }
        double asymmetry = 0.72 + CityWorldV3Math.unit(salt ^ 0x43555256455f5041L) * 0.42;

        // The first control point sits at 28% of the chord, pushed by the bend along the normal.
        // The second sits at 72%, pushed back by a smaller, asymmetric amount.
        double firstX = start.x() + dx * 0.28 + normalX * bend;
        double firstZ = start.z() + dz * 0.28 + normalZ * bend;
        double secondX = start.x() + dx * 0.72 - normalX * bend * 0.48 * asymmetry;
        double secondZ = start.z() + dz * 0.72 - normalZ * bend * 0.48 * asymmetry;

        // One segment per 12 blocks, clamped to 4..14, so a 60-block road samples 6 points.
        int segments = Math.max(4, Math.min(14, (int) Math.ceil(length / 12.0)));
        ArrayList<WorldBlueprintV3.Point> centerLine = new ArrayList<>(segments + 1);
        for (int index = 0; index <= segments; index++) {
            double t = (double) index / segments;
            double u = 1.0 - t;
            WorldBlueprintV3.Point point = new WorldBlueprintV3.Point(
                    (int) Math.round(
                            u * u * u * start.x()
                                    + 3.0 * u * u * t * firstX
                                    + 3.0 * u * t * t * secondX
                                    + t * t * t * end.x()
                    ),
                    (int) Math.round(
                            u * u * u * start.z()
                                    + 3.0 * u * u * t * firstZ
                                    + 3.0 * u * t * t * secondZ
                                    + t * t * t * end.z()
                    )
            );
            // Rounding can map adjacent samples to the same block, so repeated points are dropped.
            if (centerLine.isEmpty() || !centerLine.getLast().equals(point)) {
                centerLine.add(point);
            }
        }
        if (!centerLine.getFirst().equals(start)) {
            centerLine.addFirst(start);
        }
        if (!centerLine.getLast().equals(end)) {
            centerLine.add(end);
        }
        // Die Rundung auf Blockkoordinaten kann die Kurve wieder nahezu gerade machen;
        // dann wird deterministisch eine Ersatzkurve gewählt.
        if (centerLine.size() < 5
                || !hasContractBend(centerLine)
                || localDirectionChanges(centerLine) < 2) {
            centerLine = fallbackCurve(start, end, salt);
        }
        // The fallback is validated too, so a too-short span still fails loudly instead of giving
        // a straight road.
        if (localDirectionChanges(centerLine) < 2) {
            throw new IllegalStateException(
                    "V3 road curve rasterized without two real turns: " + id
                            + " start=" + start + " end=" + end + " points=" + centerLine
            );
        }
        return new WorldBlueprintV3.RoadPath(id, from, to, roadClass, width, material, List.copyOf(centerLine));
    }

    /**
     * Convenience overload that fixes the road class to LOCAL.
     */
    static WorldBlueprintV3.RoadPath technicalBuildingAccessPath(
            String id,
            String from,
            String to,
            int width,
            String material,
            WorldBlueprintV3.Point start,
            WorldBlueprintV3.Point end
    ) {
        return technicalBuildingAccessPath(
                id,
                from,
                to,
                WorldBlueprintV3.RoadClass.LOCAL,
                width,
                material,
                start,
                end
        );
    }

    /**
     * Builds a straight two-point path with the flag pair true/false. Only LOCAL and FOOTPATH
     * classes are accepted.
     */
    static WorldBlueprintV3.RoadPath technicalBuildingAccessPath(
            String id,
            String from,
            String to,
            WorldBlueprintV3.RoadClass roadClass,
            int width,
            String material,
            WorldBlueprintV3.Point start,
            WorldBlueprintV3.Point end
    ) {
        if (roadClass != WorldBlueprintV3.RoadClass.LOCAL && roadClass != WorldBlueprintV3.RoadClass.FOOTPATH) {
            throw new IllegalArgumentException("technical building access must be local or footpath");
        }
        return new WorldBlueprintV3.RoadPath(
                id,
                from,
                to,
                roadClass,
                width,
                material,
                List.of(start, end),
                true,
                false,
                List.of()
        );
    }

    /**
     * Access must run along exactly one axis with nonzero length. From (0,0), an end at (0,6) has
     * length 6 and gets a technical path, while (0,12) gets a straight road. Short paths go
     * through technicalBuildingAccessPath, so any class other than LOCAL or FOOTPATH throws there.
     */
    static WorldBlueprintV3.RoadPath buildingAccessPath(
            String id,
            String from,
            String to,
            WorldBlueprintV3.RoadClass roadClass,
            int width,
            String material,
            WorldBlueprintV3.Point start,
            WorldBlueprintV3.Point end
    ) {
        int deltaX = Math.abs(end.x() - start.x());
        int deltaZ = Math.abs(end.z() - start.z());
        if (deltaX + deltaZ == 0 || (deltaX != 0 && deltaZ != 0)) {
            throw new IllegalArgumentException("building access must follow its cardinal AccessGeometry");
        }
        // addExact throws ArithmeticException instead of letting the Manhattan length wrap.
        int length = Math.addExact(deltaX, deltaZ);
        return length <= 8
                ? technicalBuildingAccessPath(id, from, to, roadClass, width, material, start, end)
                : straightRoadPath(id, from, to, roadClass, width, material, start, end);
    }

    /**
     * Builds a straight two-point path with the flag pair false/true and any road class.
     */
    static WorldBlueprintV3.RoadPath straightRoadPath(
            String id,
            String from,
            String to,
            WorldBlueprintV3.RoadClass roadClass,
            int width,
            String material,
            WorldBlueprintV3.Point start,
            WorldBlueprintV3.Point end
    ) {
        return new WorldBlueprintV3.RoadPath(
                id,
                from,
                to,
                roadClass,
                width,
                material,
                List.of(start, end),
                false,
                true,
                List.of()
        );
    }

    /**
     * Builds five points at 0, ¼, ½, ¾ and the end of the span. The quarter and half points are
     * pushed to one side, the half point 2 blocks further, and the three-quarter point to the
     * other side. For (0,0) to (20,0) with sign +1 and bend 3 this gives (0,0), (5,3), (10,5),
     * (15,-3), (20,0), which has three turns.
     */
    private static ArrayList<WorldBlueprintV3.Point> fallbackCurve(
            WorldBlueprintV3.Point start,
            WorldBlueprintV3.Point end,
            long salt
    ) {
        int dx = end.x() - start.x();
        int dz = end.z() - start.z();
        if ((dx | dz) == 0) {
            throw new IllegalArgumentException("V3 curve endpoints must not coincide");
        }
        int perpendicularX;
        int perpendicularZ;
        // The side offset runs along the minor axis, so the step points stay beside the dominant
        // direction of travel.
        if (Math.abs(dx) >= Math.abs(dz)) {
            perpendicularX = 0;
            perpendicularZ = Integer.signum(dx);
        } else {
            perpendicularX = -Integer.signum(dz);
            perpendicularZ = 0;
        }
        int sign = (CityWorldV3Math.mix64(salt) & 1L) == 0L ? 1 : -1;
        perpendicularX *= sign;
        perpendicularZ *= sign;
        int length = Math.max(Math.abs(dx), Math.abs(dz));
        // The bend cap is a quarter of the longer span, clamped to 2..5.
        int maximumBend = Math.max(2, Math.min(5, length / 4));
        // The bend ranges over 2 up to the cap. A cap of 2 gives floorMod(x, 1) = 0, so the bend
        // is fixed at 2.
        int bend = 2 + Math.floorMod(
                (int) CityWorldV3Math.mix64(salt ^ ROAD_SALT),
                maximumBend - 1
        );
        ArrayList<WorldBlueprintV3.Point> result = new ArrayList<>(5);
        result.add(start);
        result.add(new WorldBlueprintV3.Point(
                start.x() + Math.floorDiv(dx, 4) + perpendicularX * bend,
                start.z() + Math.floorDiv(dz, 4) + perpendicularZ * bend
        ));
        result.add(new WorldBlueprintV3.Point(
                start.x() + Math.floorDiv(dx, 2) + perpendicularX * (bend + 2),
                start.z() + Math.floorDiv(dz, 2) + perpendicularZ * (bend + 2)
        ));
        result.add(new WorldBlueprintV3.Point(
                start.x() + Math.floorDiv(dx * 3, 4) - perpendicularX * bend,
                start.z() + Math.floorDiv(dz * 3, 4) - perpendicularZ * bend
        ));
        result.add(end);
        return result;
    }

    /**
     * True when some interior point's cross product with the chord reaches 4. That value is the
     * chord length times the point's distance from the chord, so a 100-block chord accepts a
     * deviation of only 0.04 blocks.
     */
    private static boolean hasContractBend(List<WorldBlueprintV3.Point> points) {
        WorldBlueprintV3.Point first = points.getFirst();
        WorldBlueprintV3.Point last = points.getLast();
        long dx = (long) last.x() - first.x();
        long dz = (long) last.z() - first.z();
        for (int index = 1; index < points.size() - 1; index++) {
            WorldBlueprintV3.Point point = points.get(index);
            long cross = dx * ((long) point.z() - first.z()) - dz * ((long) point.x() - first.x());
            if (Math.abs(cross) >= 4L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts interior points where the incoming and outgoing steps are not parallel. A straight
     * run or a direct reversal gives a zero cross product and is not counted.
     */
    private static int localDirectionChanges(List<WorldBlueprintV3.Point> points) {
        int changes = 0;
        for (int index = 1; index < points.size() - 1; index++) {
            WorldBlueprintV3.Point a = points.get(index - 1);
            WorldBlueprintV3.Point b = points.get(index);
            WorldBlueprintV3.Point c = points.get(index + 1);
            long abX = (long) b.x() - a.x();
            long abZ = (long) b.z() - a.z();
            long bcX = (long) c.x() - b.x();
            long bcZ = (long) c.z() - b.z();
            if (abX * bcZ - abZ * bcX != 0L) {
                changes++;
            }
        }
        return changes;
    }

    /**
     * Midpoint by integer division. A district spanning ±56 has an even extent of 112, so its
     * center comes back exactly.
     */
    private static WorldBlueprintV3.Point center(WorldBlueprintV3.Bounds bounds) {
        return new WorldBlueprintV3.Point(
                bounds.minX() + (bounds.maxX() - bounds.minX()) / 2,
                bounds.minZ() + (bounds.maxZ() - bounds.minZ()) / 2
        );
    }

    /**
     * Squared distance in int arithmetic, used only to compare distances inside one city.
     */
    private static int squaredDistance(WorldBlueprintV3.Point a, WorldBlueprintV3.Point b) {
        int dx = a.x() - b.x();
        int dz = a.z() - b.z();
        return dx * dx + dz * dz;
    }
}
