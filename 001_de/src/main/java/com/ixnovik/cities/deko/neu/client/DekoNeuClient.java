package com.ixnovik.cities.deko.neu.client;

import com.ixnovik.cities.deko.neu.DekoNeu;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.client.event.EntityRenderersEvent;
import de.calsator.neofab.neoforge.client.event.ModelEvent;

import net.minecraft.world.level.block.entity.BlockEntityType;

/** Client wiring for the Neudeko pieces. */
public final class DekoNeuClient {

    private DekoNeuClient() {
    }

    /**
     * Mod bus, client side: registers the block-entity renderer of the container and the
     * standalone part models.
     */
    public static void init(IEventBus modBus) {
        // Registration is deferred to the event, so the container type is only read when renderers
        // are registered, not while init runs.
        Bruecke.addListener(modBus, DekoNeuClient::renderers, EntityRenderersEvent.RegisterRenderers.class);
        Bruecke.addListener(modBus, NeuModels::register, ModelEvent.RegisterStandalone.class);
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(DekoNeu.CONTAINER.get(), NeuContainerRenderer::new);
    }
}
