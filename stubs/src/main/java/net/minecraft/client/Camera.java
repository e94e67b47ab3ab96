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

    /** Places the camera and sets the combined view-rotation and projection matrix. */
    public void setup(Vec3 position, Matrix4f viewRotationProjection) {
        this.position = position;
        this.viewRotationProjection.set(viewRotationProjection);
        this.initialized = true;
    }

    public Matrix4f getViewRotationProjectionMatrix(Matrix4f destination) {
        return destination.set(viewRotationProjection);
    }
}
