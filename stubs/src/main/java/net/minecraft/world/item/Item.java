// Stand-in for the game's class (see README: stubs/): an item type with its default data components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    /** Block to its item, filled as block items are made; read by {@link #byBlock}. */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final Map<DataComponentType<?>, Object> defaults;
    /**
     * Stack size is kept outside the components here, so no stack can change it; the game holds it
     * in the MAX_STACK_SIZE component, which a stack may override.
     */
    private final int maxStackSize;
    private final String descriptionId;

    public Item(Properties properties) {
        this.defaults = new LinkedHashMap<>(properties.components);
        this.maxStackSize = properties.maxStackSize;
        this.descriptionId = properties.descriptionId(this);
    }

    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    @Override
    public Item asItem() {
        return this;
    }

    public DataComponentMap components() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        defaults.forEach((type, value) -> set(builder, type, value));
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void set(DataComponentMap.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    /** The component value every stack of this item starts with, or null. */
    Object defaultComponent(DataComponentType<?> type) {
        return defaults.get(type);
    }

    boolean hasDefaultComponent(DataComponentType<?> type) {
        return defaults.containsKey(type);
    }

    java.util.Set<DataComponentType<?>> defaultComponentTypes() {
        return defaults.keySet();
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(descriptionId);
    }

    @Override
    public String toString() {
        return descriptionId;
    }

    /** What a tooltip is built against (the registries of the world it shows in). */
    public interface TooltipContext {
        static TooltipContext of(net.minecraft.world.level.Level level) {
            return level::registryAccess;
        }

        net.minecraft.core.HolderLookup.Provider registries();
    }

    /** How an item is built: its id, stack size and default components. */
    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        private int maxStackSize = 64;
        private ResourceKey<Item> id;
        private boolean blockDescriptionPrefix;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Properties durability(int maxDamage) {
            this.maxStackSize = 1;
            components.put(DataComponents.MAX_DAMAGE, maxDamage);
            components.put(DataComponents.DAMAGE, 0);
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockDescriptionPrefix = true;
            return this;
        }

        String descriptionId(Item item) {
            // A missing id gives a placeholder here, where the game throws because the item id is
            // not set.
            if (id == null) {
                return "item.unregistered";
            }
            String prefix = blockDescriptionPrefix || item instanceof BlockItem ? "block." : "item.";
            return prefix + id.identifier().getNamespace() + "." + id.identifier().getPath().replace('/', '.');
        }
    }
}
