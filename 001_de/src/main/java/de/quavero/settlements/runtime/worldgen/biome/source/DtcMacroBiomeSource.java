/*
 * Wraps the stable vanilla multi-noise Overworld biome source: native ocean, deep ocean, river and
 * beach biomes pass through unchanged, and every other column is replaced by one of ten configured
 * biomes. Each zone has an open variant and an alternate variant, and the choice comes from the
 * macro zone at that block plus a seeded value noise. bindSeed must run before any sampling; it
 * builds a zone layout snapshot and publishes it with the seed through the volatile boundLayout
 * field. bindInitializationSnapshot may later swap in a snapshot with the same seed, layout
 * version and progression hash, after which the layout is frozen. Trader anchors in the snapshot
 * force the open variant within a fixed radius.
 */
package de.quavero.settlements.runtime.worldgen.biome.source;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.runtime.registry.RuntimeWorldgenRegistries;
import de.quavero.settlements.runtime.worldgen.anchor.TraderAnchorPlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import de.quavero.settlements.runtime.worldgen.zone.MacroZoneSampler;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshotFactory;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSourceParameterLists;

/**
 * Instances are immutable except for the bound layout, which goes from null to set and never back
 * to null.
 */
public final class DtcMacroBiomeSource extends BiomeSource {
    public static final String BIOME_SOURCE_ID = "b7_settlements:macro_zones";
    /**
     * Variant noise corners sit on multiples of 512 blocks, so the open/alternate pattern changes
     * smoothly over a few hundred blocks.
     */
    public static final int VARIANT_CELL_SIZE_BLOCKS = 512;
    /**
     * Used when a serialized source has no layout_version field.
     */
    static final int MISSING_LAYOUT_VERSION = 1;
    /**
     * Equals 2^-53, so a 53-bit integer times this lies in [0, 1).
     */
    private static final double HASH_TO_UNIT = 1.0d / (1L << 53);
    /**
     * X_GAMMA and Z_GAMMA are separate multipliers so a cell's x and z offsets feed the hash
     * differently before mixing.
     */
    private static final long X_GAMMA = 0x9E3779B97F4A7C15L;
    private static final long Z_GAMMA = 0xD1B54A32D192ED03L;

