package de.quavero.settlements.runtime.planner;

/** The four grid directions, declared in clockwise order starting at NORTH (negative z). */
public enum CardinalDirection {
    NORTH(0, -1),
    EAST(1, 0),
    SOUTH(0, 1),
    WEST(-1, 0);

    private final int stepX;
    private final int stepZ;

    CardinalDirection(int stepX, int stepZ) {
        this.stepX = stepX;
        this.stepZ = stepZ;
    }

    public int stepX() {
        return stepX;
    }

    public int stepZ() {
        return stepZ;
    }

    public CardinalDirection opposite() {
        return values()[(ordinal() + 2) & 0b11];
    }

    /** Turns by the given number of quarter turns clockwise; negative counts turn back. */
    public CardinalDirection rotateClockwise(int quarterTurns) {
        return values()[Math.floorMod(ordinal() + quarterTurns, 4)];
    }
}
