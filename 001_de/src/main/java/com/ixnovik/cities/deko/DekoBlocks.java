/*
 * Holds the deferred block register for the plain decor blocks, keyed to the DtcDeko mod ID;
 * register hands it to the given mod event bus so its entries get registered.
 */
package com.ixnovik.cities.deko;

import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

/**
 * The register of the plain decorative blocks of the `deko` group; the groups with their own
 * classes (traps, posters, wardrobe, Neudeko) register separately.
 */
public final class DekoBlocks {
    private DekoBlocks() {}

    static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(DtcDeko.MOD_ID);

    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }
}
