/*
 * Fixes the size rules of a V4 capital and checks that they agree. The compact constructor
 * validates the id and the radii, and the two derived methods turn them into the core radius and
 * the blend width.
 */
package com.ixnovik.cities.city.terrain.v4;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * The size of a V4 capital: a flat core disk, the town frame around it, where the gateways begin,
 * and the radius out to which the capital shapes the terrain. A fresh world is planned with
 * {@link #FRESH_WORLD}; a persisted snapshot keeps the profile it was planned with.
 */
public record CapitalTerrainProfileV4(
    String id,
    int nominalCoreDiameterBlocks,
    int townFrameBlocks,
    int gatewayInnerStartBlocks,
    int planRadiusBlocks
) {
    /**
     * Allows lower-case letters, digits and underscores, from 1 to 64 characters.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_]{1,64}");

    /** Core 384 wide, a 48-block town frame, gateways from 240 and terrain shaped out to 304. */
    public static final CapitalTerrainProfileV4 FRESH_WORLD =
        new CapitalTerrainProfileV4("fresh_world_v4", 384, 48, 240, 304);

    public CapitalTerrainProfileV4 {
        Objects.requireNonNull(id, "profile id");
        if (!ID.matcher(id).matches()) {
            throw new IllegalArgumentException("Invalid V4 terrain profile id: " + id);
        }
        // The gateways start at the outer edge of the town frame, and the terrain blend runs from
        // there out to the plan radius. For example 384 / 2 + 48 = 240, blended out to 304.
        if (nominalCoreDiameterBlocks < 16
            || nominalCoreDiameterBlocks % 2 != 0
            || townFrameBlocks < 0
            || gatewayInnerStartBlocks != nominalCoreDiameterBlocks / 2 + townFrameBlocks
            || planRadiusBlocks <= gatewayInnerStartBlocks) {
            throw new IllegalArgumentException("Inconsistent V4 capital terrain profile " + id);
        }
    }

    /**
     * Exact because the diameter must be even; 384 gives 192.
     */
    public int coreRadiusBlocks() {
        return nominalCoreDiameterBlocks / 2;
    }

    /** Blocks over which the capital platform blends into the surrounding ground. */
    public int blendBlocks() {
        // With the fresh-world numbers this is 304 - 240 = 64 blocks; it is always positive
        // because the plan radius must exceed the gateway start.
        return planRadiusBlocks - gatewayInnerStartBlocks;
    }
}
