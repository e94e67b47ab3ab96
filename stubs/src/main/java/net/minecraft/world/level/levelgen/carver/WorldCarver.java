// Stand-in for the game's class (see README: stubs/): a cave or canyon carver with its settings.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public abstract class WorldCarver {
    /** Written as {"type": "cave"|"canyon", ...the carver's fields}. */
    public static final Codec<WorldCarver> DIRECT_CODEC = Codec.STRING.dispatch("type", WorldCarver::typeName,
            WorldCarver::codecFor);

    private final float probability;

    protected WorldCarver(float probability) {
        this.probability = probability;
    }

    public float probability() {
        return probability;
    }

    public abstract MapCodec<? extends WorldCarver> codec();

    private static String typeName(WorldCarver carver) {
        // Every non-canyon carver is written as cave here; the game's codec names the type through
        // the carver registry.
        return carver instanceof CanyonWorldCarver ? "canyon" : "cave";
    }

    private static MapCodec<? extends WorldCarver> codecFor(String type) {
        return switch (type) {
            case "cave" -> CaveWorldCarver.MAP_CODEC;
            case "canyon" -> CanyonWorldCarver.MAP_CODEC;
            default -> throw new IllegalArgumentException("Unknown carver type: " + type);
        };
    }
}
