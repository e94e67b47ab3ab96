/*
 * Answers biome queries for the overworld by handing each sample to a macro-region delegate built
 * from a native overworld source and five fixed biome holders. bindSeed must run before
 * mandatoryBiomeRooms. bindCityPlan needs a bound seed and accepts only one plan. Once a plan is
 * bound, a surface hydrology result from the delegate is swapped for the delegate's land biome
 * wherever the plan excludes hydrology. With requires_city_plan set, sampling fails until the plan
 * is bound. The advertised biomes are the native ones that pass the delegate's preservation
 * filter, plus the five fixed holders.
 */
package de.quavero.dtc.biomes.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.dtc.biomes.DtcBiomeRegistries;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * Public {@code dtc_overworld_v4} biome source backed by the macro-regional
 * delegation implementation.
 */
public final class DtcV4BiomeSource extends BiomeSource {
    /**
     * Decodes through the public constructor, so a decoded source never has an explicit native
     * resolver; requires_city_plan defaults to false when the field is absent.
     */
    public static final MapCodec<DtcV4BiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.CODEC.fieldOf("native_overworld")
                    .forGetter(source -> source.nativeOverworld),
            Biome.CODEC.fieldOf("pine_forest").forGetter(source -> source.pineForest),
            Biome.CODEC.fieldOf("burnt_forest").forGetter(source -> source.burntForest),
            Biome.CODEC.fieldOf("desert").forGetter(source -> source.desert),
            Biome.CODEC.fieldOf("snow").forGetter(source -> source.snow),
            Biome.CODEC.fieldOf("radioactive_wasteland")
                    .forGetter(source -> source.radioactiveWasteland),
            Codec.BOOL.optionalFieldOf("requires_city_plan", false).forGetter(DtcV4BiomeSource::requiresCityPlan)
    ).apply(instance, DtcV4BiomeSource::new));

    private final BiomeSource nativeOverworld;
    private final Holder<Biome> pineForest;
    private final Holder<Biome> burntForest;
    private final Holder<Biome> desert;
    private final Holder<Biome> snow;
    private final Holder<Biome> radioactiveWasteland;
    private final boolean requiresCityPlan;
    /**
     * Created once in the constructor from the same non-null holders; it receives the world seed
     * only through bindSeed.
     */
    private final DtcMacroBiomeSource landDelegate;
    /**
     * The five fixed holders, always reported as possible biomes, whatever the native source
     * offers.
     */
    private final List<Holder<Biome>> canonicalBiomes;
    /**
     * Volatile so the lock-free reads in bindSeed, mandatoryBiomeRooms and getNoiseBiome see a
     * binding published inside a synchronized block.
     */
    private volatile SeedBinding seedBinding;
    /**
     * Written once under the lock in bindCityPlan and read without the lock on every biome sample.
     */
    private volatile DtcV4CityTerrainPlan cityPlan;

    public DtcV4BiomeSource(
            BiomeSource nativeOverworld,
            Holder<Biome> pineForest,
            Holder<Biome> burntForest,
            Holder<Biome> desert,
            Holder<Biome> snow,
            Holder<Biome> radioactiveWasteland,
            boolean requiresCityPlan
    ) {
        this(nativeOverworld, pineForest, burntForest, desert, snow, radioactiveWasteland, requiresCityPlan, null);
    }

    /** Package-private constructor that accepts an explicit (possibly null) native biome resolver. */
    DtcV4BiomeSource(
            BiomeSource nativeOverworld,
            Holder<Biome> pineForest,
            Holder<Biome> burntForest,
            Holder<Biome> desert,
            Holder<Biome> snow,
            Holder<Biome> radioactiveWasteland,
            boolean requiresCityPlan,
            BiomeResolver nativeResolver
    ) {
        this.nativeOverworld = Objects.requireNonNull(nativeOverworld, "native Overworld");
        this.pineForest = Objects.requireNonNull(pineForest, "pine forest");
        this.burntForest = Objects.requireNonNull(burntForest, "burnt forest");
        this.desert = Objects.requireNonNull(desert, "desert");
        this.snow = Objects.requireNonNull(snow, "snow");
        this.radioactiveWasteland =
                Objects.requireNonNull(radioactiveWasteland, "radioactive wasteland");
        this.requiresCityPlan = requiresCityPlan;
        // The delegate receives the already null-checked holders, so it shares the exact instances
        // used for canonicalBiomes.
        this.landDelegate = new DtcMacroBiomeSource(
                nativeOverworld,
                this.pineForest,
                this.burntForest,
                this.desert,
                this.snow,
                this.radioactiveWasteland,
                nativeResolver
        );
        this.canonicalBiomes = List.of(
                this.pineForest,
                this.burntForest,
                this.desert,
                this.snow,
                this.radioactiveWasteland
        );
    }

    /** Whether biome sampling must obtain a Cities plan first. */
    public boolean requiresCityPlan() {
        return requiresCityPlan;
    }

    /** The mandatory Biome Room plan for the bound world seed. */
    public DtcV4BiomeRoomPlan mandatoryBiomeRooms() {
        // Reads the volatile field once, so the null check and the seed lookup use the same
        // binding.
        SeedBinding binding = seedBinding;
        if (binding == null) {
            throw new IllegalStateException("V4 biome rooms are unavailable before seed binding");
        }
        // A room plan is requested from the seed on every call rather than stored here.
        return DtcV4BiomeRoomPlan.fromSeed(binding.worldSeed());
    }

    /**
     * Binds this instance to one world seed. Later binds must name the same seed,
     * no matter which caller binds first.
     */
    void bindSeed(long worldSeed) {
        // Fast path without locking: once a seed is bound, a later call only verifies that it
        // names the same seed.
        SeedBinding existing = seedBinding;
        if (existing != null) {
            requireSameSeed(existing.worldSeed(), worldSeed);
            return;
        }

        // Double-checked locking. The delegate is bound before seedBinding is published, so a
        // thread that sees the binding also sees a seeded delegate. If the delegate's bindSeed
        // throws, seedBinding stays null and a later call tries again.
        synchronized (this) {
            existing = seedBinding;
            if (existing != null) {
                requireSameSeed(existing.worldSeed(), worldSeed);
                return;
            }
            landDelegate.bindSeed(worldSeed);
            seedBinding = new SeedBinding(worldSeed);
        }
    }

    /**
     * Binds the one Cities plan that may exclude native surface hydrology biomes.
     */
    void bindCityPlan(DtcV4CityTerrainPlan plan) {
        Objects.requireNonNull(plan, "city terrain plan");
        synchronized (this) {
            // Even an identical second plan is rejected; the first bound plan stays for the life
            // of this source.
            if (cityPlan != null) {
                throw new IllegalStateException("V4 biome source already has a Cities plan");
            }
            SeedBinding binding = seedBinding;
            if (binding == null) {
                throw new IllegalStateException("V4 biome source seed must be bound before the Cities plan");
            }
            // A plan built for a different world seed is refused.
            requireSameSeed(binding.worldSeed(), plan.worldSeed());
            this.cityPlan = plan;
        }
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        // distinct drops a canonical holder that also appears among the native biomes kept by the
        // filter.
        return Stream.concat(
                nativeOverworld.possibleBiomes().stream()
                        .filter(DtcMacroBiomeSource::preservesNativeBiome),
                canonicalBiomes.stream()
        ).distinct();
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return DtcBiomeRegistries.MACRO_REGIONS_V4.get();
    }

    @Override
    public BiomeResolver createResolver(Climate.Sampler climateSampler) {
        // Each resolver lookup goes through getNoiseBiome with the captured sampler, so city-plan
        // checks apply to resolver calls as well.
        return (x, y, z) -> getNoiseBiome(x, y, z, climateSampler);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler climateSampler) {
        // Reads the volatile plan once, so the requirement check and the hydrology override see
        // the same plan.
        DtcV4CityTerrainPlan plan = cityPlan;
        if (requiresCityPlan && plan == null) {
            throw new IllegalStateException("dtc_overworld_v4 requires a Cities plan before biome generation");
        }
        Holder<Biome> result = landDelegate.getNoiseBiome(x, y, z, Objects.requireNonNull(climateSampler, "climate sampler"));
        // Without a plan, or when the result's key is absent or not surface hydrology, the
        // delegate's biome is returned unchanged.
        if (plan == null || !result.unwrapKey().map(DtcNativeDelegation::isSurfaceHydrology).orElse(false)) {
            return result;
        }
        // Noise coordinates are quart positions of four blocks, so x = 3 is tested at block 12.
        // Where the plan excludes hydrology at that sample, the land biome for the same block
        // column replaces the hydrology biome.
        return plan.excludesHydrologyAtBiomeSample(QuartPos.toBlock(x), QuartPos.toBlock(z))
                ? landDelegate.landBiomeAt(QuartPos.toBlock(x), QuartPos.toBlock(z))
                : result;
    }

    public Holder<Biome> landBiomeAt(int blockX, int blockZ) {
        return landDelegate.landBiomeAt(blockX, blockZ);
    }

    /**
     * Shared by both binding paths, so a seed mismatch fails the same way whichever bind comes
     * second.
     */
    private static void requireSameSeed(long expected, long actual) {
        if (expected != actual) {
            throw new IllegalStateException("V4 worldgen is already bound to another seed");
        }
    }

    /** Immutable one-time-bound world identity. */
    private record SeedBinding(long worldSeed) {
    }
}
