/*
 * Named constants for specific coloured concrete and terracotta blocks, each picked by DyeColor
 * from a dye-keyed block family. It also provides a solidity test that treats two blocks as never
 * blocking motion.
 */
package de.calsator.world.port262;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class PortBlocks {
    private PortBlocks() {}

    public static final Block BLUE_CONCRETE = Blocks.CONCRETE.pick(DyeColor.BLUE);
    public static final Block BROWN_TERRACOTTA = Blocks.DYED_TERRACOTTA.pick(DyeColor.BROWN);
    public static final Block GRAY_CONCRETE = Blocks.CONCRETE.pick(DyeColor.GRAY);
    public static final Block GRAY_TERRACOTTA = Blocks.DYED_TERRACOTTA.pick(DyeColor.GRAY);
    public static final Block GREEN_CONCRETE = Blocks.CONCRETE.pick(DyeColor.GREEN);
    public static final Block LIGHT_GRAY_CONCRETE = Blocks.CONCRETE.pick(DyeColor.LIGHT_GRAY);
    public static final Block LIGHT_GRAY_TERRACOTTA = Blocks.DYED_TERRACOTTA.pick(DyeColor.LIGHT_GRAY);
    public static final Block ORANGE_TERRACOTTA = Blocks.DYED_TERRACOTTA.pick(DyeColor.ORANGE);
    public static final Block RED_TERRACOTTA = Blocks.DYED_TERRACOTTA.pick(DyeColor.RED);
    public static final Block WHITE_CONCRETE = Blocks.CONCRETE.pick(DyeColor.WHITE);
    public static final Block WHITE_TERRACOTTA = Blocks.DYED_TERRACOTTA.pick(DyeColor.WHITE);
    public static final Block YELLOW_TERRACOTTA = Blocks.DYED_TERRACOTTA.pick(DyeColor.YELLOW);

    /**
     * Returns true only for states that report isSolid, with cobweb and bamboo sapling always
     * excluded; e.g. stone gives true, while cobweb gives false whatever isSolid reports.
     */
    public static boolean blocksMotion(final BlockState state) {
        return state.getBlock() != Blocks.COBWEB && state.getBlock() != Blocks.BAMBOO_SAPLING && state.isSolid();
    }
}
