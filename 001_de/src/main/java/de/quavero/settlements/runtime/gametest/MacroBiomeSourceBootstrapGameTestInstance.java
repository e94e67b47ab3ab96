/*
 * Checks the bootstrap contract of DtcMacroBiomeSource against a running level, one scenario per
 * test instance. Each run builds a fresh fixture: the ten DTC land biome holders from the
 * registry, the vanilla Overworld multi-noise source built from its preset, the production
 * progression hash, and the native biomes that pass the hydrology gate. A new unbound
 * DtcMacroBiomeSource wraps the native source, and the chosen scenario checks seed binding, zone
 * variants, the codec round trip or hydrology passthrough on it. All checks run inside succeedIf,
 * so the test succeeds only once they all finish without throwing.
 */
package de.quavero.settlements.runtime.gametest;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import de.quavero.dtc.biomes.worldgen.PortRandomState;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.progression.BiomeProgressionCatalog;
import de.quavero.settlements.runtime.worldgen.anchor.TraderAnchorPlanner;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcMacroBiomeSource;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import de.quavero.settlements.runtime.worldgen.zone.MacroZoneSampler;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.BuiltinTestFunctions;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;

final class MacroBiomeSourceBootstrapGameTestInstance extends FunctionGameTestInstance {

    /**
     * Chooses which contract run checks; it is fixed at construction and never changes.
     */
    private final Scenario scenario;

    MacroBiomeSourceBootstrapGameTestInstance(
            TestData<Holder<TestEnvironmentDefinition<?>>> environment, Scenario scenario) {
        // Because run is overridden below, the scenario dispatch there is what executes, not the
        // built-in always-pass function given to the parent.
        super(BuiltinTestFunctions.ALWAYS_PASS, environment);
        this.scenario = scenario;
    }

    @Override
    public void run(GameTestHelper helper) {
        helper.succeedIf(() -> {
            // A new fixture per run gives every scenario its own unbound source, which matters
            // because a source accepts only one seed and one finalized layout.
            Fixture fixture = fixture(helper);
            // The switch has no default, so a Scenario constant without a case here builds the
            // fixture and then succeeds without any checks.
            switch (scenario) {
                case SEED_BINDING -> assertSeedBindingAndImmutability(helper, fixture);
                case ZONE_VARIANTS -> assertClearancesAndZoneVariants(helper, fixture);
                case CODEC_STATE -> assertCodecState(helper, fixture);
                case NATIVE_HYDROLOGY -> assertNativeHydrology(helper, fixture);
            }
        });
    }

    private static void assertSeedBindingAndImmutability(GameTestHelper helper, Fixture fixture) {
        DtcMacroBiomeSource source = fixture.source();
        // The same climate sampler feeds both native and mapped lookups, so each comparison is
        // made against one noise state.
        Climate.Sampler climateSampler = PortRandomState.climate(
                helper.getLevel().getChunkSource().randomState());
        helper.assertTrue(source.boundSeed().isEmpty() && source.boundSnapshot().isEmpty(),
                "fresh bootstrap BiomeSource must start unbound");
        boolean unsafeSamplingBeforeSeed = false;
        // The flag is set only by an IllegalStateException; a normal return leaves it false and
        // fails the next assertion, while any other exception fails the test directly.
        try {
            source.getNoiseBiome(0, 0, 0, climateSampler);
        } catch (IllegalStateException ignored) {
            unsafeSamplingBeforeSeed = true;
        }
        helper.assertTrue(unsafeSamplingBeforeSeed, "sampling before the first seed binding must fail closed");

        long seed = 4848499216668111937L;
        // Binding twice with the same value must be accepted and keep that value; only a different
        // seed is rejected.
        source.bindSeed(seed);
        source.bindSeed(seed);
        helper.assertValueEqual(source.boundSeed().orElseThrow(), seed,
                "same-seed binding must be idempotent");
        boolean rejectedSeedRebind = false;
        try {
            // seed + 1 is simply the nearest value that differs from the bound seed.
            source.bindSeed(seed + 1L);
        } catch (IllegalStateException ignored) {
            rejectedSeedRebind = true;
        }
        helper.assertTrue(rejectedSeedRebind, "rebinding one BiomeSource to a different seed must fail closed");

        // bindSeed must already have produced a provisional layout, otherwise orElseThrow fails
        // here.
        ZoneLayoutSnapshot provisional = source.boundSnapshot().orElseThrow();
        // Sampling once the seed is bound must succeed; it also puts a sampling call before the
        // final layout is bound, so replacement is checked on a source that has been used.
        source.getNoiseBiome(0, 0, 0, climateSampler);
        // The final layout is the provisional one recentred 16 blocks east and 16 blocks north of
        // its origin.
        ZoneLayoutSnapshot finalLayout = TraderAnchorPlanner.recenter(seed, provisional,
                provisional.origin().x() + 16, provisional.origin().z() - 16);
        source.bindInitializationSnapshot(seed, finalLayout);
        // Rebinding the identical layout under the same seed must be accepted as a no-op.
        source.bindInitializationSnapshot(seed, finalLayout);
        helper.assertValueEqual(source.boundSnapshot().orElseThrow(), finalLayout,
                "first finalized macro layout must replace and seal the provisional layout");

        // This layout lies 16 blocks further east than finalLayout, so a second, different layout
        // is offered under the same seed and must be refused.
        ZoneLayoutSnapshot differentLayout = TraderAnchorPlanner.recenter(seed, provisional,
                provisional.origin().x() + 32, provisional.origin().z() - 16);
        boolean rejectedLayoutReplacement = false;
        try {
            source.bindInitializationSnapshot(seed, differentLayout);
        } catch (IllegalStateException ignored) {
            rejectedLayoutReplacement = true;
        }
        helper.assertTrue(rejectedLayoutReplacement,
                "bound initialization layout must remain immutable");
    }

