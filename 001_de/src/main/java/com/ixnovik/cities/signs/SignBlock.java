/*
 * A base block for signs that carries a horizontal FACING and a WEAR level, with a shape built
 * from boxes written for north and turned for each facing by ShapeUtil.facings. getShape depends
 * on FACING alone, so all three wear levels share the same outline.
 */
package com.ixnovik.cities.signs;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The base of every sign: it faces the player who placed it and carries a wear level (0 new,
 * 1 and 2 weathered). Its shape is written for north in {@code /16}.
 */
public class SignBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<SignBlock> CODEC = simpleCodec(SignBlock::new);
    /**
     * The range 0 to 2 is inclusive, so together with FACING there are 4 × 3 = 12 block states.
     */
    public static final IntegerProperty WEAR = IntegerProperty.create("wear", 0, 2);

    private final VoxelShape[] shapes;

    /**
     * Protected, so subclasses decide the boxes; the codec can still reach it from inside this
     * class.
     */
    protected SignBlock(BlockBehaviour.Properties properties, double... northBoxes) {
        super(properties);
        this.shapes = ShapeUtil.facings(northBoxes);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(WEAR, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, WEAR);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes[state.getValue(FACING).get2DDataValue()];
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // WEAR is left at its default of 0, so a freshly placed sign is new; the facing is the
        // opposite of the player's look, so the face points at them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }
}
