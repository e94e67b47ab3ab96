/*
 * Builds a family of 32x32 ground side sprites when the atlas is stitched: one for each of four
 * orientations and each ordered outside/inside pair from a palette of 2 to 9 materials. Both the
 * codec and the canonical constructor enforce the palette rule. run reads and validates the
 * material and side textures, then generates every image in code() order. Each image is registered
 * under output plus "/side_<code>". Each column picks a material and cap depth, and rows above the
 * cap sample that material while lower rows copy the side texture. Each generated image is owned
 * by an ImageLoader, which either hands it to SpriteContents or closes it, but never both.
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
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;

/**
 * Atlas sprite source that generates one whole-side ground sprite for every
 * orientation and every outside/inside material pair of a palette.
 */
public record DtcWholeGroundSideSource(List<Identifier> materials, Identifier sideTexture,
                                       Identifier output, boolean mirroredUv) implements SpriteSource {
    public static final Identifier TYPE_ID = Identifier.fromNamespaceAndPath(
            "b7_biomes", "whole_ground_sides");

    /**
     * An invalid palette becomes a DataResult error here rather than reaching the constructor's
     * exception, and mirrored_uv defaults to false when absent.
     */
    public static final MapCodec<DtcWholeGroundSideSource> MAP_CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    Identifier.CODEC.listOf().validate(palette -> validPalette(palette)
                                    ? DataResult.success(palette)
                                    : DataResult.error(
                                            () -> "Whole-side palette requires 2..9 distinct materials"))
                            .fieldOf("materials").forGetter(DtcWholeGroundSideSource::materials),
                    Identifier.CODEC.fieldOf("side_texture")
                            .forGetter(DtcWholeGroundSideSource::sideTexture),
                    Identifier.CODEC.fieldOf("output").forGetter(DtcWholeGroundSideSource::output),
                    Codec.BOOL.optionalFieldOf("mirrored_uv", false)
                            .forGetter(DtcWholeGroundSideSource::mirroredUv)
            ).apply(instance, (palette, side, type, mirrored) -> new DtcWholeGroundSideSource(
                    palette, side, type, mirrored)));

    public DtcWholeGroundSideSource {
        // The copy is immutable and detached from the caller's list, and it is assigned back below
        // so the record stores the copy; List.copyOf rejects null elements.
        List<Identifier> palette = List.copyOf(materials);
        if (!validPalette(palette)) {
            throw new IllegalArgumentException("Whole-side palette requires 2..9 distinct materials");
        }
        materials = palette;
        Objects.requireNonNull(sideTexture);
        Objects.requireNonNull(output);
    }

    private static boolean validPalette(List<Identifier> materials) {
        // Duplicates are found by set size: [a, b, a] gives a set of 2 against a list of 3, so it
        // is rejected.
        return materials.size() >= 2 && materials.size() <= 9
                && new HashSet<>(materials).size() == materials.size();
    }

    /** Creates a source without mirrored UVs. */
    public DtcWholeGroundSideSource(List<Identifier> materials, Identifier sideTexture,
                                    Identifier output) {
        this(materials, sideTexture, output, false);
    }

    @Override
    public MapCodec<DtcWholeGroundSideSource> codec() {
        return MAP_CODEC;
    }

    static int code(int materials, int orientation, int outside, int inside) {
        if (materials < 2 || materials > 9 || orientation < 0 || orientation > 3
                || outside < 0 || outside >= materials
                || inside < 0 || inside >= materials) {
            throw new IllegalArgumentException("Invalid whole-side recipe");
        }
        // Mixed-radix index with orientation most significant: 3 materials, orientation 2, outside
        // 1, inside 0 gives (2*3+1)*3+0 = 21, and codes run 0..4*m*m-1.
        return (orientation * materials + outside) * materials + inside;
    }

    static Identifier spriteId(Identifier output, int code) {
        // 324 is the bound for the largest palette of 9, so this does not check a code against the
        // palette actually used.
        if (code < 0 || code >= 9 * 9 * 4) {
            throw new IllegalArgumentException("Invalid whole-side sprite code");
        }
        return output.withSuffix("/side_" + code);
    }

    @Override
    public void run(ResourceManager resources, Output output) {
        if (!DtcBiomesClientConfig.stitchGroundFamily(true)) return;
        // For example, 3 materials yield 4*3*3 = 36 sprites.
        int generated = 4 * materials.size() * materials.size();
        List<NativeImage> inputs = new ArrayList<>(materials.size() + 1);
        List<NativeImage> images = new ArrayList<>(generated);
        try {
            for (Identifier id : materials) inputs.add(read(resources, id));
            // The side texture goes last so getLast returns it and subList(0, size) covers exactly
            // the materials.
            inputs.add(read(resources, sideTexture));
            inputs.forEach(DtcBaseGroundSideSource::validate);
            List<NativeImage> materials = inputs.subList(0, this.materials.size());
            NativeImage side = inputs.getLast();
            // Orientation, then outside, then inside matches code(), so list index i is the sprite
            // with code i.
            for (int orientation = 0; orientation < 4; orientation++) {
                for (int outside = 0; outside < this.materials.size(); outside++) {
                    for (int inside = 0; inside < this.materials.size(); inside++) {
                        images.add(generateValidated(materials, side, orientation, outside, inside, mirroredUv));
                    }
                }
            }
        } catch (Exception failure) {
            // A failure anywhere drops the whole family: images already generated are closed and
            // nothing is added to output.
            images.forEach(NativeImage::close);
            LogUtils.getLogger().warn("Skipping unavailable/unsupported DTC whole-side family {}", this.output, failure);
            return;
        } finally {
            // Inputs are closed on success and failure alike; the generated images are separate
            // NativeImages that do not depend on them.
            inputs.forEach(NativeImage::close);
        }
        // Registration sits after the try, so loaders take ownership only once the complete set
        // has been generated.
        for (int i = 0; i < generated; i++) {
            Identifier id = spriteId(this.output, i);
            output.add(id, new ImageLoader(id, images.get(i)));
        }
    }

    private static NativeImage read(ResourceManager resources, Identifier id) throws IOException {
        return DtcGroundMaterialImages.read(resources, id);
    }

    /** Generates one side sprite without mirrored UVs. */
    static NativeImage generate(List<NativeImage> materials, NativeImage side,
                                int orientation, int outside, int inside) {
        return generate(materials, side, orientation, outside, inside, false);
    }

    static NativeImage generate(List<NativeImage> materials, NativeImage side, int orientation,
                                int outside, int inside, boolean mirroredUv) {
        List<NativeImage> palette = List.copyOf(materials);
        // Called only for its argument check, which throws on an out-of-range palette size,
        // orientation or material index.
        code(palette.size(), orientation, outside, inside);
        palette.forEach(DtcBaseGroundSideSource::validate);
        DtcBaseGroundSideSource.validate(side);
        return generateValidated(palette, side, orientation, outside, inside, mirroredUv);
    }

    private static NativeImage generateValidated(List<NativeImage> materials, NativeImage side,
                                                 int orientation, int outside, int inside,
                                                 boolean mirroredUv) {
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, 32, 32, false);
        try {
            for (int u = 0; u < 32; u++) {
                // Orientations 0 and 1 reverse the column unless mirroredUv is set, which flips
                // that choice; orientation 0 without mirroring maps u=5 to across=26.
                int across = (orientation == 0 || orientation == 1) ^ mirroredUv ? 31 - u : u;
                // One coordinate is pinned to a tile edge per orientation: 0 reads the top row, 1
                // the right column, 2 the bottom row and 3 the left column.
                int sourceU = orientation == 1 ? 31 : orientation == 3 ? 0 : across;
                int sourceV = orientation == 0 ? 0 : orientation == 2 ? 31 : across;
                // Even orientations pass inside as low and outside as high, and odd ones swap
                // them.
                int low = (orientation & 1) == 0 ? inside : outside;
                int high = (orientation & 1) == 0 ? outside : inside;
                int material = DtcGroundTransitionSource.wholeMaterialAt(
                        materials.size(), outside, low, high, inside, sourceU, sourceV);
                int cap = DtcStoneSideSource.capDepth(across, material);
                for (int v = 0; v < 32; v++) {
                    // As v grows, the sample moves inward from the pinned edge, so the cap band
                    // reproduces the material's edge strip.
                    int sampleU = orientation == 1 ? 31 - v : orientation == 3 ? v : across;
                    int sampleV = orientation == 0 ? v : orientation == 2 ? 31 - v : across;
                    image.setPixel(u, v, v < cap
                            ? materials.get(material).getPixel(sampleU, sampleV)
                            : side.getPixel(u, v));
                }
            }
            return image;
        } catch (RuntimeException failure) {
            image.close();
            throw failure;
        }
    }

    /**
     * consumed makes get and discard mutually exclusive, so the image is either given to
     * SpriteContents or closed, and only once.
     */
    private record ImageLoader(Identifier id, NativeImage image, AtomicBoolean consumed)
            implements SpriteSource.DiscardableLoader {
        private ImageLoader(Identifier id, NativeImage image) {
            this(id, image, new AtomicBoolean());
        }

        @Override
        public @Nullable SpriteContents get(SpriteResourceLoader resources) {
            // A second get returns null instead of handing the same image to another
            // SpriteContents.
            if (!consumed.compareAndSet(false, true)) return null;
            try {
                return new SpriteContents(id, new FrameSize(32, 32), image);
            } catch (RuntimeException failure) {
                // consumed is already set, so discard would not close the image after this
                // failure; it must be closed here.
                image.close();
                throw failure;
            }
        }

        @Override
        public void discard() {
            // Closes the image only if get never claimed it.
            if (consumed.compareAndSet(false, true)) image.close();
        }
    }
}
