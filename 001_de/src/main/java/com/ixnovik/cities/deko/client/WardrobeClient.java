package com.ixnovik.cities.deko.client;

import com.ixnovik.cities.deko.DekoWardrobe;
import com.ixnovik.cities.deko.block.OldWardrobeBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.bus.api.IEventBus;
import de.calsator.neofab.neoforge.client.event.EntityRenderersEvent;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

/** Client setup of the old wardrobe: the renderer of its swinging doors. */
public final class WardrobeClient {
    private WardrobeClient() {
    }

    /** Mod bus, client dist only. */
    public static void init(IEventBus modBus) {
        Bruecke.addListener(modBus, WardrobeClient::renderers, EntityRenderersEvent.RegisterRenderers.class);
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(DekoWardrobe.BLOCK_ENTITY.get(), DoorRenderer::new);
    }

    /** Copies the door opening of the frame; the doors turn about their hinges by that much. */
    static final class DoorRenderer implements BlockEntityRenderer<OldWardrobeBlockEntity, DoorRenderer.State> {
        static final class State extends BlockEntityRenderState {
            /** 0 shut, 1 fully open. */
            float openness;
        }

        DoorRenderer(BlockEntityRendererProvider.Context context) {
        }

        @Override
        public State createRenderState() {
            return new State();
        }

        @Override
        public void extractRenderState(OldWardrobeBlockEntity wardrobe, State state, float partialTick) {
            BlockEntityRenderer.super.extractRenderState(wardrobe, state, partialTick);
            state.openness = wardrobe.hasLevel()
                    ? wardrobe.openness(wardrobe.getLevel().getGameTime(), partialTick) : 0F;
        }

        @Override
        public void render(State state, PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                int packedOverlay) {
            // The stand-in engine draws no geometry; the door angle is 0 to 100 degrees.
        }
    }
}
