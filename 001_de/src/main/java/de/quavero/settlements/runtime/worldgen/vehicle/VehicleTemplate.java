/*
 * Describes one two-block vehicle: its front and rear block ids, where the rear sits and which way
 * it faces relative to the front, and the weighted spawn limits, zones and contexts used to place
 * it. The compact constructor copies both lists and rejects shapes the placer cannot handle. The
 * envelope methods derive a rectangle around both blocks, padded by one cell on every side.
 */
package de.quavero.settlements.runtime.worldgen.vehicle;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.List;

/**
 * Exact two-part footprint and deterministic weighted placement parameters.
 * Rear offsets are relative to the front component's terrain origin and facing.
 */
public record VehicleTemplate(
        String id,
        String groupId,
        String frontBlockId,
        String rearBlockId,
        int rearForwardOffset,
        int rearRightOffset,
        boolean rearOppositeFacing,
        String stateProperty,
        int weight,
        int maxPerChunk,
        int maxPlacementRetries,
        int clearanceBlocks,
        List<MacroZone> zones,
        List<Context> allowedContexts,
        boolean parked,
        PlacementMode placementMode
) {
    /**
     * List.copyOf makes the zone and context lists unmodifiable and detaches them from the
     * caller's lists; it throws on null elements. A rear offset of (0, 0) would put both blocks in
     * one cell.
     */
    public VehicleTemplate {
        zones = List.copyOf(zones);
        allowedContexts = List.copyOf(allowedContexts);
        if (rearForwardOffset == 0 && rearRightOffset == 0) {
            throw new IllegalArgumentException("vehicle rear overlaps its front");
        }
        if (!"facing".equals(stateProperty)) {
            throw new IllegalArgumentException("active Doomsday contract requires FACING");
        }
        if (placementMode != PlacementMode.INDEPENDENT_COMPONENTS) {
            throw new IllegalArgumentException("unsupported native vehicle placement mode");
        }
    }

    /**
     * The front sits at 0, so the extent covers both 0 and the rear offset, widened by one; for
     * rearForwardOffset -1 this gives -2 to 1.
     */
    int minimumEnvelopeForward() {
        return Math.subtractExact(Math.min(0, rearForwardOffset), 1);
    }

    int maximumEnvelopeForward() {
        return Math.addExact(Math.max(0, rearForwardOffset), 1);
    }

    int minimumEnvelopeRight() {
        return Math.subtractExact(Math.min(0, rearRightOffset), 1);
    }

    int maximumEnvelopeRight() {
        return Math.addExact(Math.max(0, rearRightOffset), 1);
    }

    /**
     * Multiplies the two inclusive spans. With forward offset -1 and right offset 0 the spans are
     * 4 and 3, so 12 cells. The Exact calls throw ArithmeticException instead of wrapping.
     */
    int envelopeCellCount() {
        return Math.multiplyExact(
                Math.addExact(Math.subtractExact(maximumEnvelopeForward(), minimumEnvelopeForward()), 1),
                Math.addExact(Math.subtractExact(maximumEnvelopeRight(), minimumEnvelopeRight()), 1));
    }

    public enum PlacementMode {
        INDEPENDENT_COMPONENTS
    }

    public enum Context { ROAD_EDGE, PARKING, RUIN, SCRAPYARD }
}
