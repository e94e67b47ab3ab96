/*
 * Splits or re-textures upward-facing quads that cover a whole block column. `supported` and
 * `supportsWhole` decide whether a quad's shape qualifies. `split` turns a full-top quad into four
 * half-size quarters, each with its own sprite, via `quarter` and `position`. The `whole` methods
 * and `wholeOverlay` instead keep the four corners and stretch one sprite across the full unit
 * square through `wholeUv`. Any quad that fails the shape checks is returned unchanged by `split`
 * and `whole`.
 */
package de.quavero.dtc.biomes.client.render;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.Bruecke2;

import java.util.List;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.BakedQuad.MaterialInfo;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;
import org.joml.Vector3fc;

final class DtcCornerQuadGeometry {
    private static final Identifier NATIVE_SNOW =
            Identifier.withDefaultNamespace("block/snow");

    private DtcCornerQuadGeometry() {}

    /**
     * Accepts only an UP quad at y = 1 whose corners all sit at x and z of 0 or 1 and share the
     * first vertex's baked color and normal.
     */
    static boolean supported(BakedQuad quad) {
        if (quad.direction() != Direction.UP) return false;
        int mask = 0;
        for (int i = 0; i < 4; i++) {
            var pos = quad.position(i);
            if (pos.y() != 1 || (pos.x() != 0 && pos.x() != 1)
                    || (pos.z() != 0 && pos.z() != 1)
                    || Bruecke.bakedColors(quad).color(i) != Bruecke.bakedColors(quad).color(0)
                    || Bruecke.bakedNormals(quad).normal(i) != Bruecke.bakedNormals(quad).normal(0)) {
                return false;
            }
            // Each corner sets bit x + 2z, so (0,0)→bit 0, (1,0)→bit 1, (0,1)→bit 2 and (1,1)→bit
            // 3. A repeated corner leaves a bit unset, so the 0b1111 test fails.
            mask |= 1 << ((int) pos.x() + 2 * (int) pos.z());
        }
        return mask == 0b1111;
    }

    static List<BakedQuad> split(BakedQuad quad, TextureAtlasSprite sw, TextureAtlasSprite se,
            TextureAtlasSprite ne, TextureAtlasSprite nw) {
        // The quarters map block quadrants to sprite quadrants with offsets. The x 0..0.5, z
        // 0..0.5 quarter samples the sprite at 0.5..1 in both axes. The x 0.5..1, z 0..0.5 quarter
        // samples U 0..0.5, V 0.5..1. The x 0.5..1, z 0.5..1 quarter samples 0..0.5 in both. The x
        // 0..0.5, z 0.5..1 quarter samples U 0.5..1, V 0..0.5.
        return !supported(quad) ? List.of(quad) : List.of(
                quarter(quad, sw, 0, 0, 0.5F, 0.5F),
                quarter(quad, se, 0.5F, 0, -0.5F, 0.5F),
                quarter(quad, ne, 0.5F, 0.5F, -0.5F, -0.5F),
                quarter(quad, nw, 0, 0.5F, 0.5F, -0.5F));
    }

    static boolean supportsWhole(BakedQuad quad) {
        // Besides full-top quads, this also admits a snow-layer top at a lower height, provided
        // its sprite is the vanilla snow texture.
        if (!supported(quad)) {
            TextureAtlasSprite sprite = quad.materialInfo().sprite();
            if (quad.direction() != Direction.UP || sprite == null
                    || !NATIVE_SNOW.equals(sprite.contents().name())) {
                return false;
            }
            float y = quad.position(0).y();
            float layers = y * 8;
            // The height must be a whole number of eighths from 1 to 7. For example, y = 0.25
            // gives layers = 2 and passes. The negated comparisons also reject NaN.
            if (!(layers >= 1) || !(layers < 8) || layers != (int) layers) {
                return false;
            }
            int mask = 0;
            for (int i = 0; i < 4; i++) {
                var pos = quad.position(i);
                if (pos.y() != y || (pos.x() != 0 && pos.x() != 1)
                        || (pos.z() != 0 && pos.z() != 1)
                        || Bruecke.bakedColors(quad).color(i) != Bruecke.bakedColors(quad).color(0)
                        || Bruecke.bakedNormals(quad).normal(i) != Bruecke.bakedNormals(quad).normal(0)) {
                    return false;
                }
                mask |= 1 << ((int) pos.x() + 2 * (int) pos.z());
            }
            if (mask != 0b1111) return false;
        }
        // Both kinds of accepted quad must still trace the square's edges in the required winding.
        return outwardUnitBoundary(quad);
    }

