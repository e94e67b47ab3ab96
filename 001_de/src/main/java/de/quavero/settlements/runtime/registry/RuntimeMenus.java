/*
 * Registers the three menu types used by the settlement screens under the b7_settlements
 * namespace; register must be given the mod event bus for them to exist. The trader and vending
 * menus are built through IMenuTypeExtension, whose factory also receives a buffer of extra data
 * when the menu opens. The withdrawal menu uses the plain vanilla constructor, without that data.
 */
package de.quavero.settlements.runtime.registry;

import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.common.extensions.IMenuTypeExtension;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;
import de.quavero.settlements.runtime.economy.TraderMenu;
import de.quavero.settlements.runtime.loot.WithdrawalChestMenu;
import de.quavero.settlements.runtime.vending.VendingMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;

public final class RuntimeMenus {
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "b7_settlements");

    public static final DeferredHolder<MenuType<?>, MenuType<TraderMenu>> TRADER = MENUS.register(
        "trader",
        () -> IMenuTypeExtension.create(TraderMenu::new)
    );

    /**
     * The registry id is drink_vending_machine, which differs from the field name.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<VendingMenu>> VENDING = MENUS.register(
        "drink_vending_machine",
        () -> IMenuTypeExtension.create(VendingMenu::new)
    );


    /**
     * DEFAULT_FLAGS keeps the menu available without any experimental feature enabled.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<WithdrawalChestMenu>> WITHDRAWAL_LOOT = MENUS.register(
        "withdrawal_loot",
        () -> new MenuType<>(WithdrawalChestMenu::new, FeatureFlags.DEFAULT_FLAGS)
    );

    private RuntimeMenus() {
    }

    public static void register(IEventBus modBus) {
        MENUS.register(modBus);
    }
}
