/*
 * Immutable road network plan whose hash is checked against its own content. The compact
 * constructor sorts and validates segments, then enforces one dimension across the origin, the
 * endpoints and the height samples. It recomputes the SHA-256 of the JSON-encoded HashPayload and
 * rejects any supplied hash that differs. create is how a matching hash is obtained, and
 * withDimension rebuilds through create so the hash follows the moved coordinates. Segment
 * normalizes its own lists on construction, so hashing sees a canonical order whatever the input
 * order.
 */
package de.quavero.settlements.runtime.api;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.Hashing;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Versioned road plan whose SHA-256 hash covers its normalized content.
 */
public record RoadPlanDescriptor(int planVersion, String planHash, WorldPoint worldOrigin, int gridCellSize,
        List<Segment> segments) {
    public static final int CURRENT_PLAN_VERSION = 1;
    private static final Comparator<Segment> SEGMENT_ORDER = Comparator.comparing(Segment::segmentId);

    public RoadPlanDescriptor {
        if (planVersion <= 0) throw new IllegalArgumentException("road plan version must be positive");
        Objects.requireNonNull(worldOrigin, "worldOrigin");
        if (gridCellSize <= 0) throw new IllegalArgumentException("road plan grid size must be positive");
        segments = normalizeSegments(segments);
        validateDimensions(worldOrigin.dimension(), segments);
        // A null hash is replaced and case is folded before the format check, so an uppercase hex
        // hash of the correct content is accepted.
        planHash = planHash == null ? "" : planHash.toLowerCase(Locale.ROOT);
        if (!Hashing.isSha256(planHash)) {
            throw new IllegalArgumentException("road plan hash must be a lowercase SHA-256 value");
        }
        // Segments are already normalized here, so a plan listing the same segments in another
        // order yields the same hash.
        String computed = computeHash(planVersion, worldOrigin, gridCellSize, segments);
        if (!computed.equals(planHash)) {
            throw new IllegalArgumentException("road plan hash does not match normalized descriptor");
        }
    }

    /** Creates a plan with stable segment ordering and its canonical SHA-256 hash. */
    public static RoadPlanDescriptor create(int planVersion, WorldPoint worldOrigin, int gridCellSize,
            List<Segment> segments) {
        // The hash is computed over the normalized list, and the constructor then normalizes and
        // hashes again. This succeeds because sorting an already sorted list changes nothing,
        // while an invalid version or grid size still fails in the constructor.
        Objects.requireNonNull(worldOrigin, "worldOrigin");
        List<Segment> normalized = normalizeSegments(segments);
        String hash = computeHash(planVersion, worldOrigin, gridCellSize, normalized);
        return new RoadPlanDescriptor(planVersion, hash, worldOrigin, gridCellSize, normalized);
    }

    /** Returns this plan moved into the given dimension, keeping all coordinates. */
    public RoadPlanDescriptor withDimension(String dimension) {
        if (dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("road plan dimension is required");
        }
        // An unchanged dimension returns this instance. Otherwise the origin, the endpoints and
        // every height sample move while chunks and plot ids stay, and create recomputes the hash
        // because the dimension is part of the hashed content.
        if (worldOrigin.dimension().equals(dimension)) return this;
        List<Segment> moved = segments.stream()
                .map(segment -> segment.withDimension(dimension)).toList();
        return create(planVersion, point(worldOrigin, dimension), gridCellSize, moved);
    }

    private static String computeHash(int planVersion, WorldPoint worldOrigin, int gridCellSize,
            List<Segment> segments) {
        // planHash is not part of HashPayload, so the hash never covers itself.
        return Hashing.sha256(DtcJson.toJsonBytes(
                new HashPayload(planVersion, worldOrigin, gridCellSize, segments)));
    }

    private static List<Segment> normalizeSegments(List<Segment> source) {
        if (source == null) return List.of();
        List<Segment> normalized = source.stream()
                .map(segment -> Objects.requireNonNull(segment, "road plan segment")).sorted(SEGMENT_ORDER).toList();
        Set<String> ids = new HashSet<>();
        for (Segment segment : normalized) {
            // Segment trims its ids, so " a" and "a" count as the same id and throw.
            if (!ids.add(segment.segmentId())) {
                throw new IllegalArgumentException("duplicate persisted road segment id: " + segment.segmentId());
            }
        }
        return normalized;
    }

    private static void validateDimensions(String dimension, List<Segment> segments) {
        for (Segment segment : segments) {
            // Every segment's start, end and height samples must share the origin's dimension,
            // compared by exact string equality.
            if (!dimension.equals(segment.worldStart().dimension())
                    || !dimension.equals(segment.worldEnd().dimension())
                    || segment.absoluteHeightProfile().stream()
                            .anyMatch(sample -> !dimension.equals(sample.position().dimension()))) {
                throw new IllegalArgumentException("road segment dimension differs from road plan origin: "
                        + segment.segmentId());
            }
        }
    }

    private static WorldPoint point(WorldPoint source, String dimension) {
        return new WorldPoint(dimension, source.x(), source.y(), source.z());
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException(field + " is required");
        // Returns the trimmed value, so surrounding whitespace never reaches ids or the hash.
        return value.trim();
    }

    private record HashPayload(int planVersion, WorldPoint worldOrigin, int gridCellSize, List<Segment> segments) {}

    public enum RoadClass { MAIN, SECONDARY, ACCESS }

    /** One road segment with its height profile, affected chunks and plot ids. */
    public record Segment(String segmentId, RoadClass roadClass, int width, WorldPoint worldStart, WorldPoint worldEnd,
            List<HeightSample> absoluteHeightProfile, List<AffectedChunk> affectedChunks, List<String> plotIds) {
        private static final Comparator<HeightSample> HEIGHT_ORDER =
                Comparator.comparingInt(HeightSample::sampleIndex);
        private static final Comparator<AffectedChunk> CHUNK_ORDER =
                Comparator.comparingInt(AffectedChunk::chunkX).thenComparingInt(AffectedChunk::chunkZ);

        public Segment {
            segmentId = requireText(segmentId, "segment id");
            Objects.requireNonNull(roadClass, "roadClass");
            if (width <= 0) throw new IllegalArgumentException("road segment width must be positive");
            Objects.requireNonNull(worldStart, "worldStart");
            Objects.requireNonNull(worldEnd, "worldEnd");
            // Samples are sorted by index and must then read exactly 0, 1, 2 and so on. Example:
            // indexes 2, 0, 1 pass after sorting; 0, 2 fails at position 1; 0, 0 fails as a
            // duplicate at position 1.
            absoluteHeightProfile = absoluteHeightProfile == null ? List.of() : absoluteHeightProfile.stream()
                    .map(sample -> Objects.requireNonNull(sample, "height sample"))
                    .sorted(HEIGHT_ORDER).toList();
            if (absoluteHeightProfile.isEmpty()) {
                throw new IllegalArgumentException("road segment needs an absolute height profile");
            }
            for (int index = 0; index < absoluteHeightProfile.size(); ++index) {
                if (absoluteHeightProfile.get(index).sampleIndex() != index) {
                    throw new IllegalArgumentException(
                            "road height samples must use unique contiguous indexes starting at zero");
                }
            }
            // Duplicate chunks are dropped by record equality and the rest are ordered by x, then
            // z; at least one must remain.
            affectedChunks = affectedChunks == null ? List.of() : affectedChunks.stream()
                    .map(chunk -> Objects.requireNonNull(chunk, "affected chunk")).distinct()
                    .sorted(CHUNK_ORDER).toList();
            if (affectedChunks.isEmpty()) {
                throw new IllegalArgumentException("road segment needs at least one affected chunk");
            }
            // Plot ids are trimmed, deduplicated and sorted, and an empty list is allowed, unlike
            // samples and chunks.
            plotIds = plotIds == null ? List.of() : plotIds.stream()
                    .map(id -> requireText(id, "plot id")).distinct().sorted().toList();
        }

        private Segment withDimension(String dimension) {
            // Rebuilds through the canonical constructor, so the moved segment is validated again;
            // sample indexes are kept.
            return new Segment(segmentId, roadClass, width, point(worldStart, dimension),
                    point(worldEnd, dimension), absoluteHeightProfile.stream()
                    .map(sample -> new HeightSample(sample.sampleIndex(), point(sample.position(), dimension)))
                    .toList(), affectedChunks, plotIds);
        }
    }

    /** Indexed position in a segment's height profile. */
    public record HeightSample(int sampleIndex, WorldPoint position) {
        public HeightSample {
            // Only non-negativity is checked here; uniqueness and contiguity are enforced by
            // Segment.
            if (sampleIndex < 0) throw new IllegalArgumentException("negative road height sample index");
            Objects.requireNonNull(position, "position");
        }
    }

    public record AffectedChunk(int chunkX, int chunkZ) {}
}
