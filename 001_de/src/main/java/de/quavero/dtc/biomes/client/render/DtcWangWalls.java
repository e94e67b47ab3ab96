package de.quavero.dtc.biomes.client.render;

import com.mojang.logging.LogUtils;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.neoforge.client.event.ModelEvent;
import de.calsator.neofab.neoforge.client.model.quad.MutableQuad;
import de.quavero.dtc.biomes.client.DtcBiomesClientConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.util.TriState;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Wraps baked block state models whose quads use a texture that has a complete set of Wang tiles
 * in the {@code b7_biomes} resources. Each such quad is pre-baked once per tile, and the wrapped
 * model picks the tile per block position from corner colors hashed from the lattice position, so
 * neighboring blocks agree on the colors of their shared corners.
 */
public final class DtcWangWalls {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Enumerated part selection probes before the budget grows with requested bounds. */
    static final int ENUMERATED_PROBES = 128;

    /** Upper bound of enumerated part selection probes. */
    static final int MAX_ENUMERATED_PROBES = 4096;

    /** Mixed-seed probes for part selection after the enumerated ones. */
    static final int MIXED_SEEDS = 32;

    private static final Direction[] DIRECTIONS = Direction.values();
    private static final TextureAtlasSprite[] NO_TILES = new TextureAtlasSprite[0];

    static final String TILE_RESOURCE_DIRECTORY = "textures/block/wang";

    private DtcWangWalls() {
    }

    /** Wraps the baked block state models, unless disabled by the client config. */
    static void install(ModelEvent.ModifyBakingResult event) {
        if (!DtcBiomesClientConfig.wangWalls()) {
            LOGGER.info("DTC Wang walls: disabled by client config or -Ddtc.biomes.wang=false");
            return;
        }
        try {
            // A tile sprite is requested from the atlas only when its texture file is listed. An
            // absent tile therefore comes back as null, whatever the atlas would return for an
            // unknown id.
            Set<Identifier> presentTiles = presentTileSprites(Minecraft.getInstance().getResourceManager());
            Function<Identifier, TextureAtlasSprite> spriteGetter = guarded(
                    event.getBlockAtlasPreparations()::getSprite, presentTiles::contains);
            installUnchecked(event.getBakingResult().blockStateModels(), spriteGetter);
        } catch (LinkageError | RuntimeException e) {
            // Keep the unwrapped models rather than failing the reload.
            LOGGER.warn("DTC Wang walls: disabled for this reload after an unexpected model", e);
        }
    }

    // ---- discovery ----

    /** @return the sprite ids of every {@code b7_biomes} tile texture present in the resources */
    static Set<Identifier> presentTileSprites(ResourceManager resourceManager) {
        Set<Identifier> present = new HashSet<>();
        for (Identifier id : resourceManager.listResources(TILE_RESOURCE_DIRECTORY,
                resource -> "b7_biomes".equals(resource.getNamespace()) && resource.getPath().endsWith(".png")).keySet()) {
            Identifier spriteId = spriteIdOf(id);
            if (spriteId != null) {
                present.add(spriteId);
            }
        }
        return present;
    }

    /** @return the texture sprite id of {@code textures/<...>.png}, or {@code null} when impossible */
    static @Nullable Identifier spriteIdOf(Identifier resourceId) {
        String path = resourceId.getPath();
        if (!path.startsWith("textures/") || !path.endsWith(".png")) {
            return null;
        }
        // For example, b7_biomes:textures/block/wang/minecraft/stone/05.png becomes
        // b7_biomes:block/wang/minecraft/stone/05.
        return Identifier.fromNamespaceAndPath(resourceId.getNamespace(),
                path.substring("textures/".length(), path.length() - ".png".length()));
    }

    /** @return a sprite getter returning {@code null} for sprites the resources did not list */
    static Function<Identifier, TextureAtlasSprite> guarded(Function<Identifier, TextureAtlasSprite> atlas, Predicate<Identifier> present) {
        // A null result is what tiles() treats as a missing tile.
        return id -> present.test(id) ? atlas.apply(id) : null;
    }

    // ---- wrapping ----

