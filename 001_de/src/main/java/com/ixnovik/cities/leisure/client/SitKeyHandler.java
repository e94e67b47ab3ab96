package com.ixnovik.cities.leisure.client;

import com.ixnovik.cities.leisure.LeisureActions;
import com.ixnovik.cities.leisure.network.SitRequestPayload;
import com.mojang.blaze3d.platform.InputConstants;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.neoforge.client.event.ClientTickEvent;
import de.calsator.neofab.neoforge.client.event.InputEvent;
import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;
import de.calsator.world.port262.ClientApi;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Client side of "sit down": pressing the sit key (keyboard or mouse)
 * while sneaking and aiming at a usable block sends a sit request to
 * the server.
 */
public final class SitKeyHandler {

    /**
     * This is GLFW's press action, so releases and key repeats never trigger.
     */
    private static final int GLFW_PRESS = 1;

    private SitKeyHandler() {}

    static void onKey(InputEvent.Key event) {
        if (event.getAction() != GLFW_PRESS || !DtcLeisureClient.SIT_KEY.matches(event.getKeyEvent()))
            return;
        trigger();
    }

    static void onMouse(InputEvent.MouseButton.Pre event) {
        // KeyMapping.matches on a key event covers only keyboard bindings, so a mouse binding is
        // compared by button number here.
        InputConstants.Key key = Bruecke.keyMappingKey(DtcLeisureClient.SIT_KEY);
        if (event.getAction() != GLFW_PRESS || key.getType() != InputConstants.Type.MOUSE
                || key.getValue() != event.getButton()) return;
        trigger();
    }

    /**
     * Only when no GUI is open, the player sneaks, rides nothing, is no
     * spectator and aims at a usable block.
     */
    private static void trigger() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // While any screen is open the key is ignored, so typing into a text field never sits.
        if (ClientApi.screen(mc) != null || player == null || mc.level == null) return;
        // sneaking: the sneak key is held, or the player already crouches
        boolean sneaking = mc.options.keyShift.isDown() || player.isShiftKeyDown();
        if (!sneaking || player.isPassenger() || player.isSpectator()) return;
        // A null or missed hit result fails here.
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;
        // client-side pre-check by the block state
        BlockPos pos = hit.getBlockPos();
        BlockState state = mc.level.getBlockState(pos);
        // This is only a pre-check to avoid pointless requests. The server receives the exact hit
        // point.
        if (!LeisureActions.usable(state)) return;

        Vec3 at = hit.getLocation();
        ClientPacketDistributor.sendToServer(
                new SitRequestPayload(pos, (float) at.x, (float) at.y, (float) at.z));
        // keep swallowing pending clicks for a few more ticks
        swallowTicks = 3;
        swallow(mc);
    }

    /** Ticks left in which pending clicks are swallowed. */
    private static int swallowTicks;

    /** Swallows pending clicks while ticks are left. */
    static void onClientTick(ClientTickEvent.Pre event) {
        if (swallowTicks > 0) {
            swallowTicks--;
            swallow(Minecraft.getInstance());
        }
    }

    /** Discards the pending clicks of the inventory key and the sit key. */
    private static void swallow(Minecraft mc) {
        // Drains every queued click, not just one.
        while (mc.options.keyInventory.consumeClick()) { }
        while (DtcLeisureClient.SIT_KEY.consumeClick()) { }
    }
}
