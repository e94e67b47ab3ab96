/*
 * Chooses where a city's primary trader outpost goes by filtering, ranking and exactly checking
 * gateway candidates from two tiers: city-edge first, roadside second. Each tier keeps only
 * candidates that pass validCandidate. It then sorts them: candidates in the preferred distance
 * band come first, then a seeded hash of proposal, candidate and zone breaks ties, and the
 * candidate id comes last. selectCandidates passes the ranked list to an ExactAuthority one
 * candidate at a time. It stops at the first ACCEPT or UNKNOWN and records every evaluated id in
 * one list shared across both tiers. rankedCandidates gives the same ordering without calling the
 * authority.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

final class C3PrimaryTraderGatewayPlanner {
    /**
     * Gap bands in blocks between city and outpost bounds: 50 to 100 is legal and 64 to 80 is
     * preferred, both inclusive and measured as the Euclidean edge-to-edge gap.
     */
    static final int MINIMUM_BOUNDS_GAP_BLOCKS = 50;
    static final int PREFERRED_MINIMUM_BOUNDS_GAP_BLOCKS = 64;
    static final int PREFERRED_MAXIMUM_BOUNDS_GAP_BLOCKS = 80;
    static final int MAXIMUM_BOUNDS_GAP_BLOCKS = 100;

    /**
     * Multipliers that spread the proposal, candidate and zone inputs before they are XORed into
     * the tie-break key.
     */
    private static final long PROPOSAL_SALT = -7046029254386353131L;
    private static final long CANDIDATE_SALT = 0xD1B5_4A32_D192_ED03L;
    private static final long ZONE_SALT = 0x94D0_49BB_1331_11EBL;
    /**
     * Standard 64-bit FNV-1a offset basis and prime, used by stableTextHash.
     */
    private static final long FNV_OFFSET_BASIS = 0xCBF2_9CE4_8422_2325L;
    private static final long FNV_PRIME = 0x0000_0100_0000_01B3L;

    /**
     * Candidates are stored sorted by id, so ranking and hashing never depend on the order the
     * caller supplied.
     */
    private static final Comparator<GatewayCandidate> CANONICAL_CANDIDATE_ORDER =
            Comparator.comparing(GatewayCandidate::candidateId);

    private C3PrimaryTraderGatewayPlanner() {
    }

    /**
     * Rounds the true Euclidean gap; for example dx 30 and dz 40 give 50. Math.toIntExact throws
     * if the rounded value leaves int range.
     */
    static int horizontalBoundsDistance(
            WorldBlueprintV3.Bounds left,
            WorldBlueprintV3.Bounds right
    ) {
        BoundsDelta delta = boundsDelta(left, right);
        long rounded = Math.round(Math.hypot(delta.dx(), delta.dz()));
        return Math.toIntExact(rounded);
    }

    static boolean legalBoundsDistance(
            WorldBlueprintV3.Bounds left,
            WorldBlueprintV3.Bounds right
    ) {
        return boundsDistanceInBand(
                left,
                right,
                MINIMUM_BOUNDS_GAP_BLOCKS,
                MAXIMUM_BOUNDS_GAP_BLOCKS
        );
    }

    static boolean preferredBoundsDistance(
            WorldBlueprintV3.Bounds left,
            WorldBlueprintV3.Bounds right
    ) {
        return boundsDistanceInBand(
                left,
                right,
                PREFERRED_MINIMUM_BOUNDS_GAP_BLOCKS,
                PREFERRED_MAXIMUM_BOUNDS_GAP_BLOCKS
        );
    }

    /**
     * The roadside tier is tried only when the city-edge tier ends in REJECT, either because every
     * valid candidate was rejected or because none was valid. An UNKNOWN in the first tier returns
     * at once and skips the roadside tier entirely.
     */
    static SelectionOutcome selectCandidates(
            long worldSeed,
            CityProposal proposal,
            ExactAuthority exactAuthority
    ) {
        Objects.requireNonNull(proposal, "primary-trader city proposal");
        Objects.requireNonNull(exactAuthority, "primary-trader exact authority");
        // Shared by both tiers, so a final REJECT lists every id evaluated, city-edge ones first.
        ArrayList<String> evaluatedIds = new ArrayList<>();
        SelectionOutcome cityEdge = selectTier(
                worldSeed,
                proposal,
                proposal.cityEdgeCandidates(),
                true,
                exactAuthority,
                evaluatedIds);
        if (cityEdge.status() != ExactStatus.REJECT) {
            return cityEdge;
        }
        SelectionOutcome roadside = selectTier(
                worldSeed,
                proposal,
                proposal.roadsideCandidates(),
                false,
                exactAuthority,
                evaluatedIds);
        if (roadside.status() != ExactStatus.REJECT) {
            return roadside;
        }
        return new SelectionOutcome(ExactStatus.REJECT, null, evaluatedIds);
    }

    /**
     * Applies the same filter and order as selectCandidates, so an exact authority that rejects
     * everything would see candidates in exactly this sequence.
     */
    static List<GatewayCandidate> rankedCandidates(
            long worldSeed,
            CityProposal proposal
    ) {
        Objects.requireNonNull(proposal, "primary-trader ranked city proposal");
        ArrayList<GatewayCandidate> ranked = new ArrayList<>();
        appendRankedTier(
                worldSeed,
                proposal,
                proposal.cityEdgeCandidates(),
                true,
                ranked);
        appendRankedTier(
                worldSeed,
                proposal,
                proposal.roadsideCandidates(),
                false,
                ranked);
        return List.copyOf(ranked);
    }

    private static void appendRankedTier(
            long worldSeed,
            CityProposal proposal,
            List<GatewayCandidate> candidates,
            boolean requireCityEdgeGateway,
            ArrayList<GatewayCandidate> target
    ) {
        ArrayList<GatewayCandidate> tier = new ArrayList<>();
        for (GatewayCandidate candidate : candidates) {
            if (validCandidate(proposal, candidate, requireCityEdgeGateway)) {
                tier.add(candidate);
            }
        }
        tier.sort((left, right) -> compareRank(worldSeed, proposal, left, right));
        target.addAll(tier);
    }

    private static SelectionOutcome selectTier(
            long worldSeed,
            CityProposal proposal,
            List<GatewayCandidate> candidates,
            boolean requireCityEdgeGateway,
            ExactAuthority exactAuthority,
            ArrayList<String> evaluatedIds
    ) {
        ArrayList<GatewayCandidate> ranked = new ArrayList<>();
        for (GatewayCandidate candidate : candidates) {
            if (validCandidate(proposal, candidate, requireCityEdgeGateway)) {
                ranked.add(candidate);
            }
        }
        ranked.sort((left, right) -> compareRank(worldSeed, proposal, left, right));
        for (GatewayCandidate candidate : ranked) {
            // The id is recorded before evaluation, so an accepted candidate is always the last
            // entry, as SelectionOutcome requires.
            evaluatedIds.add(candidate.candidateId());
            // A null decision from the authority throws instead of being read as a rejection.
            ExactStatus status = Objects.requireNonNull(
                    exactAuthority.evaluate(proposal, candidate),
                    "primary-trader exact decision");
            if (status == ExactStatus.ACCEPT) {
                return new SelectionOutcome(status, candidate, evaluatedIds);
            }
            if (status == ExactStatus.UNKNOWN) {
                return new SelectionOutcome(status, null, evaluatedIds);
            }
        }
        return new SelectionOutcome(
                ExactStatus.REJECT,
                null,
                evaluatedIds);
    }

    /**
     * Arguments are swapped in Boolean.compare so preferred candidates sort first: if left is
     * preferred and right is not, compare(false, true) is negative. Hash ties are compared
     * unsigned, and equal hashes fall back to the id. Ids are unique within a proposal, so the
     * order is total.
     */
    private static int compareRank(
            long worldSeed,
            CityProposal proposal,
            GatewayCandidate left,
            GatewayCandidate right
    ) {
        boolean leftPreferred = preferredBoundsDistance(
                proposal.cityBuiltBounds(), left.outpostBounds());
        boolean rightPreferred = preferredBoundsDistance(
                proposal.cityBuiltBounds(), right.outpostBounds());
        int compared = Boolean.compare(rightPreferred, leftPreferred);
        if (compared != 0) {
            return compared;
        }
        compared = Long.compareUnsigned(
                stableTie(worldSeed, proposal, left),
                stableTie(worldSeed, proposal, right));
        return compared != 0
                ? compared
                : left.candidateId().compareTo(right.candidateId());
    }

    static boolean validCandidate(
            CityProposal proposal,
            GatewayCandidate candidate,
            boolean requireCityEdgeGateway
    ) {
        // A candidate must be reachable by routing and within the legal gap. Its reserved envelope
        // must fully cover the outpost bounds. The gateway road envelope must contain the gateway
        // point and touch the reserved envelope.
        if (!candidate.routingReachable()
                || !legalBoundsDistance(proposal.cityBuiltBounds(), candidate.outpostBounds())
                || !reservedEnvelopeContainsBounds(
                        candidate.reservedOutpostEnvelope(), candidate.outpostBounds())
                || !candidate.gatewayRoadEnvelope().contains(
                        candidate.traderGateway().point().x(),
                        candidate.traderGateway().point().z())
                || !candidate.gatewayRoadEnvelope().overlaps(
                        candidate.reservedOutpostEnvelope())) {
            return false;
        }
        // Only the city-edge tier requires the gateway point to lie on the city's built bounds.
        if (requireCityEdgeGateway
                && !proposal.cityBuiltBounds().onEdge(candidate.traderGateway().point())) {
            return false;
        }
        if (proposal.startSpawnGateway().isEmpty()) {
            return true;
        }
        // CityProposal guarantees the gateway and corridor are present together, so this
        // orElseThrow cannot fail once the gateway is present.
        WorldBlueprintV3.EntranceSpec spawnGateway = proposal.startSpawnGateway().orElseThrow();
        LocalPlaceEnvelope.PlacedEnvelope spawnCorridor = proposal.drySpawnCorridor().orElseThrow();
        // With a spawn reservation, the trader may not reuse the spawn gateway point. Its outpost,
        // reservation and road may not touch the dry spawn corridor.
        return !candidate.traderGateway().point().equals(spawnGateway.point())
                && !boundsOverlapEnvelope(candidate.outpostBounds(), spawnCorridor)
                && !candidate.reservedOutpostEnvelope().overlaps(spawnCorridor)
                && !candidate.gatewayRoadEnvelope().overlaps(spawnCorridor);
    }

    private static boolean reservedEnvelopeContainsBounds(
            LocalPlaceEnvelope.PlacedEnvelope envelope,
            WorldBlueprintV3.Bounds bounds
    ) {
        LocalPlaceEnvelope.Bounds envelopeBounds = envelope.bounds();
        // A bounding-box test rejects cheaply before the per-row interval scan.
        if (bounds.minX() < envelopeBounds.minX()
                || bounds.maxX() > envelopeBounds.maxX()
                || bounds.minZ() < envelopeBounds.minZ()
                || bounds.maxZ() > envelopeBounds.maxZ()) {
            return false;
        }
        // The loop uses long so that maxZ at Integer.MAX_VALUE cannot overflow and loop forever.
        for (long z = bounds.minZ(); z <= bounds.maxZ(); z++) {
            List<LocalPlaceEnvelope.XInterval> intervals = envelope.dilatedIntervalsAtZ((int) z, 0);
            if (!intervalsContainRange(intervals, bounds.minX(), bounds.maxX())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Greedy sweep that expects intervals sorted by minX; intervals that merely abut count as
     * continuous. For range 10..20, [5..12] then [13..25] advances the next required x to 13, then
     * 26, so it returns true. [5..12] then [14..25] fails because 14 > 13.
     */
    private static boolean intervalsContainRange(
            List<LocalPlaceEnvelope.XInterval> intervals,
            int minimumX,
            int maximumX
    ) {
        long nextRequiredX = minimumX;
        for (LocalPlaceEnvelope.XInterval interval : intervals) {
            if (interval.maxX() < nextRequiredX) {
                continue;
            }
            if (interval.minX() > nextRequiredX) {
                return false;
            }
            // Long arithmetic keeps an interval ending at Integer.MAX_VALUE from wrapping the next
            // required x.
            nextRequiredX = (long) interval.maxX() + 1L;
            if (nextRequiredX > maximumX) {
                return true;
            }
        }
        return false;
    }

    private static boolean boundsOverlapEnvelope(
            WorldBlueprintV3.Bounds bounds,
            LocalPlaceEnvelope.PlacedEnvelope envelope
    ) {
        LocalPlaceEnvelope.Bounds envelopeBounds = envelope.bounds();
        // Only rows shared by both shapes can overlap; an empty shared z range or disjoint x
        // extents return false right away.
        int minimumZ = Math.max(bounds.minZ(), envelopeBounds.minZ());
        int maximumZ = Math.min(bounds.maxZ(), envelopeBounds.maxZ());
        if (minimumZ > maximumZ
                || bounds.maxX() < envelopeBounds.minX()
                || bounds.minX() > envelopeBounds.maxX()) {
            return false;
        }
        for (long z = minimumZ; z <= maximumZ; z++) {
            for (LocalPlaceEnvelope.XInterval interval
                    : envelope.dilatedIntervalsAtZ((int) z, 0)) {
                // Any interval in a shared row that touches the bounds' inclusive x range is an
                // overlap.
                if (interval.maxX() >= bounds.minX()
                        && interval.minX() <= bounds.maxX()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean boundsDistanceInBand(
            WorldBlueprintV3.Bounds left,
            WorldBlueprintV3.Bounds right,
            int minimum,
            int maximum
    ) {
        BoundsDelta delta = boundsDelta(left, right);
        // The early exit on either axis keeps both squares at most maximum squared, so the sum
        // cannot overflow. It also lets the band be checked without a square root.
        if (delta.dx() > maximum || delta.dz() > maximum) {
            return false;
        }
        long squared = delta.dx() * delta.dx() + delta.dz() * delta.dz();
        // Example: dx 40 and dz 30 give 2500, which equals 50 squared, so the gap is legal. It is
        // not preferred, because 2500 is below 64 squared (4096).
        return squared >= (long) minimum * minimum
                && squared <= (long) maximum * maximum;
    }

    private static BoundsDelta boundsDelta(
            WorldBlueprintV3.Bounds left,
            WorldBlueprintV3.Bounds right
    ) {
        Objects.requireNonNull(left, "left primary-trader bounds");
        Objects.requireNonNull(right, "right primary-trader bounds");
        // Per-axis gap between the closer edges, clamped to zero when the projections overlap.
        // Left maxX 100 and right minX 130 give dx 30. Long casts keep extreme coordinates from
        // overflowing.
        long dx = Math.max(0L,
                Math.max((long) right.minX() - left.maxX(), (long) left.minX() - right.maxX()));
        long dz = Math.max(0L,
                Math.max((long) right.minZ() - left.maxZ(), (long) left.minZ() - right.maxZ()));
        return new BoundsDelta(dx, dz);
    }

    private static long stableTie(
            long worldSeed,
            CityProposal proposal,
            GatewayCandidate candidate
    ) {
        // Multiplication binds tighter than XOR, so each salted hash is formed first and then all
        // are XORed with the seed before mix64. The key depends only on the seed, the two ids and
        // the zone index.
        return CityWorldV3Math.mix64(
                worldSeed
                        ^ stableTextHash(proposal.candidateId()) * PROPOSAL_SALT
                        ^ stableTextHash(candidate.candidateId()) * CANDIDATE_SALT
                        ^ proposal.zone().progressionIndex() * ZONE_SALT);
    }

    /**
     * Hashes UTF-16 code units one at a time, so equal strings always give the same value.
     */
    private static long stableTextHash(String value) {
        long hash = FNV_OFFSET_BASIS;
        for (int index = 0; index < value.length(); index++) {
            hash ^= value.charAt(index);
            hash *= FNV_PRIME;
        }
        return hash;
    }

    /**
     * A null list or null member throws NullPointerException carrying the given name; the result
     * is an immutable list sorted by id.
     */
    private static List<GatewayCandidate> canonicalCandidates(
            List<GatewayCandidate> candidates,
            String name
    ) {
        Objects.requireNonNull(candidates, name);
        return candidates.stream()
                .map(candidate -> Objects.requireNonNull(candidate, name + " member"))
                .sorted(CANONICAL_CANDIDATE_ORDER)
                .toList();
    }

    /**
     * Returns the stripped text, so ids are stored without surrounding whitespace; " a " becomes
     * "a", and blank input throws IllegalArgumentException.
     */
    private static String requireNonBlank(String value, String name) {
        Objects.requireNonNull(value, name);
        String normalized = value.strip();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return normalized;
    }

    /**
     * In selectTier, ACCEPT stops with that candidate, UNKNOWN stops with none, and REJECT moves
     * on to the next candidate.
     */
    enum ExactStatus {
        ACCEPT,
        REJECT,
        UNKNOWN
    }

    record GatewayCandidate(
            String candidateId,
            WorldBlueprintV3.EntranceSpec traderGateway,
            WorldBlueprintV3.Bounds outpostBounds,
            LocalPlaceEnvelope.PlacedEnvelope reservedOutpostEnvelope,
            LocalPlaceEnvelope.PlacedEnvelope gatewayRoadEnvelope,
            boolean routingReachable
    ) {
        GatewayCandidate {
            // The stripped id is stored, so later comparisons and hashes use the normalized text.
            candidateId = requireNonBlank(candidateId, "primary-trader gateway candidate id");
            Objects.requireNonNull(traderGateway, "primary-trader gateway");
            Objects.requireNonNull(outpostBounds, "primary-trader outpost bounds");
            Objects.requireNonNull(
                    reservedOutpostEnvelope,
                    "primary-trader reserved outpost envelope");
            Objects.requireNonNull(
                    gatewayRoadEnvelope,
                    "primary-trader gateway road envelope");
        }
    }

    record CityProposal(
            String candidateId,
            MacroZone zone,
            WorldBlueprintV3.Bounds cityBuiltBounds,
            Optional<WorldBlueprintV3.EntranceSpec> startSpawnGateway,
            Optional<LocalPlaceEnvelope.PlacedEnvelope> drySpawnCorridor,
            List<GatewayCandidate> cityEdgeCandidates,
            List<GatewayCandidate> roadsideCandidates
    ) {
        /**
         * Keeps these rules: spawn gateway and corridor come together, and START_FOREST requires
         * them. Both lists are sorted by id, and ids are unique across both tiers. Without that
         * uniqueness, one shared evaluation list could hold an id twice and break
         * SelectionOutcome's check.
         */
        CityProposal {
            candidateId = requireNonBlank(candidateId, "primary-trader city candidate id");
            Objects.requireNonNull(zone, "primary-trader city zone");
            Objects.requireNonNull(
                    cityBuiltBounds,
                    "primary-trader owning city bounds");
            startSpawnGateway =
                    Objects.requireNonNull(startSpawnGateway, "primary-trader start gateway");
            drySpawnCorridor = Objects.requireNonNull(
                    drySpawnCorridor,
                    "primary-trader dry spawn corridor");
            if (startSpawnGateway.isPresent() != drySpawnCorridor.isPresent()) {
                throw new IllegalArgumentException(
                        "start gateway and complete dry corridor must be present together");
            }
            if (zone == MacroZone.START_FOREST && startSpawnGateway.isEmpty()) {
                throw new IllegalArgumentException(
                        "START_FOREST city proposal requires its spawn reservation");
            }
            cityEdgeCandidates = canonicalCandidates(
                    cityEdgeCandidates,
                    "primary-trader city-edge candidates");
            roadsideCandidates = canonicalCandidates(
                    roadsideCandidates,
                    "primary-trader roadside candidates");
            Set<String> candidateIds = new HashSet<>();
            for (GatewayCandidate candidate : cityEdgeCandidates) {
                if (!candidateIds.add(candidate.candidateId())) {
                    throw new IllegalArgumentException(
                            "duplicate primary-trader candidate id "
                                    + candidate.candidateId());
                }
            }
            for (GatewayCandidate candidate : roadsideCandidates) {
                if (!candidateIds.add(candidate.candidateId())) {
                    throw new IllegalArgumentException(
                            "duplicate primary-trader candidate id "
                                    + candidate.candidateId());
                }
            }
        }
    }

    /**
     * Must return a non-null status; selectCandidates calls it at most once per candidate id.
     */
    @FunctionalInterface
    interface ExactAuthority {
        ExactStatus evaluate(CityProposal proposal, GatewayCandidate candidate);
    }

    record SelectionOutcome(
            ExactStatus status,
            GatewayCandidate selectedCandidate,
            List<String> evaluatedIds
    ) {
        /**
         * An outcome has a selected candidate only when it is ACCEPT. Its evaluated ids are
         * non-blank and distinct. An accepted candidate must be the last id evaluated.
         */
        SelectionOutcome {
            status = Objects.requireNonNull(
                    status,
                    "primary-trader selection status");
            evaluatedIds = List.copyOf(Objects.requireNonNull(
                    evaluatedIds,
                    "primary-trader evaluated candidate ids"));
            if ((status == ExactStatus.ACCEPT) != (selectedCandidate != null)) {
                throw new IllegalArgumentException(
                        "only an accepted primary-trader outcome has a selected candidate");
            }
            Set<String> unique = new HashSet<>();
            for (String evaluatedId : evaluatedIds) {
                if (!unique.add(requireNonBlank(
                        evaluatedId,
                        "primary-trader evaluated candidate id"))) {
                    throw new IllegalArgumentException(
                            "primary-trader candidate evaluated more than once");
                }
            }
            if (selectedCandidate != null
                    && (evaluatedIds.isEmpty()
                    || !evaluatedIds.getLast().equals(selectedCandidate.candidateId()))) {
                throw new IllegalArgumentException(
                        "selected primary-trader candidate must be the last exact evaluation");
            }
        }
    }

    /**
     * Non-negative per-axis gaps, held as long so the squaring in boundsDistanceInBand stays in
     * range after its early exit.
     */
    private record BoundsDelta(long dx, long dz) {
    }
}
