/*
 * Describes one write with no null parts: absolute coordinates, a phase, and the role and variant
 * enums. Equality covers all six components, which the write comparison in AuthorizedChunkWork
 * relies on.
 */
package com.ixnovik.roadnetwork.materialization;

import java.util.Objects;

/**
 * One planned block write of a chunk slice, before its material is resolved to a block state.
 * The role says what the cell is for (road surface, bridge bank, footpath ...) and the variant
 * picks the worn look of that role.
 */
public record PreparedBlockWrite(
        int x,
        int y,
        int z,
        WritePhase phase,
        MaterialRole materialRole,
        MaterialVariant materialVariant
) {
    public PreparedBlockWrite {
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(materialRole, "materialRole");
        Objects.requireNonNull(materialVariant, "materialVariant");
    }

    /** Whether this write belongs to a bridge bank rather than the ordinary road body. */
    public boolean bridgeBank() {
        // Only the BRIDGE_BANK role counts; the variant makes no difference.
        return materialRole == MaterialRole.BRIDGE_BANK;
    }

    public enum MaterialRole {
        ROAD_SURFACE,
        ROAD_MARKING,
        ROAD_SUPPORT,
        ROAD_CLEARANCE,
        FOOTPATH,
        BRIDGE_BANK,
        TUNNEL
    }

    public enum MaterialVariant {
        PLAIN,
        WORN,
        CRACKED,
        PATCHED
    }
}