    private static void installUnchecked(Map<BlockState, BlockStateModel> bakedModels, Function<Identifier, TextureAtlasSprite> spriteGetter) {
        Map<Identifier, TextureAtlasSprite[]> tileCache = new HashMap<>();
        // Null values record parts already found not to be Wang-typed.
        IdentityHashMap<BlockStateModelPart, @Nullable WangPart> wrapped = new IdentityHashMap<>();
        Map<BlockState, Boolean> wrappedStates = new IdentityHashMap<>();
        int wangQuads = 0;
        List<Map.Entry<BlockState, BlockStateModel>> entries = new ArrayList<>(bakedModels.entrySet());

        // Sample parts in parallel, then merge in the original order.
        List<List<BlockStateModelPart>> sampled = entries.parallelStream()
                .map(entry -> sampleParts((random, out) -> collectStaticParts(entry.getValue(), random, out)))
                .toList();
        for (int i = 0; i < entries.size(); i++) {
            BlockState state = entries.get(i).getKey();
            boolean any = false;
            for (BlockStateModelPart part : sampled.get(i)) {
                @Nullable WangPart wangPart = wrapped.get(part);
                // A null from get means either not yet built or built and not Wang-typed.
                // containsKey tells the two apart, so each distinct part is built only once.
                if (wangPart == null && !wrapped.containsKey(part)) {
                    wangPart = WangPart.build(part, spriteGetter, tileCache);
                    wrapped.put(part, wangPart);
                    if (wangPart != null) {
                        wangQuads += wangPart.wangQuadCount;
                    }
                }
                // One Wang-typed part among the sampled ones is enough to wrap the whole state.
                any |= wangPart != null;
            }
            if (any) {
                wrappedStates.put(state, Boolean.TRUE);
            }
        }

        if (wrappedStates.isEmpty()) {
            LOGGER.info("DTC Wang walls: no complete Wang tile set in the blocks atlas, nothing wrapped");
            return;
        }
        IdentityHashMap<BlockStateModelPart, WangPart> table = new IdentityHashMap<>();
        wrapped.forEach((part, wang) -> {
            if (wang != null) {
                table.put(part, wang);
            }
        });
        Map<BlockStateModelPart, WangPart> frozenTable = Collections.unmodifiableMap(table);
        // Every wrapped model shares the same read-only table.
        bakedModels.replaceAll((state, model) ->
                wrappedStates.containsKey(state) ? new DtcWangBlockStateModel(model, frozenTable) : model);

        // This counts textures with at least one full set. Cached empty results for textures
        // without tiles are left out.
        long patterns = tileCache.values().stream().filter(tiles -> tiles.length >= 16).count();
        LOGGER.info("DTC Wang walls: {} texture set(s), {} block state(s) wrapped, {} face(s) pre-baked x{}",
                patterns, wrappedStates.size(), wangQuads, DtcWangMath.TILES);
    }

    /** Collects the model's parts for the given random source. */
    private static void collectStaticParts(BlockStateModel model, RandomSource random, List<BlockStateModelPart> out) {
        model.collectParts(random, out);
    }

    /**
     * Collects a part sampler's output over enumerated probes, starting with
     * {@link #ENUMERATED_PROBES} and growing to the largest requested bound, at most
     * {@link #MAX_ENUMERATED_PROBES}, then over {@link #MIXED_SEEDS} seeded random sources. Stops
     * after the first probe when it drew nothing random, and as soon as a sampler throws.
     *
     * @return the sampled parts in first-seen order, deduplicated by reference
     */
    static List<BlockStateModelPart> sampleParts(PartSampler sampler) {
        IdentityHashMap<BlockStateModelPart, Boolean> seen = new IdentityHashMap<>();
        List<BlockStateModelPart> parts = new ArrayList<>(4);
        List<BlockStateModelPart> scratch = new ArrayList<>(4);
        int budget = ENUMERATED_PROBES;
        for (int tick = 0; tick < budget; tick++) {
            scratch.clear();
            // The probe index drives every bounded draw. For example, a model choosing with
            // nextInt(3) gets 0, 1, 2, 0, ... across successive probes.
            EnumeratingRandom random = new EnumeratingRandom(tick);
            try {
                sampler.collect(random, scratch);
            } catch (RuntimeException e) {
                // A model rejected a probe: the samples gathered so far stand.
                return parts;
            }
            for (BlockStateModelPart part : scratch) {
                if (seen.put(part, Boolean.TRUE) == null) {
                    parts.add(part);
                }
            }
            // Only the first probe is checked. A model that draws nothing random returns the same
            // parts every time.
            if (tick == 0 && !random.used) {
                return parts; // random-free model: one probe is the complete answer
            }
            // The budget grows to the largest bound seen, capped at 4096, so a choice among more
            // than 128 options is still enumerated fully. The budget never shrinks.
            budget = Math.max(budget, Math.min(MAX_ENUMERATED_PROBES, random.maxBound));
        }
        for (int seed = 0; seed < MIXED_SEEDS; seed++) {
            scratch.clear();
            try {
                // Seeded sources reach parts that enumeration cannot, such as choices made by
                // unbounded draws or by several bounded draws combined. The seeds are fixed, so
                // every reload samples alike.
                sampler.collect(RandomSource.create(DtcWangMath.mix(25_214_903_917L + seed)), scratch);
            } catch (RuntimeException e) {
                // Parts gathered before the failing seed are still returned.
                break;
            }
            for (BlockStateModelPart part : scratch) {
                if (seen.put(part, Boolean.TRUE) == null) {
                    parts.add(part);
                }
            }
        }
        return parts;
    }