    private static void assertClearancesAndZoneVariants(GameTestHelper helper, Fixture fixture) {
        DtcMacroBiomeSource source = fixture.source();
        Climate.Sampler climateSampler = PortRandomState.climate(
                helper.getLevel().getChunkSource().randomState());
        long seed = 6507506046431605825L;
        source.bindSeed(seed);
        ZoneLayoutSnapshot snapshot = source.boundSnapshot().orElseThrow();
        // Each anchor is probed at its own block and at four points 512 blocks away along the x
        // and z axes.
        int horizontalSampleDistance = 512;
        int[][] clearanceOffsets = new int[][] {
                {0, 0},
                {horizontalSampleDistance, 0},
                {-horizontalSampleDistance, 0},
                {0, horizontalSampleDistance},
                {0, -horizontalSampleDistance}
        };
        for (ZoneLayoutSnapshot.TraderAnchor anchor : snapshot.traderAnchors()) {
            // The holders list stores two variants per zone, so progressionIndex * 2 selects the
            // zone's first, open-lowland variant; for progressionIndex 2 that is index 4, with
            // index 5 as its partner.
            Holder<Biome> expectedOpenLowland = fixture.holders().get(anchor.zone().progressionIndex() * 2);
            for (int[] offset : clearanceOffsets) {
                int blockX = anchor.x() + offset[0];
                int blockZ = anchor.z() + offset[1];
                helper.assertValueEqual(
                        MacroZoneSampler.sample(snapshot, seed, blockX, blockZ), anchor.zone(),
                        "trader clearance sample must remain in its macro zone");
                // QuartPos.fromBlock floors block coordinates to quarter resolution (block 512
                // becomes quart 128, block -513 becomes -129); height is fixed at block 64, quart
                // 16.
                int quartX = QuartPos.fromBlock(blockX);
                int quartZ = QuartPos.fromBlock(blockZ);
                Holder<Biome> nativeBiome = source.nativeBiomeAt(
                        quartX, QuartPos.fromBlock(64), quartZ, climateSampler);
                // Where the wrapped native source yields a hydrology biome, it must pass through;
                // anywhere else, the clearance must be the zone's open-lowland variant.
                Holder<Biome> expected = DtcMacroBiomeSource.preservesNativeHydrology(nativeBiome)
                        ? nativeBiome : expectedOpenLowland;
                helper.assertValueEqual(
                        source.getNoiseBiome(quartX, QuartPos.fromBlock(64), quartZ, climateSampler),
                        expected,
                        "trader clearance must preserve native hydrology or use open-lowland");
            }
        }
        // Raster over the outermost ring plus a margin; every zone must show both of its DTC variants.
        Map<MacroZone, Set<Holder<Biome>>> observed = new EnumMap<>(MacroZone.class);
        for (MacroZone zone : MacroZone.values()) {
            observed.put(zone, new HashSet<>());
        }
        // getLast needs at least one ring boundary and throws on an empty list.
        ZoneLayoutSnapshot.RingBoundary outerRing = snapshot.ringBoundaries().getLast();
        // The raster extends 4000 blocks past the outermost ring at a 192-block step; for an outer
        // radius of 6000 that is 20000 / 192 = 104 steps, so 105 columns and about 11000 samples.
        int coverageRadius = outerRing.outerRadiusBlocks() + 4000;
        int coverageStep = 192;
        for (int x = snapshot.origin().x() - coverageRadius;
                x <= snapshot.origin().x() + coverageRadius; x += coverageStep) {
            for (int z = snapshot.origin().z() - coverageRadius;
                    z <= snapshot.origin().z() + coverageRadius; z += coverageStep) {
                MacroZone zone = MacroZoneSampler.sample(snapshot, seed, x, z);
                Holder<Biome> biome = source.getNoiseBiome(
                        QuartPos.fromBlock(x), QuartPos.fromBlock(64), QuartPos.fromBlock(z), climateSampler);
                // Native hydrology and any other non-DTC results are skipped, so only the ten DTC
                // holders are recorded per zone.
                if (fixture.holders().contains(biome)) {
                    observed.get(zone).add(biome);
                }
            }
        }
        // The sets must be equal, so a zone fails if it lacks either variant or if a variant
        // belonging to another zone was sampled inside it.
        for (MacroZone zone : MacroZone.values()) {
            int firstVariantIndex = zone.progressionIndex() * 2;
            Set<Holder<Biome>> expected = Set.of(
                    fixture.holders().get(firstVariantIndex),
                    fixture.holders().get(firstVariantIndex + 1));
            helper.assertValueEqual(observed.get(zone), expected,
                    "flächiges Bootstrap-Sampling muss beide Unterbiomvarianten beobachten: "
                            + zone.serializedName());
        }
    }

