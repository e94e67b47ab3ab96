/*
 * Keeps the board decor's deferred block register under the DtcDeko mod ID and attaches it to the
 * mod event bus in register.
 */
package com.ixnovik.cities.deko;

import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

/** The register of the board decor (boarded windows and planks). */
public final class DekoBoards {
    private DekoBoards() {}

    static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(DtcDeko.MOD_ID);

    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }
}
