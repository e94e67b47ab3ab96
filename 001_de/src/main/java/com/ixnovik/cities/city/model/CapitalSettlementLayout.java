/*
 * Pairs a capital's city plan with the structure policy root it was planned against. Both parts
 * are required to be non-null, but the root's format is not checked here.
 */
package com.ixnovik.cities.city.model;

import de.quavero.settlements.runtime.worldgen.terrain.CityPlan;
import java.util.Objects;

/**
 * The persisted layout of a capital settlement: its city plan and the root of the structure policy
 * the layout was planned against. Reservations are published only for a layout whose policy root
 * matches the guard's own.
 */
public record CapitalSettlementLayout(CityPlan cityPlan, String structurePolicyRootSha256) {
    public CapitalSettlementLayout {
        Objects.requireNonNull(cityPlan, "capital city plan");
        Objects.requireNonNull(structurePolicyRootSha256, "structure policy root");
    }
}
