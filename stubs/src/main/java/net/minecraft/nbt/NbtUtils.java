// Stand-in for the game's class (see README: stubs/): NBT helpers (structure text form, block states).
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Optional;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {
    }

    /** The structure's text form (keys sorted, so equal tags give equal text). */
    public static String structureToSnbt(CompoundTag tag) {
        // This stub only gives the one-line toString; the game's version first repacks the
        // structure's palette and blocks and prints indented multi-line text, which its
        // snbtToStructure unpacks again.
        return tag.toString();
    }

    public static CompoundTag snbtToStructure(String text) throws CommandSyntaxException {
        return TagParser.parseCompoundFully(text);
    }

    /** A block state from {id, properties} (or the older {Name, Properties}); an unknown block gives air. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        Optional<String> name = tag.getString("id").or(() -> tag.getString("Name"));
        Identifier id = name.map(Identifier::tryParse).orElse(null);
        if (id == null) {
            return Blocks.AIR.defaultBlockState();
        }
        Optional<Block> block = blocks.get(ResourceKey.create(Registries.BLOCK, id)).map(holder -> holder.value());
        if (block.isEmpty()) {
            return Blocks.AIR.defaultBlockState();
        }
        BlockState state = block.get().defaultBlockState();
        CompoundTag properties = tag.getCompound("properties").or(() -> tag.getCompound("Properties")).orElse(null);
        if (properties != null) {
            for (String key : properties.keySet()) {
                Property<?> property = block.get().getStateDefinition().getProperty(key);
                if (property != null) {
                    state = withValue(state, property, properties.getStringOr(key, ""));
                }
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(parsed -> state.setValue(property, parsed)).orElse(state);
    }
}
