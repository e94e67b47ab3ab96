/*
 * Builds the surface rule tree that picks top, filler and slope blocks for five DTC land biomes,
 * and puts that tree ahead of a supplied vanilla rule. forGenerator and forRiverSurfacePass are
 * the entry points. Both resolve the live biome registry and then call rules(), which caches one
 * DTC tree per registry and vanilla-rule pair in a volatile field, using double-checked locking on
 * the class. A second cache holds the Overworld composition and is dropped whenever the registry
 * cache is rebuilt. CacheLifetime empties both caches when the server stops.
 */
package de.quavero.dtc.biomes.worldgen;

import de.calsator.neofab.Bruecke2;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.event.server.ServerStoppedEvent;
import de.quavero.dtc.biomes.DtcBiomeKeys;
import de.quavero.dtc.biomes.api.DtcNaturalGroundMaterials;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Noises;
import net.minecraft.world.level.levelgen.material.MaterialRules;
import net.minecraft.world.level.levelgen.material.rule.MaterialRule;
import net.minecraft.world.level.levelgen.placement.CaveSurface;

/**
 * Composition of DTC's per-biome surface rules with the vanilla surface rule, cached per bound biome registry.
 * <p>
 * The DTC rule tree is always evaluated before the vanilla rule tree.
 */
public final class DtcSurfaceRules {

    /**
     * Holds the last built registry and vanilla pair. It is read without locking and replaced only
     * inside blocks synchronized on the class, and a cache hit is decided by reference identity,
     * not equals.
     */
    private static volatile RegistryRules cachedRules;
    /**
     * Holds the Overworld-generator composition, which embeds the DTC tree of cachedRules, so it
     * is cleared whenever that tree is rebuilt.
     */
    private static volatile RuleCache legacyCache;

    private DtcSurfaceRules() {
    }

    /**
     * Extracts the live registry from a bound source instead of assuming that generators share one.  Throws if no
     * possible biome is a reference bound to a registry.
     */
    static HolderLookup.RegistryLookup<Biome> biomeLookup(BiomeSource source) {
        // Takes the first possible biome that is a reference with a non-null unwrapped lookup and
        // skips the others. Each generator's source is checked on its own, so generators bound to
        // different registries get different rule trees.
        for (Holder<Biome> holder : source.possibleBiomes()) {
            if (holder instanceof Holder.Reference<Biome> reference
                    && Bruecke2.unwrapLookup(reference) != null) {
                return Bruecke2.unwrapLookup(reference);
            }
        }
        throw new IllegalStateException("Block 7 surface rules require the actual bound biome registry");
    }

    private static RegistryRules rules(HolderLookup.RegistryLookup<Biome> biomes, MaterialRule vanilla) {
        // Fast path without locking: a snapshot that matches both the registry and the vanilla
        // rule by identity is reused as is.
        RegistryRules snapshot = cachedRules;
        if (snapshot != null && snapshot.biomes() == biomes && snapshot.vanilla() == vanilla) {
            return snapshot;
        }
        synchronized (DtcSurfaceRules.class) {
            // Re-reads the field under the lock, so a thread that waited does not rebuild what
            // another thread has just stored.
            RegistryRules current = cachedRules;
            if (current == null || current.biomes() != biomes || current.vanilla() != vanilla) {
                MaterialRule dtc = createRules(biomes);
                current = new RegistryRules(biomes, dtc, vanilla, MaterialRules.sequence(dtc, vanilla));
                cachedRules = current;
                // The old Overworld composition holds the previous DTC tree, so it must not
                // survive a rebuild.
                legacyCache = null;
            }
            return current;
        }
    }

