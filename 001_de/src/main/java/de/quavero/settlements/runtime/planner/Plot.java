package de.quavero.settlements.runtime.planner;

import java.util.Objects;

/** A building lot on one grid cell whose frontage faces the road it is reached from. */
public record Plot(String id, GridPos cell, CardinalDirection frontage, int widthBlocks, int depthBlocks) {
    public Plot {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(cell, "cell");
        Objects.requireNonNull(frontage, "frontage");
        if (widthBlocks <= 0 || depthBlocks <= 0) {
            throw new IllegalArgumentException("plot dimensions must be positive");
        }
    }
}
