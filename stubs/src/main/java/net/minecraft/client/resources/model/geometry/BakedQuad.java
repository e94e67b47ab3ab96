// Stand-in for the game's class (see README: stubs/): one baked face: four positions, four packed UVs, its facing
// and the material it is drawn with.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
        long packedUV0, long packedUV1, long packedUV2, long packedUV3, Direction direction, MaterialInfo materialInfo) {

    public Vector3fc position(int vertex) {
        return switch (vertex) {
            case 0 -> position0;
            case 1 -> position1;
            case 2 -> position2;
            case 3 -> position3;
            default -> throw new IndexOutOfBoundsException(vertex);
        };
    }

    public long packedUV(int vertex) {
        return switch (vertex) {
            case 0 -> packedUV0;
            case 1 -> packedUV1;
            case 2 -> packedUV2;
            case 3 -> packedUV3;
            default -> throw new IndexOutOfBoundsException(vertex);
        };
    }

    /** How a quad is drawn: its sprite, layers, tint, shading and light emission. */
    public record MaterialInfo(TextureAtlasSprite sprite, ChunkSectionLayer layer, RenderType itemRenderType,
            RenderType itemGlintRenderType, RenderType itemGlintSpecialRenderType, int tintIndex,
            @Nullable Direction shadeDirectionOverride, int lightEmission) {
        public static final int FLAG_TRANSLUCENT = 1;
        public static final int FLAG_TINTED = 2;
        public static final int FLAG_EMISSIVE = 4;

        public boolean isTinted() {
            return tintIndex != -1;
        }

        public int flags() {
            return (layer == ChunkSectionLayer.TRANSLUCENT ? FLAG_TRANSLUCENT : 0)
                    | (isTinted() ? FLAG_TINTED : 0)
                    | (lightEmission > 0 ? FLAG_EMISSIVE : 0);
        }
    }
}
