/*
 * Trader area whose bounds must be non-null; null ids become empty strings.
 */
package de.quavero.settlements.runtime.api;

import java.util.Objects;

/** Area a trader is meant to stay in, with inclusive block bounds. */
public record WorldTraderArea(String areaId, String dimension, BlockBox bounds, String roomId) {
    public WorldTraderArea {
        Objects.requireNonNull(bounds, "bounds");
        areaId = areaId == null ? "" : areaId;
        roomId = roomId == null ? "" : roomId;
    }

    /** A point in another dimension is never inside, whatever its coordinates. */
    public boolean contains(WorldPoint point) {
        // Objects.equals is used, so a null dimension only matches a point whose dimension is also
        // null.
        return point != null && Objects.equals(dimension, point.dimension()) && bounds.contains(point);
    }
}
