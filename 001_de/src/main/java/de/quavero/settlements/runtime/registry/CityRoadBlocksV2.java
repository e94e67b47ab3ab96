/*
 * Registers one family of road surface blocks and their items: asphalt and sidewalk in full, slab,
 * stair, cracked and damaged forms, plus two thin faded lane markings. Each block field is created
 * by a small factory method that hands a name, a constructor and a properties supplier to
 * RuntimeBlocks.BLOCKS. Most of these share one stone-sounding property set from
 * surfaceProperties. A matching item is then registered for each block under the same name in
 * RuntimeBlocks.ITEMS.
 */
package de.quavero.settlements.runtime.registry;

import de.calsator.neofab.neoforge.registries.DeferredBlock;
import de.calsator.neofab.neoforge.registries.DeferredItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CityRoadBlocksV2 {
    /**
     * Shapes use 1/16-block units: a floor 3 high, then walls from y=3 to the top on the north (z
     * 0–3), south (z 13–16), west (x 0–3) and east (x 12–16) sides, leaving an open pit from x 3
     * to 12 and z 3 to 13.
     */
    private static final VoxelShape POTHOLE_SHAPE = Shapes.or(Block.box(0, 0, 0, 16, 3, 16), Block.box(0, 3, 0, 16, 16, 3),
            Block.box(0, 3, 13, 16, 16, 16), Block.box(0, 3, 3, 3, 16, 13), Block.box(12, 3, 3, 16, 16, 13));
    /**
     * A full-height strip along the north edge (z 0–7) and a full-height block over x 0–9 for the
     * rest, while the corner x 9–16, z 7–16 drops to 3 high with one 4x4 lump raised to 7.
     */
    private static final VoxelShape BROKEN_SIDEWALK_SHAPE = Shapes.or(Block.box(0, 0, 0, 16, 16, 7), Block.box(0, 0, 7, 9, 16, 16),
            Block.box(9, 0, 7, 16, 3, 16), Block.box(9, 0, 7, 13, 7, 11));
    /**
     * The marking is 0.04/16 of a block thick, so it lies almost flush on the surface below.
     */
    private static final VoxelShape MARKING_SHAPE = Block.box(0, 0, 0, 16, 0.04D, 16);

    public static final DeferredBlock<Block> CITY_ASPHALT_V2 = fullBlock("city_asphalt_v2", MapColor.COLOR_BLACK, 2.0F, 6.0F);
    public static final DeferredBlock<SlabBlock> CITY_ASPHALT_SLAB_V2 = slab("city_asphalt_slab_v2", MapColor.COLOR_BLACK, 2.0F,
            6.0F);
    /**
     * The source block's field must be declared above this one: static fields initialize in order,
     * and an earlier position would pass null into stairs().
     */
    public static final DeferredBlock<StairBlock> CITY_ASPHALT_STAIRS_V2 = stairs("city_asphalt_stairs_v2", CITY_ASPHALT_V2,
            MapColor.COLOR_BLACK, 2.0F, 6.0F);
    public static final DeferredBlock<Block> CITY_ASPHALT_CRACKED_V2 = fullBlock("city_asphalt_cracked_v2", MapColor.COLOR_BLACK,
            1.9F, 5.5F);
    public static final DeferredBlock<Block> CITY_ASPHALT_PATCH_V2 = fullBlock("city_asphalt_patch_v2", MapColor.COLOR_BLACK,
            2.0F, 6.0F);
    /**
     * Gets resistance from damage(): 1.8 × 2.5 = 4.5, which is above the 4.0 floor.
     */
    public static final DeferredBlock<StaticDecorBlock> CITY_ASPHALT_POTHOLE_V2 = damage("city_asphalt_pothole_v2",
            MapColor.COLOR_BLACK, 1.8F, POTHOLE_SHAPE);

    public static final DeferredBlock<Block> CITY_SIDEWALK_V2 = fullBlock("city_sidewalk_v2", MapColor.STONE, 1.8F, 5.0F);
    public static final DeferredBlock<SlabBlock> CITY_SIDEWALK_SLAB_V2 = slab("city_sidewalk_slab_v2", MapColor.STONE, 1.8F,
            5.0F);
    public static final DeferredBlock<StairBlock> CITY_SIDEWALK_STAIRS_V2 = stairs("city_sidewalk_stairs_v2", CITY_SIDEWALK_V2,
            MapColor.STONE, 1.8F, 5.0F);
    public static final DeferredBlock<Block> CITY_SIDEWALK_CRACKED_V2 = fullBlock("city_sidewalk_cracked_v2", MapColor.STONE,
            1.7F, 4.8F);
    /**
     * 1.6 × 2.5 = 4.0, so resistance lands exactly on the 4.0 floor in damage().
     */
    public static final DeferredBlock<StaticDecorBlock> CITY_SIDEWALK_BROKEN_V2 = damage("city_sidewalk_broken_v2",
            MapColor.STONE, 1.6F, BROKEN_SIDEWALK_SHAPE);

    public static final DeferredBlock<StaticDecorBlock> CITY_MARKING_FADED_WHITE_V2 = marking("city_marking_faded_white_v2",
            MapColor.SNOW);
    public static final DeferredBlock<StaticDecorBlock> CITY_MARKING_FADED_YELLOW_V2 = marking(
            "city_marking_faded_yellow_v2", MapColor.COLOR_YELLOW);

    /**
     * Items come after all block fields, so every DeferredBlock passed here is already assigned;
     * each item reuses its block's registry name.
     */
    public static final DeferredItem<BlockItem> CITY_ASPHALT_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_asphalt_v2", CITY_ASPHALT_V2);
    public static final DeferredItem<BlockItem> CITY_ASPHALT_SLAB_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_asphalt_slab_v2", CITY_ASPHALT_SLAB_V2);
    public static final DeferredItem<BlockItem> CITY_ASPHALT_STAIRS_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_asphalt_stairs_v2", CITY_ASPHALT_STAIRS_V2);
    public static final DeferredItem<BlockItem> CITY_ASPHALT_CRACKED_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_asphalt_cracked_v2", CITY_ASPHALT_CRACKED_V2);
    public static final DeferredItem<BlockItem> CITY_ASPHALT_PATCH_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_asphalt_patch_v2", CITY_ASPHALT_PATCH_V2);
    public static final DeferredItem<BlockItem> CITY_ASPHALT_POTHOLE_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_asphalt_pothole_v2", CITY_ASPHALT_POTHOLE_V2);
    public static final DeferredItem<BlockItem> CITY_SIDEWALK_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_sidewalk_v2", CITY_SIDEWALK_V2);
    public static final DeferredItem<BlockItem> CITY_SIDEWALK_SLAB_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_sidewalk_slab_v2", CITY_SIDEWALK_SLAB_V2);
    public static final DeferredItem<BlockItem> CITY_SIDEWALK_STAIRS_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_sidewalk_stairs_v2", CITY_SIDEWALK_STAIRS_V2);
    public static final DeferredItem<BlockItem> CITY_SIDEWALK_CRACKED_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_sidewalk_cracked_v2", CITY_SIDEWALK_CRACKED_V2);
    public static final DeferredItem<BlockItem> CITY_SIDEWALK_BROKEN_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_sidewalk_broken_v2", CITY_SIDEWALK_BROKEN_V2);
    public static final DeferredItem<BlockItem> CITY_MARKING_FADED_WHITE_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_marking_faded_white_v2", CITY_MARKING_FADED_WHITE_V2);
    public static final DeferredItem<BlockItem> CITY_MARKING_FADED_YELLOW_V2_ITEM = RuntimeBlocks.ITEMS.registerSimpleBlockItem("city_marking_faded_yellow_v2", CITY_MARKING_FADED_YELLOW_V2);

    private CityRoadBlocksV2() { }

    /**
     * Calling this empty static method forces class initialization, which runs every static
     * registration above; it has to be called before the registries are consumed.
     */
    public static void bootstrap() { }

    private static DeferredBlock<Block> fullBlock(String name, MapColor color, float hardness, float resistance) {
        // Properties are passed as a supplier instead of being built here, so they are created
        // only when the registry invokes it.
        return RuntimeBlocks.BLOCKS.registerBlock(name, Block::new, () -> surfaceProperties(color, hardness, resistance));
    }

    private static DeferredBlock<SlabBlock> slab(String name, MapColor color, float hardness, float resistance) {
        return RuntimeBlocks.BLOCKS.registerBlock(name, SlabBlock::new, () -> surfaceProperties(color, hardness, resistance));
    }

    private static DeferredBlock<StairBlock> stairs(String name, DeferredBlock<? extends Block> source, MapColor color,
                                                    float hardness, float resistance) {
        // source.get() runs inside the factory, so the source block is looked up only when the
        // stair is constructed; it must be registered by then.
        return RuntimeBlocks.BLOCKS.registerBlock(name, properties -> new StairBlock(source.get().defaultBlockState(), properties),
                () -> surfaceProperties(color, hardness, resistance));
    }

    private static DeferredBlock<StaticDecorBlock> damage(String name, MapColor color, float hardness, VoxelShape shape) {
        // Resistance is hardness × 2.5 but at least 4.0. noOcclusion is added because these shapes
        // are not full cubes.
        return RuntimeBlocks.BLOCKS.registerBlock(name,
                properties -> new StaticDecorBlock(properties, shape, true),
                () -> surfaceProperties(color, hardness, Math.max(4.0F, hardness * 2.5F)).noOcclusion());
    }

    private static DeferredBlock<StaticDecorBlock> marking(String name, MapColor color) {
        // Markings skip surfaceProperties: they are much weaker (0.15 hardness, 1.0 resistance),
        // have no collision, and pop off when pushed by a piston.
        return RuntimeBlocks.BLOCKS.registerBlock(name,
                properties -> new StaticDecorBlock(properties, MARKING_SHAPE, false),
                () -> BlockBehaviour.Properties.of()
                        .mapColor(color)
                        .sound(SoundType.STONE)
                        .strength(0.15F, 1.0F)
                        .pushReaction(PushReaction.POPPED)
                        .noCollision()
                        .noOcclusion());
    }

    private static BlockBehaviour.Properties surfaceProperties(MapColor color, float hardness, float resistance) {
        // PUSH_PULL lets pistons move these surfaces, unlike the POPPED markings.
        return BlockBehaviour.Properties.of()
                .mapColor(color)
                .sound(SoundType.STONE)
                .strength(hardness, resistance)
                .pushReaction(PushReaction.PUSH_PULL);
    }
}
