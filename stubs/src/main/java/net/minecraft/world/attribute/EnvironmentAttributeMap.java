// Stand-in for the game's class (see README: stubs/): environment attributes of a biome or dimension,
// held as attribute id to value text.
package net.minecraft.world.attribute;

import java.util.Map;

import com.mojang.serialization.Codec;

public record EnvironmentAttributeMap(Map<String, String> values) {
    public static final EnvironmentAttributeMap EMPTY = new EnvironmentAttributeMap(Map.of());
    public static final Codec<EnvironmentAttributeMap> CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING)
            .xmap(EnvironmentAttributeMap::new, EnvironmentAttributeMap::values);

    public EnvironmentAttributeMap {
        values = Map.copyOf(values);
    }
}
