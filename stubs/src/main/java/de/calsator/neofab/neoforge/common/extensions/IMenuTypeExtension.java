// Stand-in for the mod loader (see README: stubs/): menu types whose menus take extra data from the server.
package de.calsator.neofab.neoforge.common.extensions;

import de.calsator.neofab.neoforge.network.IContainerFactory;

import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public interface IMenuTypeExtension {
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        return new MenuType<>(factory, FeatureFlags.VANILLA_SET);
    }
}
