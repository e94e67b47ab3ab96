/*
 * Builds a zone's surface tag id by joining the mod id, the fixed surface/ path and the zone's
 * serialized name; a null zone throws NullPointerException naming zone.
 */
package de.quavero.settlements.runtime.worldgen.biome.palette;

import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.Objects;

/** The canonical biome tag id that each macro zone's surface palette must name. */
public final class BiomePaletteTagNames {
    private BiomePaletteTagNames() {
    }

    /** For example START_FOREST gives b7_settlements:surface/start_forest. */
    public static String surfaceTag(MacroZone zone) {
        return DtcSettlements.MOD_ID + ":surface/" + Objects.requireNonNull(zone, "zone").serializedName();
    }
}
