/*
 * Rewrites the baked quads of block model parts so that, inside a custom visual biome, vanilla
 * block textures are drawn with that biome's own sprites. bake resolves every sprite through a
 * texture lookup function once and stores the results in immutable per-biome tables: plain texture
 * replacements, surface recipes indexed by height, corner-coded top sprites or overlay sets,
 * side-face families, base-ground side grids, debris parts and an optional ember part. remapPart
 * reads those tables for one part, biome, surface height and packed corner code. It passes every
 * culled list and the unculled list through remapQuads. It wraps the result in a RemappedPart only
 * when some quad or the particle sprite changed. Quads whose texture has no entry in any table are
 * kept as they were.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.TriState;
import de.calsator.neofab.neoforge.client.model.quad.MutableQuad;

import org.jspecify.annotations.Nullable;

final class DtcBiomeSpriteRemapper {
    /**
     * Pine surface codes; each value is the index of its entry in the pine list built by bake, so
     * changing a number without reordering that list picks the wrong textures, and code 0 selects
     * SurfaceTextures.EMPTY.
     */
    static final int PINE_SURFACE_NONE = 0;
    static final int PINE_SURFACE_GRASS = 1;
    static final int PINE_SURFACE_LITTER = 2;
    static final int PINE_SURFACE_MOSS = 3;
    static final int PINE_SURFACE_SOIL = 4;
    static final int PINE_SURFACE_COARSE_SOIL = 5;
    static final int PINE_SURFACE_GRAVEL = 6;
    static final int PINE_SURFACE_ROCK = 7;
    static final int PINE_SURFACE_SAND = 8;
    static final int PINE_SURFACE_SNOW = 9;
    /**
     * Burnt-forest codes index the burnt list in bake; code 3 pairs the burnt grass-top
     * replacement with the coarse-dirt side sprite.
     */
    static final int BURNT_SURFACE_COARSE_SOIL = 1;
    static final int BURNT_SURFACE_LITTER = 2;
    static final int BURNT_SURFACE_ASH = 3;
    static final int BURNT_SURFACE_SOIL = 4;
    static final int BURNT_SURFACE_GRAVEL = 5;
    static final int BURNT_SURFACE_ROCK = 6;
    static final int BURNT_SURFACE_SAND = 7;
    static final int BURNT_SURFACE_SNOW = 8;
    /**
     * Wasteland codes index the wasteland list in bake; code 5 reads the terracotta replacement
     * and code 9 the grass top and side.
     */
    static final int WASTE_SURFACE_COARSE = 1;
    static final int WASTE_SURFACE_SOIL = 2;
    static final int WASTE_SURFACE_GRAVEL = 3;
    static final int WASTE_SURFACE_ROCK = 4;
    static final int WASTE_SURFACE_CLAY = 5;
    static final int WASTE_SURFACE_LITTER = 6;
    static final int WASTE_SURFACE_SAND = 7;
    static final int WASTE_SURFACE_SNOW = 8;
    static final int WASTE_SURFACE_GRASS = 9;
    /**
     * Desert codes index the desert list in bake; codes 1 to 5 use one sprite for both top and
     * side, and code 4 reads the red_sand replacement.
     */
    static final int DESERT_SURFACE_SAND = 1;
    static final int DESERT_SURFACE_GRAVEL = 2;
    static final int DESERT_SURFACE_CLAY = 3;
    static final int DESERT_SURFACE_OCHRE = 4;
    static final int DESERT_SURFACE_SNOW = 5;
    static final int DESERT_SURFACE_GRASS = 6;
    /**
     * Only the sand code is named for the snow biome; it is index 9, the last entry of the list
     * snowSurfaces builds.
     */
    static final int SNOW_SURFACE_SAND = 9;
    /**
     * Quads with this texture are dropped by remapQuads when the biome replaces the grass side or
     * a surface with a side sprite is active.
     */
    private static final Identifier GRASS_SIDE_OVERLAY =
            vanilla("grass_block_side_overlay");
    private static final Identifier GRASS_SIDE = vanilla("grass_block_side");
    private static final Identifier GRASS_TOP = vanilla("grass_block_top");
    private static final Identifier PODZOL_SIDE = vanilla("podzol_side");
    private static final Identifier PODZOL_TOP = vanilla("podzol_top");
    /**
     * Maps vanilla texture ids to the slot file names under each biome texture directory; several
     * ids share one slot, such as stone, cobblestone and tuff, which all read "rock".
     */
    private static final Map<Identifier, String> SOURCE_SLOTS = sourceSlots();
    /**
     * Shared empty list that EmberPart returns for every direction except UP.
     */
    private static final List<BakedQuad> NO_QUADS = List.of();
    /**
     * Direction.values() is in ordinal order, so the loop index in remapPart and
     * direction.ordinal() name the same slot of the culled array.
     */
    private static final List<Direction> CULL_DIRECTIONS = List.of(Direction.values());
    /**
     * Vanilla texture ids that SurfaceTextures.target compares a quad's texture against; each is
     * "minecraft:block/<name>".
     */
    private static final Identifier SURFACE_SOURCE_SNOW = vanilla("snow");
    private static final Identifier SURFACE_SOURCE_DIRT = vanilla("dirt");
    private static final Identifier SURFACE_SOURCE_COARSE_DIRT = vanilla("coarse_dirt");
    private static final Identifier SURFACE_SOURCE_GRAVEL = vanilla("gravel");
    private static final Identifier SURFACE_SOURCE_STONE = vanilla("stone");
    private static final Identifier SURFACE_SOURCE_TUFF = vanilla("tuff");
    private static final Identifier SURFACE_SOURCE_MOSS_BLOCK = vanilla("moss_block");
    private static final Identifier SURFACE_SOURCE_SAND = vanilla("sand");
    private static final Identifier SURFACE_SOURCE_RED_SAND = vanilla("red_sand");
    private static final Identifier SURFACE_SOURCE_BLACKSTONE_TOP =
            vanilla("blackstone_top");
    private static final Identifier SURFACE_SOURCE_DEEPSLATE_TOP =
            vanilla("deepslate_top");
    private static final Identifier SURFACE_SOURCE_BASALT_TOP =
            vanilla("basalt_top");
    private static final Identifier SURFACE_SOURCE_GRAY_TERRACOTTA =
            vanilla("gray_terracotta");
    private static final Identifier SURFACE_SOURCE_BROWN_TERRACOTTA =
            vanilla("brown_terracotta");
    private static final Identifier SURFACE_SOURCE_TERRACOTTA =
            vanilla("terracotta");
    private static final Identifier SURFACE_SOURCE_ORANGE_TERRACOTTA =
            vanilla("orange_terracotta");

    /**
     * Per biome, vanilla texture id to biome sprite; only biomes with custom textures get an
     * entry, and only textures whose biome sprite exists in the atlas.
     */
    private final Map<DtcVisualBiome, Map<Identifier, TextureAtlasSprite>> replacements;
    /**
     * Surface lists indexed by surface code (the height argument of remapPart), each with EMPTY at
     * index 0.
     */
    private final List<SurfaceTextures> pineSurfaces;
    private final List<SurfaceTextures> burntSurfaces;
    private final List<SurfaceTextures> wastelandSurfaces;
    private final List<SurfaceTextures> desertSurfaces;
    private final List<SurfaceTextures> snowSurfaces;
    /**
     * Per biome, either size to the fourth power corner sprites indexed by whole-face code, or an
     * empty list when the biome uses overlays or any corner sprite is missing.
     */
    private final Map<DtcVisualBiome, List<TextureAtlasSprite>> connectedSurfaces;
    /**
     * Outer key is the vanilla texture of the original quad, inner key the name of the replacement
     * sprite chosen for it, value the family that redraws that side face.
     */
    private final Map<DtcVisualBiome, Map<Identifier, Map<Identifier, SideFamily>>>
            stoneSides;
    /**
     * Holds only the biomes for which DtcGroundOverlays.bake returned a value; a present entry
     * makes remapQuads use overlay tops instead of connectedSurfaces.
     */
    private final Map<DtcVisualBiome, DtcGroundOverlays> groundOverlays;
    /**
     * Per biome, keyed by the vanilla top texture (grass or podzol), the 16-sprite side grid used
     * when a base-ground block has no coded corners.
     */
    private final Map<DtcVisualBiome, Map<Identifier, BaseSides>> baseSides;
    private final Map<DtcVisualBiome, List<BlockStateModelPart>> debrisParts;
    /**
     * Either empty or eight lists for snow heights 1 to 8, read at index height minus one.
     */
    private final List<List<BlockStateModelPart>> snowDetailHeights;
    /**
     * Null when the ember texture is absent from the atlas; emberPart() then throws.
     */
    private final @Nullable BlockStateModelPart emberPart;

    private DtcBiomeSpriteRemapper(
            Map<DtcVisualBiome, Map<Identifier, TextureAtlasSprite>> replacements,
            List<SurfaceTextures> pineSurfaces,
            List<SurfaceTextures> burntSurfaces,
            List<SurfaceTextures> wastelandSurfaces,
            List<SurfaceTextures> desertSurfaces,
            List<SurfaceTextures> snowSurfaces,
            Map<DtcVisualBiome, List<TextureAtlasSprite>> connectedSurfaces,
            Map<DtcVisualBiome, Map<Identifier, Map<Identifier, SideFamily>>> stoneSides,
            Map<DtcVisualBiome, DtcGroundOverlays> groundOverlays,
            Map<DtcVisualBiome, Map<Identifier, BaseSides>> baseSides,
            Map<DtcVisualBiome, List<BlockStateModelPart>> debrisParts,
            List<List<BlockStateModelPart>> snowDetailHeights,
            @Nullable BlockStateModelPart emberPart
    ) {
        this.replacements = replacements;
        this.pineSurfaces = pineSurfaces;
        this.burntSurfaces = burntSurfaces;
        this.wastelandSurfaces = wastelandSurfaces;
        this.desertSurfaces = desertSurfaces;
        this.snowSurfaces = snowSurfaces;
        this.connectedSurfaces = connectedSurfaces;
        this.stoneSides = stoneSides;
        this.groundOverlays = groundOverlays;
        this.baseSides = baseSides;
        this.debrisParts = debrisParts;
        this.snowDetailHeights = snowDetailHeights;
        this.emberPart = emberPart;
    }

    /**
     * Builds every table in a fixed order: overlays before connections, because bakeConnections
     * gives overlay biomes an empty list, and connections before stone sides, because
     * bakeStoneSides skips biomes whose connection list is empty.
     */
    static DtcBiomeSpriteRemapper bake(Function<Identifier, TextureAtlasSprite> atlas) {
        Map<DtcVisualBiome, Map<Identifier, TextureAtlasSprite>> replacements =
                new EnumMap<>(DtcVisualBiome.class);
        // First pass: collect the biome sprites for every source slot, keyed by the vanilla
        // texture they replace.
        for (DtcVisualBiome biome : DtcVisualBiome.values()) {
            if (!biome.hasCustomTextures()) {
                continue;
            }
            Map<Identifier, TextureAtlasSprite> sprites = new LinkedHashMap<>();
            for (Map.Entry<Identifier, String> entry : SOURCE_SLOTS.entrySet()) {
                // The sprite path is "block/biome/<texture directory>/<slot>" in the b7_biomes
                // namespace, passed through DtcGroundMaterialImages.sourceTexture before the atlas
                // lookup.
                Identifier id = Identifier.fromNamespaceAndPath(
                        "b7_biomes",
                        "block/biome/" + biome.textureDirectory() + "/" + entry.getValue());
                TextureAtlasSprite sprite = atlas.apply(
                        DtcGroundMaterialImages.sourceTexture(id));
                // A missing sprite is left out, so the vanilla texture stays in use for that slot
                // rather than being replaced with the missing-texture sprite.
                if (!sprite.contents().name().equals(
                        MissingTextureAtlasSprite.getLocation())) {
                    sprites.put(entry.getKey(), sprite);
                }
            }
            replacements.put(biome, Map.copyOf(sprites));
        }

        Identifier emberId = Identifier.fromNamespaceAndPath(
                "b7_biomes", "block/biome/burnt_forest/embers");
        TextureAtlasSprite emberSprite = atlas.apply(emberId);
        // When the ember texture is missing the field stays null and hasEmberPart reports false.
        EmberPart emberPart = isMissing(emberSprite) ? null : new EmberPart(emberSprite);
        Map<DtcVisualBiome, List<BlockStateModelPart>> debrisParts =
                new EnumMap<>(DtcVisualBiome.class);
        Identifier pineCoralId = Identifier.fromNamespaceAndPath(
                "b7_biomes", "block/biome/pine_forest/pine_cone");
        // The pine cone sprite is optional; bakePine receives null when it is missing.
        TextureAtlasSprite pineCoral = atlas.apply(pineCoralId);
        List<List<BlockStateModelPart>> snowDetailHeights = new ArrayList<>(8);
        for (DtcVisualBiome biome : DtcVisualBiome.values()) {
            if (!biome.hasCustomTextures()) {
                continue;
            }
            // Second pass: debris needs the rock, bark and rings sprites of the biome, and a biome
            // lacking any one of the three gets no debris entry.
            Map<Identifier, TextureAtlasSprite> sprites = replacements.get(biome);
            TextureAtlasSprite side = sprites.get(vanilla("stone"));
            TextureAtlasSprite log = sprites.get(vanilla("spruce_log"));
            TextureAtlasSprite end = sprites.get(vanilla("spruce_log_top"));
            if (side == null || log == null || end == null) {
                continue;
            }
            debrisParts.put(biome, biome == DtcVisualBiome.PINE_FOREST
                    ? DtcGroundDetailGeometry.bakePine(
                    side, log, end, isMissing(pineCoral) ? null : pineCoral)
                    : DtcGroundDetailGeometry.bake(side, log, end));
            // Snow also gets one debris list per height; for example height 4 bakes with 4 / 8.0F
            // = 0.5F, while height 8 reuses the full-height list, so debrisPart(SNOW, v, 8) and
            // debrisParts agree.
            if (biome == DtcVisualBiome.SNOW) {
                for (int height = 1; height <= 8; height++) {
                    snowDetailHeights.add(height == 8
                            ? debrisParts.get(biome)
                            : DtcGroundDetailGeometry.bake(
                                    side, log, end, height / 8.0F));
                }
            }
        }

        // getOrDefault with an empty map makes an absent biome return null sprites, which the
        // SurfaceTextures factories turn into EMPTY.
        Map<Identifier, TextureAtlasSprite> pine = replacements.getOrDefault(
                DtcVisualBiome.PINE_FOREST, Map.of());
        TextureAtlasSprite pineSoil = pine.get(vanilla("dirt"));
        TextureAtlasSprite pineSide = pine.get(GRASS_SIDE);
        // The moss side is looked up on its own because it is not a SOURCE_SLOTS slot; when it is
        // missing, pine() receives a null side and the moss surface (code 3) becomes EMPTY.
        TextureAtlasSprite pineMossSide = atlas.apply(Identifier.fromNamespaceAndPath(
                "b7_biomes", "block/biome/pine_forest/moss_side"));
        Map<Identifier, TextureAtlasSprite> burnt = replacements.getOrDefault(
                DtcVisualBiome.BURNT_FOREST, Map.of());
        TextureAtlasSprite burntSoil = burnt.get(vanilla("coarse_dirt"));
        Map<Identifier, TextureAtlasSprite> waste = replacements.getOrDefault(
                DtcVisualBiome.RADIOACTIVE_WASTELAND, Map.of());
        Map<Identifier, TextureAtlasSprite> desert = replacements.getOrDefault(
                DtcVisualBiome.DESERT, Map.of());
        Map<DtcVisualBiome, DtcGroundOverlays> overlaysByBiome = bakeOverlays(atlas);
        Map<DtcVisualBiome, List<TextureAtlasSprite>> connectedSurfaces =
                bakeConnections(atlas, overlaysByBiome);
        // For a biome present in both maps the cap-side map replaces the stone-side map as a
        // whole; no inner entries are combined.
        Map<DtcVisualBiome, Map<Identifier, Map<Identifier, SideFamily>>> stoneSides =
                mergeSides(
                        bakeStoneSides(atlas, connectedSurfaces),
                        bakeCapSides(overlaysByBiome));
        Map<DtcVisualBiome, Map<Identifier, BaseSides>> baseSides = bakeBaseSides(atlas);
        return new DtcBiomeSpriteRemapper(
                Map.copyOf(replacements),
                List.of(
                        SurfaceTextures.EMPTY,
                        SurfaceTextures.pine(pine.get(GRASS_TOP), pineSide),
                        SurfaceTextures.pine(pine.get(PODZOL_TOP), pine.get(PODZOL_SIDE)),
                        SurfaceTextures.pine(pine.get(vanilla("moss_block")),
                                isMissing(pineMossSide) ? null : pineMossSide),
                        SurfaceTextures.pine(pineSoil, pineSoil),
                        SurfaceTextures.pine(pine.get(vanilla("coarse_dirt")),
                                pine.get(vanilla("coarse_dirt"))),
                        SurfaceTextures.pine(pine.get(vanilla("gravel")),
                                pine.get(vanilla("gravel"))),
                        SurfaceTextures.pine(pine.get(vanilla("stone")),
                                pine.get(vanilla("stone"))),
                        SurfaceTextures.pine(pine.get(SURFACE_SOURCE_SAND),
                                pine.get(SURFACE_SOURCE_SAND)),
                        SurfaceTextures.pine(pine.get(SURFACE_SOURCE_SNOW),
                                pine.get(SURFACE_SOURCE_SNOW))
                ),
                List.of(
                        SurfaceTextures.EMPTY,
                        SurfaceTextures.burnt(burntSoil, burntSoil),
                        SurfaceTextures.burnt(burnt.get(PODZOL_TOP), burnt.get(PODZOL_SIDE)),
                        SurfaceTextures.burnt(burnt.get(GRASS_TOP), burntSoil),
                        SurfaceTextures.burnt(burnt.get(vanilla("dirt")),
                                burnt.get(vanilla("dirt"))),
                        SurfaceTextures.burnt(burnt.get(vanilla("gravel")),
                                burnt.get(vanilla("gravel"))),
                        SurfaceTextures.burnt(burnt.get(vanilla("stone")),
                                burnt.get(vanilla("stone"))),
                        SurfaceTextures.burnt(burnt.get(SURFACE_SOURCE_SAND),
                                burnt.get(SURFACE_SOURCE_SAND)),
                        SurfaceTextures.burnt(burnt.get(SURFACE_SOURCE_SNOW),
                                burnt.get(SURFACE_SOURCE_SNOW))
                ),
                List.of(
                        SurfaceTextures.EMPTY,
                        SurfaceTextures.waste(waste.get(vanilla("coarse_dirt")),
                                waste.get(vanilla("coarse_dirt"))),
                        SurfaceTextures.waste(waste.get(vanilla("dirt")),
                                waste.get(vanilla("dirt"))),
                        SurfaceTextures.waste(waste.get(vanilla("gravel")),
                                waste.get(vanilla("gravel"))),
                        SurfaceTextures.waste(waste.get(vanilla("stone")),
                                waste.get(vanilla("stone"))),
                        SurfaceTextures.waste(waste.get(vanilla("terracotta")),
                                waste.get(vanilla("terracotta"))),
                        SurfaceTextures.waste(waste.get(PODZOL_TOP), waste.get(PODZOL_SIDE)),
                        SurfaceTextures.waste(waste.get(SURFACE_SOURCE_SAND),
                                waste.get(SURFACE_SOURCE_SAND)),
                        SurfaceTextures.waste(waste.get(SURFACE_SOURCE_SNOW),
                                waste.get(SURFACE_SOURCE_SNOW)),
                        SurfaceTextures.waste(waste.get(GRASS_TOP), waste.get(GRASS_SIDE))
                ),
                List.of(
                        SurfaceTextures.EMPTY,
                        SurfaceTextures.desert(desert.get(vanilla("sand"))),
                        SurfaceTextures.desert(desert.get(vanilla("gravel"))),
                        SurfaceTextures.desert(desert.get(vanilla("terracotta"))),
                        SurfaceTextures.desert(desert.get(vanilla("red_sand"))),
                        SurfaceTextures.desert(desert.get(SURFACE_SOURCE_SNOW)),
                        SurfaceTextures.desertGrass(desert.get(GRASS_TOP),
                                desert.get(GRASS_SIDE))
                ),
                snowSurfaces(replacements.getOrDefault(DtcVisualBiome.SNOW, Map.of())),
                connectedSurfaces,
                stoneSides,
                overlaysByBiome,
                baseSides,
                Map.copyOf(debrisParts),
                List.copyOf(snowDetailHeights),
                emberPart
        );
    }

    /**
     * Only these three biomes get base-ground side grids from bakeBaseSides.
     */
    static boolean hasBaseGroundSides(DtcVisualBiome biome) {
        return biome == DtcVisualBiome.BURNT_FOREST
                || biome == DtcVisualBiome.RADIOACTIVE_WASTELAND
                || biome == DtcVisualBiome.DESERT;
    }

    /**
     * Returns "block/base_ground_sides/<texture directory>/grass", or ".../podzol" when podzol is
     * true, in the b7_biomes namespace.
     */
    static Identifier baseSideOutput(DtcVisualBiome biome, boolean podzol) {
        return Identifier.fromNamespaceAndPath(
                "b7_biomes",
                "block/base_ground_sides/" + biome.textureDirectory()
                        + (podzol ? "/podzol" : "/grass")
        );
    }

    /**
     * For each biome with base-ground sides, loads a 4 by 4 sprite grid for grass and another for
     * podzol; a grid is kept only when all 16 sprites exist.
     */
    private static Map<DtcVisualBiome, Map<Identifier, BaseSides>> bakeBaseSides(
            Function<Identifier, TextureAtlasSprite> atlas
    ) {
        Map<DtcVisualBiome, Map<Identifier, BaseSides>> biomes = new EnumMap<>(DtcVisualBiome.class);
        for (DtcVisualBiome biome : DtcVisualBiome.values()) {
            if (!hasBaseGroundSides(biome)) {
                continue;
            }
            Map<Identifier, BaseSides> families = new LinkedHashMap<>();
            for (boolean podzol : new boolean[]{false, true}) {
                List<TextureAtlasSprite> sprites = new ArrayList<>(16);
                // Sprites are appended row by row, so the sprite at row r and column c sits at
                // index r * 4 + c; BaseSidePlan reads index rotation * 4 + face, making rows the
                // top rotation and columns the face.
                for (int row = 0; row < 4; row++) {
                    for (int column = 0; column < 4; column++) {
                        TextureAtlasSprite sprite = atlas.apply(
                                DtcBaseGroundSideSource.wholeSpriteId(
                                        baseSideOutput(biome, podzol), row, column
                                )
                        );
                        if (!isMissing(sprite)) {
                            sprites.add(sprite);
                        }
                    }
                }
                // One missing cell drops the whole family, so BaseSidePlan never indexes a short
                // list.
                if (sprites.size() == 16) {
                    families.put(
                            podzol ? PODZOL_TOP : GRASS_TOP,
                            new BaseSides(podzol ? PODZOL_SIDE : GRASS_SIDE, List.copyOf(sprites))
                    );
                }
            }
            // A biome whose grids are both incomplete still gets an entry, holding an empty map.
            biomes.put(biome, Map.copyOf(families));
        }
        return Map.copyOf(biomes);
    }

    /**
     * Combines two per-biome side tables; a biome key in top overwrites the one from bot entirely.
     */
    private static Map<DtcVisualBiome, Map<Identifier, Map<Identifier, SideFamily>>>
            mergeSides(
            Map<DtcVisualBiome, Map<Identifier, Map<Identifier, SideFamily>>> bot,
            Map<DtcVisualBiome, Map<Identifier, Map<Identifier, SideFamily>>> top) {
        EnumMap<DtcVisualBiome, Map<Identifier, Map<Identifier, SideFamily>>> merged =
                new EnumMap<>(DtcVisualBiome.class);
        merged.putAll(bot);
        merged.putAll(top);
        return Map.copyOf(merged);
    }

    /**
     * Builds side families backed by ground overlays for every biome that has overlays, using the
     * overlay size as the digit base for corner codes.
     */
    private static Map<DtcVisualBiome, Map<Identifier, Map<Identifier, SideFamily>>>
            bakeCapSides(
            Map<DtcVisualBiome, DtcGroundOverlays> overlaysByBiome) {
        Map<DtcVisualBiome, Map<Identifier, Map<Identifier, SideFamily>>> sides =
                new EnumMap<>(DtcVisualBiome.class);
        for (DtcVisualBiome biome : DtcVisualBiome.values()) {
            DtcGroundOverlays overlays = overlaysByBiome.get(biome);
            if (overlays == null) {
                continue;
            }
            int size = overlays.size();
            Map<Identifier, SideFamily> families = new LinkedHashMap<>();
            // The inner key is built with the same DtcGroundMaterialImages.sourceTexture call that
            // bake uses for replacement sprites, so remapQuads can match it against the
            // replacement sprite's name.
            for (String slot : groundSideBases(biome)) {
                families.put(DtcGroundMaterialImages.sourceTexture(
                                DtcGroundPalette.texture(biome, slot)),
                        new CapSides(size, DtcStoneSideSource.centerMask(
                                size, groundSideCenterSlots(biome, slot)), overlays));
            }
            Map<Identifier, SideFamily> frozen = Map.copyOf(families);
            Map<Identifier, Map<Identifier, SideFamily>> result =
                    new LinkedHashMap<>();
            // Every vanilla source texture of the biome shares the same frozen family map.
            groundSideSources(biome).forEach(source ->
                    result.put(vanilla(source), frozen));
            sides.put(biome, Map.copyOf(result));
        }
        return Map.copyOf(sides);
    }

    /**
     * Builds side families from pre-rendered stone-side sprites for biomes that have a complete
     * corner sprite list; overlay biomes are skipped because bakeConnections gave them an empty
     * list.
     */
    private static Map<DtcVisualBiome, Map<Identifier, Map<Identifier, SideFamily>>>
            bakeStoneSides(
            Function<Identifier, TextureAtlasSprite> atlas,
            Map<DtcVisualBiome, List<TextureAtlasSprite>> connectedSurfaces
    ) {
        Map<DtcVisualBiome, Map<Identifier, Map<Identifier, SideFamily>>> biomes =
                new EnumMap<>(DtcVisualBiome.class);
        for (DtcVisualBiome biome : DtcVisualBiome.values()) {
            if (!biome.hasCustomTextures()
                    || connectedSurfaces.getOrDefault(biome, List.of()).isEmpty()) {
                continue;
            }
            Map<Identifier, SideFamily> families = new LinkedHashMap<>();
            // The digit base is the palette slot count minus one, the same base bakeConnections
            // uses; for example 10 palette slots give base 9.
            int size = DtcGroundPalette.slots(biome).size() - 1;
            for (String slot : groundSideBases(biome)) {
                List<Integer> targetSlots = groundSideCenterSlots(biome, slot);
                Identifier output = stoneSideOutput(biome, slot);
                // Mirrored sprites live under the same path plus "/mirrored_lower".
                Identifier mirroredOutput = output.withSuffix("/mirrored_lower");
                // Only variant 0 is probed first, so a slot without any sprite is skipped without
                // loading the full list.
                boolean hasUpperVariant = !isMissing(atlas.apply(
                        DtcWholeGroundSideSource.spriteId(output, 0)));
                // Mirrored sprites are only looked for on slots listed by groundSideMirroredBases.
                boolean hasMirroredVariant = groundSideMirroredBases(biome).contains(slot)
                        && !isMissing(atlas.apply(
                        DtcWholeGroundSideSource.spriteId(mirroredOutput, 0)));
                if (!hasUpperVariant && !hasMirroredVariant) {
                    continue;
                }
                List<TextureAtlasSprite> sprites = hasUpperVariant
                        ? loadStoneSideSprites(atlas, output, size)
                        : List.of();
                List<TextureAtlasSprite> mirroredSprites = hasMirroredVariant
                        ? loadStoneSideSprites(atlas, mirroredOutput, size)
                        : List.of();
                // Both lists can still be empty when variant 0 exists but a later variant is
                // missing, because loadStoneSideSprites returns an empty list for any gap.
                if (sprites.isEmpty() && mirroredSprites.isEmpty()) {
                    continue;
                }
                families.put(DtcGroundMaterialImages.sourceTexture(
                                DtcGroundPalette.texture(biome, slot)),
                        new StoneSides(
                                size,
                                sprites,
                                mirroredSprites,
                                DtcStoneSideSource.centerMask(size, targetSlots)
                        ));
            }
            Map<Identifier, SideFamily> familyMap = Map.copyOf(families);
            Map<Identifier, Map<Identifier, SideFamily>> result =
                    new LinkedHashMap<>();
            // A biome with no usable family gets an empty outer map, so remapQuads finds no side
            // family for it.
            if (!familyMap.isEmpty()) {
                groundSideSources(biome).forEach(source ->
                        result.put(vanilla(source), familyMap));
            }
            biomes.put(biome, Map.copyOf(result));
        }
        return Map.copyOf(biomes);
    }

    /**
     * Loads 4 * faceSize * faceSize sprites, one for each face and each pair of corner values
     * below faceSize; base 9 gives 324 sprites. Any missing sprite yields an empty list, so a
     * partial set is never used.
     */
    private static List<TextureAtlasSprite> loadStoneSideSprites(
            Function<Identifier, TextureAtlasSprite> atlas,
            Identifier output,
            int faceSize
    ) {
        List<TextureAtlasSprite> sprites = new ArrayList<>(
                4 * faceSize * faceSize);
        for (int variant = 0; variant < 4 * faceSize * faceSize; variant++) {
            TextureAtlasSprite sprite = atlas.apply(
                    DtcWholeGroundSideSource.spriteId(output, variant));
            if (isMissing(sprite)) {
                return List.of();
            }
            sprites.add(sprite);
        }
        return List.copyOf(sprites);
    }

    /**
     * Pine rock sprites sit directly in the biome's stone_sides folder; every other slot adds
     * "/<slot>", for example "block/stone_sides/<texture directory>/gravel".
     */
    static Identifier stoneSideOutput(DtcVisualBiome biome, String slot) {
        String suffix = biome == DtcVisualBiome.PINE_FOREST
                && slot.equals("rock") ? "" : "/" + slot;
        return Identifier.fromNamespaceAndPath(
                "b7_biomes",
                "block/stone_sides/" + biome.textureDirectory() + suffix
        );
    }

    /**
     * Vanilla texture names, without the "block/" prefix, whose quads may have their side faces
     * replaced; they become the outer keys of the side tables.
     */
    static List<String> groundSideSources(DtcVisualBiome biome) {
        return switch (biome) {
            case PINE_FOREST -> List.of(
                    "grass_block_side", "podzol_side", "dirt", "coarse_dirt",
                    "moss_block", "gravel", "stone", "tuff", "sand", "snow"
            );
            case BURNT_FOREST -> List.of(
                    "coarse_dirt", "gravel", "stone", "tuff", "basalt_side",
                    "basalt_top", "blackstone", "blackstone_top", "deepslate",
                    "deepslate_top", "gray_terracotta", "brown_terracotta",
                    "dirt", "podzol_side", "sand", "snow", "grass_block_side"
            );
            case RADIOACTIVE_WASTELAND -> List.of(
                    "coarse_dirt", "dirt", "gravel", "stone", "tuff",
                    "blackstone", "blackstone_top", "deepslate", "deepslate_top",
                    "terracotta", "gray_terracotta", "brown_terracotta",
                    "orange_terracotta", "red_sand", "podzol_side", "sand",
                    "snow", "grass_block_side"
            );
            case DESERT -> List.of("sand", "red_sand", "gravel", "coarse_dirt",
                    "terracotta", "orange_terracotta", "snow", "grass_block_side");
            case SNOW -> List.of("snow", "dirt", "coarse_dirt", "gravel", "stone",
                    "tuff", "moss_block", "podzol_side", "grass_block_side", "sand");
            default -> List.of();
        };
    }

    /**
     * Slot names that get side families; each one must have a case in groundSideCenterSlots for
     * its biome, or baking throws.
     */
    static List<String> groundSideBases(DtcVisualBiome biome) {
        return switch (biome) {
            case PINE_FOREST -> List.of("rock", "grass_side", "litter_side",
                    "moss_side", "soil", "coarse_soil", "gravel", "sand", "snow");
            case BURNT_FOREST -> List.of("coarse_soil", "gravel", "rock",
                    "dark_rock", "clay", "litter_side", "soil", "sand", "snow",
                    "grass_side");
            case RADIOACTIVE_WASTELAND -> List.of("coarse_soil", "soil", "gravel",
                    "rock", "dark_rock", "clay", "red_sand", "litter_side", "sand",
                    "snow", "grass_side");
            case DESERT -> List.of("sand", "red_sand", "gravel", "clay", "snow",
                    "grass_side");
            case SNOW -> List.of("snow", "soil", "coarse_soil", "gravel", "rock",
                    "moss", "litter_side", "grass_side", "sand");
            default -> List.of();
        };
    }

    /**
     * Slots that may also have "/mirrored_lower" sprites, used for side quads whose lower UV
     * orientation is not 0.
     */
    static List<String> groundSideMirroredBases(DtcVisualBiome biome) {
        return switch (biome) {
            case PINE_FOREST, SNOW -> List.of("rock");
            case BURNT_FOREST, RADIOACTIVE_WASTELAND -> List.of("rock", "dark_rock");
            default -> List.of();
        };
    }

    /**
     * Lists the surface codes (the *_SURFACE_* values) at which a side family applies; centerMask
     * turns them into the mask tested against the center nibble of the corner code. Pine rock, for
     * example, applies to codes 2, 3, 4, 6 and 7.
     */
    static List<Integer> groundSideCenterSlots(DtcVisualBiome biome, String slot) {
        return switch (biome) {
            case PINE_FOREST -> switch (slot) {
                case "rock" -> List.of(2, 3, 4, 6, 7);
                case "grass_side" -> List.of(1);
                case "litter_side" -> List.of(2);
                case "moss_side" -> List.of(3);
                case "soil" -> List.of(4);
                case "coarse_soil" -> List.of(5);
                case "gravel" -> List.of(6);
                case "sand" -> List.of(8);
                case "snow" -> List.of(9);
                // Unknown slots throw; only slots from groundSideBases reach this switch during
                // baking.
                default -> throw new IllegalArgumentException("Unknown Pine side target");
            };
            case BURNT_FOREST -> switch (slot) {
                case "coarse_soil" -> List.of(1, 3);
                case "gravel" -> List.of(5);
                case "litter_side" -> List.of(2);
                case "soil" -> List.of(4);
                case "rock", "dark_rock", "clay" -> List.of(1, 2, 3, 4, 5, 6);
                case "sand" -> List.of(7);
                case "snow" -> List.of(8);
                case "grass_side" -> List.of(3);
                default -> throw new IllegalArgumentException("Unknown Burnt side target");
            };
            case RADIOACTIVE_WASTELAND -> switch (slot) {
                case "coarse_soil" -> List.of(1);
                case "soil" -> List.of(2);
                case "gravel" -> List.of(3);
                case "litter_side" -> List.of(6);
                case "rock", "dark_rock", "clay", "red_sand" -> List.of(1, 2, 3, 4, 5, 6);
                case "sand" -> List.of(7);
                case "snow" -> List.of(8);
                case "grass_side" -> List.of(9);
                default -> throw new IllegalArgumentException("Unknown Waste side target");
            };
            case DESERT -> switch (slot) {
                case "sand" -> List.of(1);
                case "gravel" -> List.of(2);
                case "clay" -> List.of(3);
                case "red_sand" -> List.of(4);
                case "snow" -> List.of(5);
                case "grass_side" -> List.of(6);
                default -> throw new IllegalArgumentException("Unknown Desert side target");
            };
            case SNOW -> switch (slot) {
                case "snow" -> List.of(1);
                case "soil" -> List.of(2);
                case "coarse_soil" -> List.of(3);
                case "gravel" -> List.of(4);
                case "rock" -> List.of(5);
                case "moss" -> List.of(6);
                case "litter_side" -> List.of(7);
                case "grass_side" -> List.of(8);
                case "sand" -> List.of(9);
                default -> throw new IllegalArgumentException("Unknown Snow side target");
            };
            default -> throw new IllegalArgumentException(
                    "Native biome has no ground-side target");
        };
    }

    /**
     * Entry order follows the snow surface codes, ending with sand at index 9 to match
     * SNOW_SURFACE_SAND.
     */
    private static List<SurfaceTextures> snowSurfaces(
            Map<Identifier, TextureAtlasSprite> snow
    ) {
        return List.of(
                SurfaceTextures.EMPTY,
                SurfaceTextures.snow(snow.get(vanilla("snow")), snow.get(vanilla("snow"))),
                SurfaceTextures.snow(snow.get(vanilla("dirt")), snow.get(vanilla("dirt"))),
                SurfaceTextures.snow(snow.get(vanilla("coarse_dirt")),
                        snow.get(vanilla("coarse_dirt"))),
                SurfaceTextures.snow(snow.get(vanilla("gravel")), snow.get(vanilla("gravel"))),
                SurfaceTextures.snow(snow.get(vanilla("stone")), snow.get(vanilla("stone"))),
                SurfaceTextures.snow(snow.get(vanilla("moss_block")),
                        snow.get(vanilla("moss_block"))),
                SurfaceTextures.snow(snow.get(PODZOL_TOP), snow.get(PODZOL_SIDE)),
                SurfaceTextures.snow(snow.get(GRASS_TOP), snow.get(GRASS_SIDE)),
                SurfaceTextures.snow(snow.get(SURFACE_SOURCE_SAND), snow.get(SURFACE_SOURCE_SAND))
        );
    }

    /**
     * Keeps an overlay set only for custom-texture biomes where DtcGroundOverlays.bake returns
     * non-null.
     */
    private static Map<DtcVisualBiome, DtcGroundOverlays> bakeOverlays(
            Function<Identifier, TextureAtlasSprite> atlas) {
        Map<DtcVisualBiome, DtcGroundOverlays> result =
                new EnumMap<>(DtcVisualBiome.class);
        for (DtcVisualBiome biome : DtcVisualBiome.values()) {
            if (!biome.hasCustomTextures()) {
                continue;
            }
            DtcGroundOverlays overlays = DtcGroundOverlays.bake(atlas, biome);
            if (overlays != null) {
                result.put(biome, overlays);
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Loads the corner sprite of every four-digit corner code for biomes without overlays; a biome
     * gets either the full list or an empty one.
     */
    private static Map<DtcVisualBiome, List<TextureAtlasSprite>> bakeConnections(
            Function<Identifier, TextureAtlasSprite> atlas,
            Map<DtcVisualBiome, DtcGroundOverlays> overlaysByBiome
    ) {
        Map<DtcVisualBiome, List<TextureAtlasSprite>> result =
                new EnumMap<>(DtcVisualBiome.class);
        for (DtcVisualBiome biome : DtcVisualBiome.values()) {
            if (!biome.hasCustomTextures()) {
                continue;
            }
            // An overlay biome gets an empty list, so bakeStoneSides skips it; hasConnections
            // still accepts it through groundOverlays.
            if (overlaysByBiome.containsKey(biome)) {
                result.put(biome, List.of());
                continue;
            }
            // With 10 palette slots the base is 9, giving 9 * 9 * 9 * 9 = 6561 corner codes.
            int size = DtcGroundPalette.slots(biome).size() - 1;
            List<TextureAtlasSprite> sprites = new ArrayList<>(size * size * size * size);
            boolean ready = true;
            Identifier firstMissing = null;
            // The loop keeps loading after a gap so the list stays index-aligned, and only the
            // first missing id is kept for the warning.
            for (int code = 0; code < size * size * size * size; code++) {
                TextureAtlasSprite sprite = atlas.apply(
                        DtcGroundPalette.cornerSprite(biome, code));
                ready &= !isMissing(sprite);
                if (isMissing(sprite) && firstMissing == null) {
                    firstMissing = DtcGroundPalette.cornerSprite(biome, code);
                }
                sprites.add(sprite);
            }
            if (ready) {
                LogUtils.getLogger().info(
                        "DTC ground material family {}: {} corner sprites ready",
                        biome, size * size * size * size);
            } else {
                LogUtils.getLogger().warn(
                        "DTC ground material family {} disabled: missing {}",
                        biome, firstMissing);
            }
            // An incomplete set becomes an empty list, which turns off corner-coded tops and stone
            // sides for that biome.
            result.put(biome, ready ? List.copyOf(sprites) : List.of());
        }
        return Map.copyOf(result);
    }

    /**
     * Accepts surface codes from 1 up to the palette slot count minus one; with 10 slots, codes 1
     * to 9 pass and 0 or 10 fail, and the biome also needs overlays or a non-empty corner sprite
     * list.
     */
    boolean hasConnections(DtcVisualBiome biome, int code) {
        List<TextureAtlasSprite> sprites = connectedSurfaces.get(biome);
        return code > 0
                && code < DtcGroundPalette.slots(biome).size()
                && (groundOverlays.containsKey(biome)
                || sprites != null && !sprites.isEmpty());
    }

    /**
     * True only when nothing could ever be remapped: no ember, no debris and no replacement sprite
     * in any biome.
     */
    boolean isEmpty() {
        return emberPart == null
                && debrisParts.isEmpty()
                && replacements.values().stream().allMatch(Map::isEmpty);
    }

    boolean hasEmberPart() {
        return emberPart != null;
    }

    /**
     * Callers must check hasEmberPart first; the field is null when the ember texture was missing.
     */
    BlockStateModelPart emberPart() {
        if (emberPart == null) {
            throw new IllegalStateException("Ember texture is unavailable");
        }
        return emberPart;
    }

    boolean hasDebrisParts(DtcVisualBiome biome) {
        return debrisParts.containsKey(biome);
    }

    /**
     * Height 8 is the full-height detail, which for snow is the same list as debrisParts.
     */
    BlockStateModelPart debrisPart(DtcVisualBiome biome, int variant) {
        return debrisPart(biome, variant, 8);
    }

    /**
     * Variants are 1-based, so variant 1 returns the first baked part; a height outside 1 to 8 or
     * a variant outside 1 to the list size throws.
     */
    BlockStateModelPart debrisPart(DtcVisualBiome biome, int variant, int height) {
        if (height < 1 || height > 8) {
            throw new IllegalArgumentException("Invalid detail surface height");
        }
        // Snow reads its height list only when one was baked; otherwise every height falls back to
        // the single debris list.
        List<BlockStateModelPart> parts = biome == DtcVisualBiome.SNOW
                && !snowDetailHeights.isEmpty() ? snowDetailHeights.get(height - 1)
                : debrisParts.get(biome);
        if (parts == null || variant < 1 || variant > parts.size()) {
            throw new IllegalArgumentException(
                    "Debris variant is unavailable for " + biome + ": " + variant);
        }
        return parts.get(variant - 1);
    }

    /**
     * Convenience overloads supply defaults in turn: height 0 (no surface), corners -1L,
     * baseGround false and wholeModes 0.
     */
    BlockStateModelPartResult remapPart(BlockStateModelPart part, DtcVisualBiome biome) {
        return remapPart(part, biome, 0);
    }

    BlockStateModelPartResult remapPart(
            BlockStateModelPart part, DtcVisualBiome biome, int height) {
        return remapPart(part, biome, height, -1L);
    }

    BlockStateModelPartResult remapPart(
            BlockStateModelPart part,
            DtcVisualBiome biome,
            int height,
            long corners
    ) {
        return remapPart(part, biome, height, corners, false);
    }

    BlockStateModelPartResult remapPart(
            BlockStateModelPart part,
            DtcVisualBiome biome,
            int height,
            long corners,
            boolean baseGround
    ) {
        return remapPart(part, biome, height, corners, baseGround, 0);
    }

    /**
     * Resolves the surface, corner and side plans for the biome once, then applies them to every
     * quad list of the part. The original part is returned, marked unchanged, when no quad or
     * particle changes.
     */
    BlockStateModelPartResult remapPart(
            BlockStateModelPart part,
            DtcVisualBiome biome,
            int height,
            long corners,
            boolean baseGround,
            int wholeModes
    ) {
        // A biome without replacement sprites leaves the part untouched, even when it has a
        // surface code.
        Map<Identifier, TextureAtlasSprite> sprites = replacements.get(biome);
        if (sprites == null || sprites.isEmpty()) {
            return new BlockStateModelPartResult(part, false);
        }
        // Height doubles as the surface code; 0 or an out-of-range value gives EMPTY, so only
        // plain texture replacement applies.
        SurfaceTextures surface = surfaceTextures(biome, height);

        // Native biomes get 0 here, so no corner code can be valid for them.
        int paletteTopSlot = biome.hasCustomTextures()
                ? DtcGroundPalette.slots(biome).size() - 1 : 0;
        boolean hasCodedCorners = DtcCornerGround.valid(corners, paletteTopSlot, height)
                && hasConnections(biome, height);
        // With coded corners an overlay biome draws tops through its overlays and all other biomes
        // through the wholeTop sprite list.
        DtcGroundOverlays overlays = hasCodedCorners
                ? groundOverlays.get(biome) : null;
        List<TextureAtlasSprite> wholeTop = hasCodedCorners && overlays == null
                ? connectedSurfaces.get(biome) : List.of();
        // wholeFaceCode may return a negative value; then a uniform code is used instead.
        int wholeTopCode = !hasCodedCorners ? -1
                : DtcCornerGround.wholeFaceCode(corners, wholeModes, biome);
        // The fallback repeats one digit at all four corners; pine moss at height 3 gives digit 2
        // everywhere, since digits count from 0 while surface codes count from 1.
        if (wholeTopCode < 0 && hasCodedCorners) {
            int slot = height - 1;
            wholeTopCode = DtcGroundTransitionSource.cornerCode(
                    paletteTopSlot, slot, slot, slot, slot);
        }
        // Side families apply only when the part has at least one full top quad the surface can
        // retexture, so side faces of other shapes stay as plain replacements.
        Map<Identifier, Map<Identifier, SideFamily>> sides = hasCodedCorners
                && hasFullGroundTop(part, surface)
                ? stoneSides.getOrDefault(biome, Map.of()) : Map.of();
        // Base-ground side grids are the alternative for blocks without coded corners and need a
        // single matching top quad, otherwise baseSidePlan returns null.
        BaseSidePlan baseSidePlan = baseGround && !hasCodedCorners
                ? baseSidePlan(part, baseSides.getOrDefault(biome, Map.of()), sprites, surface)
                : null;

        @SuppressWarnings("unchecked")
        List<BakedQuad>[] culled = new List[CULL_DIRECTIONS.size()];
        boolean changed = false;
        for (int index = 0; index < CULL_DIRECTIONS.size(); index++) {
            Direction direction = CULL_DIRECTIONS.get(index);
            QuadListResult result = remapQuads(part.getQuads(direction), sprites,
                    surface, hasCodedCorners, overlays, wholeTop, corners, wholeTopCode,
                    sides, baseSidePlan);
            // Lists are stored by ordinal so RemappedPart.getQuads can index them directly.
            culled[direction.ordinal()] = result.quads();
            changed |= result.changed();
        }
        QuadListResult unculled = remapQuads(part.getQuads(null), sprites, surface,
                hasCodedCorners, overlays, wholeTop, corners, wholeTopCode, sides,
                baseSidePlan);
        changed |= unculled.changed();
        // Comparing by identity works because remapParticle returns the same object when no
        // replacement exists.
        Material.Baked particle = part.particleMaterial();
        Material.Baked remappedParticle = remapParticle(particle, sprites);
        changed |= remappedParticle != particle;
        // Returning the original part avoids a wrapper when nothing changed.
        if (!changed) {
            return new BlockStateModelPartResult(part, false);
        }
        return new BlockStateModelPartResult(
                new RemappedPart(part, culled, unculled.quads(), remappedParticle), true);
    }

    /**
     * Public particle lookup: a biome without replacements keeps the given material.
     */
    Material.Baked remapParticle(Material.Baked material, DtcVisualBiome biome) {
        Map<Identifier, TextureAtlasSprite> sprites = replacements.get(biome);
        return sprites == null ? material : remapParticle(material, sprites);
    }

    /**
     * Swaps the sprite by the name of the current one, keeping the forceTranslucent flag; no entry
     * returns the same material object.
     */
    private static Material.Baked remapParticle(
            Material.Baked material,
            Map<Identifier, TextureAtlasSprite> sprites
    ) {
        TextureAtlasSprite sprite = sprites.get(material.sprite().contents().name());
        return sprite == null
                ? material
                : new Material.Baked(sprite, material.forceTranslucent());
    }

    /**
     * Retextures one quad list. A quad may be kept, dropped or replaced by several quads. The
     * result copies the list only after the first quad that changes, so an untouched list is
     * returned as is.
     */
    private static QuadListResult remapQuads(
            List<BakedQuad> quads,
            Map<Identifier, TextureAtlasSprite> sprites,
            SurfaceTextures surface,
            boolean hasCodedCorners,
            @Nullable DtcGroundOverlays overlays,
            List<TextureAtlasSprite> wholeTop,
            long corners,
            int wholeTopCode,
            Map<Identifier, Map<Identifier, SideFamily>> stoneSides,
            @Nullable BaseSidePlan baseSidePlan
    ) {
        // Stays null until a quad needs changing; the quads before it are then copied over in one
        // step.
        ArrayList<BakedQuad> result = null;
        for (int index = 0; index < quads.size(); index++) {
            BakedQuad quad = quads.get(index);
            Identifier texture = quad.materialInfo().sprite().contents().name();
            // Any non-EMPTY surface has a side sprite, because every factory refuses a null side,
            // so the grass overlay is dropped whenever a surface is active or the biome replaces
            // the grass side.
            boolean overlay = texture.equals(GRASS_SIDE_OVERLAY)
                    && (sprites.containsKey(GRASS_SIDE) || surface.hasSide());
            // The surface recipe wins over the plain replacement; for pine height 1, an
            // east-facing dirt quad gets the pine grass side, while an east-facing stone quad gets
            // null here and falls back to the rock replacement.
            TextureAtlasSprite surfaceSprite = surface.target(texture, quad.direction());
            boolean whole = hasCodedCorners && surfaceSprite != null
                    && DtcCornerQuadGeometry.supportsWhole(quad);
            TextureAtlasSprite sprite = surfaceSprite != null ? surfaceSprite : sprites.get(texture);
            // Untouched quads are appended only once copying has started; before that the original
            // list already holds them.
            if (!overlay && sprite == null) {
                if (result != null) {
                    result.add(quad);
                }
                continue;
            }
            if (result == null) {
                result = new ArrayList<>(quads.size());
                result.addAll(quads.subList(0, index));
            }
            // Overlay quads are dropped, not copied.
            if (overlay) {
                continue;
            }
            BakedQuad.MaterialInfo material = quad.materialInfo();
            // The tint index is cleared so biome sprites are drawn without vanilla color tinting.
            MutableQuad mutable = new MutableQuad().setFrom(quad)
                    .setSpriteAndMoveUv(sprite, material.layer(), material.itemRenderType())
                    .setTintIndex(-1);
            // Whole quads take UVs from their position so corner sprites line up across the block
            // face.
            if (whole) {
                mutable.bakeUvsFromPosition();
            }
            BakedQuad remapped = mutable.toBakedQuad();
            // The first key is the original vanilla texture and the second the chosen replacement
            // sprite, matching how bakeStoneSides and bakeCapSides key their tables.
            Map<Identifier, SideFamily> surfaceSides = stoneSides.get(texture);
            SideFamily family = surfaceSides == null ? null
                    : surfaceSides.get(sprite.contents().name());
            List<BakedQuad> stoneSide = family == null ? null
                    : family.remap(remapped, corners, wholeTopCode);
            // The base-side grid is tried only on quads textured with the family's source side,
            // and only when no side family produced quads.
            if (stoneSide == null && baseSidePlan != null
                    && texture.equals(baseSidePlan.family().sourceSide())) {
                stoneSide = baseSidePlan.remap(remapped);
            }
            // Precedence: side family or base-side grid, then overlay top, then a corner sprite
            // from wholeTop, then the plain retextured quad.
            if (stoneSide != null) {
                result.addAll(stoneSide);
            } else if (whole && overlays != null) {
                result.addAll(overlays.top(remapped, quad, wholeTopCode));
            } else if (whole) {
                // Here wholeTop is the full corner list, since hasConnections required it to be
                // non-empty when the biome has no overlays.
                result.add(DtcCornerQuadGeometry.whole(
                        remapped, wholeTop.get(wholeTopCode), quad));
            } else {
                result.add(remapped);
            }
        }
        // The copied list is frozen so the part can share it.
        return result == null
                ? new QuadListResult(quads, false)
                : new QuadListResult(List.copyOf(result), true);
    }

    /**
     * True when the UP list or the unculled list holds a quad whose texture has an UP surface
     * target and whose geometry DtcCornerQuadGeometry.supported accepts.
     */
    private static boolean hasFullGroundTop(
            BlockStateModelPart part, SurfaceTextures surface) {
        return hasFullGroundTop(part.getQuads(Direction.UP), surface)
                || hasFullGroundTop(part.getQuads(null), surface);
    }

    /**
     * Finds the single upward-facing quad in the UP and unculled lists and returns its grid family
     * and rotation. Null is returned when there are none or several such quads, or when any check
     * fails.
     */
    private static @Nullable BaseSidePlan baseSidePlan(
            BlockStateModelPart part,
            Map<Identifier, BaseSides> families,
            Map<Identifier, TextureAtlasSprite> sprites,
            SurfaceTextures surface
    ) {
        if (families.isEmpty()) {
            return null;
        }
        BaseSidePlan plan = null;
        for (List<BakedQuad> quads : List.of(part.getQuads(Direction.UP), part.getQuads(null))) {
            for (BakedQuad quad : quads) {
                if (quad.direction() != Direction.UP) {
                    continue;
                }
                // A second upward quad makes the plan ambiguous, so the whole plan is dropped.
                if (plan != null) {
                    return null;
                }
                Identifier texture = quad.materialInfo().sprite().contents().name();
                BaseSides family = families.get(texture);
                TextureAtlasSprite replacement = sprites.get(texture);
                // The top texture must have a grid family and a biome replacement, and its UV
                // layout must give a rotation.
                if (family == null || replacement == null
                        || DtcBaseGroundSideSource.topRotation(quad) < 0) {
                    return null;
                }
                // When the surface would retexture the top with a different sprite, the grid would
                // not match the drawn top, so no plan is made.
                TextureAtlasSprite target = surface.target(texture, Direction.UP);
                if (target != null && target != replacement) {
                    return null;
                }
                BakedQuad.MaterialInfo material = quad.materialInfo();
                // The rotation is taken again after moving the UVs onto the replacement sprite,
                // since that is the quad that is actually drawn.
                BakedQuad translated = new MutableQuad().setFrom(quad)
                        .setSpriteAndMoveUv(
                                replacement, material.layer(), material.itemRenderType())
                        .setTintIndex(-1)
                        .toBakedQuad();
                int rotation = DtcBaseGroundSideSource.topRotation(translated);
                if (rotation < 0) {
                    return null;
                }
                plan = new BaseSidePlan(family, rotation);
            }
        }
        return plan;
    }

    /**
     * A family returns replacement quads for one side quad, or null to leave the quad to the next
     * rule in remapQuads.
     */
    private sealed interface SideFamily permits StoneSides, CapSides {
        @Nullable List<BakedQuad> remap(BakedQuad quad, long corners, int top);
    }

    /**
     * sourceSide is the vanilla side texture whose quads the grid replaces; sprites holds 16
     * entries in rotation-major order.
     */
    private record BaseSides(Identifier sourceSide, List<TextureAtlasSprite> sprites) {
    }

    private record BaseSidePlan(BaseSides family, int rotation) {
        private @Nullable List<BakedQuad> remap(BakedQuad quad) {
            // Only side quads with lower UV orientation 0 are replaced; others keep their plain
            // retexture.
            if (DtcStoneSideQuadGeometry.lowerUvOrientation(quad) != 0) {
                return null;
            }
            int face = switch (quad.direction()) {
                case NORTH -> 0;
                case EAST -> 1;
                case SOUTH -> 2;
                case WEST -> 3;
                default -> -1;
            };
            if (face < 0) {
                return null;
            }
            // For example rotation 2 on the EAST face reads sprite 2 * 4 + 1 = 9.
            return List.of(DtcStoneSideQuadGeometry.whole(quad,
                    family.sprites().get(rotation * 4 + face)));
        }
    }

    /**
     * Scans one quad list for a quad the surface retextures on UP and whose geometry supports the
     * corner top.
     */
    private static boolean hasFullGroundTop(
            List<BakedQuad> quads, SurfaceTextures surface) {
        for (BakedQuad quad : quads) {
            if (surface.target(quad.materialInfo().sprite().contents().name(), Direction.UP)
                    != null && DtcCornerQuadGeometry.supported(quad)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Redraws one exposed side face with a pre-rendered sprite chosen by the two top corners along
     * that edge; mirroredLowerSprites serves quads whose lower UV orientation is not 0.
     */
    private record StoneSides(
            int size,
            List<TextureAtlasSprite> stoneSprites,
            List<TextureAtlasSprite> mirroredLowerSprites,
            int targetMask)
            implements SideFamily {
        @Override
        public @Nullable List<BakedQuad> remap(BakedQuad quad, long corners, int top) {
            // A negative top code gives no whole-face code, so no side sprite can be chosen.
            if (top < 0) {
                return null;
            }
            // Bits 16 to 19 of corners hold the center surface code; the family applies only when
            // that code's bit is set in targetMask.
            if ((targetMask & 1 << (int) (corners >>> 16 & 0xFL)) == 0) {
                return null;
            }
            int orientation = DtcStoneSideQuadGeometry.lowerUvOrientation(quad);
            if (orientation < 0) {
                return null;
            }
            // Orientation 0 uses the normal sprites and any other non-negative orientation the
            // mirrored set, which may be empty for slots without mirrored sprites.
            List<TextureAtlasSprite> variants = orientation == 0
                    ? stoneSprites : mirroredLowerSprites;
            if (variants.isEmpty()) {
                return null;
            }
            int face;
            int shift;
            int startCorner;
            int endCorner;
            // Each face names the nibble of its neighbour (shifts 4, 12, 20, 28 around the center
            // at 16) and the two top corners along its edge, numbered 0 north-west, 1 north-east,
            // 2 south-west, 3 south-east.
            switch (quad.direction()) {
                case NORTH -> {
                    face = 0;
                    shift = 4;
                    startCorner = 0;
                    endCorner = 1;
                }
                case EAST -> {
                    face = 1;
                    shift = 20;
                    startCorner = 1;
                    endCorner = 3;
                }
                case SOUTH -> {
                    face = 2;
                    shift = 28;
                    startCorner = 2;
                    endCorner = 3;
                }
                case WEST -> {
                    face = 3;
                    shift = 12;
                    startCorner = 0;
                    endCorner = 2;
                }
                default -> {
                    return null;
                }
            }
            // A non-zero neighbour nibble leaves the face as it was; only faces whose neighbour
            // nibble is 0 get the side sprite.
            if ((corners >>> shift & 0xFL) != 0L) {
                return null;
            }
            // The two corner digits of the top code pick the sprite, so adjacent faces that share
            // a corner show the same value there.
            int from = wholeCorner(top, startCorner, size);
            int to = wholeCorner(top, endCorner, size);
            int code = DtcWholeGroundSideSource.code(size, face, from, to);
            return List.of(DtcStoneSideQuadGeometry.whole(quad, variants.get(code)));
        }
    }

    /**
     * Same selection rules as StoneSides, except that the replacement quads come from the biome's
     * ground overlays instead of a sprite list.
     */
    private record CapSides(
            int size, int targetMask, DtcGroundOverlays overlays)
            implements SideFamily {
        @Override
        public @Nullable List<BakedQuad> remap(BakedQuad quad, long corners, int top) {
            if (top < 0) {
                return null;
            }
            if ((targetMask & 1 << (int) (corners >>> 16 & 0xFL)) == 0) {
                return null;
            }
            // Overlays have no mirrored variant; only the orientation being valid is checked.
            if (DtcStoneSideQuadGeometry.lowerUvOrientation(quad) < 0) {
                return null;
            }
            int face;
            int shift;
            int startCorner;
            int endCorner;
            switch (quad.direction()) {
                case NORTH -> {
                    face = 0;
                    shift = 4;
                    startCorner = 0;
                    endCorner = 1;
                }
                case EAST -> {
                    face = 1;
                    shift = 20;
                    startCorner = 1;
                    endCorner = 3;
                }
                case SOUTH -> {
                    face = 2;
                    shift = 28;
                    startCorner = 2;
                    endCorner = 3;
                }
                case WEST -> {
                    face = 3;
                    shift = 12;
                    startCorner = 0;
                    endCorner = 2;
                }
                default -> {
                    return null;
                }
            }
            // Only faces whose neighbour nibble is 0 are redrawn.
            if ((corners >>> shift & 0xFL) != 0L) {
                return null;
            }
            int from = wholeCorner(top, startCorner, size);
            int to = wholeCorner(top, endCorner, size);
            // The overlay set may itself return null, which leaves the quad to the next rule.
            return overlays.side(quad, face, from, to);
        }
    }

    /**
     * Reads one base-size digit of a four-digit top code, corner 0 being the most significant
     * digit. With size 9 and top 922 (digits 1, 2, 3, 4), corner 0 divides three times to 1 and
     * returns 1; corner 2 divides once to 102 and returns 102 % 9 = 3.
     */
    private static int wholeCorner(int top, int sourceCorner, int size) {
        int code = top;
        for (int order = 3; order > sourceCorner; order--) {
            code /= size;
        }
        return code % size;
    }

    /**
     * Insertion order is not kept by Map.copyOf; bake treats every entry on its own, so order does
     * not matter.
     */
    private static Map<Identifier, String> sourceSlots() {
        Map<Identifier, String> result = new LinkedHashMap<>();
        result.put(vanilla("dirt"), "soil");
        result.put(vanilla("coarse_dirt"), "coarse_soil");
        result.put(vanilla("podzol_top"), "litter");
        result.put(vanilla("podzol_side"), "litter_side");
        result.put(vanilla("gravel"), "gravel");
        result.put(vanilla("stone"), "rock");
        result.put(vanilla("cobblestone"), "rock");
        result.put(vanilla("mossy_cobblestone"), "boulder");
        result.put(vanilla("tuff"), "rock");
        result.put(vanilla("basalt_side"), "dark_rock");
        result.put(vanilla("basalt_top"), "dark_rock");
        result.put(vanilla("blackstone"), "dark_rock");
        result.put(vanilla("blackstone_top"), "dark_rock");
        result.put(vanilla("deepslate"), "dark_rock");
        result.put(vanilla("deepslate_top"), "dark_rock");
        result.put(vanilla("sand"), "sand");
        result.put(vanilla("red_sand"), "red_sand");
        result.put(vanilla("sandstone"), "sandstone");
        result.put(vanilla("sandstone_top"), "sandstone");
        result.put(vanilla("sandstone_bottom"), "sandstone");
        result.put(vanilla("red_sandstone"), "sandstone");
        result.put(vanilla("red_sandstone_top"), "sandstone");
        result.put(vanilla("red_sandstone_bottom"), "sandstone");
        result.put(vanilla("terracotta"), "clay");
        result.put(vanilla("gray_terracotta"), "clay");
        result.put(vanilla("brown_terracotta"), "clay");
        result.put(vanilla("orange_terracotta"), "clay");
        result.put(vanilla("snow"), "snow");
        result.put(vanilla("moss_block"), "moss");
        result.put(vanilla("spruce_log"), "bark");
        result.put(vanilla("spruce_log_top"), "rings");
        result.put(vanilla("oak_log"), "bark");
        result.put(vanilla("oak_log_top"), "rings");
        result.put(vanilla("spruce_log_top_thick"), "rings_thick");
        result.put(vanilla("oak_log_top_thick"), "rings_thick");
        result.put(vanilla("grass_block_top"), "grass_top");
        result.put(vanilla("grass_block_side"), "grass_side");
        return Map.copyOf(result);
    }

    /**
     * Picks the biome's surface list and returns the entry for the code; a code of 0, a negative
     * code or one at or past the list size gives EMPTY, so pine code 10 falls back to plain
     * replacement.
     */
    private SurfaceTextures surfaceTextures(DtcVisualBiome biome, int height) {
        List<SurfaceTextures> sprites = switch (biome) {
            case PINE_FOREST -> pineSurfaces;
            case BURNT_FOREST -> burntSurfaces;
            case RADIOACTIVE_WASTELAND -> wastelandSurfaces;
            case DESERT -> desertSurfaces;
            case SNOW -> snowSurfaces;
            default -> List.of();
        };
        return height > 0 && height < sprites.size()
                ? sprites.get(height)
                : SurfaceTextures.EMPTY;
    }

    /**
     * Builds "minecraft:block/<path>", the form the vanilla texture names of quads take.
     */
    private static Identifier vanilla(String path) {
        return Identifier.withDefaultNamespace("block/" + path);
    }

    /**
     * A sprite counts as missing when its name is the atlas's missing-texture location.
     */
    private static boolean isMissing(TextureAtlasSprite sprite) {
        return sprite.contents().name().equals(MissingTextureAtlasSprite.getLocation());
    }

    /**
     * changed is false when part is the input part returned unchanged.
     */
    record BlockStateModelPartResult(BlockStateModelPart part, boolean changed) {
    }

    private record QuadListResult(List<BakedQuad> quads, boolean changed) {
    }

    /**
     * A surface recipe: the top and side sprites to use and a recipe number that target uses to
     * decide which vanilla textures and faces they cover.
     */
    private record SurfaceTextures(
            @Nullable TextureAtlasSprite top,
            @Nullable TextureAtlasSprite side,
            int recipe
    ) {
        /**
         * Recipe 0 belongs only to EMPTY, which target never matches.
         */
        private static final int PINE_RECIPE = 1;
        private static final int BURNT_RECIPE = 2;
        private static final int WASTE_RECIPE = 3;
        private static final int DESERT_RECIPE = 4;
        private static final int SNOW_RECIPE = 5;
        private static final SurfaceTextures EMPTY =
                new SurfaceTextures(null, null, 0);

        /**
         * Each factory returns EMPTY when a needed sprite is null, so a missing texture disables
         * that surface code instead of drawing a partial surface.
         */
        private static SurfaceTextures pine(
                @Nullable TextureAtlasSprite top,
                @Nullable TextureAtlasSprite side
        ) {
            return top == null || side == null
                    ? EMPTY
                    : new SurfaceTextures(top, side, PINE_RECIPE);
        }

        /**
         * Every non-EMPTY surface returns true, since every factory requires a side sprite.
         */
        private boolean hasSide() {
            return side != null;
        }

        private static SurfaceTextures burnt(
                @Nullable TextureAtlasSprite top,
                @Nullable TextureAtlasSprite side
        ) {
            return top == null || side == null
                    ? EMPTY
                    : new SurfaceTextures(top, side, BURNT_RECIPE);
        }

        /**
         * Desert surfaces use the same sprite on top and sides.
         */
        private static SurfaceTextures desert(@Nullable TextureAtlasSprite sprite) {
            return sprite == null
                    ? EMPTY
                    : new SurfaceTextures(sprite, sprite, DESERT_RECIPE);
        }

        private static SurfaceTextures desertGrass(
                @Nullable TextureAtlasSprite top,
                @Nullable TextureAtlasSprite side
        ) {
            return top == null || side == null
                    ? EMPTY
                    : new SurfaceTextures(top, side, DESERT_RECIPE);
        }

        private static SurfaceTextures waste(
                @Nullable TextureAtlasSprite top,
                @Nullable TextureAtlasSprite side
        ) {
            return top == null || side == null
                    ? EMPTY
                    : new SurfaceTextures(top, side, WASTE_RECIPE);
        }

        private static SurfaceTextures snow(
                @Nullable TextureAtlasSprite top,
                @Nullable TextureAtlasSprite side
        ) {
            return top == null || side == null
                    ? EMPTY
                    : new SurfaceTextures(top, side, SNOW_RECIPE);
        }

        /**
         * Returns the sprite that replaces a vanilla texture on one face for this recipe, or null
         * to leave the quad to the biome's plain replacement. DOWN faces never take a surface
         * sprite.
         */
        private @Nullable TextureAtlasSprite target(Identifier texture, Direction face) {
            if (face == Direction.DOWN) {
                return null;
            }
            // Snow covers its listed textures on the top face only; their side faces keep the
            // plain replacement.
            if (recipe == SNOW_RECIPE && (texture.equals(SURFACE_SOURCE_SNOW)
                    || texture.equals(SURFACE_SOURCE_SAND)
                    || texture.equals(SURFACE_SOURCE_DIRT)
                    || texture.equals(SURFACE_SOURCE_COARSE_DIRT)
                    || texture.equals(SURFACE_SOURCE_GRAVEL)
                    || texture.equals(SURFACE_SOURCE_STONE)
                    || texture.equals(SURFACE_SOURCE_TUFF)
                    || texture.equals(SURFACE_SOURCE_MOSS_BLOCK)
                    || texture.equals(PODZOL_TOP)
                    || texture.equals(PODZOL_SIDE)
                    || texture.equals(GRASS_TOP)
                    || texture.equals(GRASS_SIDE))) {
                return face == Direction.UP ? top : null;
            }
            // Desert covers its textures on every face but the bottom, so a north-facing
            // terracotta quad also gets the surface side sprite.
            if (recipe == DESERT_RECIPE && (texture.equals(SURFACE_SOURCE_SAND)
                    || texture.equals(SURFACE_SOURCE_RED_SAND)
                    || texture.equals(SURFACE_SOURCE_GRAVEL)
                    || texture.equals(SURFACE_SOURCE_COARSE_DIRT)
                    || texture.equals(SURFACE_SOURCE_TERRACOTTA)
                    || texture.equals(SURFACE_SOURCE_ORANGE_TERRACOTTA)
                    || texture.equals(SURFACE_SOURCE_SNOW)
                    || texture.equals(GRASS_TOP)
                    || texture.equals(GRASS_SIDE))) {
                return face == Direction.UP ? top : side;
            }
            // Pine stone and tuff take only the top sprite; their sides keep the rock replacement.
            if (recipe == PINE_RECIPE && (texture.equals(SURFACE_SOURCE_STONE)
                    || texture.equals(SURFACE_SOURCE_TUFF))) {
                return face == Direction.UP ? top : null;
            }
            if (recipe == PINE_RECIPE && (texture.equals(GRASS_TOP)
                    || texture.equals(PODZOL_TOP)
                    || texture.equals(GRASS_SIDE)
                    || texture.equals(PODZOL_SIDE)
                    || texture.equals(SURFACE_SOURCE_MOSS_BLOCK)
                    || texture.equals(SURFACE_SOURCE_DIRT)
                    || texture.equals(SURFACE_SOURCE_GRAVEL)
                    || texture.equals(SURFACE_SOURCE_COARSE_DIRT)
                    || texture.equals(SURFACE_SOURCE_SAND)
                    || texture.equals(SURFACE_SOURCE_SNOW))) {
                return face == Direction.UP ? top : side;
            }
            // Burnt grass takes only the top sprite; its side faces fall through to the plain
            // replacement.
            if (recipe == BURNT_RECIPE && (texture.equals(GRASS_TOP)
                    || texture.equals(GRASS_SIDE))) {
                return face == Direction.UP ? top : null;
            }
            // The last clause adds grass top and side only for the wasteland recipe, since &&
            // binds tighter than ||.
            if ((recipe == BURNT_RECIPE || recipe == WASTE_RECIPE)
                    && (texture.equals(SURFACE_SOURCE_COARSE_DIRT)
                    || texture.equals(SURFACE_SOURCE_GRAVEL)
                    || texture.equals(SURFACE_SOURCE_DIRT)
                    || texture.equals(PODZOL_TOP)
                    || texture.equals(PODZOL_SIDE)
                    || texture.equals(SURFACE_SOURCE_SAND)
                    || texture.equals(SURFACE_SOURCE_SNOW)
                    || recipe == WASTE_RECIPE
                    && (texture.equals(GRASS_TOP) || texture.equals(GRASS_SIDE)))) {
                return face == Direction.UP ? top : side;
            }
            // Rock, dark rock and clay textures take the surface top only on the UP face, with a
            // per-recipe list of extra textures.
            if ((recipe == BURNT_RECIPE || recipe == WASTE_RECIPE)
                    && face == Direction.UP && (texture.equals(SURFACE_SOURCE_STONE)
                    || texture.equals(SURFACE_SOURCE_TUFF)
                    || texture.equals(SURFACE_SOURCE_BLACKSTONE_TOP)
                    || texture.equals(SURFACE_SOURCE_DEEPSLATE_TOP)
                    || recipe == BURNT_RECIPE
                    && (texture.equals(SURFACE_SOURCE_BASALT_TOP)
                    || texture.equals(SURFACE_SOURCE_GRAY_TERRACOTTA)
                    || texture.equals(SURFACE_SOURCE_BROWN_TERRACOTTA))
                    || recipe == WASTE_RECIPE
                    && (texture.equals(SURFACE_SOURCE_TERRACOTTA)
                    || texture.equals(SURFACE_SOURCE_GRAY_TERRACOTTA)
                    || texture.equals(SURFACE_SOURCE_BROWN_TERRACOTTA)
                    || texture.equals(SURFACE_SOURCE_ORANGE_TERRACOTTA)
                    || texture.equals(SURFACE_SOURCE_RED_SAND)))) {
                return top;
            }
            return null;
        }
    }

    /**
     * A single emissive, unshaded and untinted quad over the top face of the block, drawn with the
     * ember sprite in the cutout layer.
     */
    private static final class EmberPart implements BlockStateModelPart {
        private final BakedQuad quad;
        private final List<BakedQuad> upQuads;
        private final Material.Baked particle;

        private EmberPart(TextureAtlasSprite sprite) {
            particle = new Material.Baked(sprite, false);
            // The quad covers the full top face with UVs taken from its position, light emission
            // 15 and ambient occlusion off.
            quad = new MutableQuad()
                    .setCubeFaceFromSpriteCoords(Direction.UP, 0.0F, 0.0F, 1.0F, 1.0F, -0.001F)
                    .setSprite(sprite, ChunkSectionLayer.CUTOUT, Sheets.cutoutBlockItemSheet())
                    .bakeUvsFromPosition()
                    .setTintIndex(-1)
                    .setShade(false)
                    .setLightEmission(15)
                    .setAmbientOcclusion(false)
                    .toBakedQuad();
            upQuads = List.of(quad);
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable Direction direction) {
            // The quad is listed only for UP, so it is hidden whenever the UP face is culled, and
            // the unculled list stays empty.
            return direction == Direction.UP ? upQuads : NO_QUADS;
        }

        @Override
        public boolean useAmbientOcclusion() {
            return false;
        }

        @Override
        public TriState ambientOcclusion() {
            return TriState.FALSE;
        }

        @Override
        public Material.Baked particleMaterial() {
            return particle;
        }

        @Override
        public int materialFlags() {
            return quad.materialInfo().flags();
        }
    }

    /**
     * Wraps a part with retextured quad lists and particle material while taking ambient occlusion
     * and material flags from the wrapped part.
     */
    private static final class RemappedPart implements BlockStateModelPart {
        private final BlockStateModelPart delegate;
        private final List<BakedQuad>[] culled;
        private final List<BakedQuad> unculled;
        private final Material.Baked particle;

        private RemappedPart(
                BlockStateModelPart delegate,
                List<BakedQuad>[] culled,
                List<BakedQuad> unculled,
                Material.Baked particle
        ) {
            this.delegate = delegate;
            // The array is cloned so that writes to the caller's array after construction cannot
            // change which list a direction returns.
            this.culled = culled.clone();
            this.unculled = unculled;
            this.particle = particle;
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable Direction direction) {
            // Culled lists are indexed by direction ordinal, matching how remapPart filled the
            // array.
            return direction == null ? unculled : culled[direction.ordinal()];
        }

        @Override
        public boolean useAmbientOcclusion() {
            return delegate.useAmbientOcclusion();
        }

        @Override
        public TriState ambientOcclusion() {
            return delegate.ambientOcclusion();
        }

        @Override
        public Material.Baked particleMaterial() {
            return particle;
        }

        @Override
        public int materialFlags() {
            return delegate.materialFlags();
        }
    }
}
