// Stand-in for the game's class (see README: stubs/): how a model is rotated when baked.
package net.minecraft.client.renderer.block.dispatch;

import com.mojang.math.Quadrant;

public interface ModelState {
    Quadrant xRotation();

    Quadrant yRotation();

    boolean uvLock();
}
