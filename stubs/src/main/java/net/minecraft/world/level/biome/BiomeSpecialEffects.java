// Stand-in for the game's record (see README: stubs/): a biome's colours.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

public record BiomeSpecialEffects(int waterColor, Optional<Integer> foliageColorOverride,
        Optional<Integer> grassColorOverride) {
    /** Plain blue water, no overrides. */
    public static final BiomeSpecialEffects DEFAULT = new BiomeSpecialEffects(0x0000FF, Optional.empty(), Optional.empty());
    public static final Codec<BiomeSpecialEffects> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("water_color").forGetter(BiomeSpecialEffects::waterColor),
            Codec.INT.optionalFieldOf("foliage_color").forGetter(BiomeSpecialEffects::foliageColorOverride),
            Codec.INT.optionalFieldOf("grass_color").forGetter(BiomeSpecialEffects::grassColorOverride)
    ).apply(instance, BiomeSpecialEffects::new));
}
