/*
 * Immutable records and closed enums holding a decoded biome progression. The compact constructors
 * turn null strings into "" and trim all strings, and they replace lists with unmodifiable copies,
 * so accessors return non-null normalized strings and unmodifiable lists. zone looks up a zone by
 * its enum id.
 */
package de.quavero.settlements.common.progression;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Platform-neutral content model for biome progression. */
public record BiomeProgressionDefinition(
    int schemaVersion,
    String progressionId,
    int finalUnlockTier,
    TierColorContract colorContract,
    List<ZoneDefinition> zones
) {

    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * A null progressionId becomes "" and null zones become an empty list. List.copyOf also
     * rejects null zone elements with a NullPointerException.
     */
    public BiomeProgressionDefinition {
        progressionId = normalize(progressionId);
        zones = zones == null ? List.of() : List.copyOf(zones);
    }

    /**
     * Returns the first zone whose id is the same enum constant. If ids repeat, later entries are
     * never returned, and the result is empty when none match.
     */
    public Optional<ZoneDefinition> zone(ZoneId zoneId) {
        Objects.requireNonNull(zoneId, "zoneId");
        return zones.stream().filter(zone -> zone.zoneId() == zoneId).findFirst();
    }

    public record TierColorContract(String source) {
        public TierColorContract {
            source = normalize(source);
        }
    }

    public record ZoneDefinition(
        ZoneId zoneId,
        int tier,
        String unlockId,
        int missionThreshold,
        int unlockedTier,
        String claimId,
        ProtectionUnlock protectionUnlock,
        ZoneId routeTarget,
        MarkerDefinition marker,
        SurfacePalette surfacePalette
    ) {
        /**
         * Only the two strings are normalized; the enum and nested record components are stored as
         * given and may be null.
         */
        public ZoneDefinition {
            unlockId = normalize(unlockId);
            claimId = normalize(claimId);
        }
    }

    public record MarkerDefinition(String name, MarkerSymbol symbol) {
        public MarkerDefinition {
            name = normalize(name);
        }
    }

    public record SurfacePalette(
        String paletteId,
        List<String> dominantSurfaceBlocks,
        List<String> surfaceAccentBlocks
    ) {
        public SurfacePalette {
            paletteId = normalize(paletteId);
            dominantSurfaceBlocks = immutableNormalized(dominantSurfaceBlocks);
            surfaceAccentBlocks = immutableNormalized(surfaceAccentBlocks);
        }
    }

    public enum ZoneId {
        START_FOREST, BURNT_FOREST, DESERT, SNOW, RADIOACTIVE
    }

    public enum ProtectionUnlock {
        SMOKE, HEAT, COLD, RADIATION
    }

    public enum MarkerSymbol {
        PINE_TRADER, SMOKE_TRADER, SUN_TRADER, SNOWFLAKE_TRADER, RADIATION_TRADER
    }

    /**
     * For example, null becomes "" and "  desert " becomes "desert".
     */
    private static String normalize(String value) {
        return Objects.requireNonNullElse(value, "").trim();
    }

    /**
     * A null list becomes empty, and each element passes through normalize, so a null element
     * becomes "". toList returns an unmodifiable list.
     */
    private static List<String> immutableNormalized(List<String> values) {
        if (values == null) {
            return List.of();
        }
        return values.stream().map(BiomeProgressionDefinition::normalize).toList();
    }
}
