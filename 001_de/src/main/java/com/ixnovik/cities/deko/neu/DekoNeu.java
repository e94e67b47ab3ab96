/*
 * Registers the Neudeko container as a block, an item and a block entity type, all under
 * NeuData.CONTAINER_ID in the mod's namespace. The three deferred registers only record entries
 * until register attaches them to the mod event bus, and none of the holders resolve before that
 * happens. The block subclasses OldWardrobeBlock and adds a block entity, which gives the client
 * renderer a position to draw the door at.
 */
package com.ixnovik.cities.deko.neu;

import com.ixnovik.cities.deko.DtcDeko;
import com.ixnovik.cities.deko.block.OldWardrobeBlock;

import de.calsator.neofab.Bruecke2;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.registries.DeferredBlock;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * The Neudeko pieces: a metal container whose door is drawn from standalone part models (see
 * {@link NeuData}).
 */
public final class DekoNeu {
    private DekoNeu() {
    }

    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(DtcDeko.MOD_ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(DtcDeko.MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, DtcDeko.MOD_ID);

    /** Opens and shuts like the wardrobe; the renderer draws the door part for the open state. */
    public static final DeferredBlock<ContainerBlock> CONTAINER_BLOCK = BLOCKS.registerBlock(
            NeuData.CONTAINER_ID, ContainerBlock::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(3F, 6F).sound(SoundType.METAL).noOcclusion());

    /**
     * The supplier reads CONTAINER_BLOCK.get() only when the register builds the type, so the type
     * is tied to the block that is already registered.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ContainerBlockEntity>> CONTAINER =
            BLOCK_ENTITIES.register(NeuData.CONTAINER_ID, () -> Bruecke2.neuBlockEntityType(
                    ContainerBlockEntity::new, CONTAINER_BLOCK.get()));

    static {
        // This sits in the static block after CONTAINER_BLOCK's initializer, because static
        // initializers run in textual order and the holder must exist first.
        ITEMS.registerSimpleBlockItem(CONTAINER_BLOCK);
    }

    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
    }

    /** The container block: a wardrobe-like cabinet carrying a block entity for its door. */
    public static class ContainerBlock extends OldWardrobeBlock implements EntityBlock {
        public ContainerBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            // Every placed container gets its own entity, which is what lets a block entity
            // renderer draw its door.
            return new ContainerBlockEntity(pos, state);
        }
    }

    /** Marks the container position for the door renderer. */
    public static class ContainerBlockEntity extends BlockEntity {
        public ContainerBlockEntity(BlockPos pos, BlockState state) {
            // The type is read through CONTAINER, so construction depends on registration having
            // run.
            super(CONTAINER.get(), pos, state);
        }
    }
}
