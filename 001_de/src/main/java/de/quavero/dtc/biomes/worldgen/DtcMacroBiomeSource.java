/*
 * Chooses the Overworld biome for each quart position by first resolving the vanilla multi-noise
 * biome and then deciding whether to keep it. The vanilla biome comes either straight from the
 * wrapped MultiNoiseBiomeSource using a sampled climate point or through an injected resolver. A
 * point whose climate hits a protected exact tie, or whose native biome is preserved by key or
 * water tag, keeps a native biome. Every other point takes one of five land biomes that
 * DtcIrregularBiomeSampler picks from the seed-bound layout. The binding is written once by
 * bindSeed, which DtcOverworldChunkGenerator calls in createState, and land lookups throw until it
 * exists.
 */
package de.quavero.dtc.biomes.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.dtc.biomes.DtcBiomeRegistries;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;

/**
 * Overworld biome source that keeps the protected native water, shore and cave biomes as vanilla resolves them
 * and replaces every other native biome with one of five canonical DTC land biomes from the seed-bound layout.
 */
public final class DtcMacroBiomeSource extends BiomeSource {
    /**
     * Serialises the wrapped native source under native_overworld and each land biome holder under
     * its own field. Decoding goes through the public constructor, so a decoded source has no
     * injected resolver and starts unbound.
     */
    public static final MapCodec<DtcMacroBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.CODEC.fieldOf("native_overworld").forGetter(source -> source.nativeOverworld),
            Biome.CODEC.fieldOf("pine_forest").forGetter(source -> source.pineForest),
            Biome.CODEC.fieldOf("burnt_forest").forGetter(source -> source.burntForest),
            Biome.CODEC.fieldOf("desert").forGetter(source -> source.desert),
            Biome.CODEC.fieldOf("snow").forGetter(source -> source.snow),
            Biome.CODEC.fieldOf("radioactive_wasteland").forGetter(source -> source.radioactiveWasteland))
            .apply(instance, DtcMacroBiomeSource::new));
    /**
     * Shared by every instance. The code treats a negative protectedTieIndex as no protected tie;
     * otherwise biomeAt turns the index into the protected biome key.
     */
    private static final DtcExactTieResolver EXACT_TIE_RESOLVER = DtcExactTieResolver.overworld();

    private final BiomeSource nativeOverworld;
    /**
     * Exactly one of nativeBiomeResolver and directNative is non-null: directNative is stored only
     * when no resolver was passed, and getNoiseBiome branches on that.
     */
    private final net.minecraft.world.level.biome.BiomeResolver nativeBiomeResolver;
    private final MultiNoiseBiomeSource directNative;
    private final Holder<Biome> pineForest;
    private final Holder<Biome> burntForest;
    private final Holder<Biome> desert;
    private final Holder<Biome> snow;
    private final Holder<Biome> radioactiveWasteland;
    private final List<Holder<Biome>> canonicalBiomes;
    /**
     * Null until bindSeed runs and never replaced afterwards; volatile so readers on other threads
     * see it once it is published.
     */
    private volatile SeedBinding binding;

    public DtcMacroBiomeSource(BiomeSource nativeOverworld, Holder<Biome> pineForest, Holder<Biome> burntForest,
            Holder<Biome> desert, Holder<Biome> snow, Holder<Biome> radioactiveWasteland) {
        this(nativeOverworld, pineForest, burntForest, desert, snow, radioactiveWasteland, null);
    }

    DtcMacroBiomeSource(BiomeSource nativeOverworld, Holder<Biome> pineForest, Holder<Biome> burntForest,
            Holder<Biome> desert, Holder<Biome> snow, Holder<Biome> radioactiveWasteland,
            net.minecraft.world.level.biome.BiomeResolver nativeBiomeResolver) {
        this.nativeOverworld = Objects.requireNonNull(nativeOverworld, "native Overworld biome source");
        // The pattern variable multiNoiseSource becomes the direct native source below, so only a
        // MultiNoiseBiomeSource that is stable on the Overworld parameter list passes.
        if (!(nativeOverworld instanceof MultiNoiseBiomeSource multiNoiseSource)
                || !multiNoiseSource.stable(MultiNoiseBiomeSourceParameterLists.OVERWORLD)) {
            throw new IllegalArgumentException("native biome source must be the stable minecraft:overworld preset");
        }
        this.nativeBiomeResolver = nativeBiomeResolver;
        this.directNative = nativeBiomeResolver == null ? multiNoiseSource : null;
        this.pineForest = requireHolder(pineForest, "pine forest biome");
        this.burntForest = requireHolder(burntForest, "burnt forest biome");
        this.desert = requireHolder(desert, "desert biome");
        this.snow = requireHolder(snow, "snow biome");
        this.radioactiveWasteland = requireHolder(radioactiveWasteland, "radioactive wasteland biome");
        this.canonicalBiomes = List.of(this.pineForest, this.burntForest, this.desert,
                this.snow, this.radioactiveWasteland);
    }

    /**
     * Double-checked binding: the unlocked read returns quickly once bound, and the re-read under
     * the lock keeps two racing callers from building two bindings. A repeat call with the same
     * seed does nothing; a different seed throws.
     */
    public void bindSeed(long worldSeed) {
        SeedBinding current = binding;
        if (current != null) {
            requireSameSeed(current, worldSeed);
            return;
        }
        synchronized (this) {
            SeedBinding guarded = binding;
            if (guarded != null) {
                requireSameSeed(guarded, worldSeed);
            } else {
                binding = createBinding(worldSeed);
            }
        }
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        // The native biomes kept by preservesNativeBiome plus the five land biomes; distinct drops
        // a holder present in both streams.
        return Stream.concat(nativeOverworld.possibleBiomes().stream()
                        .filter(DtcMacroBiomeSource::preservesNativeBiome),
                canonicalBiomes.stream()).distinct();
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return DtcBiomeRegistries.MACRO_REGIONS.get();
    }

    @Override
    public net.minecraft.world.level.biome.BiomeResolver createResolver(Climate.Sampler sampler) {
        return (x, y, z) -> getNoiseBiome(x, y, z, sampler);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        Climate.Sampler checkedSampler = Objects.requireNonNull(sampler, "climate sampler");
        Climate.TargetPoint target;
        Holder<Biome> nativeBiome;
        // Both branches yield the vanilla biome and the sampled target point; the target is needed
        // either way for the exact-tie check.
        if (directNative != null) {
            target = checkedSampler.sample(quartX, quartY, quartZ);
            nativeBiome = directNative.getNoiseBiome(target);
        } else {
            nativeBiome = nativeBiomeResolver.getNoiseBiome(quartX, quartY, quartZ);
            target = checkedSampler.sample(quartX, quartY, quartZ);
        }

        int protectedTie = EXACT_TIE_RESOLVER.protectedTieIndex(target);
        if (protectedTie >= 0) {
            ResourceKey<Biome> protectedKey = EXACT_TIE_RESOLVER.biomeAt(protectedTie);
            // If vanilla already picked the protected biome it is returned as is; otherwise the
            // holder recorded at binding time for that key is substituted, so this branch needs
            // the binding.
            if (nativeBiome.unwrapKey().filter(protectedKey::equals).isPresent()) {
                return nativeBiome;
            }
            SeedBinding current = binding;
            if (current == null) {
                throw new IllegalStateException("DTC macro biome source was sampled before seed binding");
            }
            Holder<Biome> protectedBiome = current.protectedBiomes().get(protectedKey);
            if (protectedBiome == null) {
                throw new IllegalStateException("protected exact-tie biome is absent from native Overworld source: "
                        + protectedKey.identifier());
            }
            return protectedBiome;
        }

        // Preserved water and cave biomes return without reading the binding, so these points
        // resolve even before bindSeed.
        if (preservesNativeBiome(nativeBiome)) {
            return nativeBiome;
        }

        SeedBinding current = binding;
        if (current == null) {
            throw new IllegalStateException("DTC macro biome source was sampled before seed binding");
        }
        // The layout is sampled in block coordinates and ignores height: QuartPos.toBlock scales
        // by four, so quart (10, 3) maps to block (40, 12), and every quartY in that column gets
        // the same land biome.
        return biomeFor(DtcIrregularBiomeSampler.sample(current.layout(),
                QuartPos.toBlock(quartX), QuartPos.toBlock(quartZ)));
    }

    /**
     * Kept when the key is one of the 16 delegated keys or the biome has an ocean, deep ocean,
     * river or beach tag. A tag check failing with the message "Tags not bound" counts as not
     * preserved; any other IllegalStateException is rethrown.
     */
    public static boolean preservesNativeBiome(Holder<Biome> biome) {
        Holder<Biome> checked = Objects.requireNonNull(biome, "native biome");
        if (checked.unwrapKey().map(DtcNativeDelegation::preserves).orElse(false)) {
            return true;
        }
        try {
            return checked.is(BiomeTags.IS_OCEAN)
                    || checked.is(BiomeTags.IS_DEEP_OCEAN)
                    || checked.is(BiomeTags.IS_RIVER)
                    || checked.is(BiomeTags.IS_BEACH);
        } catch (IllegalStateException exception) {
            if ("Tags not bound".equals(exception.getMessage())) {
                return false;
            }
            throw exception;
        }
    }

    private Holder<Biome> biomeFor(DtcLandBiome landBiome) {
        return switch (landBiome) {
            case PINE_FOREST -> pineForest; case BURNT_FOREST -> burntForest; case DESERT -> desert;
            case SNOW -> snow; case RADIOACTIVE_WASTELAND -> radioactiveWasteland;
        };
    }

    /**
     * Skips the native and protected checks and always returns a land biome for the block column;
     * throws before the seed is bound.
     */
    public Holder<Biome> landBiomeAt(int blockX, int blockZ) {
        SeedBinding current = binding;
        if (current == null) {
            throw new IllegalStateException("DTC macro biome source was sampled before seed binding");
        }
        return biomeFor(DtcIrregularBiomeSampler.sample(current.layout(), blockX, blockZ));
    }

    private static Holder<Biome> requireHolder(Holder<Biome> holder, String role) {
        return Objects.requireNonNull(holder, role);
    }

    /**
     * Maps each delegated native biome by its key; orElseThrow cannot fire because the filter
     * already required a key, and toUnmodifiableMap throws if two holders share one. The key set
     * must equal all 16 delegated keys, so a native source lacking any of them fails at bind time.
     */
    private SeedBinding createBinding(long worldSeed) {
        Map<ResourceKey<Biome>, Holder<Biome>> protectedBiomes =
                nativeOverworld.possibleBiomes().stream()
                        .filter(holder -> holder.unwrapKey()
                                .map(DtcNativeDelegation::preserves)
                                .orElse(false))
                        .collect(Collectors.toUnmodifiableMap(
                                holder -> holder.unwrapKey().orElseThrow(),
                                Function.identity()));
        if (!protectedBiomes.keySet().equals(DtcNativeDelegation.biomes())) {
            throw new IllegalStateException("native Overworld source does not expose the exact 16 protected biomes");
        }
        return new SeedBinding(DtcMacroLayout.fromSeed(worldSeed), protectedBiomes);
    }

    private static void requireSameSeed(SeedBinding current, long worldSeed) {
        if (current.layout().worldSeed() != worldSeed) {
            throw new IllegalStateException("DTC macro biome source is already bound to another seed");
        }
    }

    private record SeedBinding(DtcMacroLayout layout,
                               Map<ResourceKey<Biome>, Holder<Biome>> protectedBiomes) {
    }
}
