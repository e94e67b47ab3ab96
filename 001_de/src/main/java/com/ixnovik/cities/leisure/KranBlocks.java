/*
 * Registers four crane-site blocks, a simple block item for each, and a block entity type for the
 * cabin, through three deferred registers of its own in the b7_cities namespace. Nothing reaches
 * the game until register attaches those registers to the mod bus. The same call subscribes
 * tabContents, which fills the construction tab with one stack per enum value of the tool and
 * notice properties, followed by the plain cabin item. The variant stacks come from
 * ConstructionBlocks.variant, so they follow its naming and block-state rules.
 */
package com.ixnovik.cities.leisure;

import com.ixnovik.cities.leisure.construction.CraneCabinBlock;
import com.ixnovik.cities.leisure.construction.CraneCabinBlockEntity;
import com.ixnovik.cities.leisure.construction.FenceNoticeBlock;
import com.ixnovik.cities.leisure.construction.KranProperties;
import com.ixnovik.cities.leisure.construction.SiteNoticeBlock;
import com.ixnovik.cities.leisure.construction.SiteToolBlock;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.event.BuildCreativeModeTabContentsEvent;
import de.calsator.neofab.neoforge.registries.DeferredBlock;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredItem;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Crane-site blocks: site tool, site notice, fence notice and crane cabin, with their items, the
 * cabin's block entity and their creative-tab entries.
 */
public final class KranBlocks {

    /**
     * The registers are declared before the holders because static fields initialize top to
     * bottom; a registerBlock call on a null register would fail during class initialization.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("b7_cities");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("b7_cities");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "b7_cities");

    /**
     * No collision or occlusion, with hardness and resistance both 0.3; in the tab its state is
     * varied through the TOOL property.
     */
    public static final DeferredBlock<SiteToolBlock> SITE_TOOL = BLOCKS.registerBlock(
            "site_tool", SiteToolBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(0.3f).sound(SoundType.METAL)
                    .noCollision().noOcclusion().pushReaction(PushReaction.POPPED));

    public static final DeferredBlock<SiteNoticeBlock> SITE_NOTICE = BLOCKS.registerBlock(
            "site_notice", SiteNoticeBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_YELLOW).strength(0.5f).sound(SoundType.LANTERN)
                    .noCollision().noOcclusion().pushReaction(PushReaction.POPPED));

    /**
     * Unlike the site notice, the fence notice keeps its collision; hardness 2 and resistance 4.
     */
    public static final DeferredBlock<FenceNoticeBlock> FENCE_NOTICE = BLOCKS.registerBlock(
            "fence_notice", FenceNoticeBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(2f, 4f).sound(SoundType.METAL)
                    .noOcclusion().pushReaction(PushReaction.IMMOVEABLE));

    /**
     * Hardness 4 and resistance 8.
     */
    public static final DeferredBlock<CraneCabinBlock> CRANE_CABIN = BLOCKS.registerBlock(
            "crane_cabin", CraneCabinBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_YELLOW).strength(4f, 8f).sound(SoundType.METAL)
                    .noOcclusion().pushReaction(PushReaction.IMMOVEABLE)
                    // Never suffocates and never blocks the view.
                    .isSuffocating((state, level, pos) -> false)
                    .isViewBlocking((state, level, pos, shape) -> false));

    /**
     * Each item takes its block's id and is registered through ITEMS, so the block holders must
     * already exist, which the field order above ensures.
     */
    public static final DeferredItem<BlockItem> SITE_TOOL_ITEM = ITEMS.registerSimpleBlockItem(SITE_TOOL);
    public static final DeferredItem<BlockItem> SITE_NOTICE_ITEM = ITEMS.registerSimpleBlockItem(SITE_NOTICE);
    public static final DeferredItem<BlockItem> FENCE_NOTICE_ITEM = ITEMS.registerSimpleBlockItem(FENCE_NOTICE);
    public static final DeferredItem<BlockItem> CRANE_CABIN_ITEM = ITEMS.registerSimpleBlockItem(CRANE_CABIN);

    /** The crane cabin's block entity type. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CraneCabinBlockEntity>>
            CRANE_CABIN_BOX = BLOCK_ENTITIES.register("crane_cabin", () ->
            new BlockEntityType<>(CraneCabinBlockEntity::new, Set.of(CRANE_CABIN.get())));

    private KranBlocks() {
    }

    /** Wires the registers and the creative-tab listener onto the mod bus. */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // The cabin type's supplier calls CRANE_CABIN.get() only when this register builds the
        // type, after blocks have been registered; calling get() during class initialization would
        // fail because the block does not exist yet.
        BLOCK_ENTITIES.register(modBus);
        Bruecke.addListener(modBus, KranBlocks::tabContents, BuildCreativeModeTabContentsEvent.class);
    }

    /** Adds every tool and notice variant and the crane cabin to the construction tab. */
    private static void tabContents(BuildCreativeModeTabContentsEvent event) {
        // The event fires for every tab's contents, and any tab other than the construction tab is
        // left unchanged.
        if (!event.getTabKey().equals(LeisureItems.CONSTRUCTION_TAB.getKey())) {
            return;
        }
        // values() yields every constant, so a new ToolKind gets its stack here without any edit.
        for (KranProperties.ToolKind kind : KranProperties.ToolKind.values()) {
            event.accept(ConstructionBlocks.variant(
                    SITE_TOOL_ITEM.get(), "site_tool", KranProperties.TOOL, kind));
        }
        for (KranProperties.NoticeKind kind : KranProperties.NoticeKind.values()) {
            event.accept(ConstructionBlocks.variant(
                    SITE_NOTICE_ITEM.get(), "site_notice", KranProperties.NOTICE, kind));
        }
        // The fence notice reuses the NOTICE property, so both notice blocks get one stack per
        // NoticeKind, with the fence notices placed after all the site notices.
        for (KranProperties.NoticeKind kind : KranProperties.NoticeKind.values()) {
            event.accept(ConstructionBlocks.variant(
                    FENCE_NOTICE_ITEM.get(), "fence_notice", KranProperties.NOTICE, kind));
        }
        // The cabin is added last and carries no preset state.
        event.accept(CRANE_CABIN_ITEM.get());
    }
}
