/*
 * Looks up, in a stitched atlas, every sprite that DtcGroundOverlaySource makes for one visual
 * biome, plus each material's plain texture. It then uses them to rebuild block quads. bake
 * returns an instance only when all of these sprites are present, and top and side then pick
 * sprites by material index. A material index is a palette slot position minus one. A top-face
 * recipe packs four corner material indices as base-size digits, which corner() unpacks.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.logging.LogUtils;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.Bruecke2;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

final class DtcGroundOverlays {
    /**
     * Sprite tables: plain has one entry per material, pairs is indexed by pairIndex, corners by
     * material * 4 + corner, and caps by capIndex.
     */
    private final int size; private final TextureAtlasSprite[] plain, pairs, corners, caps;

    private DtcGroundOverlays(int size, TextureAtlasSprite[] plain, TextureAtlasSprite[] pairs,
                              TextureAtlasSprite[] corners, TextureAtlasSprite[] caps) {
        this.size = size; this.plain = plain; this.pairs = pairs; this.corners = corners; this.caps = caps;
    }
    /**
     * The pair, corner and cap ids are built under this prefix, so lookups only find sprites whose
     * overlay source used exactly this output id.
     */
    static Identifier output(DtcVisualBiome biome) {
        return Identifier.fromNamespaceAndPath("b7_biomes", "block/ground_overlay/" + biome.textureDirectory());
    }
    int size() { return size; }

    static @Nullable DtcGroundOverlays bake(Function<Identifier, TextureAtlasSprite> lookup, DtcVisualBiome biome) {
        // Slot 0 is always the empty string, so it is not a material; PINE has 10 entries and so 9
        // materials, while NONE gives 0 and returns null.
        List<String> slots = DtcGroundPalette.slots(biome); int size = slots.size() - 1;
        if (size < 2 || size > 9) return null;
        Identifier output = output(biome);
        TextureAtlasSprite[] plain = new TextureAtlasSprite[size];
        // Sized size * size * 15 so that pairIndex has room for any ordered pair and pattern 0,
        // but only material < other with patterns 1..14 is filled; for 9 materials that is 1215
        // slots.
        TextureAtlasSprite[] pairs = new TextureAtlasSprite[size * size * 15];
        TextureAtlasSprite[] corners = new TextureAtlasSprite[size * 4], caps = new TextureAtlasSprite[size * 12];
        List<Identifier> missing = new ArrayList<>();
        for (int material = 0; material < size; material++) {
            plain[material] = sprite(lookup, DtcGroundMaterialImages.sourceTexture(
                    DtcGroundPalette.texture(biome, slots.get(material + 1))), missing);
            for (int other = material + 1; other < size; other++) for (int pattern = 1; pattern <= 14; pattern++)
                pairs[pairIndex(size, material, other, pattern)] = sprite(lookup,
                        DtcGroundOverlaySource.pairId(output, material, other, pattern), missing);
            for (int corner = 0; corner < 4; corner++)
                corners[material * 4 + corner] = sprite(lookup, DtcGroundOverlaySource.cornerId(output, material, corner), missing);
            for (int corner = 0; corner < 4; corner++) for (int side = 1; side <= 3; side++)
                caps[capIndex(material, corner, side)] = sprite(lookup, DtcGroundOverlaySource.capId(output, material, corner, side), missing);
        }
        // If every missing id lies under block/ground_overlay/ and their number equals
        // spriteCount, the family was never stitched (for example run returned early), so the
        // method returns null without a warning. Any other shortfall logs a warning first.
        if (!missing.isEmpty()) {
            long family = missing.stream().filter(id -> id.getPath().startsWith("block/ground_overlay/")).count();
            if (family != DtcGroundOverlaySource.spriteCount(size) || family != missing.size())
                LogUtils.getLogger().warn("DTC ground overlay family {} disabled: missing {} ({} sprites)", biome, missing.get(0), missing.size());
            return null;
        }
        LogUtils.getLogger().info("DTC ground overlay family {}: {} sprites ready", biome, DtcGroundOverlaySource.spriteCount(size));
        return new DtcGroundOverlays(size, plain, pairs, corners, caps);
    }
    private static TextureAtlasSprite sprite(Function<Identifier, TextureAtlasSprite> lookup, Identifier id,
                                             List<Identifier> missing) {
        TextureAtlasSprite result = lookup.apply(id);
        // A null result and the atlas missing-texture sprite both count as missing; the value is
        // still stored in the table, but bake then returns null.
        if (result == null || result.contents().name().equals(MissingTextureAtlasSprite.getLocation())) missing.add(id);
        return result;
    }
    /**
     * Example with size 3, material 0, other 2, pattern 5: (0 * 3 + 2) * 15 + 5 = 35.
     */
    private static int pairIndex(int size, int material, int other, int pattern) { return (material * size + other) * 15 + pattern; }
    /**
     * Example: material 1, corner 2, side 3 gives (4 + 2) * 3 + 2 = 20; the values run from 0 to
     * 12 * size - 1.
     */
    private static int capIndex(int material, int corner, int side) { return (material * 4 + corner) * 3 + side - 1; }

    /**
     * The plan chooses one whole-face sprite, either a material's plain texture or a pair pattern,
     * plus a bitmask of corners that need an extra overlay.
     */
    List<BakedQuad> top(BakedQuad source, BakedQuad template, int recipe) {
        DtcGroundOverlayPlan plan = DtcGroundOverlayPlan.of(size, corner(recipe, 0), corner(recipe, 1),
                corner(recipe, 2), corner(recipe, 3));
        BakedQuad whole = DtcCornerQuadGeometry.whole(source, plan.plain() ? plain[plan.plainMaterial()]
                : pairs[pairIndex(size, plan.pairFirst(), plan.pairSecond(), plan.pairPattern())], template);
        // If DtcCornerQuadGeometry.whole returns the source quad itself, no overlays are added and
        // the quad is passed through alone.
        if (whole == source || plan.overlayCorners() == 0) return List.of(whole);
        List<BakedQuad> result = new ArrayList<>(4); result.add(whole);
        // Bit i of overlayCorners selects corner i, which is drawn with that corner's material
        // mask.
        for (int corner = 0; corner < 4; corner++) if (((plan.overlayCorners() >>> corner) & 1) != 0)
            result.add(DtcCornerQuadGeometry.wholeOverlay(whole, corners[plan.material(corner) * 4 + corner]));
        return List.copyOf(result);
    }
    /**
     * The original quad always comes first. Equal materials add the single cap with side index 3,
     * while different materials add cap 1 for first and cap 2 for second.
     */
    List<BakedQuad> side(BakedQuad source, int side, int first, int second) {
        return first == second ? List.of(source, capQuad(source, caps[capIndex(first, side, 3)]))
                : List.of(source, capQuad(source, caps[capIndex(first, side, 1)]), capQuad(source, caps[capIndex(second, side, 2)]));
    }
    /**
     * Returns base-size digit number index of the recipe, with index 0 the most significant. With
     * size 3, code 46 has the digits 1, 2, 0, 1, so index 1 divides twice (46 to 15 to 5) and
     * gives 5 % 3 = 2.
     */
    private int corner(int code, int index) {
        for (int power = 3; power > index; power--) code /= size;
        return code % size;
    }
    /// Maps the cap sprite onto a side face: u follows x or z (mirrored on north and east), v is 1 - y.
    static BakedQuad capQuad(BakedQuad source, TextureAtlasSprite sprite) {
        Direction face = source.direction(); boolean zAxis = face == Direction.NORTH || face == Direction.SOUTH;
        boolean mirror = face == Direction.NORTH || face == Direction.EAST;
        long[] uv = new long[4];
        for (int vertex = 0; vertex < 4; vertex++) {
            Vector3fc p = source.position(vertex); float value = zAxis ? p.x() : p.z();
            if (mirror) value = 1.0F - value;
            // Because v is 1 - y, the top edge of the block maps to row 0 of the cap sprite.
            uv[vertex] = UVPair.pack(sprite.getU(value), sprite.getV(1.0F - p.y()));
        }
        BakedQuad.MaterialInfo material = source.materialInfo();
        Vector3fc p0 = source.position(0), p1 = source.position(1), p2 = source.position(2), p3 = source.position(3);
        long u0 = uv[0], u1 = uv[1], u2 = uv[2], u3 = uv[3];
        // The new material keeps the source's tint, shade override and light emission, but
        // switches to the cap sprite and the cutout layer and sheets so that transparent cap
        // texels are cut away.
        ChunkSectionLayer layer = ChunkSectionLayer.CUTOUT;
        RenderType item = Sheets.cutoutBlockItemSheet(), mipItem = Sheets.cutoutBlockItemGlintSheet();
        RenderType entityGlint = Sheets.cutoutItemGlintSpecialSheet();
        int tint = material.tintIndex(); Direction shade = material.shadeDirectionOverride();
        int light = material.lightEmission(); Bruecke2.materialAo(material);
        BakedQuad.MaterialInfo replacement = new BakedQuad.MaterialInfo(
                sprite, layer, item, mipItem, entityGlint, tint, shade, light);
        Bruecke.bakedNormals(source); Bruecke.bakedColors(source);
        return new BakedQuad(p0, p1, p2, p3, u0, u1, u2, u3, face, replacement);
    }
}
