package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class C3LocalPlaceCatalog {
    /**
     * The gaps are tried in this order within each direction. Order only matters for which
     * combination claims a shared anchor first.
     */
    private static final int[] PRIMARY_TRADER_OUTPOST_GAP_SCHEDULE = {64, 72, 80, 50, 56, 88, 96, 100};
    private static final int[] PRIMARY_TRADER_OUTPOST_LATERAL_SCHEDULE = {0, -16, 16};

    private final long worldSeed;
    private final MacroZone zone;

    /**
     * Tries every direction, gap and lateral offset around the city. Each valid anchor adds one
     * entry per ranked gateway, and the entries come back sorted for lazy paging.
     */
    private static PrimaryOutpostDomain primaryOutpostDomain(
            long worldSeed, MacroZone zone, RegionalGridRoutePlanner.RoutingGridView routingGrid,
            PrimaryRoadRouteMemo primaryRoadRouteMemo, int cityCandidateId,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate cityTemplate, RegionalSettlementPlan.Point cityAnchor,
            int outpostVariant, C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate outpostTemplate,
            CoarseStencil outpostStencil) {
        var entries = new ArrayList<PrimaryOutpostDomainEntry>();
        var visited = new HashSet<RegionalSettlementPlan.Point>();
        var cityBounds = primaryTranslatedBounds(cityTemplate.builtBounds(), cityAnchor);
        for (var direction : WorldBlueprintV3.Direction.values()) {
            for (int gap : PRIMARY_TRADER_OUTPOST_GAP_SCHEDULE) {
                for (int lateral : PRIMARY_TRADER_OUTPOST_LATERAL_SCHEDULE) {
                    var anchor = primaryScheduledOutpostAnchor(
                            cityBounds, outpostTemplate.builtBounds(), direction, gap, lateral,
                            routingGrid.gridStepBlocks());
                    // Snapping to the routing grid can map different gap and lateral pairs to the
                    // same anchor. The set is shared across directions, so an anchor reached from
                    // two directions keeps only the first direction in enum order.
                    if (!visited.add(anchor)) {
                        continue;
                    }
                    var outpostBounds = primaryTranslatedBounds(outpostTemplate.builtBounds(), anchor);
                    // The distance checks run on the grid-aligned anchor, not the raw one, because
                    // alignment can shift the scheduled gap. A candidate also needs its bounds gap
                    // to equal the horizontal bounds distance, and a stencil fit with no
                    // exclusions.
                    if (!C3PrimaryTraderGatewayPlanner.legalBoundsDistance(cityBounds, outpostBounds)
                            || cityBounds.gap(outpostBounds)
                                    != C3PrimaryTraderGatewayPlanner.horizontalBoundsDistance(
                                            cityBounds, outpostBounds)
                            || !supports(anchor, outpostStencil, Set.of(), routingGrid)) {
                        continue;
                    }
                    int outpostCandidateId = primaryOutpostStableCandidateId(outpostVariant, anchor);
                    var proposal = primaryOutpostProposal(
                            worldSeed, zone, routingGrid, primaryRoadRouteMemo, cityCandidateId,
                            cityTemplate, cityAnchor, outpostCandidateId, outpostTemplate, anchor,
                            direction, null);
                    if (proposal == null) {
                        continue;
                    }
                    for (var gateway : C3PrimaryTraderGatewayPlanner.rankedCandidates(
                            worldSeed, proposal.proposal())) {
                        entries.add(new PrimaryOutpostDomainEntry(
                                anchor, primaryOutpostSingletonProposal(proposal, gateway),
                                C3PrimaryTraderGatewayPlanner.preferredBoundsDistance(cityBounds, outpostBounds),
                                primaryOutpostDomainTie(
                                        worldSeed, outpostTemplate, anchor, gateway.candidateId())));
                        // The limit matches the 256-entry page that PrimaryOutpostDomain enforces.
                        // Exceeding it aborts with a planning-unknown result instead of truncating
                        // the list.
                        if (entries.size() > 256) {
                            throw new LazyC3CandidateSearch.PlanningUnknownException(
                                    "LAZY_C3_PLANNING_UNKNOWN:reason=primary-outpost-domain-overflow");
                        }
                    }
                }
            }
        }
        // Total order: CITY_EDGE tier first, then preferred entries, then the unsigned stable tie,
        // then anchor x and z. The result does not depend on the order of the loops above.
        entries.sort((left, right) -> {
            int compared = Integer.compare(left.tierRank(worldSeed), right.tierRank(worldSeed));
            if (compared != 0) {
                return compared;
            }
            compared = Boolean.compare(right.preferred(), left.preferred());
            if (compared != 0) {
                return compared;
            }
            compared = Long.compareUnsigned(left.stableTie(), right.stableTie());
            if (compared != 0) {
                return compared;
            }
            compared = Integer.compare(left.anchor().x(), right.anchor().x());
            return compared != 0 ? compared : Integer.compare(left.anchor().z(), right.anchor().z());
        });
        return new PrimaryOutpostDomain(entries);
    }

    private static RegionalSettlementPlan.Point primaryScheduledOutpostAnchor(
            WorldBlueprintV3.Bounds cityBounds, WorldBlueprintV3.Bounds relativeOutpostBounds,
            WorldBlueprintV3.Direction direction, int gap, int lateral, int routingStep) {
        if (routingStep <= 0) {
            throw new IllegalArgumentException("primary outpost routing step must be positive");
        }
        // The sum is done in long so min plus max cannot overflow int. Division truncates toward
        // zero, e.g. min -3 and max 0 give center -1.
        int cityCenterX = Math.toIntExact(
                ((long) cityBounds.minX() + cityBounds.maxX()) / 2L);
        int cityCenterZ = Math.toIntExact(
                ((long) cityBounds.minZ() + cityBounds.maxZ()) / 2L);
        int outpostCenterX = Math.toIntExact(
                ((long) relativeOutpostBounds.minX() + relativeOutpostBounds.maxX()) / 2L);
        int outpostCenterZ = Math.toIntExact(
                ((long) relativeOutpostBounds.minZ() + relativeOutpostBounds.maxZ()) / 2L);
        // The anchor translates relative outpost bounds into world space. For NORTH, city minZ
        // 100, gap 64 and outpost maxZ 20 give anchor z 16, so the outpost's world maxZ is 36,
        // which is 64 blocks north of the city. Lateral shifts along the city edge.
        var raw = switch (direction) {
            case NORTH -> new RegionalSettlementPlan.Point(
                    Math.addExact(Math.subtractExact(cityCenterX, outpostCenterX), lateral),
                    Math.subtractExact(
                            Math.subtractExact(cityBounds.minZ(), gap),
                            relativeOutpostBounds.maxZ()));
            case EAST -> new RegionalSettlementPlan.Point(
                    Math.subtractExact(Math.addExact(cityBounds.maxX(), gap), relativeOutpostBounds.minX()),
                    Math.addExact(Math.subtractExact(cityCenterZ, outpostCenterZ), lateral));
            case SOUTH -> new RegionalSettlementPlan.Point(
                    Math.addExact(Math.subtractExact(cityCenterX, outpostCenterX), lateral),
                    Math.subtractExact(Math.addExact(cityBounds.maxZ(), gap), relativeOutpostBounds.minZ()));
            case WEST -> new RegionalSettlementPlan.Point(
                    Math.subtractExact(
                            Math.subtractExact(cityBounds.minX(), gap), relativeOutpostBounds.maxX()),
                    Math.addExact(Math.subtractExact(cityCenterZ, outpostCenterZ), lateral));
        };
        return new RegionalSettlementPlan.Point(
                primaryNearestAligned(raw.x(), routingStep), primaryNearestAligned(raw.z(), routingStep));
    }

    private static int primaryOutpostStableCandidateId(
            int outpostVariant, RegionalSettlementPlan.Point anchor) {
        // The variant sits in the high bits and x in bits 32 to 63, combined by XOR, with z
        // unsigned in the low 32 bits. Masking after the int cast keeps the id non-negative, which
        // V8PrimaryOutpostDescriptor requires.
        long mixed = CityWorldV3Math.mix64(
                ((long) outpostVariant << 48)
                        ^ ((long) anchor.x() << 32)
                        ^ Integer.toUnsignedLong(anchor.z()));
        return (int) mixed & Integer.MAX_VALUE;
    }

    /**
     * The gateway id hash is mixed in so that entries for the same anchor and template still get
     * distinct tie values.
     */
    private static long primaryOutpostDomainTie(
            long worldSeed, C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor, String gatewayCandidateId) {
        return CityWorldV3Math.mix64(
                worldSeed
                        ^ Long.rotateLeft(Integer.toUnsignedLong(anchor.x()), 17)
                        ^ Long.rotateLeft(Integer.toUnsignedLong(anchor.z()), 41)
                        ^ ((long) template.identity().layoutVariantOrdinal() << 7)
                        ^ Integer.toUnsignedLong(Objects.requireNonNull(
                                gatewayCandidateId, "primary outpost gateway candidate id").hashCode()));
    }

    private record PrimaryOutpostDomain(List<PrimaryOutpostDomainEntry> entries) {
        private PrimaryOutpostDomain {
            // The list is copied so the sorted order stays fixed after construction.
            entries = List.copyOf(Objects.requireNonNull(entries, "primary outpost proposal domain"));
            if (entries.size() > 256) {
                throw new IllegalArgumentException("primary outpost proposal domain exceeds one lazy page");
            }
        }

        private PrimaryOutpostDomainEntry entry(int child) {
            // An out-of-range child index gives null instead of throwing.
            return child >= 0 && child < entries.size() ? entries.get(child) : null;
        }
    }

    private record PrimaryOutpostDomainEntry(
            RegionalSettlementPlan.Point anchor, PrimaryOutpostProposal proposal, boolean preferred,
            long stableTie) {
        private PrimaryOutpostDomainEntry {
            Objects.requireNonNull(anchor, "primary outpost proposal anchor");
            Objects.requireNonNull(proposal, "primary outpost proposal");
        }

        /**
         * This recomputes the ranked gateways on every call, including every comparison during
         * sorting. Rank 0 (CITY_EDGE) sorts ahead of every other tier.
         */
        private int tierRank(long worldSeed) {
            var first = C3PrimaryTraderGatewayPlanner.rankedCandidates(worldSeed, proposal.proposal()).getFirst();
            return proposal.geometry(first).selectionTier()
                            == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE ? 0 : 1;
        }
    }

    private record V8PrimaryOutpostCandidate(
            int variantOrdinal, int childIndex, C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            PrimaryOutpostDomainEntry entry) {
        private V8PrimaryOutpostCandidate {
            Objects.requireNonNull(template, "v8 primary outpost template");
            Objects.requireNonNull(entry, "v8 primary outpost domain entry");
            // childIndex must fit in the same 256-entry page as PrimaryOutpostDomain.
            if (variantOrdinal < 0
                    || childIndex < 0
                    || childIndex >= 256) {
                throw new IllegalArgumentException("v8 primary outpost candidate identity is invalid");
            }
        }
    }

    private record V8PrimaryOutpostDescriptor(
            int variantOrdinal, int outpostCandidateId, C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor, WorldBlueprintV3.Direction roadsideDirection,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier, boolean preferred, long stableTie) {
        private V8PrimaryOutpostDescriptor {
            Objects.requireNonNull(template, "v8 primary outpost descriptor template");
            Objects.requireNonNull(anchor, "v8 primary outpost descriptor anchor");
            Objects.requireNonNull(roadsideDirection, "v8 primary outpost descriptor direction");
            Objects.requireNonNull(tier, "v8 primary outpost descriptor tier");
            if (variantOrdinal < 0 || outpostCandidateId < 0) {
                throw new IllegalArgumentException("v8 primary outpost descriptor identity is invalid");
            }
        }
    }

    private static final class V8PrimaryOutpostCursor {
        private final long worldSeed;
        private final MacroZone zone;
        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final PrimaryRoadRouteStage primaryRoadRouteStage;
        private final int cityCandidateId;
        private final C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate cityTemplate;
        private final RegionalSettlementPlan.Point cityAnchor;
        private final List<V8PrimaryOutpostDescriptor> descriptors;
        private final int[] nextSuccessfulChildByVariant;
        private final ArrayList<V8PrimaryOutpostCandidate> materialized = new ArrayList<>();
        private int nextDescriptor;
        private boolean exhausted;

        private V8PrimaryOutpostCursor(
                long worldSeed, MacroZone zone, RegionalGridRoutePlanner.RoutingGridView routingGrid,
                PrimaryRoadRouteStage primaryRoadRouteStage, int cityCandidateId,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate cityTemplate, RegionalSettlementPlan.Point cityAnchor,
                List<V8PrimaryOutpostDescriptor> descriptors, int variantCount) {
            this.worldSeed = worldSeed;
            this.zone = Objects.requireNonNull(zone, "v8 primary outpost cursor zone");
            this.routingGrid = Objects.requireNonNull(routingGrid, "v8 primary outpost cursor routing grid");
            this.primaryRoadRouteStage = Objects.requireNonNull(
                    primaryRoadRouteStage, "v8 primary outpost cursor route stage");
            this.cityCandidateId = cityCandidateId;
            this.cityTemplate = Objects.requireNonNull(cityTemplate, "v8 primary outpost cursor city template");
            this.cityAnchor = Objects.requireNonNull(cityAnchor, "v8 primary outpost cursor city anchor");
            this.descriptors = List.copyOf(
                    Objects.requireNonNull(descriptors, "v8 primary outpost cursor descriptors"));
            // At least one variant is required, because child counters are indexed by variant
            // ordinal. The descriptor list is capped at 192.
            if (variantCount < 1 || this.descriptors.size() > 192) {
                throw new IllegalArgumentException("v8 primary outpost cursor descriptor authority is invalid");
            }
            nextSuccessfulChildByVariant = new int[variantCount];
        }

        /**
         * Descriptors are consumed strictly in list order and are never revisited. Rejected
         * descriptors use no child index, so each variant's child indexes run densely from 0 over
         * successes only.
         */
        private V8PrimaryOutpostCandidate nextOrNull() {
            while (nextDescriptor < descriptors.size()) {
                var descriptor = descriptors.get(nextDescriptor++);
                var proposal = primaryOutpostProposal(
                        worldSeed, zone, routingGrid, primaryRoadRouteStage, cityCandidateId,
                        cityTemplate, cityAnchor, descriptor.outpostCandidateId(),
                        descriptor.template(), descriptor.anchor(), descriptor.roadsideDirection(),
                        descriptor.tier());
                if (proposal == null) {
                    continue;
                }
                List<C3PrimaryTraderGatewayPlanner.GatewayCandidate> gateways =
                        C3PrimaryTraderGatewayPlanner.rankedCandidates(worldSeed, proposal.proposal());
                // A descriptor must reproduce exactly one gateway. Zero or several means the
                // routing state no longer matches the one the descriptor was built from.
                if (gateways.size() != 1) {
                    throw new IllegalStateException("v8 primary outpost descriptor lost its singleton route");
                }
                int child = nextSuccessfulChildByVariant[descriptor.variantOrdinal()];
                // This hits the same 256-per-variant limit as the eager domain and reports it the
                // same way.
                if (child >= 256) {
                    throw new LazyC3CandidateSearch.PlanningUnknownException(
                            "LAZY_C3_PLANNING_UNKNOWN:reason=primary-outpost-domain-overflow");
                }
                nextSuccessfulChildByVariant[descriptor.variantOrdinal()] = Math.incrementExact(child);
                var gateway = gateways.getFirst();
                var entry = new PrimaryOutpostDomainEntry(
                        descriptor.anchor(),
                        primaryOutpostSingletonProposal(proposal, gateway),
                        descriptor.preferred(),
                        descriptor.stableTie());
                var candidate = new V8PrimaryOutpostCandidate(
                        descriptor.variantOrdinal(), child, descriptor.template(), entry);
                materialized.add(candidate);
                return candidate;
            }
            // The flag is set only after every descriptor has been tried. completedCandidates
            // depends on it so it never returns a partial list.
            exhausted = true;
            return null;
        }

        private boolean exhausted() {
            return exhausted;
        }

        private List<V8PrimaryOutpostCandidate> completedCandidates() {
            // Calling this before the cursor is exhausted is a state error, because later
            // descriptors could still add candidates.
            if (!exhausted) {
                throw new IllegalStateException("v8 primary outpost cursor is not exhausted");
            }
            return List.copyOf(materialized);
        }
    }

    private record V8PrimaryOutpostCandidateCache(
            long routingRevision, List<V8PrimaryOutpostCandidate> candidates) {
        private V8PrimaryOutpostCandidateCache {
            // The list is copied so a cached revision's candidates cannot change afterwards.
            candidates = List.copyOf(
                    Objects.requireNonNull(candidates, "v8 primary outpost cached candidates"));
        }
    }

    private record PrimaryRoadRouteKey(
            long routingRevision, int gridStep, WorldBlueprintV3.EntranceSpec cityGateway,
            WorldBlueprintV3.EntranceSpec outpostEntrance, WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier) {
        private PrimaryRoadRouteKey {
            Objects.requireNonNull(cityGateway, "primary road-route memo city gateway");
            Objects.requireNonNull(outpostEntrance, "primary road-route memo outpost entrance");
            Objects.requireNonNull(tier, "primary road-route memo gateway tier");
        }
    }

    @FunctionalInterface
    private interface PrimaryRoadRouteLookup {
        RegionalGridRoutePlanner.Route route(
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                WorldBlueprintV3.EntranceSpec cityGateway, WorldBlueprintV3.EntranceSpec outpostEntrance,
                WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier);
    }

    // Memoizes routes (including misses) per routing revision until the payload byte budget would be exceeded.
    private static final class PrimaryRoadRouteMemo implements PrimaryRoadRouteLookup {
        private final HashMap<PrimaryRoadRouteKey, Optional<RegionalGridRoutePlanner.Route>> routes = new HashMap<>();
        private final RegionalGridRoutePlanner.GraphObservationWorkspace graphObservations;
        private long payloadBytes;
        private boolean admissionOpen = true;

        private PrimaryRoadRouteMemo(RegionalGridRoutePlanner.RoutingGridView routingGrid) {
            Objects.requireNonNull(routingGrid, "primary road-route memo routing grid");
            // The observation workspace exists only for revision-stable undirected grids. For any
            // other grid view, null is passed to the route search.
            graphObservations =
                    routingGrid instanceof RegionalGridRoutePlanner.RevisionStableUndirectedRoutingGridView stable
                            ? RegionalGridRoutePlanner.observations(stable, 8_388_608L, 8_388_608L)
                            : null;
        }

        @Override
        public RegionalGridRoutePlanner.Route route(
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                WorldBlueprintV3.EntranceSpec cityGateway, WorldBlueprintV3.EntranceSpec outpostEntrance,
                WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier) {
            long routingRevision = routingGrid.routingAuthorityRevision();
            var key = new PrimaryRoadRouteKey(
                    routingRevision, routingGrid.gridStepBlocks(), cityGateway, outpostEntrance, tier);
            // get returns null when nothing is cached. Optional.empty is a memoized miss and is
            // returned as null without routing again.
            var cached = routes.get(key);
            if (cached != null) {
                return cached.orElse(null);
            }
            var computed = primaryRoadRoute(routingGrid, cityGateway, outpostEntrance, tier, graphObservations);
            // The revision is read again after computing. The result is stored under the key built
            // from the starting revision, so a change in between must not leave a route filed
            // under a stale revision.
            requireUnchangedV8RoutingAuthority(routingRevision, routingGrid.routingAuthorityRevision());
            var memoized = Optional.ofNullable(computed);
            // Once one insertion would push the payload past 8_388_608 bytes (8 MiB), admission
            // closes for good. Later routes are computed but never stored, even small ones that
            // would fit. Entries already stored are still served.
            if (admissionOpen) {
                long weight = primaryRoadRouteMemoPayloadBytes(computed);
                long nextPayloadBytes = Math.addExact(payloadBytes, weight);
                if (nextPayloadBytes <= 8_388_608L) {
                    routes.put(key, memoized);
                    payloadBytes = nextPayloadBytes;
                } else {
                    admissionOpen = false;
                }
            }
            return memoized.orElse(null);
        }
    }
}