    private static void assertCodecState(GameTestHelper helper, Fixture fixture) {
        DtcMacroBiomeSource source = fixture.source();
        helper.assertTrue(source.boundSeed().isEmpty() && source.boundSnapshot().isEmpty(),
                "new bootstrap source must be unbound");
        helper.assertValueEqual(source.progressionHash(), fixture.progressionHash(),
                "new source must preserve the production progression hash");
        // Ten DTC holders plus every native biome that passes the hydrology gate, as filtered in
        // fixture.
        int expectedBiomeCount = 10 + fixture.nativeHydrology().size();
        helper.assertValueEqual(source.possibleBiomes().size(), expectedBiomeCount,
                "new source must expose ten DTC land biomes plus native hydrology");

        // Registry-aware ops let biome holders be written and read through the level's biome
        // registry.
        RegistryOps<JsonElement> writeOps = helper.getLevel().registryAccess()
                .createSerializationContext(JsonOps.INSTANCE);
        // CODEC is a map codec; codec() turns it into a plain codec so it can encode and parse a
        // standalone JSON element.
        JsonElement encoded = DtcMacroBiomeSource.CODEC.codec()
                .encodeStart(writeOps, source).getOrThrow();
        DtcMacroBiomeSource decoded = DtcMacroBiomeSource.CODEC.codec()
                .parse(writeOps, encoded).getOrThrow();
        // A decoded source must come back unbound, so no seed or layout is carried in the encoded
        // form.
        helper.assertTrue(decoded.boundSeed().isEmpty() && decoded.boundSnapshot().isEmpty(),
                "decoded bootstrap source must start unbound");
        helper.assertValueEqual(decoded.progressionHash(), fixture.progressionHash(),
                "codec roundtrip must preserve the production progression hash");
        helper.assertValueEqual(decoded.possibleBiomes().size(), expectedBiomeCount,
                "decoded source must expose ten DTC land biomes plus native hydrology");
        // The union is compared as a set, so the order of possibleBiomes does not matter.
        Set<Holder<Biome>> expectedHolders = new HashSet<>(fixture.holders());
        expectedHolders.addAll(fixture.nativeHydrology());
        helper.assertValueEqual(new HashSet<>(decoded.possibleBiomes()), expectedHolders,
                "codec roundtrip must preserve native and DTC biome holders");
        // The descriptor records the wrapped source's class name, which here must match the
        // MultiNoiseBiomeSource built from the preset.
        helper.assertValueEqual(
                decoded.semanticDescriptor().nativeBiomeSourceClass(),
                fixture.nativeOverworld().getClass().getName(),
                "codec roundtrip must bind the native biome-source identity");
    }

    private static void assertNativeHydrology(GameTestHelper helper, Fixture fixture) {
        Climate.Sampler climateSampler = PortRandomState.climate(
                helper.getLevel().getChunkSource().randomState());
        // Looking up minecraft:ocean in the level registry fails the test if the key is absent.
        Holder<Biome> ocean = helper.getLevel().registryAccess()
                .lookupOrThrow(Registries.BIOME).get(Biomes.OCEAN).orElseThrow();
        helper.assertTrue(DtcMacroBiomeSource.preservesNativeHydrology(ocean),
                "minecraft:ocean must be in the native hydrology gate");

        boolean foundNativeHydrology = false;
        // x and z go straight in as quart coordinates, so the raster spans -8192 to 8192 blocks at
        // a 128-block step, at most 129 by 129 points; the outer condition ends the scan once a
        // hit is found.
        for (int x = -2048; x <= 2048 && !foundNativeHydrology; x += 32) {
            for (int z = -2048; z <= 2048; z += 32) {
                Holder<Biome> nativeBiome = fixture.source().nativeBiomeAt(
                        x, QuartPos.fromBlock(64), z, climateSampler);
                if (DtcMacroBiomeSource.preservesNativeHydrology(nativeBiome)) {
                    Holder<Biome> mapped = fixture.source().getNoiseBiome(
                            x, QuartPos.fromBlock(64), z, climateSampler);
                    // Only the first hydrology hit is compared; the inner break then ends the
                    // scan.
                    helper.assertValueEqual(mapped, nativeBiome,
                            "native hydrology must survive DTC macro mapping unchanged");
                    foundNativeHydrology = true;
                    break;
                }
            }
        }
        // Fails when none of the raster points had a hydrology biome in the native source.
        helper.assertTrue(foundNativeHydrology,
                "bounded native Overworld raster must expose hydrology evidence");
    }

