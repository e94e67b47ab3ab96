/*
 * Client setup entry of the decor; it only forwards the mod event bus to DekoNeuClient.init.
 */
package com.ixnovik.cities.deko.client;

import com.ixnovik.cities.deko.neu.client.DekoNeuClient;

import net.neoforged.bus.api.IEventBus;

/** Client setup of the decor: the Neudeko renderers and part models. */
public final class DtcDekoClient {
    private DtcDekoClient() {
    }

    /** Mod bus, client dist only. */
    public static void init(IEventBus modBus) {
        DekoNeuClient.init(modBus);
    }
}
