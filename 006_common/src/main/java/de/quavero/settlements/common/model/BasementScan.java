/*
 * Holds the result of a basement scan. It records whether a basement was found, its bounds and
 * height range, entrances, counts, confidence and any issues needing manual review. The
 * constructor puts both lists into a fixed order, so scans of the same data compare equal.
 */
package de.quavero.settlements.common.model;

import java.util.List;
import java.util.Locale;

public record BasementScan(
        int schemaVersion,
        boolean completed,
        Status status,
        boolean hasBasement,
        Geometry.Bounds bounds,
        int minY,
        int maxY,
        boolean accessible,
        List<Geometry.BlockPosition> entrancePositions,
        int blockCount,
        int roomCount,
        double confidence,
        List<ReviewIssue> reviewIssues,
        String contentHash
) {
    public BasementScan {
        // An absent status falls back to REVIEW_REQUIRED, so an unclassified scan is sent to
        // review instead of being treated as either outcome.
        status = status == null ? Status.REVIEW_REQUIRED : status;
        // Entrances are sorted by their natural order and deduplicated. Review issues below are
        // sorted but keep their duplicates.
        entrancePositions = entrancePositions == null
                ? List.of()
                : entrancePositions.stream().sorted().distinct().toList();
        reviewIssues = reviewIssues == null ? List.of() : reviewIssues.stream().sorted().toList();
        contentHash = ModelSupport.text(contentHash).toLowerCase(Locale.ROOT);
        // Rejects a non-finite confidence through ModelSupport; no range such as 0 to 1 is
        // enforced here.
        ModelSupport.requireFinite(confidence, "confidence");
    }

    public enum Status {
        BASEMENT,
        NO_BASEMENT,
        REVIEW_REQUIRED
    }

    public record ReviewIssue(String code, Geometry.BlockPosition position, String reason)
            implements Comparable<ReviewIssue> {
        public ReviewIssue {
            code = ModelSupport.text(code);
            reason = ModelSupport.text(reason);
        }

        /**
         * Orders by code, then by position with a missing position first, then by reason. For
         * example, of two "blocked" issues, the one without a position sorts first.
         */
        @Override
        public int compareTo(ReviewIssue other) {
            int byCode = code.compareTo(other.code);
            if (byCode != 0) {
                return byCode;
            }
            if (position == null && other.position != null) {
                return -1;
            }
            if (position != null && other.position == null) {
                return 1;
            }
            if (position != null) {
                int byPosition = position.compareTo(other.position);
                if (byPosition != 0) {
                    return byPosition;
                }
            }
            return reason.compareTo(other.reason);
        }
    }
}
