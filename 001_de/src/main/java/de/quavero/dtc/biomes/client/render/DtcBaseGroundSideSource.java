/*
 * Reads two opaque 32x32 RGBA textures, a top and a side, and generates side-face sprites. In each
 * sprite, rows above a per-column depth from DtcStoneSideSource.capDepth copy a rotated strip of
 * the top texture, and the rows below copy the side texture. run builds every image first and
 * hands them to the atlas through one-shot loaders only once all succeed; on any failure it closes
 * what it built and registers nothing. Half mode yields 4 rotations times 8 sixteen-pixel strips,
 * and whole-face mode yields 4 rotations times 4 full faces. topRotation finds which of the same
 * four rotations a top quad's UVs use.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.ARGB;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public record DtcBaseGroundSideSource(
        Identifier top,
        Identifier side,
        Identifier output,
        boolean wholeFace) implements SpriteSource {
    /**
     * Keeps wholeFace false, matching the codec default when "whole_face" is absent.
     */
    public DtcBaseGroundSideSource(Identifier top, Identifier side, Identifier output) {
        this(top, side, output, false);
    }

    public static final Identifier TYPE_ID = Identifier.fromNamespaceAndPath("b7_biomes", "base_ground_sides");
    /**
     * Sized for half mode, 4 rotations times 8 edges; whole-face mode fills only 16.
     */
    static final int SPRITE_COUNT = 32;

    public static final MapCodec<DtcBaseGroundSideSource> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Identifier.CODEC.fieldOf("top").forGetter(DtcBaseGroundSideSource::top),
            Identifier.CODEC.fieldOf("side").forGetter(DtcBaseGroundSideSource::side),
            Identifier.CODEC.fieldOf("output").forGetter(DtcBaseGroundSideSource::output),
            Codec.BOOL.optionalFieldOf("whole_face", false).forGetter(DtcBaseGroundSideSource::wholeFace)
    ).apply(instance, DtcBaseGroundSideSource::new));

    @Override
    public MapCodec<DtcBaseGroundSideSource> codec() {
        return MAP_CODEC;
    }

    static Identifier spriteId(Identifier output, int rotation, int edge) {
        // Edges 0-7 are two 16-pixel halves of each of four cap borders, with edge & 1 choosing
        // the half; out-of-range values throw before any id is built.
        if (rotation < 0 || rotation > 3 || edge < 0 || edge > 7) {
            throw new IllegalArgumentException("Invalid BASE edge");
        }
        // For example, rotation 2 and edge 5 append "/rotation_2/side_5" to the output path.
        return output.withSuffix("/rotation_" + rotation + "/side_" + edge);
    }

    static Identifier wholeSpriteId(Identifier output, int rotation, int edge) {
        if (rotation < 0 || rotation > 3 || edge < 0 || edge > 3) {
            throw new IllegalArgumentException("Invalid whole BASE edge");
        }
        return output.withSuffix("/whole_rotation_" + rotation + "/side_" + edge);
    }

    @Override
    public void run(ResourceManager manager, Output output) {
        List<NativeImage> images = new ArrayList<>(SPRITE_COUNT);
        // Sprites per rotation, and also the stride used to index images below.
        int visibleCapSteps = wholeFace ? 4 : 8;
        try (NativeImage topImage = read(manager, top);
             NativeImage sideImage = read(manager, side)) {
            validate(topImage);
            validate(sideImage);
            for (int rotation = 0; rotation < 4; rotation++) {
                for (int edge = 0; edge < visibleCapSteps; edge++) {
                    images.add(wholeFace
                            ? generateWhole(topImage, sideImage, rotation, edge)
                            : generate(topImage, sideImage, rotation, edge));
                }
            }
        } catch (Exception generationFailure) {
            // Closes images made before the failure so a partial family registers nothing and
            // leaves no native image open.
            images.forEach(NativeImage::close);
            LogUtils.getLogger().warn("Skipping unavailable/unsupported DTC BASE-side family {}", this.output, generationFailure);
            return;
        }
        for (int rotation = 0; rotation < 4; rotation++) {
            for (int edge = 0; edge < visibleCapSteps; edge++) {
                Identifier spriteId = wholeFace ? wholeSpriteId(this.output, rotation, edge)
                        : spriteId(this.output, rotation, edge);
                // Images were added rotation-major; for example, half mode with rotation 1 and
                // edge 3 reads index 11.
                output.add(spriteId, new ImageLoader(spriteId, images.get(rotation * visibleCapSteps + edge)));
            }
        }
    }

    private static NativeImage read(ResourceManager manager, Identifier id) throws IOException {
        return DtcGroundMaterialImages.read(manager, id);
    }

    static void validate(NativeImage image) {
        if (image.format() != NativeImage.Format.RGBA || image.getWidth() != 32 || image.getHeight() != 32) {
            throw new IllegalArgumentException("BASE-side input must be RGBA 32x32");
        }
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                // Any alpha below 255 is rejected.
                if (ARGB.alpha(image.getPixel(x, y)) != 255) {
                    throw new IllegalArgumentException("BASE-side input must be opaque");
                }
            }
        }
    }

    static NativeImage generate(NativeImage top, NativeImage side, int rotation, int edge) {
        // The returned id is discarded; the call only enforces the rotation and edge range before
        // allocating.
        spriteId(TYPE_ID, rotation, edge);
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, 16, 32, false);
        try {
            for (int x = 0; x < 16; x++) {
                // Column along the full 32-pixel border: odd edges take the right half, so edge 3
                // with x 4 gives local 20.
                int local = x + (edge & 1) * 16;
                // Edges 2 to 5 read the side texture left to right and the others mirror it, so
                // local 20 reads column 11.
                int unrotatedSideX = edge >= 2 && edge < 6 ? local : 31 - local;
                // The depth depends on the column only, so each column switches from top to side
                // at one row.
                int capDepth = DtcStoneSideSource.capDepth(local, 0);
                for (int y = 0; y < 32; y++) {
                    // Edges 0-1 start at the z=0 border and move inward as y grows, 2-3 at z=31,
                    // 4-5 at x=0 and 6-7 at x=31, with local running along the border.
                    int capX = edge < 4 ? local : edge < 6 ? y : 31 - y;
                    int capZ = edge < 2 ? y : edge < 4 ? 31 - y : local;
                    int u = rotateU(rotation, capX, capZ, 31);
                    int v = rotateV(rotation, capX, capZ, 31);
                    // If capDepth is 3, rows 0-2 come from the top texture and rows 3 onward from
                    // the side texture.
                    image.setPixel(x, y, y < capDepth ? top.getPixel(u, v) : side.getPixel(unrotatedSideX, y));
                }
            }
            return image;
        } catch (RuntimeException failure) {
            // Closes the half-built image, which the caller never receives, before rethrowing.
            image.close();
            throw failure;
        }
    }

    static NativeImage generateWhole(NativeImage top, NativeImage side, int rotation, int edge) {
        wholeSpriteId(TYPE_ID, rotation, edge);
        validate(top);
        validate(side);
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, 32, 32, false);
        try {
            for (int x = 0; x < 32; x++) {
                // Edges 0 and 1 walk the border in reverse column order.
                int local = edge == 0 || edge == 1 ? 31 - x : x;
                int capDepth = DtcStoneSideSource.capDepth(local, 0);
                for (int y = 0; y < 32; y++) {
                    // Edge 0 starts at z=0, edge 1 at x=31, edge 2 at z=31 and edge 3 at x=0, with
                    // y moving inward.
                    int capX = switch (edge) {
                        case 0, 2 -> local;
                        case 1 -> 31 - y;
                        default -> y;
                    };
                    int capZ = switch (edge) {
                        case 0 -> y;
                        case 1, 3 -> local;
                        default -> 31 - y;
                    };
                    int u = rotateU(rotation, capX, capZ, 31);
                    int v = rotateV(rotation, capX, capZ, 31);
                    // Unlike generate, the side texture is copied unmirrored for every edge.
                    image.setPixel(x, y, y < capDepth ? top.getPixel(u, v) : side.getPixel(x, y));
                }
            }
            return image;
        } catch (RuntimeException failure) {
            image.close();
            throw failure;
        }
    }

    /**
     * Quarter-turn rotation of a point on a square with sides of maxCoordinate+1. For example,
     * rotation 1 maps (5,0) with 31 to u 0 and v 26.
     */
    private static int rotateU(int rotation, int x, int z, int maxCoordinate) {
        return switch (rotation) {
            case 0 -> x;
            case 1 -> z;
            case 2 -> maxCoordinate - x;
            case 3 -> maxCoordinate - z;
            default -> throw new AssertionError();
        };
    }

    private static int rotateV(int rotation, int x, int z, int maxCoordinate) {
        return switch (rotation) {
            case 0 -> z;
            case 1 -> maxCoordinate - x;
            case 2 -> maxCoordinate - z;
            case 3 -> x;
            default -> throw new AssertionError();
        };
    }

    /** UV rotation (0-3) of a supported unit top-face quad, or -1 if none matches. */
    static int topRotation(BakedQuad quad) {
        if (!DtcCornerQuadGeometry.supported(quad)) return -1;
        Vector3fc first = quad.position(0);
        Vector3fc second = quad.position(1);
        Vector3fc third = quad.position(2);
        // Y component of (second-first) cross (third-first); zero or negative winding is rejected.
        if ((second.z() - first.z()) * (third.x() - first.x())
                - (second.x() - first.x()) * (third.z() - first.z()) <= 0.0F) return -1;
        for (int index = 0; index < 4; index++) {
            Vector3fc current = quad.position(index);
            Vector3fc next = quad.position((index + 1) & 3);
            // Each consecutive corner pair must differ by exactly one unit in x or z under an
            // exact float comparison, so the quad is a unit square in x-z.
            if (Math.abs(current.x() - next.x()) + Math.abs(current.z() - next.z()) != 1.0F) return -1;
        }
        TextureAtlasSprite sprite = quad.materialInfo().sprite();
        for (int rotation = 0; rotation < 4; rotation++) {
            boolean matches = true;
            for (int index = 0; index < 4; index++) {
                Vector3fc position = quad.position(index);
                long uv = quad.packedUV(index);
                // With maxCoordinate 1, corner coordinates 0 or 1 map to sprite corners; the first
                // rotation whose four UVs all match exactly is returned.
                matches &= UVPair.unpackU(uv) == sprite.getU(rotateU(rotation, (int) position.x(), (int) position.z(), 1))
                        && UVPair.unpackV(uv) == sprite.getV(rotateV(rotation, (int) position.x(), (int) position.z(), 1));
            }
            if (matches) return rotation;
        }
        return -1;
    }

    private record ImageLoader(Identifier id, NativeImage image, AtomicBoolean consumed)
            implements SpriteSource.DiscardableLoader {
        private ImageLoader(Identifier id, NativeImage image) {
            this(id, image, new AtomicBoolean());
        }

        @Override
        public @Nullable SpriteContents get(SpriteResourceLoader loader) {
            // compareAndSet lets only one of get or discard take the image; a second get returns
            // null.
            if (!consumed.compareAndSet(false, true)) return null;
            try {
                // The frame is always 32 pixels high and 16 or 32 pixels wide, so each sprite has
                // a single frame.
                return new SpriteContents(id, new FrameSize(image.getWidth(), 32), image);
            } catch (RuntimeException contentFailure) {
                // The loader still owns the image when construction fails, so it closes it.
                image.close();
                throw contentFailure;
            }
        }

        @Override
        public void discard() {
            // Closes the image only if get never claimed it.
            if (consumed.compareAndSet(false, true)) image.close();
        }
    }
}
