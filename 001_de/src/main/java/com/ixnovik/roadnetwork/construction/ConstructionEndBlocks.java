/*
 * Defines two static construction props, a warning sign and a stack of cement bags, each
 * registered as a block with a simple block item under the mod namespace. Both extend a shared
 * base that keeps one horizontal facing, set toward the placing player. The base precomputes a
 * shape for each of the four facings from one list of north-facing boxes. register must be called
 * with the mod bus for the deferred entries to be created.
 */
package com.ixnovik.roadnetwork.construction;

import com.ixnovik.roadnetwork.DtcRoadNetwork;
import com.mojang.serialization.MapCodec;

import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.registries.DeferredBlock;
import de.calsator.neofab.neoforge.registries.DeferredItem;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ConstructionEndBlocks {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(DtcRoadNetwork.MOD_ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(DtcRoadNetwork.MOD_ID);

    public static final DeferredBlock<WarningSignBlock> WARNING_SIGN = BLOCKS.registerBlock(
            "construction_warning_sign", WarningSignBlock::new,
            () -> properties().mapColor(MapColor.COLOR_YELLOW).sound(SoundType.METAL));

    public static final DeferredBlock<CementBagsBlock> CEMENT_BAGS = BLOCKS.registerBlock(
            "construction_cement_bags", CementBagsBlock::new,
            () -> properties().mapColor(MapColor.SAND).sound(SoundType.SAND));

    public static final DeferredItem<BlockItem> WARNING_SIGN_ITEM =
            ITEMS.registerSimpleBlockItem("construction_warning_sign", WARNING_SIGN);
    public static final DeferredItem<BlockItem> CEMENT_BAGS_ITEM =
            ITEMS.registerSimpleBlockItem("construction_cement_bags", CEMENT_BAGS);

    private ConstructionEndBlocks() {
    }

    /**
     * A new Properties object is built on each call, so each block's supplier can add its own
     * colour and sound; noOcclusion because the shapes do not fill the cube, and IMMOVEABLE stops
     * pistons from moving the props.
     */
    private static BlockBehaviour.Properties properties() {
        return BlockBehaviour.Properties.of()
                .strength(1.5F, 3.0F)
                .noOcclusion()
                .pushReaction(PushReaction.IMMOVEABLE);
    }

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }

    private abstract static class StaticFacingProp extends HorizontalDirectionalBlock {
        private final VoxelShape north;
        private final VoxelShape east;
        private final VoxelShape south;
        private final VoxelShape west;

        /**
         * Each row of boxes is {minX, minY, minZ, maxX, maxY, maxZ} in pixels for the north
         * facing; all four rotated shapes are built once here instead of on every shape query.
         */
        protected StaticFacingProp(BlockBehaviour.Properties properties, double[][] boxes) {
            super(properties);
            north = shape(boxes, 0);
            east = shape(boxes, 1);
            south = shape(boxes, 2);
            west = shape(boxes, 3);
            // NORTH is the default because it is the facing the box rows describe unrotated.
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // A player looking north places a prop facing south, toward them.
            return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        }

        @Override
        protected VoxelShape getShape(
                BlockState state,
                BlockGetter blockGetter,
                BlockPos position,
                CollisionContext context) {
            return switch (state.getValue(FACING)) {
                case NORTH -> north;
                case EAST -> east;
                case SOUTH -> south;
                case WEST -> west;
                // Direction also has UP and DOWN, so the switch needs this branch to be
                // exhaustive.
                default -> throw new IllegalStateException("Horizontal facing required");
            };
        }

        @Override
        protected VoxelShape getCollisionShape(
                BlockState state,
                BlockGetter blockGetter,
                BlockPos position,
                CollisionContext context) {
            // Collision reuses the outline shape, so entities collide with the same boxes that are
            // shown.
            return getShape(state, blockGetter, position, context);
        }

        // Builds the shape from north-facing boxes, turned a quarter turn per rotation.
        private static VoxelShape shape(double[][] boxes, int rotations) {
            VoxelShape shape = Shapes.empty();
            for (double[] box : boxes) {
                double x1 = box[0];
                double z1 = box[2];
                double x2 = box[3];
                double z2 = box[5];
                // Each pass maps x to 16 minus z and z to x, a quarter turn about the block
                // centre; the sign base {3,0,4,13,1,12} after one pass spans x 4..12 and z 3..13,
                // and min stays below max because 16 - z2 <= 16 - z1.
                for (int r = 0; r < rotations; r++) {
                    double nx = 16.0D - z2;
                    double nz = 16.0D - z1;
                    z1 = x1;
                    z2 = x2;
                    x1 = nx;
                    x2 = nz;
                }
                // Y bounds are never rotated, so every facing keeps the same heights.
                shape = Shapes.or(shape, Block.box(x1, box[1], z1, x2, box[4], z2));
            }
            return shape;
        }
    }

    public static final class WarningSignBlock extends StaticFacingProp {
        /**
         * simpleCodec builds the codec from the properties-only constructor; codec() hands out
         * this single instance.
         */
        public static final MapCodec<WarningSignBlock> CODEC = simpleCodec(WarningSignBlock::new);

        public WarningSignBlock(BlockBehaviour.Properties properties) {
            // A thin plate at y 0..1, a two-pixel post up to y 8 and a 14-pixel-wide panel from y
            // 8 to the block top.
            super(properties, new double[][] {
                    { 3, 0, 4, 13, 1, 12 },
                    { 7, 1, 7, 9, 8, 9 },
                    { 1, 8, 7, 15, 16, 9 }
            });
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }
    }

    public static final class CementBagsBlock extends StaticFacingProp {
        public static final MapCodec<CementBagsBlock> CODEC = simpleCodec(CementBagsBlock::new);

        public CementBagsBlock(BlockBehaviour.Properties properties) {
            // The lower layer is split along x with a one-pixel gap, the upper layer along z, each
            // layer five pixels high.
            super(properties, new double[][] {
                    { 1, 0, 1, 7.5, 5, 15 },
                    { 8.5, 0, 1, 15, 5, 15 },
                    { 2, 5, 2, 14, 10, 7.5 },
                    { 2, 5, 8.5, 14, 10, 14 }
            });
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }
    }
}
