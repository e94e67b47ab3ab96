/*
 * Holds only the footprint record. Its constructor requires a structure id and rejects inverted
 * bounds with FOREIGN_FOOTPRINT_INVERTED; equal minimum and maximum give a footprint one block
 * wide.
 */
package com.ixnovik.roadnetwork.gateway.v4;

import java.util.Objects;

/**
 * Planning of the first V4 road connection. A structure found under a planned road is reported as a
 * footprint: its id and its horizontal extent (inclusive block bounds).
 */
public final class V4FirstConnectionPlanner {
    private V4FirstConnectionPlanner() {
    }

    public record ForeignFootprint(String structureId, int minX, int minZ, int maxX, int maxZ) {
        public ForeignFootprint {
            Objects.requireNonNull(structureId, "structureId");
            if (maxX < minX || maxZ < minZ) {
                throw new IllegalArgumentException("FOREIGN_FOOTPRINT_INVERTED");
            }
        }
    }
}