    /**
     * Generator-specific surface resolution.  Generators other than DTC v4 and the custom Overworld generator keep
     * the given rule.  DTC v4 gets the DTC rules followed by the vanilla rule; the custom Overworld generator gets the
     * DTC rules followed by its decoded surface rule, which must not be null.
     */
    public static MaterialRule forGenerator(ChunkGenerator generator, MaterialRule vanilla) {
        // A null generator also takes this branch, since instanceof is false for null.
        if (!(generator instanceof DtcV4ChunkGenerator)
                && !(generator instanceof DtcOverworldChunkGenerator)) {
            return vanilla;
        }
        // The registry is resolved first, so a DTC generator whose source has no bound reference
        // throws here, before the null check on the vanilla rule.
        RegistryRules snapshot = rules(biomeLookup(generator.getBiomeSource()), vanilla);
        if (generator instanceof DtcV4ChunkGenerator) {
            return snapshot.composed();
        }
        // This check runs only on the Overworld path, because the v4 branch returns before
        // reaching it.
        if (vanilla == null) {
            throw new IllegalArgumentException("decoded Overworld surface rule is required");
        }
        // Keyed on the decoded rule alone. A registry change is still handled, because rules()
        // clears legacyCache whenever it rebuilds.
        RuleCache cached = legacyCache;
        if (cached != null && cached.decoded() == vanilla) {
            return cached.composed();
        }
        synchronized (DtcSurfaceRules.class) {
            cached = legacyCache;
            if (cached == null || cached.decoded() != vanilla) {
                // The composition is the DTC rules first and the decoded Overworld rule second;
                // the composed value of RegistryRules is not used here.
                cached = new RuleCache(
                        vanilla,
                        MaterialRules.sequence(snapshot.dtc(), vanilla));
                legacyCache = cached;
            }
            return cached.composed();
        }
    }

    /**
     * Applies the river pass to submerged surface floors of vanilla river biomes, after the DTC rules and before the
     * vanilla rule.
     */
    public static MaterialRule forRiverSurfacePass(DtcRiverSurfacePass pass, MaterialRule vanilla) {
        // Only the DTC tree comes from the cache; the river branch and the three-part sequence are
        // built fresh on every call. This call may also replace the cached snapshot if the pass
        // brings a different registry or vanilla rule.
        RegistryRules snapshot = rules(pass.biomeLookup(), vanilla);
        // The conditions nest, so the pass fires only in River or Frozen River, above the
        // preliminary surface, when waterBlockCheck(0, 0) holds, and on the top floor block;
        // anything else falls through to the vanilla rule.
        MaterialRule rivers = MaterialRules.ifTrue(
                MaterialRules.isBiome(snapshot.biomes(), Biomes.RIVER, Biomes.FROZEN_RIVER),
                MaterialRules.ifTrue(
                        MaterialRules.abovePreliminarySurface(),
                        MaterialRules.ifTrue(
                                MaterialRules.waterBlockCheck(0, 0),
                                MaterialRules.ifTrue(
                                        MaterialRules.stoneDepthCheck(0, false, CaveSurface.FLOOR),
                                        pass))));
        // The DTC rules match only DTC biome keys, so vanilla rivers fall through them to the
        // river branch, and anything left over goes to vanilla.
        return MaterialRules.sequence(snapshot.dtc(), rivers, vanilla);
    }

    /**
     * Holds the identity key (biomes, vanilla), the DTC-only tree, and the DTC-then-vanilla
     * sequence built from them.
     */
    private record RegistryRules(
            HolderLookup.RegistryLookup<Biome> biomes,
            MaterialRule dtc,
            MaterialRule vanilla,
            MaterialRule composed
    ) {
    }

    /** Surface palette of a natural-ground family, indexed by the family's ordinal. */
    static MaterialRule landPalette(DtcNaturalGroundMaterials.Family family) {
        // An ordinal of 5 or more throws ArrayIndexOutOfBoundsException. The array order alone
        // decides which palette each ordinal gets.
        return LAND_PALETTES[family.ordinal()];
    }

    /**
     * Built once when the class is initialised, separately from the trees that createRules makes
     * for each registry.
     */
    private static final MaterialRule[] LAND_PALETTES = {
            pineForest(), burntForest(), desert(), snow(), radioactiveWasteland()
    };

    /**
     * Each biome gets its own isBiome guard, and the whole sequence runs only above the
     * preliminary surface. A position in none of the five biomes yields no block, so the next rule
     * in the caller's sequence decides.
     */
    private static MaterialRule createRules(HolderGetter<Biome> biomes) {
        MaterialRule surfaces = MaterialRules.sequence(
                biomeRule(biomes, DtcBiomeKeys.PINE_FOREST, pineForest()),
                biomeRule(biomes, DtcBiomeKeys.BURNT_FOREST, burntForest()),
                biomeRule(biomes, DtcBiomeKeys.DESERT, desert()),
                biomeRule(biomes, DtcBiomeKeys.SNOW, snow()),
                biomeRule(biomes, DtcBiomeKeys.RADIOACTIVE_WASTELAND, radioactiveWasteland()));
        return MaterialRules.ifTrue(MaterialRules.abovePreliminarySurface(), surfaces);
    }

