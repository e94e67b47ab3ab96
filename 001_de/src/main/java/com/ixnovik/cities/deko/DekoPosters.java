/*
 * Declares the five poster blocks, their block items and a creative tab of their own, all held in
 * deferred registers that take effect only once register attaches them to the mod event bus. Each
 * block is built lazily from a properties supplier. The static block then gives every entry in ALL
 * a plain block item. The tab's contents come from addVariants, which turns one registered block
 * into many creative entries by setting a block-state integer and a translated item name on each
 * stack.
 */
package com.ixnovik.cities.deko;

import com.ixnovik.cities.deko.block.PosterPoleBlock;
import com.ixnovik.cities.deko.block.PosterSheetBlock;
import com.ixnovik.cities.deko.block.PosterTallBlock;
import com.ixnovik.cities.deko.block.PosterTearoffBlock;
import com.ixnovik.cities.deko.block.PosterWideBlock;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.registries.DeferredBlock;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Plakate: Kantenblatt, Abreiss-Block, Breitplakat, hohes Plakat und Plakat an der Stange.
 * Die Motive sind state-gebundene Varianten; alle Plakate haben einen eigenen Kreativ-Reiter.
 */
public final class DekoPosters {
    private DekoPosters() {}

    private static final String MODID = DtcDeko.MOD_ID;
    /**
     * All three registers share MODID, so every entry lands in the b7_cities namespace.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    /**
     * The four paper posters share paper(SNOW). The pole is the only one that keeps collision,
     * needs real mining strength (hardness 3, resistance 3) and uses metal sound.
     */
    public static final DeferredBlock<PosterSheetBlock> SHEET =
            BLOCKS.registerBlock("poster_sheet", PosterSheetBlock::new, () -> paper(MapColor.SNOW));
    public static final DeferredBlock<PosterTearoffBlock> TEAROFF =
            BLOCKS.registerBlock("poster_tearoff", PosterTearoffBlock::new, () -> paper(MapColor.SNOW));
    public static final DeferredBlock<PosterWideBlock> WIDE =
            BLOCKS.registerBlock("poster_wide", PosterWideBlock::new, () -> paper(MapColor.SNOW));
    public static final DeferredBlock<PosterTallBlock> TALL =
            BLOCKS.registerBlock("poster_tall", PosterTallBlock::new, () -> paper(MapColor.SNOW));
    public static final DeferredBlock<PosterPoleBlock> POLE =
            BLOCKS.registerBlock("poster_pole", PosterPoleBlock::new, () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(3F, 3F).sound(SoundType.METAL).noOcclusion().noLootTable());

    /**
     * The static block below walks this list, so a block left out of ALL gets no item and its
     * order is the item registration order.
     */
    public static final List<DeferredBlock<? extends Block>> ALL =
            List.of(SHEET, TEAROFF, WIDE, TALL, POLE);

    static {
        for (var holder : ALL) ITEMS.registerSimpleBlockItem(holder);
    }

    /** Eigener Kreativ-Reiter nur fuer die Plakate. */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register(
            "plakate", () -> Bruecke.creativeTabBuilder()
                    .title(Component.translatable("itemGroup." + MODID + ".plakate"))
                    .icon(() -> stack(TEAROFF.get(), PosterProps.TEAROFF_VARIANT, 31,
                            Component.translatable("block." + MODID + ".poster_tearoff")))
                    .displayItems((params, output) -> addVariants(output::accept)).build());

    /**
     * Attaches all three registers to the bus. Without the TABS call, the tab and its addVariants
     * listing would never appear.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        TABS.register(modEventBus);
    }

    /**
     * Shared paper behaviour: the block breaks instantly and has no collision, occlusion or loot
     * table. Piston pushes pop it instead of moving it. Every shown call passes SNOW.
     */
    private static BlockBehaviour.Properties paper(MapColor color) {
        return BlockBehaviour.Properties.of().mapColor(color).instabreak().noCollision().noOcclusion()
                .noLootTable().sound(SoundType.WOOL).pushReaction(PushReaction.POPPED);
    }

    /**
     * Builds a stack that places the block with prop preset to value. For example, (TEAROFF,
     * TEAROFF_VARIANT, 31, name) gives the tab icon, a tearoff stack that places motif 31.
     */
    private static ItemStack stack(Block block, IntegerProperty prop,
                                   int value, Component name) {
        ItemStack stack = new ItemStack(block);
        // Only this one property is stored, so any other property comes from the normal placement
        // state.
        stack.set(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY.with(prop, value));
        // ITEM_NAME replaces the block's default name, which is the same for every variant.
        stack.set(DataComponents.ITEM_NAME, name);
        return stack;
    }

    /**
     * Key shape is item.b7_cities.<kind>.<variant>; for example, name("poster_wide", 7) gives
     * item.b7_cities.poster_wide.7.
     */
    private static Component name(String kind, int variant) {
        return Component.translatable("item." + MODID + "." + kind + "." + variant);
    }

    /** Variantenweise: Kantenblatt, Abreiss-Block, Breitplakat, hohes Plakat, danach Stangen. */
    static void addVariants(Consumer<ItemStack> consumer) {
        // The counts are written out here rather than read from the properties. The five rows give
        // 56 + 52 + 50 + 50 + 52 = 260 stacks, in row order.
        for (int v = 0; v < 56; v++)
            consumer.accept(stack(SHEET.get(), PosterProps.SHEET_VARIANT, v, name("poster_sheet", v)));
        // The tearoff range 0..51 is reused by the pole row below, because pole stacks carry
        // TEAROFF_VARIANT instead of a property of their own.
        for (int v = 0; v < 52; v++)
            consumer.accept(stack(TEAROFF.get(), PosterProps.TEAROFF_VARIANT, v, name("poster_tearoff", v)));
        for (int v = 0; v < 50; v++)
            consumer.accept(stack(WIDE.get(), PosterProps.WIDE_VARIANT, v, name("poster_wide", v)));
        for (int v = 0; v < 50; v++)
            consumer.accept(stack(TALL.get(), PosterProps.TALL_VARIANT, v, name("poster_tall", v)));
        // Stangen-Reihe: Name kommt von derselben Abreiss-Variante ("Stange + Abreiss-Plakat").
        for (int v = 0; v < 52; v++)
            consumer.accept(stack(POLE.get(), PosterProps.TEAROFF_VARIANT, v,
                    Component.translatable("item." + MODID + ".poster_pole", name("poster_tearoff", v))));
    }
}
