package com.ixnovik.cities.leisure;

import com.ixnovik.cities.leisure.client.DtcLeisureClient;
import com.ixnovik.cities.leisure.network.LeisureNetwork;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.loading.FMLEnvironment;
import de.calsator.neofab.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Registration entry for the leisure feature.
 */
public final class DtcLeisure {

    public static final String MOD_ID = "b7_cities";

    private DtcLeisure() {
    }

    /** Wires the deferred registers and the network onto the mod bus; client setup on the client. */
    public static void register(IEventBus modBus) {
        LeisureBlocks.register(modBus);
        LeisureItems.register(modBus);
        LeisureBlockEntities.register(modBus);
        LeisureEntities.register(modBus);
        // Payload handlers are set up only when that event fires on the mod bus.
        Bruecke.addListener(modBus, LeisureNetwork::register,
                RegisterPayloadHandlersEvent.class);

        // DtcLeisureClient is only reached on the client, so a dedicated server never loads its
        // client-only classes.
        if (FMLEnvironment.getDist().isClient()) {
            DtcLeisureClient.init(modBus);
        }
    }
}
