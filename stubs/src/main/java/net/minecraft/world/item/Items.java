// Stand-in for the game's class (see README: stubs/): the vanilla items the callers and the shipped
// trader catalog name, registered into the item registry when this class loads.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    /**
     * A plain Item here; the game's air item is an AirItem tied to the air block.
     */
    public static final Item AIR = register("air", Item::new, new Item.Properties());
    public static final Item STICK = register("stick");
    public static final Item DIAMOND = register("diamond");
    public static final Item EMERALD = register("emerald");
    public static final Item GOLD_INGOT = register("gold_ingot");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item AMETHYST_SHARD = register("amethyst_shard");
    public static final Item OAK_PLANKS = register("oak_planks");
    public static final Item COBBLESTONE = register("cobblestone", p -> new BlockItem(Blocks.COBBLESTONE, p), new Item.Properties());
    public static final Item DIRT = register("dirt", p -> new BlockItem(Blocks.DIRT, p), new Item.Properties());
    public static final Item GLASS = register("glass", p -> new BlockItem(Blocks.GLASS, p), new Item.Properties());
    public static final Item CHEST = register("chest", p -> new BlockItem(Blocks.CHEST, p), new Item.Properties());
    public static final Item SHEARS = register("shears", Item::new, new Item.Properties().durability(238));
    public static final Item POTION = register("potion", Item::new, new Item.Properties().stacksTo(1));
    public static final Item HONEY_BOTTLE = register("honey_bottle", Item::new, new Item.Properties().stacksTo(16));
    /**
     * These food items have no food component here, unlike the game, where bread, cooked beef and
     * the golden apple can be eaten.
     */
    public static final Item BREAD = register("bread");
    public static final Item COOKED_BEEF = register("cooked_beef");
    public static final Item GOLDEN_APPLE = register("golden_apple");
    public static final Item IRON_PICKAXE = register("iron_pickaxe", Item::new, new Item.Properties().durability(250));
    public static final Item IRON_SWORD = register("iron_sword", Item::new, new Item.Properties().durability(250));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", Item::new, new Item.Properties().durability(240));
    /**
     * A plain item here; the game's red bed, like its wool and carpets, is a block item that
     * places a block.
     */
    public static final Item RED_BED = register("red_bed", Item::new, new Item.Properties().stacksTo(1));
    /**
     * The game has one field per colour, such as WHITE_WOOL, and no family object like this.
     */
    public static final ByColor WOOL = ByColor.register("wool");
    public static final ByColor CARPET = ByColor.register("carpet");

    private Items() {
    }

    private static Item register(String name) {
        return register(name, Item::new, new Item.Properties());
    }

    private static Item register(String name, Function<Item.Properties, Item> factory, Item.Properties properties) {
        return registerItem(ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)), factory, properties);
    }

    /** Registers an item under its key, as mods do too (their first call loads this class: the vanilla items come first). */
    public static Item registerItem(ResourceKey<Item> key, Function<Item.Properties, Item> factory, Item.Properties properties) {
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }

    /** A family of items, one per dye colour, named {@code <colour>_<name>}. */
    public static final class ByColor {
        private final Map<DyeColor, Item> items;

        private ByColor(Map<DyeColor, Item> items) {
            this.items = items;
        }

        private static ByColor register(String name) {
            Map<DyeColor, Item> items = new EnumMap<>(DyeColor.class);
            for (DyeColor color : DyeColor.values()) items.put(color, Items.register(color.getName() + "_" + name));
            return new ByColor(items);
        }

        public Item pick(DyeColor color) {
            return items.get(color);
        }
    }
}
