// Stand-in for the game's class (see README: stubs/): a player with a profile, a game mode (survival until set),
// an inventory, its own inventory menu and the menu it has open.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public abstract class Player extends LivingEntity {
    /** Default reach for blocks and for entities. */
    public static final double BLOCK_INTERACTION_RANGE = 4.5D;
    public static final double ENTITY_INTERACTION_RANGE = 3.0D;

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private GameType gameMode = GameType.SURVIVAL;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private int containerCounter;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /** Sets the game mode; creative gives instant building, as in the game. */
    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
        abilities.instabuild = gameMode == GameType.CREATIVE;
    }

    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    /** Armour is kept in inventory slots 36 (feet) to 39 (head). */
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND, OFFHAND -> super.getItemBySlot(slot);
            default -> inventory.getItem(armorSlot(slot));
        };
    }

    private static int armorSlot(EquipmentSlot slot) {
        return switch (slot) {
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            default -> 39;
        };
    }

    @Override
    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    @Override
    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    /**
     * Closes any open menu, then creates the provider's menu under the next container id (1 to 100)
     * and makes it the open one. Empty when there is no provider or it makes no menu.
     */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        // The counter cycles 1, 2, …, 100, then back to 1. No open-screen packet is sent, unlike
        // the game's server player.
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        return OptionalInt.of(menu.containerId);
    }

    public void closeContainer() {
        doCloseContainer();
    }

    /** Closes the open menu here (its carried item goes back) and returns to the inventory menu. */
    public void doCloseContainer() {
        this.containerMenu.removed(this);
        this.containerMenu = this.inventoryMenu;
    }

    /**
     * Reach is fixed here, while the game reads it from the player's interaction range attributes,
     * which add 0.5 in creative.
     */
    public boolean isWithinBlockInteractionRange(BlockPos pos, double buffer) {
        double range = BLOCK_INTERACTION_RANGE + buffer;
        return new AABB(pos).distanceToSqr(getEyePosition()) < range * range;
    }

    public boolean isWithinEntityInteractionRange(AABB box, double buffer) {
        double range = ENTITY_INTERACTION_RANGE + buffer;
        return box.distanceToSqr(getEyePosition()) < range * range;
    }

    /** Throws the stack out in front of the player as an item entity (added to the level). */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        // includeThrowerName is ignored here, and the item gets no throw motion or pickup delay.
        // The game sets both and can record the thrower.
        if (stack.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(level(), getX(), getY() + 1.3D, getZ(), stack);
        level().addFreshEntity(entity);
        return entity;
    }
}
