/*
 * Registers four trap blocks with plain block items and lists them in the deko tab owned by
 * DekoItems. This works through a tab-contents listener rather than a tab of its own. Properties
 * suppliers build each block lazily, and the static block gives every ALL entry an item.
 * creativeTab filters the event to that one tab and then emits one stack per enum constant or
 * variant number, each with a preset block-state property and a matching translated name.
 */
package com.ixnovik.cities.deko;

import com.ixnovik.cities.deko.block.BrittleFloorBlock;
import com.ixnovik.cities.deko.block.BrittleStairsBlock;
import com.ixnovik.cities.deko.block.CanAlarmBlock;
import com.ixnovik.cities.deko.block.SpentShellsBlock;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.BuildCreativeModeTabContentsEvent;
import de.calsator.neofab.neoforge.registries.DeferredBlock;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Traps: brittle floor, brittle stairs, a can alarm and spent shells.
 */
public final class DekoTraps {
    private DekoTraps() {}

    private static final String MODID = DtcDeko.MOD_ID;
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);

    /**
     * The map color is a per-state function from BrittleFloorBlock, so it can change with the
     * state. Hardness 0.8 with resistance 0.5 keeps it weak, and POPPED breaks it when a piston
     * pushes it.
     */
    public static final DeferredBlock<BrittleFloorBlock> BRITTLE_FLOOR =
            BLOCKS.registerBlock("brittle_floor", BrittleFloorBlock::new, () -> BlockBehaviour.Properties
                    .of().mapColor(BrittleFloorBlock::mapColor).strength(0.8F, 0.5F)
                    .pushReaction(PushReaction.POPPED));
    /**
     * Same strength as the floor, but with wood sound and ignitedByLava, so lava can set it on
     * fire.
     */
    public static final DeferredBlock<BrittleStairsBlock> BRITTLE_STAIRS =
            BLOCKS.registerBlock("brittle_stairs", BrittleStairsBlock::new, () -> BlockBehaviour.Properties
                    .of().mapColor(BrittleStairsBlock::mapColor).strength(0.8F, 0.5F)
                    .sound(SoundType.WOOD).ignitedByLava().pushReaction(PushReaction.POPPED));
    /**
     * Breaks instantly and has no collision. Unlike the other three traps, it is not marked
     * noLootTable.
     */
    public static final DeferredBlock<CanAlarmBlock> CAN_ALARM =
            BLOCKS.registerBlock("can_alarm", CanAlarmBlock::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).noCollision().instabreak().sound(SoundType.LANTERN)
                    .noOcclusion().pushReaction(PushReaction.POPPED));
    /**
     * replaceable lets a block placed into this space overwrite the shells. MapColor.NONE keeps
     * them off maps.
     */
    public static final DeferredBlock<SpentShellsBlock> SPENT_SHELLS =
            BLOCKS.registerBlock("spent_shells", SpentShellsBlock::new, () -> BlockBehaviour.Properties
                    .of().mapColor(MapColor.NONE).replaceable().instabreak().noCollision().noOcclusion()
                    .noLootTable().sound(SoundType.CHAIN).pushReaction(PushReaction.POPPED));

    /**
     * The static block below gives every block in this list its item, so a trap missing from ALL
     * gets none.
     */
    public static final List<DeferredBlock<? extends Block>> ALL =
            List.of(BRITTLE_FLOOR, BRITTLE_STAIRS, CAN_ALARM, SPENT_SHELLS);

    static {
        for (var holder : ALL) ITEMS.registerSimpleBlockItem(holder);
    }

    /**
     * No tab register here. The listener files the items into DekoItems.TAB by comparing keys, so
     * that tab must exist for them to show anywhere.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        Bruecke.addListener(modEventBus, DekoTraps::creativeTab, BuildCreativeModeTabContentsEvent.class);
    }

    /** Adds every trap variant to the `deko` group. */
    private static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        // The event fires once per tab, and this guard keeps the entries out of every tab but
        // deko.
        if (!event.getTabKey().equals(DekoItems.TAB.getKey())) return;
        // One stack per Material constant, named item.b7_cities.brittle_floor.<serialized name>.
        for (BrittleFloorBlock.Material material : BrittleFloorBlock.Material.values())
            event.accept(stack(BRITTLE_FLOOR.get(),
                    BlockItemStateProperties.EMPTY.with(BrittleFloorBlock.MATERIAL, material),
                    "brittle_floor", material.getSerializedName()), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        // The stairs' property is also called MATERIAL but takes Wood constants.
        for (BrittleStairsBlock.Wood wood : BrittleStairsBlock.Wood.values())
            event.accept(stack(BRITTLE_STAIRS.get(),
                    BlockItemStateProperties.EMPTY.with(BrittleStairsBlock.MATERIAL, wood),
                    "brittle_stairs", wood.getSerializedName()), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        // Single form, so a plain stack with default state and default name is enough.
        event.accept(new ItemStack(CAN_ALARM.get()), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
        // The bound is inclusive, which gives three stacks with variants 0, 1 and 2, named
        // spent_shells.0 to spent_shells.2.
        for (int variant = 0; variant <= 2; variant++)
            event.accept(stack(SPENT_SHELLS.get(), BlockItemStateProperties.EMPTY
                    .with(SpentShellsBlock.VARIANT, variant), "spent_shells",
                    String.valueOf(variant)), CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
    }

    /**
     * Unlike DekoPosters.stack, this takes a ready BlockItemStateProperties, so both enum and
     * integer properties fit. The variant key part arrives already as a string.
     */
    private static ItemStack stack(Block block, BlockItemStateProperties state, String kind, String variant) {
        ItemStack stack = new ItemStack(block);
        stack.set(DataComponents.BLOCK_STATE, state);
        stack.set(DataComponents.ITEM_NAME, Component.translatable("item." + MODID + "." + kind + "." + variant));
        return stack;
    }
}
