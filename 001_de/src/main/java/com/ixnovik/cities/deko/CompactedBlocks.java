/*
 * Holds the compacted decor blocks' deferred block register under the DtcDeko mod ID; register
 * attaches it to the given mod event bus.
 */
package com.ixnovik.cities.deko;

import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

/** The register of the compacted (pressed rubble and scrap) decor blocks. */
public final class CompactedBlocks {
    private CompactedBlocks() {}

    static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(DtcDeko.MOD_ID);

    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
    }
}