    /**
     * @return the tile sprites of a texture: its consecutive complete sets of 16, at most
     *         {@link DtcWangMath#MAX_SETS}, in set order, or none; cached per texture
     */
    private static TextureAtlasSprite[] tiles(Identifier texture, Function<Identifier, TextureAtlasSprite> spriteGetter,
            Map<Identifier, TextureAtlasSprite[]> tileCache) {
        // A cached empty array also short-circuits, so textures without tiles are probed only
        // once.
        TextureAtlasSprite[] cached = tileCache.get(texture);
        if (cached != null) {
            return cached;
        }
        List<TextureAtlasSprite> found = new ArrayList<>(DtcWangMath.TILES);
        for (int set = 0; set < DtcWangMath.MAX_SETS; set++) {
            TextureAtlasSprite[] setTiles = new TextureAtlasSprite[DtcWangMath.TILES];
            boolean complete = true;
            for (int tile = 0; tile < DtcWangMath.TILES && complete; tile++) {
                TextureAtlasSprite sprite = spriteGetter.apply(Identifier.fromNamespaceAndPath("b7_biomes",
                        DtcWangMath.tilePath(texture.getNamespace(), texture.getPath(), set * DtcWangMath.TILES + tile)));
                // An atlas missing-texture sprite counts as an absent tile.
                if (sprite != null && !sprite.contents().name().equals(MissingTextureAtlasSprite.getLocation())) {
                    setTiles[tile] = sprite;
                } else {
                    complete = false;
                }
            }
            if (!complete) {
                // For example, if sets 0 and 2 are complete but set 1 is not, only the 16 sprites
                // of set 0 are used.
                break; // only consecutive complete sets count
            }
            found.addAll(List.of(setTiles));
        }
        // The length is always 0, 16, 32, 48 or 64.
        TextureAtlasSprite[] result = found.isEmpty() ? NO_TILES : found.toArray(new TextureAtlasSprite[0]);
        tileCache.put(texture, result);
        return result;
    }

    /**
     * A random source whose bounded draws return the probe index modulo the bound, so successive
     * probes enumerate the choices; it records whether it was used and the largest bound asked
     * for. Other draws go to a seeded fallback.
     */
    static final class EnumeratingRandom implements RandomSource {
        private final int probe;
        private final RandomSource fallback;
        boolean used;
        int maxBound;

        EnumeratingRandom(int probe) {
            this.probe = probe;
            // The fallback is seeded from the probe, so draws that cannot be enumerated repeat
            // identically for a given probe.
            this.fallback = RandomSource.create(DtcWangMath.mix(probe + 1L));
        }

        private int bounded(int bound) {
            this.used = true;
            if (bound > this.maxBound) {
                this.maxBound = bound;
            }
            // For example, probe 5 with bound 3 returns 2.
            return Math.floorMod(this.probe, bound);
        }

        @Override
        public int nextInt(int bound) {
            // Non-positive bounds are left to the fallback.
            if (bound <= 0) {
                this.used = true;
                return this.fallback.nextInt(bound);
            }
            return bounded(bound);
        }

        @Override
        public int nextInt(int origin, int bound) {
            if (bound <= origin) {
                this.used = true;
                return this.fallback.nextInt(origin, bound);
            }
            // For example, origin 2, bound 5 and probe 4 give 2 + 4 mod 3 = 3.
            return origin + bounded(bound - origin);
        }

        @Override
        public int nextIntBetweenInclusive(int min, int max) {
            if (max < min) {
                this.used = true;
                return this.fallback.nextIntBetweenInclusive(min, max);
            }
            // An inclusive range holds max - min + 1 values.
            return min + bounded(max - min + 1);
        }

        @Override
        public boolean nextBoolean() {
            // Enumerated like a bound of 2.
            return bounded(2) == 1;
        }

        @Override
        public RandomSource fork() {
            // Forked streams are not enumerated, so any fork means one probe cannot be the
            // complete answer.
            this.used = true;
            return this.fallback.fork();
        }

        @Override
        public PositionalRandomFactory forkPositional() {
            this.used = true;
            return this.fallback.forkPositional();
        }

