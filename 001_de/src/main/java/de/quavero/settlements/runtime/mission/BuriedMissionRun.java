/*
 * Immutable record of one buried-supplies search: a center cell, a target two blocks below it, the
 * accepted digs in order, and the dig counts at which each of four refinement stages closed. The
 * compact constructor rejects any history that does not obey the stage and ring rules that
 * afterConfirmedDig follows. afterConfirmedDig returns either this run or a new one with one more
 * cell. ring derives the current search circle from the number of closed stages.
 */
package de.quavero.settlements.runtime.mission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Durable, server-owned historical path for exactly one running buried-supplies phase. */
public record BuriedMissionRun(
        UUID missionId,
        UUID ownerId,
        UUID poiId,
        String dimension,
        BuriedSupplySearch.Cell center,
        BuriedSupplySearch.Cell target,
        List<BuriedSupplySearch.Cell> accepted,
        List<Integer> stageEnds
) {
    public static final String TYPE = "BURIED_SUPPLIES";
    public static final int INITIAL_RADIUS = 5;
    public static final int FINAL_RADIUS = 1;
    public static final int STAGES = 4;

    public BuriedMissionRun {
        Objects.requireNonNull(missionId);
        Objects.requireNonNull(ownerId);
        Objects.requireNonNull(poiId);
        Objects.requireNonNull(center);
        Objects.requireNonNull(target);
        // The target must sit exactly two blocks below the center, and every cell stays within
        // 30,000,000 blocks horizontally and 2,048 blocks vertically of the origin.
        if (dimension == null || dimension.isBlank() || dimension.length() > 256
                || target.y() != center.y() - 2 || !safe(center) || !safe(target)) {
            throw new IllegalArgumentException("invalid buried search identity");
        }
        // The horizontal distance from center to target must be 1 to 3 blocks; a target 2 east and
        // 1 south is about 2.24 away and is accepted.
        final double offset = Math.hypot((double) target.x() - center.x(), (double) target.z() - center.z());
        if (offset < 1.0 || offset > 3.0) {
            throw new IllegalArgumentException("target is not nested in search");
        }
        accepted = List.copyOf(accepted);
        stageEnds = List.copyOf(stageEnds);
        // Four stages of at most ten digs give the 40-dig cap; duplicate cells are refused.
        if (accepted.size() > 40 || stageEnds.size() > STAGES
                || new HashSet<>(accepted).size() != accepted.size()) {
            throw new IllegalArgumentException("invalid buried dig history");
        }
        int previous = 0;
        for (final int end : stageEnds) {
            // Each closed stage spans 3 to 10 digs, the range that digsPerReduction can yield.
            if (end - previous < 3 || end - previous > 10 || end > accepted.size()) {
                throw new IllegalArgumentException("invalid buried refinement boundary");
            }
            previous = end;
        }
        // A finished search has no digs after its last boundary; an unfinished one has at most 9
        // open digs, since the tenth always closes a stage.
        if (stageEnds.size() == STAGES ? previous != accepted.size()
                : accepted.size() - previous > 9) {
            throw new IllegalArgumentException("invalid unfinished refinement");
        }
        // Replays the history, advancing the stage as soon as a boundary is passed, so each cell
        // is checked against the ring that applied when it was accepted.
        int stage = 0;
        for (int index = 0; index < accepted.size(); index++) {
            final BuriedSupplySearch.Cell cell = accepted.get(index);
            if (!safe(cell) || cell.y() < target.y() || cell.y() > center.y()
                    || cell.equals(target)
                    || !ring(center, target, stage).contains(cell.x() + 0.5, cell.z() + 0.5)) {
                throw new IllegalArgumentException("dig outside its preceding ring");
            }
            if (stage < stageEnds.size() && stageEnds.get(stage) == index + 1) {
                stage++;
            }
        }
    }

    private static boolean safe(final BuriedSupplySearch.Cell cell) {
        return cell != null && Math.abs((long) cell.x()) <= 30_000_000L
                && Math.abs((long) cell.z()) <= 30_000_000L
                && cell.y() >= -2_048 && cell.y() <= 2_048;
    }

    /**
     * Ranks outside 1 to 5, including 0, fall back to 10 digs.
     */
    public static int digsPerReduction(final int paidRank) {
        return switch (paidRank) {
            case 1 -> 7;
            case 2 -> 5;
            case 3,4,5 -> 3;
            default -> 10;
        };
    }

    public BuriedSupplySearch.Ring ring() {
        return ring(center, target, stageEnds.size());
    }

    private static BuriedSupplySearch.Ring ring(
            final BuriedSupplySearch.Cell center,
            final BuriedSupplySearch.Cell target,
            final int stage
    ) {
        // Stage s of 4 moves the circle center from the center cell toward the target cell's block
        // center and shrinks the radius by 1 per stage: with center x 0 and target x 2, stage 2
        // gives x 1.5 and radius 3, and stage 4 gives x 2.5 and radius 1.
        final double fraction = stage / (double) STAGES;
        return new BuriedSupplySearch.Ring(
                center.x() + 0.5 + (target.x() - center.x()) * fraction,
                center.z() + 0.5 + (target.z() - center.z()) * fraction,
                INITIAL_RADIUS - (INITIAL_RADIUS - FINAL_RADIUS) * fraction
        );
    }

    public BuriedMissionRun afterConfirmedDig(
            final BuriedSupplySearch.Cell cell,
            final int paidRank
    ) {
        // Returns this unchanged after the fourth stage, and for null, repeated, target,
        // out-of-depth or out-of-ring cells; a cell is tested at its block center.
        if (stageEnds.size() == STAGES || cell == null || accepted.contains(cell)
                || cell.equals(target) || cell.y() < target.y() || cell.y() > center.y()
                || !ring().contains(cell.x() + 0.5, cell.z() + 0.5)) {
            return this;
        }
        final ArrayList<BuriedSupplySearch.Cell> next = new ArrayList<>(accepted);
        next.add(cell);
        final ArrayList<Integer> ends = new ArrayList<>(stageEnds);
        final int last = ends.isEmpty() ? 0 : ends.getLast();
        // Counts the digs since the last boundary, so a rank raised mid-stage closes the stage on
        // the next dig; with rank 2 and no stages yet, the fifth accepted dig adds boundary 5.
        if (next.size() - last >= digsPerReduction(paidRank)) {
            ends.add(next.size());
        }
        // The new record passes through all constructor checks again.
        return new BuriedMissionRun(missionId, ownerId, poiId, dimension, center, target,
                next, ends);
    }
}
