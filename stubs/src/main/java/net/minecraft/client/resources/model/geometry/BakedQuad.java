// Stand-in for the game's class (see README: stubs/): one baked face: four positions, four packed UVs, its facing,
// the material it is drawn with and the per-vertex normals and colours the loader adds (null: not given).
package net.minecraft.client.resources.model.geometry;

import de.calsator.neofab.Bruecke.BakedColors;
import de.calsator.neofab.Bruecke.BakedNormals;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.TriState;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
        long packedUV0, long packedUV1, long packedUV2, long packedUV3, Direction direction, MaterialInfo materialInfo,
        @Nullable BakedNormals bakedNormals, @Nullable BakedColors bakedColors) {

    /** A quad with no normals or colours of its own: the face normal and opaque white. */
    public BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
            long packedUV0, long packedUV1, long packedUV2, long packedUV3, Direction direction, MaterialInfo materialInfo) {
        this(position0, position1, position2, position3, packedUV0, packedUV1, packedUV2, packedUV3, direction,
                materialInfo, null, null);
    }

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

    /** How a quad is drawn: its sprite, layers, tint, shading, light emission and ambient-occlusion wish. */
    public record MaterialInfo(TextureAtlasSprite sprite, ChunkSectionLayer layer, RenderType itemRenderType,
            RenderType itemGlintRenderType, RenderType itemGlintSpecialRenderType, int tintIndex,
            @Nullable Direction shadeDirectionOverride, int lightEmission, TriState ambientOcclusion) {
        public static final int FLAG_TRANSLUCENT = 1;
        public static final int FLAG_TINTED = 2;
        public static final int FLAG_EMISSIVE = 4;

        /** A material that leaves ambient occlusion to the model. */
        public MaterialInfo(TextureAtlasSprite sprite, ChunkSectionLayer layer, RenderType itemRenderType,
                RenderType itemGlintRenderType, RenderType itemGlintSpecialRenderType, int tintIndex,
                @Nullable Direction shadeDirectionOverride, int lightEmission) {
            this(sprite, layer, itemRenderType, itemGlintRenderType, itemGlintSpecialRenderType, tintIndex,
                    shadeDirectionOverride, lightEmission, TriState.DEFAULT);
        }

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
