/*
 * A horizontally facing stair block in four wood kinds that falls away shortly after an entity
 * steps on it. Placement sets FACING, and FACING alone picks the collision and outline shape,
 * while MATERIAL picks the map colour through mapColor. Stepping on the block schedules a block
 * tick on the server, and that tick removes the block, so the time between the step and the
 * collapse is BrittleFloorBlock.COLLAPSE_DELAY.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.mojang.serialization.MapCodec;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A wooden stair that gives way like the brittle floor once stepped on. */
public class BrittleStairsBlock extends HorizontalDirectionalBlock {
    /**
     * Wood kinds stored in the MATERIAL property, each tied to the colour it shows on maps.
     */
    public enum Wood implements StringRepresentable {
        OAK(MapColor.WOOD), SPRUCE(MapColor.COLOR_BROWN), DARK_OAK(MapColor.COLOR_BROWN), BIRCH(MapColor.SAND);

        private final MapColor color;

        Wood(MapColor color) {
            this.color = color;
        }

        /**
         * Lower-case names become the property values, e.g. DARK_OAK is written as dark_oak;
         * Locale.ROOT keeps the result the same whatever the system locale.
         */
        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final MapCodec<BrittleStairsBlock> CODEC = simpleCodec(BrittleStairsBlock::new);
    /**
     * Together with FACING this gives 4 × 4 = 16 block states.
     */
    public static final EnumProperty<Wood> MATERIAL = EnumProperty.create("material", Wood.class);

    /** Bottom slab plus the step at the back; facing north the step rises to the north. */
    private static final VoxelShape[] SHAPES = ShapeUtil.facings(
            0, 0, 0, 16, 8, 16,
            0, 8, 0, 16, 16, 8);

    public BrittleStairsBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(MATERIAL, Wood.OAK));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    /**
     * Reads the colour from the state's wood kind, e.g. a SPRUCE state gives MapColor.COLOR_BROWN.
     */
    public static MapColor mapColor(BlockState state) {
        return state.getValue(MATERIAL).color;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, MATERIAL);
    }

    /**
     * get2DDataValue numbers the horizontal directions south 0, west 1, north 2, east 3, so SHAPES
     * must hold an entry at each of these indices.
     */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES[state.getValue(FACING).get2DDataValue()];
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Like a stair: the step rises away from the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
    }

    /** Called by the game when an entity walks on the block. */
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        // Only the server schedules the collapse, and an entity holding sneak can cross without
        // setting it off.
        if (!level.isClientSide() && !entity.isShiftKeyDown()) {
            level.scheduleTick(pos, this, BrittleFloorBlock.COLLAPSE_DELAY);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // false means the block breaks without dropping an item.
        level.destroyBlock(pos, false);
    }
}