    /**
     * The codec accepts layout_version 1 to 3, defaulting to 1, and accepts city_clearance_blocks
     * only when it is 1024. The constructor checks both again, so sources built in code keep the
     * same rules.
     */
    public static final MapCodec<DtcMacroBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.CODEC.fieldOf("native_overworld").forGetter(source -> source.nativeOverworld),
            Biome.CODEC.fieldOf("start_forest_open").forGetter(source -> source.startForestOpen),
            Biome.CODEC.fieldOf("start_forest_pine").forGetter(source -> source.startForestPine),
            Biome.CODEC.fieldOf("burnt_forest_open").forGetter(source -> source.burntForestOpen),
            Biome.CODEC.fieldOf("burnt_forest_charred").forGetter(source -> source.burntForestCharred),
            Biome.CODEC.fieldOf("desert_open").forGetter(source -> source.desertOpen),
            Biome.CODEC.fieldOf("desert_sandstone").forGetter(source -> source.desertSandstone),
            Biome.CODEC.fieldOf("snow_open").forGetter(source -> source.snowOpen),
            Biome.CODEC.fieldOf("snow_pine").forGetter(source -> source.snowPine),
            Biome.CODEC.fieldOf("radioactive_open").forGetter(source -> source.radioactiveOpen),
            Biome.CODEC.fieldOf("radioactive_dead").forGetter(source -> source.radioactiveDead),
            Codec.STRING.fieldOf("progression_hash").forGetter(source -> source.progressionHash),
            Codec.intRange(1, 3).optionalFieldOf("layout_version", MISSING_LAYOUT_VERSION)
                    .forGetter(source -> source.layoutVersion),
            Codec.intRange(1024, 1024)
                    .optionalFieldOf("city_clearance_blocks", 1024)
                    .forGetter(source -> source.cityClearanceBlocks)
    ).apply(instance, DtcMacroBiomeSource::new));

    private final Holder<Biome> startForestOpen;
    private final Holder<Biome> startForestPine;
    private final Holder<Biome> burntForestOpen;
    private final Holder<Biome> burntForestCharred;
    private final Holder<Biome> desertOpen;
    private final Holder<Biome> desertSandstone;
    private final Holder<Biome> snowOpen;
    private final Holder<Biome> snowPine;
    private final Holder<Biome> radioactiveOpen;
    private final Holder<Biome> radioactiveDead;
    private final BiomeSource nativeOverworld;
    private final String progressionHash;
    private final int layoutVersion;
    private final int cityClearanceBlocks;
    /**
     * Null until bindSeed. Volatile so worldgen threads reading it without a lock see a fully
     * built record.
     */
    private volatile BoundLayout boundLayout;
    /**
     * Becomes true on the first bindInitializationSnapshot; after that only an equal snapshot may
     * be bound again.
     */
    private volatile boolean initializationSnapshotBound;

    public DtcMacroBiomeSource(
            BiomeSource nativeOverworld,
            Holder<Biome> startForestOpen,
            Holder<Biome> startForestPine,
            Holder<Biome> burntForestOpen,
            Holder<Biome> burntForestCharred,
            Holder<Biome> desertOpen,
            Holder<Biome> desertSandstone,
            Holder<Biome> snowOpen,
            Holder<Biome> snowPine,
            Holder<Biome> radioactiveOpen,
            Holder<Biome> radioactiveDead,
            String progressionHash,
            int layoutVersion,
            int cityClearanceBlocks
    ) {
        this.nativeOverworld = Objects.requireNonNull(nativeOverworld, "native Overworld biome source");
        // Any other biome source, or a multi-noise source that is not stable for the Overworld
        // parameter list, is rejected here.
        if (!(nativeOverworld instanceof MultiNoiseBiomeSource multiNoise)
                || !multiNoise.stable(MultiNoiseBiomeSourceParameterLists.OVERWORLD)) {
            throw new IllegalArgumentException("native biome source must be the stable minecraft:overworld preset");
        }
        this.startForestOpen = requireHolder(startForestOpen, "start forest open biome");
        this.startForestPine = requireHolder(startForestPine, "start forest pine biome");
        this.burntForestOpen = requireHolder(burntForestOpen, "burnt forest open biome");
        this.burntForestCharred = requireHolder(burntForestCharred, "burnt forest charred biome");
        this.desertOpen = requireHolder(desertOpen, "desert open biome");
        this.desertSandstone = requireHolder(desertSandstone, "desert sandstone biome");
        this.snowOpen = requireHolder(snowOpen, "snow open biome");
        this.snowPine = requireHolder(snowPine, "snow pine biome");
        this.radioactiveOpen = requireHolder(radioactiveOpen, "radioactive open biome");
        this.radioactiveDead = requireHolder(radioactiveDead, "radioactive dead biome");
        // Trims and lowercases before validating, so the stored hash is the canonical form.
        this.progressionHash = canonicalHash(progressionHash);
        // The factory decides which versions are supported, which may be narrower than the codec's
        // 1 to 3 range.
        if (!ZoneLayoutSnapshotFactory.isSupportedLayoutVersion(layoutVersion)) {
            throw new IllegalArgumentException("unsupported DTC layout version " + layoutVersion);
        }
        // The clearance radius is a fixed contract of 1024 blocks.
        if (cityClearanceBlocks != 1024) {
            throw new IllegalArgumentException("DTC city biome clearance contract mismatch");
        }
        this.layoutVersion = layoutVersion;
        this.cityClearanceBlocks = cityClearanceBlocks;
    }

    /**
     * Idempotent for one seed: the first call builds the snapshot, later calls with the same seed
     * return, and a different seed throws. Version 3 uses the shared-ring factory; other versions
     * use create with a TraderAnchorPlanner seeded from the world seed.
     */
    public void bindSeed(long worldSeed) {
        BoundLayout current = boundLayout;
        // Lock-free fast path for the common case where the source is already bound.
        if (current != null) {
            requireSameSeed(current, worldSeed);
            return;
        }
        synchronized (this) {
            // Re-read under the lock, because another thread may have bound the layout between the
            // first check and acquiring the monitor.
            current = boundLayout;
            if (current != null) {
                requireSameSeed(current, worldSeed);
                return;
            }
            ZoneLayoutSnapshot snapshot = layoutVersion == 3
                    ? ZoneLayoutSnapshotFactory.createSharedRing(worldSeed, progressionHash)
                    : ZoneLayoutSnapshotFactory.create(worldSeed, progressionHash, layoutVersion,
                            new TraderAnchorPlanner(worldSeed));
            // Published only after the snapshot is complete, so readers of the volatile field
            // never see a partly built layout.
            boundLayout = new BoundLayout(worldSeed, snapshot);
        }
    }

    /**
     * Empty until bindSeed has run; afterwards reflects the latest binding, including an
     * initialization snapshot.
     */
    public Optional<ZoneLayoutSnapshot> boundSnapshot() {
        BoundLayout current = boundLayout;
        return current == null ? Optional.empty() : Optional.of(current.snapshot());
    }

    public OptionalLong boundSeed() {
        BoundLayout current = boundLayout;
        return current == null ? OptionalLong.empty() : OptionalLong.of(current.worldSeed());
    }

    public String progressionHash() {
        return progressionHash;
    }

    public int layoutVersion() {
        return layoutVersion;
    }

    /**
     * Describes the configuration as registry ids rather than holders. Custom biomes keep
     * constructor order, and native ids are limited to hydrology biomes and sorted, so the result
     * does not depend on registry iteration order. Throws if any biome lacks a registry key.
     */
    public SemanticDescriptor semanticDescriptor() {
        return new SemanticDescriptor(
                BIOME_SOURCE_ID,
                List.of(
                        stableId(startForestOpen),
                        stableId(startForestPine),
                        stableId(burntForestOpen),
                        stableId(burntForestCharred),
                        stableId(desertOpen),
                        stableId(desertSandstone),
                        stableId(snowOpen),
                        stableId(snowPine),
                        stableId(radioactiveOpen),
                        stableId(radioactiveDead)
                ),
                nativeOverworld.getClass().getName(),
                nativeOverworld.possibleBiomes().stream()
                        .filter(DtcMacroBiomeSource::preservesNativeHydrology)
                        .map(DtcMacroBiomeSource::stableId)
                        .sorted()
                        .toList(),
                progressionHash,
                layoutVersion,
                cityClearanceBlocks
        );
    }

    /**
     * Requires a prior bindSeed with the same seed, and a snapshot with this source's layout
     * version and progression hash. The first call may replace the seed-derived snapshot with a
     * different matching one. Later calls accept only an equal snapshot. Shares the object monitor
     * with bindSeed, so the two cannot interleave.
     */
    public synchronized void bindInitializationSnapshot(long worldSeed, ZoneLayoutSnapshot snapshot) {
        ZoneLayoutSnapshot initialization = Objects.requireNonNull(snapshot, "zone layout snapshot");
        BoundLayout current = boundLayout;
        if (current == null) {
            throw new IllegalStateException("DTC macro biome source must be seed-bound first");
        }
        requireSameSeed(current, worldSeed);
        if (initialization.layoutVersion() != layoutVersion
                || !initialization.progressionHash().equals(progressionHash)) {
            throw new IllegalArgumentException("DTC initialization layout contract mismatch");
        }
        // Before the first commit a differing snapshot is allowed, which is how a seed-derived
        // layout gets replaced.
        if (initializationSnapshotBound && !current.snapshot().equals(initialization)) {
            throw new IllegalStateException("DTC macro biome layout cannot move after initialization was committed");
        }
        boundLayout = new BoundLayout(worldSeed, initialization);
        initializationSnapshotBound = true;
    }

    /**
     * Only native hydrology biomes are listed, because getNoiseBiome never returns any other
     * native biome. distinct drops a custom holder that is also a native one.
     */
    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return Stream.concat(
                nativeOverworld.possibleBiomes().stream().filter(DtcMacroBiomeSource::preservesNativeHydrology),
                Stream.of(
                        startForestOpen,
                        startForestPine,
                        burntForestOpen,
                        burntForestCharred,
                        desertOpen,
                        desertSandstone,
                        snowOpen,
                        snowPine,
                        radioactiveOpen,
                        radioactiveDead
                )
        ).distinct();
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        // Returns the codec held by the registry entry, so the codec used for serialization is the
        // registered one.
        return RuntimeWorldgenRegistries.MACRO_ZONE_BIOME_SOURCE.get();
    }

    /**
     * Decision order: fail if unbound, keep native hydrology, then sample the zone. A column
     * within clearance of that zone's anchor gets the open biome; otherwise noise at or above -0.1
     * gives the open biome and lower values give the alternate.
     */
    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        BoundLayout bound = boundLayout;
        if (bound == null) {
            throw new IllegalStateException("DTC macro biome source was sampled before seed binding");
        }
        // Quart coordinates are four blocks wide, so quartX 10 becomes blockX 40.
        int blockX = QuartPos.toBlock(quartX);
        int blockZ = QuartPos.toBlock(quartZ);
        Holder<Biome> nativeBiome = nativeBiomeAt(quartX, quartY, quartZ, sampler);
        // Oceans, rivers and beaches keep the vanilla biome so water bodies stay intact.
        if (preservesNativeHydrology(nativeBiome)) {
            return nativeBiome;
        }
        // The zone depends only on x and z; quartY matters only for the native lookup above.
        MacroZone zone = MacroZoneSampler.sample(bound.snapshot(), bound.worldSeed(), blockX, blockZ);
        if (insideTraderClearance(bound.snapshot(), zone, blockX, blockZ)) {
            return openBiome(zone);
        }
        return variantNoise(bound.worldSeed(), zone, blockX, blockZ) >= -0.1
                ? openBiome(zone)
                : alternateBiome(zone);
    }

    /**
     * The result comes from the first anchor in the list whose zone matches, using squared
     * distances so no square root is needed. Anchors of other zones are ignored. Example: an
     * anchor 600 east and 800 south gives 360000 + 640000 = 1,000,000, which is within 1024² =
     * 1,048,576, so the column is inside.
     */
    private boolean insideTraderClearance(ZoneLayoutSnapshot snapshot, MacroZone zone, int blockX, int blockZ) {
        long clearanceSquared = (long) cityClearanceBlocks * cityClearanceBlocks;
        for (ZoneLayoutSnapshot.TraderAnchor anchor : snapshot.traderAnchors()) {
            if (anchor.zone() != zone) {
                continue;
            }
            // Widened to long before subtracting and squaring so large coordinates cannot overflow
            // int.
            long dx = (long) blockX - anchor.x();
            long dz = (long) blockZ - anchor.z();
            return dx * dx + dz * dz <= clearanceSquared;
        }
        return false;
    }

    /**
     * Exhaustive switch over the five zones; a new MacroZone constant will not compile until it is
     * mapped here and in alternateBiome.
     */
    private Holder<Biome> openBiome(MacroZone zone) {
        return switch (zone) {
            case START_FOREST -> startForestOpen;
            case BURNT_FOREST -> burntForestOpen;
            case DESERT -> desertOpen;
            case SNOW -> snowOpen;
            case RADIOACTIVE -> radioactiveOpen;
        };
    }

    private Holder<Biome> alternateBiome(MacroZone zone) {
        return switch (zone) {
            case START_FOREST -> startForestPine;
            case BURNT_FOREST -> burntForestCharred;
            case DESERT -> desertSandstone;
            case SNOW -> snowPine;
            case RADIOACTIVE -> radioactiveDead;
        };
    }

    /**
     * Samples quart Y 16 (block 64) and is true for either desert variant. Throws like
     * getNoiseBiome if no seed is bound. Blocks 40 to 43 all map to quart 10.
     */
    public boolean isDtcDesertLandBiome(int blockX, int blockZ, Climate.Sampler sampler) {
        Holder<Biome> selected = getNoiseBiome(QuartPos.fromBlock(blockX), 16, QuartPos.fromBlock(blockZ), sampler);
        return selected == desertOpen || selected == desertSandstone;
    }

    /**
     * Delegates straight to the vanilla source; a null sampler is rejected before the call.
     */
    public Holder<Biome> nativeBiomeAt(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return nativeOverworld.getNoiseBiome(
                quartX,
                quartY,
                quartZ,
                Objects.requireNonNull(sampler, "climate sampler")
        );
    }

    // Smoothstep-interpolated value noise over a per-zone grid of cells.
    private static double variantNoise(long seed, MacroZone zone, int x, int z) {
        // floorDiv puts negative coordinates in the cell below: x = -1 gives cell -1 and a
        // fraction of 511/512, not cell 0.
        int cellX = Math.floorDiv(x, VARIANT_CELL_SIZE_BLOCKS);
        int cellZ = Math.floorDiv(z, VARIANT_CELL_SIZE_BLOCKS);
        double fractionX = (x - (long) cellX * VARIANT_CELL_SIZE_BLOCKS) / (double) VARIANT_CELL_SIZE_BLOCKS;
        double fractionZ = (z - (long) cellZ * VARIANT_CELL_SIZE_BLOCKS) / (double) VARIANT_CELL_SIZE_BLOCKS;
        // Smoothstep 3t² − 2t³ flattens the slope at cell edges: t = 0.25 gives 0.15625, and t =
        // 0.5 stays 0.5.
        double smoothX = fractionX * fractionX * (3.0 - 2.0 * fractionX);
        double smoothZ = fractionZ * fractionZ * (3.0 - 2.0 * fractionZ);
        // Mixing the zone's progression index into the seed gives each zone its own independent
        // noise field over the same cells.
        long zoneSeed = seed ^ (zone.progressionIndex() * 0xA24BAED4963EE407L);
        // The four corners are hashed from integer cell coordinates, so neighbouring cells share
        // corner values and the field is continuous across cell borders.
        double northWest = unitNoise(zoneSeed, cellX, cellZ);
        double northEast = unitNoise(zoneSeed, cellX + 1, cellZ);
        double southWest = unitNoise(zoneSeed, cellX, cellZ + 1);
        double southEast = unitNoise(zoneSeed, cellX + 1, cellZ + 1);
        // Bilinear blend of the four corners; the result stays between the corner values, so it
        // stays in [-1, 1).
        double north = northWest + (northEast - northWest) * smoothX;
        double south = southWest + (southEast - southWest) * smoothX;
        return north + (south - north) * smoothZ;
    }

    /**
     * Tag checks come first. Keyed holders then fall back to the listed vanilla ids, so water
     * biomes still count when tags are not available. An unkeyed holder with no matching tag
     * returns false. A null holder throws.
     */
    public static boolean preservesNativeHydrology(Holder<Biome> biome) {
        Objects.requireNonNull(biome, "native biome");
        if (biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_DEEP_OCEAN)
                || biome.is(BiomeTags.IS_RIVER) || biome.is(BiomeTags.IS_BEACH)) {
            return true;
        }
        return biome.unwrapKey()
                .map(key -> {
                    String id = key.identifier().toString();
                    return switch (id) {
                        case "minecraft:ocean",
                             "minecraft:deep_ocean",
                             "minecraft:warm_ocean",
                             "minecraft:lukewarm_ocean",
                             "minecraft:deep_lukewarm_ocean",
                             "minecraft:cold_ocean",
                             "minecraft:deep_cold_ocean",
                             "minecraft:frozen_ocean",
                             "minecraft:deep_frozen_ocean",
                             "minecraft:river",
                             "minecraft:frozen_river",
                             "minecraft:beach",
                             "minecraft:snowy_beach" -> true;
                        default -> false;
                    };
                })
                .orElse(false);
    }

    // Maps a hashed cell coordinate to a value in [-1, 1).
    private static double unitNoise(long seed, int x, int z) {
        // Long arithmetic wraps on overflow, which is harmless here because the sum is only a hash
        // input; the int coordinates are promoted to long before multiplying.
        long mixed = mix64(seed + x * X_GAMMA + z * Z_GAMMA);
        // Shifting right by 11 keeps the top 53 bits, and scaling gives [0, 1). Doubling and
        // subtracting 1 gives [-1, 1): all-zero top bits give -1, and all-one bits give just under
        // 1.
        return (mixed >>> 11) * HASH_TO_UNIT * 2.0d - 1.0d;
    }

    // SplitMix64 finalizer.
    private static long mix64(long value) {
        // Each xor-shift then multiply step spreads high bits into low bits and the reverse, so
        // nearby inputs produce unrelated outputs.
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * Reports a missing biome as IllegalArgumentException naming the field, rather than a bare
     * NullPointerException.
     */
    private static Holder<Biome> requireHolder(Holder<Biome> holder, String field) {
        if (holder == null) {
            throw new IllegalArgumentException(field + " is required");
        }
        return holder;
    }

    /**
     * Direct holders without a registry key cannot be described by id and are rejected.
     */
    private static String stableId(Holder<?> holder) {
        return holder.unwrapKey()
                .map(key -> key.identifier().toString())
                .orElseThrow(() -> new IllegalStateException("v9 macro-biome selections must be registry-keyed"));
    }

    /**
     * A null value is rejected like any malformed one. Example: "  ABCD…" (64 hex digits,
     * uppercase, padded) is accepted and stored in lowercase without spaces.
     */
    private static String canonicalHash(String value) {
        String canonical = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!canonical.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("progression hash must be a lowercase SHA-256 value");
        }
        return canonical;
    }

    /**
     * Shared by both binding methods, so a source can never move from one seed to another.
     */
    private static void requireSameSeed(BoundLayout bound, long requestedSeed) {
        if (bound.worldSeed() != requestedSeed) {
            throw new IllegalStateException("DTC macro biome source is already bound to another seed");
        }
    }

    /**
     * Keeps the seed and snapshot in one object, so a single volatile read gives a consistent
     * pair.
     */
    private record BoundLayout(long worldSeed, ZoneLayoutSnapshot snapshot) {
    }

    /**
     * Immutable summary of the source's configuration, built by semanticDescriptor.
     */
    public static final class SemanticDescriptor {
        private final String biomeSourceId;
        private final List<String> orderedBiomeIds;
        private final String nativeBiomeSourceClass;
        private final List<String> orderedNativeBiomeIds;
        private final String progressionHash;
        private final int layoutVersion;
        private final int cityClearanceBlocks;

        private SemanticDescriptor(String biomeSourceId, List<String> orderedBiomeIds,
                                   String nativeBiomeSourceClass, List<String> orderedNativeBiomeIds,
                                   String progressionHash, int layoutVersion, int cityClearanceBlocks) {
            this.biomeSourceId = biomeSourceId;
            // List.copyOf yields an unmodifiable list and rejects null elements, so later changes
            // to the caller's list do not reach the descriptor.
            this.orderedBiomeIds = List.copyOf(orderedBiomeIds);
            this.nativeBiomeSourceClass = Objects.requireNonNull(nativeBiomeSourceClass, "nativeBiomeSourceClass");
            this.orderedNativeBiomeIds = List.copyOf(orderedNativeBiomeIds);
            this.progressionHash = progressionHash;
            this.layoutVersion = layoutVersion;
            this.cityClearanceBlocks = cityClearanceBlocks;
        }

        public String biomeSourceId() { return biomeSourceId; }
        public List<String> orderedBiomeIds() { return orderedBiomeIds; }
        public String nativeBiomeSourceClass() { return nativeBiomeSourceClass; }
        public List<String> orderedNativeBiomeIds() { return orderedNativeBiomeIds; }
        public String progressionHash() { return progressionHash; }
        public int layoutVersion() { return layoutVersion; }
        public int cityClearanceBlocks() { return cityClearanceBlocks; }
    }
}
