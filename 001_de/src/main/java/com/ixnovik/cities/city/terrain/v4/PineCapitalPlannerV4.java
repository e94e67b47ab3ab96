/*
 * Turns a capital's anchor and terrain profile into a disc of target heights, built one z row at a
 * time out to the plan radius. Columns within the gateway start keep the platform height. Columns
 * beyond it are smoothstepped toward the ground that the surface reports for that column. The rows
 * and the role are handed, together with the regional plan's root hash, to the plan record.
 */
package com.ixnovik.cities.city.terrain.v4;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Plans the detail terrain of one capital (first written for the Pine capital, now used for every
 * role): the core and town frame lie flat at the platform height, and beyond the gateway start the
 * ground eases back to the constructive surface until the plan radius.
 */
public final class PineCapitalPlannerV4 {

    public CapitalTerrainPlanV4 plan(
        MandatoryCapitalRegionsV4 regionalPlan,
        MandatoryCapitalRegionsV4.BiomeRole role,
        DtcV4MandatoryCapitalRoomSource.ConstructiveSurface surface
    ) {
        Objects.requireNonNull(regionalPlan, "regional plan");
        Objects.requireNonNull(surface, "constructive surface");
        MandatoryCapitalRegionsV4.Anchor anchor = regionalPlan.anchor(role);
        CapitalTerrainProfileV4 profile = regionalPlan.terrainProfile();
        int radius = profile.planRadiusBlocks();
        int flatRadius = profile.gatewayInnerStartBlocks();
        double blend = profile.blendBlocks();
        // Widened to long so that squaring a large radius cannot overflow int before the square
        // root is taken.
        long radiusSquared = (long) radius * radius;
        List<CapitalTerrainPlanV4.Row> rows = new ArrayList<>(2 * radius + 1);
        for (int dz = -radius; dz <= radius; dz++) {
            // Half width of the row inside the circle. For example, radius 10 and dz 6 give
            // floor(sqrt(100 - 36)) = 8, which is 17 columns. The rows at dz = ±radius hold a
            // single column.
            int half = (int) Math.floor(Math.sqrt((double) (radiusSquared - (long) dz * dz)));
            // addExact makes an anchor near the int limits throw ArithmeticException instead of
            // wrapping to the far side of the world.
            int z = Math.addExact(anchor.blockZ(), dz);
            int minX = Math.subtractExact(anchor.blockX(), half);
            int[] targets = new int[2 * half + 1];
            for (int i = 0; i < targets.length; i++) {
                int dx = i - half;
                double distance = Math.sqrt((double) dx * dx + (double) dz * dz);
                // The comparison is inclusive, so a column exactly at the gateway start stays
                // flat.
                if (distance <= flatRadius) {
                    targets[i] = anchor.platformY();
                    continue;
                }
                // Smoothstep from the platform to the ground: e.g. halfway through the blend the
                // column takes half of the difference.
                double t = Math.min(1.0D, (distance - flatRadius) / blend);
                double weight = t * t * (3.0D - 2.0D * t);
                int ground = surface.groundY(minX + i, z);
                // For example, with platform 64, ground 74 and t = 0.25, the weight is 0.0625 ×
                // 2.5 = 0.15625. That gives 64 + 1.5625, which rounds to 66.
                targets[i] = (int) Math.round(anchor.platformY() + (ground - anchor.platformY()) * weight);
            }
            rows.add(new CapitalTerrainPlanV4.Row(z, minX, targets));
        }
        return new CapitalTerrainPlanV4(role, regionalPlan.canonicalRootSha256(), rows);
    }
}
