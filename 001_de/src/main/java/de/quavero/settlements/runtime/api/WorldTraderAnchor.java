/*
 * Places a trader with its facing, role, building link, required free space and optional intended
 * area.
 */
package de.quavero.settlements.runtime.api;

/** Typed trader anchor; non-positive free-space sizes fall back to defaults. */
public record WorldTraderAnchor(String anchorId, WorldPoint position, double bodyYaw, double headYaw,
        String traderRole, String buildingId, int requiredFreeWidth, int requiredFreeHeight, int requiredFreeDepth,
        WorldTraderArea intendedArea) {

    /**
     * Each size is fixed on its own, e.g. width 0, height -3, depth 4 becomes 1, 2, 4.
     */
    public WorldTraderAnchor {
        if (requiredFreeWidth <= 0) {
            requiredFreeWidth = 1;
        }
        if (requiredFreeHeight <= 0) {
            requiredFreeHeight = 2;
        }
        if (requiredFreeDepth <= 0) {
            requiredFreeDepth = 1;
        }
    }

    /**
     * Short form uses the same 1 by 2 by 1 free space and leaves intendedArea null.
     */
    public WorldTraderAnchor(String anchorId, WorldPoint position, double bodyYaw, double headYaw, String traderRole,
            String buildingId) {
        this(anchorId, position, bodyYaw, headYaw, traderRole, buildingId, 1, 2, 1, null);
    }
}
