// Stand-in for the game's class (see README: stubs/): one state of a block, interned by its StateDefinition.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    private record Raw(Identifier name, Map<String, String> properties) {
    }

    private static final Codec<Raw> RAW_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.fieldOf("Name").forGetter(Raw::name),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of())
                    .forGetter(Raw::properties)
    ).apply(instance, Raw::new));

    /** Reads and writes {"Name": id, "Properties": {name: value}} through the block registry. */
    public static final Codec<BlockState> CODEC = RAW_CODEC.comapFlatMap(BlockState::fromRaw, BlockState::toRaw);

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    @Override
    protected BlockState asState() {
        return this;
    }

    private static DataResult<BlockState> fromRaw(Raw raw) {
        if (!BuiltInRegistries.BLOCK.containsKey(raw.name())) {
            return DataResult.error(() -> "Unknown block: " + raw.name());
        }
        Block block = BuiltInRegistries.BLOCK.getValue(raw.name());
        BlockState state = block.defaultBlockState();
        for (Map.Entry<String, String> entry : raw.properties().entrySet()) {
            Property<?> property = block.getStateDefinition().getProperty(entry.getKey());
            if (property == null) {
                // An unknown property name fails the whole decode here; the game's codec ignores
                // extra keys.
                return DataResult.error(() -> "Unknown property " + entry.getKey() + " on " + raw.name());
            }
            BlockState next = withParsed(state, property, entry.getValue());
            if (next == null) {
                // A bad value fails the decode here, where the game falls back to the block's
                // default state.
                return DataResult.error(() -> "Bad value " + entry.getValue() + " for " + entry.getKey() + " on " + raw.name());
            }
            state = next;
        }
        return DataResult.success(state);
    }

    private static <T extends Comparable<T>> BlockState withParsed(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(parsed -> state.setValue(property, parsed)).orElse(null);
    }

    private static Raw toRaw(BlockState state) {
        Map<String, String> properties = new LinkedHashMap<>();
        state.getValues().forEach(value -> properties.put(value.property().getName(), value.valueName()));
        return new Raw(BuiltInRegistries.BLOCK.getKey(state.getBlock()), properties);
    }
}
