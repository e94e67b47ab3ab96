/*
 * Verifies that the sand, snow block and snow layer models are unchanged native models by
 * rebuilding the quads they should contain and comparing them exactly. Sand must be a
 * WeightedVariants whose four random choices each lead to a different SingleVariant. The snow
 * states must each be a SingleVariant, and every one of these models must yield a single
 * SimpleModelWrapper. ProbeRandom fixes each random choice and fails the check if the model uses
 * randomness in any other way. Any mismatch, LinkageError or RuntimeException makes verify return
 * false rather than throw.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.math.Quadrant;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.Bruecke2K;
import de.calsator.neofab.neoforge.client.model.ExtraFaceData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.renderer.block.dispatch.SingleVariant;
import net.minecraft.client.renderer.block.dispatch.Variant;
import net.minecraft.client.renderer.block.dispatch.WeightedVariants;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.SimpleModelWrapper;
import net.minecraft.client.resources.model.cuboid.FaceBakery;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Checks that the sand and snow models are the unmodified native wrappers by rebaking their
 * expected quads and comparing them exactly.
 */
final class DtcNativeGroundModelProof {
    private DtcNativeGroundModelProof() {}

    /**
     * Returns true only if every sand selection, the snow block and all eight snow layer states
     * pass; it stops at the first failing check.
     */
    static boolean verify(Map<BlockState, BlockStateModel> memberModels) {
        try {
            BlockStateModel sand = memberModels.get(Blocks.SAND.defaultBlockState());
            if (sand == null || sand.getClass() != WeightedVariants.class) return false;
            // A pass-through interner means the expected quads are baked without a shared cache;
            // exactQuad compares values, not instances, so this does not change the result.
            ModelBaker.Interner interner = new ModelBaker.Interner() {
                @Override public Vector3fc vector(Vector3fc value) { return value; }
                @Override public BakedQuad.MaterialInfo materialInfo(BakedQuad.MaterialInfo value) { return value; }
            };
            List<BlockStateModel> sandVariants = new ArrayList<>(4);
            // Each selection is the value the model receives from nextInt(4) and also the expected
            // Y rotation passed to part, so selection 2 must match a 180-degree sand variant.
            for (int selection = 0; selection < 4; selection++) {
                ProbeRandom random = new ProbeRandom(selection);
                Object part = Bruecke2K.geometryKey(sand, null, BlockPos.ZERO,
                        Blocks.SAND.defaultBlockState(), random);
                // The contains check (by equals) forces the four selections to give four different
                // variants, so a model that ignores the random value fails.
                if (!random.complete() || !(part instanceof BlockStateModel native_part)
                        || native_part.getClass() != SingleVariant.class
                        || sandVariants.contains(native_part)) return false;
                sandVariants.add(native_part);
                SimpleModelWrapper wrapper = singlePart(native_part, Blocks.SAND.defaultBlockState());
                if (wrapper == null || !part(wrapper, "sand", selection, 8, interner)) return false;
                // The same selection is run again through Bruecke.collectParts on the weighted
                // model, and the result must be the very wrapper instance singlePart found for the
                // variant. This shows both paths reach the same part.
                ProbeRandom bruecke_random = new ProbeRandom(selection);
                List<BlockStateModelPart> bruecke_parts = new ArrayList<>(1);
                Bruecke.collectParts(sand, null, BlockPos.ZERO, Blocks.SAND.defaultBlockState(),
                        bruecke_random, bruecke_parts);
                if (!bruecke_random.complete() || bruecke_parts.size() != 1
                        || bruecke_parts.getFirst() != wrapper) return false;
            }
            // The full snow block is checked as eight layers, which gives a full 16-unit cube with
            // no rotation.
            SimpleModelWrapper fullSnow = singlePart(memberModels.get(Blocks.SNOW_BLOCK.defaultBlockState()),
                    Blocks.SNOW_BLOCK.defaultBlockState());
            if (fullSnow == null || !part(fullSnow, "snow", 0, 8, interner)) return false;
            // Layer count 8 is also full height, so its top face is expected among the culled
            // quads, like the snow block.
            for (int layers = 1; layers <= 8; layers++) {
                BlockState member = Blocks.SNOW.defaultBlockState()
                        .setValue(BlockStateProperties.LAYERS, layers);
                SimpleModelWrapper snow = singlePart(memberModels.get(member), member);
                if (snow == null || !part(snow, "snow", 0, layers, interner)) return false;
            }
            return true;
        } catch (LinkageError | RuntimeException exception) {
            return false;
        }
    }

    /**
     * Returns the model's only part, or null if the model is not a SingleVariant, asks for any
     * random value, or does not give exactly one part of the exact class SimpleModelWrapper.
     */
    private static SimpleModelWrapper singlePart(BlockStateModel model, BlockState state) {
        if (model == null || model.getClass() != SingleVariant.class) return null;
        // Selection -1 makes every nextInt call fail, so complete() requires that no random call
        // was made.
        ProbeRandom random = new ProbeRandom(-1);
        List<BlockStateModelPart> parts = new ArrayList<>(1);
        Bruecke.collectParts(model, null, BlockPos.ZERO, state, random, parts);
        return random.complete() && parts.size() == 1
                && parts.getFirst().getClass() == SimpleModelWrapper.class
                ? (SimpleModelWrapper) parts.getFirst() : null;
    }

