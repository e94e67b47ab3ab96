/*
 * Builds an immutable spatial index of confirmed foreign structure starts that settlement
 * generation must keep clear of, and answers whether a point, a square route footprint or a
 * local-place envelope comes closer to any start than that start's separation distance. create
 * resolves each start against a frozen connector registry to get its separation, its authority and
 * an optional entrance corridor taken from connection profiles. The constructor sorts starts by
 * target key, rejects duplicates, registers each start in the 256-block buckets its protection
 * zone reaches, and hashes everything into a fingerprint. Queries read only the relevant buckets,
 * then run exact squared-distance checks against each candidate's bounds.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

import de.morau.dtccore.api.DtcStructureConnectorDefinition;
import de.morau.dtccore.api.DtcStructureConnectorEntranceSchema;
import de.morau.dtccore.api.DtcStructureConnectorProviderDefinition;
import de.morau.dtccore.api.DtcStructureConnectorProviderRegistry;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalPlaceEnvelope;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class ForeignStructureProtectionIndex {
    /**
     * Floor for every start's separation: ProtectedStart rejects anything smaller, and create
     * raises smaller registry values up to it.
     */
    public static final int MINIMUM_FOREIGN_SEPARATION_BLOCKS = 100;
    /**
     * Edge length of a square bucket cell; a point query reads only the one cell that contains it.
     */
    private static final int BUCKET_SIZE_BLOCKS = 256;
    /**
     * Provider and definition identifiers recorded when no preplan-capable definition matches a
     * start, so ProtectedStart's non-blank identity check still passes.
     */
    private static final String UNCLAIMED_PROVIDER = "b7_settlements:unclaimed";
    private static final String UNCLAIMED_DEFINITION = "b7_settlements:unclaimed_structure";
    /**
     * Shared instance returned by empty() and by of() for null or empty input; its fingerprint
     * hashes only a zero count.
     */
    private static final ForeignStructureProtectionIndex EMPTY =
            new ForeignStructureProtectionIndex(List.of());

    private final List<ProtectedStart> starts;
    /**
     * Keyed by key(bucketX, bucketZ); a start appears in every bucket that its bounds expanded by
     * separation minus one overlap.
     */
    private final Map<Long, List<ProtectedStart>> buckets;
    private final String fingerprint;

    /**
     * Sorting by target key makes start order, candidate order and the fingerprint independent of
     * input order. A null element fails with NullPointerException, and a repeated target key fails
     * with IllegalArgumentException.
     */
    private ForeignStructureProtectionIndex(List<ProtectedStart> starts) {
        ArrayList<ProtectedStart> ordered = new ArrayList<>(starts == null ? List.of() : starts);
        ordered.sort(Comparator.comparing(ProtectedStart::targetKey));
        HashSet<String> targetKeys = new HashSet<>();
        for (ProtectedStart start : ordered) {
            Objects.requireNonNull(start, "foreign protected start");
            if (!targetKeys.add(start.targetKey())) {
                throw new IllegalArgumentException("duplicate foreign protected target "
                        + start.targetKey());
            }
        }
        this.starts = List.copyOf(ordered);
        HashMap<Long, ArrayList<ProtectedStart>> mutableBuckets = new HashMap<>();
        // Register each start in every bucket its protection zone reaches.
        for (ProtectedStart start : this.starts) {
            // A point is blocked only when its distance is below the separation, so on each axis
            // it lies at most separation - 1 blocks outside the bounds. For example, x bounds
            // 0..10 with separation 100 give query x -99..109, which spans buckets -1 and 0.
            Bounds query = start.bounds().expandedBy(start.minimumSeparationBlocks() - 1);
            int minimumBucketX = Math.floorDiv(query.minX(), BUCKET_SIZE_BLOCKS);
            int maximumBucketX = Math.floorDiv(query.maxX(), BUCKET_SIZE_BLOCKS);
            int minimumBucketZ = Math.floorDiv(query.minZ(), BUCKET_SIZE_BLOCKS);
            int maximumBucketZ = Math.floorDiv(query.maxZ(), BUCKET_SIZE_BLOCKS);
            for (int bucketX = minimumBucketX; bucketX <= maximumBucketX; bucketX++) {
                for (int bucketZ = minimumBucketZ; bucketZ <= maximumBucketZ; bucketZ++) {
                    mutableBuckets.computeIfAbsent(key(bucketX, bucketZ),
                            ignored -> new ArrayList<>()).add(start);
                }
            }
        }
        // Each bucket list and the map itself are copied to immutable forms, so the finished index
        // cannot be changed through any query.
        HashMap<Long, List<ProtectedStart>> immutableBuckets = new HashMap<>();
        mutableBuckets.forEach((key, values) -> immutableBuckets.put(key, List.copyOf(values)));
        this.buckets = Map.copyOf(immutableBuckets);
        this.fingerprint = fingerprint(this.starts);
    }

    public static ForeignStructureProtectionIndex empty() {
        return EMPTY;
    }

    public static ForeignStructureProtectionIndex of(List<ProtectedStart> starts) {
        return starts == null || starts.isEmpty()
                ? EMPTY
                : new ForeignStructureProtectionIndex(starts);
    }

    /**
     * The registry must be frozen so its set of definitions is fixed, and every start must be a
     * confirmed generated start. An input that breaks either rule throws IllegalArgumentException
     * instead of being skipped.
     */
    public static ForeignStructureProtectionIndex create(
            List<ExternalPoiConnectionPlanner.ConfirmedStructureStart> confirmedStarts,
            List<ExternalPoiConnectionProfile> profiles,
            DtcStructureConnectorProviderRegistry registry) {
        confirmedStarts = confirmedStarts == null ? List.of() : List.copyOf(confirmedStarts);
        profiles = profiles == null ? List.of() : List.copyOf(profiles);
        Objects.requireNonNull(registry, "frozen connector provider registry");
        if (!registry.isFrozen()) {
            throw new IllegalArgumentException(
                    "foreign protection requires a frozen registry");
        }
        // Flattens each provider's definitions into pairs sorted by provider id, then definition
        // id, so the selections made below do not depend on registry iteration order.
        List<ProviderMatch> definitions = registry.providerDefinitions().stream()
                .flatMap(provider -> provider.connectorDefinitions().stream()
                        .map(definition -> new ProviderMatch(provider, definition)))
                .sorted(Comparator.comparing((ProviderMatch match) ->
                        match.provider().providerId()).thenComparing(match ->
                        match.definition().definitionId())).toList();
        ArrayList<ProtectedStart> protectedStarts = new ArrayList<>(confirmedStarts.size());
        for (ExternalPoiConnectionPlanner.ConfirmedStructureStart start : confirmedStarts) {
            Objects.requireNonNull(start, "confirmed foreign structure start");
            if (!start.confirmedGeneratedStart()) {
                throw new IllegalArgumentException(
                        "foreign protection accepts only generated CONFIRMED_PREPLAN starts: "
                                + start.targetKey());
            }
            // Only definitions that are preplan-capable and whose matcher accepts this start's
            // structure id take part.
            List<ProviderMatch> matches = definitions.stream().filter(match ->
                    match.definition().placementPhase().preplanCapable()).filter(match ->
                    match.definition().matchesStructureId(start.structureId())).toList();
            // The authority is the match with the largest separation; ties go to the greatest
            // provider id, then the greatest definition id, because max keeps the largest. It is
            // null when nothing matched.
            ProviderMatch authority = matches.stream()
                    .max(Comparator.comparingInt((ProviderMatch match) ->
                            match.definition().minimumSeparationBlocks())
                            .thenComparing(match -> match.provider().providerId())
                            .thenComparing(match -> match.definition().definitionId()))
                    .orElse(null);
            // With matches at 64 and 160 blocks the separation is 160; with no matches, or only
            // smaller values, it is 100.
            int separation = Math.max(MINIMUM_FOREIGN_SEPARATION_BLOCKS,
                    matches.stream().mapToInt(match ->
                            match.definition().minimumSeparationBlocks()).max().orElse(0));
            Optional<EntranceCorridor> corridor = entranceCorridor(
                    start, profiles, authority, separation);
            // Only the horizontal x and z extent of the rotated bounds is carried into the index.
            ExternalPoiConnectionPlan.Bounds source = start.rotatedBounds();
            protectedStarts.add(new ProtectedStart(start.targetKey(), start.structureId(),
                    authority == null ? UNCLAIMED_PROVIDER : authority.provider().providerId(),
                    authority == null ? UNCLAIMED_DEFINITION : authority.definition().definitionId(),
                    new Bounds(source.minX(), source.minZ(), source.maxX(), source.maxZ()),
                    separation, corridor));
        }
        // An empty input list ends up as the shared EMPTY instance.
        return of(protectedStarts);
    }

    public List<ProtectedStart> starts() {
        return starts;
    }

    public String fingerprint() {
        return fingerprint;
    }

    public boolean isEmpty() {
        return starts.isEmpty();
    }

    /**
     * No target is authorized here, so no entrance corridor can exempt the point.
     */
    public boolean blocksPoint(int blockX, int blockZ) {
        return blocksPoint(blockX, blockZ, Optional.empty());
    }

    /**
     * Returns true at the first candidate within separation that does not exempt the point. An
     * exemption needs the authorized key to equal that start's key and the point to lie in that
     * start's corridor. A point inside its own corridor is still blocked if another start is too
     * close, and a null Optional counts as empty.
     */
    public boolean blocksPoint(int blockX, int blockZ, Optional<String> authorizedTargetKey) {
        if (starts.isEmpty()) {
            return false;
        }
        authorizedTargetKey = authorizedTargetKey == null ? Optional.empty() : authorizedTargetKey;
        for (ProtectedStart start : candidates(blockX, blockZ)) {
            if (!closerThanMinimum(blockX, blockZ, start)) {
                continue;
            }
            boolean authorized = authorizedTargetKey.isPresent()
                    && authorizedTargetKey.orElseThrow().equals(start.targetKey())
                    && start.entranceCorridor().map(corridor ->
                    corridor.bounds().contains(blockX, blockZ)).orElse(false);
            if (!authorized) {
                return true;
            }
        }
        return false;
    }

    public boolean blocksFootprint(int centerX, int centerZ, int radius,
            Optional<String> authorizedTargetKey) {
        // The square footprint has side 2 * radius + 1, so a radius of 16 checks at most 33 * 33 =
        // 1089 points.
        if (radius < 0 || radius > 16) {
            throw new IllegalArgumentException("foreign route footprint radius must be 0..16");
        }
        if (starts.isEmpty()) {
            return false;
        }
        for (int x = centerX - radius; x <= centerX + radius; x++) {
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                if (blocksPoint(x, z, authorizedTargetKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Envelope bounds are local, so the anchor is added to place them in world space; addExact
     * throws ArithmeticException on overflow. That conversion runs before the empty check, so an
     * overflowing envelope throws even on an empty index. Entrance corridors never exempt an
     * envelope.
     */
    public boolean blocksEnvelope(LocalPlaceEnvelope envelope,
            RegionalSettlementPlan.Point anchor) {
        Objects.requireNonNull(envelope, "foreign-protected local-place envelope");
        Objects.requireNonNull(anchor, "foreign-protected local-place anchor");
        LocalPlaceEnvelope.Bounds local = envelope.bounds();
        Bounds worldBounds = new Bounds(
                Math.addExact(local.minX(), anchor.x()),
                Math.addExact(local.minZ(), anchor.z()),
                Math.addExact(local.maxX(), anchor.x()),
                Math.addExact(local.maxZ(), anchor.z()));
        if (starts.isEmpty()) {
            return false;
        }
        for (ProtectedStart start : candidates(worldBounds)) {
            // Comparing squared values in long avoids a square root and keeps separations near the
            // int limit from overflowing.
            long thresholdSquared = Math.multiplyExact(
                    (long) start.minimumSeparationBlocks(), start.minimumSeparationBlocks());
            // Each row span is a run of x values at one z. For a span x 0..20 at z 5 and start
            // bounds x 50..60, z 0..10, dx is 30 and dz is 0, so 900 < 10000 blocks at separation
            // 100.
            for (LocalPlaceEnvelope.RowSpan span : envelope.rowSpans()) {
                long worldZ = Math.addExact((long) anchor.z(), (long) span.z());
                long worldMinX = Math.addExact((long) anchor.x(), (long) span.minX());
                long worldMaxX = Math.addExact((long) anchor.x(), (long) span.maxX());
                long dx = intervalDistance(worldMinX, worldMaxX,
                        start.bounds().minX(), start.bounds().maxX());
                long dz = axisDistance(worldZ, start.bounds().minZ(), start.bounds().maxZ());
                if (squaredDistance(dx, dz) < thresholdSquared) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One bucket is enough, because the constructor placed each start in every bucket its
     * protection zone reaches.
     */
    private List<ProtectedStart> candidates(int blockX, int blockZ) {
        return buckets.getOrDefault(key(
                Math.floorDiv(blockX, BUCKET_SIZE_BLOCKS),
                Math.floorDiv(blockZ, BUCKET_SIZE_BLOCKS)), List.of());
    }

    /**
     * A start can sit in several overlapping buckets, so candidates are de-duplicated by target
     * key and then sorted to keep the order deterministic.
     */
    private List<ProtectedStart> candidates(Bounds bounds) {
        int minimumBucketX = Math.floorDiv(bounds.minX(), BUCKET_SIZE_BLOCKS);
        int maximumBucketX = Math.floorDiv(bounds.maxX(), BUCKET_SIZE_BLOCKS);
        int minimumBucketZ = Math.floorDiv(bounds.minZ(), BUCKET_SIZE_BLOCKS);
        int maximumBucketZ = Math.floorDiv(bounds.maxZ(), BUCKET_SIZE_BLOCKS);
        HashSet<String> seen = new HashSet<>();
        ArrayList<ProtectedStart> result = new ArrayList<>();
        for (int bucketX = minimumBucketX; bucketX <= maximumBucketX; bucketX++) {
            for (int bucketZ = minimumBucketZ; bucketZ <= maximumBucketZ; bucketZ++) {
                for (ProtectedStart start : buckets.getOrDefault(key(bucketX, bucketZ), List.of())) {
                    if (seen.add(start.targetKey())) {
                        result.add(start);
                    }
                }
            }
        }
        result.sort(Comparator.comparing(ProtectedStart::targetKey));
        return result;
    }

    /**
     * Measures the Euclidean distance to the nearest point of the rectangle and compares it
     * strictly. With x bounds 0..10 and separation 100, the point (110, 0) gives 10000, which is
     * not below 10000 and so is allowed, while (109, 0) is blocked.
     */
    private static boolean closerThanMinimum(int x, int z, ProtectedStart start) {
        long dx = axisDistance(x, start.bounds().minX(), start.bounds().maxX());
        long dz = axisDistance(z, start.bounds().minZ(), start.bounds().maxZ());
        long threshold = start.minimumSeparationBlocks();
        return squaredDistance(dx, dz) < threshold * threshold;
    }

    /**
     * No corridor is built when there is no authority, when the authority's entrance schema
     * resolution is NONE, or when the best profile is missing, is tag-based or has no entrance
     * offset. Otherwise the offset is rotated with the structure, added to the origin and moved
     * onto the bounds edge that faces outward.
     */
    private static Optional<EntranceCorridor> entranceCorridor(
            ExternalPoiConnectionPlanner.ConfirmedStructureStart start,
            List<ExternalPoiConnectionProfile> profiles,
            ProviderMatch authority,
            int separation) {
        ExternalPoiConnectionProfile profile = matchingProfile(start, profiles).orElse(null);
        if (authority == null
                || authority.definition().entranceSchema().resolution()
                == DtcStructureConnectorEntranceSchema.Resolution.NONE
                || profile == null || profile.structureTag()
                || profile.entrance().isEmpty()) {
            return Optional.empty();
        }
        ExternalPoiConnectionProfile.EntranceOffset entrance = profile.entrance().orElseThrow()
                .rotate(start.rotationQuarterTurns());
        int x = Math.addExact(start.origin().x(), entrance.x());
        int z = Math.addExact(start.origin().z(), entrance.z());
        ExternalPoiConnectionPlan.Point boundary = boundaryPoint(new ExternalPoiConnectionPlan.Point(x, z),
                start.rotatedBounds(), entrance.outward());
        return Optional.of(corridor(start.targetKey(), boundary.x(), boundary.z(),
                entrance.outward(), Math.max(1, profile.roadWidthBlocks()), separation));
    }

    /**
     * The corridor runs separation blocks outward from the entrance and reaches at least one block
     * on each side. With stepX 0, stepZ 1, entrance (10, 0), separation 100 and width 5, half is 2
     * and the bounds are x 8..12, z 0..100.
     */
    private static EntranceCorridor corridor(String targetKey, int entranceX, int entranceZ,
            ExternalPoiConnectionProfile.Direction outward, int width, int separation) {
        int half = Math.max(1, width / 2);
        int endX = Math.addExact(entranceX, Math.multiplyExact(outward.stepX(), separation));
        int endZ = Math.addExact(entranceZ, Math.multiplyExact(outward.stepZ(), separation));
        // Widening applies only on the axis where the outward step is zero, that is, across the
        // direction of travel.
        int lateralX = outward.stepX() == 0 ? half : 0;
        int lateralZ = outward.stepZ() == 0 ? half : 0;
        return new EntranceCorridor(targetKey,
                new RegionalSettlementPlan.Point(entranceX, entranceZ), outward,
                new Bounds(Math.min(entranceX, endX) - lateralX,
                        Math.min(entranceZ, endZ) - lateralZ,
                        Math.max(entranceX, endX) + lateralX,
                        Math.max(entranceZ, endZ) + lateralZ));
    }

    /**
     * Clamps the point into the bounds, then moves it onto the edge facing outward. With x bounds
     * 0..20, z bounds 0..30, point (25, 12) and EAST, the result is (20, 12).
     */
    private static ExternalPoiConnectionPlan.Point boundaryPoint(
            ExternalPoiConnectionPlan.Point point,
            ExternalPoiConnectionPlan.Bounds bounds,
            ExternalPoiConnectionProfile.Direction outward) {
        int x = Math.max(bounds.minX(), Math.min(bounds.maxX(), point.x()));
        int z = Math.max(bounds.minZ(), Math.min(bounds.maxZ(), point.z()));
        return switch (outward) {
            case NORTH -> new ExternalPoiConnectionPlan.Point(x, bounds.minZ());
            case EAST -> new ExternalPoiConnectionPlan.Point(bounds.maxX(), z);
            case SOUTH -> new ExternalPoiConnectionPlan.Point(x, bounds.maxZ());
            case WEST -> new ExternalPoiConnectionPlan.Point(bounds.minX(), z);
        };
    }

    /**
     * Tag profiles match by tag membership and the others match by exact structure id. The highest
     * priority wins, with ties going to the lexicographically smallest selector, because
     * reversed() applies only to the priority comparison.
     */
    private static Optional<ExternalPoiConnectionProfile> matchingProfile(
            ExternalPoiConnectionPlanner.ConfirmedStructureStart start,
            List<ExternalPoiConnectionProfile> profiles) {
        return profiles.stream()
                .filter(profile -> profile.structureTag()
                        ? start.structureTags().contains(profile.selector())
                        : start.structureId().equals(profile.selector()))
                .sorted(Comparator
                        .comparingInt(ExternalPoiConnectionProfile::priority).reversed()
                        .thenComparing(ExternalPoiConnectionProfile::selector))
                .findFirst();
    }

    /**
     * Strings carry a length prefix and ints are written as fixed 4-byte big-endian values, with a
     * 1 or 0 marker for the corridor. Different field splits therefore yield different byte
     * streams, and the result is 64 lowercase hex characters.
     */
    private static String fingerprint(List<ProtectedStart> starts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            update(digest, starts.size());
            for (ProtectedStart start : starts) {
                update(digest, start.targetKey());
                update(digest, start.structureId());
                update(digest, start.providerId());
                update(digest, start.definitionId());
                update(digest, start.bounds().minX());
                update(digest, start.bounds().minZ());
                update(digest, start.bounds().maxX());
                update(digest, start.bounds().maxZ());
                update(digest, start.minimumSeparationBlocks());
                if (start.entranceCorridor().isPresent()) {
                    EntranceCorridor corridor = start.entranceCorridor().orElseThrow();
                    update(digest, 1);
                    update(digest, corridor.entrance().x());
                    update(digest, corridor.entrance().z());
                    update(digest, corridor.outward().name());
                    update(digest, corridor.bounds().minX());
                    update(digest, corridor.bounds().minZ());
                    update(digest, corridor.bounds().maxX());
                    update(digest, corridor.bounds().maxZ());
                } else {
                    update(digest, 0);
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /**
     * The UTF-8 byte length comes before the bytes, so adjacent strings such as "ab" + "c" and "a"
     * + "bc" hash differently.
     */
    private static void update(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        update(digest, bytes.length);
        digest.update(bytes);
    }

    /**
     * Writes the four bytes from most to least significant, so the hash does not depend on
     * platform byte order.
     */
    private static void update(MessageDigest digest, int value) {
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }

    // Packs both bucket coordinates into a single map key.
    private static long key(int x, int z) {
        // x fills the upper 32 bits and z is masked into the lower 32 bits, so a negative z cannot
        // spill sign bits into x. For example, (0, -1) gives 0x00000000FFFFFFFF, while (-1, -1)
        // gives all ones.
        return ((long) x << 32) ^ (z & 0xffff_ffffL);
    }

    /**
     * Gap between two closed intervals; overlapping or touching intervals give 0. For example,
     * 0..20 against 50..60 gives 30.
     */
    private static long intervalDistance(long firstMin, long firstMax, long secondMin, long secondMax) {
        if (firstMax < secondMin) {
            return secondMin - firstMax;
        }
        return secondMax < firstMin ? firstMin - secondMax : 0L;
    }

    /**
     * Distance from a value to a closed interval, 0 inside it. For example, 110 against 0..10
     * gives 100.
     */
    private static long axisDistance(long value, long minimum, long maximum) {
        if (value < minimum) {
            return minimum - value;
        }
        return value > maximum ? value - maximum : 0L;
    }

    /**
     * Uses exact arithmetic, so extreme coordinates throw ArithmeticException instead of wrapping
     * into a small distance.
     */
    private static long squaredDistance(long dx, long dz) {
        return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
    }

    /**
     * Inclusive block rectangle in the x/z plane; inverted bounds throw IllegalArgumentException,
     * so min never exceeds max.
     */
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
        public Bounds {
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("invalid foreign protection bounds");
            }
        }

        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        /**
         * Only called with separation minus one, which ProtectedStart keeps at 99 or more;
         * expanding past the int range throws.
         */
        private Bounds expandedBy(int blocks) {
            if (blocks < 0) {
                throw new IllegalArgumentException("negative protection expansion");
            }
            return new Bounds(
                    Math.subtractExact(minX, blocks), Math.subtractExact(minZ, blocks),
                    Math.addExact(maxX, blocks), Math.addExact(maxZ, blocks));
        }
    }

    /**
     * The corridor must name a non-blank target and contain its own entrance point, which
     * corridor() guarantees because the rectangle is built from the entrance outward.
     */
    public record EntranceCorridor(String targetKey,
            RegionalSettlementPlan.Point entrance,
            ExternalPoiConnectionProfile.Direction outward,
            Bounds bounds) {
        public EntranceCorridor {
            if (targetKey == null || targetKey.isBlank()) {
                throw new IllegalArgumentException("entrance corridor target key is required");
            }
            Objects.requireNonNull(entrance, "foreign entrance corridor point");
            Objects.requireNonNull(outward, "foreign entrance corridor outward direction");
            Objects.requireNonNull(bounds, "foreign entrance corridor bounds");
            if (!bounds.contains(entrance.x(), entrance.z())) {
                throw new IllegalArgumentException(
                        "foreign entrance lies outside its corridor");
            }
        }
    }

    /**
     * Identity strings must be non-blank and the separation at least the 100-block floor. A null
     * corridor becomes empty, and any corridor must carry this start's own target key.
     */
    public record ProtectedStart(String targetKey,
            String structureId,
            String providerId,
            String definitionId,
            Bounds bounds,
            int minimumSeparationBlocks,
            Optional<EntranceCorridor> entranceCorridor) {
        public ProtectedStart {
            if (targetKey == null || targetKey.isBlank()
                    || structureId == null || structureId.isBlank()
                    || providerId == null || providerId.isBlank()
                    || definitionId == null || definitionId.isBlank()) {
                throw new IllegalArgumentException("foreign protected identity is required");
            }
            Objects.requireNonNull(bounds, "foreign protected rotated bounds");
            if (minimumSeparationBlocks < MINIMUM_FOREIGN_SEPARATION_BLOCKS) {
                throw new IllegalArgumentException(
                        "foreign protected separation must be at least 100 blocks");
            }
            entranceCorridor = entranceCorridor == null ? Optional.empty() : entranceCorridor;
            if (entranceCorridor.isPresent()
                    && !entranceCorridor.orElseThrow().targetKey().equals(targetKey)) {
                throw new IllegalArgumentException("foreign corridor belongs to another target");
            }
        }
    }

    /**
     * Pairs a definition with the provider that declared it, so sorting and authority selection
     * can read both ids.
     */
    private record ProviderMatch(DtcStructureConnectorProviderDefinition provider,
                                 DtcStructureConnectorDefinition definition) {
    }
}
