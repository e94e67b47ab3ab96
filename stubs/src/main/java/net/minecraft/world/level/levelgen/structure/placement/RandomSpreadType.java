// Stand-in for the game's enum (see README: stubs/): how a random-spread offset is drawn.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;

import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

public enum RandomSpreadType implements StringRepresentable {
    LINEAR("linear"),
    TRIANGULAR("triangular");

    /**
     * Any unknown name becomes LINEAR here, where the game's codec fails on it.
     */
    public static final Codec<RandomSpreadType> CODEC = Codec.STRING.xmap(
            name -> name.equals("triangular") ? TRIANGULAR : LINEAR, RandomSpreadType::getSerializedName);

    private final String id;

    RandomSpreadType(String id) {
        this.id = id;
    }

    public int evaluate(RandomSource random, int limit) {
        return this == LINEAR ? random.nextInt(limit) : (random.nextInt(limit) + random.nextInt(limit)) / 2;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