        @Override
        public void setSeed(long seed) {
            // After a reseed, later draws cannot be predicted from the probe alone.
            this.used = true;
            this.fallback.setSeed(seed);
        }

        // Unbounded draws cannot be enumerated: they mark the source as used and go to the fallback.

        @Override
        public int nextInt() {
            this.used = true;
            return this.fallback.nextInt();
        }

        @Override
        public long nextLong() {
            this.used = true;
            return this.fallback.nextLong();
        }

        @Override
        public float nextFloat() {
            this.used = true;
            return this.fallback.nextFloat();
        }

        @Override
        public double nextDouble() {
            this.used = true;
            return this.fallback.nextDouble();
        }

        @Override
        public double nextGaussian() {
            this.used = true;
            return this.fallback.nextGaussian();
        }

        @Override
        public void consumeCount(int count) {
            this.used = true;
            this.fallback.consumeCount(count);
        }
    }

    /** A part-sampling strategy: collects a state's parts for one random source. */
    @FunctionalInterface
    interface PartSampler {
        void collect(RandomSource random, List<BlockStateModelPart> out);
    }

    /**
     * The part the wrapped block models dispatch: delegates everything, except {@code getQuads}
     * swaps the Wang-typed quads for their position's variant.
     */
    private static final class SelectedPart implements BlockStateModelPart {
        private final WangPart wang;
        private final int x;
        private final int y;
        private final int z;

        private SelectedPart(WangPart wang, int x, int y, int z) {
            this.wang = wang;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable Direction side) {
            // Index 6 holds the unculled list for a null side.
            int list = side == null ? WangPart.UNCULLED : side.ordinal();
            // The variant array is parallel to this list by index, as it was built from the same
            // part's getQuads.
            List<BakedQuad> source = this.wang.source.getQuads(side);
            WangQuad @Nullable [] variants = this.wang.byList[list];
            if (variants == null) {
                return source; // no Wang quad on this list: the delegate's own list verbatim
            }
            if (variants.length == 1) {
                WangQuad wangQuad = variants[0];
                // A one-quad list with a variant array always holds a Wang quad. Its prebuilt
                // singleton list is returned without allocating.
                return wangQuad == null ? source : wangQuad.singletons[wangQuad.index(this.x, this.y, this.z)];
            }
            // Mixed lists are copied on each call, with non-Wang quads kept in their places.
            List<BakedQuad> out = new ArrayList<>(source.size());
            for (int i = 0; i < source.size(); i++) {
                WangQuad wangQuad = variants[i];
                out.add(wangQuad == null ? source.get(i) : wangQuad.select(this.x, this.y, this.z));
            }
            return out;
        }

        @Override
        public boolean useAmbientOcclusion() {
            return this.wang.source.useAmbientOcclusion();
        }

        public TriState ambientOcclusion() {
            return Bruecke.ambientOcclusion(this.wang.source);
        }

        @Override
        public Material.Baked particleMaterial() {
            return this.wang.source.particleMaterial();
        }

        @Override
        public int materialFlags() {
            return this.wang.source.materialFlags();
        }
    }

    /**
     * Per-part wrap data: the source part plus, per {@code Direction} ordinal (and the unculled
     * list at index 6), an array parallel to that list holding each Wang-typed quad's pre-baked
     * variants, or {@code null} entirely for lists without Wang quads.
     */
    static final class WangPart {
        /**
         * Ordinals 0..5 are the Direction lists. Index 6 is the unculled list.
         */
        private static final int UNCULLED = 6;

        final BlockStateModelPart source;
        final WangQuad @Nullable [] [] byList;
        final int wangQuadCount;

        private WangPart(BlockStateModelPart source, WangQuad @Nullable [] [] byList, int wangQuadCount) {
            this.source = source;
            this.byList = byList;
            this.wangQuadCount = wangQuadCount;
        }

        /** @return the wrapped part, or {@code null} when no quad of any list is Wang-typed */
        static @Nullable WangPart build(BlockStateModelPart part, Function<Identifier, TextureAtlasSprite> spriteGetter,
                Map<Identifier, TextureAtlasSprite[]> tileCache) {
            WangQuad[] @Nullable [] byList = new WangQuad[UNCULLED + 1][];
            int wangQuadCount = 0;
            for (int list = 0; list <= UNCULLED; list++) {
                List<BakedQuad> quads = part.getQuads(list == UNCULLED ? null : DIRECTIONS[list]);
                @Nullable WangQuad[] listVariants = null;
                for (int i = 0; i < quads.size(); i++) {
                    @Nullable WangQuad variant = wangQuad(quads.get(i), spriteGetter, tileCache);
                    if (variant != null) {
                        // The array is allocated only on the first Wang quad, so lists without any
                        // stay null and SelectedPart returns them untouched.
                        if (listVariants == null) {
                            listVariants = new WangQuad[quads.size()];
                        }
                        listVariants[i] = variant;
                        wangQuadCount++;
                    }
                }
                byList[list] = listVariants;
            }
            return wangQuadCount == 0 ? null : new WangPart(part, byList, wangQuadCount);
        }

