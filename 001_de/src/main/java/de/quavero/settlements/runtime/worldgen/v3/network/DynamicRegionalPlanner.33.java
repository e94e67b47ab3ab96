package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class DynamicRegionalPlanner {

    /** Analytical usability input for one zone cell. */
    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks,
                             int suitabilityScore) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // The coordinates are widened to long before Math.abs, because
            // Math.abs(Integer.MIN_VALUE) stays negative in int and would slip past the border
            // check.
            long absoluteX = Math.abs((long) point.x());
            long absoluteZ = Math.abs((long) point.z());
            if (absoluteX > 30_000_000L || absoluteZ > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            // Surface height is not range-checked here. Only clearance and score must be
            // non-negative, and zero is allowed.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    private record C3Placement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location) {
    }

    /**
     * Local envelope of an earlier fleet trader, together with its anchor, that
     * later traders must stay separated from.
     */
    record FleetTraderEnvelope(String locationId, LocalPlaceEnvelope envelope, RegionalSettlementPlan.Point anchor) {
        FleetTraderEnvelope {
            if (locationId == null || locationId.isBlank()) {
                throw new IllegalArgumentException("fleet trader envelope needs a location id");
            }
            Objects.requireNonNull(envelope, "fleet trader local envelope");
            Objects.requireNonNull(anchor, "fleet trader envelope anchor");
        }
    }

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String phase);
    }

    private record PlacementKey(int ordinal, RegionalSettlementPlan.Point point, String templateHash) {
    }

    private record RoutingStampedPlacementAttempt(
            PlacementAttempt attempt,
            long routingAuthorityRevision) {
        private RoutingStampedPlacementAttempt {
            Objects.requireNonNull(attempt, "routing-stamped placement attempt");
            // Zero is a valid revision. Only negative stamps are rejected.
            if (routingAuthorityRevision < 0L) {
                throw new IllegalArgumentException("negative placement routing-authority revision");
            }
        }
    }

    /**
     * Exact geometry-separation stencil for one frozen template set.
     *
     * <p>The stencil is keyed by catalog ordinal pair. A pair result is cached on
     * the 16-block lattice only when the relative offset of both placements lies
     * on that lattice; off-lattice or out-of-window offsets, and pairs whose
     * stencil cannot be allocated within the byte budget, fall back to the exact
     * envelope check and are not retained.
     */
    static final class FineTranslationSeparationStencil {
        private static final int STEP_BLOCKS = 16;
        /**
         * UNPREPARED is 0 so that a freshly allocated state array starts with every pair
         * unprepared.
         */
        private static final byte UNPREPARED = 0;
        private static final byte READY = 1;
        private static final byte EXACT_FALLBACK = 2;
        private static final long MODELED_BASE_BYTES = 2048L;

        private final LocalPlaceEnvelope[] envelopes;
        private final int ordinalCount;
        private final long maximumModeledBytes;
        private final long[][] knownWords;
        private final long[][] separatedWords;
        private final int[] minimumDeltaXUnits;
        private final int[] minimumDeltaZUnits;
        private final int[] widths;
        private final int[] heights;
        private final int[] minimumGaps;
        private final byte[] states;
        private long retainedModeledBytes;

        FineTranslationSeparationStencil(LocalPlaceEnvelope[] envelopes, long maximumModeledBytes) {
            if (envelopes == null || envelopes.length < 1
                    || envelopes.length > 15) {
                throw new IllegalArgumentException("invalid C3 fine geometry-stencil template authority");
            }
            // The array is copied so that later changes to the caller's array cannot move an
            // ordinal onto another envelope.
            this.envelopes = Arrays.copyOf(envelopes, envelopes.length);
            for (LocalPlaceEnvelope envelope : this.envelopes) {
                Objects.requireNonNull(envelope, "C3 fine geometry-stencil envelope");
            }
            this.ordinalCount = envelopes.length;
            this.maximumModeledBytes = maximumModeledBytes;
            // Every ordered ordinal pair, including a template paired with itself, gets a slot.
            int pairCount = Math.multiplyExact(ordinalCount, ordinalCount);
            long metadata = modeledMetadataBytes(ordinalCount);
            // The budget must at least cover the fixed arrays. Retained bytes start at that
            // metadata cost, so pair bitsets can only use the remainder.
            if (maximumModeledBytes < metadata) {
                throw new IllegalArgumentException("C3 fine geometry-stencil byte budget cannot hold metadata");
            }
            this.knownWords = new long[pairCount][];
            this.separatedWords = new long[pairCount][];
            this.minimumDeltaXUnits = new int[pairCount];
            this.minimumDeltaZUnits = new int[pairCount];
            this.widths = new int[pairCount];
            this.heights = new int[pairCount];
            this.minimumGaps = new int[pairCount];
            this.states = new byte[pairCount];
            this.retainedModeledBytes = metadata;
        }

        boolean separatedAtLeastPure(int firstOrdinal, LocalPlaceEnvelope first, int firstX, int firstZ,
                int secondOrdinal, LocalPlaceEnvelope second, int secondX, int secondZ,
                int minimumGap, FineCspWorkCharger work, String workPhase) {
            Objects.requireNonNull(work, "fine geometry-stencil work authority");
            if (workPhase == null || workPhase.isBlank()) {
                throw new IllegalArgumentException("fine geometry-stencil work phase is blank");
            }
            requirePair(firstOrdinal, first, secondOrdinal, second);
            if (minimumGap < 0) {
                throw new IllegalArgumentException("fine geometry-stencil minimum gap is negative");
            }
            TranslationRelativeSeparationCache.validatePlacedBounds(first.bounds(), firstX, firstZ);
            TranslationRelativeSeparationCache.validatePlacedBounds(second.bounds(), secondX, secondZ);
            // Charge one probe even when a zero gap or the bounds check answers early.
            work.reserve(1L, "geometry_stencil_probe");
            // A zero gap counts as separated without any geometry test.
            if (minimumGap == 0) {
                return true;
            }
            // When the bounds alone already keep the gap, no pair state is prepared.
            if (TranslationRelativeSeparationCache.boundsHaveMinimumGap(first.bounds(), firstX, firstZ,
                    second.bounds(), secondX, secondZ, minimumGap)) {
                return true;
            }

            long deltaX = (long) secondX - firstX;
            long deltaZ = (long) secondZ - firstZ;
            // Only offsets on the 16-block lattice map to a stencil bit. Any other offset goes
            // straight to the exact envelope check and is not retained.
            if (Math.floorMod(deltaX, STEP_BLOCKS) != 0L || Math.floorMod(deltaZ, STEP_BLOCKS) != 0L) {
                return exact(first, firstX, firstZ, second, secondX, secondZ, minimumGap, work, workPhase);
            }

            int pair = pairIndex(firstOrdinal, secondOrdinal);
            if (!preparePair(pair, first, second, minimumGap, work, workPhase)) {
                return exact(first, firstX, firstZ, second, secondX, secondZ, minimumGap, work, workPhase);
            }
            // A pair keeps the gap it was prepared with. Querying a READY pair with another gap is
            // rejected rather than answered from bits computed for the old gap.
            if (minimumGaps[pair] != minimumGap) {
                throw new IllegalArgumentException("C3 fine geometry-stencil pair changed its minimum gap");
            }
            long deltaXUnit = deltaX / STEP_BLOCKS;
            long deltaZUnit = deltaZ / STEP_BLOCKS;
            long relativeX = deltaXUnit - minimumDeltaXUnits[pair];
            long relativeZ = deltaZUnit - minimumDeltaZUnits[pair];
            // Lattice offsets outside the prepared window have no bit and are answered by the
            // exact check.
            if (relativeX < 0L || relativeX >= widths[pair] || relativeZ < 0L || relativeZ >= heights[pair]) {
                return exact(first, firstX, firstZ, second, secondX, secondZ, minimumGap, work, workPhase);
            }

            // Bits are laid out row-major over the window, Z by width plus X. A 5 by 5 window has
            // 25 entries, which fit into one 64-bit word.
            int bit = Math.toIntExact(Math.addExact(
                    Math.multiplyExact(relativeZ, widths[pair]), relativeX));
            int word = bit >>> 6;
            long mask = 1L << (bit & 63);
            // A set known bit means the separated bit is authoritative. A set separated bit
            // without its known bit never occurs, because both are written together below.
            if ((knownWords[pair][word] & mask) != 0L) {
                return (separatedWords[pair][word] & mask) != 0L;
            }
            // Only offsets evaluated here are memoised. Each lattice offset pays for the exact
            // check once per prepared pair.
            boolean separated = exact(first, firstX, firstZ, second, secondX, secondZ, minimumGap, work, workPhase);
            if (separated) {
                separatedWords[pair][word] |= mask;
            }
            knownWords[pair][word] |= mask;
            return separated;
        }

        long retainedModeledBytes() {
            return retainedModeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        int preparedPairs() {
            int prepared = 0;
            for (byte state : states) {
                if (state == READY) {
                    prepared++;
                }
            }
            return prepared;
        }

        private boolean preparePair(int pair, LocalPlaceEnvelope first, LocalPlaceEnvelope second,
                int minimumGap, FineCspWorkCharger work, String workPhase) {
            byte state = states[pair];
            if (state == READY) {
                return true;
            }
            if (state == EXACT_FALLBACK) {
                return false;
            }

            LocalPlaceEnvelope.Bounds firstBounds = first.bounds();
            LocalPlaceEnvelope.Bounds secondBounds = second.bounds();
            int minimumXUnit;
            int minimumZUnit;
            int width;
            int height;
            int words;
            long allocationBytes;
            try {
                // The window covers every offset of second relative to first at which the two
                // bounds come within minimumGap of each other. Both ends are exclusive. Long
                // arithmetic with exact operations turns any overflow into the EXACT_FALLBACK
                // state below rather than producing a wrapped window.
                long exclusiveMinimumX = Math.subtractExact(
                        Math.subtractExact((long) firstBounds.minX(), (long) secondBounds.maxX()), minimumGap);
                long exclusiveMaximumX = Math.addExact(
                        Math.subtractExact((long) firstBounds.maxX(), (long) secondBounds.minX()), minimumGap);
                long exclusiveMinimumZ = Math.subtractExact(
                        Math.subtractExact((long) firstBounds.minZ(), (long) secondBounds.maxZ()), minimumGap);
                long exclusiveMaximumZ = Math.addExact(
                        Math.subtractExact((long) firstBounds.maxZ(), (long) secondBounds.minZ()), minimumGap);
                // The first unit strictly above the exclusive minimum is the smallest cacheable
                // offset. For example, an exclusive minimum of -40 gives floorDiv(-40, 16) + 1 =
                // -2, which is -32 blocks, and an exclusive maximum of 40 gives floorDiv(39, 16) =
                // 2. The window is then 5 units wide.
                minimumXUnit = Math.toIntExact(Math.floorDiv(exclusiveMinimumX, STEP_BLOCKS) + 1L);
                int maximumXUnit = Math.toIntExact(Math.floorDiv(exclusiveMaximumX - 1L, STEP_BLOCKS));
                minimumZUnit = Math.toIntExact(Math.floorDiv(exclusiveMinimumZ, STEP_BLOCKS) + 1L);
                int maximumZUnit = Math.toIntExact(Math.floorDiv(exclusiveMaximumZ - 1L, STEP_BLOCKS));
                width = Math.addExact(Math.subtractExact(maximumXUnit, minimumXUnit), 1);
                height = Math.addExact(Math.subtractExact(maximumZUnit, minimumZUnit), 1);
                int entries = Math.multiplyExact(width, height);
                // Rounds up to whole 64-bit words, so ceil(entries / 64).
                words = Math.toIntExact(Math.addExact(entries, 63L) >>> 6);
                // Both bitsets have the same size, so one array's modeled cost is counted twice.
                allocationBytes = Math.multiplyExact(2L,
                        FinePrimaryDistanceCache.primitiveArrayBytes(words, Long.BYTES));
            } catch (ArithmeticException uncacheable) {
                // EXACT_FALLBACK is sticky. A pair whose window overflows int or long arithmetic
                // is never prepared again and always uses the exact check.
                states[pair] = EXACT_FALLBACK;
                return false;
            }
            // The check is written as a subtraction so that adding retainedModeledBytes cannot
            // overflow. A pair that does not fit is marked EXACT_FALLBACK permanently, even if the
            // budget would allow it later.
            if (allocationBytes > maximumModeledBytes - retainedModeledBytes) {
                states[pair] = EXACT_FALLBACK;
                return false;
            }

            // Allocation work is charged before the arrays are created. If the charger throws, no
            // state has changed and the pair stays UNPREPARED.
            work.reserve(Math.multiplyExact(2L, (long) words), "geometry_stencil_allocation");
            long[] preparedKnown = new long[words];
            long[] preparedSeparated = new long[words];
            minimumDeltaXUnits[pair] = minimumXUnit;
            minimumDeltaZUnits[pair] = minimumZUnit;
            widths[pair] = width;
            heights[pair] = height;
            minimumGaps[pair] = minimumGap;
            knownWords[pair] = preparedKnown;
            separatedWords[pair] = preparedSeparated;
            // Retained bytes only grow. Nothing in this class releases a prepared pair.
            retainedModeledBytes = Math.addExact(retainedModeledBytes, allocationBytes);
            states[pair] = READY;
            return true;
        }

        private boolean exact(LocalPlaceEnvelope first, int firstX, int firstZ,
                LocalPlaceEnvelope second, int secondX, int secondZ, int minimumGap,
                FineCspWorkCharger work, String workPhase) {
            return first.hasMinimumGapAt(firstX, firstZ, second, secondX, secondZ, minimumGap,
                    work, workPhase);
        }

        private void requirePair(int firstOrdinal, LocalPlaceEnvelope first, int secondOrdinal,
                LocalPlaceEnvelope second) {
            if (firstOrdinal < 0 || firstOrdinal >= ordinalCount
                    || secondOrdinal < 0 || secondOrdinal >= ordinalCount
                    || envelopes[firstOrdinal] != first || envelopes[secondOrdinal] != second) {
                throw new IllegalArgumentException("C3 fine geometry-stencil query escaped its frozen templates");
            }
        }

        private int pairIndex(int firstOrdinal, int secondOrdinal) {
            // The index is row-major over ordered pairs, so (a, b) and (b, a) have separate
            // stencils. With 15 ordinals the largest index is 224.
            return firstOrdinal * ordinalCount + secondOrdinal;
        }

        /**
         * Models the fixed arrays of one stencil: the two outer bitset arrays and the envelope
         * array at eight bytes per slot, five int arrays and the state byte array, plus a
         * 2048-byte base.
         */
        static long modeledMetadataBytes(int ordinalCount) {
            // The ordinal limit of 1 to 15 matches the constructor, so there are at most 225
            // pairs.
            if (ordinalCount < 1 || ordinalCount > 15) {
                throw new IllegalArgumentException("invalid C3 fine geometry-stencil ordinal count");
            }
            int pairs = Math.multiplyExact(ordinalCount, ordinalCount);
            long bytes = MODELED_BASE_BYTES;
            bytes = Math.addExact(bytes, Math.multiplyExact(2L,
                    FinePrimaryDistanceCache.primitiveArrayBytes(pairs, Long.BYTES)));
            bytes = Math.addExact(bytes, Math.multiplyExact(5L,
                    FinePrimaryDistanceCache.primitiveArrayBytes(pairs, Integer.BYTES)));
            bytes = Math.addExact(bytes,
                    FinePrimaryDistanceCache.primitiveArrayBytes(pairs, Byte.BYTES));
            return Math.addExact(bytes,
                    FinePrimaryDistanceCache.primitiveArrayBytes(ordinalCount, Long.BYTES));
        }
    }

    private static final class PlacementContext {

        private final ZoneGrid input;
        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final C3LocalPlaceCatalog catalog;
        private final GeneratorNativeRegionalGridFactory.BuildResult gridBuild;
        private List<FleetTraderEnvelope> earlierFleetTraders;
        private final Map<PlacementKey, RoutingStampedPlacementAttempt> cache = new HashMap<>();
        private final FinePlacementCache fineCache;
        private final FineNonTraderWorkBudget fineNonTraderWorkBudget;
        private final FineRowStreamWorkspace fineNonTraderWorkspace;
        private final FinePrimaryDistanceCache finePrimaryDistanceCache;
        private final FineBranchDistanceMemo fineBranchDistanceMemo;
        private FineCspProductionSearch fineCspSearch;
        private RequiredNonTraderFallbackWorkBudget requiredNonTraderFallbackWorkBudget;
        private final TranslationRelativeSeparationCache separationCache =
                new TranslationRelativeSeparationCache(16_384);
        private final FineForbiddenDeltaTable fineForbiddenDeltas;
        private final Set<PlacementKey> routeRejectedAnchors = new HashSet<>();
        private final RoutePairNogoodIndex routePairNogoods;
        private final ReachabilityCutIndex routeReachabilityCuts = new ReachabilityCutIndex();
        private final FineReachabilityLabelMemo fineReachabilityLabels;
        private final Map<Integer, PlacementKey> committedSelection = new HashMap<>();
        private int sealAttempts;
        private int targetedReplans;
        private int exactDistanceChecks;
        private int acceptedSeals;
        private int exactLocationRejects;
        private int gatewayRejects;
        private int nativeEnvelopeRejects;
        private boolean pendingRouteReselection;
        private long cacheHits;
        private long fineExactEvaluations;
        private TraderCombinationSelectionEvidence traderCombinationSelectionEvidence;
        private String lastFailure = "none";

        private PlacementContext(
                ZoneGrid input,
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                C3LocalPlaceCatalog catalog,
                GeneratorNativeRegionalGridFactory.BuildResult gridBuild,
                List<FleetTraderEnvelope> earlierFleetTraders) {
            this.input = input;
            this.routingGrid = routingGrid;
            this.catalog = catalog;
            this.gridBuild = gridBuild;
            this.earlierFleetTraders = List.copyOf(earlierFleetTraders);
            // Nogoods are indexed by template hash in catalog order.
            this.routePairNogoods = new RoutePairNogoodIndex(catalog.templates().stream()
                    .map(template -> template.evidence().templateHash())
                    .toList());
            // Every fine structure exists only when the catalog has a fine candidate authority.
            // Otherwise it stays null, and users must check for null, as the resets below do.
            this.fineReachabilityLabels = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FineReachabilityLabelMemo(
                    catalog.templates().size(),
                    catalog.fineCandidateAuthority().candidateCount(),
                    4_194_304L);
            this.fineCache = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FinePlacementCache(
                    65_536,
                    32_768);
            this.fineNonTraderWorkBudget = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FineNonTraderWorkBudget(64_000_000L);
            this.fineForbiddenDeltas = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FineForbiddenDeltaTable(
                    catalog.templates().stream()
                            .map(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate::envelope)
                            .toArray(LocalPlaceEnvelope[]::new));
            this.fineNonTraderWorkspace = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FineRowStreamWorkspace(
                    Math.multiplyExact(catalog.fineCandidateAuthority().rowCount(), 2));
            this.finePrimaryDistanceCache = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FinePrimaryDistanceCache(
                    catalog.fineCandidateAuthority(),
                    8_388_608L);
            this.fineBranchDistanceMemo = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FineBranchDistanceMemo(
                    catalog.fineCandidateAuthority(),
                    8_388_608L);
        }

        private RegionalGridRoutePlanner.RoutingGridView routingGrid() {
            return routingGrid;
        }

        private void replaceEarlierFleetTraders(List<FleetTraderEnvelope> updated) {
            // Behaves like updateEarlierFleetTraders but does not check existing locations against
            // the new set.
            List<FleetTraderEnvelope> normalized = updated == null ? List.of() : List.copyOf(updated);
            if (earlierFleetTraders.equals(normalized)) {
                return;
            }
            if (fineCspSearch != null) {
                fineCspSearch.hardReset();
            }
            if (fineCache != null) {
                fineCache.clear();
            }
            committedSelection.clear();
            traderCombinationSelectionEvidence = null;
            pendingRouteReselection = false;
            earlierFleetTraders = normalized;
        }

        private boolean updateEarlierFleetTraders(List<FleetTraderEnvelope> updated,
                                                  List<RegionalSettlementPlan.Location> locations) {
            // A null list counts as empty. An unchanged list returns false without clearing any
            // search state.
            updated = updated == null ? List.of() : List.copyOf(updated);
            if (earlierFleetTraders.equals(updated)) {
                return false;
            }
            // A different set of earlier traders invalidates every cached placement and selection,
            // so all of them are dropped before the revalidation below.
            if (fineCspSearch != null) {
                fineCspSearch.hardReset();
            }
            if (fineCache != null) {
                fineCache.clear();
            }
            committedSelection.clear();
            traderCombinationSelectionEvidence = null;
            pendingRouteReselection = false;
            earlierFleetTraders = updated;
            boolean invalidated = false;
            // Location indexes are taken as catalog ordinals. The method returns true if any
            // trader location no longer keeps its separation, and non-trader locations are
            // skipped.
            for (int ordinal = 0; ordinal < locations.size(); ordinal++) {
                RegionalSettlementPlan.Location location = locations.get(ordinal);
                if (location.traderRole() == RegionalSettlementPlan.TraderRole.NONE) {
                    continue;
                }
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
                if (!separatedFromEarlierFleetTraders(template, location.center())) {
                    invalidated = true;
                }
            }
            return invalidated;
        }

        private boolean rejectAcceptedAnchor(int ordinal, RegionalSettlementPlan.Point anchor, String reason) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
            PlacementKey key = new PlacementKey(ordinal, anchor,
                    template.evidence().templateHash());
            lastFailure = "C3_ACCEPTANCE_ANCHOR_REPLAN:seed=" + input.worldSeed()
                    + ";zone=" + input.zone().serializedName()
                    + ";location=" + template.identity().locationId()
                    + ";ordinal=" + ordinal
                    + ";anchor=" + anchor.x() + "," + anchor.z()
                    + ";reason=" + (reason == null || reason.isBlank() ? "unknown" : reason)
                    + ";attempt=" + (targetedReplans + 1)
                    + ";replan_budget=8"
                    + ";template_hash=" + template.evidence().templateHash();
            // The failure text is built before the budget check so that an exhausted budget still
            // reports the anchor and attempt. At 8 targeted replans the anchor is neither recorded
            // nor resumed.
            if (targetedReplans >= 8) {
                lastFailure = lastFailure + ";status=budget_exhausted";
                return false;
            }
            // Each ordinal, anchor and template hash may be rejected only once. A repeat is
            // treated as a caller error rather than ignored.
            if (!routeRejectedAnchors.add(key)) {
                throw new IllegalArgumentException("C3 acceptance rejected an already rejected placement key");
            }
            // The search is resumed only for this ordinal, and only if a fine search exists.
            if (fineCspSearch != null) {
                fineCspSearch.resumeUnaryOrdinal(ordinal);
            }
            return true;
        }

        private Optional<C3Placement> placeForCombinationSearch(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, UsableCell candidate) {
            // Gives an empty result when the attempt produced no placement.
            return Optional.ofNullable(attemptForCombinationSearch(template, candidate).placement());
        }

        private PlacementAttempt attemptForCombinationSearch(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, UsableCell candidate) {
            // A null budget marks the ordinary combination search. Only the required non-trader
            // fallback passes a budget, and it must not be null.
            return attemptForCombinationSearch(template, candidate, null);
        }

        private PlacementAttempt attemptForRequiredNonTraderFallback(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                UsableCell candidate,
                RequiredNonTraderFallbackWorkBudget budget) {
            return attemptForCombinationSearch(
                    template,
                    candidate,
                    Objects.requireNonNull(budget, "required nontrader fallback budget"));
        }

    }

}