    static BakedQuad whole(BakedQuad quad, TextureAtlasSprite sprite) {
        return whole(quad, sprite, quad);
    }

    static BakedQuad whole(BakedQuad quad, TextureAtlasSprite sprite, BakedQuad reference) {
        // Only the reference quad's shape is checked. The quad to change must face the same way,
        // and each of its position objects must be identical, by reference, to the reference
        // quad's.
        if (!supportsWhole(reference)) return quad;
        if (quad.direction() != reference.direction()) return quad;
        for (int i = 0; i < 4; i++) {
            if (quad.position(i) != reference.position(i)) return quad;
        }
        MaterialInfo material = quad.materialInfo();
        if (sprite == null) {
            throw new IllegalStateException("A sprite is required for whole ground UVs");
        }
        if (material.layer() == null || material.itemRenderType() == null) {
            throw new IllegalStateException("Complete ground material is required before baking");
        }
        var p0 = quad.position(0);
        var p1 = quad.position(1);
        var p2 = quad.position(2);
        var p3 = quad.position(3);
        long uv0 = wholeUv(quad.position(0), sprite);
        long uv1 = wholeUv(quad.position(1), sprite);
        long uv2 = wholeUv(quad.position(2), sprite);
        long uv3 = wholeUv(quad.position(3), sprite);
        Direction face = quad.direction();
        MaterialInfo finished;
        // The material is kept only when the given sprite is the same object. Otherwise every
        // field is copied except the sprite.
        if (sprite == material.sprite()) {
            finished = material;
        } else {
            ChunkSectionLayer layer = material.layer();
            RenderType itemType = material.itemRenderType();
            RenderType glintType = material.itemGlintRenderType();
            RenderType glintSpecialType = material.itemGlintSpecialRenderType();
            int tintIndex = material.tintIndex();
            Direction shade = material.shadeDirectionOverride();
            int lightEmission = material.lightEmission();
            finished = new MaterialInfo(sprite, layer, itemType, glintType, glintSpecialType,
                    tintIndex, shade, lightEmission, Bruecke2.materialAo(material));
        }
        return new BakedQuad(p0, p1, p2, p3, uv0, uv1, uv2, uv3,
                face, finished, Bruecke.bakedNormals(quad), Bruecke.bakedColors(quad));
    }

    /**
     * Unlike `whole`, no shape check is made here. The quad is always rebuilt on the cutout layer
     * and sheets, keeping only the tint index, shade override and light emission from the original
     * material.
     */
    static BakedQuad wholeOverlay(BakedQuad quad, TextureAtlasSprite sprite) {
        if (sprite == null) {
            throw new IllegalStateException("An overlay sprite is required");
        }
        MaterialInfo material = quad.materialInfo();
        var p0 = quad.position(0);
        var p1 = quad.position(1);
        var p2 = quad.position(2);
        var p3 = quad.position(3);
        long uv0 = wholeUv(quad.position(0), sprite);
        long uv1 = wholeUv(quad.position(1), sprite);
        long uv2 = wholeUv(quad.position(2), sprite);
        long uv3 = wholeUv(quad.position(3), sprite);
        Direction face = quad.direction();
        int tintIndex = material.tintIndex();
        Direction shade = material.shadeDirectionOverride();
        int lightEmission = material.lightEmission();
        Bruecke2.materialAo(material);
        MaterialInfo overlay = new MaterialInfo(sprite, ChunkSectionLayer.CUTOUT,
                Sheets.cutoutBlockItemSheet(),
                Sheets.cutoutBlockItemGlintSheet(),
                Sheets.cutoutItemGlintSpecialSheet(),
                tintIndex,
                shade,
                lightEmission);
        Bruecke.bakedNormals(quad);
        Bruecke.bakedColors(quad);
        return new BakedQuad(p0, p1, p2, p3, uv0, uv1, uv2, uv3, face, overlay);
    }

