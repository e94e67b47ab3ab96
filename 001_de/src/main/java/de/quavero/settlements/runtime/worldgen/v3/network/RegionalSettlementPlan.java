/*
 * Checks and persists a regional settlement plan: the locations of one macro zone, the road graph
 * joining them, and the planning counters, each with a DataFixerUpper codec. Every nested record
 * checks its own fields in its constructor, so a decoded or built value is already valid on its
 * own. The outer constructor then runs the checks that span records in a fixed order: each
 * location's seal, the role schedule, trader gaps, envelope gaps, and last the road graph. Plan
 * versions 2 (unsealed), 4 and 5 (sealed) are accepted, and only version 5 carries a zonal
 * capacity. canonicalHash writes the whole plan as pipe-separated text and returns its SHA-256 hex
 * digest.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/** Serializable regional settlement plan and its planning verification. */
public record RegionalSettlementPlan(
    int planVersion,
    long worldSeed,
    MacroZone zone,
    int analyticalGridStepBlocks,
    long usableAreaBlocks,
    /** The persisted N_zone instance capacity [N_min,15] for v5; legacy versions use -1. */
    int zonalCapacity,
    List<Location> locations,
    RegionalRoadGraph regionalRoadGraph,
    int maximumUnservedDistanceBlocks,
    PlanningDiagnostics diagnostics) {
  /**
   * Only these three plan versions pass the codec and the constructor; v4 and v5 both count as
   * sealed in isSealedPlanVersion.
   */
  public static final int LEGACY_UNSEALED_PLAN_VERSION = 2;
  public static final int LEGACY_SEALED_PLAN_VERSION = 4;
  public static final int CURRENT_PLAN_VERSION = 5;
  /**
   * Only legacy plans use these fixed bounds for location count; v5 takes its lower bound from
   * C3RegionalRoleSchedule.minimumTarget and its upper bound from the zonal capacity, which may
   * not exceed 15.
   */
  public static final int MINIMUM_LOCATIONS = 7;
  public static final int MAXIMUM_LOCATIONS = 15;
  /**
   * Upper bound for maximumUnservedDistanceBlocks, enforced both by the codec range and by the
   * constructor.
   */
  public static final int COVERAGE_RADIUS_BLOCKS = 1_500;
  /**
   * v2 locations need inland clearance of at least their envelope radius plus this halo, e.g. a
   * hamlet with radius 64 needs clearance of at least 448.
   */
  public static final int LOCAL_INLAND_HALO_BLOCKS = 384;
  /**
   * A sealed location's certificate must report exactly this halo, and the same value is passed to
   * measureGeometry when the category counters are recounted.
   */
  public static final int LOCAL_WATER_SEAL_HALO_BLOCKS = 0;

  /**
   * Rejects other versions while decoding, so they yield a DataResult error rather than the
   * constructor's IllegalArgumentException; encoding writes the int unchanged.
   */
  private static final Codec<Integer> PLAN_VERSION_CODEC = Codec.INT.comapFlatMap(
      version -> version == LEGACY_UNSEALED_PLAN_VERSION
          || version == LEGACY_SEALED_PLAN_VERSION || version == CURRENT_PLAN_VERSION
          ? DataResult.success(version)
          : DataResult.error(() -> "unsupported regional settlement plan version " + version),
      version -> version);

  /**
   * Decoding goes through the full validating constructor, so a stored plan that breaks any rule
   * fails to load. A missing zonal_capacity decodes as -1, the value legacy versions require.
   */
  public static final Codec<RegionalSettlementPlan> CODEC = RecordCodecBuilder.create(instance ->
      instance.group(
              PLAN_VERSION_CODEC.fieldOf("plan_version").forGetter(RegionalSettlementPlan::planVersion),
              Codec.LONG.fieldOf("world_seed").forGetter(RegionalSettlementPlan::worldSeed),
              MacroZone.CODEC.fieldOf("zone").forGetter(RegionalSettlementPlan::zone),
              Codec.intRange(16, 512).fieldOf("analytical_grid_step_blocks")
                  .forGetter(RegionalSettlementPlan::analyticalGridStepBlocks),
              Codec.LONG.fieldOf("usable_area_blocks").forGetter(RegionalSettlementPlan::usableAreaBlocks),
              Codec.INT.optionalFieldOf("zonal_capacity", -1)
                  .forGetter(RegionalSettlementPlan::zonalCapacity),
              Location.CODEC.listOf().fieldOf("locations")
                  .forGetter(RegionalSettlementPlan::locations),
              RegionalRoadGraph.CODEC.fieldOf("regional_road_graph")
                  .forGetter(RegionalSettlementPlan::regionalRoadGraph),
              Codec.intRange(0, COVERAGE_RADIUS_BLOCKS)
                  .fieldOf("maximum_unserved_distance_blocks")
                  .forGetter(RegionalSettlementPlan::maximumUnservedDistanceBlocks),
              PlanningDiagnostics.CODEC.fieldOf("diagnostics")
                  .forGetter(RegionalSettlementPlan::diagnostics))
          .apply(
              instance,
              (version, seed, zone, grid, area, zonalCapacity, locations, graph, unservedDistance,
                  diagnostics) -> new RegionalSettlementPlan(
                  version,
                  seed,
                  zone,
                  grid,
                  area,
                  zonalCapacity,
                  locations,
                  graph,
                  unservedDistance,
                  diagnostics)));

  /**
   * Canonical constructor: normalizes the inputs, runs every single-field and cross-record check,
   * and only then assigns the fields. Any broken rule throws IllegalArgumentException, or
   * ArithmeticException where exact arithmetic overflows.
   */
  public RegionalSettlementPlan(
      int planVersion,
      long worldSeed,
      MacroZone zone,
      int analyticalGridStepBlocks,
      long usableAreaBlocks,
      int zonalCapacity,
      List<Location> locations,
      RegionalRoadGraph regionalRoadGraph,
      int maximumUnservedDistanceBlocks,
      PlanningDiagnostics diagnostics) {
    if (planVersion != LEGACY_UNSEALED_PLAN_VERSION
        && planVersion != LEGACY_SEALED_PLAN_VERSION
        && planVersion != CURRENT_PLAN_VERSION) {
      throw new IllegalArgumentException("unsupported regional settlement plan version");
    }
    // Reassigning the parameter matters because the zone is used below, before the field
    // assignment.
    zone = Objects.requireNonNull(zone, "macro zone");
    if (analyticalGridStepBlocks < 16 || analyticalGridStepBlocks > 512) {
      throw new IllegalArgumentException("analytical grid step must be in [16,512]");
    }
    if (usableAreaBlocks <= 0) {
      throw new IllegalArgumentException("usable analytical area must be positive");
    }
    // A null list is treated as empty, and List.copyOf yields an unmodifiable list that the later
    // checks and the stored field share.
    locations = locations == null ? List.of() : List.copyOf(locations);
    // Computed for every version, but only the v5 branch below uses it.
    int requiredLocations =
        C3RegionalRoleSchedule.minimumTarget(planVersion, zone);
    // v5 example: if the required count is 9 and the capacity is 12, any list of 9 to 12 locations
    // passes, while 8 or 13 fails.
    if (planVersion == CURRENT_PLAN_VERSION) {
      if (zonalCapacity < requiredLocations || zonalCapacity > MAXIMUM_LOCATIONS) {
        throw new IllegalArgumentException(
            "zonal capacity must contain its required prefix and be at most 15");
      }
      if (locations.size() < requiredLocations || locations.size() > zonalCapacity) {
        throw new IllegalArgumentException(
            "v5 location count must be within its required persisted zonal capacity");
      }
    } else {
      // Legacy versions must carry the -1 marker, which also keeps them out of the canonical hash
      // text.
      if (zonalCapacity != -1) {
        throw new IllegalArgumentException(
            "legacy regional plans may not carry zonal capacity");
      }
      if (locations.size() < MINIMUM_LOCATIONS || locations.size() > MAXIMUM_LOCATIONS) {
        throw new IllegalArgumentException("a legacy zone requires 7..15 DTC locations");
      }
    }
    Objects.requireNonNull(regionalRoadGraph, "regional road graph");
    Objects.requireNonNull(diagnostics, "regional planning diagnostics");
    // The codec already limits this range on decode; this repeats it for direct construction.
    if (maximumUnservedDistanceBlocks < 0
        || maximumUnservedDistanceBlocks > COVERAGE_RADIUS_BLOCKS) {
      throw new IllegalArgumentException("regional location coverage exceeds 1500 blocks");
    }

    // Role and trader counts are tallied in one pass and handed to verifyLocationRoles, so the
    // role check needs no second pass over the list.
    HashSet<String> ids = new HashSet<>();
    int capitals = 0;
    int traderTowns = 0;
    int villages = 0;
    int hamlets = 0;
    int primaryTraders = 0;
    int regionalTraders = 0;
    for (Location location : locations) {
      // Ids are compared after Location trimmed them, so "a" and " a " count as duplicates.
      if (!ids.add(location.id())) {
        throw new IllegalArgumentException(
            "duplicate regional location id " + location.id());
      }
      capitals += location.role() == LocationRole.CAPITAL ? 1 : 0;
      traderTowns += location.role() == LocationRole.TRADER_TOWN ? 1 : 0;
      villages += location.role() == LocationRole.VILLAGE ? 1 : 0;
      hamlets += location.role() == LocationRole.HAMLET ? 1 : 0;
      primaryTraders += location.traderRole() == TraderRole.PRIMARY ? 1 : 0;
      regionalTraders += location.traderRole() == TraderRole.REGIONAL ? 1 : 0;
      // v2 locations may not carry a seal. Because Location forbids partial seals,
      // hasLocalSealFields only has to reject the fully sealed case.
      if (planVersion == LEGACY_UNSEALED_PLAN_VERSION) {
        if (location.hasLocalSealFields()) {
          throw new IllegalArgumentException(
              "v2 regional location must remain explicitly unsealed");
        }
        // Example: a village with radius 112 needs inlandClearanceBlocks of at least 112 + 384 =
        // 496.
        if (location.inlandClearanceBlocks()
            < location.envelopeRadiusBlocks() + LOCAL_INLAND_HALO_BLOCKS) {
          throw new IllegalArgumentException("location lacks its legacy radial halo");
        }
      } else {
        // v4 and v5 locations must carry a full, self-consistent seal; later steps call
        // orElseThrow on their optionals, which relies on this check having passed.
        location.requireC3Seal();
      }
    }
    // The order below matters: the envelope and graph checks dereference seal optionals that the
    // loop above has just confirmed, and the graph check relies on the location ids being unique.
    verifyLocationRoles(
        locations, planVersion, zone, capitals, traderTowns, villages, hamlets,
        primaryTraders, regionalTraders);
    verifyTraderEnvelopeGaps(locations, planVersion);
    verifyLocationEnvelopeGaps(locations, planVersion);
    regionalRoadGraph.verify(locations, analyticalGridStepBlocks, planVersion);

    this.planVersion = planVersion;
    this.worldSeed = worldSeed;
    this.zone = zone;
    this.analyticalGridStepBlocks = analyticalGridStepBlocks;
    this.usableAreaBlocks = usableAreaBlocks;
    this.zonalCapacity = zonalCapacity;
    this.locations = locations;
    this.regionalRoadGraph = regionalRoadGraph;
    this.maximumUnservedDistanceBlocks = maximumUnservedDistanceBlocks;
    this.diagnostics = diagnostics;
  }

  /**
   * Convenience constructor without a zonal capacity; it passes -1, which the canonical
   * constructor accepts only for legacy versions.
   */
  public RegionalSettlementPlan(
      int planVersion,
      long worldSeed,
      MacroZone zone,
      int analyticalGridStepBlocks,
      long usableAreaBlocks,
      List<Location> locations,
      RegionalRoadGraph regionalRoadGraph,
      int maximumUnservedDistanceBlocks,
      PlanningDiagnostics diagnostics) {
    this(
        planVersion,
        worldSeed,
        zone,
        analyticalGridStepBlocks,
        usableAreaBlocks,
        -1,
        locations,
        regionalRoadGraph,
        maximumUnservedDistanceBlocks,
        diagnostics);
  }

  /**
   * A v2 plan always yields false. For v4 and v5 the constructor already demands a seal on every
   * location, so any constructed plan of those versions yields true.
   */
  public boolean sealed() {
    return isSealedPlanVersion(planVersion)
        && locations.stream().allMatch(Location::sealed);
  }

  /**
   * Checks the role and trader mix. v2 uses fixed counts and a fixed head of the list; v4 and v5
   * compare every ordinal with C3RegionalRoleSchedule for the zone and location count.
   */
  private static void verifyLocationRoles(
      List<Location> locations,
      int planVersion,
      MacroZone zone,
      int capitals,
      int traderTowns,
      int villages,
      int hamlets,
      int primaryTraders,
      int regionalTraders) {
    // v2 needs exactly one capital, two trader towns, one primary and two regional traders, plus
    // at least one village and two hamlets. The list has at least 7 entries here, so indexes 0 to
    // 2 exist.
    if (planVersion == LEGACY_UNSEALED_PLAN_VERSION) {
      if (capitals != 1
          || traderTowns != 2
          || villages < 1
          || hamlets < 2
          || primaryTraders != 1
          || regionalTraders != 2) {
        throw new IllegalArgumentException(
            "legacy regional location-role contract is incomplete");
      }
      // v2 plans require the primary-trader capital first, followed by the two trader towns.
      if (locations.getFirst().role() != LocationRole.CAPITAL
          || locations.getFirst().traderRole() != TraderRole.PRIMARY
          || locations.get(1).role() != LocationRole.TRADER_TOWN
          || locations.get(2).role() != LocationRole.TRADER_TOWN) {
        throw new IllegalArgumentException(
            "the three legacy trader sites must lead the stable order");
      }
      return;
    }
    // Total trader sites for this size, including the single primary; every other trader is a
    // regional trader town.
    int expectedTraders =
        C3RegionalRoleSchedule.traderCount(planVersion, zone, locations.size());
    // Example: if traderCount returns 3, the plan needs 1 capital, 2 trader towns, 1 primary and 2
    // regional traders.
    if (capitals != 1
        || traderTowns != expectedTraders - 1
        || primaryTraders != 1
        || regionalTraders != expectedTraders - 1) {
      throw new IllegalArgumentException(
          "regional location-role counts differ from the C3 size schedule");
    }
    // Position matters as well as counts: the location at each ordinal must have exactly the role
    // and trader role the schedule gives for that ordinal.
    for (int ordinal = 0; ordinal < locations.size(); ordinal++) {
      LocationRole expectedRole =
          C3RegionalRoleSchedule.totalRole(planVersion, zone, ordinal);
      TraderRole expectedTraderRole =
          C3RegionalRoleSchedule.totalTraderRole(planVersion, zone, ordinal);
      Location candidate = locations.get(ordinal);
      if (candidate.role() != expectedRole
          || candidate.traderRole() != expectedTraderRole) {
        throw new IllegalArgumentException(
            "regional location role differs from the C3 size schedule at ordinal "
                + ordinal);
      }
    }
  }

  /**
   * Every pair of trader sites (primary or regional) must be at least 1000 blocks apart. Sealed
   * plans measure this between exact local envelopes, unsealed plans between circles of role
   * radius.
   */
  private static void verifyTraderEnvelopeGaps(
      List<Location> locations, int planVersion) {
    // Keeps list order, so each unordered pair is checked once in the nested loop below.
    List<Location> traders =
        locations.stream().filter(location -> location.traderRole() != TraderRole.NONE).toList();
    for (int left = 0; left < traders.size(); left++) {
      for (int right = left + 1; right < traders.size(); right++) {
        Location leftTrader = traders.get(left);
        Location rightTrader = traders.get(right);
        boolean tooClose;
        // The envelopes are placed at each location's center before measuring, so the gap is in
        // world coordinates.
        if (isSealedPlanVersion(planVersion)) {
          long squaredGap =
              leftTrader
                  .localPlaceEnvelope()
                  .orElseThrow()
                  .at(leftTrader.center().x(), leftTrader.center().z())
                  .squaredMinimumDistanceTo(
                      rightTrader
                          .localPlaceEnvelope()
                          .orElseThrow()
                          .at(rightTrader.center().x(), rightTrader.center().z()));
          // Compares squares to stay in integers: a squared gap under 1_000_000 means the gap is
          // under 1000 blocks.
          tooClose = squaredGap < 1_000_000L;
        } else {
          // Example: a capital (radius 256) and a trader town (radius 192) with centers 1500 apart
          // give a gap of 1052 and pass; centers 1400 apart give 952 and fail.
          double gap =
              leftTrader.center().distance(rightTrader.center())
                  - leftTrader.envelopeRadiusBlocks()
                  - rightTrader.envelopeRadiusBlocks();
          tooClose = gap < 1_000.0;
        }
        if (tooClose) {
          throw new IllegalArgumentException(
              "trader envelopes are less than 1000 apart");
        }
      }
    }
  }

  /**
   * For sealed plans, every pair of locations, traders or not, must keep the 96-block minimum gap
   * between their placed envelopes, with the single v5 outpost exemption below.
   */
  private static void verifyLocationEnvelopeGaps(
      List<Location> locations, int planVersion) {
    // Only sealed plans carry exact local envelopes.
    if (!isSealedPlanVersion(planVersion)) return;
    // The first envelope is placed once per outer step and reused for all its partners.
    for (int left = 0; left < locations.size(); left++) {
      Location first = locations.get(left);
      var firstEnvelope =
          first.localPlaceEnvelope().orElseThrow().at(first.center().x(), first.center().z());
      for (int right = left + 1; right < locations.size(); right++) {
        Location second = locations.get(right);
        var secondEnvelope =
            second.localPlaceEnvelope().orElseThrow().at(second.center().x(), second.center().z());
        // The failure message names both ids so the offending pair can be found.
        if (!firstEnvelope.hasMinimumGap(secondEnvelope, 96)
            && !isPlanFivePrimaryOutpostPair(locations, planVersion, left, right)) {
          throw new IllegalArgumentException(
              "C3 regional locations violate the persisted 96-block envelope gap: "
                  + first.id()
                  + " / "
                  + second.id());
        }
      }
    }
  }

  /**
   * True only for v5 when the pair is list positions 0 and 1, position 0 is a capital with no
   * trader role, and position 1 is a hamlet acting as the primary trader with a layout variant
   * beginning "c3/primary_trader_outpost/".
   */
  private static boolean isPlanFivePrimaryOutpostPair(
      List<Location> locations, int planVersion, int left, int right) {
    // In v5 a primary trader outpost placed directly after its capital is exempt from the gap.
    if (planVersion != CURRENT_PLAN_VERSION || left != 0 || right != 1 || locations.size() < 2) {
      return false;
    }
    // Location allows a PRIMARY trader role on a hamlet, because its constructor only ties
    // TRADER_TOWN to REGIONAL.
    Location owner = locations.get(0);
    Location outpost = locations.get(1);
    return owner.role() == LocationRole.CAPITAL
        && owner.traderRole() == TraderRole.NONE
        && outpost.role() == LocationRole.HAMLET
        && outpost.traderRole() == TraderRole.PRIMARY
        && outpost
            .localLayoutEvidence()
            .orElseThrow()
            .layoutVariant()
            .startsWith("c3/primary_trader_outpost/");
  }

  /**
   * Versions 4 and 5 store exact local envelopes and route anchors; version 2 uses role radii and
   * centers.
   */
  private static boolean isSealedPlanVersion(int planVersion) {
    return planVersion == LEGACY_SEALED_PLAN_VERSION || planVersion == CURRENT_PLAN_VERSION;
  }

  /**
   * Builds a deterministic text of the plan and returns its lowercase SHA-256 hex. Location and
   * edge order are part of the text, so reordering either list gives a different hash.
   */
  public String canonicalHash() {
    StringBuilder value = new StringBuilder(4096).append(planVersion).append('|')
        .append(worldSeed).append('|').append(zone.serializedName()).append('|')
        .append(analyticalGridStepBlocks).append('|').append(usableAreaBlocks)
        .append('|').append(maximumUnservedDistanceBlocks);
    // The capacity is part of the text only for v5, so legacy hashes do not depend on the -1
    // marker.
    if (planVersion == CURRENT_PLAN_VERSION) {
      value.append('|').append(zonalCapacity);
    }
    // Newlines end each record line; pipes separate fields within a line.
    value.append('\n');
    // Each location line carries the same fields the codec stores, followed by either "unsealed"
    // or the seal's own canonical text.
    for (Location location : locations) {
      value.append(location.id()).append('|').append(location.center().x()).append('|')
          .append(location.center().z()).append('|').append(location.surfaceY())
          .append('|').append(location.envelopeRadiusBlocks()).append('|')
          .append(location.inlandClearanceBlocks()).append('|')
          .append(location.role().serializedName()).append('|')
          .append(location.traderRole().serializedName()).append('|')
          .append(location.plotCount()).append('|');
      location.appendLocalSealCanonical(value);
      value.append('\n');
    }
    // Each edge writes a summary line and then a line of "x,z,y;" triples, pairing each control
    // point with its natural first-air height by index.
    for (RegionalRoadEdge edge : regionalRoadGraph.edges()) {
      value.append(edge.fromLocationId()).append('|').append(edge.toLocationId()).append('|')
          .append(edge.routeType().serializedName()).append('|')
          .append(edge.centerlineLengthBlocks()).append('|').append(edge.loop())
          .append('|').append(edge.detourFactorPermille()).append('\n');
      // The constructor keeps controlPoints and naturalFirstAirY the same length, so get(index)
      // cannot run past the heights list.
      for (int index = 0; index < edge.controlPoints().size(); index++) {
        Point point = edge.controlPoints().get(index);
        value.append(point.x()).append(',').append(point.z()).append(',')
            .append(edge.naturalFirstAirY().get(index)).append(';');
      }
      value.append('\n');
    }
    // The final line joins the graph's routing figures and all diagnostics counters in fixed field
    // order.
    value.append(regionalRoadGraph.candidateK()).append('|')
        .append(regionalRoadGraph.routingGridStepBlocks()).append('|')
        .append(regionalRoadGraph.pavedCenterlineBlocksBudget()).append('|')
        .append(regionalRoadGraph.pavedCenterlineBlocksUsed()).append('|')
        .append(regionalRoadGraph.exactRoutesBudget()).append('|')
        .append(regionalRoadGraph.exactRoutesUsed()).append('|')
        .append(regionalRoadGraph.maximumAStarExpansionsPerRoute()).append('|')
        .append(regionalRoadGraph.totalAStarExpansionsBudget()).append('|')
        .append(regionalRoadGraph.totalAStarExpansionsUsed()).append('|')
        .append(diagnostics.planningChunkLoads()).append('|')
        .append(diagnostics.chunkTickets()).append('|')
        .append(diagnostics.neighborChunkLoads()).append('|')
        .append(diagnostics.locateCalls()).append('|')
        .append(diagnostics.retrogenWrites()).append('|')
        .append(diagnostics.candidateCells()).append('|')
        .append(diagnostics.usableConnectedCells()).append('|')
        .append(diagnostics.exactLocalEnvelopeSealAttempts()).append('|')
        .append(diagnostics.targetedLocalReplans()).append('|')
        .append(diagnostics.exactEnvelopeDistanceChecks()).append('|')
        .append(diagnostics.localPlanProposals()).append('|')
        .append(diagnostics.acceptedLocalEnvelopeSeals()).append('|')
        .append(diagnostics.rejectedExactLocationCandidates()).append('|')
        .append(diagnostics.rejectedGatewayCandidates()).append('|')
        .append(diagnostics.rejectedNativeEnvelopeCandidates());
    // Text is encoded as UTF-8 so the hash does not depend on the platform charset.
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(value.toString().getBytes(StandardCharsets.UTF_8));
      return HexFormat.of().formatHex(digest);
    } catch (NoSuchAlgorithmException impossible) {
      // Every Java platform must provide SHA-256, so this branch only wraps the checked exception.
      throw new IllegalStateException("SHA-256 is unavailable", impossible);
    }
  }

  /**
   * Trims the id and requires 1 to 160 characters after trimming; null becomes empty and is
   * rejected. The trimmed form is the one stored.
   */
  private static String requireId(String value, String label) {
    String normalized = value == null ? "" : value.trim();
    if (normalized.isEmpty() || normalized.length() > 160) {
      throw new IllegalArgumentException(label + " is invalid");
    }
    return normalized;
  }

  /**
   * Accepts an empty Optional but rejects a null Optional reference; it returns the same Optional
   * unchanged.
   */
  private static <T> Optional<T> optional(Optional<T> value, String label) {
    Optional<T> required = Objects.requireNonNull(value, label + " optional");
    required.ifPresent(item -> Objects.requireNonNull(item, label));
    return required;
  }

  /**
   * Returns an unmodifiable reversed copy and leaves the input untouched; edges use it so control
   * points still run from the first id to the second after the ids are swapped.
   */
  private static <T> List<T> reversed(List<T> values) {
    ArrayList<T> copy = new ArrayList<>(values);
    Collections.reverse(copy);
    return List.copyOf(copy);
  }

  /**
   * Shared enum decoder: matches the trimmed, lowercased input against each constant's serialized
   * name, so " Capital " decodes to CAPITAL. The error message shows the raw input.
   */
  private static <E> DataResult<E> decode(
      E[] values, String serialized, Function<E, String> encoder, String label) {
    // Lowercasing uses Locale.ROOT so the match does not depend on the default locale.
    String normalized = serialized == null ? "" : serialized.trim().toLowerCase(Locale.ROOT);
    for (E value : values) {
      if (encoder.apply(value).equals(normalized)) {
        return DataResult.success(value);
      }
    }
    return DataResult.error(() -> "unknown " + label + " " + serialized);
  }

  /** Horizontal block coordinate persisted with a regional location or route point. */
  public record Point(int x, int z) {
    /**
     * Decoding and encoding use plain "x" and "z" int fields.
     */
    public static final Codec<Point> CODEC = RecordCodecBuilder.create(instance ->
        instance.group(
                Codec.INT.fieldOf("x").forGetter(Point::x),
                Codec.INT.fieldOf("z").forGetter(Point::z))
            .apply(instance, Point::new));

    /** Euclidean distance computed in double precision. */
    public double distance(Point other) {
      Objects.requireNonNull(other, "other point");
      // Casting to double before subtracting avoids int overflow when coordinates are far apart.
      return Math.hypot((double) x - other.x, (double) z - other.z);
    }

    /** Exact squared distance, overflow-checked rather than remapped to an inexact maximum. */
    public long squaredDistance(Point other) {
      Objects.requireNonNull(other, "other point");
      // Widening to long first keeps the subtraction exact; multiplyExact and addExact then throw
      // ArithmeticException instead of wrapping if the squares overflow a long.
      long dx = (long) x - other.x;
      long dz = (long) z - other.z;
      return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
    }
  }

  /**
   * Each role fixes its envelope radius and its plot range; Location checks its radius and plot
   * count against these.
   */
  public enum LocationRole {
    CAPITAL("capital", 256, 32, 40),
    TRADER_TOWN("trader_town", 192, 16, 30),
    SMALL_TOWN("small_town", 160, 16, 30),
    VILLAGE("village", 112, 10, 18),
    HAMLET("hamlet", 64, 4, 9);

    private final String serializedName;
    private final int envelopeRadiusBlocks;
    private final int minimumPlots;
    private final int maximumPlots;

    /**
     * Encodes as the serialized name and decodes with the shared lenient decoder.
     */
    public static final Codec<LocationRole> CODEC =
        Codec.STRING.comapFlatMap(
            value ->
                decode(
                    LocationRole.values(),
                    value,
                    LocationRole::serializedName,
                    "location role"),
            LocationRole::serializedName);

    LocationRole(
        String serializedName,
        int envelopeRadiusBlocks,
        int minimumPlots,
        int maximumPlots) {
      this.serializedName = serializedName;
      this.envelopeRadiusBlocks = envelopeRadiusBlocks;
      this.minimumPlots = minimumPlots;
      this.maximumPlots = maximumPlots;
    }

    public String serializedName() {
      return serializedName;
    }

    public int envelopeRadiusBlocks() {
      return envelopeRadiusBlocks;
    }

    public int minimumPlots() {
      return minimumPlots;
    }

    public int maximumPlots() {
      return maximumPlots;
    }
  }

  /**
   * PRIMARY marks the single primary trader, REGIONAL goes only with TRADER_TOWN, and NONE marks
   * every other location.
   */
  public enum TraderRole {
    PRIMARY("primary"),
    REGIONAL("regional"),
    NONE("none");

    private final String serializedName;

    public static final Codec<TraderRole> CODEC =
        Codec.STRING.comapFlatMap(
            value ->
                decode(
                    TraderRole.values(),
                    value,
                    TraderRole::serializedName,
                    "trader role"),
            TraderRole::serializedName);

    TraderRole(String serializedName) {
      this.serializedName = serializedName;
    }

    public String serializedName() {
      return serializedName;
    }
  }

  /** One regional location, optionally carrying its complete C3 local seal. */
  public record Location(
      String id,
      Point center,
      int surfaceY,
      int envelopeRadiusBlocks,
      int inlandClearanceBlocks,
      LocationRole role,
      TraderRole traderRole,
      int plotCount,
      Optional<LocalLayoutEvidence> localLayoutEvidence,
      Optional<LocalPlaceGateway> gateway,
      Optional<RegionalRouteAnchor> routeAnchor,
      Optional<LocalPlaceEnvelope> localPlaceEnvelope,
      Optional<LocalEnvelopeCertificate> localEnvelopeCertificate) {
    /**
     * The five seal parts are optional fields, so an unsealed location encodes without them; the
     * validating constructor then rejects any partly present seal.
     */
    public static final Codec<Location> CODEC =
        RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("id").forGetter(Location::id),
                Point.CODEC.fieldOf("center").forGetter(Location::center),
                Codec.INT.fieldOf("surface_y").forGetter(Location::surfaceY),
                Codec.INT.fieldOf("envelope_radius_blocks")
                    .forGetter(Location::envelopeRadiusBlocks),
                Codec.INT.fieldOf("inland_clearance_blocks")
                    .forGetter(Location::inlandClearanceBlocks),
                LocationRole.CODEC.fieldOf("role").forGetter(Location::role),
                TraderRole.CODEC.fieldOf("trader_role").forGetter(Location::traderRole),
                Codec.INT.fieldOf("plot_count").forGetter(Location::plotCount),
                LocalLayoutEvidence.CODEC.optionalFieldOf("local_layout_evidence")
                    .forGetter(Location::localLayoutEvidence),
                LocalPlaceGateway.CODEC.optionalFieldOf("gateway")
                    .forGetter(Location::gateway),
                RegionalRouteAnchor.CODEC.optionalFieldOf("route_anchor")
                    .forGetter(Location::routeAnchor),
                LocalPlaceEnvelope.CODEC.optionalFieldOf("local_place_envelope")
                    .forGetter(Location::localPlaceEnvelope),
                LocalEnvelopeCertificate.CODEC.optionalFieldOf("local_envelope_certificate")
                    .forGetter(Location::localEnvelopeCertificate))
            .apply(instance, (id, centre, surface, envelope, clearance, currentRole,
                                           trader, plots, layout, locationGateway, anchor, certifiedEnvelope, certificate) -> new Location(id, centre,
                    surface, envelope, clearance, currentRole, trader, plots, layout,
                    locationGateway, anchor, certifiedEnvelope, certificate)));

    /**
     * Builds an unsealed location, with all five seal parts empty.
     */
    public Location(
        String id,
        Point center,
        int surfaceY,
        int envelopeRadiusBlocks,
        int inlandClearanceBlocks,
        LocationRole role,
        TraderRole traderRole,
        int plotCount) {
      this(
          id,
          center,
          surfaceY,
          envelopeRadiusBlocks,
          inlandClearanceBlocks,
          role,
          traderRole,
          plotCount,
          Optional.empty(),
          Optional.empty(),
          Optional.empty(),
          Optional.empty(),
          Optional.empty());
    }

    /**
     * Builds a fully sealed location; each part must be non-null, so this overload cannot produce
     * a partial seal.
     */
    public Location(
        String id,
        Point center,
        int surfaceY,
        int envelopeRadiusBlocks,
        int inlandClearanceBlocks,
        LocationRole role,
        TraderRole traderRole,
        int plotCount,
        LocalLayoutEvidence localLayoutEvidence,
        LocalPlaceGateway gateway,
        RegionalRouteAnchor routeAnchor,
        LocalPlaceEnvelope localPlaceEnvelope,
        LocalEnvelopeCertificate localEnvelopeCertificate) {
      this(
          id,
          center,
          surfaceY,
          envelopeRadiusBlocks,
          inlandClearanceBlocks,
          role,
          traderRole,
          plotCount,
          Optional.of(Objects.requireNonNull(localLayoutEvidence, "local layout evidence")),
          Optional.of(Objects.requireNonNull(gateway, "local gateway")),
          Optional.of(Objects.requireNonNull(routeAnchor, "regional route anchor")),
          Optional.of(Objects.requireNonNull(localPlaceEnvelope, "local-place envelope")),
          Optional.of(
              Objects.requireNonNull(
                  localEnvelopeCertificate, "local-envelope certificate")));
    }

    /**
     * Canonical constructor: normalizes the id, requires non-null parts, and ties the radius, plot
     * count and trader role to the role before assigning fields.
     */
    public Location(
        String id,
        Point center,
        int surfaceY,
        int envelopeRadiusBlocks,
        int inlandClearanceBlocks,
        LocationRole role,
        TraderRole traderRole,
        int plotCount,
        Optional<LocalLayoutEvidence> localLayoutEvidence,
        Optional<LocalPlaceGateway> gateway,
        Optional<RegionalRouteAnchor> routeAnchor,
        Optional<LocalPlaceEnvelope> localPlaceEnvelope,
        Optional<LocalEnvelopeCertificate> localEnvelopeCertificate) {
      id = requireId(id, "location id");
      center = Objects.requireNonNull(center, "location center");
      role = Objects.requireNonNull(role, "location role");
      traderRole = Objects.requireNonNull(traderRole, "trader role");
      localLayoutEvidence = optional(localLayoutEvidence, "local layout evidence");
      gateway = optional(gateway, "local gateway");
      routeAnchor = optional(routeAnchor, "regional route anchor");
      localPlaceEnvelope = optional(localPlaceEnvelope, "local-place envelope");
      localEnvelopeCertificate = optional(localEnvelopeCertificate, "local-envelope certificate");
      // The radius is stored but must equal the role's fixed radius, e.g. exactly 112 for a
      // village.
      if (envelopeRadiusBlocks != role.envelopeRadiusBlocks()) {
        throw new IllegalArgumentException(
            "location envelope differs from role contract");
      }
      // Example: a hamlet needs 4 to 9 plots, so 10 throws.
      if (plotCount < role.minimumPlots() || plotCount > role.maximumPlots()) {
        throw new IllegalArgumentException(
            "location plot count differs from role contract");
      }
      // Two-way rule: a trader town must be a regional trader, and a regional trader must be a
      // trader town. Primary and NONE may go with any other role.
      if ((role == LocationRole.TRADER_TOWN) != (traderRole == TraderRole.REGIONAL)) {
        throw new IllegalArgumentException(
            "location and trader role disagree");
      }
      if (inlandClearanceBlocks < 0) {
        throw new IllegalArgumentException(
            "negative location inland-clearance diagnostic");
      }
      // Counts the seal parts that are present; only 0 (unsealed) or 5 (sealed) is accepted.
      int populated =
          (localLayoutEvidence.isPresent() ? 1 : 0)
              + (gateway.isPresent() ? 1 : 0)
              + (routeAnchor.isPresent() ? 1 : 0)
              + (localPlaceEnvelope.isPresent() ? 1 : 0)
              + (localEnvelopeCertificate.isPresent() ? 1 : 0);
      if (populated != 0 && populated != 5) {
        throw new IllegalArgumentException("partial C3 local seal is forbidden");
      }

      this.id = id;
      this.center = center;
      this.surfaceY = surfaceY;
      this.envelopeRadiusBlocks = envelopeRadiusBlocks;
      this.inlandClearanceBlocks = inlandClearanceBlocks;
      this.role = role;
      this.traderRole = traderRole;
      this.plotCount = plotCount;
      this.localLayoutEvidence = localLayoutEvidence;
      this.gateway = gateway;
      this.routeAnchor = routeAnchor;
      this.localPlaceEnvelope = localPlaceEnvelope;
      this.localEnvelopeCertificate = localEnvelopeCertificate;
    }

    /**
     * With the all-or-nothing rule above, checking all five parts is equivalent to checking any
     * one of them.
     */
    public boolean sealed() {
      return localLayoutEvidence.isPresent()
          && gateway.isPresent()
          && routeAnchor.isPresent()
          && localPlaceEnvelope.isPresent()
          && localEnvelopeCertificate.isPresent();
    }

    private boolean hasLocalSealFields() {
      return sealed();
    }

    /**
     * Checks that the seal parts agree with each other and with this location: the envelope hash,
     * the gateway inside the core, the route anchor position, the certificate hashes, the
     * counters, and overflow-free world offsets.
     */
    private void requireC3Seal() {
      if (!sealed()) {
        throw new IllegalArgumentException("v3 regional location lacks its local seal");
      }
      LocalLayoutEvidence layout = localLayoutEvidence.orElseThrow();
      LocalPlaceGateway exactGateway = gateway.orElseThrow();
      RegionalRouteAnchor exactRouteAnchor = routeAnchor.orElseThrow();
      LocalPlaceEnvelope envelope = localPlaceEnvelope.orElseThrow();
      LocalEnvelopeCertificate certificate = localEnvelopeCertificate.orElseThrow();
      // The layout must name the very envelope it carries, compared through the envelope's
      // canonical hash.
      if (!layout.envelopeHash().equals(envelope.canonicalHash())) {
        throw new IllegalArgumentException("local-layout envelope hash mismatch");
      }
      // The gateway is stored relative to the location center, in the same frame the envelope uses
      // for contains.
      Point relativeGateway = exactGateway.relativePoint();
      if (!envelope.contains(
              relativeGateway.x(), relativeGateway.z(), LocalPlaceEnvelope.Category.BUILT_CORE)
          || !envelope.contains(
              relativeGateway.x(), relativeGateway.z(), LocalPlaceEnvelope.Category.DRY_CORE)) {
        throw new IllegalArgumentException(
            "C3 gateway must belong to both BUILT_CORE and DRY_CORE");
      }
      // Example: center (1000, -500) and relative gateway (12, -40) require the route anchor at
      // (1012, -540); addExact throws if the sum overflows int.
      Point expectedRouteAnchor =
          new Point(
              Math.addExact(center.x(), relativeGateway.x()),
              Math.addExact(center.z(), relativeGateway.z()));
      if (!exactRouteAnchor.worldPoint().equals(expectedRouteAnchor)) {
        throw new IllegalArgumentException(
            "regional route anchor differs from the exact local gateway");
      }
      // Every hash on the certificate must match the layout's, its anchor must be this location's
      // center, and its halo must be the water-seal halo constant.
      if (!certificate.settlementPlanHash().equals(layout.settlementPlanHash())
          || !certificate.assetCatalogHash().equals(layout.assetCatalogHash())
          || !certificate.templateHash().equals(layout.templateHash())
          || !certificate.localRoadGraphHash().equals(layout.localRoadGraphHash())
          || !certificate.envelopeHash().equals(layout.envelopeHash())
          || !certificate.anchor().equals(center)
          || certificate.haloBlocks() != LOCAL_WATER_SEAL_HALO_BLOCKS) {
        throw new IllegalArgumentException(
            "local-envelope certificate differs from the sealed layout");
      }
      // The certificate does its own final-status check here and throws if it fails.
      certificate.requireFinalSuccess();
      // The generator's counters must match a fresh count taken from the envelope geometry.
      requireExactCategoryCounters(envelope, certificate.generatorNativeEvidence());
      // The results are discarded: these calls only make sure center plus world origin offset fits
      // in an int, throwing ArithmeticException otherwise.
      Math.addExact(center.x(), layout.worldOriginOffset().x());
      Math.addExact(center.z(), layout.worldOriginOffset().z());
    }

    /**
     * Recounts each column category of the envelope with the water-seal halo and requires all five
     * checked counters to match exactly.
     */
    private static void requireExactCategoryCounters(
        LocalPlaceEnvelope envelope, LocalEnvelopeCertificate.GeneratorNativeEvidence evidence) {
      LocalEnvelopeCertificate.GeometryCounters geometry =
          LocalEnvelopeCertificate.measureGeometry(envelope, LOCAL_WATER_SEAL_HALO_BLOCKS);
      if (evidence.envelopeColumnsChecked() != geometry.envelopeColumns()
          || evidence.dryCoreColumnsChecked() != geometry.dryCoreColumns()
          || evidence.futureReservationDryColumnsChecked()
              != geometry.futureReservationDryColumns()
          || evidence.bridgeChannelColumnsChecked() != geometry.bridgeChannelColumns()
          || evidence.haloColumnsChecked() != geometry.haloColumns()) {
        throw new IllegalArgumentException(
            "generator-native counters differ from the exact envelope categories");
      }
    }

    /**
     * Writes "unsealed" or "sealed|" followed by the parts joined by pipes; the envelope
     * contributes only its canonical hash, not its full geometry.
     */
    private void appendLocalSealCanonical(StringBuilder target) {
      if (!sealed()) {
        target.append("unsealed");
        return;
      }
      target.append("sealed|");
      localLayoutEvidence.orElseThrow().appendCanonical(target);
      target.append('|');
      gateway.orElseThrow().appendCanonical(target);
      target.append('|');
      routeAnchor.orElseThrow().appendCanonical(target);
      target.append('|')
          .append(localPlaceEnvelope.orElseThrow().canonicalHash())
          .append('|');
      localEnvelopeCertificate.orElseThrow().appendCanonical(target);
    }
  }

  /**
   * The route type decides which budget counter an edge's length counts toward in the graph check:
   * paved road or trail.
   */
  public enum RegionalRouteType {
    PAVED_ROAD("paved_road"),
    RURAL_TRAIL("rural_trail");

    private final String serializedName;
    public static final Codec<RegionalRouteType> CODEC =
        Codec.STRING.comapFlatMap(
            value ->
                decode(
                    RegionalRouteType.values(),
                    value,
                    RegionalRouteType::serializedName,
                    "regional route type"),
            RegionalRouteType::serializedName);

    RegionalRouteType(String serializedName) {
      this.serializedName = serializedName;
    }

    public String serializedName() {
      return serializedName;
    }
  }

  /** One regional road centerline between two locations and its natural height evidence. */
  public record RegionalRoadEdge(
      String fromLocationId,
      String toLocationId,
      RegionalRouteType routeType,
      List<Point> controlPoints,
      List<Integer> naturalFirstAirY,
      int centerlineLengthBlocks,
      boolean loop,
      int detourFactorPermille) {
    /**
     * Decoding goes through the normalizing constructor, so a stored edge whose ids are out of
     * order is swapped on load.
     */
    public static final Codec<RegionalRoadEdge> CODEC =
        RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("from_location_id").forGetter(RegionalRoadEdge::fromLocationId),
                Codec.STRING.fieldOf("to_location_id").forGetter(RegionalRoadEdge::toLocationId),
                RegionalRouteType.CODEC.fieldOf("route_type").forGetter(RegionalRoadEdge::routeType),
                Point.CODEC.listOf().fieldOf("control_points")
                    .forGetter(RegionalRoadEdge::controlPoints),
                Codec.INT.listOf().fieldOf("natural_first_air_y")
                    .forGetter(RegionalRoadEdge::naturalFirstAirY),
                Codec.INT.fieldOf("centerline_length_blocks")
                    .forGetter(RegionalRoadEdge::centerlineLengthBlocks),
                Codec.BOOL.fieldOf("loop").forGetter(RegionalRoadEdge::loop),
                Codec.INT.fieldOf("detour_factor_permille")
                    .forGetter(RegionalRoadEdge::detourFactorPermille))
            .apply(instance, RegionalRoadEdge::new));

    /**
     * Normalizes each edge to a canonical direction and checks its shape, heights and detour
     * marker; the same undirected edge always ends up with the same field values.
     */
    public RegionalRoadEdge(
        String fromLocationId,
        String toLocationId,
        RegionalRouteType routeType,
        List<Point> controlPoints,
        List<Integer> naturalFirstAirY,
        int centerlineLengthBlocks,
        boolean loop,
        int detourFactorPermille) {
      fromLocationId = requireId(fromLocationId, "regional edge start");
      toLocationId = requireId(toLocationId, "regional edge end");
      routeType = Objects.requireNonNull(routeType, "regional route type");
      // A null list becomes empty and is then rejected by the size checks below.
      controlPoints = controlPoints == null ? List.of() : List.copyOf(controlPoints);
      naturalFirstAirY = naturalFirstAirY == null ? List.of() : List.copyOf(naturalFirstAirY);
      // Example: ids "b" and "a" are swapped so "a" comes first, and both lists are reversed so
      // the first point still belongs to the first id.
      if (fromLocationId.compareTo(toLocationId) > 0) {
        String swap = fromLocationId;
        fromLocationId = toLocationId;
        toLocationId = swap;
        controlPoints = reversed(controlPoints);
        naturalFirstAirY = reversed(naturalFirstAirY);
      }
      // An edge needs two distinct ends, a positive length, at least two control points, and
      // exactly one height per control point.
      if (fromLocationId.equals(toLocationId)
          || centerlineLengthBlocks <= 0
          || controlPoints.size() < 2
          || naturalFirstAirY.size() != controlPoints.size()) {
        throw new IllegalArgumentException(
            "invalid regional road edge");
      }
      // Each height must lie in [-2048, 2047]; a null entry is rejected before it is unboxed.
      for (Integer firstAirY : naturalFirstAirY) {
        if (firstAirY == null || firstAirY < -2_048 || firstAirY > 2_047) {
          throw new IllegalArgumentException(
              "invalid regional natural height evidence");
        }
      }
      // A loop edge needs a detour factor above 1600 permille; for example 1601 passes and 1600
      // fails.
      if (loop && detourFactorPermille <= 1_600) {
        throw new IllegalArgumentException(
            "regional loop has no useful detour reduction");
      }
      // Non-loop (tree) edges must carry exactly 1000 permille.
      if (!loop && detourFactorPermille != 1_000) {
        throw new IllegalArgumentException(
            "tree edge detour marker must be 1000");
      }
      this.fromLocationId = fromLocationId;
      this.toLocationId = toLocationId;
      this.routeType = routeType;
      this.controlPoints = controlPoints;
      this.naturalFirstAirY = naturalFirstAirY;
      this.centerlineLengthBlocks = centerlineLengthBlocks;
      this.loop = loop;
      this.detourFactorPermille = detourFactorPermille;
    }
  }

  /** Regional road graph with its routing budgets and usage counters. */
  public record RegionalRoadGraph(
      int candidateK,
      int routingGridStepBlocks,
      List<RegionalRoadEdge> edges,
      int loopCount,
      int pavedCenterlineBlocksBudget,
      int pavedCenterlineBlocksUsed,
      int trailCenterlineBlocksBudget,
      int trailCenterlineBlocksUsed,
      int exactRoutesBudget,
      int exactRoutesUsed,
      int maximumAStarExpansionsPerRoute,
      int totalAStarExpansionsBudget,
      int totalAStarExpansionsUsed) {
    /**
     * The codec ranges for candidate_k, routing_grid_step_blocks and loop_count repeat the
     * constructor's bounds, so bad values fail already while decoding.
     */
    public static final Codec<RegionalRoadGraph> CODEC =
        RecordCodecBuilder.create(instance -> instance.group(
                Codec.intRange(1, 6).fieldOf("candidate_k")
                    .forGetter(RegionalRoadGraph::candidateK),
                Codec.intRange(8, 512).fieldOf("routing_grid_step_blocks")
                    .forGetter(RegionalRoadGraph::routingGridStepBlocks),
                RegionalRoadEdge.CODEC.listOf().fieldOf("edges")
                    .forGetter(RegionalRoadGraph::edges),
                Codec.intRange(0, 2).fieldOf("loop_count")
                    .forGetter(RegionalRoadGraph::loopCount),
                Codec.INT.fieldOf("paved_centerline_blocks_budget")
                    .forGetter(RegionalRoadGraph::pavedCenterlineBlocksBudget),
                Codec.INT.fieldOf("paved_centerline_blocks_used")
                    .forGetter(RegionalRoadGraph::pavedCenterlineBlocksUsed),
                Codec.INT.fieldOf("trail_centerline_blocks_budget")
                    .forGetter(RegionalRoadGraph::trailCenterlineBlocksBudget),
                Codec.INT.fieldOf("trail_centerline_blocks_used")
                    .forGetter(RegionalRoadGraph::trailCenterlineBlocksUsed),
                Codec.INT.fieldOf("exact_routes_budget")
                    .forGetter(RegionalRoadGraph::exactRoutesBudget),
                Codec.INT.fieldOf("exact_routes_used")
                    .forGetter(RegionalRoadGraph::exactRoutesUsed),
                Codec.INT.fieldOf("maximum_astar_expansions_per_route")
                    .forGetter(RegionalRoadGraph::maximumAStarExpansionsPerRoute),
                Codec.INT.fieldOf("total_astar_expansions_budget")
                    .forGetter(RegionalRoadGraph::totalAStarExpansionsBudget),
                Codec.INT.fieldOf("total_astar_expansions_used")
                    .forGetter(RegionalRoadGraph::totalAStarExpansionsUsed))
            .apply(instance, RegionalRoadGraph::new));

    /**
     * Checks only what the graph can judge by itself; the checks that need the location list are
     * done in verify.
     */
    public RegionalRoadGraph(
        int candidateK,
        int routingGridStepBlocks,
        List<RegionalRoadEdge> edges,
        int loopCount,
        int pavedCenterlineBlocksBudget,
        int pavedCenterlineBlocksUsed,
        int trailCenterlineBlocksBudget,
        int trailCenterlineBlocksUsed,
        int exactRoutesBudget,
        int exactRoutesUsed,
        int maximumAStarExpansionsPerRoute,
        int totalAStarExpansionsBudget,
        int totalAStarExpansionsUsed) {
      if (candidateK < 1 || candidateK > 6) {
        throw new IllegalArgumentException(
            "regional candidate k must be in [1,6]");
      }
      if (routingGridStepBlocks < 8 || routingGridStepBlocks > 512) {
        throw new IllegalArgumentException(
            "regional routing grid must be in [8,512]");
      }
      // A null list becomes empty; the loop count below must then be 0.
      edges = edges == null ? List.of() : List.copyOf(edges);
      // loopCount must lie in [0,2] and equal the number of edges flagged as loops.
      if (loopCount < 0
          || loopCount > 2
          || edges.stream().filter(RegionalRoadEdge::loop).count() != loopCount) {
        throw new IllegalArgumentException(
            "regional loop count is invalid");
      }
      // Every used counter must lie in [0, its budget], and the per-route expansion cap may not
      // exceed 65,536.
      if (pavedCenterlineBlocksUsed < 0
          || pavedCenterlineBlocksUsed > pavedCenterlineBlocksBudget
          || trailCenterlineBlocksUsed < 0
          || trailCenterlineBlocksUsed > trailCenterlineBlocksBudget
          || exactRoutesUsed < 0
          || exactRoutesUsed > exactRoutesBudget
          || maximumAStarExpansionsPerRoute < 0
          || maximumAStarExpansionsPerRoute > 65_536
          || totalAStarExpansionsUsed < 0
          || totalAStarExpansionsUsed > totalAStarExpansionsBudget) {
        throw new IllegalArgumentException(
            "regional routing budget exceeded");
      }
      this.candidateK = candidateK;
      this.routingGridStepBlocks = routingGridStepBlocks;
      this.edges = edges;
      this.loopCount = loopCount;
      this.pavedCenterlineBlocksBudget = pavedCenterlineBlocksBudget;
      this.pavedCenterlineBlocksUsed = pavedCenterlineBlocksUsed;
      this.trailCenterlineBlocksBudget = trailCenterlineBlocksBudget;
      this.trailCenterlineBlocksUsed = trailCenterlineBlocksUsed;
      this.exactRoutesBudget = exactRoutesBudget;
      this.exactRoutesUsed = exactRoutesUsed;
      this.maximumAStarExpansionsPerRoute = maximumAStarExpansionsPerRoute;
      this.totalAStarExpansionsBudget = totalAStarExpansionsBudget;
      this.totalAStarExpansionsUsed = totalAStarExpansionsUsed;
    }

    /**
     * Called from the plan constructor after the locations are checked: budgets must match the
     * location count, edges must form a connected tree plus loops, and every route must start and
     * end at its locations and follow the routing grid exactly.
     */
    private void verify(
        List<Location> locations, int analyticalGridStepBlocks, int planVersion) {
      int count = locations.size();
      // Example: 10 locations give min(48, 34) = 34 nominal exact routes; 15 locations give
      // min(48, 49) = 48.
      int nominalExactRoutes = Math.min(48, 3 * count + 4);
      // Example: 10 locations give 1,500,000 expansions; from 15 locations on, the cap of
      // 2,250,000 applies.
      int expectedExpansionBudget = Math.min(2_250_000, 150_000 * count);
      // Example: an analytical step of 64 allows a routing step of 16 (64 % 16 = 0) but not 24 (64
      // % 24 = 16).
      if (analyticalGridStepBlocks % routingGridStepBlocks != 0) {
        throw new IllegalArgumentException(
            "routing grid must divide the analytical location grid exactly");
      }
      // Budgets are fixed by the count, e.g. 10 locations need paved 20,000 and trail 12,000. The
      // exact-route budget is the larger of nominal and used: with 34 nominal, 30 used needs 34
      // and 40 used needs 40.
      if (pavedCenterlineBlocksBudget != Math.min(30_000, 2_000 * count)
          || trailCenterlineBlocksBudget != Math.min(18_000, 1_200 * count)
          || exactRoutesBudget != Math.max(nominalExactRoutes, exactRoutesUsed)
          || exactRoutesBudget > expectedExpansionBudget
          || exactRoutesUsed > totalAStarExpansionsUsed
          || totalAStarExpansionsBudget != expectedExpansionBudget) {
        throw new IllegalArgumentException(
            "regional budgets do not scale with N_zone");
      }
      // A spanning tree over n locations has n - 1 edges, and each loop adds one, e.g. 10
      // locations with 1 loop need exactly 10 edges.
      if (edges.size() != count - 1 + loopCount) {
        throw new IllegalArgumentException(
            "regional graph is not tree plus useful loops");
      }

      // Adjacency starts with every location id, so containsKey below doubles as the unknown-id
      // check.
      Map<String, Set<String>> adjacency = new HashMap<>();
      Map<String, Location> locationsById = new HashMap<>();
      for (Location location : locations) {
        adjacency.put(location.id(), new HashSet<>());
        locationsById.put(location.id(), location);
      }
      HashSet<String> edgeKeys = new HashSet<>();
      for (RegionalRoadEdge edge : edges) {
        if (!adjacency.containsKey(edge.fromLocationId())
            || !adjacency.containsKey(edge.toLocationId())) {
          throw new IllegalArgumentException(
              "regional edge references unknown location");
        }
        // The edge constructor orders the ids, so a→b and b→a give the same key and count as
        // duplicates; the NUL separator keeps different id pairs from joining into the same key.
        String key = edge.fromLocationId() + "\0" + edge.toLocationId();
        if (!edgeKeys.add(key)) {
          throw new IllegalArgumentException(
              "duplicate regional road edge");
        }
        Location from = locationsById.get(edge.fromLocationId());
        Location to = locationsById.get(edge.toLocationId());
        // Sealed plans route between exact gateway anchors and their natural heights; v2 routes
        // between location centers and surface heights.
        Point expectedFromPoint =
            isSealedPlanVersion(planVersion) ? from.routeAnchor().orElseThrow().worldPoint() : from.center();
        Point expectedToPoint =
            isSealedPlanVersion(planVersion) ? to.routeAnchor().orElseThrow().worldPoint() : to.center();
        int expectedFromY =
            isSealedPlanVersion(planVersion)
                ? from.routeAnchor().orElseThrow().naturalFirstAirY()
                : from.surfaceY();
        int expectedToY =
            isSealedPlanVersion(planVersion) ? to.routeAnchor().orElseThrow().naturalFirstAirY() : to.surfaceY();
        // The first and last control points and heights must equal the expected anchor point and
        // height at each end.
        if (!edge.controlPoints().getFirst().equals(expectedFromPoint)
            || !edge.controlPoints().getLast().equals(expectedToPoint)
            || edge.naturalFirstAirY().getFirst() != expectedFromY
            || edge.naturalFirstAirY().getLast() != expectedToY) {
          throw new IllegalArgumentException(
              "regional route endpoints differ from their locations");
        }
        // Sealed routes must also leave and enter through a port one routing step outward from
        // each gateway.
        if (isSealedPlanVersion(planVersion)) {
          LocalPlaceGateway fromGateway = from.gateway().orElseThrow();
          LocalPlaceGateway toGateway = to.gateway().orElseThrow();
          // Example: anchor (100, 200), an outward step of (1, 0) and a routing step of 16 give
          // the port (116, 200); the exact math throws on int overflow.
          Point expectedFromPort =
              new Point(
                  Math.addExact(
                      expectedFromPoint.x(),
                      Math.multiplyExact(
                          fromGateway.outward().stepX(), routingGridStepBlocks)),
                  Math.addExact(
                      expectedFromPoint.z(),
                      Math.multiplyExact(
                          fromGateway.outward().stepZ(), routingGridStepBlocks)));
          Point expectedToPort =
              new Point(
                  Math.addExact(
                      expectedToPoint.x(),
                      Math.multiplyExact(toGateway.outward().stepX(), routingGridStepBlocks)),
                  Math.addExact(
                      expectedToPoint.z(),
                      Math.multiplyExact(toGateway.outward().stepZ(), routingGridStepBlocks)));
          // Point list shape: anchor, port, any middle points, port, anchor, so at least four
          // points are needed.
          if (edge.controlPoints().size() < 4
              || !edge.controlPoints().get(1).equals(expectedFromPort)
              || !edge.controlPoints()
                  .get(edge.controlPoints().size() - 2)
                  .equals(expectedToPort)) {
            throw new IllegalArgumentException(
                "C3 regional route does not leave and enter through the persisted outward gateway ports");
          }
        }
        // Length is summed per step; since each step must be exactly one routing step, 5 points at
        // step 16 must give 64.
        int measuredLength = 0;
        for (int index = 1; index < edge.controlPoints().size(); index++) {
          Point previous = edge.controlPoints().get(index - 1);
          Point current = edge.controlPoints().get(index);
          int dx = Math.abs(current.x() - previous.x());
          int dz = Math.abs(current.z() - previous.z());
          // Each step moves along one axis by exactly one routing step: with step 16, (16, 0)
          // passes, while (8, 8) and (32, 0) both fail.
          if (dx + dz != routingGridStepBlocks || (dx != 0 && dz != 0)) {
            throw new IllegalArgumentException(
                "regional route left its certified four-neighbour grid");
          }
          measuredLength = Math.addExact(measuredLength, dx + dz);
        }
        // The stored length must equal the measured centerline length.
        if (measuredLength != edge.centerlineLengthBlocks()) {
          throw new IllegalArgumentException(
              "regional route length differs from its persisted centerline");
        }
        // Edges are undirected, so each end is recorded in the other's adjacency set.
        adjacency.get(edge.fromLocationId()).add(edge.toLocationId());
        adjacency.get(edge.toLocationId()).add(edge.fromLocationId());
      }
      // Stored usage per route type must equal the summed lengths of its edges, and every edge
      // must count at least one exact route.
      int pavedUsed =
          edges.stream()
              .filter(edge -> edge.routeType() == RegionalRouteType.PAVED_ROAD)
              .mapToInt(RegionalRoadEdge::centerlineLengthBlocks)
              .sum();
      int trailUsed =
          edges.stream()
              .filter(edge -> edge.routeType() == RegionalRouteType.RURAL_TRAIL)
              .mapToInt(RegionalRoadEdge::centerlineLengthBlocks)
              .sum();
      if (pavedUsed != pavedCenterlineBlocksUsed
          || trailUsed != trailCenterlineBlocksUsed
          || exactRoutesUsed < edges.size()) {
        throw new IllegalArgumentException(
            "regional route accounting differs from persisted centerlines");
      }
      // Breadth-first search from the first location; the reached set skips nodes already seen, so
      // loop edges do not cause repeat visits.
      HashSet<String> reached = new HashSet<>();
      ArrayDeque<String> open = new ArrayDeque<>();
      open.add(locations.getFirst().id());
      while (!open.isEmpty()) {
        String current = open.removeFirst();
        if (reached.add(current)) {
          open.addAll(adjacency.get(current));
        }
      }
      // Combined with the edge count above, reaching every location means the edges form a
      // spanning tree plus exactly loopCount extra edges.
      if (reached.size() != locations.size()) {
        throw new IllegalArgumentException(
            "regional road graph is disconnected");
      }
    }
  }

  /** Planning counters; the chunk and I/O counters must all be zero. */
  public record PlanningDiagnostics(
      int planningChunkLoads,
      int chunkTickets,
      int neighborChunkLoads,
      int locateCalls,
      int retrogenWrites,
      int candidateCells,
      int usableConnectedCells,
      /** Total exact local envelope seal attempts. */
      int exactLocalEnvelopeSealAttempts,
      /** Targeted local replans, at most 8. */
      int targetedLocalReplans,
      int exactEnvelopeDistanceChecks,
      /** Zero, or one more than the targeted local replans. */
      int localPlanProposals,
      int acceptedLocalEnvelopeSeals,
      int rejectedExactLocationCandidates,
      int rejectedGatewayCandidates,
      int rejectedNativeEnvelopeCandidates) {
    /**
     * The seven older counters are required fields; the newer exact-seal counters default to 0
     * when missing, so older data still decodes.
     */
    public static final Codec<PlanningDiagnostics> CODEC =
        RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("planning_chunk_loads")
                    .forGetter(PlanningDiagnostics::planningChunkLoads),
                Codec.INT.fieldOf("chunk_tickets")
                    .forGetter(PlanningDiagnostics::chunkTickets),
                Codec.INT.fieldOf("neighbor_chunk_loads")
                    .forGetter(PlanningDiagnostics::neighborChunkLoads),
                Codec.INT.fieldOf("locate_calls")
                    .forGetter(PlanningDiagnostics::locateCalls),
                Codec.INT.fieldOf("retrogen_writes")
                    .forGetter(PlanningDiagnostics::retrogenWrites),
                Codec.INT.fieldOf("candidate_cells")
                    .forGetter(PlanningDiagnostics::candidateCells),
                Codec.INT.fieldOf("usable_connected_cells")
                    .forGetter(PlanningDiagnostics::usableConnectedCells),
                Codec.INT.optionalFieldOf("exact_local_envelope_seal_attempts", 0)
                    .forGetter(PlanningDiagnostics::exactLocalEnvelopeSealAttempts),
                Codec.INT.optionalFieldOf("targeted_local_replans", 0)
                    .forGetter(PlanningDiagnostics::targetedLocalReplans),
                Codec.INT.optionalFieldOf("exact_envelope_distance_checks", 0)
                    .forGetter(PlanningDiagnostics::exactEnvelopeDistanceChecks),
                Codec.INT.optionalFieldOf("local_plan_proposals", 0)
                    .forGetter(PlanningDiagnostics::localPlanProposals),
                Codec.INT.optionalFieldOf("accepted_local_envelope_seals", 0)
                    .forGetter(PlanningDiagnostics::acceptedLocalEnvelopeSeals),
                Codec.INT.optionalFieldOf("rejected_exact_location_candidates", 0)
                    .forGetter(PlanningDiagnostics::rejectedExactLocationCandidates),
                Codec.INT.optionalFieldOf("rejected_gateway_candidates", 0)
                    .forGetter(PlanningDiagnostics::rejectedGatewayCandidates),
                Codec.INT.optionalFieldOf("rejected_native_envelope_candidates", 0)
                    .forGetter(PlanningDiagnostics::rejectedNativeEnvelopeCandidates))
            .apply(instance, PlanningDiagnostics::new));

    /**
     * Short form for the older counter set; it fills every exact-seal counter with 0, which the
     * checks below always accept.
     */
    public PlanningDiagnostics(
        int planningChunkLoads,
        int chunkTickets,
        int neighborChunkLoads,
        int locateCalls,
        int retrogenWrites,
        int candidateCells,
        int usableConnectedCells) {
      this(
          planningChunkLoads,
          chunkTickets,
          neighborChunkLoads,
          locateCalls,
          retrogenWrites,
          candidateCells,
          usableConnectedCells,
          0,
          0,
          0,
          0,
          0,
          0,
          0,
          0);
    }

    /**
     * Canonical constructor: the I/O counters must be zero, the grid counters consistent, and the
     * exact-seal counters must obey their sum rules.
     */
    public PlanningDiagnostics(
        int planningChunkLoads,
        int chunkTickets,
        int neighborChunkLoads,
        int locateCalls,
        int retrogenWrites,
        int candidateCells,
        int usableConnectedCells,
        int exactLocalEnvelopeSealAttempts,
        int targetedLocalReplans,
        int exactEnvelopeDistanceChecks,
        int localPlanProposals,
        int acceptedLocalEnvelopeSeals,
        int rejectedExactLocationCandidates,
        int rejectedGatewayCandidates,
        int rejectedNativeEnvelopeCandidates) {
      // Any nonzero chunk load, ticket, neighbour load, locate call or retrogen write rejects the
      // diagnostics.
      if (planningChunkLoads != 0
          || chunkTickets != 0
          || neighborChunkLoads != 0
          || locateCalls != 0
          || retrogenWrites != 0) {
        throw new IllegalArgumentException(
            "regional planning performed forbidden I/O");
      }
      // At least one candidate cell and one usable cell are needed, and usable cells may not
      // exceed candidates.
      if (candidateCells < 1
          || usableConnectedCells < 1
          || usableConnectedCells > candidateCells) {
        throw new IllegalArgumentException(
            "invalid analytical-grid diagnostics");
      }
      // Proposals are 0 or replans + 1, e.g. 3 replans need 4 proposals. Nonzero attempts must
      // equal accepted plus the three rejection counts, e.g. 12 = 7 + 3 + 1 + 1. Replans are
      // capped at 8 and may not exceed attempts.
      if (exactLocalEnvelopeSealAttempts < 0
          || targetedLocalReplans < 0
          || targetedLocalReplans > 8
          || exactEnvelopeDistanceChecks < 0
          || exactLocalEnvelopeSealAttempts < targetedLocalReplans
          || localPlanProposals < 0
          || acceptedLocalEnvelopeSeals < 0
          || rejectedExactLocationCandidates < 0
          || rejectedGatewayCandidates < 0
          || rejectedNativeEnvelopeCandidates < 0
          || (localPlanProposals != 0 && localPlanProposals != targetedLocalReplans + 1)
          || (exactLocalEnvelopeSealAttempts != 0
              && exactLocalEnvelopeSealAttempts
                  != acceptedLocalEnvelopeSeals
                      + rejectedExactLocationCandidates
                      + rejectedGatewayCandidates
                      + rejectedNativeEnvelopeCandidates)) {
        throw new IllegalArgumentException(
            "invalid exact C3 planning diagnostics");
      }
      this.planningChunkLoads = planningChunkLoads;
      this.chunkTickets = chunkTickets;
      this.neighborChunkLoads = neighborChunkLoads;
      this.locateCalls = locateCalls;
      this.retrogenWrites = retrogenWrites;
      this.candidateCells = candidateCells;
      this.usableConnectedCells = usableConnectedCells;
      this.exactLocalEnvelopeSealAttempts = exactLocalEnvelopeSealAttempts;
      this.targetedLocalReplans = targetedLocalReplans;
      this.exactEnvelopeDistanceChecks = exactEnvelopeDistanceChecks;
      this.localPlanProposals = localPlanProposals;
      this.acceptedLocalEnvelopeSeals = acceptedLocalEnvelopeSeals;
      this.rejectedExactLocationCandidates = rejectedExactLocationCandidates;
      this.rejectedGatewayCandidates = rejectedGatewayCandidates;
      this.rejectedNativeEnvelopeCandidates = rejectedNativeEnvelopeCandidates;
    }
  }
}
