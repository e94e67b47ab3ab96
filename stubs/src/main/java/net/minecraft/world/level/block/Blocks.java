// Stand-in for the game's class (see README: stubs/): the vanilla blocks the parts use, registered under minecraft ids.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

/**
 * Registers each block under a minecraft id in BuiltInRegistries.BLOCK as the class initialises,
 * in field order, so other code reads them as constants. Unlike the game, most solid blocks are
 * plain Block instances sharing stone's strength of 1.5 and 6.0, instead of the game's falling,
 * grass, ice or dirt classes with their own values. Dyed terracotta and concrete come through
 * ColorFamily rather than one field per colour.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().replaceable().noCollision()));
    public static final Block ANDESITE = register("andesite", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block BASALT = register("basalt", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block BLACKSTONE = register("blackstone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block BLUE_ICE = register("blue_ice", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block CLAY = register("clay", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE = register("deepslate", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DIRT_PATH = register("dirt_path", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block FROSTED_ICE = register("frosted_ice", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block ICE = register("ice", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block MUD = register("mud", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block PACKED_ICE = register("packed_ice", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block PACKED_MUD = register("packed_mud", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block PODZOL = register("podzol", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block RED_SAND = register("red_sand", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block RED_SANDSTONE = register("red_sandstone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SAND = register("sand", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SANDSTONE = register("sandstone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block TERRACOTTA = register("terracotta", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block TUFF = register("tuff", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block BAMBOO_SAPLING = register("bamboo_sapling", new Block(Properties.of().replaceable().noCollision().instabreak()));
    public static final Block BUSH = register("bush", new Block(Properties.of().replaceable().noCollision().instabreak()));
    public static final Block DEAD_BUSH = register("dead_bush", new Block(Properties.of().replaceable().noCollision().instabreak()));
    public static final Block FERN = register("fern", new Block(Properties.of().replaceable().noCollision().instabreak()));
    public static final Block SHORT_DRY_GRASS = register("short_dry_grass", new Block(Properties.of().replaceable().noCollision().instabreak()));
    public static final Block SHORT_GRASS = register("short_grass", new Block(Properties.of().replaceable().noCollision().instabreak()));
    public static final Block VINE = register("vine", new Block(Properties.of().replaceable().noCollision().instabreak()));
    /** Named by the shipped test-house structure. */
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().strength(2.0F, 3.0F)));
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().noCollision().strength(4.0F)));
    public static final Block GLASS = register("glass", new Block(Properties.of().noOcclusion().strength(0.3F)));
    public static final Block IRON_BARS = register("iron_bars", new Block(Properties.of().noOcclusion().strength(5.0F, 6.0F)));
    public static final Block WATER = register("water", new LiquidBlock(net.minecraft.world.level.material.Fluids.WATER, Properties.of().replaceable().noCollision().liquid()));
    public static final Block LAVA = register("lava", new LiquidBlock(net.minecraft.world.level.material.Fluids.LAVA, Properties.of().replaceable().noCollision().liquid().lightLevel(state -> 15)));
    public static final Block SNOW = register("snow", new SnowLayerBlock(Properties.of().replaceable().strength(0.1F)));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(Properties.of().strength(2.0F)));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(Properties.of().strength(0.2F).noOcclusion()));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(net.minecraft.world.level.block.state.properties.BlockSetType.OAK, Properties.of().strength(3.0F).noOcclusion()));
    public static final Block LIGHT = register("light", new LightBlock(Properties.of().replaceable().noCollision().noOcclusion().lightLevel(state -> state.getValue(LightBlock.LEVEL))));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new SweetBerryBushBlock(Properties.of().noCollision().randomTicks()));
    /**
     * Unlike the game's ChestBlock, this chest has only a facing, with no chest type, waterlogging
     * or block entity.
     */
    public static final Block CHEST = register("chest", new FacingBlock(Properties.of().strength(2.5F).noOcclusion()));
    /**
     * Unlike the game's LeverBlock, which also carries an attached face and a powered flag, this
     * lever has only a facing.
     */
    public static final Block LEVER = register("lever", new FacingBlock(Properties.of().noCollision().strength(0.5F)));
    public static final Block SMOOTH_STONE_SLAB = register("smooth_stone_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F)));
    public static final Block POLISHED_ANDESITE_SLAB = register("polished_andesite_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F)));
    public static final Block POLISHED_DEEPSLATE_SLAB = register("polished_deepslate_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F)));
    /** The sixteen dyed terracotta blocks, "<color>_terracotta". */
    public static final ColorFamily DYED_TERRACOTTA = new ColorFamily("terracotta");
    /** The sixteen concrete blocks, "<color>_concrete". */
    public static final ColorFamily CONCRETE = new ColorFamily("concrete");

    private Blocks() {
    }

    private static <B extends Block> B register(String name, B block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }

    /** One block per dye colour. */
    public static final class ColorFamily {
        /**
         * The game declares one field per colour, such as WHITE_CONCRETE; here pick looks the
         * colour up in this map, filled for every DyeColor in the constructor.
         */
        private final Map<DyeColor, Block> blocks = new EnumMap<>(DyeColor.class);

        private ColorFamily(String suffix) {
            for (DyeColor color : DyeColor.values()) {
                blocks.put(color, register(color.getName() + "_" + suffix,
                        new Block(Properties.of().strength(1.25F, 4.2F))));
            }
        }

        public Block pick(DyeColor color) {
            return blocks.get(color);
        }
    }

    /** A plain block that faces one of the four horizontal directions. */
    private static final class FacingBlock extends HorizontalDirectionalBlock {
        private static final com.mojang.serialization.MapCodec<FacingBlock> CODEC = simpleCodec(FacingBlock::new);

        private FacingBlock(Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any().setValue(FACING, net.minecraft.core.Direction.NORTH));
        }

        @Override
        protected com.mojang.serialization.MapCodec<FacingBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(
                net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> builder) {
            builder.add(FACING);
        }
    }
}
