// Stand-in for the game's class (see README: stubs/): the text form of a block state, "namespace:block[prop=value,...]".
package net.minecraft.commands.arguments.blocks;

import java.util.stream.Collectors;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockStateParser {
    private BlockStateParser() {
    }

    public static String serialize(BlockState state) {
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        String properties = state.getValues()
                .map(value -> value.property().getName() + "=" + value.valueName())
                .collect(Collectors.joining(","));
        return properties.isEmpty() ? id : id + "[" + properties + "]";
    }
}