    /**
     * The top is grass by default and varied by secondary noise, the filler is dirt with the same
     * gravel and stone bands, and steep top blocks become stone.
     */
    private static MaterialRule pineForest() {
        return ordinarySurface(
                palette(
                        Blocks.GRASS_BLOCK,
                        band(-1.000, -0.929, Blocks.GRAVEL),
                        band(-0.929, -0.827, Blocks.STONE),
                        band(-0.827, -0.667, Blocks.MOSS_BLOCK),
                        band(-0.667, -0.289, Blocks.PODZOL),
                        band(-0.289, -0.045, Blocks.COARSE_DIRT)),
                palette(
                        Blocks.DIRT,
                        band(-1.000, -0.929, Blocks.GRAVEL),
                        band(-0.929, -0.827, Blocks.STONE)),
                Blocks.STONE);
    }

    private static MaterialRule burntForest() {
        // One palette serves as both top and filler, and the noise is 2D, so a column gets the
        // same block at the surface and beneath it.
        MaterialRule scorchedVaried = palette(
                Blocks.COARSE_DIRT,
                band(-1.000, -0.618, Blocks.TUFF),
                band(-0.618, -0.285, Blocks.DYED_TERRACOTTA.pick(DyeColor.GRAY)),
                band(-0.285, 0.009, Blocks.BASALT),
                band(0.009, 0.232, Blocks.BLACKSTONE),
                band(0.232, 0.372, Blocks.DYED_TERRACOTTA.pick(DyeColor.BROWN)),
                band(0.372, 0.472, Blocks.GRAVEL));
        return ordinarySurface(scorchedVaried, scorchedVaried, Blocks.BASALT);
    }

    private static MaterialRule desert() {
        MaterialRule top = desertTop();
        MaterialRule filler = desertFiller();
        // Works like ordinarySurface but adds a third layer: below the filler, a further
        // stone-depth check with an extra range argument of 6 fills with plain sandstone.
        return MaterialRules.sequence(
                MaterialRules.ifTrue(
                        MaterialRules.stoneDepthCheck(0, false, CaveSurface.FLOOR),
                        MaterialRules.sequence(
                                MaterialRules.ifTrue(MaterialRules.steep(),
                                        state(Blocks.DYED_TERRACOTTA.pick(DyeColor.ORANGE))),
                                top)),
                MaterialRules.ifTrue(
                        MaterialRules.stoneDepthCheck(0, true, CaveSurface.FLOOR),
                        filler),
                MaterialRules.ifTrue(
                        MaterialRules.stoneDepthCheck(0, true, 6, CaveSurface.FLOOR),
                        state(Blocks.SANDSTONE)));
    }

    private static MaterialRule desertTop() {
        // The bands overlap and earlier ones win. Noise 0.872 gives gravel, 0.880 gives orange
        // terracotta, and 0.920 gives gravel again, while -0.5 is outside every band and stays
        // sand.
        return palette(
                Blocks.SAND,
                band(-1.000, -0.850, Blocks.RED_SAND),
                band(0.875, 0.900, Blocks.DYED_TERRACOTTA.pick(DyeColor.ORANGE)),
                band(0.870, 0.930, Blocks.GRAVEL),
                band(0.970, 0.985, Blocks.COARSE_DIRT));
    }

    private static MaterialRule desertFiller() {
        // The gap from -0.650 to -0.500, and everything above -0.350, falls back to sandstone.
        return palette(
                Blocks.SANDSTONE,
                band(-1.000, -0.760, Blocks.RED_SANDSTONE),
                band(-0.760, -0.650, Blocks.RED_SAND),
                band(-0.500, -0.400, Blocks.DYED_TERRACOTTA.pick(DyeColor.ORANGE)),
                band(-0.400, -0.350, Blocks.TERRACOTTA));
    }

