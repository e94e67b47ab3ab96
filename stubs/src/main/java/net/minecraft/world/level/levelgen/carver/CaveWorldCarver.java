// Stand-in for the game's class (see README: stubs/): the cave carver (carving itself is not modelled).
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public class CaveWorldCarver extends WorldCarver {
    /**
     * Codes only a probability; the game's cave configuration has many more fields.
     */
    public static final MapCodec<CaveWorldCarver> MAP_CODEC = Codec.FLOAT.fieldOf("probability")
            .xmap(CaveWorldCarver::new, WorldCarver::probability);

    public CaveWorldCarver(float probability) {
        super(probability);
    }

    @Override
    public MapCodec<? extends WorldCarver> codec() {
        return MAP_CODEC;
    }
}
