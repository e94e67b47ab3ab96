// Stand-in for the game's class (see README: stubs/): the viewpoint; it stays uninitialized until a host places it.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

public class Camera {
    private boolean initialized;
    private Vec3 position = Vec3.ZERO;
    private final Matrix4f viewRotationProjection = new Matrix4f();

    public boolean isInitialized() {
        return initialized;
    }

    public Vec3 position() {
        return position;
    }

    public Matrix4f getViewRotationProjectionMatrix(Matrix4f destination) {
        return destination.set(viewRotationProjection);
    }
}
