/*
 * Client side of the old wardrobe: init hands Bruecke.addListener two listeners, one registering
 * the two door part models under fixed keys and one binding the door renderer to the wardrobe's
 * block entity type. Each frame the renderer copies the block entity's openness into its render
 * state, then draws both door models turned to the block's facing and swung about their hinges by
 * that openness. The static keys link registration and drawing: models registers them and door
 * looks them up.
 */
package com.ixnovik.cities.deko.client;

import com.ixnovik.cities.deko.DekoWardrobe;
import com.ixnovik.cities.deko.DtcDeko;
import com.ixnovik.cities.deko.block.OldWardrobeBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.client.event.EntityRenderersEvent;
import de.calsator.neofab.neoforge.client.event.ModelEvent;
import de.calsator.neofab.neoforge.client.model.standalone.SimpleUnbakedStandaloneModel;
import de.calsator.neofab.neoforge.client.model.standalone.StandaloneModelKey;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.dispatch.SingleVariant;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;

/** Client setup of the old wardrobe: its two door part models and the renderer of its swinging doors. */
public final class WardrobeClient {
    private WardrobeClient() {
    }

    /** Mod bus, client dist only. */
    public static void init(IEventBus modBus) {
        Bruecke.addListener(modBus, WardrobeClient::renderers, EntityRenderersEvent.RegisterRenderers.class);
        Bruecke.addListener(modBus, WardrobeClient::models, ModelEvent.RegisterStandalone.class);
    }

    /** The doors' part models, facing north like the block's shape: the left door hangs at x 0, the right at x 1. */
    static final StandaloneModelKey<BlockStateModelPart> LEFT_DOOR = doorKey("left");
    static final StandaloneModelKey<BlockStateModelPart> RIGHT_DOOR = doorKey("right");

    private static StandaloneModelKey<BlockStateModelPart> doorKey(String side) {
        // Each side gets its own key object, created once in the static fields, so the same
        // instances serve registration and lookup.
        return new StandaloneModelKey<>(() -> "b7_cities old wardrobe " + side + " door");
    }

    private static void models(ModelEvent.RegisterStandalone event) {
        // If a key has no model registered here, door finds no part and that door is simply not
        // drawn.
        event.register(LEFT_DOOR, SimpleUnbakedStandaloneModel.simpleModelWrapper(
                Identifier.fromNamespaceAndPath(DtcDeko.MOD_ID, "block/old_wardrobe_door_left")));
        event.register(RIGHT_DOOR, SimpleUnbakedStandaloneModel.simpleModelWrapper(
                Identifier.fromNamespaceAndPath(DtcDeko.MOD_ID, "block/old_wardrobe_door_right")));
    }

    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // DoorRenderer::new matches the provider signature; the context it receives is not used.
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
            // Without a level there is no game time to sample, so a wardrobe outside a world
            // renders with both doors shut.
            state.openness = wardrobe.hasLevel()
                    ? wardrobe.openness(wardrobe.getLevel().getGameTime(), partialTick) : 0F;
        }

        @Override
        public void render(State state, PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                int packedOverlay) {
            // Turned about the block's centre to the facing; each door swings out about its hinge on the front
            // (2/16 in), by 0 to 100 degrees.
            float facing = state.blockState.getValue(HorizontalDirectionalBlock.FACING).toYRot();
            poseStack.pushPose();
            poseStack.translate(0.5F, 0F, 0.5F);
            // 180 minus the yaw leaves a north-facing block (yaw 180) unturned, turns a
            // south-facing one (yaw 0) by 180 and an east-facing one (yaw 270) by -90, matching
            // door models written for north.
            poseStack.mulPose(Axis.YP.rotationDegrees(180F - facing));
            poseStack.translate(-0.5F, 0F, -0.5F);
            // Opposite signs mirror the two swings; at openness 0.5 the left door turns 50 degrees
            // about x 0 and the right door -50 degrees about x 1.
            door(LEFT_DOOR, 0F, state.openness * 100F, poseStack, buffers, packedLight, packedOverlay);
            door(RIGHT_DOOR, 1F, state.openness * -100F, poseStack, buffers, packedLight, packedOverlay);
            poseStack.popPose();
        }

        private static void door(StandaloneModelKey<BlockStateModelPart> key, float hingeX, float degrees,
                PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
            BlockStateModelPart part = Bruecke.standaloneModel(Minecraft.getInstance().getModelManager(), key);
            // A missing part model skips only this door; returning before pushPose keeps the pose
            // stack balanced.
            if (part == null) {
                return;
            }
            poseStack.pushPose();
            // Moving the hinge line (x = hingeX, z = 2/16) to the origin, rotating about the
            // vertical axis and moving back makes the door pivot on that line rather than on the
            // block's corner.
            poseStack.translate(hingeX, 0F, 2F / 16F);
            poseStack.mulPose(Axis.YP.rotationDegrees(degrees));
            poseStack.translate(-hingeX, 0F, -2F / 16F);
            // The white tint (1, 1, 1) leaves the model's colours unchanged; the part is wrapped
            // in a SingleVariant to fit renderModel.
            ModelBlockRenderer.renderModel(poseStack.last(), buffers, new SingleVariant(part), 1F, 1F, 1F, packedLight,
                    packedOverlay);
            poseStack.popPose();
        }
    }
}
