/*
 * Checks and changes the four side quads of a unit block face. supported accepts only quads whose
 * corners are exactly the face's four corners, in order around the edge, with outward winding and
 * the same color and normal at each corner. lowerUvOrientation also requires UVs that map the
 * whole sprite, either straight or mirrored, and whole gives such quads a new sprite. split
 * replaces a supported quad with two halves side by side along the face's horizontal axis, each
 * carrying its own sprite.
 */
package de.quavero.dtc.biomes.client.render;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.client.model.quad.MutableQuad;

import java.util.List;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

import org.joml.Vector3f;
import org.joml.Vector3fc;

final class DtcStoneSideQuadGeometry {
    private DtcStoneSideQuadGeometry() {}

    static boolean supported(BakedQuad quad) {
        Direction direction = quad.direction();
        if (direction != Direction.NORTH && direction != Direction.SOUTH && direction != Direction.WEST
                && direction != Direction.EAST) return false;
        boolean x_axis = direction == Direction.NORTH || direction == Direction.SOUTH;
        // This is the plane the face lies on: z = 1 for south, z = 0 for north, x = 1 for east and
        // x = 0 for west.
        float fixed = direction == Direction.SOUTH || direction == Direction.EAST ? 1.0F : 0.0F;
        int occupied = 0;
        for (int index = 0; index < 4; index++) {
            Vector3fc position = quad.position(index);
            float horizontal = x_axis ? position.x() : position.z();
            if ((x_axis ? position.z() : position.x()) != fixed
                    || (horizontal != 0.0F && horizontal != 1.0F)
                    || (position.y() != 0.0F && position.y() != 1.0F)
                    || Bruecke.bakedColors(quad).color(index) != Bruecke.bakedColors(quad).color(0)
                    || Bruecke.bakedNormals(quad).normal(index) != Bruecke.bakedNormals(quad).normal(0)) return false;
            // Each corner maps to a cell from 0 to 3 (horizontal + 2*y). A repeated cell is
            // rejected, and all four bits must be set at the end.
            int cell = (int) horizontal + ((int) position.y() * 2);
            if ((occupied & 1 << cell) != 0) return false;
            occupied |= 1 << cell;
        }
        for (int index = 0; index < 4; index++) {
            Vector3fc left = quad.position(index);
            Vector3fc right = quad.position((index + 1) & 3);
            float left_horizontal = x_axis ? left.x() : left.z();
            float right_horizontal = x_axis ? right.x() : right.z();
            // Each pair of neighbouring corners must differ by exactly one unit along one axis.
            // This rules out orders that cross the face diagonally.
            if (Math.abs(right_horizontal - left_horizontal) + Math.abs(right.y() - left.y()) != 1.0F) return false;
        }
        Vector3fc first = quad.position(0);
        Vector3fc second = quad.position(1);
        Vector3fc third = quad.position(2);
        float horizontal = x_axis ? second.x() - first.x() : second.z() - first.z();
        float third_horizontal = x_axis ? third.x() - first.x() : third.z() - first.z();
        float vertical_delta = third.y() - first.y();
        float second_vertical_delta = second.y() - first.y();
        // This is the 2D cross product of the first-to-second and first-to-third edges in the
        // (horizontal, y) plane. Its sign gives the winding.
        float normal = horizontal * vertical_delta - second_vertical_delta * third_horizontal;
        // Multiplying by the face's step makes a correctly wound face positive for each of the
        // four directions.
        float outward = x_axis ? normal * direction.getStepZ() : -normal * direction.getStepX();
        return occupied == 15 && outward > 0.0F;
    }

    /**
     * Returns 0 if the UVs follow the standard full-sprite mapping, 1 if they are mirrored
     * horizontally, and -1 if the quad is unsupported or V does not follow 1 - y.
     */
    static int lowerUvOrientation(BakedQuad quad) {
        if (!supported(quad)) return -1;
        TextureAtlasSprite sprite = quad.materialInfo().sprite();
        boolean identity = true;
        boolean flipped = true;
        Direction direction = quad.direction();
        boolean x_axis = direction == Direction.NORTH || direction == Direction.SOUTH;
        // North and east faces run the texture against the coordinate axis. For example, the north
        // corner at x = 0 expects u = 1.
        boolean flip_horizontal = direction == Direction.NORTH || direction == Direction.EAST;
        for (int index = 0; index < 4; index++) {
            Vector3fc position = quad.position(index);
            float horizontal = x_axis ? position.x() : position.z();
            float u = flip_horizontal ? 1.0F - horizontal : horizontal;
            long packed_uv = quad.packedUV(index);
            float v = UVPair.unpackV(packed_uv);
            if (v != sprite.getV(1.0F - position.y())) return -1;
            float actual_u = UVPair.unpackU(packed_uv);
            identity &= actual_u == sprite.getU(u);
            flipped &= actual_u == sprite.getU(1.0F - u);
        }
        return identity ? 0 : flipped ? 1 : -1;
    }

