/*
 * Tracks one player's progress in a search for a buried target cell. The search area is a circle
 * that starts around the initial centre with initialRadius. After each completed stage of
 * digsPerStage accepted digs it moves straight toward the target and shrinks toward finalRadius.
 * afterDig returns a new instance with the dig added only if the event passes every check, and
 * otherwise returns this. The constructor replays the whole dig history against the ring each dig
 * was made in, so an instance with an inconsistent history cannot be built.
 */
package de.quavero.settlements.runtime.mission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Per-player digging state for a buried supply search. Each accepted dig counts towards the
 * current stage, and every completed stage narrows the search ring from the initial envelope
 * towards the target.
 */
public record BuriedSupplySearch(
        UUID questId,
        UUID ownerId,
        String dimension,
        Cell target,
        int initialCenterX,
        int initialCenterZ,
        int initialRadius,
        int finalRadius,
        int refinementStages,
        int digsPerStage,
        int minimumDigY,
        int maximumDigY,
        List<Cell> acceptedDigs
) {
    /**
     * Cap on refinementStages times digsPerStage, which also bounds the size of the dig history.
     */
    public static final int MAX_ACCEPTED_DIGS = 128;

    public BuriedSupplySearch {
        Objects.requireNonNull(questId, "questId");
        Objects.requireNonNull(ownerId, "ownerId");
        Objects.requireNonNull(target, "target");
        if (dimension == null || dimension.isBlank() || dimension.length() > 256) {
            throw new IllegalArgumentException("invalid dimension");
        }
        checkHorizontal(initialCenterX);
        checkHorizontal(initialCenterZ);
        if (finalRadius < 1 || initialRadius <= finalRadius || initialRadius > 32
                || refinementStages < 1 || refinementStages > 16 || digsPerStage < 1
                || digsPerStage > MAX_ACCEPTED_DIGS
                || (long) refinementStages * digsPerStage > MAX_ACCEPTED_DIGS
                || minimumDigY < -2048 || maximumDigY > 2048 || maximumDigY < minimumDigY
                || maximumDigY - minimumDigY > 8 || target.y() < minimumDigY || target.y() > maximumDigY) {
            throw new IllegalArgumentException("unbounded or invalid search geometry");
        }
        double targetOffset = Math.hypot((double) target.x() - initialCenterX,
                (double) target.z() - initialCenterZ);
        // The limit on the offset keeps every later ring inside the first. With initialRadius 10
        // and finalRadius 3, an offset of 7 puts the final circle's far edge exactly on the
        // initial circle; an offset under 1 would leave the target almost at the centre.
        if (targetOffset < 1.0 || targetOffset > initialRadius - finalRadius) {
            throw new IllegalArgumentException("target needs an off-centre, nested search envelope");
        }
        acceptedDigs = List.copyOf(acceptedDigs);
        // The int product cannot overflow here because it was already checked to be at most 128.
        if (acceptedDigs.size() > refinementStages * digsPerStage
                || new HashSet<>(acceptedDigs).size() != acceptedDigs.size()) {
            throw new IllegalArgumentException("duplicate or excessive dig history");
        }
        for (int index = 0; index < acceptedDigs.size(); index++) {
            Cell cell = acceptedDigs.get(index);
            // The dig at position index is judged against the ring that was in force before it,
            // namely stage index / digsPerStage.
            Ring ring = ringAt(index, target, initialCenterX, initialCenterZ, initialRadius,
                    finalRadius, refinementStages, digsPerStage);
            // Digs are tested at the cell's centre (x + 0.5, z + 0.5), and the target cell itself
            // never counts as a dig.
            if (cell.equals(target) || cell.y() < minimumDigY || cell.y() > maximumDigY
                    || !ring.contains(cell.x() + 0.5, cell.z() + 0.5)) {
                throw new IllegalArgumentException("dig history is inconsistent with its search stage");
            }
        }
    }

    public Ring ring() {
        return ringAt(acceptedDigs.size(), target, initialCenterX, initialCenterZ, initialRadius,
                finalRadius, refinementStages, digsPerStage);
    }

    public int stage() {
        // Example: with 4 digs per stage, 9 digs give stage 2; the value is capped at
        // refinementStages.
        return Math.min(refinementStages, acceptedDigs.size() / digsPerStage);
    }

    public BuriedSupplySearch afterDig(Dig event) {
        Objects.requireNonNull(event, "event");
        // Once stage() reaches refinementStages the search is finished and every later dig is
        // ignored; repeated cells are ignored too.
        if (!event.committedOriginalSoilBreak() || !event.activeOwnedObjective()
                || !questId.equals(event.questId()) || !ownerId.equals(event.playerId())
                || !dimension.equals(event.dimension()) || stage() == refinementStages
                || acceptedDigs.contains(event.cell()) || event.cell().equals(target)
                || event.cell().y() < minimumDigY || event.cell().y() > maximumDigY
                || !ring().contains(event.cell().x() + 0.5, event.cell().z() + 0.5)) {
            return this;
        }
        ArrayList<Cell> next = new ArrayList<>(acceptedDigs);
        next.add(event.cell());
        return new BuriedSupplySearch(questId, ownerId, dimension, target, initialCenterX,
                initialCenterZ, initialRadius, finalRadius, refinementStages, digsPerStage,
                minimumDigY, maximumDigY, next);
    }

    private static Ring ringAt(int digs, Cell target, int x, int z, int initialRadius, int finalRadius,
                               int stages, int digsPerStage) {
        // Worked example: start (0, 0), target (6, 8), radii 12 and 2, 2 stages of 3 digs. At 3
        // digs the fraction is 0.5, the centre is (3.5, 4.5) and the radius is 7; at 6 digs the
        // ring is centred on (6.5, 8.5) with radius 2.
        double fraction = (double) Math.min(stages, digs / digsPerStage) / stages;
        return new Ring(
                x + 0.5 + ((double) target.x() - x) * fraction,
                z + 0.5 + ((double) target.z() - z) * fraction,
                initialRadius - (initialRadius - finalRadius) * fraction);
    }

    private static void checkHorizontal(int value) {
        // Horizontal coordinates must stay within ±30,000,000.
        if (value < -30_000_000 || value > 30_000_000) {
            throw new IllegalArgumentException("coordinate outside supported world bounds");
        }
    }

    public record Cell(int x, int y, int z) {
        public Cell {
            checkHorizontal(x);
            checkHorizontal(z);
            if (y < -2048 || y > 2048) throw new IllegalArgumentException("invalid vertical coordinate");
        }
    }

    public record Ring(double centerX, double centerZ, double radius) {
        /**
         * The radius must be positive, at most 32 and finite, and so must the centre coordinates.
         */
        public Ring {
            if (!Double.isFinite(centerX) || !Double.isFinite(centerZ) || !Double.isFinite(radius)
                    || radius <= 0.0 || radius > 32.0) {
                throw new IllegalArgumentException("invalid ring");
            }
        }

        public boolean contains(double x, double z) {
            // A small tolerance keeps cells lying exactly on the edge inside despite
            // floating-point rounding.
            return Double.isFinite(x) && Double.isFinite(z)
                    && Math.hypot(x - centerX, z - centerZ) <= radius + 1.0e-9;
        }
    }

    /**
     * The two flags come from the caller; afterDig accepts the dig only if both are true.
     */
    public record Dig(UUID questId, UUID playerId, String dimension, Cell cell,
                      boolean committedOriginalSoilBreak, boolean activeOwnedObjective) {
        public Dig {
            Objects.requireNonNull(questId, "questId");
            Objects.requireNonNull(playerId, "playerId");
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(cell, "cell");
        }
    }
}