        /** @return the quad's pattern variants, or {@code null} when the quad is not Wang-typed */
        private static @Nullable WangQuad wangQuad(BakedQuad quad, Function<Identifier, TextureAtlasSprite> spriteGetter,
                Map<Identifier, TextureAtlasSprite[]> tileCache) {
            BakedQuad.MaterialInfo material = quad.materialInfo();
            TextureAtlasSprite sprite = material.sprite();
            if (sprite == null || material.layer() == null || material.itemRenderType() == null) {
                return null; // no sprite or render types to re-bake the variants with
            }
            // Tiles are looked up and cached by the sprite's texture name.
            TextureAtlasSprite[] tiles = tiles(sprite.contents().name(), spriteGetter, tileCache);
            if (tiles.length < DtcWangMath.TILES) {
                return null; // no complete tile set for this texture
            }
            // Normalize the quad's atlas UVs to the sprite's 0..1 range.
            float sprite0U = sprite.getU(0.0F);
            float spanU = sprite.getU(1.0F) - sprite0U;
            float sprite0V = sprite.getV(0.0F);
            float spanV = sprite.getV(1.0F) - sprite0V;
            if (spanU == 0.0F || spanV == 0.0F) {
                return null; // zero-sized sprite
            }

            float[] bx = new float[4];
            float[] by = new float[4];
            float[] bz = new float[4];
            float[] u = new float[4];
            float[] v = new float[4];
            for (int i = 0; i < 4; i++) {
                Vector3fc position = quad.position(i);
                bx[i] = position.x();
                by[i] = position.y();
                bz[i] = position.z();
                long uv = quad.packedUV(i);
                // For example, a quad spanning the whole sprite gets u = 0 and u = 1 at its edges.
                u[i] = (UVPair.unpackU(uv) - sprite0U) / spanU;
                v[i] = (UVPair.unpackV(uv) - sprite0V) / spanV;
            }
            int[] frame = DtcWangMath.frame(bx, by, bz, u, v);
            if (frame == null) {
                return null; // not an axis-aligned quad on the half-block grid
            }

            BakedQuad[] variants = new BakedQuad[tiles.length];
            for (int i = 0; i < variants.length; i++) {
                // Each variant is a copy of the quad with its UV moved onto tile i, keeping the
                // quad's layer and render types.
                variants[i] = new MutableQuad().setFrom(quad).setSpriteAndMoveUv(tiles[i], material.layer(),
                        material.itemRenderType(), material.itemGlintRenderType(), material.itemGlintSpecialRenderType()).toBakedQuad();
            }
            // The face ordinal is the kind hashed into the corner colors. Faces of different
            // directions at the same lattice point therefore get independent colors.
            return new WangQuad(frame, quad.direction().ordinal(), variants);
        }

        BlockStateModelPart select(BlockPos pos) {
            // A new part is created per call, carrying only the position.
            return new SelectedPart(this, pos.getX(), pos.getY(), pos.getZ());
        }
    }

    /** One Wang-typed quad of a part: its pattern variants plus how each variant is selected. */
    static final class WangQuad {
        final int[] frame;
        final int face;
        final BakedQuad[] variants;
        final List<BakedQuad>[] singletons;
        /** Number of 16-tile sets (center-fill variants). */
        final int sets;

        private WangQuad(int[] frame, int face, BakedQuad[] variants) {
            this.frame = frame;
            this.face = face;
            this.variants = variants;
            // For example, 48 variants make 3 sets, and 16 make one, which disables the
            // center-fill choice.
            this.sets = variants.length / DtcWangMath.TILES;
            // Prebuilt one-element lists let single-quad lists return without allocating.
            this.singletons = new List[variants.length];
            for (int i = 0; i < variants.length; i++) {
                this.singletons[i] = List.of(variants[i]);
            }
        }

        BakedQuad select(int x, int y, int z) {
            return this.variants[index(x, y, z)];
        }

        int index(int x, int y, int z) {
            return DtcWangMath.tileFor(this.frame, this.face, x, y, z, this.sets);
        }
    }
}
