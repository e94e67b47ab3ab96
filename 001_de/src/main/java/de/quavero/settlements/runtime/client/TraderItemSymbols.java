/*
 * Turns trader categories and UI roles into item icons. category maps a string to a Symbol, and
 * stack resolves that symbol's candidate item ids to an ItemStack once and caches it. draw renders
 * the stack at any size. When no candidate exists in the item registry, drawSmall shows the
 * symbol's pixel icon instead.
 */
package de.quavero.settlements.runtime.client;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

final class TraderItemSymbols {
    /** Item id that is resolved to a water bottle instead of a plain registry lookup. */
    static final String WATER_BOTTLE = "minecraft:potion";

    /**
     * stack fills this lazily. ItemStack.EMPTY results are stored as well, so a symbol with no
     * registered item is never looked up again.
     */
    private static final Map<Symbol, ItemStack> RESOLVED = new EnumMap<>(Symbol.class);

    private TraderItemSymbols() {
    }

    static final int LOCKED_VEIL = 0xB0181614;

    /**
     * Unknown strings map to ALL, while a null category throws, as any switch on a null string
     * does.
     */
    static Symbol category(String category) {
        return switch (category) {
            case "food" -> Symbol.FOOD;
            case "drink" -> Symbol.DRINK;
            case "medicine" -> Symbol.MEDICINE;
            case "tool" -> Symbol.TOOL;
            case "weapon" -> Symbol.WEAPON;
            case "armor" -> Symbol.ARMOR;
            case "furniture" -> Symbol.FURNITURE;
            default -> Symbol.ALL;
        };
    }

    static ItemStack stack(Symbol symbol) {
        return RESOLVED.computeIfAbsent(symbol, TraderItemSymbols::resolve);
    }

    private static ItemStack resolve(Symbol symbol) {
        // Candidates are tried in order and the first non-empty registry hit wins, so a b7_gear id
        // can precede a minecraft one. The water bottle id returns at once, so any ids after it
        // are never tried.
        for (String id : symbol.itemIds()) {
            if (id.equals(WATER_BOTTLE)) {
                return PotionContents.createItemStack(Items.POTION, Potions.WATER);
            }
            Optional<ItemStack> stack = BuiltInRegistries.ITEM.getOptional(Identifier.parse(id))
                    .map(ItemStack::new)
                    .filter(candidate -> !candidate.isEmpty());
            if (stack.isPresent()) {
                return stack.get();
            }
        }
        return ItemStack.EMPTY;
    }

    static boolean draw(
            GuiGraphicsExtractor graphics,
            Symbol symbol,
            float centerX,
            float centerY,
            float size) {
        ItemStack stack = stack(symbol);
        if (stack.isEmpty()) {
            return false;
        }
        // The push and pop bracket the transform, so the scaling does not carry into later
        // drawing.
        graphics.pose().pushMatrix();
        // Items render on a 16-unit square, so scaling by size / 16 and shifting by half the size
        // centres them. Size 10 gives scale 0.625 and a 10-pixel square around the centre.
        graphics.pose().translate(centerX - size / 2.0F, centerY - size / 2.0F);
        graphics.pose().scale(size / 16.0F, size / 16.0F);
        graphics.fakeItem(stack, 0, 0);
        graphics.pose().popMatrix();
        return true;
    }

    static void drawSmall(GuiGraphicsExtractor graphics, Symbol symbol,
            int x, int y, int color) {
        // A 10-pixel item centred at (x + 4, y + 4) covers x - 1 to x + 9; the fallback icon is
        // drawn at scale 1 in the given colour.
        if (!draw(graphics, symbol, x + 4.0F, y + 4.0F, 10.0F)) {
            DtcPixelIcons.draw(graphics, symbol.fallback(), x, y, 1, color);
        }
    }

    /**
     * Each constant pairs a fallback pixel icon with item ids listed in priority order.
     */
    enum Symbol {
        ALL(DtcPixelIcons.Icon.ALL, "minecraft:chest"),
        FOOD(DtcPixelIcons.Icon.FOOD, "minecraft:bread"),
        DRINK(DtcPixelIcons.Icon.DRINK, WATER_BOTTLE),
        MEDICINE(DtcPixelIcons.Icon.MEDICINE, "b7_gear:first_aid_kit", "minecraft:golden_apple"),
        TOOL(DtcPixelIcons.Icon.TOOL, "minecraft:iron_pickaxe"),
        WEAPON(DtcPixelIcons.Icon.WEAPON, "b7_gear:machete", "minecraft:iron_sword"),
        ARMOR(DtcPixelIcons.Icon.ARMOR, "minecraft:iron_chestplate"),
        FURNITURE(DtcPixelIcons.Icon.FURNITURE, "minecraft:red_bed"),
        MISSIONS(DtcPixelIcons.Icon.JOBS, "minecraft:writable_book"),
        ROUTE(DtcPixelIcons.Icon.ROUTE, "minecraft:compass"),
        MONEY(DtcPixelIcons.Icon.MONEY, "b7_core:dollars", "minecraft:gold_nugget"),
        RESTOCK(DtcPixelIcons.Icon.STOCK, "minecraft:clock"),
        BUY(DtcPixelIcons.Icon.BUY, "minecraft:bundle", "minecraft:bundle"),
        SELL(DtcPixelIcons.Icon.SELL, "b7_core:dollars", "minecraft:gold_nugget"),
        TIER(DtcPixelIcons.Icon.TIER, "minecraft:nether_star");

        private final DtcPixelIcons.Icon fallback;
        private final List<String> itemIds;

        Symbol(DtcPixelIcons.Icon fallback, String... itemIds) {
            this.fallback = fallback;
            this.itemIds = List.of(itemIds);
        }

        DtcPixelIcons.Icon fallback() {
            return fallback;
        }

        List<String> itemIds() {
            return itemIds;
        }
    }
}
