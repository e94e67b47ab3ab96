/*
 * Lists the five concentric terrain zones in progression order. Each zone carries a lower-case
 * serialized name, a zero-based progression index, and a tier that is one higher than the index.
 * The codec reads names case-insensitively after trimming and writes the serialized name. Two
 * converters map to and from the shared progression ZoneId by constant name.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.quavero.settlements.common.progression.BiomeProgressionDefinition;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Geometric terrain zones owned independently by Doomsday. */
public enum MacroZone {
    START_FOREST("start_forest", 0, 1),
    BURNT_FOREST("burnt_forest", 1, 2),
    DESERT("desert", 2, 3),
    SNOW("snow", 3, 4),
    RADIOACTIVE("radioactive", 4, 5);

    /**
     * values() returns declaration order, so each zone's position in this list equals its
     * progressionIndex.
     */
    private static final List<MacroZone> PROGRESSION_ORDER = List.of(values());

    /**
     * On read, strings go through decode; on write, the serialized name is emitted.
     */
    public static final Codec<MacroZone> CODEC =
            Codec.STRING.comapFlatMap(MacroZone::decode, MacroZone::serializedName);

    private final String serializedName;
    private final int progressionIndex;
    private final int tier;

    MacroZone(final String serializedName, final int progressionIndex, final int tier) {
        this.serializedName = serializedName;
        this.progressionIndex = progressionIndex;
        this.tier = tier;
    }

    public String serializedName() {
        return serializedName;
    }

    public int progressionIndex() {
        return progressionIndex;
    }

    public int tier() {
        return tier;
    }

    /** @return the equivalent shared-model identifier. */
    public BiomeProgressionDefinition.ZoneId progressionZoneId() {
        // Matching is by constant name; valueOf throws IllegalArgumentException if the shared enum
        // has no constant of the same name.
        return BiomeProgressionDefinition.ZoneId.valueOf(name());
    }

    /** @return the Doomsday-owned zone corresponding to a synchronized shared identifier. */
    public static MacroZone fromProgressionZone(final BiomeProgressionDefinition.ZoneId zoneId) {
        return valueOf(Objects.requireNonNull(zoneId, "progression zone id").name());
    }

    /** @return the immutable canonical five-ring progression order. */
    public static List<MacroZone> progressionOrder() {
        return PROGRESSION_ORDER;
    }

    /**
     * A null value becomes an empty string, which matches no zone and yields an error result. "
     * Desert " normalizes to desert and decodes to DESERT. The error message quotes the raw input,
     * not the normalized one.
     */
    private static DataResult<MacroZone> decode(String value) {
        final String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(zone -> zone.serializedName.equals(normalized))
                .findFirst()
                .<DataResult<MacroZone>>map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "unknown macro zone " + value));
    }
}
