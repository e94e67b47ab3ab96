/*
 * Models each road as straight plan-view segments whose height runs linearly from one end to the
 * other, and answers per-column questions by scanning every piece for the closest point on its
 * segment. The scan in nearest feeds the other queries: pavedColumn checks the paved half width,
 * pavedBandTouchesBox samples a grid of columns through pavedColumn, and targetGroundY turns the
 * nearest earthwork piece into a ground height. That height sits one block under road level on the
 * paved band and slopes back toward natural ground across the blend band. Provider hands out the
 * pieces for each chunk.
 */
package de.quavero.dtc.biomes.worldgen;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

/**
 * Road corridor geometry shared by roads, bridges and tunnels.
 *
 * <p>The predicate is pure and cheap: queries look up the nearest segment
 * directly.
 */
public final class DtcV4RoadCorridorContract {
    public enum Kind {
        EARTHWORK,
        BRIDGE,
        TUNNEL
    }

    public record Piece(double x0, double z0, int y0, double x1, double z1, int y1, Kind kind, double halfWidthBlocks, int blendBlocks) {
        public Piece {
            Objects.requireNonNull(kind, "piece kind");
            // Written as a negated range so that a NaN half width fails too; valid widths run from
            // 0.5 to MAX_HALF_WIDTH inclusive, while y0 and y1 are not checked.
            if (!(halfWidthBlocks >= 0.5D && halfWidthBlocks <= MAX_HALF_WIDTH)) {
                throw new IllegalArgumentException("corridor half width is invalid");
            }
            if (blendBlocks < 0 || blendBlocks > MAX_BLEND_BLOCKS) {
                throw new IllegalArgumentException("corridor blend width is invalid");
            }
            for (double value : new double[] {x0, z0, x1, z1}) {
                if (!Double.isFinite(value)) {
                    throw new IllegalArgumentException("corridor piece coordinates are invalid");
                }
            }
        }

        public double influenceBlocks() {
            return halfWidthBlocks + blendBlocks;
        }

        /**
         * Conservative bounding-rectangle test: the segment's x/z extent is grown by the influence
         * width plus one block, and maxX + 1 and maxZ + 1 cover the far edge of the last block.
         * For example, a piece spanning x 0 to 10 with half width 2 and blend 3 gets padding 6, so
         * it still reaches a box starting at minX 16.
         */
        public boolean influencesBox(int minX, int minZ, int maxX, int maxZ) {
            final double padding = influenceBlocks() + 1.0D;
            final double segmentMinX = Math.min(x0, x1);
            final double segmentMaxX = Math.max(x0, x1);
            final double segmentMinZ = Math.min(z0, z1);
            final double segmentMaxZ = Math.max(z0, z1);
            return segmentMinX - padding <= maxX + 1
                    && segmentMaxX + padding >= minX
                    && segmentMinZ - padding <= maxZ + 1
                    && segmentMaxZ + padding >= minZ;
        }
    }

    /** Supplies the road pieces relevant to a chunk. */
    public interface Provider {
        long worldSeed();
        List<Piece> piecesForChunk(int chunkX, int chunkZ);

        /** Revision of the supplied road set; constant by default. */
        default long revision() {
            return 0L;
        }
    }

    public static final double MAX_HALF_WIDTH = 16.0D;

    public static final int MAX_BLEND_BLOCKS = 48;

    public static final double CUT_SLOPE = 1.0D;

    public static final double FILL_SLOPE = 0.60D;

    private DtcV4RoadCorridorContract() {
    }

    /**
     * parameter is the clamped position along the segment, from 0 at the start to 1 at the end;
     * roadY floors the interpolated height, so y0 64, y1 70 and parameter 0.5 give 67.
     */
    public record Nearest(Piece piece, double distance, double parameter) {
        public int roadY() {
            return (int) Math.floor(piece.y0() + (piece.y1() - piece.y0()) * parameter);
        }
    }

