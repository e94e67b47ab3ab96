/*
 * A biome counts as cold only when it is non-null and its base temperature is strictly below 0.15,
 * so a temperature of exactly 0.15 is not cold.
 */
package de.quavero.dtc.biomes;

import net.minecraft.world.level.biome.Biome;

/**
 * Decides where snow falls through the canopy and where leaves frost: in every biome whose base
 * temperature is below the game's snow line of 0.15.
 */
public final class DtcCanopySnow
{
    private static final float COLD_BELOW = 0.15f;

    private DtcCanopySnow()
    {
    }

    public static boolean cold(final Biome biome)
    {
        return biome != null && biome.getBaseTemperature() < COLD_BELOW;
    }
}
