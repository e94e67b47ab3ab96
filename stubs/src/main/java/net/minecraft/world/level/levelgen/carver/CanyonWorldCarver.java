// Stand-in for the game's class (see README: stubs/): the canyon carver (carving itself is not modelled).
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public class CanyonWorldCarver extends WorldCarver {
    /**
     * Codes only a probability; the game's canyon configuration has many more fields.
     */
    public static final MapCodec<CanyonWorldCarver> MAP_CODEC = Codec.FLOAT.fieldOf("probability")
            .xmap(CanyonWorldCarver::new, WorldCarver::probability);

    public CanyonWorldCarver(float probability) {
        super(probability);
    }

    @Override
    public MapCodec<? extends WorldCarver> codec() {
        return MAP_CODEC;
    }
}
