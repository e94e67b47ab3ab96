package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.RoadNetworkPlan;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.road.profile.HalfBlockRoadProfilePlanner;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class WorldBlueprintV3CityMaterializer {

	// Compares the persisted official access endpoint heights against the ones reconstructed from the
	// persisted districts and the gateway's first air Y.
	static void requirePersistedC3GatewayRoadHeights(
			String locationId,
			WorldBlueprintV3.RoadGraphSpec expectedFromPersistedDistricts,
			WorldBlueprintV3.RoadGraphSpec persisted,
			int gatewayFirstAirY) {
		var expected = uniqueOfficialAccess(expectedFromPersistedDistricts, "reconstructed");
		var actual = uniqueOfficialAccess(persisted, "persisted");
		if (expected.surfaceHalfYProfile().isEmpty() || actual.surfaceHalfYProfile().isEmpty()) {
			throw new IllegalStateException("persisted C3 official_access lacks its halfY profile: city=" + locationId);
		}
		// The first profile entry is the inner end and the last is the gateway. The gateway must
		// be at gatewayFirstAirY * 2. multiplyExact throws on overflow instead of wrapping.
		int expectedInnerHalfY = expected.surfaceHalfYProfile().getFirst();
		int expectedGatewayHalfY = Math.multiplyExact(gatewayFirstAirY, 2);
		int actualInnerHalfY = actual.surfaceHalfYProfile().getFirst();
		int actualGatewayHalfY = actual.surfaceHalfYProfile().getLast();
		// Check the reconstruction itself before blaming the persisted graph.
		if (expected.surfaceHalfYProfile().getLast() != expectedGatewayHalfY) {
			throw new IllegalStateException(
					"reconstructed C3 official_access missed its route anchor: city=" + locationId);
		}
		if (actualInnerHalfY != expectedInnerHalfY || actualGatewayHalfY != expectedGatewayHalfY) {
			throw new IllegalStateException(
					"persisted C3 official_access endpoint drifted: city=" + locationId
							+ "; expected_inner_half_y=" + expectedInnerHalfY
							+ "; actual_inner_half_y=" + actualInnerHalfY
							+ "; expected_gateway_half_y=" + expectedGatewayHalfY
							+ "; actual_gateway_half_y=" + actualGatewayHalfY);
		}
	}

	private static WorldBlueprintV3.RoadPath uniqueOfficialAccess(
			WorldBlueprintV3.RoadGraphSpec graph, String label) {
		var matches = graph.paths().stream()
				.filter(path -> path.id().equals("official_access"))
				.toList();
		// Zero matches and duplicate matches are both rejected.
		if (matches.size() != 1) {
			throw new IllegalStateException(label + " C3 road graph requires exactly one official_access");
		}
		return matches.getFirst();
	}

	private static WorldBlueprintV3.RoadPath withC3BridgeRoadHeights(
			WorldBlueprintV3.RoadPath path,
			int startHalfY,
			int endHalfY,
			WorldBlueprintV3.Point firstBank,
			WorldBlueprintV3.Point secondBank) {
		var firstBankIndex = path.centerLine().indexOf(firstBank);
		var secondBankIndex = path.centerLine().indexOf(secondBank);
		// indexOf finds the first occurrence, so the banks must be consecutive control points with
		// the first bank before the second.
		if (firstBankIndex < 0 || secondBankIndex != firstBankIndex + 1) {
			throw new IllegalArgumentException("C3 bridge banks are not adjacent control points");
		}
		var firstBankOffset = path.controlPointOffset(firstBankIndex);
		var secondBankOffset = path.controlPointOffset(secondBankIndex);
		var horizontalBlocks = path.horizontalBlocks();
		var leftRun = firstBankOffset;
		var rightRun = horizontalBlocks - secondBankOffset;
		var curveRanges = curveFlatRanges(path);
		ArrayList<Integer> candidates = new ArrayList<>();
		var minimum = Math.min(startHalfY, endHalfY);
		var maximum = Math.max(startHalfY, endHalfY);
		// The deck must sit on a full block, so only even halfY values between the two endpoints
		// are candidates.
		var firstEven = Math.floorMod(minimum, 2) == 0 ? minimum : minimum + 1;
		var lastEven = Math.floorMod(maximum, 2) == 0 ? maximum : maximum - 1;
		for (var halfY = firstEven; halfY <= lastEven; halfY += 2) {
			candidates.add(halfY);
		}
		if (candidates.isEmpty()) {
			// With no even value in range (for example start = end = 3), fall back to the even
			// value near the midpoint: floorDiv(3 + 3 + 2, 4) * 2 = 4.
			candidates.add(Math.floorDiv(startHalfY + endHalfY + 2, 4) * 2);
		}
		var deckCenter = (firstBankOffset + secondBankOffset) * 0.5;
		// The deck height is interpolated linearly at the deck's midpoint. Example: start 10, end
		// 20, 20 blocks, banks at 8 and 12 give center 10 and ideal 15. The Math.max guard
		// prevents division by zero on a zero-length path.
		var ideal = (int) Math.round(startHalfY + (((double) endHalfY - startHalfY) * deckCenter)
				/ Math.max(1, horizontalBlocks));
		// Try the values nearest the ideal first. Ties go to the lower value, so with ideal 15 the
		// order is 14, 16, 12, 18.
		candidates.sort(Comparator
				.comparingInt((Integer value) -> Math.abs(value - ideal))
				.thenComparingInt(Integer::intValue));
		// Only planner rejections move on to the next candidate. Any other exception propagates,
		// and the last rejection becomes the cause of the final failure.
		RuntimeException lastFailure = null;
		for (var deckHalfY : candidates) {
			try {
				var outerLanding = landingBlocks(path.roadClass());
				var bridgeLanding = 4;
				var left = planHalfBlockSpan(
						startHalfY,
						deckHalfY,
						leftRun,
						path.roadClass(),
						Math.min(outerLanding, leftRun),
						Math.min(bridgeLanding, leftRun),
						clippedRanges(curveRanges, 0, firstBankOffset));
				var right = planHalfBlockSpan(
						deckHalfY,
						endHalfY,
						rightRun,
						path.roadClass(),
						Math.min(bridgeLanding, rightRun),
						Math.min(outerLanding, rightRun),
						clippedRanges(curveRanges, secondBankOffset, horizontalBlocks));
				var profile = new int[horizontalBlocks + 1];
				var leftValues = left.copyHalfYByBlock();
				// Fill order matters. Write the left ramp, then flatten the whole deck, then let
				// the right ramp start at the second bank, where it begins at deckHalfY. The
				// profile holds one value per block boundary, 0 through horizontalBlocks.
				System.arraycopy(leftValues, 0, profile, 0, leftValues.length);
				Arrays.fill(profile, firstBankOffset, secondBankOffset + 1, deckHalfY);
				var rightValues = right.copyHalfYByBlock();
				System.arraycopy(rightValues, 0, profile, secondBankOffset, rightValues.length);
				// The persisted flat ranges are the curves, the deck and the outer landings of the
				// whole path. The 4-block landings on the bank side are not included.
				var persistedRanges = new ArrayList<>(curveRanges);
				persistedRanges.add(new WorldBlueprintV3.RoadFlatRange(firstBankOffset, secondBankOffset));
				addLandingRanges(
						persistedRanges,
						horizontalBlocks,
						Math.min(outerLanding, horizontalBlocks),
						Math.min(outerLanding, horizontalBlocks));
				return path.withSurfaceHalfYProfile(boxed(profile), persistedRanges);
			} catch (IllegalArgumentException | IllegalStateException rejected) {
				lastFailure = rejected;
			}
		}
		throw new IllegalStateException("C3 bridge has no legal flat full-block deck profile", lastFailure);
	}

	private static HalfBlockRoadProfilePlanner.Profile planHalfBlockSpan(
			int startHalfY,
			int endHalfY,
			int horizontalBlocks,
			WorldBlueprintV3.RoadClass roadClass,
			int startLanding,
			int endLanding,
			List<WorldBlueprintV3.RoadFlatRange> flatRanges) {
		// Ranges that end past this span are dropped whole, not clipped.
		var plannerRanges = flatRanges.stream()
				.filter(range -> range.toBlockInclusive() <= horizontalBlocks)
				.map(range -> new HalfBlockRoadProfilePlanner.FlatRange(
						range.fromBlockInclusive(),
						range.toBlockInclusive()))
				.toList();
		return HalfBlockRoadProfilePlanner.plan(new HalfBlockRoadProfilePlanner.Request(
				startHalfY,
				endHalfY,
				horizontalBlocks,
				profileRoadClass(roadClass),
				startLanding,
				endLanding,
				plannerRanges));
	}

	private static HalfBlockRoadProfilePlanner.RoadClass profileRoadClass(WorldBlueprintV3.RoadClass roadClass) {
		return switch (roadClass) {
			case PRIMARY -> HalfBlockRoadProfilePlanner.RoadClass.MAIN;
			case SECONDARY -> HalfBlockRoadProfilePlanner.RoadClass.COLLECTOR;
			case LOCAL, FOOTPATH -> HalfBlockRoadProfilePlanner.RoadClass.LOCAL;
		};
	}

	private static int landingBlocks(WorldBlueprintV3.RoadClass roadClass) {
		return switch (roadClass) {
			case PRIMARY -> 8;
			case SECONDARY -> 6;
			case LOCAL, FOOTPATH -> 4;
		};
	}

	// Flat ranges around every inner control point, sized by road class.
	private static List<WorldBlueprintV3.RoadFlatRange> curveFlatRanges(WorldBlueprintV3.RoadPath path) {
		if (path.centerLine().size() <= 2) {
			return List.of();
		}
		var radius = switch (path.roadClass()) {
			case PRIMARY -> 4;
			case SECONDARY -> 3;
			case LOCAL, FOOTPATH -> 2;
		};
		var horizontalBlocks = path.horizontalBlocks();
		var result = new ArrayList<WorldBlueprintV3.RoadFlatRange>();
		for (var index = 1; index < path.centerLine().size() - 1; index++) {
			var offset = path.controlPointOffset(index);
			var from = Math.max(0, offset - radius);
			var to = Math.min(horizontalBlocks, offset + radius);
			if (to > from) {
				result.add(new WorldBlueprintV3.RoadFlatRange(from, to));
			}
		}
		return List.copyOf(result);
	}

	/**
	 * Clips ranges to [globalFrom, globalTo] and rebases them to offsets relative to globalFrom.
	 * Ranges left empty are dropped.
	 */
	private static List<WorldBlueprintV3.RoadFlatRange> clippedRanges(
			List<WorldBlueprintV3.RoadFlatRange> source,
			int globalFrom,
			int globalTo) {
		var result = new ArrayList<WorldBlueprintV3.RoadFlatRange>();
		for (var range : source) {
			var from = Math.max(globalFrom, range.fromBlockInclusive());
			var to = Math.min(globalTo, range.toBlockInclusive());
			if (to > from) {
				result.add(new WorldBlueprintV3.RoadFlatRange(from - globalFrom, to - globalFrom));
			}
		}
		return List.copyOf(result);
	}

	private static void addLandingRanges(
			List<WorldBlueprintV3.RoadFlatRange> ranges,
			int horizontalBlocks,
			int startLanding,
			int endLanding) {
		if (startLanding > 0) {
			ranges.add(new WorldBlueprintV3.RoadFlatRange(0, startLanding));
		}
		if (endLanding > 0) {
			ranges.add(new WorldBlueprintV3.RoadFlatRange(horizontalBlocks - endLanding, horizontalBlocks));
		}
	}

	private static List<Integer> boxed(int[] values) {
		var result = new ArrayList<Integer>(values.length);
		for (var value : values) {
			result.add(value);
		}
		return List.copyOf(result);
	}

	private static String materialProfile(boolean halfBlockRoads, String legacyProfile) {
		return halfBlockRoads ? "minecraft:polished_andesite" : legacyProfile;
	}

	/**
	 * segmentIndex must be at least 1, because the segment spans control points segmentIndex - 1
	 * and segmentIndex. The half-block profile takes precedence. A first-air profile whose size
	 * does not match the centerline is ignored in favour of fallback.
	 */
	private static int roadSegmentFirstAirY(
			WorldBlueprintV3.RoadPath road,
			int segmentIndex,
			int fallback) {
		if (!road.surfaceHalfYProfile().isEmpty()) {
			var first = firstAirYFromSurfaceHalfY(road.controlPointSurfaceHalfY(segmentIndex - 1));
			var second = firstAirYFromSurfaceHalfY(road.controlPointSurfaceHalfY(segmentIndex));
			return Math.floorDiv(first + second, 2);
		}
		if (road.firstAirYProfile().size() != road.centerLine().size()) {
			return fallback;
		}
		return Math.floorDiv(
				road.firstAirYProfile().get(segmentIndex - 1)
						+ road.firstAirYProfile().get(segmentIndex),
				2);
	}

	/**
	 * This rounds halfY / 2 up. For example 7 gives 4, 8 gives 4 and -1 gives 0.
	 */
	private static int firstAirYFromSurfaceHalfY(int surfaceHalfY) {
		return Math.floorDiv(surfaceHalfY, 2) + (Math.floorMod(surfaceHalfY, 2) == 0 ? 0 : 1);
	}

	/**
	 * The point is clamped into bounds first. Ties between edges resolve in the order west, east,
	 * north, south.
	 */
	private static WorldBlueprintV3.Point projectToEdge(WorldBlueprintV3.Point point, TerrainRegion.Rect bounds) {
		var x = clamp(point.x(), bounds.minX(), bounds.maxX());
		var z = clamp(point.z(), bounds.minZ(), bounds.maxZ());
		var west = Math.abs(x - bounds.minX());
		var east = Math.abs(bounds.maxX() - x);
		var north = Math.abs(z - bounds.minZ());
		var south = Math.abs(bounds.maxZ() - z);
		var nearest = Math.min(Math.min(west, east), Math.min(north, south));
		if (nearest == west) x = bounds.minX();
		else if (nearest == east) x = bounds.maxX();
		else if (nearest == north) z = bounds.minZ();
		else {
			z = bounds.maxZ();
		}
		return new WorldBlueprintV3.Point(x, z);
	}

	/**
	 * Building access paths contribute their surface bounds. Other paths are widened around each
	 * centerline point: width 5 with 1 sidewalk block gives a radius of 3 + 1 = 4. Throws if
	 * nothing contributes.
	 */
	private static WorldBlueprintV3.Bounds unionBounds(Collection<TerrainRegion.Rect> lots,
													   List<WorldBlueprintV3.RoadPath> paths, boolean includeSidewalks) {
		var minX = Integer.MAX_VALUE;
		var minZ = Integer.MAX_VALUE;
		var maxX = Integer.MIN_VALUE;
		var maxZ = Integer.MIN_VALUE;
		for (var lot : lots) {
			minX = Math.min(minX, lot.minX());
			minZ = Math.min(minZ, lot.minZ());
			maxX = Math.max(maxX, lot.maxX());
			maxZ = Math.max(maxZ, lot.maxZ());
		}
		for (var path : paths) {
			if (buildingAccessPath(path)) {
				var bounds = buildingAccessSurfaceBounds(path);
				minX = Math.min(minX, bounds.minX());
				minZ = Math.min(minZ, bounds.minZ());
				maxX = Math.max(maxX, bounds.maxX());
				maxZ = Math.max(maxZ, bounds.maxZ());
				continue;
			}
			var radius = (path.widthBlocks() + 1) / 2 + (includeSidewalks ? path.roadClass().citySidewalkBlocksPerSide() : 0);
			for (var point : path.centerLine()) {
				minX = Math.min(minX, point.x() - radius);
				minZ = Math.min(minZ, point.z() - radius);
				maxX = Math.max(maxX, point.x() + radius);
				maxZ = Math.max(maxZ, point.z() + radius);
			}
		}
		if (minX == Integer.MAX_VALUE) throw new IllegalStateException("empty V3 built union");
		return new WorldBlueprintV3.Bounds(minX, minZ, maxX, maxZ);
	}

	/**
	 * An empty list throws NoSuchElementException.
	 */
	private static WorldBlueprintV3.Bounds enclosing(List<WorldBlueprintV3.Bounds> values) {
		var minX = values.stream().mapToInt(WorldBlueprintV3.Bounds::minX).min().orElseThrow();
		var minZ = values.stream().mapToInt(WorldBlueprintV3.Bounds::minZ).min().orElseThrow();
		var maxX = values.stream().mapToInt(WorldBlueprintV3.Bounds::maxX).max().orElseThrow();
		var maxZ = values.stream().mapToInt(WorldBlueprintV3.Bounds::maxZ).max().orElseThrow();
		return new WorldBlueprintV3.Bounds(minX, minZ, maxX, maxZ);
	}

	private static WorldBlueprintV3.Bounds blueprintBounds(TerrainRegion.Rect bounds) {
		return new WorldBlueprintV3.Bounds(bounds.minX(), bounds.minZ(), bounds.maxX(), bounds.maxZ());
	}

	private static WorldBlueprintV3.Point worldCellCenter(GridPos cell, int grid, int originX, int originZ) {
		// Integer division: with grid 16, cell x 2 and origin 0, the center is at 40.
		return new WorldBlueprintV3.Point(originX + cell.x() * grid + grid / 2, originZ + cell.z() * grid + grid / 2);
	}

	private static WorldBlueprintV3.Point worldPoint(RoadNetworkPlan.BlockPoint point, int originX, int originZ) {
		return new WorldBlueprintV3.Point(originX + point.x(), originZ + point.z());
	}

	/**
	 * Clamps to 3..15, then lowers even values by one. For example 8 gives 7, 16 gives 15 and 2
	 * gives 3.
	 */
	private static int oddWidth(int requested) {
		var bounded = Math.max(3, Math.min(15, requested));
		return bounded % 2 == 0 ? bounded - 1 : bounded;
	}

	/**
	 * Out-of-range widths are rejected rather than clamped, so a plan that breaks the contract
	 * fails loudly.
	 */
	static int exactFootpathWidth(RoadNetworkPlan.AccessSegment access) {
		if (access.width() < 1 || access.width() > 2) {
			throw new IllegalStateException(
					"pedestrian access " + access.segmentId()
							+ " width must remain in the exact 1..2 block contract");
		}
		return access.width();
	}

	private static int exactAccessWidth(RoadNetworkPlan.AccessSegment access) {
		if (access.width() < 1 || access.width() > 15) {
			throw new IllegalStateException("building access " + access.segmentId()
					+ " width must fit the persisted 1..15 block road contract");
		}
		return access.width();
	}

	private static int clamp(int value, int minimum, int maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	/**
	 * Entries are sorted by key and tagged B/R/P, so map iteration order cannot change the hash
	 * and keys in different maps cannot collide. Any content-hash change alters the result.
	 */
	static String assetCatalogHash(RuntimeAssetCatalog.Snapshot assets) {
		var stable = new StringBuilder(8192);
		assets.buildingDefinitions().entrySet().stream().sorted(Map.Entry.comparingByKey())
				.forEach(e -> stable.append("B|").append(e.getKey()).append('|')
						.append(e.getValue().contentHash()).append('\n'));
		assets.roadDefinitions().entrySet().stream().sorted(Map.Entry.comparingByKey())
				.forEach(e -> stable.append("R|").append(e.getKey()).append('|')
						.append(e.getValue().contentHash()).append('\n'));
		assets.roadProfiles().entrySet().stream().sorted(Map.Entry.comparingByKey())
				.forEach(e -> stable.append("P|").append(e.getKey()).append('|').append(e.getValue()).append('\n'));
		return CityWorldV3Math.sha256(stable.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static List<WorldBlueprintV3.BuildingSpec> buildingSpecs(SettlementPlan settlement) {
		var result = new ArrayList<WorldBlueprintV3.BuildingSpec>();
		// Frozen legacy layouts build specs without occupied cells. Newer layouts include them,
		// sorted.
		var frozenLegacy = FrozenLegacyCityAssetCatalog.supports(settlement.materializedLayoutVersion());
		for (var building : settlement.buildings().stream()
				.sorted(Comparator.comparing(value -> value.plot().id())).toList()) {
			result.add(frozenLegacy
					? new WorldBlueprintV3.BuildingSpec(building.buildingAssetId(), building.plot().id(),
					building.plot().cell().x(), building.plot().cell().z(),
					building.rotation().quarterTurnsClockwise(), building.mirror(), building.placementSeed())
					: new WorldBlueprintV3.BuildingSpec(building.buildingAssetId(), building.plot().id(),
					building.plot().cell().x(), building.plot().cell().z(),
					building.rotation().quarterTurnsClockwise(), building.mirror(), building.placementSeed(),
					building.occupiedCells().stream().sorted()
							.map(cell -> new WorldBlueprintV3.Point(cell.x(), cell.z())).toList()));
		}
		return List.copyOf(result);
	}

	/**
	 * The field order and separators are part of the hash. Reordering any append changes every
	 * stored hash. Occupied cells are appended only for layout version 8.
	 */
	static String settlementPlanHash(SettlementPlan plan) {
		var stable = new StringBuilder(4096);
		stable.append(plan.settlementId()).append('|').append(plan.seed()).append('|')
				.append(plan.roadProfile()).append('|').append(plan.gridCellSize()).append('\n');
		plan.buildings().stream().sorted(Comparator.comparing(value -> value.plot().id())).forEach(value -> stable
				.append("B|").append(value.buildingAssetId()).append('|').append(value.plot().id()).append('|')
				.append(value.plot().cell()).append('|').append(value.rotation().quarterTurnsClockwise()).append('|')
				.append(value.mirror()).append('|').append(value.placementSeed())
				.append(plan.materializedLayoutVersion() == 8
						? "|" + value.occupiedCells().stream().sorted().toList() : "")
				.append('\n'));
		// Roads are sorted by cell, so the hash does not depend on list order.
		plan.roads().stream().sorted(Comparator.comparing(value -> value.cell())).forEach(value -> stable.append("R|")
				.append(value.roadAssetId()).append('|').append(value.cell()).append('|')
				.append(value.rotation().quarterTurnsClockwise()).append('|').append(value.placementSeed()).append('\n'));
		appendCityLayout(stable, plan.cityLayout());
		appendRoadNetwork(stable, plan.roadNetwork());
		return CityWorldV3Math.sha256(stable.toString().getBytes(StandardCharsets.UTF_8));
	}
}
