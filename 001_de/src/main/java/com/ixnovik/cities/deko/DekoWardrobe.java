/*
 * Registers the old wardrobe block, its item and its block entity type, and files the item in the
 * deko tab owned by DekoItems through a tab-contents listener. The block entity type is built
 * inside a supplier that ties it to OLD_WARDROBE.get(), so the block must be registered before
 * that supplier runs. On the client dist, register also passes the bus to WardrobeClient.init.
 */
package com.ixnovik.cities.deko;

import com.ixnovik.cities.deko.block.OldWardrobeBlock;
import com.ixnovik.cities.deko.block.OldWardrobeBlockEntity;
import com.ixnovik.cities.deko.client.WardrobeClient;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.Bruecke2;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.loading.FMLEnvironment;
import de.calsator.neofab.neoforge.event.BuildCreativeModeTabContentsEvent;
import de.calsator.neofab.neoforge.registries.DeferredBlock;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The old wardrobe block with its block entity, listed in the `deko` group.
 */
public final class DekoWardrobe {
    private DekoWardrobe() {}

    private static final String MODID = DtcDeko.MOD_ID;
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MODID);

    /**
     * Hardness 2, resistance 3. The block never suffocates or blocks the view despite being a full
     * wooden piece.
     */
    public static final DeferredBlock<OldWardrobeBlock> OLD_WARDROBE = BLOCKS.registerBlock(
            "old_wardrobe", OldWardrobeBlock::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BROWN).strength(2F, 3F).sound(SoundType.WOOD)
                    .ignitedByLava().noOcclusion()
                    // Neither suffocating nor view-blocking, and immovable by pistons.
                    .isSuffocating((state, level, pos) -> false)
                    .isViewBlocking((state, level, pos, sh) -> false)
                    .pushReaction(PushReaction.IMMOVEABLE));

    /**
     * The supplier runs only during block entity registration, after blocks, so OLD_WARDROBE.get()
     * already resolves there.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<OldWardrobeBlockEntity>>
            BLOCK_ENTITY = BLOCK_ENTITIES.register("old_wardrobe", () -> Bruecke2.neuBlockEntityType(
                    OldWardrobeBlockEntity::new, OLD_WARDROBE.get()));

    static {
        // The single item is registered here; there is no ALL list in this class.
        ITEMS.registerSimpleBlockItem(OLD_WARDROBE);
    }

    /**
     * Attaches all three registers. Dropping the BLOCK_ENTITIES call would leave the block without
     * its block entity type.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        // Filed in the `deko` group.
        Bruecke.addListener(modEventBus, DekoWardrobe::creativeTab, BuildCreativeModeTabContentsEvent.class);
        // Client-only setup.
        if (FMLEnvironment.getDist().isClient()) {
            // The dist check keeps the client setup from being called on a dedicated server.
            WardrobeClient.init(modEventBus);
        }
    }

    /** Adds the wardrobe to the `deko` group. */
    private static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        // The event fires once per tab, and this guard limits the wardrobe to the deko tab.
        if (!event.getTabKey().equals(DekoItems.TAB.getKey())) return;
        // Plain stack with default state and default name.
        event.accept(new ItemStack(OLD_WARDROBE.get()), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
    }
}