    static List<BakedQuad> split(BakedQuad quad, TextureAtlasSprite lowerSprite,
                                 TextureAtlasSprite upperSprite) {
        // An unsupported quad comes back unchanged as a one-element list.
        if (!supported(quad)) return List.of(quad);
        // The first half covers horizontal 0 to 0.5 with lowerSprite, and the second covers 0.5 to
        // 1 with upperSprite.
        return List.of(half(quad, lowerSprite, 0.0F), half(quad, upperSprite, 0.5F));
    }

    static BakedQuad whole(BakedQuad quad, TextureAtlasSprite sprite) {
        // Quads without a recognised full-sprite mapping are returned unchanged. Only a matching
        // quad needs a sprite and render material, and it is rebuilt through MutableQuad with the
        // source layer and render types.
        if (lowerUvOrientation(quad) < 0) return quad;
        if (sprite == null) throw new IllegalStateException("A whole-side sprite is required");
        BakedQuad.MaterialInfo source = quad.materialInfo();
        if (source.layer() == null || source.itemRenderType() == null)
            throw new IllegalStateException("A whole-side render material is required");
        return new MutableQuad().setFrom(quad)
                .setSpriteAndMoveUv(sprite, source.layer(), source.itemRenderType(),
                        source.itemGlintRenderType(), source.itemGlintSpecialRenderType())
                .toBakedQuad();
    }

    private static BakedQuad half(BakedQuad quad, TextureAtlasSprite sprite, float offset) {
        BakedQuad.MaterialInfo source = quad.materialInfo();
        if (sprite == null)
            throw new IllegalStateException("A sprite has to be set on this quad before UVs are manipulated");
        if (source.layer() == null)
            throw new IllegalStateException("A ChunkSectionLayer has to be set on this quad before baking");
        if (source.itemRenderType() == null)
            throw new IllegalStateException("An item RenderType has to be set on this quad before baking");
        boolean x_axis = quad.direction() == Direction.NORTH || quad.direction() == Direction.SOUTH;
        Vector3fc p0 = position(quad.position(0), x_axis, offset);
        Vector3fc p1 = position(quad.position(1), x_axis, offset);
        Vector3fc p2 = position(quad.position(2), x_axis, offset);
        Vector3fc p3 = position(quad.position(3), x_axis, offset);
        long u0 = uv(quad.position(0), sprite, x_axis);
        long u1 = uv(quad.position(1), sprite, x_axis);
        long u2 = uv(quad.position(2), sprite, x_axis);
        long u3 = uv(quad.position(3), sprite, x_axis);
        Direction direction = quad.direction();
        BakedQuad.MaterialInfo material;
        // The source material is reused when the sprite is unchanged. Otherwise every field except
        // the sprite is copied.
        if (sprite == source.sprite()) {
            material = source;
        } else {
            material = new BakedQuad.MaterialInfo(sprite, source.layer(), source.itemRenderType(),
                    source.itemGlintRenderType(), source.itemGlintSpecialRenderType(),
                    source.tintIndex(), source.shadeDirectionOverride(), source.lightEmission(),
                    Bruecke2.materialAo(source));
        }
        // The source normals and colors are reused, which works because supported required them to
        // be the same at every corner.
        return new BakedQuad(p0, p1, p2, p3, u0, u1, u2, u3, direction, material,
                Bruecke.bakedNormals(quad), Bruecke.bakedColors(quad));
    }

    private static Vector3fc position(Vector3fc position, boolean x_axis, float offset) {
        float horizontal = x_axis ? position.x() : position.z();
        // The horizontal coordinate is halved and shifted, so 0 and 1 become 0 and 0.5 for offset
        // 0, or 0.5 and 1 for offset 0.5. The original instance is kept when the value does not
        // move.
        float moved = horizontal * 0.5F + offset;
        if (horizontal == moved) return position;
        return x_axis ? new Vector3f(moved, position.y(), position.z())
                : new Vector3f(position.x(), position.y(), moved);
    }

    private static long uv(Vector3fc position, TextureAtlasSprite sprite, boolean x_axis) {
        // The UVs come from the unscaled original corner, so each half stretches the whole sprite
        // across its own half width. V uses 1 - y, so the top edge maps to the top of the sprite.
        float u = sprite.getU(x_axis ? position.x() : position.z());
        float v = sprite.getV(1.0F - position.y());
        return UVPair.pack(u, v);
    }
}