    private static MaterialRule snow() {
        // Steep top blocks use the snow block itself. The top palette leaves -0.410 to 0.500, and
        // everything above 0.750, as snow.
        return ordinarySurface(
                palette(
                        Blocks.SNOW_BLOCK,
                        band(-1.000, -0.620, Blocks.PODZOL),
                        band(-0.620, -0.410, Blocks.GRASS_BLOCK),
                        band(0.500, 0.650, Blocks.GRAVEL),
                        band(0.650, 0.750, Blocks.STONE)),
                palette(
                        Blocks.DIRT,
                        band(-1.000, -0.620, Blocks.PODZOL),
                        band(-0.620, -0.410, Blocks.STONE),
                        band(-0.410, -0.290, Blocks.PACKED_ICE),
                        band(0.650, 0.750, Blocks.GRAVEL)),
                Blocks.SNOW_BLOCK);
    }

    private static MaterialRule radioactiveWasteland() {
        // Values from 0.440 upward fall back to gravel, and steep top blocks become deepslate.
        MaterialRule barrenVaried = palette(
                Blocks.GRAVEL,
                band(-1.000, -0.596, Blocks.TUFF),
                band(-0.596, -0.290, Blocks.DEEPSLATE),
                band(-0.290, 0.100, Blocks.COARSE_DIRT),
                band(0.100, 0.318, Blocks.DYED_TERRACOTTA.pick(DyeColor.BROWN)),
                band(0.318, 0.418, Blocks.BLACKSTONE),
                band(0.418, 0.440, Blocks.RED_SAND));
        return ordinarySurface(barrenVaried, barrenVaried, Blocks.DEEPSLATE);
    }

    private static MaterialRule biomeRule(HolderGetter<Biome> biomes, ResourceKey<Biome> biome, MaterialRule rules) {
        return MaterialRules.ifTrue(MaterialRules.isBiome(biomes, biome), rules);
    }

    /** Top layer (with a steep-slope override) followed by the filler layer beneath it. */
    private static MaterialRule ordinarySurface(MaterialRule surface, MaterialRule filler, Block wallFiller) {
        // Order matters here. Steep is tested before the surface palette so that slopes override
        // it, and the top-floor check comes before the under-floor check so the top block is not
        // replaced by filler.
        return MaterialRules.sequence(
                MaterialRules.ifTrue(
                        MaterialRules.stoneDepthCheck(0, false, CaveSurface.FLOOR),
                        MaterialRules.sequence(
                                MaterialRules.ifTrue(MaterialRules.steep(), state(wallFiller)),
                                surface)),
                MaterialRules.ifTrue(
                        MaterialRules.stoneDepthCheck(0, true, CaveSurface.FLOOR),
                        filler));
    }

    private static MaterialRule palette(Block base, Band... bands) {
        // One extra slot holds the unconditional base block last, so it is chosen only when no
        // band matched; with no bands, the palette is just the base block.
        MaterialRule[] ordered = new MaterialRule[bands.length + 1];
        for (int index = 0; index < bands.length; index++) {
            Band band = bands[index];
            ordered[index] = MaterialRules.ifTrue(
                    MaterialRules.noiseCondition2d(Noises.SURFACE_SECONDARY, band.minimum(), band.maximum()),
                    state(band.block()));
        }
        ordered[bands.length] = state(base);
        return MaterialRules.sequence(ordered);
    }

    private static Band band(double minimum, double maximum, Block block) {
        return new Band(minimum, maximum, block);
    }

    private static MaterialRule state(Block block) {
        return MaterialRules.state(block.defaultBlockState());
    }

    /**
     * A range of vanilla's secondary surface noise mapped to one block.  Earlier bands in a palette take precedence;
     * values outside every band fall back to the palette's base block.
     */
    private record Band(double minimum, double maximum, Block block) {

        private Band {
            // The negated comparison also rejects NaN bounds, and an empty or reversed range such
            // as (0.5, 0.5) is refused.
            if (!(minimum < maximum) || block == null) {
                throw new IllegalArgumentException("invalid surface-noise band");
            }
        }
    }

    @EventBusSubscriber(modid = "b7_biomes")
    public static final class CacheLifetime {

        private CacheLifetime() {
        }

        @SubscribeEvent
        public static void stopped(ServerStoppedEvent event) {
            // Clearing on shutdown drops references to the stopped server's registry, and the next
            // server rebuilds both caches on first use.
            synchronized (DtcSurfaceRules.class) {
                cachedRules = null;
                legacyCache = null;
            }
        }
    }

    /** Decoded Overworld surface rule plus the DTC-first composition built for it. */
    private record RuleCache(
            MaterialRule decoded,
            MaterialRule composed) {
    }
}