    /**
     * Checks one wrapper against a cuboid that covers the full block width and is layers*2
     * sixteenths tall, rotated by rotationY quarter turns around Y. First it checks ambient
     * occlusion, the particle sprite and the quad counts. Then it rebuilds each of the six faces
     * and requires an exact match.
     */
    private static boolean part(SimpleModelWrapper wrapper, String material, int rotationY,
                                int layers, ModelBaker.Interner interner) {
        // The checks require six quads in total. They also require one unculled quad when layers
        // is below 8 (the top face of partial snow), and none at full height.
        if (!wrapper.useAmbientOcclusion() || wrapper.particleMaterial().forceTranslucent()) return false;
        TextureAtlasSprite sprite = wrapper.particleMaterial().sprite();
        if (!sprite.atlasLocation().equals(TextureAtlas.LOCATION_BLOCKS)
                || !sprite.contents().name().equals(Identifier.withDefaultNamespace("block/" + material))
                || sprite.contents().width() != 16 || sprite.contents().height() != 16
                || sprite.contents().isAnimated()
                || wrapper.quads().getAll().size() != 6
                || wrapper.getQuads(null).size() != (layers < 8 ? 1 : 0)) return false;
        // This must equal the actual quad's material info by equals: the sprite, the SOLID layer,
        // the cutout item sheets, no tint (-1), no shade override and zero light emission.
        BakedQuad.MaterialInfo material_info = new BakedQuad.MaterialInfo(sprite, ChunkSectionLayer.SOLID,
                Sheets.cutoutBlockItemSheet(), Sheets.cutoutBlockItemGlintSheet(),
                Sheets.cutoutItemGlintSpecialSheet(), -1, null, 0);
        Vector3f min = new Vector3f(0.0F);
        // The height is in sixteenths, so 3 layers gives max y 6 and 8 layers gives 16, a full
        // cube.
        Vector3f max = new Vector3f(16.0F, layers * 2.0F, 16.0F);
        Variant transform = new Variant(Identifier.withDefaultNamespace("block/" + material));
        ModelState expected_state = transform.withYRot(switch (rotationY) {
            case 0 -> Quadrant.R0;
            case 1 -> Quadrant.R90;
            case 2 -> Quadrant.R180;
            case 3 -> Quadrant.R270;
            // part is only called with 0 to 3. Any other value throws, and verify turns that into
            // false.
            default -> throw new IllegalArgumentException("unsupported native rotation");
        }).modelState().asModelState();
        for (Direction face : Direction.values()) {
            BakedQuad expected = Bruecke2K.quadBacken(interner, min, max,
                    FaceBakery.defaultFaceUV(min, max, face), Quadrant.R0, material_info, face,
                    expected_state, null, ExtraFaceData.DEFAULT);
            // On partial snow the top face has no cull direction, so it is looked up with null.
            // For example, with 3 layers the UP quad is found in getQuads(null), while every other
            // face is found under its own direction.
            Direction cull = layers < 8 && face == Direction.UP ? null : expected.direction();
            List<BakedQuad> quads = wrapper.getQuads(cull);
            if (quads.size() != 1 || !exactQuad(expected, quads.getFirst())) return false;
        }
        return true;
    }

    /**
     * Compares with exact float and packed UV equality and no tolerance. The corners are compared
     * in the same order, so a quad that starts at a different corner fails.
     */
    private static boolean exactQuad(BakedQuad expected, BakedQuad actual) {
        if (actual.direction() != expected.direction()
                || !actual.materialInfo().equals(expected.materialInfo())
                || !Bruecke.bakedNormals(actual).equals(Bruecke.bakedNormals(expected))
                || !Bruecke.bakedColors(actual).equals(Bruecke.bakedColors(expected))) return false;
        for (int index = 0; index < 4; index++) {
            Vector3fc left = actual.position(index);
            Vector3fc right = expected.position(index);
            if (left.x() != right.x() || left.y() != right.y() || left.z() != right.z()
                    || actual.packedUV(index) != expected.packedUV(index)) return false;
        }
        return true;
    }

    /** Allows only a single nextInt(4) call answered with the given selection; everything else is rejected. */
    private static final class ProbeRandom implements RandomSource {
        private final int selection;
        /**
         * Counts the nextInt(4) calls that were answered.
         */
        private int calls;
        /**
         * Stays true once any forbidden call happens, so complete() fails even if the caller
         * catches the exception.
         */
        private boolean invalid;

        ProbeRandom(int selection) {
            this.selection = selection;
        }

        boolean complete() {
            // A negative selection expects no calls at all, and any other selection expects
            // exactly one.
            return !invalid && calls == (selection < 0 ? 0 : 1);
        }

        private IllegalStateException forbidden() {
            invalid = true;
            return new IllegalStateException("non-native model random contract");
        }

        @Override public RandomSource fork() { throw forbidden(); }
        @Override public PositionalRandomFactory forkPositional() { throw forbidden(); }
        @Override public void setSeed(long seed) { throw forbidden(); }
        @Override public int nextInt() { throw forbidden(); }
        @Override public int nextInt(int bound) {
            // calls++ counts the first call as well, so a second nextInt(4) call also fails.
            if (selection < 0 || bound != 4 || calls++ != 0) throw forbidden();
            return selection;
        }
        @Override public long nextLong() { throw forbidden(); }
        @Override public boolean nextBoolean() { throw forbidden(); }
        @Override public float nextFloat() { throw forbidden(); }
        @Override public double nextDouble() { throw forbidden(); }
        @Override public double nextGaussian() { throw forbidden(); }
        public double triangle(double mode, double deviation) { throw forbidden(); }
        public float triangle(float mode, float deviation) { throw forbidden(); }
        @Override public int nextIntBetweenInclusive(int minimum, int maximum) { throw forbidden(); }
        @Override public int nextInt(int origin, int bound) { throw forbidden(); }
        @Override public void consumeCount(int count) { throw forbidden(); }
    }
}
