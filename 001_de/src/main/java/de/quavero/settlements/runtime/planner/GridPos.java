package de.quavero.settlements.runtime.planner;

/** A cell of the settlement grid. Cells order by x, then z. */
public record GridPos(int x, int z) implements Comparable<GridPos> {
    public GridPos offset(CardinalDirection direction) {
        return new GridPos(x + direction.stepX(), z + direction.stepZ());
    }

    @Override
    public int compareTo(GridPos other) {
        int byX = Integer.compare(x, other.x);
        return byX != 0 ? byX : Integer.compare(z, other.z);
    }
}
