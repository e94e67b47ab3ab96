/*
 * Builds, for a palette of two to nine distinct ground material textures, one 32x32 sprite for
 * every combination of materials at a tile's four corners, so n materials give n^4 sprites. run
 * checks each material resource and then registers one lazy TileLoader per corner tuple. All
 * loaders of a family share one FamilyImages and one rejection flag, so one failing tile drops the
 * family's later tiles. Each tile copies pixels from its four corner textures, using a noisy
 * per-material score to pick a pixel's source: by dominant-corner ownership with a half-tile
 * offset, or, in whole-face mode, by a per-pixel hash draw that WholeKernel can precompute.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.dtc.biomes.client.DtcBiomesClientConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.ARGB;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Positions in materials are the indices used in corner tuples and corner codes, output is the
 * base id that every sprite id extends, and wholeFace switches from the quadrant-owner mode to the
 * threshold-draw mode and makes run consult the client config.
 */
public record DtcGroundTransitionSource(List<Identifier> materials,
                                        Identifier output,
                                        boolean wholeFace) implements SpriteSource {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * These bounds of 2 and 9 are shared by the codec, the constructor, tileCount and cornerCode,
     * so changing them changes every check at once.
     */
    private static final int MIN_MATERIALS = 2;
    private static final int MAX_MATERIALS = 9;
    /**
     * The three weights below sum to 1.0 and each noise term lies in -1..1, so materialFactor
     * stays within 1 - 0.85 = 0.15 and 1.85; every score is therefore nonnegative, and it is
     * positive wherever the material has corner weight.
     */
    private static final float MATERIAL_VARIATION = 0.85F;
    private static final float COARSE_WEIGHT = 0.40F;
    private static final float DETAIL_WEIGHT = 0.10F;
    private static final float GRAIN_WEIGHT = 0.50F;
    /**
     * Must stay a power of two, because source coordinates wrap with & (IMAGE_SIZE - 1); every
     * material image must also be exactly this size.
     */
    final static int IMAGE_SIZE = 32;
    public static final Identifier TYPE_ID = Identifier.fromNamespaceAndPath("b7_biomes", "ground_transitions");
    /**
     * listOf enforces the 2..9 length while decoding and validate rejects duplicate ids, so bad
     * data yields a DataResult error instead of a constructor exception.
     */
    private static final Codec<List<Identifier>> MATERIALS_CODEC = Identifier.CODEC.listOf(MIN_MATERIALS, MAX_MATERIALS)
            .validate(DtcGroundTransitionSource::validateMaterials);
    /**
     * whole_face may be omitted and then decodes as false; decoding calls the canonical
     * constructor, so its checks run as well.
     */
    public static final MapCodec<DtcGroundTransitionSource> MAP_CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    MATERIALS_CODEC.fieldOf("materials").forGetter(DtcGroundTransitionSource::materials),
                    Identifier.CODEC.fieldOf("output").forGetter(DtcGroundTransitionSource::output),
                    Codec.BOOL.optionalFieldOf("whole_face", false).forGetter(DtcGroundTransitionSource::wholeFace)
            ).apply(instance, DtcGroundTransitionSource::new)
    );

    /**
     * Defaults to the quadrant-owner mode, with wholeFace false.
     */
    public DtcGroundTransitionSource(final List<Identifier> materials, final Identifier output) {
        this(materials, output, false);
    }

    /**
     * Stores an immutable copy of the palette; List.copyOf also throws NullPointerException on
     * null elements. Lists such as [a, b, a] or a single entry throw IllegalArgumentException.
     */
    public DtcGroundTransitionSource(final List<Identifier> materials, final Identifier output, final boolean wholeFace) {
        final var normalizedMaterials = List.copyOf(Objects.requireNonNull(materials, "materials"));
        this.output = Objects.requireNonNull(output, "output");
        if (normalizedMaterials.size() < MIN_MATERIALS || normalizedMaterials.size() > MAX_MATERIALS) {
            throw new IllegalArgumentException("DTC ground-transition materials must contain 2..9 entries");
        }
        // A HashSet smaller than the list means at least one id appears twice.
        if (new HashSet<>(normalizedMaterials).size() != normalizedMaterials.size()) {
            throw new IllegalArgumentException("DTC ground-transition material IDs must be unique");
        }
        this.materials = normalizedMaterials;
        this.wholeFace = wholeFace;
    }

    /**
     * Registers nothing at all when the family is skipped or any material fails a check, so a
     * family is either fully registered or absent. Each registered loader does its work later,
     * when the atlas asks for its sprite.
     */
    @Override
    public void run(final ResourceManager resourceManager, final SpriteSource.Output output) {
        // A whole-face family registers no sprites when the config call returns false; the default
        // mode does not consult the config.
        if (wholeFace && !DtcBiomesClientConfig.stitchGroundFamily(true)) {
            return;
        }
        // These two lists are parallel and follow the palette order, so index i in each refers to
        // material i.
        final var loadedMaterials = new ArrayList<Identifier>(materials.size());
        final var loadedResources = new ArrayList<Resource>(materials.size());
        for (final var material : materials) {
            final var texture = DtcGroundMaterialImages.textureFile(material);
            final var resource = resourceManager.getResource(texture);
            // One missing texture ends run before any output.add call, leaving the whole family
            // unregistered.
            if (resource.isEmpty()) {
                LOGGER.warn("Skipping DTC corner-transition family {}: missing material {}", this.output, texture);
                return;
            }
            // Animated textures, and textures whose metadata cannot be read, also end the family
            // here, since each tile is built as one 32x32 frame.
            if (hasAnimationMetadata(resource.get(), texture)) {
                LOGGER.warn("Skipping DTC corner-transition family {}: animated material {} is unsupported", this.output, texture);
                return;
            }
            loadedMaterials.add(material);
            loadedResources.add(resource.get());
        }

        final var materialCount = materials.size();
        // Each material is referenced by four corners across materialCount^3 tiles.
        final var uses = Math.multiplyExact(4, Math.multiplyExact(materialCount, materialCount * materialCount));
        final FamilyImages images = new FamilyImages(loadedMaterials, loadedResources, uses, wholeFace);
        // Shared by all loaders of this family; once any of them sets it, the loaders that run
        // after it return no sprite.
        final var rejected = new AtomicBoolean();
        // North-west is the outermost loop and south-east the innermost, so codes are registered
        // in ascending order from 0 to n^4 - 1.
        for (var northWest = 0; northWest < materialCount; northWest++) {
            for (var northEast = 0; northEast < materialCount; northEast++) {
                for (var southWest = 0; southWest < materialCount; southWest++) {
                    for (var southEast = 0; southEast < materialCount; southEast++) {
                        final var code = cornerCode(materialCount, northWest, northEast, southWest, southEast);
                        final var tile = spriteId(this.output, code);
                        // The loader only captures its corner tuple here; no image is read or
                        // generated until the atlas calls it.
                        output.add(tile, new TileLoader(tile, northWest, northEast, southWest, southEast, wholeFace, images, rejected));
                    }
                }
            }
        }
    }

    @Override
    public MapCodec<DtcGroundTransitionSource> codec() {
        return MAP_CODEC;
    }

    /**
     * Throws for counts outside 2..9 and otherwise returns n^4; for example, 9 materials give 6561
     * tiles.
     */
    static int tileCount(final int materialCount) {
        if (materialCount < MIN_MATERIALS || materialCount > MAX_MATERIALS) {
            throw new IllegalArgumentException("Material count outside 2..9: " + materialCount);
        }
        return Math.multiplyExact(Math.multiplyExact(materialCount, materialCount), Math.multiplyExact(materialCount, materialCount));
    }

    /**
     * Reads the tuple as a base-n number with north-west as the most significant digit, so every
     * tuple gets a distinct code in 0..n^4 - 1. For n = 3, (1, 0, 2, 1) gives ((1*3 + 0)*3 + 2)*3
     * + 1 = 34.
     */
    static int cornerCode(final int materialCount,
                          final int northWest,
                          final int northEast,
                          final int southWest,
                          final int southEast) {
        // Rejects a palette size outside 2..9 as well as any corner index outside 0..n-1, so
        // callers use this both to validate and to encode.
        if (materialCount < MIN_MATERIALS || materialCount > MAX_MATERIALS
                || northWest < 0 || northWest >= materialCount
                || northEast < 0 || northEast >= materialCount
                || southWest < 0 || southWest >= materialCount
                || southEast < 0 || southEast >= materialCount) {
            throw new IllegalArgumentException("Invalid four-corner material tuple");
        }
        return ((northWest * materialCount + northEast) * materialCount + southWest)
                * materialCount + southEast;
    }

    /**
     * Appends "/corner_" and the code to the output id; code 34 on a base path p gives
     * p/corner_34.
     */
    static Identifier spriteId(final Identifier output, final int cornerCode) {
        if (cornerCode < 0) {
            throw new IllegalArgumentException("Negative corner code: " + cornerCode);
        }
        return output.withSuffix("/corner_" + cornerCode);
    }

    /**
     * Default-mode generation from a palette indexed by material; the returned image is new and
     * left open for the caller.
     */
    static NativeImage generate(final List<NativeImage> images,
                                final int northWest,
                                final int northEast,
                                final int southWest,
                                final int southEast) {
        return generate(images, northWest, northEast, southWest, southEast, false);
    }

    /**
     * Whole-face generation without a kernel, so the noise for each pixel is computed on the spot
     * rather than read from tables.
     */
    static NativeImage generateWhole(final List<NativeImage> images,
                                     final int northWest,
                                     final int northEast,
                                     final int southWest,
                                     final int southEast) {
        return generate(images, northWest, northEast, southWest, southEast, true);
    }

    /**
     * cornerCode checks the palette size and the four indices against the copied list. Every
     * palette image is validated, including those no corner uses.
     */
    private static NativeImage generate(final List<NativeImage> images,
                                        final int northWest,
                                        final int northEast,
                                        final int southWest,
                                        final int southEast,
                                        final boolean wholeFace) {
        final var normalized = List.copyOf(images);
        cornerCode(normalized.size(), northWest, northEast, southWest, southEast);
        for (var index = 0; index < normalized.size(); index++) {
            validateInput(normalized.get(index), "material " + index);
        }
        return generateValidated(normalized.get(northWest), normalized.get(northEast),
                normalized.get(southWest), normalized.get(southEast),
                northWest, northEast, southWest, southEast, wholeFace);
    }

    private static NativeImage generateValidated(final NativeImage northWest,
                                                 final NativeImage northEast,
                                                 final NativeImage southWest,
                                                 final NativeImage southEast,
                                                 final int cornerNorthWest,
                                                 final int cornerNorthEast,
                                                 final int cornerSouthWest,
                                                 final int cornerSouthEast,
                                                 final boolean wholeFace) {
        return generateValidated(northWest, northEast, southWest, southEast,
                cornerNorthWest, cornerNorthEast, cornerSouthWest, cornerSouthEast, wholeFace, null);
    }

    /**
     * Assumes its inputs are already validated: four 32x32 RGBA images, indices within the palette
     * and, when present, a kernel built for at least those indices.
     */
    private static NativeImage generateValidated(final NativeImage northWest,
                                                 final NativeImage northEast,
                                                 final NativeImage southWest,
                                                 final NativeImage southEast,
                                                 final int cornerNorthWest,
                                                 final int cornerNorthEast,
                                                 final int cornerSouthWest,
                                                 final int cornerSouthEast,
                                                 final boolean wholeFace,
                                                 @Nullable final WholeKernel wholeKernel) {
        // The completed flag makes the finally block close this image on any exception, while a
        // returned image stays open.
        final var output = new NativeImage(NativeImage.Format.RGBA, IMAGE_SIZE, IMAGE_SIZE, false);
        var completed = false;
        try {
            // In default mode, output (0, 0) reads source (16, 16), and output (20, 5) reads
            // source (4, 21) after wrapping; whole-face mode reads the same coordinates it writes.
            final var sourceShift = wholeFace ? 0 : IMAGE_SIZE / 2;
            for (var y = 0; y < IMAGE_SIZE; y++) {
                final var sourceY = (y + sourceShift) & (IMAGE_SIZE - 1);
                for (var x = 0; x < IMAGE_SIZE; x++) {
                    final var sourceX = (x + sourceShift) & (IMAGE_SIZE - 1);
                    final int source;
                    if (wholeFace) {
                        // Both paths apply the same formulas; the kernel reads its precomputed
                        // tables at index y * 32 + x.
                        final var material = wholeKernel == null
                                ? selectWholeMaterialUnchecked(cornerNorthWest, cornerNorthEast,
                                cornerSouthWest, cornerSouthEast, x, y)
                                : wholeKernel.selectUnchecked(cornerNorthWest, cornerNorthEast,
                                cornerSouthWest, cornerSouthEast, y * IMAGE_SIZE + x);
                        // Maps the chosen material back to the first corner slot that holds it, in
                        // the order north-west, north-east, south-west. The result is always one
                        // of the four corner values, so the fallback to 3 lands on south-east.
                        source = material == cornerNorthWest ? 0
                                : material == cornerNorthEast ? 1
                                : material == cornerSouthWest ? 2 : 3;
                    } else {
                        source = selectOwnerUnchecked(cornerNorthWest, cornerNorthEast,
                                cornerSouthWest, cornerSouthEast, x, y);
                    }
                    final NativeImage sourceImage = switch (source) {
                        case 0 -> northWest;
                        case 1 -> northEast;
                        case 2 -> southWest;
                        case 3 -> southEast;
                        default -> throw new IllegalStateException("Invalid corner owner: " + source);
                    };
                    // Each output pixel is copied unchanged from exactly one source pixel; no
                    // colors are blended.
                    output.setPixel(x, y, sourceImage.getPixel(sourceX, sourceY));
                }
            }
            completed = true;
            return output;
        } finally {
            if (!completed) {
                output.close();
            }
        }
    }

    /**
     * Owner slots are 0 north-west, 1 north-east, 2 south-west and 3 south-east, so bit 1 marks
     * the east column.
     */
    static boolean selectEast(final int materialCount,
                              final int northWest,
                              final int northEast,
                              final int southWest,
                              final int southEast,
                              final int x,
                              final int y) {
        return (selectOwner(materialCount, northWest, northEast, southWest, southEast, x, y) & 1) != 0;
    }

    /**
     * Bit 2 marks the south row, set for owners 2 and 3.
     */
    static boolean selectSouth(final int materialCount,
                               final int northWest,
                               final int northEast,
                               final int southWest,
                               final int southEast,
                               final int x,
                               final int y) {
        return (selectOwner(materialCount, northWest, northEast, southWest, southEast, x, y) & 2) != 0;
    }

    /**
     * Checked form of the default-mode choice that returns a corner slot in 0..3, not a material
     * index.
     */
    static int selectOwner(final int materialCount,
                           final int northWest,
                           final int northEast,
                           final int southWest,
                           final int southEast,
                           final int x,
                           final int y) {
        cornerCode(materialCount, northWest, northEast, southWest, southEast);
        validatePixel(x, y);
        return selectOwnerUnchecked(northWest, northEast, southWest, southEast, x, y);
    }

    /**
     * Checked form of the whole-face choice that returns a material index, not a corner slot.
     */
    static int wholeMaterialAt(final int materialCount,
                               final int northWest,
                               final int northEast,
                               final int southWest,
                               final int southEast,
                               final int x,
                               final int y) {
        cornerCode(materialCount, northWest, northEast, southWest, southEast);
        validatePixel(x, y);
        return selectWholeMaterialUnchecked(northWest, northEast, southWest, southEast, x, y);
    }

    /**
     * Sorts the four corner materials, gives each distinct material a field equal to its score,
     * and then walks those fields cumulatively with a per-pixel threshold. This acts as a weighted
     * draw that repeats exactly for the same pixel and corners.
     */
    private static int selectWholeMaterialUnchecked(final int cornerNorthWest,
                                                    final int cornerNorthEast,
                                                    final int cornerSouthWest,
                                                    final int cornerSouthEast,
                                                    final int x,
                                                    final int y) {
        var cutoff0 = cornerNorthWest;
        var cutoff1 = cornerNorthEast;
        var cutoff2 = cornerSouthWest;
        var cutoff3 = cornerSouthEast;
        // Five compare-swaps on the pairs (0,1), (2,3), (0,2), (1,3) and (1,2) sort the four
        // values in ascending order. For example, 2, 0, 2, 1 becomes 0, 1, 2, 2.
        if (cutoff0 > cutoff1) {
            final var temporary = cutoff0;
            cutoff0 = cutoff1;
            cutoff1 = temporary;
        }
        if (cutoff2 > cutoff3) {
            final var temporary = cutoff2;
            cutoff2 = cutoff3;
            cutoff3 = temporary;
        }
        if (cutoff0 > cutoff2) {
            final var temporary = cutoff0;
            cutoff0 = cutoff2;
            cutoff2 = temporary;
        }
        if (cutoff1 > cutoff3) {
            final var temporary = cutoff1;
            cutoff1 = cutoff3;
            cutoff3 = temporary;
        }
        if (cutoff1 > cutoff2) {
            final var temporary = cutoff1;
            cutoff1 = cutoff2;
            cutoff2 = temporary;
        }

        // The four bilinear weights sum to 1, give north-west 1 at (0, 0) and south-east 1 at (31,
        // 31), and change smoothly in between.
        final var tx = smoothStep(x / (float) (IMAGE_SIZE - 1));
        final var ty = smoothStep(y / (float) (IMAGE_SIZE - 1));
        final var northWest = (1.0F - tx) * (1.0F - ty);
        final var northEast = tx * (1.0F - ty);
        final var southWest = (1.0F - tx) * ty;
        final var southEast = tx * ty;
        // A cutoff equal to its predecessor gets a field of 0, so a material held by two corners
        // is counted once, with both corner weights inside its single score.
        final var field0 = materialScore(cutoff0, cornerNorthWest, cornerNorthEast, cornerSouthWest, cornerSouthEast, northWest, northEast, southWest, southEast, x, y);
        final var field1 = cutoff1 == cutoff0 ? 0.0F : materialScore(cutoff1, cornerNorthWest, cornerNorthEast, cornerSouthWest, cornerSouthEast, northWest, northEast, southWest, southEast, x, y);
        final var field2 = cutoff2 == cutoff1 ? 0.0F : materialScore(cutoff2, cornerNorthWest, cornerNorthEast, cornerSouthWest, cornerSouthEast, northWest, northEast, southWest, southEast, x, y);
        final var field3 = cutoff3 == cutoff2 ? 0.0F : materialScore(cutoff3, cornerNorthWest, cornerNorthEast, cornerSouthWest, cornerSouthEast, northWest, northEast, southWest, southEast, x, y);
        // The threshold lies strictly between 0 and 1, so this target falls inside the total. With
        // fields 0.3, 0.5, 0.2 and 0 and a threshold of 0.6, the target is 0.6: it is not below
        // 0.3, and the remaining 0.3 is below 0.5, so cutoff1 is chosen.
        final var threshold = wholeThreshold(x, y) * (field0 + field1 + field2 + field3);
        if (threshold < field0) {
            return cutoff0;
        }
        final var remaining0 = threshold - field0;
        if (remaining0 < field1) {
            return cutoff1;
        }
        final var remaining1 = remaining0 - field1;
        if (remaining1 < field2) {
            return cutoff2;
        }
        // Reached only when the target lies at or past the first three fields; it returns the
        // highest-sorted material whose field is above zero.
        return field3 > 0.0F ? cutoff3 : field2 > 0.0F ? cutoff2 : field1 > 0.0F ? cutoff1 : cutoff0;
    }

    /**
     * Mapping column 31 to 0 and row 31 to 0 gives the last column and row the same threshold as
     * the first. materialFactor does the same, so in whole-face mode a tile's east edge picks the
     * same materials as the west edge of a tile whose west corners equal these east corners.
     */
    private static float wholeThreshold(final int x, final int y) {
        final var horizontal = (x == IMAGE_SIZE - 1 ? 0 : x) * 0x85EBCA6B;
        final var vertical = (y == IMAGE_SIZE - 1 ? 0 : y) * 0xC2B2AE35;
        var mixed = horizontal ^ vertical ^ 0x6A09E667;
        mixed = (mixed ^ (mixed >>> 16)) * 0x7FEB352D;
        mixed = (mixed ^ (mixed >>> 15)) * 0x846CA68B;
        mixed ^= mixed >>> 16;
        // The 16 bits taken from the mix range from 0 to 65535, so the result runs from 0.5/65536
        // to 65535.5/65536 and never reaches 0 or 1.
        return (((mixed >>> 8) & 0xFFFF) + 0.5F) / 65536.0F;
    }

    /**
     * Works in two stages. It first finds the distinct corner material with the highest score,
     * preferring the lower material index on a tie. It then returns the slot holding that material
     * with the largest bilinear weight.
     */
    private static int selectOwnerUnchecked(final int cornerNorthWest,
                                            final int cornerNorthEast,
                                            final int cornerSouthWest,
                                            final int cornerSouthEast,
                                            final int x,
                                            final int y) {
        final var tx = smoothStep(x / (float) (IMAGE_SIZE - 1));
        final var ty = smoothStep(y / (float) (IMAGE_SIZE - 1));
        final var northWest = (1.0F - tx) * (1.0F - ty);
        final var northEast = tx * (1.0F - ty);
        final var southWest = (1.0F - tx) * ty;
        final var southEast = tx * ty;

        // Each later corner is scored only if it differs from every earlier one, so a repeated
        // material is scored once, with all its corner weights included.
        var dominant = cornerNorthWest;
        var strength = materialScore(cornerNorthWest, cornerNorthWest, cornerNorthEast,
                cornerSouthWest, cornerSouthEast, northWest, northEast, southWest, southEast, x, y);
        if (cornerNorthEast != cornerNorthWest) {
            final var candidate = materialScore(cornerNorthEast, cornerNorthWest, cornerNorthEast,
                    cornerSouthWest, cornerSouthEast, northWest, northEast, southWest, southEast, x, y);
            if (candidate > strength || (candidate == strength && cornerNorthEast < dominant)) {
                dominant = cornerNorthEast;
                strength = candidate;
            }
        }
        if (cornerSouthWest != cornerNorthWest && cornerSouthWest != cornerNorthEast) {
            final var candidate = materialScore(cornerSouthWest, cornerNorthWest, cornerNorthEast,
                    cornerSouthWest, cornerSouthEast, northWest, northEast, southWest, southEast, x, y);
            if (candidate > strength || (candidate == strength && cornerSouthWest < dominant)) {
                dominant = cornerSouthWest;
                strength = candidate;
            }
        }
        if (cornerSouthEast != cornerNorthWest && cornerSouthEast != cornerNorthEast
                && cornerSouthEast != cornerSouthWest) {
            final var candidate = materialScore(cornerSouthEast, cornerNorthWest, cornerNorthEast,
                    cornerSouthWest, cornerSouthEast, northWest, northEast, southWest, southEast, x, y);
            // strength is not updated here because nothing reads it after the last candidate.
            if (candidate > strength || (candidate == strength && cornerSouthEast < dominant)) dominant = cornerSouthEast;
        }

        // Strict > keeps the earlier slot when weights tie. At (20, 20) both tx and ty are about
        // 0.711, so if the dominant material sits at north-west and south-east, their weights are
        // about 0.083 and 0.506, and the owner is 3.
        var owner = 0;
        var ownerWeight = cornerNorthWest == dominant ? northWest : 0.0F;
        if (cornerNorthEast == dominant && northEast > ownerWeight) {
            owner = 1;
            ownerWeight = northEast;
        }
        if (cornerSouthWest == dominant && southWest > ownerWeight) {
            owner = 2;
            ownerWeight = southWest;
        }
        if (cornerSouthEast == dominant && southEast > ownerWeight) owner = 3;
        return owner;
    }

    /**
     * Adds the bilinear weights of every corner holding the material and scales the sum by that
     * material's noise factor; it is 0 when no corner holds the material.
     */
    private static float materialScore(final int material,
                                       final int cornerNorthWest,
                                       final int cornerNorthEast,
                                       final int cornerSouthWest,
                                       final int cornerSouthEast,
                                       final float northWest,
                                       final float northEast,
                                       final float southWest,
                                       final float southEast,
                                       final int x,
                                       final int y) {
        final var corners = (cornerNorthWest == material ? northWest : 0.0F)
                + (cornerNorthEast == material ? northEast : 0.0F)
                + (cornerSouthWest == material ? southWest : 0.0F)
                + (cornerSouthEast == material ? southEast : 0.0F);
        return corners * materialFactor(material, x, y);
    }

    /**
     * Depends only on the material index and the pixel, never on the other corners, so a material
     * has the same factor at a given pixel in every tile of every family.
     */
    private static float materialFactor(final int material, final int x, final int y) {
        final var coarse = periodicMaterialNoise(material, x, y, 2, 0x51ED270B);
        final var detail = periodicMaterialNoise(material, x, y, 4, 0x2C1B3C6D);
        // The grain uses the same column-31 and row-31 wrap as wholeThreshold; the periodic terms
        // reach the same equality through their lattice wrap.
        final var grain = hashNoise(material, x == IMAGE_SIZE - 1 ? 0 : x,
                y == IMAGE_SIZE - 1 ? 0 : y, 0x297A2D39);
        final var modulation = COARSE_WEIGHT * coarse
                + DETAIL_WEIGHT * detail + GRAIN_WEIGHT * grain;
        return 1.0F + MATERIAL_VARIATION * modulation;
    }

    /**
     * Value noise on a periodCells by periodCells lattice stretched across the tile, smoothly
     * interpolated between four hashed lattice corners and wrapping at the tile edge.
     */
    private static float periodicMaterialNoise(final int material,
                                               final int x,
                                               final int y,
                                               final int periodCells,
                                               final int seed) {
        // For periodCells 4 and x = 10, sampleX is about 1.29, giving cell 1 and a smoothed
        // fraction of about 0.20. At x = 31, sampleX equals periodCells, which masks to cell 0
        // with a fraction of 0, so it matches x = 0.
        final var sampleX = x / (float) (IMAGE_SIZE - 1) * periodCells;
        final var sampleY = y / (float) (IMAGE_SIZE - 1) * periodCells;
        final var cellX = (int) sampleX;
        final var cellY = (int) sampleY;
        final var tx = smoothStep(sampleX - cellX);
        final var ty = smoothStep(sampleY - cellY);
        // This mask only wraps correctly when periodCells is a power of two; the callers pass 2
        // and 4.
        final var mask = periodCells - 1;
        final var topLeft = hashNoise(material, cellX & mask, cellY & mask, seed);
        final var topRight = hashNoise(material, (cellX + 1) & mask, cellY & mask, seed);
        final var bottomLeft = hashNoise(material, cellX & mask, (cellY + 1) & mask, seed);
        final var bottomRight = hashNoise(material, (cellX + 1) & mask,
                (cellY + 1) & mask, seed);
        return lerp(ty, lerp(tx, topLeft, topRight), lerp(tx, bottomLeft, bottomRight));
    }

    /**
     * Multiplies and xor-shifts the material, coordinates and seed into 32 bits, so equal inputs
     * always give the same value.
     */
    private static float hashNoise(final int material, final int x, final int y, final int seed) {
        var mixed = material * 0x9E3779B9 ^ x * 0x85EBCA6B
                ^ y * 0xC2B2AE35 ^ seed;
        mixed = (mixed ^ (mixed >>> 16)) * 0x7FEB352D;
        mixed = (mixed ^ (mixed >>> 15)) * 0x846CA68B;
        mixed ^= mixed >>> 16;
        // The 16 extracted bits map 0 to -1 and 65535 to exactly 1, so the result covers -1..1.
        return ((mixed >>> 8) & 0xFFFF) / 32767.5F - 1.0F;
    }

    /**
     * Clamps to 0..1 and eases both ends; 0.5 stays 0.5, and 0.25 becomes 0.15625.
     */
    private static float smoothStep(final float value) {
        if (value <= 0.0F) return 0.0F;
        if (value >= 1.0F) return 1.0F;
        return value * value * (3.0F - 2.0F * value);
    }

    private static float lerp(final float amount, final float start, final float end) {
        return start + amount * (end - start);
    }

    /**
     * Rejects coordinates outside 0..31 before the unchecked selectors use them.
     */
    private static void validatePixel(final int x, final int y) {
        if (x < 0 || x >= IMAGE_SIZE || y < 0 || y >= IMAGE_SIZE) {
            throw new IllegalArgumentException("Pixel outside 32x32 image: " + x + "," + y);
        }
    }

    /**
     * Requires RGBA format, 32x32 size and an alpha of 255 on every pixel; the first failure
     * throws IllegalArgumentException naming the label.
     */
    private static void validateInput(final NativeImage image, final String label) {
        if (image.format() != NativeImage.Format.RGBA
                || image.getWidth() != IMAGE_SIZE
                || image.getHeight() != IMAGE_SIZE) {
            throw new IllegalArgumentException("DTC corner-transition " + label
                    + " must be an RGBA 32x32 image");
        }
        for (var y = 0; y < IMAGE_SIZE; y++) {
            for (var x = 0; x < IMAGE_SIZE; x++) {
                if (ARGB.alpha(image.getPixel(x, y)) != 255) {
                    throw new IllegalArgumentException("DTC corner-transition " + label
                            + " must be fully opaque");
                }
            }
        }
    }

    /**
     * Returns an immutable copy on success, so decoded lists cannot be changed through the
     * original.
     */
    private static DataResult<List<Identifier>> validateMaterials(final List<Identifier> value) {
        return new HashSet<>(value).size() == value.size()
                ? DataResult.success(List.copyOf(value))
                : DataResult.error(() -> "DTC ground-transition material IDs must be unique");
    }

    /**
     * A metadata read failure is logged and treated as animated, which makes run skip the whole
     * family.
     */
    private static boolean hasAnimationMetadata(final Resource resource,
                                                final Identifier texture) {
        try {
            return resource.metadata().getSection(AnimationMetadataSection.TYPE).isPresent();
        } catch (final Exception exception) {
            LOGGER.warn("Unable to read sprite metadata for {}", texture, exception);
            return true;
        }
    }

    /**
     * Holds the palette images for one family together with validation state that all of its tile
     * loaders share.
     */
    private static final class FamilyImages {
        private final DtcGroundMaterialImages.Shared[] images;
        /**
         * Non-null only for whole-face families; it is built once here and reused by every tile.
         */
        private final @Nullable WholeKernel wholeKernel;
        /**
         * 0 means not yet checked, 1 means every material passed, and 2 means the family was
         * rejected; it is only read or written inside the synchronized ensureValid.
         */
        private int validationState;

        private FamilyImages(final List<Identifier> materials,
                             final List<Resource> resources,
                             final int uses,
                             final boolean wholeFace) {
            // Building the kernel precomputes noise and weights for every pixel and material
            // before any tile loads.
            wholeKernel = wholeFace ? DtcGroundTransitionSource.wholeKernel(materials.size()) : null;
            images = new DtcGroundMaterialImages.Shared[materials.size()];
            for (var index = 0; index < images.length; index++) {
                // Every Shared receives the same expected use count, which matches the releases
                // the loaders will make.
                images[index] = new DtcGroundMaterialImages.Shared(materials.get(index),
                        resources.get(index), uses);
            }
        }

        /**
         * Synchronized so that concurrent loaders validate the palette only once; the result, pass
         * or fail, sticks for every later call.
         */
        private synchronized void ensureValid() throws IOException {
            if (validationState == 1) return;
            if (validationState == 2) throw new IOException("Corner-transition family was rejected");
            try {
                for (var index = 0; index < images.length; index++) {
                    final var image = images[index].get();
                    validateInput(image, "material " + index);
                }
                validationState = 1;
            } catch (IOException | RuntimeException exception) {
                validationState = 2;
                throw exception;
            }
        }

        private NativeImage get(final int material) throws IOException {
            return images[material].get();
        }

        /**
         * Releases once per corner slot, so a material placed at two corners is released twice,
         * consistent with the use count.
         */
        private void release(final int northWest,
                             final int northEast,
                             final int southWest,
                             final int southEast) {
            images[northWest].release();
            images[northEast].release();
            images[southWest].release();
            images[southEast].release();
        }
    }

    /**
     * Loads one tile at most once, and releases its four corner materials exactly once whether the
     * atlas calls get or discard.
     */
    private static final class TileLoader implements SpriteSource.DiscardableLoader {
        private final Identifier spriteId;
        private final int northWest;
        private final int northEast;
        private final int southWest;
        private final int southEast;
        private final boolean wholeFace;
        private final FamilyImages images;
        private final AtomicBoolean familyRejected;
        /**
         * The first of get or discard to claim this flag owns the release; any later call does
         * nothing.
         */
        private final AtomicBoolean consumed = new AtomicBoolean();

        private TileLoader(final Identifier spriteId,
                           final int northWest,
                           final int northEast,
                           final int southWest,
                           final int southEast,
                           final boolean wholeFace,
                           final FamilyImages images,
                           final AtomicBoolean familyRejected) {
            this.spriteId = spriteId;
            this.northWest = northWest;
            this.northEast = northEast;
            this.southWest = southWest;
            this.southEast = southEast;
            this.wholeFace = wholeFace;
            this.images = images;
            this.familyRejected = familyRejected;
        }

        /**
         * Returns null, after logging the first failure in the family, when the family is rejected
         * or anything fails; it does not throw.
         */
        @Override
        public @Nullable SpriteContents get(final SpriteResourceLoader loader) {
            // Returned before the try block, so a repeated call makes no second release.
            if (!consumed.compareAndSet(false, true)) return null;
            try {
                // An early return here still passes through the finally block and releases the
                // corners.
                if (familyRejected.get()) return null;
                // Palette validation runs before the first generation; after a failure, every
                // later call throws here and the tile is dropped.
                images.ensureValid();
                final var normalized = generateValidated(images.get(northWest),
                        images.get(northEast), images.get(southWest), images.get(southEast),
                        northWest, northEast, southWest, southEast, wholeFace, images.wholeKernel);
                // Checked again because another loader may have rejected the family while this
                // tile was being generated; the finished image is then closed and dropped.
                if (familyRejected.get()) {
                    normalized.close();
                    return null;
                }
                try {
                    return new SpriteContents(spriteId,
                            new FrameSize(IMAGE_SIZE, IMAGE_SIZE),
                            normalized);
                } catch (final RuntimeException exception) {
                    // The image is closed only when SpriteContents cannot be built from it; on
                    // success it is returned inside the sprite contents.
                    normalized.close();
                    throw exception;
                }
            } catch (IOException | RuntimeException exception) {
                // Only the loader that flips the flag logs, so a family produces one warning
                // however many tiles fail.
                if (familyRejected.compareAndSet(false, true)) {
                    LOGGER.warn("Rejecting DTC corner-transition family containing {}",
                            spriteId, exception);
                }
                return null;
            } finally {
                // Runs on every path after this loader claimed consumed, including the early
                // returns.
                images.release(northWest, northEast, southWest, southEast);
            }
        }

        /**
         * Releases the corners only if get never claimed this loader, so an unused tile still
         * counts toward each material's use total.
         */
        @Override
        public void discard() {
            if (consumed.compareAndSet(false, true)) {
                images.release(northWest, northEast, southWest, southEast);
            }
        }
    }

    /**
     * tileCount is called only for its 2..9 range check.
     */
    static WholeKernel wholeKernel(final int materialCount) {
        tileCount(materialCount);
        return new WholeKernel(materialCount);
    }

    /**
     * Precomputed tables for whole-face selection: the four corner weights, the threshold for each
     * pixel and one noise factor row per material, all indexed by y * 32 + x. They use the same
     * formulas as selectWholeMaterialUnchecked and therefore give the same choices.
     */
    static final class WholeKernel {
        private final int materialCount;
        private final float[] northWest;
        private final float[] northEast;
        private final float[] southWest;
        private final float[] southEast;
        private final float[] threshold;
        /**
         * materialCount rows of 1024 floats each; for example, 9 materials give 9216 entries.
         */
        private final float[][] factors;

        private WholeKernel(final int materialCount) {
            this.materialCount = materialCount;
            final var pixels = IMAGE_SIZE * IMAGE_SIZE;
            northWest = new float[pixels];
            northEast = new float[pixels];
            southWest = new float[pixels];
            southEast = new float[pixels];
            threshold = new float[pixels];
            factors = new float[materialCount][pixels];
            for (var y = 0; y < IMAGE_SIZE; y++) {
                for (var x = 0; x < IMAGE_SIZE; x++) {
                    final var index = y * IMAGE_SIZE + x;
                    final var tx = smoothStep(x / (float) (IMAGE_SIZE - 1));
                    final var ty = smoothStep(y / (float) (IMAGE_SIZE - 1));
                    northWest[index] = (1.0F - tx) * (1.0F - ty);
                    northEast[index] = tx * (1.0F - ty);
                    southWest[index] = (1.0F - tx) * ty;
                    southEast[index] = tx * ty;
                    threshold[index] = wholeThreshold(x, y);
                    for (var material = 0; material < materialCount; material++) {
                        factors[material][index] = materialFactor(material, x, y);
                    }
                }
            }
        }

        /**
         * Checked per-pixel lookup that returns a material index, like wholeMaterialAt but reading
         * from the tables.
         */
        int materialAt(final int cornerNorthWest,
                       final int cornerNorthEast,
                       final int cornerSouthWest,
                       final int cornerSouthEast,
                       final int x,
                       final int y) {
            cornerCode(materialCount, cornerNorthWest, cornerNorthEast,
                    cornerSouthWest, cornerSouthEast);
            validatePixel(x, y);
            return selectUnchecked(cornerNorthWest, cornerNorthEast,
                    cornerSouthWest, cornerSouthEast, y * IMAGE_SIZE + x);
        }

        /**
         * The palette size must equal materialCount, because factors has rows only for indices
         * below it.
         */
        NativeImage generate(final List<NativeImage> images,
                             final int northWest,
                             final int northEast,
                             final int southWest,
                             final int southEast) {
            final var normalized = List.copyOf(images);
            if (normalized.size() != materialCount) {
                throw new IllegalArgumentException("Whole-kernel palette size mismatch");
            }
            cornerCode(materialCount, northWest, northEast, southWest, southEast);
            for (var index = 0; index < normalized.size(); index++) {
                validateInput(normalized.get(index), "material " + index);
            }
            return generateValidated(normalized.get(northWest), normalized.get(northEast),
                    normalized.get(southWest), normalized.get(southEast),
                    northWest, northEast, southWest, southEast, true, this);
        }

        /**
         * Uses the same sort, cumulative walk and fallback as selectWholeMaterialUnchecked, with
         * table lookups in place of the noise calls.
         */
        private int selectUnchecked(final int cornerNorthWest,
                                    final int cornerNorthEast,
                                    final int cornerSouthWest,
                                    final int cornerSouthEast,
                                    final int pixelIndex) {
            var cutoff0 = cornerNorthWest;
            var cutoff1 = cornerNorthEast;
            var cutoff2 = cornerSouthWest;
            var cutoff3 = cornerSouthEast;
            if (cutoff0 > cutoff1) {
                final var temporary = cutoff0;
                cutoff0 = cutoff1;
                cutoff1 = temporary;
            }
            if (cutoff2 > cutoff3) {
                final var temporary = cutoff2;
                cutoff2 = cutoff3;
                cutoff3 = temporary;
            }
            if (cutoff0 > cutoff2) {
                final var temporary = cutoff0;
                cutoff0 = cutoff2;
                cutoff2 = temporary;
            }
            if (cutoff1 > cutoff3) {
                final var temporary = cutoff1;
                cutoff1 = cutoff3;
                cutoff3 = temporary;
            }
            if (cutoff1 > cutoff2) {
                final var temporary = cutoff1;
                cutoff1 = cutoff2;
                cutoff2 = temporary;
            }

            final var field0 = score(cutoff0, cornerNorthWest, cornerNorthEast,
                    cornerSouthWest, cornerSouthEast, pixelIndex);
            final var field1 = cutoff1 == cutoff0
                    ? 0.0F
                    : score(cutoff1, cornerNorthWest, cornerNorthEast,
                    cornerSouthWest, cornerSouthEast, pixelIndex);
            final var field2 = cutoff2 == cutoff1
                    ? 0.0F
                    : score(cutoff2, cornerNorthWest, cornerNorthEast,
                    cornerSouthWest, cornerSouthEast, pixelIndex);
            final var field3 = cutoff3 == cutoff2
                    ? 0.0F
                    : score(cutoff3, cornerNorthWest, cornerNorthEast,
                    cornerSouthWest, cornerSouthEast, pixelIndex);
            // Reads the stored threshold, which lies strictly between 0 and 1, so the target falls
            // inside the total of the fields.
            final var target = threshold[pixelIndex] * (field0 + field1 + field2 + field3);
            if (target < field0) {
                return cutoff0;
            }
            final var remaining0 = target - field0;
            if (remaining0 < field1) {
                return cutoff1;
            }
            final var remaining1 = remaining0 - field1;
            if (remaining1 < field2) {
                return cutoff2;
            }
            return field3 > 0 ? cutoff3 : field2 > 0 ? cutoff2 : field1 > 0 ? cutoff1 : cutoff0;
        }

        /**
         * Sums the precomputed weights of the corners holding the material and scales the sum by
         * that material's precomputed factor.
         */
        private float score(final int material,
                            final int cornerNorthWest,
                            final int cornerNorthEast,
                            final int cornerSouthWest,
                            final int cornerSouthEast,
                            final int pixelIndex) {
            final var corners = (cornerNorthWest == material ? northWest[pixelIndex] : 0.0F)
                    + (cornerNorthEast == material ? northEast[pixelIndex] : 0.0F)
                    + (cornerSouthWest == material ? southWest[pixelIndex] : 0.0F)
                    + (cornerSouthEast == material ? southEast[pixelIndex] : 0.0F);
            return corners * factors[material][pixelIndex];
        }
    }

}
