package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.terrain.TerrainOracle;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class DynamicRegionalPlanner {

    public record UsableCell(
            RegionalSettlementPlan.Point point,
            int surfaceY,
            int inlandClearanceBlocks,
            int suitabilityScore) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // The casts to long matter because Math.abs(Integer.MIN_VALUE) stays negative in int
            // arithmetic and would slip past the 30000000 bound; in long it becomes 2147483648 and
            // is rejected.
            if (Math.abs((long) point.x()) > 30000000L
                    || Math.abs((long) point.z()) > 30000000L) {
                throw new IllegalArgumentException(
                        "analytical cell lies outside the world border");
            }
            // Clearance and score are counts, so negatives are refused; zero is allowed and is
            // what fine candidates carry.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException(
                        "invalid analytical cell evidence");
            }
        }
    }

    private static final record C3Placement(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location) {}

    private static final record PlacementKey(
            int ordinal, RegionalSettlementPlan.Point point, String templateHash) {}

    private static final record RoutingStampedPlacementAttempt(
            PlacementAttempt attempt,
            long routingAuthorityRevision) {
        private RoutingStampedPlacementAttempt {
            Objects.requireNonNull(attempt, "routing-stamped placement attempt");
            // Revision zero is valid; only negative stamps are refused, so any revision the
            // routing grid reports can be stored.
            if (routingAuthorityRevision < 0L) {
                throw new IllegalArgumentException(
                        "negative placement routing-authority revision");
            }
        }
    }

    /**
     * The serialized names are the stable strings used in failure reports, so renaming a constant
     * must not change its string.
     */
    static enum ExactPlacementFailureStage {
        NONE("none"),
        SPATIAL_FILTER("spatial_filter"),
        PREVIOUS_ACCEPTANCE_REJECTION("previous_acceptance_rejection"),
        EXACT_LOCATION("exact_location"),
        SURFACE_PREFLIGHT("surface_preflight"),
        GATEWAY("gateway"),
        FINAL_ENVELOPE("final_envelope"),
        FLEET_TRADER("fleet_trader"),
        WORLD_COORDINATE("world_coordinate"),
        COVERAGE("coverage"),
        UNKNOWN("unknown");

        private final String serializedName;

        private ExactPlacementFailureStage(String serializedName) {
            this.serializedName = serializedName;
        }

        String serializedName() {
            return serializedName;
        }
    }

    /**
     * REUSE keeps a cached attempt as is, RESTAMP keeps it but moves its stamp to the current
     * routing revision, and REJECT replaces it with a gateway rejection.
     */
    static enum RoutingAuthorityCacheDecision {
        REUSE,
        RESTAMP,
        REJECT
    }

    /*
     * Resolves candidate anchors into exact C3 placements and caches each outcome
     * together with the routing-authority revision it was evaluated against.
     */
    private static final class PlacementContext {
        private final ZoneGrid input;
        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final C3LocalPlaceCatalog catalog;
        private final GeneratorNativeRegionalGridFactory.BuildResult gridBuild;
        /**
         * This map has no bound and lives as long as the context; the fine path uses the bounded
         * fineCache instead.
         */
        private final Map<PlacementKey, RoutingStampedPlacementAttempt> cache =
                new HashMap<>();
        private final FinePlacementCache fineCache;
        private final FineNonTraderWorkBudget fineNonTraderWorkBudget;
        private final FineRowStreamWorkspace fineNonTraderWorkspace;
        private FineCspProductionSearch fineCspSearch;
        /**
         * Anchors listed here are refused before the cache is read, so a cached acceptance can
         * never bring them back.
         */
        private final Set<PlacementKey> routeRejectedAnchors = new HashSet<>();
        private int sealAttempts;
        private int targetedReplans;
        private int acceptedSeals;
        private int exactLocationRejects;
        private int gatewayRejects;
        private int nativeEnvelopeRejects;
        private long cacheHits;
        private long fineExactEvaluations;
        /**
         * Starts as "none" to match the serialized name of ExactPlacementFailureStage.NONE.
         */
        private String lastFailure = "none";

        /**
         * Lookup order is route-rejected set, then cache, then a fresh evaluation. The fallback
         * budget records a lookup as false for the first two and as true only when real evaluation
         * work happens.
         */
        private PlacementAttempt attemptForCombinationSearch(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                UsableCell candidate,
                RequiredNonTraderFallbackWorkBudget fallbackBudget) {
            int ordinal = template.identity().ordinal();
            // Compared by reference: the template must be the very instance the catalog holds for
            // its ordinal, not an equal copy.
            if (catalog.template(ordinal) != template) {
                throw new IllegalArgumentException(
                        "placement template is outside its catalog");
            }
            // The template hash is part of the key, so two templates with the same ordinal and
            // anchor never share a cached outcome.
            PlacementKey key = new PlacementKey(
                    ordinal,
                    candidate.point(),
                    template.evidence().templateHash());
            if (routeRejectedAnchors.contains(key)) {
                if (fallbackBudget != null) {
                    fallbackBudget.recordExactLookup(false);
                }
                PlacementAttempt rejected = PlacementAttempt.rejected(
                        ExactPlacementFailureStage.PREVIOUS_ACCEPTANCE_REJECTION,
                        ExactPlacementFailureReason.PREVIOUS_ACCEPTANCE_REJECTION,
                        "C3_ACCEPTANCE_ANCHOR_PREVIOUSLY_REJECTED:ordinal=" + ordinal);
                lastFailure = rejected.failure();
                return rejected;
            }
            RoutingStampedPlacementAttempt cachedEntry = cache.get(key);
            if (cachedEntry != null) {
                if (fallbackBudget != null) {
                    fallbackBudget.recordExactLookup(false);
                }
                PlacementAttempt cached = cachedEntry.attempt();
                long currentRevision = routingGrid.routingAuthorityRevision();
                // The gateway re-check is passed as a lambda because cached.placement() is null
                // for a rejected attempt and must not be dereferenced eagerly.
                RoutingAuthorityCacheDecision cacheDecision =
                        routingAuthorityCacheDecision(
                                cached.placement() != null,
                                cachedEntry.routingAuthorityRevision(),
                                currentRevision,
                                () -> gatewayStillAuthorized(
                                        cached.placement().location()));
                // The rejection is stored under the current revision, so later lookups at that
                // revision reuse it without re-checking the gateway.
                if (cacheDecision == RoutingAuthorityCacheDecision.REJECT) {
                    gatewayRejects++;
                    PlacementAttempt rejected =
                            gatewayAuthorityRejection(template, candidate.point());
                    cache.put(key, new RoutingStampedPlacementAttempt(
                            rejected, currentRevision));
                    lastFailure = rejected.failure();
                    return rejected;
                }
                // Restamping keeps the same attempt object; only its revision stamp moves forward.
                if (cacheDecision == RoutingAuthorityCacheDecision.RESTAMP) {
                    cache.put(key, new RoutingStampedPlacementAttempt(
                            cached, currentRevision));
                }
                // Reused and restamped entries count as hits, but REJECT does not.
                cacheHits++;
                lastFailure = cached.failure();
                return cached;
            }
            if (fallbackBudget != null) {
                fallbackBudget.recordExactLookup(true);
            }
            PlacementAttempt result = evaluateExactPlacement(
                    template, candidate);
            // The stamp is read after evaluation, so it is the revision current when the attempt
            // is stored.
            cache.put(key, new RoutingStampedPlacementAttempt(
                    result, routingGrid.routingAuthorityRevision()));
            lastFailure = result.failure();
            return result;
        }

        private PlacementAttempt evaluateExactPlacement(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                UsableCell candidate) {
            // When the catalog carries fine candidate authority, all exact work goes through unary
            // receipts, and nothing below, including the cache-miss record, runs.
            if (catalog.fineCandidateAuthority() != null) {
                return evaluateFineExactPlacement(template, candidate);
            }
            gridBuild.recordOrdinaryExactPlacementCacheMiss(input.zone());
            int ordinal = template.identity().ordinal();
            sealAttempts++;
            PlacementAttempt result;
            // Every addExact or multiplyExact below can overflow. The catch turns that into a
            // WORLD_COORDINATE rejection instead of letting it escape.
            try {
                TerrainOracle.ColumnSample anchorSample =
                        gridBuild.exactLocationSample(candidate.point());
                // Stages run in a fixed order: location, surface preflight, gateway and port,
                // envelope seal, fleet-trader separation. Each rejection stops the chain and
                // raises exactly one counter.
                if (!suitableExactLocation(anchorSample)) {
                    exactLocationRejects++;
                    result = PlacementAttempt.rejected(
                            ExactPlacementFailureStage.EXACT_LOCATION,
                            ExactPlacementFailureReason.EXACT_LOCATION_UNSUITABLE,
                            "EXACT_LOCATION_UNSUITABLE:ordinal=" + ordinal);
                } else {
                    // If the catalog turns exact surface preflight off, CLEAR stands in and this
                    // stage always passes.
                    GeneratorNativeRegionalGridFactory.LocalSurfacePreflight
                            surfacePreflight = catalog.exactSurfacePreflight()
                                    ? gridBuild.exactLocalEnvelopeSurfacePreflight(
                                            template.envelope(), candidate.point())
                                    : GeneratorNativeRegionalGridFactory
                                            .LocalSurfacePreflight.CLEAR;
                    if (!surfacePreflight.clear()) {
                        nativeEnvelopeRejects++;
                        result = PlacementAttempt.rejected(
                                ExactPlacementFailureStage.SURFACE_PREFLIGHT,
                                ExactPlacementFailureReason.fromSealFailure(
                                        surfacePreflight.sealFailure()),
                                surfacePreflight.sealFailure().name()
                                        + ":ordinal=" + ordinal);
                    } else {
                        RegionalSettlementPlan.Point relative =
                                template.gateway().relativePoint();
                        RegionalSettlementPlan.Point gatewayPoint =
                                new RegionalSettlementPlan.Point(
                                        Math.addExact(candidate.point().x(),
                                                relative.x()),
                                        Math.addExact(candidate.point().z(),
                                                relative.z()));
                        // A null routing sample means the gateway is not on the routing grid. The
                        // exact column is then not sampled, and the gateway check below rejects.
                        UsableCell routedGateway = routingGrid.sample(gatewayPoint);
                        TerrainOracle.ColumnSample gatewaySample =
                                routedGateway == null
                                        ? null
                                        : gridBuild.exactLocationSample(gatewayPoint);
                        LocalPlaceGateway.Outward outward =
                                template.gateway().outward();
                        // The outward port lies 16 times the outward step from the gateway. For
                        // example, gateway (100, 200) with step (1, 0) gives port (116, 200).
                        RegionalSettlementPlan.Point outwardPort =
                                new RegionalSettlementPlan.Point(
                                        Math.addExact(gatewayPoint.x(),
                                                Math.multiplyExact(
                                                        outward.stepX(), 16)),
                                        Math.addExact(gatewayPoint.z(),
                                                Math.multiplyExact(
                                                        outward.stepZ(), 16)));
                        UsableCell routedPort = routingGrid.sample(outwardPort);
                        TerrainOracle.ColumnSample portSample = routedPort == null
                                ? null
                                : gridBuild.exactLocationSample(outwardPort);
                        // Both gateway and port must be on the grid and routable, and the grid
                        // must allow the direct step between them; otherwise the template cannot
                        // join the network.
                        if (gatewaySample == null || !routableExactLocation(
                                gatewaySample)
                                || portSample == null || !routableExactLocation(
                                        portSample)
                                || !routingGrid.allowsStep(
                                        gatewayPoint, outwardPort)) {
                            gatewayRejects++;
                            result = PlacementAttempt.rejected(
                                    ExactPlacementFailureStage.GATEWAY,
                                    ExactPlacementFailureReason
                                            .GATEWAY_OUTWARD_PORT_NOT_ROUTABLE,
                                    "C3_GATEWAY_OUTWARD_PORT_NOT_ROUTABLE:ordinal="
                                            + ordinal);
                        } else {
                            GeneratorNativeRegionalGridFactory
                                    .LocalEnvelopeSealResult seal =
                                    gridBuild.sealLocalEnvelope(
                                            input.zone(), template.evidence(),
                                    template.envelope(), candidate.point());
                            if (!seal.certified()) {
                                nativeEnvelopeRejects++;
                                result = PlacementAttempt.rejected(
                                        ExactPlacementFailureStage.FINAL_ENVELOPE,
                                        ExactPlacementFailureReason.fromSealFailure(
                                                seal.failure()),
                                        seal.failure().name()
                                                + ":ordinal=" + ordinal);
                            } else {
                                // The route anchor takes the gateway's surface height, while the
                                // Location below takes the anchor column's height.
                                RegionalRouteAnchor routeAnchor =
                                        new RegionalRouteAnchor(
                                                gatewayPoint, gatewaySample.surfaceY());
                                C3LocalPlaceTemplatePlanner.TemplateIdentity identity =
                                        template.identity();
                                // Separation from earlier fleet traders is checked only for trader
                                // roles and only after sealing succeeds. Its failures are counted
                                // as exact-location rejects.
                                if (identity.traderRole()
                                        != RegionalSettlementPlan.TraderRole.NONE
                                        && !separatedFromEarlierFleetTraders(
                                                template, candidate.point())) {
                                    exactLocationRejects++;
                                    result = PlacementAttempt.rejected(
                                            ExactPlacementFailureStage.FLEET_TRADER,
                                            ExactPlacementFailureReason
                                                    .FLEET_TRADER_ENVELOPE_GAP,
                                            "C3_FLEET_TRADER_ENVELOPE_GAP:ordinal="
                                                    + ordinal);
                                } else {
                                    // The envelope radius comes from the role, not from the
                                    // template's envelope.
                                    RegionalSettlementPlan.Location location =
                                            new RegionalSettlementPlan.Location(
                                                    identity.locationId(),
                                            candidate.point(),
                                            anchorSample.surfaceY(),
                                            identity.role()
                                                    .envelopeRadiusBlocks(),
                                            candidate.inlandClearanceBlocks(),
                                            identity.role(),
                                            identity.traderRole(),
                                            identity.plotCount(),
                                            template.evidence(),
                                            template.gateway(),
                                            routeAnchor,
                                            template.envelope(),
                                            seal.certificate());
                                    acceptedSeals++;
                                    result = PlacementAttempt.accepted(
                                            new C3Placement(template, location));
                                }
                            }
                        }
                    }
                }
            } catch (ArithmeticException invalidWorldCoordinate) {
                gatewayRejects++;
                result = PlacementAttempt.rejected(
                        ExactPlacementFailureStage.WORLD_COORDINATE,
                        ExactPlacementFailureReason.WORLD_COORDINATE_OVERFLOW,
                        "C3_GATEWAY_WORLD_COORDINATE_OVERFLOW:ordinal=" + ordinal);
            }
            // Only rejections get the context suffix. The proposal number is targetedReplans + 1,
            // and the maximum of 9 is fixed text.
            if (result.placement() == null) {
                result = result.withFailureContext(result.failure()
                        + ";zone=" + input.zone().serializedName()
                        + ";anchor=" + candidate.point().x()
                        + "," + candidate.point().z()
                        + ";template_hash=" + template.evidence().templateHash()
                        + ";proposal=" + (targetedReplans + 1)
                        + ";maximum_proposals=9");
            }
            return result;
        }

        /**
         * Fine path: the receipt comes from the catalog's witness when it has one, and otherwise
         * from the routing grid's unary preflight. Either way it must describe exactly this zone,
         * ordinal, hash and anchor.
         */
        private PlacementAttempt evaluateFineExactPlacement(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                UsableCell candidate) {
            int ordinal = template.identity().ordinal();
            sealAttempts++;
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult receipt =
                    catalog.fineWitnessUnaryReceipt(
                            ordinal, template, candidate.point());
            if (receipt == null) {
                // Without a witness, the routing grid must provide unary preflight authority; its
                // absence is a state error, not a placement rejection.
                if (!(routingGrid instanceof PrimitiveRoutingComponentAuthority
                        primitive)
                        || !primitive
                                .hasExactLocalPlacementUnaryPreflightAuthority()) {
                    throw new IllegalStateException(
                            "C3 fine placement lost exact unary authority");
                }
                receipt = Objects.requireNonNull(primitive
                                .exactLocalPlacementUnaryPreflight(input.zone(),
                                        ordinal,
                                        template.evidence(),
                                        template.envelope(),
                                        template.gateway(),
                                        candidate.point()),
                        "C3 fine exact unary receipt");
            }
            // A receipt for another placement is a state error rather than a rejection, so it
            // cannot be cached as an ordinary failure.
            if (!receipt.matches(input.zone(), ordinal,
                    template.evidence().templateHash(), candidate.point())) {
                throw new IllegalStateException(
                        "C3 fine exact unary receipt differs from its placement");
            }
            PlacementAttempt result;
            if (!receipt.accepted()) {
                // A rejected receipt may only carry stages the ordinary path can produce before
                // the fleet-trader check; any other stage, including NONE and FLEET_TRADER,
                // throws.
                switch (receipt.failureStage()) {
                    case EXACT_LOCATION -> exactLocationRejects++;
                    case SURFACE_PREFLIGHT, FINAL_ENVELOPE -> nativeEnvelopeRejects++;
                    case GATEWAY, WORLD_COORDINATE -> gatewayRejects++;
                    default -> throw new IllegalStateException(
                            "invalid rejected C3 fine unary stage: "
                                    + receipt.failureStage());
                }
                result = PlacementAttempt.rejected(receipt.failureStage(),
                        receipt.failureReason(), receipt.failure());
            } else if (receipt.routingAuthorityRevision()
                            != routingGrid.routingAuthorityRevision()
                    && !receipt.gatewayStillAuthorized(routingGrid)) {
                gatewayRejects++;
                result = PlacementAttempt.rejected(ExactPlacementFailureStage.GATEWAY,
                        ExactPlacementFailureReason.GATEWAY_OUTWARD_PORT_NOT_ROUTABLE,
                        "C3_GATEWAY_OUTWARD_PORT_NOT_ROUTABLE:ordinal=" + ordinal);
            } else {
                C3LocalPlaceTemplatePlanner.TemplateIdentity identity = template.identity();
                if (identity.traderRole() != RegionalSettlementPlan.TraderRole.NONE
                        && !separatedFromEarlierFleetTraders(template,
                                candidate.point())) {
                    exactLocationRejects++;
                    result = PlacementAttempt.rejected(
                            ExactPlacementFailureStage.FLEET_TRADER,
                            ExactPlacementFailureReason.FLEET_TRADER_ENVELOPE_GAP,
                            "C3_FLEET_TRADER_ENVELOPE_GAP:ordinal=" + ordinal);
                } else {
                    RegionalRouteAnchor routeAnchor = new RegionalRouteAnchor(
                            receipt.gatewayPoint(),
                            receipt.gatewaySample().surfaceY());
                    RegionalSettlementPlan.Location location =
                            new RegionalSettlementPlan.Location(identity.locationId(),
                                    candidate.point(),
                                    receipt.anchorSample().surfaceY(),
                                    identity.role().envelopeRadiusBlocks(),
                                    candidate.inlandClearanceBlocks(),
                                    identity.role(), identity.traderRole(), identity.plotCount(),
                                    template.evidence(), template.gateway(), routeAnchor,
                                    template.envelope(), receipt.certificate());
                    acceptedSeals++;
                    result = PlacementAttempt.accepted(new C3Placement(template, location));
                }
            }
            if (result.placement() == null) {
                result = result.withFailureContext(result.failure()
                        + ";zone=" + input.zone().serializedName()
                        + ";anchor=" + candidate.point().x()
                        + "," + candidate.point().z()
                        + ";template_hash=" + template.evidence().templateHash()
                        + ";proposal=" + (targetedReplans + 1)
                        + ";maximum_proposals=9");
            }
            return result;
        }

        private boolean exactLocalEnvelopeSurfacePreflightClear(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                RegionalSettlementPlan.Point anchor) {
            return gridBuild.exactLocalEnvelopeSurfacePreflight(
                    template.envelope(), anchor).clear();
        }

        /**
         * This method refuses any authority other than the catalog's and any index the authority
         * does not support for this ordinal. A route-rejected anchor returns empty without
         * touching lastFailure or the cache.
         */
        private Optional<C3Placement> placeForCombinationSearch(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                int candidateIndex) {
            int ordinal = template.identity().ordinal();
            if (authority != catalog.fineCandidateAuthority()
                    || catalog.template(ordinal) != template
                    || !authority.supports(ordinal, candidateIndex)) {
                throw new IllegalArgumentException(
                        "C3 fine placement escaped its ordinal authority");
            }
            int x = authority.x(candidateIndex);
            int z = authority.z(candidateIndex);
            if (fineRouteRejected(template, x, z)) {
                return Optional.empty();
            }
            // The key depends on ordinal and candidate index only. The index fixes the anchor, and
            // the reference check above fixes the template.
            long cacheKey = finePlacementCacheKey(ordinal, candidateIndex);
            FinePlacementCache bounded = Objects.requireNonNull(
                    fineCache, "C3 fine placement cache");
            PlacementAttempt cached = bounded.get(cacheKey);
            if (cached != null) {
                PlacementAttempt cachedValue = cached;
                long currentRevision = routingGrid.routingAuthorityRevision();
                RoutingAuthorityCacheDecision cacheDecision =
                        routingAuthorityCacheDecision(
                                cachedValue.placement() != null,
                                bounded.routingAuthorityRevision(cacheKey),
                                currentRevision,
                                () -> gatewayStillAuthorized(
                                        cachedValue.placement().location()));
                if (cacheDecision == RoutingAuthorityCacheDecision.REJECT) {
                    gatewayRejects++;
                    cached = gatewayAuthorityRejection(template,
                            new RegionalSettlementPlan.Point(x, z));
                    bounded.put(cacheKey, cached, currentRevision);
                    lastFailure = cached.failure();
                    return Optional.empty();
                }
                if (cacheDecision == RoutingAuthorityCacheDecision.RESTAMP) {
                    bounded.restamp(cacheKey, currentRevision);
                }
                cacheHits++;
                lastFailure = cached.failure();
                return Optional.ofNullable(cached.placement());
            }
            // Only fresh evaluations advance this count, with 32768 passed as the limit; cache
            // hits do not.
            fineExactEvaluations = nextFineExactEvaluation(
                    fineExactEvaluations,
                    32768L);
            // Fine candidates carry zero clearance and zero score, so accepted fine Locations
            // record zero inland clearance.
            PlacementAttempt result = evaluateExactPlacement(template,
                    new UsableCell(new RegionalSettlementPlan.Point(x, z),
                            authority.surfaceY(candidateIndex), 0, 0));
            bounded.put(cacheKey, result, routingGrid.routingAuthorityRevision());
            lastFailure = result.failure();
            return Optional.ofNullable(result.placement());
        }

        private boolean gatewayStillAuthorized(
                RegionalSettlementPlan.Location location) {
            return DynamicRegionalPlanner.gatewayStillAuthorized(
                    routingGrid, Objects.requireNonNull(location,
                            "cached placement location"));
        }

        /**
         * The message is repeated inside the context because this rejection is new and has no
         * earlier failure text to extend.
         */
        private PlacementAttempt gatewayAuthorityRejection(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                RegionalSettlementPlan.Point anchor) {
            int ordinal = template.identity().ordinal();
            return PlacementAttempt.rejected(
                    ExactPlacementFailureStage.GATEWAY,
                    ExactPlacementFailureReason.GATEWAY_OUTWARD_PORT_NOT_ROUTABLE,
                    "C3_GATEWAY_OUTWARD_PORT_NOT_ROUTABLE:ordinal=" + ordinal)
                    .withFailureContext(
                            "C3_GATEWAY_OUTWARD_PORT_NOT_ROUTABLE:ordinal=" + ordinal
                            + ";zone=" + input.zone().serializedName()
                            + ";anchor=" + anchor.x() + "," + anchor.z()
                            + ";template_hash="
                            + template.evidence().templateHash()
                            + ";proposal=" + (targetedReplans + 1)
                            + ";maximum_proposals=9");
        }

        /**
         * The key is (ordinal << 32 | unsigned index) + 1. For example, ordinal 2 and index 5 give
         * 8589934597 + 1 = 8589934598, and ordinal 0 with index 0 gives 1, not 0. addExact throws
         * only for ordinal Integer.MAX_VALUE with index -1.
         */
        private static long finePlacementCacheKey(int ordinal, int candidateIndex) {
            return Math.addExact(
                    ((long) ordinal << 32)
                            | (candidateIndex & 0xffffffffL),
                    1L);
        }

        private String lastFailure() {
            return lastFailure;
        }

        private FineNonTraderWorkBudget fineNonTraderWorkBudget() {
            return Objects.requireNonNull(fineNonTraderWorkBudget,
                    "C3 fine nontrader ranking escaped its fine placement context");
        }

        /**
         * The search is created on first use and kept. Later calls must ask for the same target
         * band, and their cells and area arguments are ignored.
         */
        private FineCspProductionSearch fineCspSearch(
                List<UsableCell> coverageCells,
                long usableArea,
                int minimumTargetCount,
                int maximumTargetCount) {
            if (catalog.fineCandidateAuthority() == null) {
                throw new IllegalStateException(
                        "fine CSP escaped into ordinary placement authority");
            }
            if (fineCspSearch == null) {
                fineCspSearch = new FineCspProductionSearch(
                        input, coverageCells, usableArea, catalog, this,
                        minimumTargetCount, maximumTargetCount);
            } else if (!fineCspSearch.matchesBand(
                    minimumTargetCount, maximumTargetCount)) {
                throw new IllegalStateException(
                        "one fine placement context cannot change its CSP target band");
            }
            return fineCspSearch;
        }

        /**
         * Freezing is only valid in fine mode after fineCspSearch has been created by an earlier
         * search.
         */
        private void freezeFineAcceptedTarget(int targetCount) {
            if (catalog.fineCandidateAuthority() == null || fineCspSearch == null) {
                throw new IllegalStateException(
                        "C3 fine target freeze escaped its successful placement search");
            }
            fineCspSearch.freezeAcceptedTarget(targetCount);
        }

        private FineRowStreamWorkspace fineNonTraderWorkspace() {
            return Objects.requireNonNull(fineNonTraderWorkspace,
                    "C3 fine nontrader workspace escaped its fine placement context");
        }
    }
}
