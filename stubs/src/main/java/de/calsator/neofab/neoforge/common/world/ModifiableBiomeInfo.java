// Stand-in for the mod loader (see README: stubs/): a biome's original and modified (effective) settings.
package de.calsator.neofab.neoforge.common.world;

import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSpecialEffects;

public final class ModifiableBiomeInfo {
    private final BiomeInfo effective;

    public ModifiableBiomeInfo(BiomeInfo effective) {
        this.effective = effective;
    }

    /** The effective settings (no biome modifiers run here: the original ones). */
    public BiomeInfo get() {
        return effective;
    }

    public record BiomeInfo(Biome.ClimateSettings climateSettings, BiomeSpecialEffects effects,
                            BiomeGenerationSettings generationSettings, EnvironmentAttributeMap attributes) {
    }
}