    /**
     * Measures from the block centre, projects it onto each segment and clamps to the end points.
     * Near-zero-length pieces use their start point. A later piece must be closer by more than
     * 1e-9 to win, so ties keep the earlier one. Returns null for an empty list.
     */
    public static Nearest nearest(List<Piece> pieces, int blockX, int blockZ) {
        final double px = blockX + 0.5D;
        final double pz = blockZ + 0.5D;
        Piece best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        double bestParameter = 0.0D;
        for (Piece piece : pieces) {
            final double dx = piece.x1() - piece.x0();
            final double dz = piece.z1() - piece.z0();
            final double lengthSquared = dx * dx + dz * dz;
            final double t = lengthSquared <= 1.0e-9D
                    ? 0.0D
                    : Math.max(0.0D, Math.min(1.0D, ((px - piece.x0()) * dx + (pz - piece.z0()) * dz) / lengthSquared));
            final double cx = piece.x0() + dx * t;
            final double cz = piece.z0() + dz * t;
            final double distance = Math.hypot(px - cx, pz - cz);
            if (distance < bestDistance - 1.0e-9D) {
                best = piece;
                bestDistance = distance;
                bestParameter = t;
            }
        }
        return best == null ? null : new Nearest(best, bestDistance, bestParameter);
    }

    public static boolean pavedColumn(List<Piece> pieces, int blockX, int blockZ) {
        final Nearest nearest = nearest(pieces, blockX, blockZ);
        return nearest != null && nearest.distance() <= nearest.piece().halfWidthBlocks();
    }

    /** Sampled, bounded intersection query between the paved band and a box. */
    public static boolean pavedBandTouchesBox(List<Piece> pieces, int minX, int minZ, int maxX, int maxZ) {
        if (pieces.isEmpty() || minX > maxX || minZ > maxZ) {
            return false;
        }
        final int spanX = maxX - minX + 1;
        final int spanZ = maxZ - minZ + 1;
        // The step is ceil(span / 32) but capped at 2, so spans up to 32 sample every column and
        // wider spans every second column.
        int stepX = Math.max(1, (spanX + 31) / 32);
        int stepZ = Math.max(1, (spanZ + 31) / 32);
        stepX = Math.min(stepX, 2);
        stepZ = Math.min(stepZ, 2);
        // The bound runs up to step - 1 past the maximum, and the sample is clamped to it, so the
        // last column and row are always tested. For minX 0 and maxX 49 with step 2, x = 50 is
        // sampled as 49.
        for (int x = minX; x <= maxX + stepX - 1; x += stepX) {
            final int sx = Math.min(x, maxX);
            for (int z = minZ; z <= maxZ + stepZ - 1; z += stepZ) {
                final int sz = Math.min(z, maxZ);
                if (pavedColumn(pieces, sx, sz)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the single nearest piece counts, so a nearer bridge or tunnel hides an earthwork piece
     * behind it. A result is returned only within that piece's influence width.
     */
    public static OptionalInt targetGroundY(List<Piece> pieces, int blockX, int blockZ, int naturalGroundY) {
        final Nearest nearest = nearest(pieces, blockX, blockZ);
        if (nearest == null) {
            return OptionalInt.empty();
        }
        final Piece piece = nearest.piece();
        if (nearest.distance() > piece.influenceBlocks()) {
            return OptionalInt.empty();
        }
        if (piece.kind() != Kind.EARTHWORK) {
            return OptionalInt.empty();
        }
        final int roadY = nearest.roadY();
        if (nearest.distance() <= piece.halfWidthBlocks()) {
            return OptionalInt.of(roadY - 1);
        }
        // Beyond the paved band, cutting may go down by one block per block outward and filling by
        // 0.6. For example, with half width 3, distance 5 and roadY 70, natural ground at 80
        // becomes 72, and natural ground at 60 is bounded to 68.8 and rounded toward the road to
        // 69.
        final double over = nearest.distance() - piece.halfWidthBlocks();
        final double maxCut = over * CUT_SLOPE;
        final double maxFill = over * FILL_SLOPE;
        final double delta = naturalGroundY - roadY;
        final double bounded = Math.max(-maxFill, Math.min(maxCut, delta));
        final int target = bounded >= 0.0D
                ? (int) Math.floor(roadY + bounded)
                : (int) Math.ceil(roadY + bounded);
        // Empty means the column needs no change.
        return target == naturalGroundY ? OptionalInt.empty() : OptionalInt.of(target);
    }
}
