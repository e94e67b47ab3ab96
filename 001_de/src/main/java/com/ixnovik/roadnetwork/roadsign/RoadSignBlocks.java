/*
 * Registers the road sign block, its item and its block entity type, and defines the block and
 * block entity classes. register(bus) hooks the three deferred registers to the mod event bus, and
 * after that ROAD_SIGN, ROAD_SIGN_ITEM and ROAD_SIGN_TYPE resolve. The block picks one of two thin
 * shapes by the axis of its facing and creates a RoadSignBlockEntity. That entity keeps a
 * destination and a distance, saves them, and hands them to the client in its update tag.
 */
package com.ixnovik.roadnetwork.roadsign;

import com.ixnovik.roadnetwork.DtcRoadNetwork;

import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.registries.DeferredBlock;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredItem;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The road sign: a facing block on a post whose block entity holds the destination and the distance
 * shown on the sign face. The client renders the text (DtcRoadNetworkClient).
 */
public final class RoadSignBlocks {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(DtcRoadNetwork.MOD_ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(DtcRoadNetwork.MOD_ID);
    /**
     * Block entity types go through a general DeferredRegister keyed on
     * Registries.BLOCK_ENTITY_TYPE.
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, DtcRoadNetwork.MOD_ID);

    /**
     * Strength 2.0 is the hardness and 6.0 the blast resistance; noOcclusion keeps the thin sign
     * from hiding neighbouring faces, and IMMOVEABLE stops pistons from moving it.
     */
    public static final DeferredBlock<RoadSignBlock> ROAD_SIGN = BLOCKS.registerBlock(
            "road_sign", RoadSignBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .pushReaction(PushReaction.IMMOVEABLE));

    /**
     * Uses the same name as the block, so the item places ROAD_SIGN.
     */
    public static final DeferredItem<BlockItem> ROAD_SIGN_ITEM =
            ITEMS.registerSimpleBlockItem("road_sign", ROAD_SIGN);

    /**
     * The supplier delays ROAD_SIGN.get() until the type is built, and the set makes the type
     * valid only for ROAD_SIGN.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RoadSignBlockEntity>> ROAD_SIGN_TYPE =
            BLOCK_ENTITIES.register("road_sign", () ->
                    new BlockEntityType<>(RoadSignBlockEntity::new, Set.of(ROAD_SIGN.get())));

    /**
     * Private, so the class serves only as a holder of static members.
     */
    private RoadSignBlocks() {
    }

    /**
     * Must be called with the mod event bus, otherwise none of the three deferred entries resolve.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
    }

    public static final class RoadSignBlock extends HorizontalDirectionalBlock implements EntityBlock {
        public static final com.mojang.serialization.MapCodec<RoadSignBlock> CODEC = simpleCodec(RoadSignBlock::new);

        /** Post and panel, facing north; the panel spans the upper half of the block. */
        private static final VoxelShape NORTH_SOUTH = Block.box(1, 0, 7, 15, 16, 9);
        /**
         * A plate 2/16 thick through the middle of the block, running along z for east and west
         * facings; NORTH_SOUTH is the same plate turned to run along x.
         */
        private static final VoxelShape EAST_WEST = Block.box(7, 0, 1, 9, 16, 15);

        public RoadSignBlock(BlockBehaviour.Properties properties) {
            super(properties);
            // FACING is the only property, so setting it fixes the whole default state.
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override
        protected com.mojang.serialization.MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // The face is turned toward the player who places the sign.
            return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // North and south share one shape and east and west the other, e.g. a sign facing west
            // gets EAST_WEST.
            return state.getValue(FACING).getAxis() == Direction.Axis.Z ? NORTH_SOUTH : EAST_WEST;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new RoadSignBlockEntity(pos, state);
        }
    }

    public static final class RoadSignBlockEntity extends BlockEntity {
        private String destination = "";
        /**
         * Both fields keep these empty defaults until data is loaded; a distance of -1 means none
         * is shown.
         */
        private int distanceBlocks = -1;

        public RoadSignBlockEntity(BlockPos pos, BlockState state) {
            super(ROAD_SIGN_TYPE.get(), pos, state);
        }

        public String destination() {
            return destination;
        }

        /** The distance to the destination in blocks, or -1 when the sign shows no distance. */
        public int distanceBlocks() {
            return distanceBlocks;
        }

        @Override
        protected void loadAdditional(ValueInput input) {
            // Missing keys fall back to the field defaults, so data without these entries loads as
            // an empty destination and no distance.
            destination = input.getStringOr("destination", "");
            distanceBlocks = input.getIntOr("distance", -1);
        }

        @Override
        protected void saveAdditional(ValueOutput output) {
            // The distance is written as stored, -1 included, under the key "distance" that
            // loadAdditional reads.
            output.putString("destination", destination);
            output.putInt("distance", distanceBlocks);
        }

        @Override
        public ClientboundBlockEntityDataPacket getUpdatePacket() {
            // The packet carries getUpdateTag's data, so a block update sends the sign's text to
            // the client.
            return ClientboundBlockEntityDataPacket.create(this);
        }

        /** The saved data, which the client's renderer draws from. */
        @Override
        public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
            // Carries the full saved data, destination and distance, for clients that receive the
            // chunk.
            return saveWithoutMetadata(registries);
        }
    }
}