    private static Fixture fixture(GameTestHelper helper) {
        Registry<Biome> biomes = helper.getLevel().registryAccess().lookupOrThrow(Registries.BIOME);
        // The order is fixed: pairs by zone progression, first variant then second, matching both
        // the index arithmetic in the zone checks and the positional constructor arguments in
        // source.
        List<Holder<Biome>> holders = List.of(
                biomes.get(DtcSettlements.id("start_forest/open_lowland")).orElseThrow(),
                biomes.get(DtcSettlements.id("start_forest/pine_meadow")).orElseThrow(),
                biomes.get(DtcSettlements.id("burnt_forest/ash_lowland")).orElseThrow(),
                biomes.get(DtcSettlements.id("burnt_forest/charred_woodland")).orElseThrow(),
                biomes.get(DtcSettlements.id("desert/pale_sand_lowland")).orElseThrow(),
                biomes.get(DtcSettlements.id("desert/sandstone_flats")).orElseThrow(),
                biomes.get(DtcSettlements.id("snow/frozen_lowland")).orElseThrow(),
                biomes.get(DtcSettlements.id("snow/pine_woodland")).orElseThrow(),
                biomes.get(DtcSettlements.id("radioactive/rubble_lowland")).orElseThrow(),
                biomes.get(DtcSettlements.id("radioactive/dead_woodland")).orElseThrow());
        // The hash comes from the production progression catalog, so the source is built with the
        // same definition hash that the codec check expects to survive.
        String progressionHash = BiomeProgressionCatalog.get().snapshot().definitionHash();
        // The native Overworld source is built from the vanilla multi-noise preset in this level's
        // registry, so its class name and possible biomes are the real ones.
        BiomeSource nativeOverworld = MultiNoiseBiomeSource.createFromPreset(helper.getLevel()
                .registryAccess()
                .lookupOrThrow(Registries.MULTI_NOISE_BIOME_SOURCE_PARAMETER_LIST)
                .get(MultiNoiseBiomeSourceParameterLists.OVERWORLD)
                .orElseThrow());
        DtcMacroBiomeSource source = source(nativeOverworld, holders, progressionHash);
        // Keeps only the native biomes the hydrology gate lets through, which the codec check adds
        // to the expected biome set.
        List<Holder<Biome>> nativeHydrology = nativeOverworld.possibleBiomes().stream()
                .filter(DtcMacroBiomeSource::preservesNativeHydrology)
                .toList();
        return new Fixture(source, holders, nativeOverworld, nativeHydrology, progressionHash);
    }

    private static DtcMacroBiomeSource source(
            BiomeSource nativeOverworld, List<Holder<Biome>> holders, String progressionHash) {
        // Holders go in strictly by list position, so reordering the fixture list changes which
        // biome each constructor slot receives.
        return new DtcMacroBiomeSource(nativeOverworld,
                holders.get(0), holders.get(1), holders.get(2), holders.get(3), holders.get(4),
                holders.get(5), holders.get(6), holders.get(7), holders.get(8), holders.get(9),
                progressionHash, 2, 1024);
    }

    /**
     * Bundles the source with the inputs it was built from, so assertions can compare the source
     * against what it was given.
     */
    private record Fixture(DtcMacroBiomeSource source, List<Holder<Biome>> holders,
            BiomeSource nativeOverworld, List<Holder<Biome>> nativeHydrology,
            String progressionHash) {
    }

    /**
     * Each constant carries a fixed string id, returned by id().
     */
    enum Scenario {
        SEED_BINDING("seed_binding_contract"),
        ZONE_VARIANTS("zone_variants_contract"),
        CODEC_STATE("codec_state_contract"),
        NATIVE_HYDROLOGY("native_hydrology_contract");

        private final String id;

        Scenario(String id) {
            this.id = id;
        }

        String id() {
            return id;
        }
    }
}
