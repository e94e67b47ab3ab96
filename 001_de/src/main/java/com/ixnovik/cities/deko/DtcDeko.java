/*
 * Single entry point that passes the mod event bus to each deko registration class in turn, plus
 * KranBlocks. It then runs DtcDekoClient.init only on the client dist.
 */
package com.ixnovik.cities.deko;

import com.ixnovik.cities.deko.client.DtcDekoClient;
import com.ixnovik.cities.deko.neu.DekoNeu;
import com.ixnovik.cities.leisure.KranBlocks;

import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.loading.FMLEnvironment;

/** Registers the decorative blocks and their client setup. */
public final class DtcDeko {
    /**
     * Namespace for every registry name and translation key built in these classes.
     */
    public static final String MOD_ID = "b7_cities";

    private DtcDeko() {}

    public static void register(IEventBus modEventBus) {
        DekoBlocks.register(modEventBus);
        // DekoTraps and DekoWardrobe list their items in DekoItems.TAB, which this call registers.
        DekoItems.register(modEventBus);
        CompactedBlocks.register(modEventBus);
        DekoPosters.register(modEventBus);
        DekoBoards.register(modEventBus);
        DekoTraps.register(modEventBus);
        DekoWardrobe.register(modEventBus);
        DekoNeu.register(modEventBus);
        KranBlocks.register(modEventBus);
        if (FMLEnvironment.getDist().isClient()) {
            DtcDekoClient.init(modEventBus);
        }
    }
}
