// Stand-in for the game's class (see README: stubs/): a count of one item with its data components
// (the item's defaults plus this stack's own changes).
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    /**
     * A non-empty stack as {id, count, components}; components holds the values this stack sets
     * (removed defaults are not written).
     */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.<ItemStack>create(instance -> instance.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(ItemStack::getItem),
            Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            DataComponentMap.CODEC.optionalFieldOf("components", DataComponentMap.EMPTY).forGetter(ItemStack::setComponents)
    ).apply(instance, ItemStack::fromCodec)).validate(stack -> stack.isEmpty()
            ? DataResult.error(() -> "Item must not be minecraft:air") : DataResult.success(stack));

    private final Item item;
    private int count;
    /** This stack's own changes: a value set, or an empty Optional for a removed default. */
    private final Map<DataComponentType<?>, Optional<Object>> patch = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) setCount(max);
    }

    /** Takes up to amount items off this stack into a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.patch.putAll(patch);
        return copy;
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(newCount);
        return copy;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getMaxStackSize() {
        // An empty stack reports 64 here; the game reads the MAX_STACK_SIZE component, which an
        // empty stack lacks, and so gives 1.
        return isEmpty() ? 64 : item.getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        // Any damageable stack counts as unstackable here; the game lets an undamaged one stack.
        return getMaxStackSize() > 1 && !isDamageableItem();
    }

    public boolean isDamageableItem() {
        // The UNBREAKABLE component is not checked here, unlike the game, where it makes a stack
        // not damageable.
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public int getDamageValue() {
        return Math.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, getMaxDamage());
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.clamp(damage, 0, getMaxDamage()));
    }

    /** Wears the stack by amount; at its maximum damage it breaks and is used up. */
    public void hurtAndBreak(int amount, LivingEntity entity, InteractionHand hand) {
        // The hand is unused and no enchantment changes the amount here; the game also takes a
        // negative amount as repair and plays the break effects for that hand.
        if (!isDamageableItem() || amount <= 0) return;
        if (entity instanceof net.minecraft.world.entity.player.Player player && player.hasInfiniteMaterials()) return;
        int damage = getDamageValue() + amount;
        if (damage >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        } else {
            setDamageValue(damage);
        }
    }

    /** Uses up amount items unless the entity has infinite materials. */
    public void consume(int amount, LivingEntity entity) {
        if (entity == null || !(entity instanceof net.minecraft.world.entity.player.Player player)
                || !player.hasInfiniteMaterials()) {
            shrink(amount);
        }
    }

    // ---- data components ----

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) return null;
        Optional<Object> own = patch.get(type);
        if (own != null) return (T) own.orElse(null);
        return (T) item.defaultComponent(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    public <T> T set(DataComponentType<T> type, T value) {
        T previous = get(type);
        if (value == null) {
            remove(type);
        } else if (this != EMPTY) {
            patch.put(type, Optional.of(value));
        }
        return previous;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T previous = get(type);
        if (this == EMPTY) return previous;
        if (item != null && item.hasDefaultComponent(type)) {
            patch.put(type, Optional.empty());
        } else {
            patch.remove(type);
        }
        return previous;
    }

    /** Every component this stack has: the item's defaults with this stack's changes applied. */
    public DataComponentMap getComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        for (DataComponentType<?> type : componentTypes()) {
            put(builder, type, get(type));
        }
        return builder.build();
    }

    public DataComponentMap immutableComponents() {
        return getComponents();
    }

    /** The item's default components, before this stack's changes. */
    public DataComponentMap getPrototype() {
        return isEmpty() ? DataComponentMap.EMPTY : item.components();
    }

    /** Only this stack's own changes: values set and defaults removed. */
    public DataComponentPatch getComponentsPatch() {
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        patch.forEach((type, value) -> {
            if (value.isPresent()) {
                putPatch(builder, type, value.get());
            } else {
                builder.remove(type);
            }
        });
        return builder.build();
    }

    /** Sets every component of the given map on this stack. */
    public void applyComponents(DataComponentMap components) {
        for (DataComponentType<?> type : components.keySet()) {
            setRaw(type, components.get(type));
        }
    }

    private static ItemStack fromCodec(Item item, int count, DataComponentMap components) {
        ItemStack stack = new ItemStack(item, count);
        stack.applyComponents(components);
        return stack;
    }

    /** The values this stack sets on top of its item's defaults. */
    private DataComponentMap setComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        patch.forEach((type, value) -> value.ifPresent(present -> put(builder, type, present)));
        return builder.build();
    }

    private Set<DataComponentType<?>> componentTypes() {
        Set<DataComponentType<?>> types = new LinkedHashSet<>();
        if (item != null) types.addAll(item.defaultComponentTypes());
        types.addAll(patch.keySet());
        types.removeIf(type -> get(type) == null);
        return types;
    }

    @SuppressWarnings("unchecked")
    private <T> void setRaw(DataComponentType<T> type, Object value) {
        set(type, (T) value);
    }

    @SuppressWarnings("unchecked")
    private static <T> void put(DataComponentMap.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    @SuppressWarnings("unchecked")
    private static <T> void putPatch(DataComponentPatch.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    // ---- names ----

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component name = get(DataComponents.ITEM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    /** The hover name, then (advanced) the item's registry id. */
    public java.util.List<Component> getTooltipLines(Item.TooltipContext context,
            net.minecraft.world.entity.player.Player player, TooltipFlag flag) {
        java.util.List<Component> lines = new java.util.ArrayList<>();
        // Only these lines are built here; the game also adds lines for components such as lore
        // and enchantments and, for an advanced tooltip, durability and the component count.
        lines.add(getHoverName());
        if (flag.isAdvanced() && !isEmpty()) {
            lines.add(Component.literal(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(getItem()).toString()));
        }
        return lines;
    }

    /** Item rarities are not modelled: every item shows as common. */
    public Rarity getRarity() {
        return Rarity.COMMON;
    }

    /** No item here carries a tooltip image. */
    public Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> getTooltipImage() {
        return Optional.empty();
    }

    // ---- comparison ----

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!isSameItem(a, b)) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return Objects.equals(a.componentValues(), b.componentValues());
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static int hashItemAndComponents(ItemStack stack) {
        return stack.isEmpty() ? 0 : 31 * stack.getItem().hashCode() + stack.componentValues().hashCode();
    }

    private Map<DataComponentType<?>, Object> componentValues() {
        Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();
        for (DataComponentType<?> type : componentTypes()) values.put(type, get(type));
        return values;
    }

    /** Refuses a stack holding more than its item's stack size. */
    public static DataResult<ItemStack> validateStrict(ItemStack stack) {
        // Components are not validated here; the game first refuses, for example, a stack that is
        // both damageable and stackable.
        if (stack.getCount() > stack.getMaxStackSize()) {
            return DataResult.error(() -> "Item stack with stack size of " + stack.getCount()
                    + " was larger than maximum: " + stack.getMaxStackSize());
        }
        return DataResult.success(stack);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
