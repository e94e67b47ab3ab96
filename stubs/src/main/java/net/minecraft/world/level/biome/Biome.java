// Stand-in for the game's class (see README: stubs/): a biome's climate, water colour and generation settings.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public final class Biome {
    /** A biome holder written as its id; decoded as a stand-alone reference carrying only the key. */
    public static final Codec<Holder<Biome>> CODEC = ResourceKey.codec(Registries.BIOME).xmap(
            key -> Holder.Reference.createStandAlone(null, key),
            holder -> holder.unwrapKey().orElseThrow(() -> new IllegalStateException("Unregistered biome: " + holder)));
    public static final Codec<HolderSet<Biome>> LIST_CODEC = CODEC.listOf()
            .xmap(HolderSet::direct, set -> set.stream().toList());
    /** The biome used where nothing else is known (a temperate plains-like biome). */
    public static final Biome PLACEHOLDER = new Biome(new ClimateSettings(true, 0.8F, TemperatureModifier.NONE, 0.4F),
            BiomeSpecialEffects.DEFAULT, BiomeGenerationSettings.EMPTY);

    private final ClimateSettings climateSettings;
    private final BiomeSpecialEffects specialEffects;
    private final BiomeGenerationSettings generationSettings;

    public Biome(ClimateSettings climateSettings, BiomeSpecialEffects specialEffects,
            BiomeGenerationSettings generationSettings) {
        this.climateSettings = climateSettings;
        this.specialEffects = specialEffects;
        this.generationSettings = generationSettings;
    }

    public ClimateSettings climateSettings() {
        return climateSettings;
    }

    public BiomeSpecialEffects getSpecialEffects() {
        return specialEffects;
    }

    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }

    public float getBaseTemperature() {
        return climateSettings.temperature();
    }

    /** Snow falls where the biome's temperature is below 0.15 (no cooling with height here). */
    public boolean coldEnoughToSnow(BlockPos pos, int seaLevel) {
        // The temperature modifier is ignored too; in the game a FROZEN biome's temperature is
        // varied by noise at each position.
        return getBaseTemperature() < 0.15F;
    }

    public int getWaterColor() {
        return specialEffects.waterColor();
    }

    public enum TemperatureModifier {
        NONE,
        FROZEN
    }

    public record ClimateSettings(boolean hasPrecipitation, float temperature, TemperatureModifier temperatureModifier,
            float downfall) {
        /**
         * Reads the modifier from a boolean "frozen" field; the game's codec uses a
         * "temperature_modifier" field naming NONE or FROZEN.
         */
        public static final MapCodec<ClimateSettings> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Codec.BOOL.fieldOf("has_precipitation").forGetter(ClimateSettings::hasPrecipitation),
                Codec.FLOAT.fieldOf("temperature").forGetter(ClimateSettings::temperature),
                Codec.BOOL.optionalFieldOf("frozen", false).forGetter(s -> s.temperatureModifier() == TemperatureModifier.FROZEN),
                Codec.FLOAT.fieldOf("downfall").forGetter(ClimateSettings::downfall)
        ).apply(instance, (precipitation, temperature, frozen, downfall) -> new ClimateSettings(precipitation, temperature,
                frozen ? TemperatureModifier.FROZEN : TemperatureModifier.NONE, downfall)));
    }
}