    /**
     * Consecutive corners, wrapping from 3 back to 0, must differ by exactly 1 in |dx| + |dz|, so
     * the corners walk along the edges and never cross a diagonal. The cross-product term then
     * fixes the winding. For p0 = (0,0), p1 = (0,1), p2 = (1,1), the term is 1·1 − 0·1 = 1, which
     * is accepted. The reversed order (0,0), (1,0), (1,1) gives −1 and is rejected.
     */
    private static boolean outwardUnitBoundary(BakedQuad quad) {
        for (int i = 0; i < 4; i++) {
            var a = quad.position(i);
            var b = quad.position((i + 1) & 3);
            if (Math.abs(a.x() - b.x()) + Math.abs(a.z() - b.z()) != 1) return false;
        }
        var p0 = quad.position(0);
        var p1 = quad.position(1);
        var p2 = quad.position(2);
        return (p1.z() - p0.z()) * (p2.x() - p0.x())
                - (p1.x() - p0.x()) * (p2.z() - p0.z()) > 0;
    }

    /**
     * U follows block x and V follows block z as sprite-relative fractions, so the whole sprite
     * spans the unit square.
     */
    private static long wholeUv(Vector3fc pos, TextureAtlasSprite sprite) {
        return UVPair.pack(sprite.getU(pos.x()), sprite.getV(pos.z()));
    }

    /**
     * The quarter covers x0..x0+0.5 by z0..z0+0.5 at y = 1. Its UVs are the corner coordinates
     * shifted by du and dv.
     */
    private static BakedQuad quarter(BakedQuad quad, TextureAtlasSprite sprite,
            float x0, float z0, float du, float dv) {
        MaterialInfo material = quad.materialInfo();
        if (sprite == null) {
            throw new IllegalStateException("A sprite has to be set on this quad before UVs "
                    + "are manipulated");
        }
        if (material.layer() == null) {
            throw new IllegalStateException("A ChunkSectionLayer has to be set on this quad "
                    + "before baking");
        }
        if (material.itemRenderType() == null) {
            throw new IllegalStateException("An item RenderType has to be set on this quad "
                    + "before baking");
        }
        float x1 = x0 + 0.5F;
        float z1 = z0 + 0.5F;
        var p0 = position(quad, x0, z0);
        var p1 = position(quad, x0, z1);
        var p2 = position(quad, x1, z1);
        var p3 = position(quad, x1, z0);
        // For example, in the first quarter of `split` (x0 = 0, du = 0.5), corner x = 0 samples U
        // = 0.5 and x = 0.5 samples U = 1.
        long uv0 = UVPair.pack(sprite.getU(x0 + du), sprite.getV(z0 + dv));
        long uv1 = UVPair.pack(sprite.getU(x0 + du), sprite.getV(z1 + dv));
        long uv2 = UVPair.pack(sprite.getU(x1 + du), sprite.getV(z1 + dv));
        long uv3 = UVPair.pack(sprite.getU(x1 + du), sprite.getV(z0 + dv));
        MaterialInfo finished;
        if (sprite == material.sprite()) {
            finished = material;
        } else {
            ChunkSectionLayer layer = material.layer();
            RenderType itemType = material.itemRenderType();
            RenderType glintType = material.itemGlintRenderType();
            RenderType glintSpecialType = material.itemGlintSpecialRenderType();
            int tintIndex = material.tintIndex();
            Direction shade = material.shadeDirectionOverride();
            int lightEmission = material.lightEmission();
            finished = new MaterialInfo(sprite, layer, itemType, glintType, glintSpecialType,
                    tintIndex, shade, lightEmission, Bruecke2.materialAo(material));
        }
        return new BakedQuad(p0, p1, p2, p3, uv0, uv1, uv2, uv3, Direction.UP, finished,
                Bruecke.bakedNormals(quad), Bruecke.bakedColors(quad));
    }

    /**
     * Where a quarter corner coincides with an original corner, the source quad's own vertex
     * object is reused. Otherwise a new vector at y = 1 is returned.
     */
    private static Vector3fc position(BakedQuad quad, float x, float z) {
        var expected = new Vector3f(x, 1, z);
        for (int i = 0; i < 4; i++) {
            var pos = quad.position(i);
            if (pos.equals(expected)) return pos;
        }
        return expected;
    }
}
