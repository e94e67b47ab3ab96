/*
 * Reads 2 to 9 distinct 32x32 ground material textures once per atlas build and registers a lazily
 * built overlay sprite for every combination. Each unordered pair of materials gets 14 partition
 * patterns, and each material gets 4 corner masks and 12 side caps. Every Loader shares the
 * decoded int pixel arrays and builds its pixels only on its first get call. The pixels are then
 * copied into a NativeImage through a replaceable allocator and sprite factory. If any material
 * cannot be read, nothing at all is registered for the palette.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.dtc.biomes.client.DtcBiomesClientConfig;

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

/// Stitches the pair, corner and side-cap ground overlay sprites for one material palette.
public record DtcGroundOverlaySource(List<Identifier> materials, Identifier output) implements SpriteSource {
    public static final Identifier TYPE_ID = Identifier.fromNamespaceAndPath("b7_biomes", "ground_overlays");
    /**
     * Edge length of every material texture and every generated sprite; pixels() rejects material
     * images of any other size.
     */
    static final int SIZE = 32;
    /**
     * Pair patterns are numbered 1..14 and are handed to DtcGroundPartition.covers as the pattern
     * number.
     */
    private static final int PATTERNS = 14;
    /**
     * The codec applies the same palette rule as the constructor, so a bad atlas definition fails
     * at decode time rather than when the record is constructed.
     */
    public static final MapCodec<DtcGroundOverlaySource> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Identifier.CODEC.listOf().validate(list -> validPalette(list) ? DataResult.success(List.copyOf(list))
                            : DataResult.error(() -> "Ground overlay palette requires 2..9 distinct materials")).fieldOf("materials")
                    .forGetter(DtcGroundOverlaySource::materials),
            Identifier.CODEC.fieldOf("output").forGetter(DtcGroundOverlaySource::output))
            .apply(instance, DtcGroundOverlaySource::new));
    /**
     * The list is copied with List.copyOf before it is validated, so the record always holds an
     * unmodifiable list that has passed the 2..9 distinct check.
     */
    public DtcGroundOverlaySource { materials = List.copyOf(Objects.requireNonNull(materials, "materials"));
        Objects.requireNonNull(output, "output"); if (!validPalette(materials)) throw new IllegalArgumentException("Ground overlay palette requires 2..9 distinct materials"); }
    private static boolean validPalette(List<Identifier> materials) {
        // Distinctness is checked by set size: for example [a, b, a] gives a set of size 2 against
        // a list of size 3, so it is rejected.
        return materials.size() >= 2 && materials.size() <= 9 && new HashSet<>(materials).size() == materials.size();
    }
    @Override public MapCodec<DtcGroundOverlaySource> codec() { return MAP_CODEC; }
    /**
     * Sprite count is 14 per unordered pair plus 4 corners and 12 caps per material, matching what
     * run registers; for 3 materials that is 14*3 + 12 + 36 = 90. The plain material textures are
     * not included in this count.
     */
    static int spriteCount(int materials) { return PATTERNS * materials * (materials - 1) / 2 + 4 * materials + 12 * materials; }
    /**
     * The pair must be ordered with a < b; for example a=0, b=2, pattern=5 appends "/pair_0_2_5"
     * to the output id.
     */
    static Identifier pairId(Identifier output, int a, int b, int pattern) {
        if (a < 0 || b <= a || b > 8 || pattern < 1 || pattern > PATTERNS) throw new IllegalArgumentException("Invalid ground pair recipe");
        return output.withSuffix("/pair_" + a + "_" + b + "_" + pattern);
    }
    static Identifier cornerId(Identifier output, int material, int corner) {
        if (material < 0 || material > 8 || corner < 0 || corner > 3) throw new IllegalArgumentException("Invalid ground corner recipe");
        return output.withSuffix("/corner_" + material + "_" + corner);
    }
    static Identifier capId(Identifier output, int material, int corner, int side) {
        if (material < 0 || material > 8 || corner < 0 || corner > 3 || side < 1 || side > 3)
            throw new IllegalArgumentException("Invalid ground cap recipe");
        return output.withSuffix("/cap_" + material + "_" + corner + "_" + side);
    }
    /**
     * When the config check returns false, this returns before any image is read and no sprites
     * are added.
     */
    @Override public void run(ResourceManager resourceManager, Output output) {
        if (!DtcBiomesClientConfig.stitchGroundFamily(false)) return;
        int materialCount = materials.size();
        int[][] source = new int[materialCount][];
        // Every material is decoded before any loader is added, so a single unreadable or wrongly
        // sized texture logs one warning and leaves the whole family unregistered.
        try {
            for (int index = 0; index < materialCount; index++)
                try (NativeImage image = DtcGroundMaterialImages.read(resourceManager, materials.get(index))) {
                    source[index] = pixels(image);
                }
        } catch (Exception e) {
            LogUtils.getLogger().warn("Skipping unavailable/unsupported DTC ground overlay family {}", output(), e);
            return;
        }
        // The loop keeps a < b, which is the order that pairId requires.
        for (int a = 0; a < materialCount; a++) for (int b = a + 1; b < materialCount; b++)
            for (int pattern = 1; pattern <= PATTERNS; pattern++) {
                Identifier id = pairId(output(), a, b, pattern);
                output.add(id, new Loader(id, Kind.PAIR, a, b, pattern, source));
            }
        for (int material = 0; material < materialCount; material++) {
            for (int corner = 0; corner < 4; corner++) {
                Identifier id = cornerId(output(), material, corner);
                output.add(id, new Loader(id, Kind.CORNER, material, corner, 0, source));
            }
            for (int corner = 0; corner < 4; corner++) for (int side = 1; side <= 3; side++) {
                Identifier id = capId(output(), material, corner, side);
                output.add(id, new Loader(id, Kind.CAP, material, corner, side, source));
            }
        }
    }
    /**
     * Pixels are stored row-major at index y * 32 + x; every builder below uses this same layout.
     */
    private static int[] pixels(NativeImage image) {
        if (image.getWidth() != SIZE || image.getHeight() != SIZE) throw new IllegalArgumentException("Ground overlay material must be 32x32");
        int[] result = new int[SIZE * SIZE]; for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) result[y * SIZE + x] = image.getPixel(x, y);
        return result;
    }
    /**
     * A texel comes from a where the pattern covers it and from b everywhere else, so the result
     * is fully opaque wherever both inputs are.
     */
    static int[] pairPixels(int[] a, int[] b, int pattern) {
        int[] result = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) {
            int p = y * SIZE + x; result[p] = DtcGroundPartition.covers(pattern, x, y) ? a[p] : b[p];
        }
        return result;
    }
    /**
     * The texel's RGB is kept and its top (alpha) byte is set to 0xff only on texels whose
     * partition owner is this corner, so the rest of the sprite becomes fully transparent.
     */
    static int[] cornerPixels(int[] material, int corner) {
        int[] result = new int[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) {
            int p = y * SIZE + x; result[p] = DtcGroundPartition.owner(x, y) == corner ? material[p] | 0xff000000
                    : material[p] & 0x00ffffff;
        }
        return result;
    }
    /**
     * Builds the sprite one column p at a time, where p runs along the edge and each row of the
     * result is one step inward from that edge. For sides 0 and 1 the edge coordinate is mirrored
     * (31 - p). A texel stays opaque only if the endpoints bitmask holds the bit for that edge
     * position's owner (1 for the side's first corner, 2 otherwise) and it lies within the cap
     * depth.
     */
    static int[] capPixels(int[] material, int corner, int side, int endpoints) {
        int a = DtcGroundPartition.firstCorner(side);
        int[] result = new int[SIZE * SIZE];
        for (int p = 0; p < SIZE; p++) {
            int edge = side == 0 || side == 1 ? SIZE - 1 - p : p;
            boolean endpointTexel = (endpoints & ((DtcGroundPartition.edgeOwner(side, edge) == a ? 1 : 2))) != 0;
            int keep = DtcStoneSideSource.capDepth(edge, corner);
            for (int inward = 0; inward < SIZE; inward++) {
                // The source is read from the matching border: side 0 from the top rows, side 2
                // from the bottom, side 1 from the right column and side 3 from the left.
                int y = side == 0 ? inward : side == 2 ? SIZE - 1 - inward : edge;
                int x = side == 1 ? SIZE - 1 - inward : side == 3 ? inward : edge;
                int texel = material[y * SIZE + x];
                result[inward * SIZE + p] = endpointTexel && inward < keep ? texel | 0xff000000 : texel & 0x00ffffff;
            }
        }
        return result;
    }
    /**
     * Chooses which pixel builder a Loader runs when its get method is called.
     */
    private enum Kind { PAIR, CORNER, CAP }
    /**
     * The allocator and the factory let cornerLoader supply its own image and sprite creation in
     * place of NATIVE_ALLOCATOR and SPRITE_FACTORY.
     */
    @FunctionalInterface interface ImageAllocator { NativeImage allocate(); }
    @FunctionalInterface interface SpriteFactory { SpriteContents create(Identifier id, NativeImage image); }
    static final ImageAllocator NATIVE_ALLOCATOR = () -> new NativeImage(NativeImage.Format.RGBA, SIZE, SIZE, false);
    static final SpriteFactory SPRITE_FACTORY = (id, image) -> new SpriteContents(id, new FrameSize(SIZE, SIZE), image);
    /**
     * Closes the image only if it never reached a SpriteContents. After the factory returns,
     * transferred is true and the image belongs to the sprite. A RuntimeException from filling the
     * image or from the factory is logged and produces null, which skips only this one sprite.
     */
    static @Nullable SpriteContents sprite(Identifier id, int[] pixels, ImageAllocator allocator, SpriteFactory factory) {
        NativeImage image = allocator.allocate(); boolean transferred = false;
        try { for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) image.setPixel(x, y, pixels[y * SIZE + x]);
            SpriteContents contents = factory.create(id, image); transferred = true; return contents;
        } catch (RuntimeException e) {
            LogUtils.getLogger().warn("Skipping DTC ground overlay sprite {}", id, e);
            return null;
        } finally { if (!transferred) image.close(); }
    }
    /**
     * Wraps the given pixels as material 0 and renders them as corner 0, so get returns those
     * pixels masked by cornerPixels to corner 0.
     */
    static DiscardableLoader cornerLoader(Identifier id, int[] pixels, ImageAllocator allocator, SpriteFactory factory) {
        return new Loader(id, Kind.CORNER, 0, 0, 0, new int[][] { pixels }, allocator, factory);
    }
    private static final class Loader implements DiscardableLoader {
        private final Identifier id; private final Kind kind; private final int first, second, third; private final int[][] source;
        private final ImageAllocator allocator; private final SpriteFactory factory;
        /**
         * Makes sure at most one sprite is ever built per loader, even when get and discard are
         * called from different threads.
         */
        private final AtomicBoolean consumed = new AtomicBoolean();
        private Loader(Identifier id, Kind kind, int first, int second, int third, int[][] source) {
            this(id, kind, first, second, third, source, NATIVE_ALLOCATOR, SPRITE_FACTORY); }
        private Loader(Identifier id, Kind kind, int first, int second, int third, int[][] source,
                       ImageAllocator allocator, SpriteFactory factory) {
            this.id = id; this.kind = kind; this.first = first; this.second = second; this.third = third; this.source = source;
            this.allocator = allocator; this.factory = factory;
        }
        @Override public @Nullable SpriteContents get(SpriteResourceLoader resources) {
            // Any call after the first one, and any call after discard, returns null without doing
            // any work.
            if (!consumed.compareAndSet(false, true)) return null;
            int[] pixels = switch (kind) {
                case PAIR -> pairPixels(source[first], source[second], third);
                case CORNER -> cornerPixels(source[first], second);
                case CAP -> capPixels(source[first], first, second, third);
            };
            return sprite(id, pixels, allocator, factory);
        }
        @Override public void discard() { consumed.set(true); }
    }
}
