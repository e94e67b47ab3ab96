// Stand-in for the game's class (see README: stubs/): bakes cuboid faces into quads. Positions and UV rectangles are
// in 0..16 model units; the face's UV corners follow its vertices (turned by the UV rotation), and the model state
// turns the baked quad about the block centre.
package net.minecraft.client.resources.model.cuboid;

import com.mojang.math.Quadrant;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class FaceBakery {
    private FaceBakery() {
    }

    public static UVs defaultFaceUV(Vector3fc from, Vector3fc to, Direction face) {
        return switch (face) {
            case DOWN -> new UVs(from.x(), 16.0F - to.z(), to.x(), 16.0F - from.z());
            case UP -> new UVs(from.x(), from.z(), to.x(), to.z());
            case NORTH -> new UVs(16.0F - to.x(), 16.0F - to.y(), 16.0F - from.x(), 16.0F - from.y());
            case SOUTH -> new UVs(from.x(), 16.0F - to.y(), to.x(), 16.0F - from.y());
            case WEST -> new UVs(from.z(), 16.0F - to.y(), to.z(), 16.0F - from.y());
            case EAST -> new UVs(16.0F - to.z(), 16.0F - to.y(), 16.0F - from.z(), 16.0F - from.y());
        };
    }

    /**
     * The element's own rotation is not applied here, while the game's baker also turns a face by
     * it before the model state.
     */
    public static BakedQuad bakeQuad(ModelBaker.Interner interner, Vector3fc from, Vector3fc to, UVs uvs,
            Quadrant uvRotation, BakedQuad.MaterialInfo material, Direction face, ModelState state) {
        float[][] corners = corners(from, to, face);
        Vector3fc[] positions = new Vector3fc[4];
        long[] packed = new long[4];
        TextureAtlasSprite sprite = material.sprite();
        for (int vertex = 0; vertex < 4; vertex++) {
            Vector3f position = new Vector3f(corners[vertex][0] / 16.0F, corners[vertex][1] / 16.0F,
                    corners[vertex][2] / 16.0F);
            rotate(position, state);
            positions[vertex] = interner.vector(position);
            int corner = (vertex + uvRotation.shift) & 3;
            float u = corner == 0 || corner == 1 ? uvs.minU() : uvs.maxU();
            float v = corner == 0 || corner == 3 ? uvs.minV() : uvs.maxV();
            packed[vertex] = UVPair.pack(sprite.getU(u / 16.0F), sprite.getV(v / 16.0F));
        }
        Vector3f normal = new Vector3f(face.getStepX(), face.getStepY(), face.getStepZ());
        rotateAboutOrigin(normal, state);
        return new BakedQuad(positions[0], positions[1], positions[2], positions[3],
                packed[0], packed[1], packed[2], packed[3], nearest(normal), interner.materialInfo(material));
    }

    /** The face's corners, counter-clockwise as seen from outside, starting top-left of its texture. */
    private static float[][] corners(Vector3fc from, Vector3fc to, Direction face) {
        float x0 = from.x(), y0 = from.y(), z0 = from.z(), x1 = to.x(), y1 = to.y(), z1 = to.z();
        return switch (face) {
            case DOWN -> new float[][] {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
            case UP -> new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
            case NORTH -> new float[][] {{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
            case SOUTH -> new float[][] {{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
            case WEST -> new float[][] {{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
            case EAST -> new float[][] {{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
        };
    }

    private static void rotate(Vector3f position, ModelState state) {
        position.sub(0.5F, 0.5F, 0.5F);
        rotateAboutOrigin(position, state);
        position.add(0.5F, 0.5F, 0.5F);
    }

    /** X rotation first, then Y, each by the quadrant's quarter turns (clockwise seen from above for Y). */
    private static void rotateAboutOrigin(Vector3f vector, ModelState state) {
        for (int turn = 0; turn < state.xRotation().shift; turn++) vector.set(vector.x, -vector.z, vector.y);
        for (int turn = 0; turn < state.yRotation().shift; turn++) vector.set(-vector.z, vector.y, vector.x);
    }

    private static Direction nearest(Vector3f normal) {
        Direction best = Direction.UP;
        float bestDot = -Float.MAX_VALUE;
        for (Direction direction : Direction.values()) {
            float dot = normal.x * direction.getStepX() + normal.y * direction.getStepY() + normal.z * direction.getStepZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }
        return best;
    }

    /** A face's UV rectangle. */
    public record UVs(float minU, float minV, float maxU, float maxV) {
    }
}
