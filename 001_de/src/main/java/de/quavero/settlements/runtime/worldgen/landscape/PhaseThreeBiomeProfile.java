/*
 * Ties each of ten biome ids in the b7_settlements namespace to its macro-zone and a Style value,
 * two per zone, and finds a profile by biome id. The lookup map is built once from all constants
 * when the enum initializes. Adding a constant with its path is therefore enough to make it
 * findable.
 */
package de.quavero.settlements.runtime.worldgen.landscape;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Closed mapping from the derived biome ids to the two visual variants owned by each of the five
 * macro-zones. Unknown biomes map to no profile.
 */
public enum PhaseThreeBiomeProfile {
    START_OPEN("start_forest/open_lowland", MacroZone.START_FOREST, Style.START_OPEN),
    START_PINE("start_forest/pine_meadow", MacroZone.START_FOREST, Style.START_PINE),
    BURNT_ASH("burnt_forest/ash_lowland", MacroZone.BURNT_FOREST, Style.BURNT_ASH),
    BURNT_CHARRED("burnt_forest/charred_woodland", MacroZone.BURNT_FOREST, Style.BURNT_CHARRED),
    DESERT_PALE("desert/pale_sand_lowland", MacroZone.DESERT, Style.DESERT_PALE),
    DESERT_STONE("desert/sandstone_flats", MacroZone.DESERT, Style.DESERT_STONE),
    SNOW_OPEN("snow/frozen_lowland", MacroZone.SNOW, Style.SNOW_OPEN),
    SNOW_PINE("snow/pine_woodland", MacroZone.SNOW, Style.SNOW_PINE),
    RADIOACTIVE_RUBBLE("radioactive/rubble_lowland", MacroZone.RADIOACTIVE, Style.RADIOACTIVE_RUBBLE),
    RADIOACTIVE_DEAD("radioactive/dead_woodland", MacroZone.RADIOACTIVE, Style.RADIOACTIVE_DEAD);

    /**
     * Enum constants initialize before this static field, so values() already holds all ten when
     * the map is built.
     */
    private static final Map<Identifier, PhaseThreeBiomeProfile> BY_BIOME = biomeAliases();

    private final Identifier biomeId;
    private final MacroZone zone;
    private final Style style;

    PhaseThreeBiomeProfile(String biomePath, MacroZone zone, Style style) {
        // The given path is joined with the fixed namespace, so START_OPEN's id is
        // b7_settlements:start_forest/open_lowland.
        this.biomeId = Identifier.fromNamespaceAndPath("b7_settlements", biomePath);
        this.zone = zone;
        this.style = style;
    }

    public static PhaseThreeBiomeProfile forBiome(Identifier biomeId) {
        // Returns null for an id with no profile, including ids from other namespaces, so callers
        // must check for it.
        return BY_BIOME.get(biomeId);
    }

    private static Map<Identifier, PhaseThreeBiomeProfile> biomeAliases() {
        HashMap<Identifier, PhaseThreeBiomeProfile> entries = new HashMap<>();
        for (PhaseThreeBiomeProfile profile : values()) {
            // The ten paths are distinct, so each constant keeps its own entry; a repeated path
            // would leave only the later constant.
            entries.put(profile.biomeId(), profile);
        }
        // Map.copyOf gives an unmodifiable map, so the lookup table cannot change after class
        // initialization.
        return Map.copyOf(entries);
    }

    public Identifier biomeId() {
        return biomeId;
    }

    public MacroZone zone() {
        return zone;
    }

    public Style style() {
        return style;
    }

    /** Stable algorithm selector. */
    public enum Style {
        START_OPEN,
        START_PINE,
        BURNT_ASH,
        BURNT_CHARRED,
        DESERT_PALE,
        DESERT_STONE,
        SNOW_OPEN,
        SNOW_PINE,
        RADIOACTIVE_RUBBLE,
        RADIOACTIVE_DEAD
    }
}
