// Stand-in for the game's class (see README: stubs/): tags that exist for both blocks and items under one id.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BlockItemTags {
    public static final BlockItemTag COAL_ORES = create("coal_ores");
    public static final BlockItemTag DIAMOND_ORES = create("diamond_ores");
    public static final BlockItemTag EMERALD_ORES = create("emerald_ores");
    public static final BlockItemTag LAPIS_ORES = create("lapis_ores");
    public static final BlockItemTag REDSTONE_ORES = create("redstone_ores");
    public static final BlockItemTag SAPLINGS = create("saplings");

    private BlockItemTags() {
    }

    private static BlockItemTag create(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return new BlockItemTag(TagKey.create(Registries.BLOCK, id), TagKey.create(Registries.ITEM, id));
    }

    public record BlockItemTag(TagKey<Block> block, TagKey<Item> item) {
    }
}
