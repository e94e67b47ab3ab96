// Stand-in for the game's class (see README: stubs/): the viewpoint; nothing places it here, so it stays uninitialized at the origin.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

public class Camera {
    public boolean isInitialized() {
        return false;
    }

    public Vec3 position() {
        return Vec3.ZERO;
    }

    public Matrix4f getViewRotationProjectionMatrix(Matrix4f destination) {
        // Always resets the destination to identity here, whatever the view; the game's camera
        // writes its own rotation and projection into it.
        return destination.identity();
    }
}
