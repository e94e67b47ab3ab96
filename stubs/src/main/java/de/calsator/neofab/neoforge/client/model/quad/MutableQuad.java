// Stand-in for the mod loader (see README: stubs/): a quad under construction (positions, UVs,
// sprite, material, normals and colours), baked into the game's immutable BakedQuad.
package de.calsator.neofab.neoforge.client.model.quad;

import de.calsator.neofab.Bruecke;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.TriState;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class MutableQuad {
    private final float[][] positions = new float[4][3];
    /** Atlas UVs per vertex. */
    private final float[][] uvs = new float[4][2];
    private Direction direction = Direction.UP;
    private TextureAtlasSprite sprite;
    private ChunkSectionLayer layer;
    private RenderType itemRenderType;
    private RenderType itemGlintRenderType;
    private RenderType itemGlintSpecialRenderType;
    private int tintIndex = -1;
    private Direction shadeOverride;
    private int lightEmission;
    private TriState ambientOcclusion = TriState.DEFAULT;
    /** Null: the face normal, the quad's own colours: opaque white. */
    private Bruecke.BakedNormals normals;
    private Bruecke.BakedColors colors;

    public MutableQuad setFrom(BakedQuad quad) {
        for (int vertex = 0; vertex < 4; vertex++) {
            Vector3fc position = quad.position(vertex);
            setPosition(vertex, position.x(), position.y(), position.z());
            long uv = quad.packedUV(vertex);
            uvs[vertex][0] = UVPair.unpackU(uv);
            uvs[vertex][1] = UVPair.unpackV(uv);
        }
        BakedQuad.MaterialInfo material = quad.materialInfo();
        direction = quad.direction();
        sprite = material.sprite();
        layer = material.layer();
        itemRenderType = material.itemRenderType();
        itemGlintRenderType = material.itemGlintRenderType();
        itemGlintSpecialRenderType = material.itemGlintSpecialRenderType();
        tintIndex = material.tintIndex();
        shadeOverride = material.shadeDirectionOverride();
        lightEmission = material.lightEmission();
        ambientOcclusion = material.ambientOcclusion();
        normals = quad.bakedNormals();
        colors = quad.bakedColors();
        return this;
    }

    public MutableQuad setPosition(int vertex, float x, float y, float z) {
        positions[vertex][0] = x;
        positions[vertex][1] = y;
        positions[vertex][2] = z;
        return this;
    }

    /** Sets the UV of a vertex from coordinates within the sprite (0..1). */
    public MutableQuad setUvFromSprite(int vertex, float u, float v) {
        requireSprite();
        uvs[vertex][0] = sprite.getU(u);
        uvs[vertex][1] = sprite.getV(v);
        return this;
    }

    public MutableQuad setSprite(TextureAtlasSprite sprite, ChunkSectionLayer layer, RenderType itemRenderType) {
        return setSprite(sprite, layer, itemRenderType, itemGlintRenderType, itemGlintSpecialRenderType);
    }

    public MutableQuad setSprite(TextureAtlasSprite sprite, ChunkSectionLayer layer, RenderType itemRenderType,
                                 RenderType itemGlintRenderType, RenderType itemGlintSpecialRenderType) {
        this.sprite = sprite;
        this.layer = layer;
        this.itemRenderType = itemRenderType;
        this.itemGlintRenderType = itemGlintRenderType;
        this.itemGlintSpecialRenderType = itemGlintSpecialRenderType;
        return this;
    }

    /** Changes the sprite and moves every UV to the same place within the new sprite. */
    public MutableQuad setSpriteAndMoveUv(TextureAtlasSprite sprite, ChunkSectionLayer layer, RenderType itemRenderType) {
        return setSpriteAndMoveUv(sprite, layer, itemRenderType, itemGlintRenderType, itemGlintSpecialRenderType);
    }

    public MutableQuad setSpriteAndMoveUv(TextureAtlasSprite sprite, ChunkSectionLayer layer, RenderType itemRenderType,
                                          RenderType itemGlintRenderType, RenderType itemGlintSpecialRenderType) {
        requireSprite();
        TextureAtlasSprite old = this.sprite;
        for (float[] uv : uvs) {
            float u = (uv[0] - old.getU(0.0F)) / (old.getU(1.0F) - old.getU(0.0F));
            float v = (uv[1] - old.getV(0.0F)) / (old.getV(1.0F) - old.getV(0.0F));
            uv[0] = sprite.getU(u);
            uv[1] = sprite.getV(v);
        }
        return setSprite(sprite, layer, itemRenderType, itemGlintRenderType, itemGlintSpecialRenderType);
    }

    /**
     * Makes the quad the given face of the unit cube, covering the sprite area left..right,
     * top..bottom (0..1, v downwards), moved {@code depth} into the block; UVs follow the sprite area.
     */
    public MutableQuad setCubeFaceFromSpriteCoords(Direction side, float left, float bottom, float right, float top, float depth) {
        direction = side;
        float[][] corners = {{left, top}, {left, bottom}, {right, bottom}, {right, top}};
        for (int vertex = 0; vertex < 4; vertex++) {
            float[] position = onFace(side, corners[vertex][0], corners[vertex][1], depth);
            setPosition(vertex, position[0], position[1], position[2]);
        }
        return this;
    }

    /** Sets every UV from the vertex position on the quad's face (as a full-block face maps the sprite). */
    public MutableQuad bakeUvsFromPosition() {
        requireSprite();
        for (int vertex = 0; vertex < 4; vertex++) {
            float[] local = spriteCoords(direction, positions[vertex]);
            uvs[vertex][0] = sprite.getU(local[0]);
            uvs[vertex][1] = sprite.getV(local[1]);
        }
        return this;
    }

    /** Recomputes the face normal from the positions; with {@code updateDirection} the direction follows it. */
    public MutableQuad recomputeNormals(boolean updateDirection) {
        normals = null;
        Vector3f p0 = new Vector3f(positions[0]);
        Vector3f normal = new Vector3f(positions[2]).sub(p0).cross(new Vector3f(positions[3]).sub(new Vector3f(positions[1])));
        if (updateDirection && normal.lengthSquared() > 0.0F) {
            float ax = Math.abs(normal.x()), ay = Math.abs(normal.y()), az = Math.abs(normal.z());
            if (ax >= ay && ax >= az) direction = normal.x() > 0 ? Direction.EAST : Direction.WEST;
            else if (ay >= az) direction = normal.y() > 0 ? Direction.UP : Direction.DOWN;
            else direction = normal.z() > 0 ? Direction.SOUTH : Direction.NORTH;
        }
        return this;
    }

    public MutableQuad setTintIndex(int tintIndex) {
        this.tintIndex = tintIndex;
        return this;
    }

    /** Without shading the face is lit as an upward face (full brightness). */
    public MutableQuad setShade(boolean shade) {
        this.shadeOverride = shade ? null : Direction.UP;
        return this;
    }

    public MutableQuad setShadeOverride(Direction shadeOverride) {
        this.shadeOverride = shadeOverride;
        return this;
    }

    public MutableQuad setLightEmission(int lightEmission) {
        this.lightEmission = lightEmission;
        return this;
    }

    public MutableQuad setAmbientOcclusion(boolean ambientOcclusion) {
        this.ambientOcclusion = ambientOcclusion ? TriState.TRUE : TriState.FALSE;
        return this;
    }

    public MutableQuad setColor(int color) {
        this.colors = new Bruecke.BakedColors(color, color, color, color);
        return this;
    }

    public BakedQuad toBakedQuad() {
        requireSprite();
        if (layer == null) throw new IllegalStateException("A ChunkSectionLayer has to be set on this quad before baking");
        if (itemRenderType == null) throw new IllegalStateException("An item RenderType has to be set on this quad before baking");
        BakedQuad.MaterialInfo material = new BakedQuad.MaterialInfo(sprite, layer, itemRenderType, itemGlintRenderType,
                itemGlintSpecialRenderType, tintIndex, shadeOverride, lightEmission, ambientOcclusion);
        return new BakedQuad(position(0), position(1), position(2), position(3),
                UVPair.pack(uvs[0][0], uvs[0][1]), UVPair.pack(uvs[1][0], uvs[1][1]),
                UVPair.pack(uvs[2][0], uvs[2][1]), UVPair.pack(uvs[3][0], uvs[3][1]), direction, material,
                normals, colors);
    }

    private Vector3f position(int vertex) {
        return new Vector3f(positions[vertex]);
    }

    private void requireSprite() {
        if (sprite == null) throw new IllegalStateException("A sprite has to be set on this quad before UVs are manipulated");
    }

    private static float[] onFace(Direction side, float u, float v, float depth) {
        return switch (side) {
            case UP -> new float[] {u, 1.0F - depth, v};
            case DOWN -> new float[] {u, depth, 1.0F - v};
            case NORTH -> new float[] {1.0F - u, 1.0F - v, depth};
            case SOUTH -> new float[] {u, 1.0F - v, 1.0F - depth};
            case WEST -> new float[] {depth, 1.0F - v, u};
            case EAST -> new float[] {1.0F - depth, 1.0F - v, 1.0F - u};
        };
    }

    private static float[] spriteCoords(Direction side, float[] position) {
        float x = position[0], y = position[1], z = position[2];
        return switch (side) {
            case UP -> new float[] {x, z};
            case DOWN -> new float[] {x, 1.0F - z};
            case NORTH -> new float[] {1.0F - x, 1.0F - y};
            case SOUTH -> new float[] {x, 1.0F - y};
            case WEST -> new float[] {z, 1.0F - y};
            case EAST -> new float[] {1.0F - z, 1.0F - y};
        };
    }
}
