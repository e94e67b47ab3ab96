/*
 * Casts the key handlers' 6-block ray from the eye along the look direction against block
 * outlines, ignoring fluids, and reports when a player may not use keys at all.
 */
package de.quavero.settlements.runtime.interaction;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** The server's own outline raycast along the player's view, shared by the key handlers. */
final class InteractionRay {
    static final double RAY_DISTANCE = 6.0D;

    private InteractionRay() {
    }

    /** Null when the ray hits no block. */
    static BlockHitResult block(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(RAY_DISTANCE));
        BlockHitResult hit = player.level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        // clip reports a miss as a result of type MISS, not as null; it is turned into null here.
        return hit.getType() == HitResult.Type.BLOCK ? hit : null;
    }

    /** A dead, removed or spectating player, or one with another menu open, uses no key. */
    static boolean unavailable(ServerPlayer player) {
        return player.isRemoved() || !player.isAlive() || player.isSpectator()
                || player.containerMenu != player.inventoryMenu;
    }
}
