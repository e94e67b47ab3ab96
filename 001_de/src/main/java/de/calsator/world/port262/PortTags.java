/*
 * Block tag keys for five ore groups and for saplings. Each one is taken through block() from a
 * combined block-and-item tag, so callers that need a TagKey<Block> can use these fields directly.
 */
package de.calsator.world.port262;

import net.minecraft.tags.BlockItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class PortTags {
    private PortTags() {}

    public static final TagKey<Block> COAL_ORES = BlockItemTags.COAL_ORES.block();
    public static final TagKey<Block> DIAMOND_ORES = BlockItemTags.DIAMOND_ORES.block();
    public static final TagKey<Block> EMERALD_ORES = BlockItemTags.EMERALD_ORES.block();
    public static final TagKey<Block> LAPIS_ORES = BlockItemTags.LAPIS_ORES.block();
    public static final TagKey<Block> REDSTONE_ORES = BlockItemTags.REDSTONE_ORES.block();
    public static final TagKey<Block> SAPLINGS = BlockItemTags.SAPLINGS.block();
}
