package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.asset.FrozenLegacyCityAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class C3LocalPlaceCatalog {
    private final long worldSeed;
    private final MacroZone zone;
    private final String assetCatalogHash;
    private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates;
    private final List<RegionalSettlementPlan.Point> coarseAnchors;
    private final Set<RegionalSettlementPlan.Point> coarseUsablePoints;
    private final FineCandidateAuthority fineCandidateAuthority;

    private final boolean exactSurfacePreflight;

    private final DynamicRegionalPlanner.ZoneGrid sourceGrid;

    private record LazyFineDomain(long[] pointKeys, int[] surfaceYs, int[] ownerIndexes) {
        private LazyFineDomain {
            // The arrays are cloned so later changes by the caller cannot reach the domain. The
            // three arrays run in parallel by index and must be non-empty.
            pointKeys = pointKeys.clone();
            surfaceYs = surfaceYs.clone();
            ownerIndexes = ownerIndexes.clone();
            if (pointKeys.length == 0
                    || pointKeys.length != surfaceYs.length
                    || pointKeys.length != ownerIndexes.length) {
                throw new IllegalArgumentException("invalid C3 lazy compact domain");
            }
        }
    }

    private record FineBroadResult(
            List<BroadPlacement> selected,
            FineCandidateAuthority authority,
            List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> unaryReceipts) {
        FineBroadResult {
            selected = List.copyOf(selected);
            Objects.requireNonNull(authority, "C3 fine candidate authority");
            unaryReceipts = List.copyOf(unaryReceipts);
            // Exactly seven receipts are required and every one must be accepted. A single
            // rejected receipt invalidates the result.
            if (unaryReceipts.size() != 7 || unaryReceipts.stream().anyMatch(receipt -> !receipt.accepted())) {
                throw new IllegalArgumentException(
                        "C3 fine broad result lacks its exact unary witnesses");
            }
        }
    }

    private record FineRefinementAttempt(
            FineBroadResult result,
            FineFailureEvidence failure) {
        private FineRefinementAttempt {
            // Exactly one of result and failure must be set. Both null or both present throws.
            if ((result == null) == (failure == null)) {
                throw new IllegalArgumentException("invalid C3 fine refinement attempt");
            }
        }
    }

    record BroadPlacement(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor) {
    }

    private static long lazyReachabilityCutModeledBytes(int pointCount) {
        if (pointCount <= 0) {
            throw new IllegalArgumentException(
                    "C3 lazy reachability cut needs a positive point count");
        }
        int capacity = 4;
        // Capacity doubles from 4 until it is at least twice the point count. For example, 3
        // points give capacity 8 and 256 + 8 * 24 + 16 = 464 bytes. Capacity never passes 1 << 30,
        // so the int cannot overflow. Any count that would need more returns Long.MAX_VALUE.
        while (pointCount > capacity / 2) {
            if (capacity > (1 << 29)) {
                return Long.MAX_VALUE;
            }
            capacity *= 2;
        }
        return Math.addExact(
                256L,
                Math.addExact(capacity * 24L, 16L));
    }

    /**
     * Order-sensitive: swapping the two arrays changes the hash in general. The complement flag is
     * mixed in last.
     */
    private static int lazyReachabilityCutHash(long[] first, long[] second, boolean complement) {
        int result = Arrays.hashCode(first);
        result = 31 * result + Arrays.hashCode(second);
        return 31 * result + Boolean.hashCode(complement);
    }

    private static boolean isTrader(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template) {
        // Any role other than NONE counts as a trader.
        return template.identity().traderRole() != RegionalSettlementPlan.TraderRole.NONE;
    }

    private static RegionalSettlementPlan.Point gatewayPoint(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor) {
        // addExact throws on int overflow instead of wrapping the gateway coordinate.
        return new RegionalSettlementPlan.Point(
                Math.addExact(anchor.x(), template.gateway().relativePoint().x()),
                Math.addExact(anchor.z(), template.gateway().relativePoint().z()));
    }

    private static RegionalSettlementPlan.Point outwardPort(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point anchor) {
        RegionalSettlementPlan.Point gateway = gatewayPoint(template, anchor);
        LocalPlaceGateway.Outward outward = template.gateway().outward();
        // The port lies 16 blocks per outward step beyond the gateway. For example, gateway (100,
        // 200) with step (1, 0) gives (116, 200).
        return new RegionalSettlementPlan.Point(
                Math.addExact(gateway.x(), Math.multiplyExact(outward.stepX(), 16)),
                Math.addExact(gateway.z(), Math.multiplyExact(outward.stepZ(), 16)));
    }

    private static long squaredDistance(RegionalSettlementPlan.Point first, RegionalSettlementPlan.Point second) {
        // Differences are taken in long so int coordinates cannot wrap. multiplyExact still throws
        // for differences near 2^32, whose square exceeds the long range.
        long dx = Math.subtractExact((long) first.x(), (long) second.x());
        long dz = Math.subtractExact((long) first.z(), (long) second.z());
        return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
    }

    /**
     * Returns the ceiling of the square root, and 0 for 0. For example, 50 gives 8 and 49 gives 7.
     * A result above Integer.MAX_VALUE throws ArithmeticException.
     */
    private static int persistentLazyCeilDistance(long squaredDistance) {
        if (squaredDistance < 0L) {
            throw new IllegalArgumentException("negative C3 persistent lazy squared distance");
        }
        long floor = (long) Math.sqrt(squaredDistance);
        while (Math.multiplyExact(floor, floor) > squaredDistance) {
            floor--;
        }
        // Correct rounding error of the floating-point square root; the upward
        // correction stops at 5656.
        while (floor < 5656L && Math.multiplyExact(floor + 1L, floor + 1L) <= squaredDistance) {
            floor++;
        }
        return Math.toIntExact(Math.multiplyExact(floor, floor) == squaredDistance
                ? floor
                : floor + 1L);
    }

    static C3LocalPlaceCatalog refineAfterOrdinaryExactExhaustion(
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets,
            C3LocalPlaceCatalog ordinaryCatalog) {
        Objects.requireNonNull(grid, "C3 fine replacement source grid");
        Objects.requireNonNull(routingGrid, "C3 fine replacement routing grid");
        Objects.requireNonNull(assets, "C3 fine replacement assets");
        Objects.requireNonNull(ordinaryCatalog, "ordinary C3 local-place catalog");
        if (!(routingGrid instanceof PrimitiveRoutingComponentAuthority primitiveAuthority)) {
            throw new IllegalArgumentException("C3 fine replacement requires primitive routing component authority");
        }
        // Both refinement entry points require a 256-block source grid and a 16-block routing
        // grid. The ordinary catalog must come from this same seed, zone and grid.
        if (worldSeed != grid.worldSeed()
                || worldSeed != ordinaryCatalog.worldSeed
                || grid.zone() != ordinaryCatalog.zone
                || grid.gridStepBlocks() != 256
                || routingGrid.gridStepBlocks() != 16
                || ordinaryCatalog.sourceGrid == null
                || !ordinaryCatalog.sourceGrid.equals(grid)) {
            throw new IllegalArgumentException("C3 fine replacement source differs from its ordinary catalog");
        }
        // The ordinary catalog must not already carry fine authority and must have coarse anchors
        // and usable points.
        if (ordinaryCatalog.fineCandidateAuthority != null
                || ordinaryCatalog.coarseAnchors.isEmpty()
                || ordinaryCatalog.coarseUsablePoints.isEmpty()) {
            throw new IllegalArgumentException("C3 fine replacement requires an ordinary production catalog");
        }
        if (!ordinaryCatalog.exactSurfacePreflight
                || !primitiveAuthority.hasExactLocalEnvelopeSurfacePreflightAuthority()
                || !primitiveAuthority.hasExactLocalPlacementUnaryPreflightAuthority()) {
            throw new IllegalArgumentException(
                    "C3 fine replacement requires exact local-placement unary authority");
        }
        // The outer finally releases the certified site-component workspace on every exit,
        // including the validation and refinement failures below.
        try {
            try {
                assets = FrozenLegacyCityAssetCatalog.adaptLegacyC3(assets);
            } catch (IllegalStateException drift) {
                throw new IllegalArgumentException(
                        "C3 fine replacement assets differ from the ordinary catalog", drift);
            }
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants =
                    new ArrayList<>(15);
            ArrayList<List<CoarseStencil>> scheduledStencils = new ArrayList<>(15);
            // No authored variants are loaded at the start. Each ordinal begins with only its
            // primary template.
            boolean[] authoredVariantsLoaded = new boolean[15];
            for (int ordinal = 0; ordinal < 15; ordinal++) {
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate primary = C3LocalPlaceTemplatePlanner.plan(
                        worldSeed,
                        grid.zone(),
                        ordinal,
                        C3RegionalRoleSchedule.role(ordinal),
                        assets);
                // Every planned template must carry the ordinary catalog's asset hash. This is why
                // the first selected template's hash can stand for the catalog.
                if (!primary.assetCatalogHash().equals(ordinaryCatalog.assetCatalogHash)) {
                    throw new IllegalArgumentException(
                            "C3 fine replacement assets differ from the ordinary catalog");
                }
                scheduledVariants.add(List.of(primary));
                // With the grid step fixed at 256 above, the stencil step is always 64.
                scheduledStencils.add(List.of(coarseSupportStencil(primary.envelope(),
                        Math.min(64, grid.gridStepBlocks()))));
            }
            ExactTraderSurfaceMask exactSurfaceMask = new ExactTraderSurfaceMask(primitiveAuthority);
            ExactLocalPlacementUnaryMask exactUnaryMask = new ExactLocalPlacementUnaryMask(primitiveAuthority);
            // Refinement runs with a coarse step of 64 and a fine step of the routing grid's 16.
            FineRefinementAttempt refined = refineMinimumPrefixAtSixteenBlocks(
                    worldSeed,
                    grid,
                    routingGrid,
                    assets,
                    scheduledVariants,
                    scheduledStencils,
                    authoredVariantsLoaded,
                    Math.min(64, grid.gridStepBlocks()),
                    routingGrid.gridStepBlocks(),
                    exactSurfaceMask,
                    exactUnaryMask,
                    true);
            // A failed attempt surfaces as IllegalStateException with the zone-specific failure
            // detail.
            if (refined.result() == null) {
                throw new IllegalStateException(refined.failure().detail(grid.zone()));
            }
            FineBroadResult result = refined.result();
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates = result.selected().stream()
                    .map(BroadPlacement::template)
                    .toList();
            List<RegionalSettlementPlan.Point> anchors = result.selected().stream()
                    .map(BroadPlacement::anchor)
                    .toList();
            List<DynamicRegionalPlanner.UsableCell> coverageCells = result.authority().coverageCells();
            return new C3LocalPlaceCatalog(
                    worldSeed,
                    grid.zone(),
                    templates.getFirst().assetCatalogHash(),
                    templates,
                    anchors,
                    coverageCells.stream()
                            .map(DynamicRegionalPlanner.UsableCell::point)
                            .collect(Collectors.toUnmodifiableSet()),
                    result.authority(),
                    result.unaryReceipts(),
                    true,
                    grid);
        } finally {
            primitiveAuthority.releaseCertifiedSiteComponentWorkspace();
        }
    }

    static C3LocalPlaceCatalog refineLazyAfterOrdinaryExactExhaustion(
            long worldSeed,
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            RuntimeAssetCatalog.Snapshot assets,
            C3LocalPlaceCatalog ordinaryCatalog) {
        Objects.requireNonNull(grid, "C3 lazy replacement source grid");
        Objects.requireNonNull(routingGrid, "C3 lazy replacement routing grid");
        Objects.requireNonNull(assets, "C3 lazy replacement assets");
        Objects.requireNonNull(ordinaryCatalog, "ordinary C3 lazy replacement catalog");
        // Unlike the non-lazy path, an adapter IllegalStateException propagates here untranslated.
        assets = FrozenLegacyCityAssetCatalog.adaptLegacyC3(assets);
        if (!(routingGrid instanceof PrimitiveRoutingComponentAuthority primitive)
                || !primitive.hasExactLocalPlacementUnaryPreflightAuthority()) {
            throw new IllegalArgumentException(
                    "C3 lazy replacement requires exact unary routing authority");
        }
        if (worldSeed != grid.worldSeed()
                || worldSeed != ordinaryCatalog.worldSeed
                || grid.zone() != ordinaryCatalog.zone
                || grid.gridStepBlocks() != 256
                || routingGrid.gridStepBlocks() != 16
                || ordinaryCatalog.sourceGrid == null
                || !ordinaryCatalog.sourceGrid.equals(grid)) {
            throw new IllegalArgumentException("C3 lazy replacement source differs from its ordinary catalog");
        }
        if (ordinaryCatalog.fineCandidateAuthority != null
                || ordinaryCatalog.coarseAnchors.isEmpty()
                || ordinaryCatalog.coarseUsablePoints.isEmpty()) {
            throw new IllegalArgumentException("C3 lazy replacement requires an ordinary production catalog");
        }
        ArrayList<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates =
                new ArrayList<>(15);
        ArrayList<CoarseStencil> stencils = new ArrayList<>(15);
        for (int ordinal = 0; ordinal < 15; ordinal++) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = C3LocalPlaceTemplatePlanner.plan(
                    worldSeed,
                    grid.zone(),
                    ordinal,
                    C3RegionalRoleSchedule.role(ordinal),
                    assets);
            if (!template.assetCatalogHash().equals(ordinaryCatalog.assetCatalogHash)) {
                throw new IllegalArgumentException("C3 lazy replacement assets differ from the ordinary catalog");
            }
            templates.add(template);
            // Stencils are sampled at the 16-block routing step here, while the non-lazy path uses
            // min(64, 256) = 64.
            stencils.add(coarseSupportStencil(template.envelope(), routingGrid.gridStepBlocks()));
        }
        LazyFineSearchAuthority searchAuthority = new LazyFineSearchAuthority(
                grid,
                routingGrid,
                primitive,
                templates,
                stencils,
                ordinaryCatalog.coarseAnchors);
        LazyC3CandidateSearch<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> search =
                new LazyC3CandidateSearch<>(
                        ordinaryCatalog.assetCatalogHash
                                + ":"
                                + worldSeed
                                + ":"
                                + grid.zone().serializedName(),
                        grid.cells().size(),
                        15,
                        30000000L,
                        1024L,
                        2048,
                        searchAuthority);
        LazyC3CandidateSearch.SearchResult<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> witness =
                search.search(7);
        // The compact domain is built from the owners activated during the search.
        LazyFineDomain compact = lazyFineDomain(grid, routingGrid, search.activatedOwnerIndexes());
        // One work budget is shared by every ordinal's support scan and is then handed to the
        // candidate authority.
        FineSupportWorkBudget supportWork = new FineSupportWorkBudget(50000000L);
        BitSet[] supported = new BitSet[templates.size()];
        for (int ordinal = 0; ordinal < templates.size(); ordinal++) {
            BitSet partition = new BitSet(compact.pointKeys().length);
            CoarseStencil stencil = stencils.get(ordinal);
            for (int candidate = 0; candidate < compact.pointKeys().length; candidate++) {
                long key = compact.pointKeys()[candidate];
                // Support is tested with an empty exclusion set, so anchors of other ordinals do
                // not block a candidate.
                if (supports(keyX(key), keyZ(key), stencil, Set.of(), routingGrid, supportWork)) {
                    partition.set(candidate);
                }
            }
            // Every ordinal needs at least one supported compact point, optional ones included, so
            // the fallback below has something to pick.
            if (partition.isEmpty()) {
                throw new IllegalStateException("C3_LAZY_FINE_REQUIRED_SUPPORT_EMPTY:ordinal=" + ordinal);
            }
            supported[ordinal] = partition;
        }
        int[] witnessIds = witness.candidateIds();
        ArrayList<RegionalSettlementPlan.Point> anchors = new ArrayList<>(templates.size());
        for (int ordinal = 0; ordinal < witnessIds.length; ordinal++) {
            RegionalSettlementPlan.Point anchor = searchAuthority.point(witnessIds[ordinal]);
            int candidate = indexOfPointKey(
                    compact.pointKeys(),
                    pointKey(anchor.x(), anchor.z()));
            // A witness anchor must be a point of the compact domain and supported for its own
            // ordinal, otherwise the catalog is rejected.
            if (candidate < 0 || !supported[ordinal].get(candidate)) {
                throw new IllegalStateException(
                        "C3 lazy witness escaped its compact support authority");
            }
            anchors.add(anchor);
        }
        // Ordinals after the witnesses keep the ordinary catalog's coarse anchor when the compact
        // domain supports it there.
        for (int ordinal = witnessIds.length; ordinal < templates.size(); ordinal++) {
            RegionalSettlementPlan.Point preferred = ordinaryCatalog.coarseAnchors.get(ordinal);
            int candidate = indexOfPointKey(
                    compact.pointKeys(),
                    pointKey(preferred.x(), preferred.z()));
            if (candidate < 0 || !supported[ordinal].get(candidate)) {
                // Select the first supported point in the compact, canonical
                // domain rather than admitting an unsupported map coordinate.
                candidate = supported[ordinal].nextSetBit(0);
                if (candidate < 0) {
                    throw new IllegalStateException(
                            "C3 lazy optional ordinal lost its compact support: " + ordinal);
                }
                long key = compact.pointKeys()[candidate];
                preferred = new RegionalSettlementPlan.Point(keyX(key), keyZ(key));
            }
            anchors.add(preferred);
        }
        FineCandidateAuthority authority = new FineCandidateAuthority(
                grid,
                grid.cells(),
                compact.pointKeys(),
                compact.surfaceYs(),
                compact.ownerIndexes(),
                supported,
                supportWork);
        // subList throws if the search returned fewer than seven receipts.
        List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> receipts =
                List.copyOf(witness.receipts().subList(0, 7));
        return new C3LocalPlaceCatalog(
                worldSeed,
                grid.zone(),
                ordinaryCatalog.assetCatalogHash,
                templates,
                anchors,
                grid.cells().stream()
                        .map(DynamicRegionalPlanner.UsableCell::point)
                        .collect(Collectors.toUnmodifiableSet()),
                authority,
                receipts,
                true,
                grid);
    }

    private static LazyFineDomain lazyFineDomain(
            DynamicRegionalPlanner.ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            int[] activatedOwners) {
        BitSet activated = new BitSet(grid.cells().size());
        for (int owner : activatedOwners) {
            // Duplicate owner indexes collapse in the bit set. Indexes outside the grid throw.
            if (owner < 0 || owner >= grid.cells().size()) {
                throw new IllegalArgumentException("C3 lazy activated owner escaped its grid");
            }
            activated.set(owner);
        }
        LongArrayList keys = new LongArrayList();
        IntArrayList ys = new IntArrayList();
        IntArrayList owners = new IntArrayList();
        for (int owner = 0; owner < grid.cells().size(); owner++) {
            DynamicRegionalPlanner.UsableCell cell = grid.cells().get(owner);
            keys.add(pointKey(cell.point().x(), cell.point().z()));
            ys.add(cell.surfaceY());
            owners.add(owner);
            if (!activated.get(owner)) {
                continue;
            }
            // Only activated owners are expanded, into children 1 to 255. A child whose sampled
            // surface is Long.MIN_VALUE is skipped. Every cell's own point is added above,
            // activated or not.
            for (int child = 1; child < 256; child++) {
                RegionalSettlementPlan.Point point = lazyFinePoint(grid, owner, child);
                long surfaceY = routingGrid.sampleSurfaceY(point.x(), point.z());
                if (surfaceY != Long.MIN_VALUE) {
                    keys.add(pointKey(point.x(), point.z()));
                    // toIntExact throws if a sampled surface Y does not fit in an int.
                    ys.add(Math.toIntExact(surfaceY));
                    owners.add(owner);
                }
            }
        }
        // Sorts an index permutation rather than the keys, so the key, Y and owner lists stay
        // aligned after reordering.
        int[] order = new int[keys.size()];
        for (int index = 0; index < order.length; index++) {
            order[index] = index;
        }
        IntArrays.quickSort(order, (left, right) -> comparePointKeys(
                keys.getLong(left),
                keys.getLong(right)));
        long[] canonicalKeys = new long[order.length];
        int[] canonicalYs = new int[order.length];
        int[] canonicalOwners = new int[order.length];
        long previous = 0L;
        for (int index = 0; index < order.length; index++) {
            int source = order[index];
            long key = keys.getLong(source);
            // Keys must be strictly increasing after the sort. A fine point that lands on another
            // point throws rather than being merged. The initial value of previous is never
            // compared.
            if (index > 0 && comparePointKeys(previous, key) >= 0) {
                throw new IllegalStateException("C3 lazy compact domain contains duplicate points");
            }
            canonicalKeys[index] = key;
            canonicalYs[index] = ys.getInt(source);
            canonicalOwners[index] = owners.getInt(source);
            previous = key;
        }
        return new LazyFineDomain(canonicalKeys, canonicalYs, canonicalOwners);
    }

    private static RegionalSettlementPlan.Point lazyFinePoint(
            DynamicRegionalPlanner.ZoneGrid grid,
            int owner,
            int child) {
        return lazyFinePoint(grid.cells(), owner, child);
    }

    private static final class LazyPreparationSignal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private final C3V7Preparation.LazyRequired preparation;

        private LazyPreparationSignal(C3V7Preparation.LazyRequired preparation) {
            // A null message, no suppression and no stack trace keep this control-flow signal
            // cheap to throw.
            super(null, null, false, false);
            this.preparation = Objects.requireNonNull(
                    preparation,
                    "C3 typed lazy-preparation transition");
        }

        private C3V7Preparation.LazyRequired preparation() {
            return preparation;
        }
    }
}
