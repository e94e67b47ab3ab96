/*
 * Creates one simple BlockItem for each block in LeisureBlocks.ALL and ConstructionBlocks.ALL,
 * plus two creative tabs, leisure and construction, that list those items in list order. All of
 * this happens in the static initialiser. It reads both ALL lists, so those classes are
 * initialised first and their lists are filled. register then attaches the item and tab registers
 * to the bus.
 */
package com.ixnovik.cities.leisure;

import java.util.ArrayList;
import java.util.List;

/**
 * BlockItems and creative tabs for the leisure system.
 */
public final class LeisureItems {

    private static final de.calsator.neofab.neoforge.registries.DeferredRegister.Items ITEMS = de.calsator.neofab.neoforge.registries.DeferredRegister.createItems("b7_cities");
    private static final de.calsator.neofab.neoforge.registries.DeferredRegister<net.minecraft.world.item.CreativeModeTab> TABS =
        de.calsator.neofab.neoforge.registries.DeferredRegister.create(net.minecraft.core.registries.Registries.CREATIVE_MODE_TAB, "b7_cities");
    /**
     * Kept apart from CONSTRUCTION_ITEMS so each tab shows only its own blocks.
     */
    private static final List<de.calsator.neofab.neoforge.registries.DeferredItem<net.minecraft.world.item.BlockItem>> BLOCK_ITEMS = new ArrayList<>();
    private static final List<de.calsator.neofab.neoforge.registries.DeferredItem<net.minecraft.world.item.BlockItem>> CONSTRUCTION_ITEMS = new ArrayList<>();

    static {
        for (var block : LeisureBlocks.ALL) {
            // Unchecked cast from the wildcard holder so registerSimpleBlockItem accepts it.
            // Because of erasure it does nothing at runtime.
            @SuppressWarnings({"rawtypes", "unchecked"})
            var typed = (de.calsator.neofab.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block>) block;
            BLOCK_ITEMS.add(ITEMS.registerSimpleBlockItem(typed));
        }
        for (var block : ConstructionBlocks.ALL) {
            @SuppressWarnings({"rawtypes", "unchecked"})
            var typed = (de.calsator.neofab.neoforge.registries.DeferredBlock<net.minecraft.world.level.block.Block>) block;
            CONSTRUCTION_ITEMS.add(ITEMS.registerSimpleBlockItem(typed));
        }

        // TAB and CONSTRUCTION_TAB are declared below but assigned here. A static block may assign
        // a blank final by its simple name, and each must be assigned exactly once.
        TAB = TABS.register("leisure", () -> de.calsator.neofab.Bruecke.creativeTabBuilder()
            .title(net.minecraft.network.chat.Component.translatable("itemGroup.b7_cities.leisure"))
            .icon(() -> new net.minecraft.world.item.ItemStack(LeisureBlocks.SWING_SEAT.get()))
            .displayItems((parameters, output) -> {
                for (var item : BLOCK_ITEMS) {
                    output.accept(item.get());
                }
            })
            .build());

        CONSTRUCTION_TAB = TABS.register("construction", () -> de.calsator.neofab.Bruecke.creativeTabBuilder()
            .title(net.minecraft.network.chat.Component.translatable("itemGroup.b7_cities.construction"))
            .icon(() -> new net.minecraft.world.item.ItemStack(ConstructionBlocks.CONSTRUCTION_FENCE.get()))
            .displayItems((parameters, output) -> {
                for (var item : CONSTRUCTION_ITEMS) {
                    output.accept(item.get());
                    // After each construction item, ConstructionBlocks.variants gets the same
                    // output and may add further stacks.
                    ConstructionBlocks.variants(item.get(), output);
                }
            })
            .build());
    }

    public static final de.calsator.neofab.neoforge.registries.DeferredHolder<net.minecraft.world.item.CreativeModeTab, net.minecraft.world.item.CreativeModeTab> TAB;
    public static final de.calsator.neofab.neoforge.registries.DeferredHolder<net.minecraft.world.item.CreativeModeTab, net.minecraft.world.item.CreativeModeTab> CONSTRUCTION_TAB;

    private LeisureItems() {
    }

    static void register(net.neoforged.bus.api.IEventBus bus) {
        ITEMS.register(bus);
        TABS.register(bus);
    }
}
