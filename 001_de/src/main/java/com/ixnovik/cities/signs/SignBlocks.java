/*
 * Declares deferred block, item and creative-tab registers in the b7_cities namespace and fills
 * them in the static initializer from SignCatalog entries plus fixed billboard, fuel-price and
 * bus-panel blocks. Each block goes through add, which records it in ALL under its registry ID and
 * registers a plain block item, so ALL and the item list share one order. The tab's display
 * callback walks ALL to list each block plus variant stacks with preset block-state properties.
 * register must be given the event bus for the deferred entries to be registered.
 */
package com.ixnovik.cities.signs;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.registries.DeferredBlock;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredItem;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * Registers all shop, nose, billboard, neon, fuel-price and bus-panel sign blocks, their block items
 * and the signs creative tab.
 */
public final class SignBlocks {

    /**
     * Shared by all three registers, so blocks, items and the tab share one namespace.
     */
    public static final String NS = "b7_cities";

    static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(NS);
    static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(NS);
    static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, NS);

    /** Every block in registration order (shop signs, nose, billboards, neon, transit). */
    public static final Map<String, DeferredBlock<? extends SignBlock>> ALL = new LinkedHashMap<>();
    /**
     * Filled only by add, in step with ALL, so index order matches ALL's iteration order.
     */
    private static final List<DeferredItem<BlockItem>> ITEM_LIST = new ArrayList<>();

    /**
     * Keyed by bare catalog ID, while ALL uses the prefixed registry ID such as shop_sign_<id>.
     */
    public static final Map<String, DeferredBlock<ShopSignBlock>> SHOP_SIGNS = new LinkedHashMap<>();
    public static final Map<String, DeferredBlock<NoseSignBlock>> NOSE_SIGNS = new LinkedHashMap<>();
    public static final DeferredBlock<BillboardBlock> BILLBOARD;
    public static final DeferredBlock<BillboardWallBlock> BILLBOARD_WALL;
    public static final Map<String, DeferredBlock<NeonSignBlock>> NEON_SIGNS = new LinkedHashMap<>();
    public static final DeferredBlock<FuelPriceSignBlock> FUEL_PRICE_SIGN;
    public static final DeferredBlock<BusAdPanelBlock> BUS_AD_PANEL;

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB;

    static {
        // Shop signs; fascia boards are wooden, the rest metal.
        for (SignCatalog.Shop s : SignCatalog.SHOPS) {
            // Only fascia boards get the wood color and sound; every other shop kind is metal.
            boolean wood = s.kind() == SignKind.FASCIA_BOARD;
            // Width and kind come from the catalog entry; the supplier builds a fresh properties
            // object for each registration.
            SHOP_SIGNS.put(s.id(), add("shop_sign_" + s.id(), BLOCKS.registerBlock(
                    "shop_sign_" + s.id(),
                    p -> ShopSignBlock.create(s.width(), s.kind(), p),
                    () -> props(wood, 1.2f))));
        }

        // Nose signs
        for (String id : SignCatalog.NOSE) {
            NOSE_SIGNS.put(id, add("nose_sign_" + id,
                    BLOCKS.registerBlock("nose_sign_" + id, NoseSignBlock::new,
                            () -> props(false, 1.5f))));
        }

        // Billboards
        BILLBOARD = add("billboard", BLOCKS.registerBlock("billboard", BillboardBlock::new,
                () -> props(false, 3f)));
        // Strength 2 gives blast resistance 4, since props doubles strength for resistance.
        BILLBOARD_WALL = add("billboard_wall", BLOCKS.registerBlock("billboard_wall", BillboardWallBlock::new,
                () -> props(false, 2f)));

        // Neon signs emit light level 6 while lit.
        for (SignCatalog.Neon n : SignCatalog.NEON) {
            // The light function reads LIT per state: a lit neon sign gives level 6, an unlit one
            // 0.
            NEON_SIGNS.put(n.id(), add("neon_sign_" + n.id(), BLOCKS.registerBlock(
                    "neon_sign_" + n.id(),
                    p -> NeonSignBlock.create(n.width(), p),
                    () -> props(false, 1f).lightLevel(s -> s.getValue(NeonSignBlock.LIT) ? 6 : 0))));
        }

        FUEL_PRICE_SIGN = add("fuel_price_sign",
                BLOCKS.registerBlock("fuel_price_sign", FuelPriceSignBlock::new, () -> props(false, 3f)));
        BUS_AD_PANEL = add("bus_ad_panel",
                BLOCKS.registerBlock("bus_ad_panel", BusAdPanelBlock::new, () -> props(false, 2f)));

        // The icon looks up the shop sign with ID baeckerei, so SignCatalog.SHOPS must contain
        // that entry when the tab is shown.
        TAB = TABS.register("signs", () -> Bruecke.creativeTabBuilder()
                .title(Component.translatable("itemGroup.b7_cities.signs"))
                .icon(() -> new ItemStack(SHOP_SIGNS.get("baeckerei").get()))
                .displayItems((ctx, out) -> {
                    // Display order follows ALL's insertion order: shop, nose, billboards, neon,
                    // fuel price, bus panel.
                    for (DeferredBlock<? extends SignBlock> b : ALL.values()) {
                        SignBlock sign = b.get();
                        out.accept(new ItemStack(sign));
                        if (sign instanceof BillboardBlock || sign instanceof BillboardWallBlock) {
                            // Motifs 1 to 12 are added after the plain stack, so a billboard
                            // yields 1 + 12 + 2 wear = 15 stacks.
                            for (int m = 1; m < 13; m++) {
                                out.accept(stateStack(sign, BlockItemStateProperties.EMPTY.with(BillboardBlock.MOTIF, m)));
                            }
                        } else if (sign instanceof BusAdPanelBlock) {
                            // Bus panels get motifs 1 to 5, giving 1 + 5 + 2 wear = 8 stacks.
                            for (int m = 1; m < 6; m++) {
                                out.accept(stateStack(sign, BlockItemStateProperties.EMPTY.with(BusAdPanelBlock.MOTIF, m)));
                            }
                        } else if (sign instanceof NeonSignBlock) {
                            // A neon sign yields just two stacks: plain and lit, with no wear
                            // variants.
                            out.accept(stateStack(sign, BlockItemStateProperties.EMPTY.with(NeonSignBlock.LIT, true)));
                        }
                        if (!(sign instanceof NeonSignBlock)) {
                            // Weathered variants; neon signs have none.
                            for (int w = 1; w <= 2; w++) {
                                // Wear levels 1 and 2 follow the plain and motif stacks for every
                                // non-neon sign.
                                out.accept(stateStack(sign, BlockItemStateProperties.EMPTY.with(SignBlock.WEAR, w)));
                            }
                        }
                    }
                })
                .build());
    }

    private SignBlocks() {}

    /**
     * Registers the block item at the same time as recording the block, so no sign lacks an item.
     */
    private static <B extends SignBlock> DeferredBlock<B> add(String id, DeferredBlock<B> b) {
        ALL.put(id, b);
        ITEM_LIST.add(ITEMS.registerSimpleBlockItem(b));
        return b;
    }

    private static ItemStack stateStack(SignBlock sign, BlockItemStateProperties props) {
        ItemStack s = new ItemStack(sign);
        // The BLOCK_STATE component carries the preset properties, which the placed block takes
        // on.
        s.set(DataComponents.BLOCK_STATE, props);
        return s;
    }

    // Non-occluding, loot-less, piston-immovable sign properties; wood or metal look and sound.
    static BlockBehaviour.Properties props(boolean wood, float strength) {
        // strength sets hardness and blast resistance; e.g. 1.2 gives resistance 2.4.
        return BlockBehaviour.Properties.of()
                .mapColor(wood ? MapColor.WOOD : MapColor.METAL)
                .strength(strength, strength * 2f)
                .sound(wood ? SoundType.WOOD : SoundType.METAL)
                .noOcclusion()
                .noLootTable()
                .pushReaction(PushReaction.IMMOVEABLE)
                .isSuffocating((st, level, pos) -> false)
                .isViewBlocking((st, level, pos, collision) -> false);
    }

    public static List<DeferredItem<BlockItem>> items() {
        // Read-only view over the live list; it reflects only items added by the static
        // initializer.
        return Collections.unmodifiableList(ITEM_LIST);
    }

    public static void register(IEventBus bus) {
        // Blocks, items and tab are registered in that order on the given bus.
        BLOCKS.register(bus);
        ITEMS.register(bus);
        TABS.register(bus);
    }
}
