/*
 * Registers one creative tab, deko, through a deferred register of creative tabs; register
 * attaches that register to the mod event bus.
 */
package com.ixnovik.cities.deko;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/**
 * The `deko` creative tab. Its contents come from the groups that listen for the tab-contents
 * event (traps, wardrobe).
 */
public final class DekoItems {
    private DekoItems() {}

    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, DtcDeko.MOD_ID);

    /**
     * The supplier defers building the tab. The title uses key itemGroup.<mod ID>.deko, and the
     * icon supplier fetches the old wardrobe item only when an icon stack is needed, not when this
     * class loads.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = TABS.register(
            "deko", () -> Bruecke.creativeTabBuilder()
                    .title(Component.translatable("itemGroup." + DtcDeko.MOD_ID + ".deko"))
                    .icon(() -> new ItemStack(DekoWardrobe.OLD_WARDROBE.get()))
                    .build());

    public static void register(IEventBus modEventBus) {
        TABS.register(modEventBus);
    }
}
