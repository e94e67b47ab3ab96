package com.ixnovik.cities.signs;

import net.neoforged.bus.api.IEventBus;

/** Registration root for the sign, billboard and transit-advertising objects. */
public final class DtcSigns {
    private DtcSigns() {
    }

    /**
     * Sign blocks, their items and the signs tab all register through SignBlocks.
     */
    public static void register(IEventBus modEventBus) {
        SignBlocks.register(modEventBus);
    }
}
