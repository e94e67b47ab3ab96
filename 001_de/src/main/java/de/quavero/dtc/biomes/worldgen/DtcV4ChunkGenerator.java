/*
 * Extends the noise-based generator so that terrain near bound city plans and road corridors is
 * reshaped, while queries without a plan fall back to plain noise. Setup must run in order:
 * bindSeed (directly, through prepareCityPlanning, or through createState), then bindCityPlan,
 * then the optional regional-plan and road-corridor providers. All binding happens before
 * createState or buildTerrain set the two freeze flags. Height and column queries pick, per block,
 * either the mandatory plan or the regional plan of the block's chunk, and derive ground from the
 * plan's target, a gentle exterior ground and a smootherstep blend back to natural terrain.
 * portConstructEnvironment rewrites chunk columns in place, portCarvingFilter masks carving, and
 * createStructures invalidates new structure starts that touch reservations or paved road bands;
 * regional plans and corridor pieces are cached per chunk in bounded access-order maps shared
 * between threads.
 */
package de.quavero.dtc.biomes.worldgen;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.dtc.biomes.DtcBiomeRegistries;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.slf4j.Logger;

public final class DtcV4ChunkGenerator extends NoiseBasedChunkGenerator {
    /**
     * Encodes the biome source, the noise settings holder and requires_city_plan, which defaults
     * to false when absent. Decoding goes through the constructor, so a flag that disagrees with
     * the biome source's own flag fails during decoding rather than later.
     */
    public static final MapCodec<DtcV4ChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.CODEC.fieldOf("biome_source")
                    .forGetter(generator -> generator.biomeSource),
            NoiseGeneratorSettings.CODEC.fieldOf("settings")
                    .forGetter(NoiseBasedChunkGenerator::generatorSettings),
            Codec.BOOL.optionalFieldOf("requires_city_plan", false)
                    .forGetter(DtcV4ChunkGenerator::requiresCityPlan)
    ).apply(instance, DtcV4ChunkGenerator::new));
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Shared size cap for both per-chunk caches, the corridor piece lists and the regional plan
     * futures. Each map evicts entries in access order once its size exceeds this value.
     */
    private static final int MAX_CACHED_REGIONAL_CHUNKS = 8192;
    /**
     * Side length, in chunks, of one tile when a structure bounding box is split for regional-plan
     * lookups; 64 by 64 chunks is exactly the provider's 4,096-chunk query cap.
     */
    private static final int STRUCTURE_QUERY_TILE_CHUNKS = 64;
    /**
     * Boxes that would need more tiles than this skip the regional lookup. With 64-chunk tiles
     * that still allows a 2 by 2 grid of up to 128 by 128 chunks, or a 4 by 1 strip of up to 256
     * by 64 chunks.
     */
    private static final int MAX_STRUCTURE_QUERY_TILES = 4;

    /**
     * Same object as the superclass biome source, kept with its concrete type so that seed and
     * plan binding can reach its extra methods.
     */
    private final DtcV4BiomeSource biomeSource;
    /**
     * When true, ordinary height and column queries, structure-state creation and terrain building
     * all throw until a city plan is bound.
     */
    private final boolean requiresCityPlan;

    /**
     * Written once by bindSeed while holding the generator's monitor; volatile so that readers
     * without the lock see the binding. Any later seed must equal the one stored here.
     */
    private volatile SeedBinding seedBinding;
    /**
     * Each of these three is set at most once, under the monitor, and is read without locking
     * through the volatile field into a local copy.
     */
    private volatile DtcV4CityTerrainPlan cityPlan;
    private volatile RegionalCityPlanProvider regionalCityPlanProvider;
    private volatile DtcV4RoadCorridorContract.Provider roadCorridorProvider;
    /**
     * Provider revision the corridor cache was filled under. Guarded by the corridorPiecesByChunk
     * monitor, not by the generator's monitor.
     */
    private long corridorPiecesRevision;
    /**
     * The third constructor argument true makes iteration order the access order, so the first key
     * is the least recently used one, which the eviction loop removes.
     */
    private final Map<Long, List<DtcV4RoadCorridorContract.Piece>> corridorPiecesByChunk =
            new LinkedHashMap<>(256, 0.75F, true);
    /**
     * Holds one future per chunk so that concurrent callers asking for the same chunk share a
     * single provider call. Guarded by its own monitor and access-ordered like the corridor cache.
     */
    private final Map<Long, CompletableFuture<Optional<DtcV4CityTerrainPlan>>> regionalPlansByChunk =
            new LinkedHashMap<>(256, 0.75F, true);
    /**
     * Both flags only ever go from false to true. Once either is set, every bind method throws,
     * which freezes the plan and provider configuration.
     */
    private volatile boolean structureStateCreated;
    private volatile boolean chunkWritingStarted;

    public DtcV4ChunkGenerator(
            BiomeSource biomeSource,
            Holder<NoiseGeneratorSettings> settings,
            boolean requiresCityPlan
    ) {
        // requireV4Source runs inside the super call, so a wrong biome source type fails with its
        // message before the cast on the next line can throw a ClassCastException.
        super(requireV4Source(biomeSource), settings);
        this.biomeSource = (DtcV4BiomeSource) biomeSource;
        // The generator and its biome source must agree on whether a city plan is mandatory; a
        // mismatch is rejected at construction.
        if (this.biomeSource.requiresCityPlan() != requiresCityPlan) {
            throw new IllegalArgumentException(
                    "V4 generator and biome source requires_city_plan fields must match"
            );
        }
        this.requiresCityPlan = requiresCityPlan;
    }

    public boolean requiresCityPlan() {
        return requiresCityPlan;
    }

    /**
     * The steps run in a fixed order: reject null, reject a second plan, reject binding after the
     * freeze flags, require a bound seed, compare seeds, and only then bind. The biome source is
     * bound before the field is set, so a failure there leaves the generator without a plan.
     */
    public synchronized void bindCityPlan(DtcV4CityTerrainPlan plan) {
        Objects.requireNonNull(plan, "city terrain plan");
        if (cityPlan != null) throw new IllegalStateException("V4 generator already has a Cities plan");
        if (structureStateCreated || chunkWritingStarted) {
            throw new IllegalStateException("Cities plan cannot be bound after structure-state creation");
        }
        SeedBinding binding = seedBinding;
        if (binding == null) throw new IllegalStateException("world seed must be bound before the Cities plan");
        // The plan must have been built for the same world seed as the generator; otherwise the
        // binding fails with an IllegalStateException.
        requireSameSeed(binding.worldSeed(), plan.worldSeed());
        biomeSource.bindCityPlan(plan);
        cityPlan = plan;
    }

    public Optional<DtcV4CityTerrainPlan> boundCityPlan() {
        return Optional.ofNullable(cityPlan);
    }

    /**
     * Registers the provider of regional City terrain plans. Requires the seed and the mandatory
     * Cities plan to be bound, and must happen before structure state exists.
     */
    public synchronized void bindRegionalCityPlanProvider(RegionalCityPlanProvider provider) {
        RegionalCityPlanProvider requiredProvider = Objects.requireNonNull(provider, "regional city plan provider");
        if (regionalCityPlanProvider != null) {
            throw new IllegalStateException("V4 generator already has a regional Cities provider");
        }
        if (structureStateCreated || chunkWritingStarted) {
            throw new IllegalStateException("Regional Cities provider cannot be bound after structure-state creation");
        }
        SeedBinding binding = seedBinding;
        // A regional provider is only accepted on top of the mandatory plan; both the seed and
        // cityPlan must already be set.
        if (binding == null || cityPlan == null) {
            throw new IllegalStateException("World seed and mandatory Cities plan must be bound before regional cities");
        }
        // The provider's seed is compared once here, and every plan it later returns is compared
        // again in resolveRegionalPlanForChunk and regionalPlansIntersecting.
        requireSameSeed(binding.worldSeed(), requiredProvider.worldSeed());
        regionalCityPlanProvider = requiredProvider;
    }

    public boolean hasRegionalCityPlanProvider() {
        return regionalCityPlanProvider != null;
    }

    /**
     * Binds the road-corridor provider. Requires the seed to be bound and must happen before
     * structure state exists.
     */
    public synchronized void bindRoadCorridorProvider(DtcV4RoadCorridorContract.Provider provider) {
        DtcV4RoadCorridorContract.Provider requiredProvider = Objects.requireNonNull(provider, "road corridor provider");
        if (roadCorridorProvider != null) throw new IllegalStateException("V4 generator already has a road corridor provider");
        if (structureStateCreated || chunkWritingStarted) {
            throw new IllegalStateException("Road corridor provider cannot be bound after structure-state creation");
        }
        SeedBinding binding = seedBinding;
        if (binding == null) throw new IllegalStateException("World seed must be bound before road corridors");
        requireSameSeed(binding.worldSeed(), requiredProvider.worldSeed());
        roadCorridorProvider = requiredProvider;
    }

    public boolean hasRoadCorridorProvider() {
        return roadCorridorProvider != null;
    }

    /**
     * Returns immutable road pieces touching one chunk. The cache retains at most 8,192 chunk
     * results; a changed provider revision drops all cached results.
     */
    public List<DtcV4RoadCorridorContract.Piece> roadCorridorPieces(int chunkX, int chunkZ) {
        DtcV4RoadCorridorContract.Provider provider = roadCorridorProvider;
        if (provider == null) return List.of();
        long key = packChunk(chunkX, chunkZ);
        // The revision is read before taking the lock. A list computed under an older revision is
        // returned to its caller but never cached under the newer one.
        long revision = provider.revision();
        // A revision change empties the whole cache. Example: entries cached under revision 3 and
        // the provider now at 4 means every chunk's pieces are recomputed on the next request.
        synchronized (corridorPiecesByChunk) {
            if (revision != corridorPiecesRevision) {
                corridorPiecesByChunk.clear();
                corridorPiecesRevision = revision;
            }
            List<DtcV4RoadCorridorContract.Piece> cached = corridorPiecesByChunk.get(key);
            if (cached != null) return cached;
        }
        // The provider is called outside the lock, so a slow lookup does not block other chunks.
        // Two threads may compute the same chunk; putIfAbsent keeps the first result, and
        // List.copyOf makes the stored list immutable.
        List<DtcV4RoadCorridorContract.Piece> computed = List.copyOf(Objects.requireNonNull(
                provider.piecesForChunk(chunkX, chunkZ), "road corridor pieces"));
        synchronized (corridorPiecesByChunk) {
            // The revision moved on while the pieces were being computed, so the result is handed
            // back without entering the cache.
            if (revision != corridorPiecesRevision) return computed;
            corridorPiecesByChunk.putIfAbsent(key, computed);
            // Evicts the least recently accessed entries. The key inserted just above was accessed
            // last, so it is never the one removed.
            while (corridorPiecesByChunk.size() > MAX_CACHED_REGIONAL_CHUNKS) {
                Long oldest = corridorPiecesByChunk.keySet().iterator().next();
                corridorPiecesByChunk.remove(oldest);
            }
            // Returns the cached instance, which is another thread's list when that thread stored
            // its result first.
            return corridorPiecesByChunk.get(key);
        }
    }

    /**
     * Entry point before any city plan exists: binds the seed, or checks it against the seed
     * already bound, and returns the biome source's mandatory room plan.
     */
    public DtcV4BiomeRoomPlan prepareCityPlanning(long seed) {
        bindSeed(seed);
        return mandatoryBiomeRooms();
    }

    /** Deterministic exterior ground used by the constructive environment. */
    public int constructiveEnvironmentGroundY(int x, int z) {
        return DtcV4GentleTerrain.groundY(requireSeedBinding().worldSeed(), x, z);
    }

    public DtcV4BiomeRoomPlan mandatoryBiomeRooms() {
        // Only checks that a seed is bound; the room plan itself comes from the biome source.
        if (seedBinding == null) throw new IllegalStateException(
                "V4 biome rooms are unavailable before seed binding"
        );
        return biomeSource.mandatoryBiomeRooms();
    }

    /**
     * Returns a view that answers every query except constructiveEnvironmentGroundY from the
     * unmodified noise terrain, ignoring all city plans. This is why it works while planning,
     * before any plan is bound; the two arguments are captured and reused for every call.
     */
    public DtcV4NaturalTerrain naturalTerrain(LevelHeightAccessor heightAccessor, RandomState randomState) {
        Objects.requireNonNull(heightAccessor, "height accessor");
        Objects.requireNonNull(randomState, "random state");
        return new DtcV4NaturalTerrain() {
            @Override
            public boolean supportsConcurrentPlanningQueries() {
                return true;
            }

            @Override
            public int baseHeight(int x, int z, Heightmap.Types heightmap) {
                return naturalBaseHeight(x, z, heightmap, heightAccessor, randomState);
            }

            @Override
            public int estimatedGroundY(int x, int z) {
                return estimatedNaturalGroundY(x, z, heightAccessor, randomState);
            }

            @Override
            public NoiseColumn baseColumn(int x, int z) {
                return naturalBaseColumn(x, z, heightAccessor, randomState);
            }

            @Override
            public ColumnSample sampleColumn(int x, int z) {
                NoiseColumn column = naturalBaseColumn(x, z, heightAccessor, randomState);
                return naturalColumnSample(column, heightAccessor);
            }

            @Override
            public SurfaceSample sampleSurface(int x, int z) {
                return naturalSurface(x, z, heightAccessor, randomState);
            }

            // naturalColumnBatch treats the pair as a block position and returns all 16 columns of
            // the 4 by 4 noise cell that contains it, keyed by packed block coordinates.
            @Override
            public Map<Long, ColumnSample> sampleColumnBatch(int minX, int minZ) {
                return naturalColumnBatch(minX, minZ, heightAccessor, randomState);
            }

            // Returns samples for the 16 by 16 block square aligned to multiples of 16 that
            // contains (minX, minZ), keyed by packed block coordinates.
            @Override
            public Map<Long, SurfaceSample> sampleSurfaceBatch(int minX, int minZ) {
                return naturalSurfaceBatch(minX, minZ, heightAccessor, randomState);
            }

            @Override
            public int constructiveEnvironmentGroundY(int x, int z) {
                return DtcV4ChunkGenerator.this.constructiveEnvironmentGroundY(x, z);
            }
        };
    }

    /** Post-plan terrain, valid only after this generator's Cities plan is bound. */
    public DtcV4PlannedTerrain plannedTerrain(LevelHeightAccessor heightAccessor, RandomState randomState) {
        return plannedTerrain(heightAccessor, randomState, true);
    }

    /** Planned terrain using only the mandatory plan, ignoring regional plans. */
    public DtcV4PlannedTerrain mandatoryPlannedTerrain(LevelHeightAccessor heightAccessor, RandomState randomState) {
        return plannedTerrain(heightAccessor, randomState, false);
    }

    /**
     * The mandatory plan is captured once, when the view is created. Regional plans are looked up
     * on every call, because regionalPlanForChunk reads the provider field each time it runs.
     */
    private DtcV4PlannedTerrain plannedTerrain(
            LevelHeightAccessor heightAccessor,
            RandomState randomState,
            boolean includeRegionalPlans
    ) {
        Objects.requireNonNull(heightAccessor, "height accessor");
        Objects.requireNonNull(randomState, "random state");
        DtcV4CityTerrainPlan plan = requirePlanForPlannedQuery();
        return new DtcV4PlannedTerrain() {
            @Override
            public int baseHeight(int x, int z, Heightmap.Types heightmap) {
                // Per block, the regional plan of the block's chunk owns the block where it
                // influences it; otherwise the mandatory plan does. When regional plans are
                // excluded, the mandatory plan always answers.
                DtcV4CityTerrainPlan selected = includeRegionalPlans ? planForBlock(plan, x, z) : plan;
                return plannedBaseHeight(selected, x, z, heightmap, heightAccessor, randomState);
            }

            @Override
            public NoiseColumn baseColumn(int x, int z) {
                DtcV4CityTerrainPlan selected = includeRegionalPlans ? planForBlock(plan, x, z) : plan;
                return plannedBaseColumn(selected, x, z, heightAccessor, randomState);
            }

            @Override
            public ColumnSample sampleColumn(int x, int z) {
                DtcV4CityTerrainPlan selected = includeRegionalPlans ? planForBlock(plan, x, z) : plan;
                return plannedColumnSample(selected, x, z, heightAccessor, randomState);
            }

            @Override
            public SurfaceSample sampleSurface(int x, int z) {
                DtcV4CityTerrainPlan selected = includeRegionalPlans ? planForBlock(plan, x, z) : plan;
                return plannedSurfaceSample(selected, x, z, heightAccessor, randomState);
            }

            @Override
            public PreparedSurface sampleSurfaceWithReservation(int x, int z) {
                // Unlike the methods above, this one resolves both plans itself so that the
                // reservation flag can combine them. A column reserved by either plan counts as
                // reserved, even when the other plan owns the surface.
                DtcV4CityTerrainPlan regional = includeRegionalPlans
                        ? regionalPlanForChunk(Math.floorDiv(x, 16), Math.floorDiv(z, 16)).orElse(null)
                        : null;
                boolean mandatoryHelps = plan.influencesEnvironment(x, z);
                boolean regionalHelps = regional != null && regional.influencesEnvironment(x, z);
                // Both plans influencing one column counts as an invalid layout and fails, the
                // same rule that planForBlock applies.
                if (mandatoryHelps && regionalHelps) {
                    throw new IllegalStateException(
                            "Mandatory and regional V4 city terrain overlap at " + x + "," + z);
                }
                DtcV4CityTerrainPlan owner = regionalHelps ? regional : plan;
                return new PreparedSurface(
                        plannedSurfaceSample(owner, x, z, heightAccessor, randomState),
                        plan.isReservedColumn(x, z) || regional != null && regional.isReservedColumn(x, z)
                );
            }

            @Override
            public Optional<PreparedSurface> peekPreparedSurface(int x, int z) {
                // The outer Optional is empty when no provider is bound or when the chunk's
                // regional plan has not finished resolving; in either case the method returns
                // empty instead of blocking. With regional plans excluded, the slot is pre-filled
                // with no regional plan.
                Optional<Optional<DtcV4CityTerrainPlan>> regionalSlot = includeRegionalPlans
                        ? preparedRegionalPlanForChunk(Math.floorDiv(x, 16), Math.floorDiv(z, 16))
                        : Optional.of(Optional.empty());
                if (regionalSlot.isEmpty()) return Optional.empty();
                DtcV4CityTerrainPlan regional = regionalSlot.orElseThrow().orElse(null);
                boolean mandatoryHelps = plan.influencesEnvironment(x, z);
                boolean regionalHelps = regional != null && regional.influencesEnvironment(x, z);
                if (mandatoryHelps && regionalHelps) {
                    throw new IllegalStateException(
                            "Mandatory and regional V4 city terrain overlap at " + x + "," + z);
                }
                DtcV4CityTerrainPlan owner = regionalHelps ? regional : plan;
                return Optional.of(new PreparedSurface(
                        plannedSurfaceSample(owner, x, z, heightAccessor, randomState),
                        plan.isReservedColumn(x, z)
                                || regional != null && regional.isReservedColumn(x, z)
                ));
            }

            @Override
            public DtcV4CityTerrainPlan plan() {
                return plan;
            }
        };
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return DtcBiomeRegistries.OVERWORLD_NOISE_V4.get();
    }

    @Override
    public ChunkGeneratorStructureState createState(
            HolderLookup<StructureSet> structureLookup,
            RandomState randomState,
            long seed
    ) {
        // The seed is bound or re-checked first, so creating state with a different seed fails
        // here. The flag is then set under the monitor, so a concurrent bind either finishes first
        // or sees the flag and throws.
        bindSeed(seed);
        synchronized (this) {
            if (requiresCityPlan && cityPlan == null) {
                throw new IllegalStateException("dtc_overworld_v4 requires a Cities plan before structure-state creation");
            }
            // From here on every bind method refuses, which fixes the plans that structure
            // placement will see.
            structureStateCreated = true;
        }
        return super.createState(structureLookup, randomState, seed);
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types heightmap, LevelHeightAccessor level, RandomState random) {
        // planForOrdinaryQuery throws when a plan is required but missing. A null result, meaning
        // no plan and none required, selects the natural height.
        DtcV4CityTerrainPlan basePlan = planForOrdinaryQuery();
        DtcV4CityTerrainPlan plan = basePlan == null ? null : planForBlock(basePlan, x, z);
        return plan == null
                ? naturalBaseHeight(x, z, heightmap, level, random)
                : plannedBaseHeight(plan, x, z, heightmap, level, random);
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        DtcV4CityTerrainPlan basePlan = planForOrdinaryQuery();
        DtcV4CityTerrainPlan plan = basePlan == null ? null : planForBlock(basePlan, x, z);
        return plan == null
                ? naturalBaseColumn(x, z, level, random)
                : plannedBaseColumn(plan, x, z, level, random);
    }

    @Override
    public CompletableFuture<ChunkAccess> buildTerrain(
            ChunkAccess chunk,
            Blender blender,
            RandomState random,
            StructureManager structureManager,
            BiomeManager biomeManager,
            WorldGenRegion genRegion,
            Set<Holder<Biome>> availableBiomes
    ) {
        // The flag is set before the plan check, so even a call that throws here freezes further
        // binding.
        synchronized (this) {
            chunkWritingStarted = true;
            if (requiresCityPlan && cityPlan == null) {
                throw new IllegalStateException("dtc_overworld_v4 requires a Cities plan before chunk writing");
            }
        }
        return super.buildTerrain(chunk, blender, random, structureManager, biomeManager, genRegion, availableBiomes);
    }

    /**
     * Reshapes the chunk once for each plan that influences it, mandatory first and then regional,
     * and afterwards applies road corridors. The same plan list is passed on so that corridor work
     * skips columns those plans reserve.
     */
    public void portConstructEnvironment(RandomState randomState, ChunkAccess chunk) {
        DtcV4CityTerrainPlan boundPlan = cityPlan;
        // Reads cityPlan directly rather than through planForOrdinaryQuery, so this method never
        // throws for a missing plan.
        List<DtcV4CityTerrainPlan> plans =
                boundPlan == null ? List.of() : plansForChunk(boundPlan, chunk.getPos());
        for (DtcV4CityTerrainPlan plan : plans) {
            constructEnvironmentChunk(plan, randomState, chunk);
        }
        // Corridor pieces come from the revision-checked cache; when no corridor provider is bound
        // the list is empty and no corridor work happens.
        List<DtcV4RoadCorridorContract.Piece> pieces =
                roadCorridorPieces(chunk.getPos().x(), chunk.getPos().z());
        if (!pieces.isEmpty()) {
            constructRoadCorridorChunk(pieces, plans, chunk);
        }
    }

    /**
     * Builds a 256-entry mask of the chunk's columns that a plan excludes from open breaks or that
     * lie on a paved corridor, and wraps the requested filter so those columns never pass. A null
     * requested filter counts as accepting everything; with no plans and no pieces the requested
     * filter is returned unchanged.
     */
    public CarvingMask.Filter portCarvingFilter(ChunkAccess chunk, CarvingMask.Filter requestedFilter) {
        DtcV4CityTerrainPlan boundPlan = planForOrdinaryQuery();
        List<DtcV4CityTerrainPlan> plans =
                boundPlan == null ? List.of() : plansForChunk(boundPlan, chunk.getPos());
        List<DtcV4RoadCorridorContract.Piece> pieces =
                roadCorridorPieces(chunk.getPos().x(), chunk.getPos().z());
        if (plans.isEmpty()) {
            if (pieces.isEmpty()) return requestedFilter;
        }
        // Indexed as x | z << 4, so column (3, 2) is entry 35.
        boolean[] excluded = new boolean[256];
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int blockX = chunk.getPos().getMinBlockX() + x;
                int blockZ = chunk.getPos().getMinBlockZ() + z;
                excluded[x | z << 4] = plans.stream().anyMatch(
                        plan -> plan.excludesOpenBreaks(blockX, blockZ)
                ) || !pieces.isEmpty()
                        && DtcV4RoadCorridorContract.pavedColumn(pieces, blockX, blockZ);
            }
        }
        // The & 15 masks turn either local or world coordinates into the mask index; for example,
        // world X -3 maps to local 13.
        return (x, y, z) -> (requestedFilter == null
                || requestedFilter.test(x, y, z))
                && !excluded[x & 15 | (z & 15) << 4];
    }

    /**
     * Moves the ground of every column touched by a road corridor piece and not reserved by a plan
     * to the corridor's target height, clearing everything above it.
     */
    void constructRoadCorridorChunk(List<DtcV4RoadCorridorContract.Piece> pieces,
                                    List<DtcV4CityTerrainPlan> preAttachmentPlans,
                                    ChunkAccess chunk) {
        // The noise range is clamped to the chunk's generation height, so every Y written below
        // falls inside an existing section.
        NoiseSettings noiseSettings = generatorSettings().value().noiseSettings()
                .clampToHeightAccessor(chunk.getHeightAccessorForGeneration());
        int minY = noiseSettings.minY();
        int height = noiseSettings.height();
        // An empty range leaves the chunk untouched and acquires no sections.
        if (height <= 0) return;
        // maxY is the top block of the range; addExact throws on overflow instead of wrapping.
        int maxY = Math.addExact(minY, height - 1);
        ChunkPos chunkPos = chunk.getPos();
        List<DtcV4RoadCorridorContract.Piece> chunkPieces = new ArrayList<>(pieces.size());
        // Keeps only the pieces whose influence box meets this chunk's block rectangle. When none
        // remain, the method returns before acquiring any section.
        for (DtcV4RoadCorridorContract.Piece piece : pieces) {
            if (piece.influencesBox(chunkPos.getMinBlockX(), chunkPos.getMinBlockZ(),
                    chunkPos.getMaxBlockX(), chunkPos.getMaxBlockZ())) {
                chunkPieces.add(piece);
            }
        }
        if (chunkPieces.isEmpty()) return;

        // Every section in the Y range is acquired, from the top down, and released in reverse
        // order in the finally block, even when an edit throws part way through.
        List<LevelChunkSection> acquiredSections = new ArrayList<>();
        try {
            int firstSection = chunk.getSectionIndex(minY);
            for (int sectionIndex = chunk.getSectionIndex(maxY); sectionIndex >= firstSection; sectionIndex--) {
                LevelChunkSection section = chunk.getSection(sectionIndex);
                section.acquire();
                acquiredSections.add(section);
            }

            BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
            BlockState defaultBlock = generatorSettings().value().defaultBlock();
            boolean changed = false;
            for (int localZ = 0; localZ < 16; localZ++) {
                int globalZ = chunkPos.getMinBlockZ() + localZ;
                for (int localX = 0; localX < 16; localX++) {
                    int globalX = chunkPos.getMinBlockX() + localX;
                    // Columns reserved by a plan already built into this chunk stay as that plan
                    // left them; the corridor does not touch them.
                    boolean preAttachmentPlanOwnsColumn = false;
                    for (DtcV4CityTerrainPlan plan : preAttachmentPlans) {
                        if (plan.isReservedColumn(globalX, globalZ)) {
                            preAttachmentPlanOwnsColumn = true;
                            break;
                        }
                    }
                    if (preAttachmentPlanOwnsColumn) continue;
                    // ChunkAccess.getHeight gives the Y of the top solid block itself.
                    int groundY = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, localX, localZ);
                    // The corridor contract chooses the target from the current ground height; an
                    // empty result means no piece affects this column.
                    OptionalInt target = DtcV4RoadCorridorContract.targetGroundY(chunkPieces, globalX, globalZ, groundY);
                    if (target.isEmpty()) continue;
                    // Clamped to [minY, maxY - 1], so at least the top block of the range stays
                    // air. Example: with minY -64 and maxY 319, a target of 400 becomes 318.
                    int target_y = Math.max(minY, Math.min(maxY - 1, target.getAsInt()));
                    if (target_y == groundY) continue;
                    changed = true;
                    // Raising fills the default block from just above the old top up to the
                    // target.
                    if (target_y > groundY) {
                        for (int y = Math.max(groundY + 1, minY); y <= target_y; y++) {
                            setPlannedState(chunk, position.set(globalX, y, globalZ), localX, localZ, defaultBlock);
                        }
                    } else {
                        // Lowering sets the target block, then keeps filling downward only through
                        // blocks that are not opaque to the ocean-floor heightmap, so the new
                        // surface rests on support.
                        setPlannedState(chunk, position.set(globalX, target_y, globalZ), localX, localZ, defaultBlock);
                        for (int y = target_y - 1; y >= minY && lacksSupport(chunk.getBlockState(
                                position.set(globalX, y, globalZ))); y--) {
                            setPlannedState(chunk, position, localX, localZ, defaultBlock);
                        }
                    }
                    // In both cases, everything above the target up to the top of the range is
                    // cleared to air.
                    for (int y = target_y + 1; y <= maxY; y++) {
                        setPlannedState(chunk, position.set(globalX, y, globalZ), localX, localZ, AIR);
                    }
                }
            }

            // Heightmaps are rebuilt only if some column changed, because the direct section
            // writes do not update them.
            if (changed) {
                Set<Heightmap.Types> heightmaps = EnumSet.of(
                        Heightmap.Types.OCEAN_FLOOR_WG,
                        Heightmap.Types.WORLD_SURFACE_WG
                );
                for (Heightmap.Types heightmap : heightmaps) {
                    chunk.getOrCreateHeightmapUnprimed(heightmap);
                }
                Heightmap.primeHeightmaps(chunk, heightmaps);
            }
        } finally {
            for (LevelChunkSection section : acquiredSections.reversed()) section.release();
        }
    }

    @Override
    public void createStructures(
            RegistryAccess registry,
            ChunkGeneratorStructureState state,
            StructureManager manager,
            ChunkAccess chunk,
            StructureTemplateManager templates,
            ResourceKey<Level> dimension
    ) {
        // Plans influencing this chunk are collected before structures are created and later
        // merged with the regional plans found along each start's boxes.
        DtcV4CityTerrainPlan plan = planForOrdinaryQuery();
        List<DtcV4CityTerrainPlan> plans =
                plan == null ? List.of() : plansForChunk(plan, chunk.getPos());

        // Only starts installed during this call are checked; pre-existing starts are left unchanged.
        Map<Structure, StructureStart> starts_before = Map.copyOf(chunk.getAllStarts());
        super.createStructures(registry, state, manager, chunk, templates, dimension);
        if (chunk.getAllStarts().isEmpty()) return;
        // Iterates over a copy because setStartForStructure below changes the chunk's start map
        // during the loop.
        for (Map.Entry<Structure, StructureStart> entry : List.copyOf(chunk.getAllStarts().entrySet())) {
            Structure source = entry.getKey();
            StructureStart start = entry.getValue();
            if (source == null || start == null) continue;
            // Starts that already existed before this call are skipped, so earlier placement
            // decisions are never revised.
            if (!DtcV4StructureExclusion.wasInstalledDuringGeneration(starts_before.get(source), start)) {
                continue;
            }
            // Already invalid starts have nothing to suppress.
            if (start == StructureStart.INVALID_START || !start.isValid()) continue;

            // These three values only feed the log line.
            int pieces_examined = 0;
            String geometry_source = "actual_pieces";
            List<BoundingBox> boxes;
            // Prefers the exact piece boxes. A null piece or null box throws inside the try and is
            // caught below, which switches to the start's aggregate box.
            try {
                List<StructurePiece> pieces = start.getPieces();
                pieces_examined = pieces.size();
                List<BoundingBox> collected = new ArrayList<>(pieces.size());
                for (StructurePiece piece : pieces) {
                    if (piece == null || piece.getBoundingBox() == null) {
                        throw new IllegalStateException("structure start contains a null piece");
                    }
                    collected.add(piece.getBoundingBox());
                }
                boxes = List.copyOf(collected);
            } catch (RuntimeException exception) {
                // If the pieces cannot be read, fall back to the start's aggregate bounding box.
                geometry_source = "aggregate_fallback";
                BoundingBox aggregate = start.getBoundingBox();
                boxes = aggregate == null ? List.of() : List.of(aggregate);
            }

            final List<BoundingBox> retained_boxes = boxes;
            List<DtcV4CityTerrainPlan> exclusionPlans =
                    structurePlansForBoxes(plan, plans, retained_boxes);
            // A start with no boxes is never suppressed by either check.
            boolean intersects = !retained_boxes.isEmpty() && exclusionPlans.stream()
                    .anyMatch(terrainPlan -> DtcV4StructureExclusion.intersectsReservedArea(
                    terrainPlan, retained_boxes));
            String exclusion_scope = "exact_city_reservation";
            // Otherwise suppress starts that touch a paved road corridor band.
            if (!intersects && roadCorridorProvider != null && !retained_boxes.isEmpty()) {
                intersects = roadCorridorTouches(retained_boxes);
                exclusion_scope = "road_corridor_paved_band";
            }
            if (intersects) {
                // The whole start is replaced with the invalid marker, so none of its pieces are
                // placed, not only the overlapping ones.
                chunk.setStartForStructure(source, StructureStart.INVALID_START);
                // The structure's registry key is looked up only for the log; an unregistered
                // structure is logged as <unregistered>.
                Identifier id = registry.lookup(Registries.STRUCTURE)
                        .map(registered -> registered.getKey(source))
                        .orElse(null);
                LOGGER.info(
                        "DTC_BIOMES_V4_FOREIGN_STRUCTURE_SUPPRESSED chunk={},{} structure={} pieces_examined={} geometry_source={} replacement=INVALID_START whole_start=true before_references_noise_features=true scope={} terrain_halo_used=false",
                        chunk.getPos().x(), chunk.getPos().z(),
                        id == null ? "<unregistered>" : id,
                        pieces_examined, geometry_source, exclusion_scope
                );
            }
        }
    }

    /**
     * Whether any of the boxes touches a paved road corridor band. At most 256 chunks are probed;
     * beyond that the answer is false.
     */
    private boolean roadCorridorTouches(List<BoundingBox> boxes) {
        // One probe budget of 256 chunks is shared across all boxes of the start, not granted per
        // box.
        int remaining_chunk_probes = 16 * 16;
        for (BoundingBox box : boxes) {
            int min_chunk_x = Math.floorDiv(box.minX(), 16);
            int max_chunk_x = Math.floorDiv(box.maxX(), 16);
            int min_chunk_z = Math.floorDiv(box.minZ(), 16);
            int max_chunk_z = Math.floorDiv(box.maxZ(), 16);
            for (int chunk_x = min_chunk_x; chunk_x <= max_chunk_x; chunk_x++) {
                for (int chunk_z = min_chunk_z; chunk_z <= max_chunk_z; chunk_z++) {
                    if (--remaining_chunk_probes < 0) return false;
                    List<DtcV4RoadCorridorContract.Piece> pieces =
                            roadCorridorPieces(chunk_x, chunk_z);
                    if (pieces.isEmpty()) continue;
                    // Clips the box to the current chunk so the paved-band test only sees blocks
                    // of that chunk. Example: box X 10..40 in chunk X 1 gives 16..31.
                    int probe_min_x = Math.max(box.minX(), chunk_x << 4);
                    int probe_max_x = Math.min(box.maxX(), (chunk_x << 4) + 15);
                    int probe_min_z = Math.max(box.minZ(), chunk_z << 4);
                    int probe_max_z = Math.min(box.maxZ(), (chunk_z << 4) + 15);
                    if (DtcV4RoadCorridorContract.pavedBandTouchesBox(
                            pieces, probe_min_x, probe_min_z, probe_max_x, probe_max_z)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The first call fixes the seed, and every later call only checks for equality. The sea-level
     * check and the biome-source binding run only on that first call, and the field is published
     * last, so a failure leaves no seed bound.
     */
    void bindSeed(long seed) {
        synchronized (this) {
            SeedBinding existing = seedBinding;
            if (existing != null) {
                requireSameSeed(existing.worldSeed(), seed);
                return;
            }
            // Pond and fill levels elsewhere in this class use the literal values 63 and 64, which
            // line up only with this sea level.
            if (generatorSettings().value().seaLevel() != 63) {
                throw new IllegalArgumentException("V4 noise settings must use sea level 63");
            }
            biomeSource.bindSeed(seed);
            seedBinding = new SeedBinding(seed);
        }
    }

    private SeedBinding requireSeedBinding() {
        SeedBinding binding = seedBinding;
        if (binding == null) throw new IllegalStateException("V4 generator seed is not bound");
        return binding;
    }

    /**
     * Returns null when no plan is bound and none is required; callers take null as an instruction
     * to use natural terrain.
     */
    private DtcV4CityTerrainPlan planForOrdinaryQuery() {
        DtcV4CityTerrainPlan plan = cityPlan;
        if (requiresCityPlan && plan == null) {
            throw new IllegalStateException("dtc_overworld_v4 requires a Cities plan; use naturalTerrain() while planning");
        }
        return plan;
    }

    private DtcV4CityTerrainPlan requirePlanForPlannedQuery() {
        DtcV4CityTerrainPlan plan = cityPlan;
        if (plan == null) {
            throw new IllegalStateException("planned terrain is unavailable before Cities plan binding");
        }
        return plan;
    }

    /**
     * The regional plan of the block's chunk wins only where it influences the block. If the
     * mandatory plan also influences that block, the layout is rejected. Example: block (-1, 5)
     * looks up chunk (-1, 0), because floorDiv rounds toward negative infinity.
     */
    private DtcV4CityTerrainPlan planForBlock(DtcV4CityTerrainPlan mandatoryPlan, int x, int z) {
        boolean mandatoryHelps = mandatoryPlan.influencesEnvironment(x, z);
        Optional<DtcV4CityTerrainPlan> regionalPlan =
                regionalPlanForChunk(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
        if (regionalPlan.isEmpty() || !regionalPlan.orElseThrow().influencesEnvironment(x, z)) return mandatoryPlan;
        if (mandatoryHelps) {
            throw new IllegalStateException("Mandatory and regional V4 city terrain overlap at "
                    + x + "," + z);
        }
        return regionalPlan.orElseThrow();
    }

    /**
     * Returns up to two plans: the mandatory plan when its influence box meets the chunk, then the
     * chunk's regional plan. The returned list is immutable.
     */
    private List<DtcV4CityTerrainPlan> plansForChunk(
            DtcV4CityTerrainPlan mandatoryPlan,
            ChunkPos position
    ) {
        ArrayList<DtcV4CityTerrainPlan> result = new ArrayList<>(2);
        if (mandatoryPlan.intersectsEnvironmentInfluence(
                position.getMinBlockX(), position.getMinBlockZ(),
                position.getMaxBlockX(), position.getMaxBlockZ())) {
            result.add(mandatoryPlan);
        }
        // A regional plan is added even if its influence misses this chunk's blocks;
        // resolveRegionalPlanForChunk has already required that its influence box meets the chunk.
        Optional<DtcV4CityTerrainPlan> regionalPlan = regionalPlanForChunk(position.x(), position.z());
        if (regionalPlan.isPresent()) {
            DtcV4CityTerrainPlan regional = regionalPlan.orElseThrow();
            boolean overlap = result.stream().anyMatch(plan -> overlapsInfluenceInsideChunk(plan, regional, position));
            if (overlap) {
                throw new IllegalStateException("Mandatory and regional V4 city terrain overlap in chunk "
                        + position.x() + "," + position.z());
            }
            result.add(regional);
        }
        return List.copyOf(result);
    }

    /**
     * Single-flight lookup: the first caller for a chunk inserts an incomplete future and resolves
     * it outside the lock, while later callers join that same future.
     */
    private Optional<DtcV4CityTerrainPlan> regionalPlanForChunk(int chunkX, int chunkZ) {
        RegionalCityPlanProvider provider = regionalCityPlanProvider;
        if (provider == null) return Optional.empty();
        long key = packChunk(chunkX, chunkZ);
        CompletableFuture<Optional<DtcV4CityTerrainPlan>> future;
        boolean owner = false;
        synchronized (regionalPlansByChunk) {
            future = regionalPlansByChunk.get(key);
            if (future == null) {
                future = new CompletableFuture<>();
                regionalPlansByChunk.put(key, future);
                owner = true;
                // Trimming right after the insert cannot evict the new future, because only
                // completed entries are removed.
                trimCompletedRegionalPlans();
            }
        }
        if (owner) {
            try {
                // A failing provider call completes the future with the failure and removes it, so
                // a later call retries. Threads already waiting on it receive the same failure.
                future.complete(resolveRegionalPlanForChunk(provider, chunkX, chunkZ));
            } catch (Throwable throwable) {
                future.completeExceptionally(throwable);
                synchronized (regionalPlansByChunk) {
                    regionalPlansByChunk.remove(key, future);
                }
            }
        }
        try {
            // Blocks until the owning thread finishes. Trimming again here removes completed
            // entries that were still in flight, and therefore kept, when they were inserted.
            Optional<DtcV4CityTerrainPlan> result = future.join();
            synchronized (regionalPlansByChunk) {
                trimCompletedRegionalPlans();
            }
            return result;
        } catch (CompletionException exception) {
            // Unwraps the CompletionException so that callers see the provider's own runtime
            // exception or error, as if they had called the provider directly.
            if (exception.getCause() instanceof RuntimeException runtime) throw runtime;
            if (exception.getCause() instanceof Error error) throw error;
            throw exception;
        }
    }

    /**
     * Returns the cached regional plan of a chunk without blocking; empty when no regional
     * provider is bound or the chunk's resolution has not completed yet.
     */
    private Optional<Optional<DtcV4CityTerrainPlan>> preparedRegionalPlanForChunk(int chunkX, int chunkZ) {
        if (regionalCityPlanProvider == null) return Optional.empty();
        CompletableFuture<Optional<DtcV4CityTerrainPlan>> future;
        synchronized (regionalPlansByChunk) {
            future = regionalPlansByChunk.get(packChunk(chunkX, chunkZ));
        }
        // join does not block here, because isDone was checked first.
        return future != null && future.isDone()
                ? Optional.of(future.join())
                : Optional.empty();
    }

    /**
     * Checks the provider's answer: a non-null Optional, the bound world seed, and a plan whose
     * influence box meets the chunk's 16 by 16 block square. Example: chunk (2, -1) is checked
     * against blocks 32..47 by -16..-1, and multiplyExact and addExact throw rather than wrap for
     * extreme chunk coordinates.
     */
    private Optional<DtcV4CityTerrainPlan> resolveRegionalPlanForChunk(
            RegionalCityPlanProvider provider,
            int chunkX,
            int chunkZ
    ) {
        Optional<DtcV4CityTerrainPlan> regionalPlan =
                Objects.requireNonNull(provider.planForChunk(chunkX, chunkZ), "regional city provider result");
        regionalPlan.ifPresent(plan -> {
            requireSameSeed(requireSeedBinding().worldSeed(), plan.worldSeed());
            int minX = Math.multiplyExact(chunkX, 16);
            int minZ = Math.multiplyExact(chunkZ, 16);
            if (!plan.intersectsEnvironmentInfluence(
                    minX, minZ, Math.addExact(minX, 15), Math.addExact(minZ, 15))) {
                throw new IllegalArgumentException(
                        "Regional city provider returned a plan outside requested chunk "
                                + chunkX + "," + chunkZ
                );
            }
        });
        return regionalPlan;
    }

    /**
     * Called only while holding the regionalPlansByChunk monitor. Each pass scans from the least
     * recently used entry for the first completed one.
     */
    private void trimCompletedRegionalPlans() {
        // Never discard an in-flight future: another thread may still intend to join it. Completed
        // entries beyond the cap are removed oldest first in the access-order map.
        while (regionalPlansByChunk.size() > MAX_CACHED_REGIONAL_CHUNKS) {
            Long completedKey = null;
            for (Map.Entry<Long, CompletableFuture<Optional<DtcV4CityTerrainPlan>>> entry
                    : regionalPlansByChunk.entrySet()) {
                if (entry.getValue().isDone()) {
                    completedKey = entry.getKey();
                    break;
                }
            }
            // If every entry is still in flight, the map may stay above the cap until a later
            // trim.
            if (completedKey == null) return;
            regionalPlansByChunk.remove(completedKey);
        }
    }

    /**
     * Checks the provider's result for a block rectangle: at most 64 plans, the bound seed on
     * every plan, no plan instance twice, and every plan really touching the rectangle. The list
     * is copied first, so later changes by the provider do not show through.
     */
    private List<DtcV4CityTerrainPlan> regionalPlansIntersecting(
            int minX,
            int minZ,
            int maxX,
            int maxZ
    ) {
        RegionalCityPlanProvider provider = regionalCityPlanProvider;
        if (provider == null) return List.of();
        List<DtcV4CityTerrainPlan> plans = List.copyOf(Objects.requireNonNull(
                provider.plansIntersecting(minX, minZ, maxX, maxZ),
                "regional city provider intersection result"
        ));
        if (plans.size() > RegionalCityPlanProvider.MAX_PLANS_PER_QUERY) {
            throw new IllegalArgumentException("Regional city provider exceeded its bounded result count");
        }
        // Duplicates are detected by identity, not equals, so two distinct but equal plan objects
        // both pass.
        IdentityHashMap<DtcV4CityTerrainPlan, Boolean> seen = new IdentityHashMap<>();
        for (DtcV4CityTerrainPlan plan : plans) {
            Objects.requireNonNull(plan, "regional city plan");
            requireSameSeed(requireSeedBinding().worldSeed(), plan.worldSeed());
            if (seen.put(plan, Boolean.TRUE) != null) {
                throw new IllegalArgumentException("Regional city provider repeated one plan instance");
            }
            if (!plan.intersectsEnvironmentInfluence(minX, minZ, maxX, maxZ)) {
                throw new IllegalArgumentException("Regional city provider returned a plan outside requested bounds");
            }
        }
        return plans;
    }

    /**
     * Merges the plans used for suppression: the mandatory plan, then the chunk's own plans, then
     * regional plans found tile by tile over each box, deduplicated by identity in first-seen
     * order.
     */
    private List<DtcV4CityTerrainPlan> structurePlansForBoxes(
            DtcV4CityTerrainPlan mandatoryPlan,
            List<DtcV4CityTerrainPlan> chunkRegionalPlans,
            List<BoundingBox> boxes
    ) {
        IdentityHashMap<DtcV4CityTerrainPlan, Boolean> seen = new IdentityHashMap<>();
        ArrayList<DtcV4CityTerrainPlan> result = new ArrayList<>();
        if (mandatoryPlan != null) {
            seen.put(mandatoryPlan, Boolean.TRUE);
            result.add(mandatoryPlan);
        }
        for (DtcV4CityTerrainPlan plan : chunkRegionalPlans) {
            if (seen.put(plan, Boolean.TRUE) == null) result.add(plan);
        }
        for (BoundingBox box : boxes) {
            List<RegionalQueryBounds> tiles = regionalStructureQueryTiles(box);
            // A box too large to tile is logged and checked only against the plans collected
            // before the loop.
            if (tiles.isEmpty()) {
                LOGGER.warn(
                        "DTC_BIOMES_V4_REGIONAL_STRUCTURE_LOOKUP_SKIPPED bounds=({},{})..({},{}) reason=oversize maximum_tiles={} action=retain_unless_preselected",
                        box.minX(), box.minZ(), box.maxX(), box.maxZ(),
                        MAX_STRUCTURE_QUERY_TILES
                );
                continue;
            }
            for (RegionalQueryBounds tile : tiles) {
                for (DtcV4CityTerrainPlan plan
                        : regionalPlansIntersecting(tile.minBlockX(), tile.minBlockZ(),
                        tile.maxBlockX(), tile.maxBlockZ())) {
                    if (seen.put(plan, Boolean.TRUE) == null) result.add(plan);
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Splits a structure box into at most four tiles of up to 64 by 64 chunks each. Returns an
     * empty list when more tiles would be needed.
     */
    static List<RegionalQueryBounds> regionalStructureQueryTiles(BoundingBox box) {
        // A null box fails at once rather than producing an empty tile list that callers would
        // read as oversize.
        Objects.requireNonNull(box, "structure box");
        int minChunkX = Math.floorDiv(box.minX(), 16);
        int minChunkZ = Math.floorDiv(box.minZ(), 16);
        int maxChunkX = Math.floorDiv(box.maxX(), 16);
        int maxChunkZ = Math.floorDiv(box.maxZ(), 16);
        // Counts are computed in long so extreme boxes cannot overflow. Example: box X 0..2047, Z
        // 0..1023 spans 128 by 64 chunks, which gives 2 tile columns and 1 tile row.
        long widthChunks = (long) maxChunkX - minChunkX + 1L;
        long heightChunks = (long) maxChunkZ - minChunkZ + 1L;
        long columns = Math.floorDiv(widthChunks - 1L, STRUCTURE_QUERY_TILE_CHUNKS) + 1L;
        long rows = Math.floorDiv(heightChunks - 1L, STRUCTURE_QUERY_TILE_CHUNKS) + 1L;
        if (Math.multiplyExact(columns, rows) > MAX_STRUCTURE_QUERY_TILES) return List.of();

        ArrayList<RegionalQueryBounds> result = new ArrayList<>(Math.toIntExact(columns * rows));
        for (long row = 0L; row < rows; row++) {
            // Each tile covers up to 64 chunks and is clipped to the box at block level. In the
            // example above, the second column starts at chunk 64, which is block 1024, and ends
            // at block 2047.
            int tileMinChunkZ = Math.toIntExact(minChunkZ + row * STRUCTURE_QUERY_TILE_CHUNKS);
            int tileMaxChunkZ = (int) Math.min(
                    maxChunkZ, tileMinChunkZ + STRUCTURE_QUERY_TILE_CHUNKS - 1L);
            int minZ = Math.max(box.minZ(), Math.multiplyExact(tileMinChunkZ, 16));
            int maxZ = Math.min(box.maxZ(), Math.addExact(Math.multiplyExact(tileMaxChunkZ, 16), 15));
            for (long column = 0L; column < columns; column++) {
                int tileMinChunkX = Math.toIntExact(minChunkX + column * STRUCTURE_QUERY_TILE_CHUNKS);
                int tileMaxChunkX = (int) Math.min(
                        maxChunkX, tileMinChunkX + STRUCTURE_QUERY_TILE_CHUNKS - 1L);
                int minX = Math.max(box.minX(), Math.multiplyExact(tileMinChunkX, 16));
                int maxX = Math.min(box.maxX(), Math.addExact(Math.multiplyExact(tileMaxChunkX, 16), 15));
                result.add(new RegionalQueryBounds(minX, minZ, maxX, maxZ));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Brute-force test over all 256 blocks of the chunk that stops at the first block both plans
     * influence.
     */
    private static boolean overlapsInfluenceInsideChunk(
            DtcV4CityTerrainPlan first,
            DtcV4CityTerrainPlan second,
            ChunkPos position
    ) {
        for (int z = position.getMinBlockZ(); z <= position.getMaxBlockZ(); z++) {
            for (int x = position.getMinBlockX(); x <= position.getMaxBlockX(); x++) {
                if (first.influencesEnvironment(x, z) && second.influencesEnvironment(x, z)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Inclusive block rectangle of one structure query tile.
     */
    record RegionalQueryBounds(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
    }

    /** Supplies regional City terrain plans per chunk. */
    public interface RegionalCityPlanProvider {
        /**
         * Chunk cap of the default plansIntersecting; 4,096 chunks is a 64 by 64 square, the size
         * of one structure query tile.
         */
        int MAX_CHUNKS_PER_QUERY = 4_096;
        /**
         * Upper bound on the plans accepted from one intersection query; regionalPlansIntersecting
         * throws when a provider returns more.
         */
        int MAX_PLANS_PER_QUERY = 64;

        /**
         * Must equal the generator's bound seed; this is checked when the provider is bound.
         */
        long worldSeed();

        /** Returns the regional plan for the given chunk, if any. */
        Optional<DtcV4CityTerrainPlan> planForChunk(int chunkX, int chunkZ);

        /**
         * Collects the distinct plans of all chunks inside the block bounds, in chunk order. The
         * bounds may cover at most 4,096 chunks.
         */
        default List<DtcV4CityTerrainPlan> plansIntersecting(
                int minBlockX,
                int minBlockZ,
                int maxBlockX,
                int maxBlockZ
        ) {
            // Inverted bounds are rejected before chunk ranges are computed. The chunk count uses
            // multiplyExact on longs, so huge rectangles fail with the count error or an
            // ArithmeticException rather than wrapping.
            if (minBlockX > maxBlockX || minBlockZ > maxBlockZ) {
                throw new IllegalArgumentException("Regional plan query bounds are inverted");
            }
            int minChunkX = Math.floorDiv(minBlockX, 16);
            int minChunkZ = Math.floorDiv(minBlockZ, 16);
            int maxChunkX = Math.floorDiv(maxBlockX, 16);
            int maxChunkZ = Math.floorDiv(maxBlockZ, 16);
            long chunkCount = Math.multiplyExact((long) maxChunkX - minChunkX + 1L,
                    (long) maxChunkZ - minChunkZ + 1L);
            if (chunkCount > MAX_CHUNKS_PER_QUERY) {
                throw new IllegalArgumentException("Regional plan query exceeds its bounded chunk count");
            }
            IdentityHashMap<DtcV4CityTerrainPlan, Boolean> seen = new IdentityHashMap<>();
            ArrayList<DtcV4CityTerrainPlan> plans = new ArrayList<>();
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                    // Chunks are visited row by row, Z outer and X inner, and each plan is added
                    // the first time it is seen, by identity.
                    planForChunk(chunkX, chunkZ).ifPresent(plan -> {
                        if (seen.put(plan, Boolean.TRUE) == null) plans.add(plan);
                    });
                }
            }
            return List.copyOf(plans);
        }
    }

    /**
     * Receives the blocks of one column from the top down and reports when it has seen enough, so
     * a scan can stop early.
     */
    private interface SurfaceAccumulator {
        void accept(int y, BlockState state);

        boolean complete();
    }

    /** Default Y at which single-column surface scans split into an upper and a lower slab. */
    static final int SPARSE_SURFACE_SPLIT_Y = 48;

    /** Lower bound of the upper window that batched surface scans try first. */
    static final int BATCH_SURFACE_WINDOW_MIN_Y = 16;

    /**
     * Scanning from the top, records the Y just above the first block opaque to the world-surface
     * heightmap and the first block opaque to the ocean-floor heightmap. It also detects lakes:
     * water between the two heights, or water within four blocks below an ice surface.
     */
    private static final class NaturalSurfaceAccumulator implements SurfaceAccumulator {
        private int oceanFloorFreeY;
        private int worldSurfaceFreeY;
        private int worldSurfaceY;
        private boolean needsOceanFloor = true;
        private boolean needsWorldSurface = true;
        private boolean waterAboveOceanFloor;
        private boolean iceCapped;
        private boolean iceProbeResolved;
        private boolean waterBelowIce;

        @Override
        public void accept(int y, BlockState state) {
            // Computed once and used twice: the water test below skips a block that is itself the
            // ocean floor, and the ocean floor is recorded only after that test.
            boolean previousOpaque = needsOceanFloor
                    && Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(state);
            if (needsWorldSurface && Heightmap.Types.WORLD_SURFACE_WG.isOpaque().test(state)) {
                worldSurfaceFreeY = y + 1;
                worldSurfaceY = y;
                needsWorldSurface = false;
                // An ice top starts a probe of the blocks below for water; any other top needs no
                // probe.
                iceCapped = isSurfaceIce(state);
                iceProbeResolved = !iceCapped;
            }
            // Water counts only once the surface is found and while the floor is still pending,
            // which means water standing above the floor.
            if (!needsWorldSurface && needsOceanFloor && !previousOpaque
                    && isSurfaceWater(state.getFluidState())) {
                waterAboveOceanFloor = true;
            }
            if (previousOpaque) {
                oceanFloorFreeY = y + 1;
                needsOceanFloor = false;
            }
            if (!needsWorldSurface && iceCapped && !iceProbeResolved) {
                // Probe up to four blocks below an ice surface for water.
                int depth = worldSurfaceY - y;
                // depth counts blocks below the ice top. The probe ends at water, at the first
                // block that is not ice, or at depth 4. Example: ice at 70, ice at 69 and water at
                // 68 give depth 2 and a lake.
                if (depth >= 1 && depth <= 4) {
                    if (isSurfaceWater(state.getFluidState())) {
                        waterBelowIce = true;
                        iceProbeResolved = true;
                    } else if (!isSurfaceIce(state) || depth == 4) {
                        iceProbeResolved = true;
                    }
                }
            }
        }

        @Override
        public boolean complete() {
            // Done once both heights are known and, under an ice top, the probe has ended or water
            // was already seen above the floor.
            return !needsOceanFloor && !needsWorldSurface
                    && (waterAboveOceanFloor || !iceCapped || iceProbeResolved);
        }

        private DtcV4NaturalTerrain.SurfaceSample finish(int minimumY) {
            // A height never found falls back to the minimum Y passed in, so an all-air column
            // reports the bottom of the world.
            int naturalOceanFloorY = needsOceanFloor ? minimumY : oceanFloorFreeY;
            int naturalSurfaceY = needsWorldSurface ? minimumY : worldSurfaceFreeY;
            boolean hasLake = !needsWorldSurface
                    && (waterAboveOceanFloor || iceCapped && waterBelowIce);
            return new DtcV4NaturalTerrain.SurfaceSample(
                    naturalOceanFloorY,
                    naturalSurfaceY,
                    hasLake
            );
        }
    }

    /**
     * Like the natural accumulator, but records which fluid lies between the surface and the floor
     * and whether the floor block gives dry full support, with no ice probing.
     */
    private static final class PlannedSurfaceAccumulator implements SurfaceAccumulator {
        private int oceanFloorFreeY;
        private int worldSurfaceFreeY;
        private boolean needsOceanFloor = true;
        private boolean needsWorldSurface = true;
        private boolean dryFullSupport;
        private DtcV4PlannedTerrain.SurfaceFluid fluid = DtcV4PlannedTerrain.SurfaceFluid.NONE;

        @Override
        public void accept(int y, BlockState state) {
            if (needsWorldSurface && Heightmap.Types.WORLD_SURFACE_WG.isOpaque().test(state)) {
                worldSurfaceFreeY = y + 1;
                needsWorldSurface = false;
            }
            if (!needsOceanFloor) return;
            if (Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(state)) {
                oceanFloorFreeY = y + 1;
                dryFullSupport = DtcV4PlannedTerrain.SurfaceSample.dryFullSupport(state);
                needsOceanFloor = false;
            } else if (!needsWorldSurface) {
                fluid = fluid.merge(DtcV4PlannedTerrain.SurfaceFluid.of(state.getFluidState()));
            }
        }

        @Override
        public boolean complete() {
            return !needsOceanFloor && !needsWorldSurface;
        }

        private DtcV4PlannedTerrain.SurfaceSample finish(int minimumY) {
            return new DtcV4PlannedTerrain.SurfaceSample(
                    needsOceanFloor ? minimumY : oceanFloorFreeY,
                    needsWorldSurface ? minimumY : worldSurfaceFreeY,
                    fluid,
                    dryFullSupport
            );
        }
    }

    /**
     * Calls the superclass directly, so the result never reflects a city plan.
     */
    private int naturalBaseHeight(
            int x,
            int z,
            Heightmap.Types heightmap,
            LevelHeightAccessor heightAccessor,
            RandomState randomState
    ) {
        return super.getBaseHeight(x, z, heightmap, heightAccessor, randomState);
    }

    /**
     * Cheap estimate from the noise router's depth value sampled at Y 0, with no column built: 128
     * + 128 * (depth - 1), rounded and clamped to [minY, maxY - 1]. Example: depth 0.5 gives 64
     * and depth 1.0 gives 128.
     */
    int estimatedNaturalGroundY(
            int x,
            int z,
            LevelHeightAccessor heightAccessor,
            RandomState randomState
    ) {
        NoiseGeneratorSettings settings = generatorSettings().value();
        double depth = randomState.sampleBlockValueUncached(settings.noiseRouter().depth(), x, 0, z);
        long rawY = Math.round(128.0 + 128.0 * (depth - 1.0));
        return (int) Math.max(heightAccessor.getMinY(), Math.min(heightAccessor.getMaxY() - 1, rawY));
    }

    private NoiseColumn naturalBaseColumn(
            int x,
            int z,
            LevelHeightAccessor heightAccessor,
            RandomState randomState
    ) {
        return super.getBaseColumn(x, z, heightAccessor, randomState);
    }

    /**
     * Builds all 16 columns of the 4 by 4 noise cell containing the given block in one
     * interpolation pass, filled from the top down. It falls back to a single column when the
     * noise range is not a whole number of 8-block cells or the cell would cross the int range.
     */
    private Map<Long, DtcV4NaturalTerrain.ColumnSample> naturalColumnBatch(
            int chunkX,
            int chunkZ,
            LevelHeightAccessor heightAccessor,
            RandomState randomState
    ) {
        NoiseGeneratorSettings settings = generatorSettings().value();
        NoiseSettings noiseSettings = settings.noiseSettings().clampToHeightAccessor(heightAccessor);
        int cellWidth = 4;
        int cellHeight = 8;
        if (cellWidth <= 0 || cellWidth > 16 || cellHeight <= 0
                || noiseSettings.height() <= 0
                || Math.floorMod(noiseSettings.minY(), cellHeight) != 0
                || Math.floorMod(noiseSettings.height(), cellHeight) != 0) {
            return singleNaturalColumnBatch(
                    chunkX, chunkZ, heightAccessor, randomState
            );
        }

        // Rounds down to the cell origin, for example X -3 becomes -4 and X 6 becomes 4.
        long baseXLong = (long) Math.floorDiv(chunkX, cellWidth) * cellWidth;
        long baseZLong = (long) Math.floorDiv(chunkZ, cellWidth) * cellWidth;
        // The cell's last column must still fit in an int; otherwise only the requested column is
        // built.
        if (baseXLong < Integer.MIN_VALUE || baseZLong < Integer.MIN_VALUE
                || baseXLong + cellWidth - 1L > Integer.MAX_VALUE
                || baseZLong + cellWidth - 1L > Integer.MAX_VALUE) {
            return singleNaturalColumnBatch(
                    chunkX, chunkZ, heightAccessor, randomState
            );
        }
        int baseX = (int) baseXLong;
        int baseZ = (int) baseZLong;
        // One array per column, indexed offsetX * 4 + offsetZ, each holding the whole clamped
        // height with index 0 at minY.
        BlockState[][] rawColumns = new BlockState[cellWidth * cellWidth][noiseSettings.height()];
        NaturalColumnNoiseChunk noiseChunk = DtcDensityMapMemo.construct(() -> new NaturalColumnNoiseChunk(
                randomState,
                baseX,
                baseZ,
                noiseSettings,
                settings,
                nativeFluidPicker(settings)
        ));

        int minimumCellY = Math.floorDiv(noiseSettings.minY(), cellHeight);
        int cellCountY = Math.floorDiv(noiseSettings.height(), cellHeight);
        noiseChunk.initializeForFirstCellX();
        try {
            noiseChunk.advanceCellX(0);
            for (int cellY = cellCountY - 1; cellY >= 0; cellY--) {
                noiseChunk.selectCellYZ(cellY, 0);
                for (int subY = cellHeight - 1; subY >= 0; subY--) {
                    // y runs from the top of the range down, and arrayY is its offset from minY.
                    // Example: minY -64, cellY 0 and subY 3 give y -61 and arrayY 3.
                    int y = (minimumCellY + cellY) * cellHeight + subY;
                    int arrayY = cellY * cellHeight + subY;
                    for (int offsetX = 0; offsetX < cellWidth; offsetX++) {
                        for (int offsetZ = 0; offsetZ < cellWidth; offsetZ++) {
                            noiseChunk.updateForY(y, (double) subY / cellHeight);
                            noiseChunk.updateForX(baseX + offsetX, (double) offsetX / cellWidth);
                            noiseChunk.updateForZ(baseZ + offsetZ, (double) offsetZ / cellWidth);
                            BlockState state = noiseChunk.interpolatedState();
                            // A null interpolated state is stored as the default block, so every
                            // array slot is filled.
                            rawColumns[offsetX * cellWidth + offsetZ][arrayY] =
                                    state == null ? settings.defaultBlock() : state;
                        }
                    }
                }
            }
        } finally {
            // Interpolation is always stopped, even if sampling throws.
            noiseChunk.stopInterpolation();
        }

        LinkedHashMap<Long, DtcV4NaturalTerrain.ColumnSample> result = new LinkedHashMap<>();
        for (int offsetX = 0; offsetX < cellWidth; offsetX++) {
            for (int offsetZ = 0; offsetZ < cellWidth; offsetZ++) {
                // The key packs block X in the high 32 bits and block Z in the low 32 bits, the
                // same layout as the surface batch keys and the lookup in
                // constructEnvironmentChunk.
                long key = (long) (baseX + offsetX) << 32
                        | ((long) (baseZ + offsetZ) & 0xffff_ffffL);
                NoiseColumn column = new NoiseColumn(
                        noiseSettings.minY(),
                        rawColumns[offsetX * cellWidth + offsetZ]
                );
                result.put(key, naturalColumnSample(column, heightAccessor));
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Fallback returning only the requested column, under the same key layout.
     */
    private Map<Long, DtcV4NaturalTerrain.ColumnSample> singleNaturalColumnBatch(
            int chunkX,
            int chunkZ,
            LevelHeightAccessor heightAccessor,
            RandomState randomState
    ) {
        long key = (long) chunkX << 32 | ((long) chunkZ & 0xffff_ffffL);
        return Map.of(key, naturalColumnSample(
                naturalBaseColumn(chunkX, chunkZ, heightAccessor, randomState),
                heightAccessor
        ));
    }

    /**
     * Tries the early-stopping scan first and builds a full column only when the scan cannot run.
     */
    private DtcV4NaturalTerrain.SurfaceSample naturalSurface(
            int x,
            int z,
            LevelHeightAccessor heightAccessor,
            RandomState randomState
    ) {
        NaturalSurfaceAccumulator accumulator = new NaturalSurfaceAccumulator();
        if (scanNaturalSurface(x, z, heightAccessor, randomState, accumulator)) {
            return accumulator.finish(heightAccessor.getMinY());
        }
        NoiseColumn column = naturalBaseColumn(x, z, heightAccessor, randomState);
        return naturalColumnSample(column, heightAccessor).surface();
    }

    /**
     * Uses SPARSE_SURFACE_SPLIT_Y as the split, so surfaces above it usually finish without
     * sampling the lower slab.
     */
    private boolean scanNaturalSurface(
            int x,
            int z,
            LevelHeightAccessor heightAccessor,
            RandomState randomState,
            SurfaceAccumulator accumulator
    ) {
        return scanNaturalSurface(
                x,
                z,
                heightAccessor,
                randomState,
                accumulator,
                SPARSE_SURFACE_SPLIT_Y
        );
    }

    /**
     * The same scan with a caller-chosen split; returns null instead of falling back when the
     * column cannot be scanned.
     */
    DtcV4NaturalTerrain.SurfaceSample naturalSurfaceWithSplit(
            int x,
            int z,
            LevelHeightAccessor heightAccessor,
            RandomState randomState,
            int splitY
    ) {
        NaturalSurfaceAccumulator accumulator = new NaturalSurfaceAccumulator();
        return scanNaturalSurface(
                x,
                z,
                heightAccessor,
                randomState,
                accumulator,
                splitY
        ) ? accumulator.finish(heightAccessor.getMinY()) : null;
    }

    /**
     * Returns false only when canScanNaturalSurface rejects the column. Otherwise it scans above
     * splitY first and continues below only if the accumulator is still incomplete; the
     * accumulator keeps its state, so the lower scan picks up where the upper one stopped.
     */
    private boolean scanNaturalSurface(
            int x,
            int z,
            LevelHeightAccessor heightAccessor,
            RandomState randomState,
            SurfaceAccumulator accumulator,
            int splitY
    ) {
        NoiseGeneratorSettings settings = generatorSettings().value();
        NoiseSettings noiseSettings = settings.noiseSettings().clampToHeightAccessor(heightAccessor);
        if (!canScanNaturalSurface(x, z, noiseSettings)) return false;
        // A null slab means the split is unusable, so the whole range is scanned in one pass.
        NoiseSettings upper = verticalSlab(noiseSettings, splitY, true);
        if (upper == null) {
            scanNaturalSurfaceSlab(
                    x,
                    z,
                    randomState,
                    settings,
                    noiseSettings,
                    accumulator
            );
            return true;
        }
        // The lower slab's result is not checked; an incomplete accumulator falls back to minimum
        // Y in finish.
        if (!scanNaturalSurfaceSlab(x, z, randomState, settings, upper, accumulator)) {
            scanNaturalSurfaceSlab(
                    x,
                    z,
                    randomState,
                    settings,
                    verticalSlab(noiseSettings, splitY, false),
                    accumulator
            );
        }
        return true;
    }

    /**
     * Samples one column of one slab from the top down, using the cell that contains it at the
     * column's fractional position, and stops at the first block after which the accumulator is
     * complete. Returns whether it completed.
     */
    private boolean scanNaturalSurfaceSlab(
            int x,
            int z,
            RandomState randomState,
            NoiseGeneratorSettings settings,
            NoiseSettings noiseSettings,
            SurfaceAccumulator accumulator
    ) {
        int cellWidth = 4;
        int cellHeight = 8;
        long baseXLong = (long) Math.floorDiv(x, cellWidth) * cellWidth;
        long baseZLong = (long) Math.floorDiv(z, cellWidth) * cellWidth;
        NaturalColumnNoiseChunk noiseChunk = DtcDensityMapMemo.construct(() -> new NaturalColumnNoiseChunk(
                randomState,
                (int) baseXLong,
                (int) baseZLong,
                noiseSettings,
                settings,
                nativeFluidPicker(settings)
        ));

        int minimumCellY = Math.floorDiv(noiseSettings.minY(), cellHeight);
        int cellCountY = Math.floorDiv(noiseSettings.height(), cellHeight);
        // Fractional position inside the cell; for example, x 7 lies in the cell at 4 with xAlpha
        // 0.75.
        double xAlpha = (double) Math.floorMod(x, cellWidth) / cellWidth;
        double zAlpha = (double) Math.floorMod(z, cellWidth) / cellWidth;
        noiseChunk.initializeForFirstCellX();
        boolean complete = false;
        try {
            noiseChunk.advanceCellX(0);
            for (int cellY = cellCountY - 1; cellY >= 0 && !complete; cellY--) {
                noiseChunk.selectCellYZ(cellY, 0);
                for (int subY = cellHeight - 1; subY >= 0; subY--) {
                    int y = (minimumCellY + cellY) * cellHeight + subY;
                    noiseChunk.updateForY(y, (double) subY / cellHeight);
                    noiseChunk.updateForX(x, xAlpha);
                    noiseChunk.updateForZ(z, zAlpha);
                    BlockState state = noiseChunk.interpolatedState();
                    accumulator.accept(y, state == null ? settings.defaultBlock() : state);
                    // Stops both loops at once; the outer loop tests complete on its next check.
                    if (accumulator.complete()) {
                        complete = true;
                        break;
                    }
                }
            }
            return complete;
        } finally {
            noiseChunk.stopInterpolation();
        }
    }

    /**
     * Returns the part of the range at or above splitY when upper is true and the part below it
     * otherwise, or null when splitY is not strictly inside the range or the bounds are not
     * 16-aligned. Example: minY -64, height 384 and split 48 give an upper slab of 48 plus 272 and
     * a lower slab of -64 plus 112.
     */
    static NoiseSettings verticalSlab(
            NoiseSettings settings,
            int splitY,
            boolean upper
    ) {
        int maximumY = settings.minY() + settings.height();
        if (splitY <= settings.minY() || splitY >= maximumY
                || Math.floorMod(splitY, 16) != 0 || Math.floorMod(splitY, 8) != 0
                || Math.floorMod(settings.minY(), 16) != 0
                || Math.floorMod(maximumY, 16) != 0) return null;
        return upper
                ? NoiseSettings.create(splitY, maximumY - splitY)
                : NoiseSettings.create(
                settings.minY(), splitY - settings.minY());
    }

    /**
     * The same alignment and int-range checks the slab and batch scans rely on, done without
     * sampling anything.
     */
    private static boolean canScanNaturalSurface(int x, int z, NoiseSettings noiseSettings) {
        int cellWidth = 4;
        int cellHeight = 8;
        if (cellWidth <= 0 || cellWidth > 16 || cellHeight <= 0
                || noiseSettings.height() <= 0
                || Math.floorMod(noiseSettings.minY(), cellHeight) != 0
                || Math.floorMod(noiseSettings.height(), cellHeight) != 0) return false;
        long baseXLong = (long) Math.floorDiv(x, cellWidth) * cellWidth;
        long baseZLong = (long) Math.floorDiv(z, cellWidth) * cellWidth;
        return baseXLong >= Integer.MIN_VALUE && baseZLong >= Integer.MIN_VALUE
                && baseXLong + cellWidth - 1L <= Integer.MAX_VALUE
                && baseZLong + cellWidth - 1L <= Integer.MAX_VALUE;
    }

    /**
     * Surface samples for the 16 by 16 block square, aligned to multiples of 16, that contains the
     * given block. It scans above Y 16 first and rescans the full range only if some column of the
     * square is still incomplete.
     */
    private Map<Long, DtcV4NaturalTerrain.SurfaceSample> naturalSurfaceBatch(
            int chunkX,
            int chunkZ,
            LevelHeightAccessor heightAccessor,
            RandomState randomState
    ) {
        NoiseGeneratorSettings settings = generatorSettings().value();
        NoiseSettings noiseSettings = settings.noiseSettings().clampToHeightAccessor(heightAccessor);
        int cellWidth = 4;
        int cellHeight = 8;
        int size = 16;
        if (cellWidth <= 0 || cellWidth > 16 || cellHeight <= 0
                || noiseSettings.height() <= 0
                || size % cellWidth != 0
                || Math.floorMod(noiseSettings.minY(), cellHeight) != 0
                || Math.floorMod(noiseSettings.height(), cellHeight) != 0) {
            return singleNaturalSurfaceBatch(
                    chunkX, chunkZ, heightAccessor, randomState
            );
        }
        // Rounds the block position down to a multiple of 16; for example, X -1 gives -16.
        long baseXLong = (long) Math.floorDiv(chunkX, size) * size;
        long baseZLong = (long) Math.floorDiv(chunkZ, size) * size;
        if (baseXLong < Integer.MIN_VALUE || baseZLong < Integer.MIN_VALUE
                || baseXLong + size - 1L > Integer.MAX_VALUE
                || baseZLong + size - 1L > Integer.MAX_VALUE) {
            return singleNaturalSurfaceBatch(
                    chunkX, chunkZ, heightAccessor, randomState
            );
        }
        int baseX = (int) baseXLong;
        int baseZ = (int) baseZLong;
        // When the split at BATCH_SURFACE_WINDOW_MIN_Y is unusable, the full range is scanned once
        // and no rescan follows.
        NoiseSettings upper = verticalSlab(
                noiseSettings,
                DtcV4ChunkGenerator.BATCH_SURFACE_WINDOW_MIN_Y,
                true
        );
        NaturalSurfaceAccumulator[] accumulators = scanSurfaceBatch(
                randomState,
                settings,
                upper != null ? upper : noiseSettings,
                baseX,
                baseZ,
                size
        );
        if (upper != null && !allSurfaceSamplesComplete(
                accumulators, size, 0, 0, size)) {
            // The upper window left some sample incomplete; rescan the whole column range.
            accumulators = scanSurfaceBatch(
                    randomState, settings, noiseSettings, baseX, baseZ, size);
        }
        Map<Long, DtcV4NaturalTerrain.SurfaceSample> result = new LinkedHashMap<>();
        for (int offsetX = 0; offsetX < size; offsetX++) {
            for (int offsetZ = 0; offsetZ < size; offsetZ++) {
                long key = (long) (baseX + offsetX) << 32
                        | ((long) (baseZ + offsetZ) & 0xffff_ffffL);
                result.put(key, accumulators[
                        offsetX * size + offsetZ].finish(heightAccessor.getMinY()));
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Walks the square cell by cell with a noise chunk spanning 4 cells per side, scanning each 4
     * by 4 block cell from the top down. A cell stops once all 16 of its accumulators are
     * complete, and accumulators are indexed localX * 16 + localZ within the square.
     */
    private NaturalSurfaceAccumulator[] scanSurfaceBatch(
            RandomState randomState,
            NoiseGeneratorSettings settings,
            NoiseSettings noiseSettings,
            int baseX,
            int baseZ,
            int size
    ) {
        int cellWidth = 4;
        int cellHeight = 8;
        // With size 16 and cell width 4 this is 4 cells per side; naturalSurfaceBatch only gets
        // here when size is divisible by the cell width.
        int cellsPerSide = size / cellWidth;
        NaturalSurfaceAccumulator[] accumulators =
                new NaturalSurfaceAccumulator[Math.multiplyExact(size, size)];
        for (int i = 0; i < accumulators.length; i++) {
            accumulators[i] = new NaturalSurfaceAccumulator();
        }
        NaturalColumnNoiseChunk noiseChunk = DtcDensityMapMemo.construct(
                () -> new NaturalColumnNoiseChunk(
                        cellsPerSide,
                        randomState,
                        baseX,
                        baseZ,
                        noiseSettings,
                        settings,
                        nativeFluidPicker(settings)
                ));
        int minimumCellY = Math.floorDiv(noiseSettings.minY(), cellHeight);
        int cellCountY = Math.floorDiv(noiseSettings.height(), cellHeight);
        noiseChunk.initializeForFirstCellX();
        try {
            for (int cellX = 0; cellX < cellsPerSide; cellX++) {
                noiseChunk.advanceCellX(cellX);
                for (int cellZ = 0; cellZ < cellsPerSide; cellZ++) {
                    int blockX = cellX * cellWidth;
                    int blockZ = cellZ * cellWidth;
                    cellScan:
                    for (int cellY = cellCountY - 1; cellY >= 0; cellY--) {
                        noiseChunk.selectCellYZ(cellY, cellZ);
                        for (int subY = cellHeight - 1; subY >= 0; subY--) {
                            int y = (minimumCellY + cellY) * cellHeight + subY;
                            for (int offsetX = 0; offsetX < cellWidth; offsetX++) {
                                for (int offsetZ = 0; offsetZ < cellWidth; offsetZ++) {
                                    noiseChunk.updateForY(y, (double) subY / cellHeight);
                                    noiseChunk.updateForX(
                                            baseX + blockX + offsetX, (double) offsetX / cellWidth);
                                    noiseChunk.updateForZ(
                                            baseZ + blockZ + offsetZ, (double) offsetZ / cellWidth);
                                    BlockState state = noiseChunk.interpolatedState();
                                    accumulators[(blockX + offsetX) * size + blockZ + offsetZ].accept(
                                            y,
                                            state == null ? settings.defaultBlock() : state
                                    );
                                }
                            }
                            // Checked once per Y layer for the whole cell, so the cell stops only
                            // when all 16 of its columns are done.
                            if (allSurfaceSamplesComplete(
                                    accumulators, size, blockX, blockZ, cellWidth)) {
                                break cellScan;
                            }
                        }
                    }
                }
                noiseChunk.swapSlices();
            }
        } finally {
            noiseChunk.stopInterpolation();
        }
        return accumulators;
    }

    /**
     * Single-column fallback, derived from a full column sample.
     */
    private Map<Long, DtcV4NaturalTerrain.SurfaceSample> singleNaturalSurfaceBatch(
            int chunkX,
            int chunkZ,
            LevelHeightAccessor heightAccessor,
            RandomState randomState
    ) {
        long key = (long) chunkX << 32 | ((long) chunkZ & 0xffff_ffffL);
        DtcV4NaturalTerrain.ColumnSample sample = naturalColumnSample(
                naturalBaseColumn(chunkX, chunkZ, heightAccessor, randomState),
                heightAccessor
        );
        return Map.of(key, sample.surface());
    }

    /**
     * Checks a cellWidth by cellWidth square of accumulators at the given origin inside the
     * size-wide array.
     */
    private static boolean allSurfaceSamplesComplete(
            NaturalSurfaceAccumulator[] accumulators,
            int size,
            int originX,
            int originZ,
            int cellWidth
    ) {
        for (int offsetX = 0; offsetX < cellWidth; offsetX++) {
            for (int offsetZ = 0; offsetZ < cellWidth; offsetZ++) {
                if (!accumulators[(originX + offsetX) * size + originZ + offsetZ].complete()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Fluid picker without aquifer variation: below the smaller of -54 and sea level it returns
     * the lava status, otherwise the default-fluid status at sea level.
     */
    private static Aquifer.FluidPicker nativeFluidPicker(NoiseGeneratorSettings settings) {
        Aquifer.FluidStatus lava = new Aquifer.FluidStatus(-54, Blocks.LAVA.defaultBlockState());
        int seaLevel = settings.seaLevel();
        Aquifer.FluidStatus defaultFluid = new Aquifer.FluidStatus(seaLevel, settings.defaultFluid());
        Aquifer.FluidStatus air = new Aquifer.FluidStatus(DimensionType.MIN_Y * 2, AIR);
        // When the debug flag disables fluid generation, the air status, placed at twice
        // DimensionType.MIN_Y, is returned for every position.
        return (x, y, z) -> SharedConstants.DEBUG_DISABLE_FLUID_GENERATION
                ? air
                : y < Math.min(-54, seaLevel) ? lava : defaultFluid;
    }

    /**
     * These four ice blocks count as an ice surface for the lake probe.
     */
    private static boolean isSurfaceIce(BlockState state) {
        return state.is(Blocks.ICE)
                || state.is(Blocks.PACKED_ICE)
                || state.is(Blocks.BLUE_ICE)
                || state.is(Blocks.FROSTED_ICE);
    }

    /**
     * Both still and flowing water count as lake water.
     */
    private static boolean isSurfaceWater(FluidState fluid) {
        return fluid.getType().isSame(Fluids.WATER) || fluid.getType().isSame(Fluids.FLOWING_WATER);
    }

    /**
     * Scans the column from the top of the clamped noise range down until both heights are found.
     * Each height is the Y just above the first block opaque to its heightmap, defaulting to the
     * accessor's minimum Y.
     */
    private DtcV4NaturalTerrain.ColumnSample naturalColumnSample(
            NoiseColumn column,
            LevelHeightAccessor heightAccessor
    ) {
        NoiseSettings noiseSettings = generatorSettings().value().noiseSettings()
                .clampToHeightAccessor(heightAccessor);
        int noiseMinimumY = noiseSettings.minY();
        int noiseMaximumY = noiseSettings.minY() + noiseSettings.height() - 1;
        int oceanFloorFreeY = heightAccessor.getMinY();
        int worldSurfaceFreeY = heightAccessor.getMinY();
        boolean pendingOceanFloor = true;
        boolean pendingWorldSurface = true;
        // The loop ends as soon as both heights are found, so tall columns with a high surface are
        // read only near the top.
        for (int y = noiseMaximumY;
             y >= noiseMinimumY && (pendingOceanFloor || pendingWorldSurface);
             y--) {
            BlockState state = column.getBlock(y);
            if (pendingOceanFloor && Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(state)) {
                oceanFloorFreeY = y + 1;
                pendingOceanFloor = false;
            }
            if (pendingWorldSurface && Heightmap.Types.WORLD_SURFACE_WG.isOpaque().test(state)) {
                worldSurfaceFreeY = y + 1;
                pendingWorldSurface = false;
            }
        }
        return new DtcV4NaturalTerrain.ColumnSample(column, oceanFloorFreeY, worldSurfaceFreeY);
    }

    /**
     * Returns the free Y above the planned ground. Where the plan fixes the ground that is target
     * + 1; where it only influences the column it is environment ground + 1, or 64 when the column
     * ponds and the queried heightmap treats the default fluid as opaque. Outside the plan, the
     * natural height is returned.
     */
    private int plannedBaseHeight(
            DtcV4CityTerrainPlan plan,
            int x,
            int z,
            Heightmap.Types heightmap,
            LevelHeightAccessor heightAccessor,
            RandomState randomState
    ) {
        OptionalInt targetGround = plan.targetGroundY(x, z);
        if (targetGround.isPresent()) {
            requireInsideHeightAccessor(targetGround.getAsInt(), heightAccessor);
            return targetGround.getAsInt() + 1;
        }
        if (plan.influencesEnvironment(x, z)) {
            int surfaceY = environmentGroundY(plan, x, z, heightAccessor, randomState);
            requireInsideHeightAccessor(surfaceY, heightAccessor);
            BlockState fluid = generatorSettings().value().defaultFluid();
            // Ponding needs hydrology allowed and ground below 63. Example: surface 58 gives 64
            // for a heightmap that counts the fluid and 59 for one that does not.
            boolean fillPonding = !plan.excludesHydrology(x, z)
                    && surfaceY < 63
                    && heightmap.isOpaque().test(fluid);
            return fillPonding ? 64 : surfaceY + 1;
        }
        return naturalBaseHeight(x, z, heightmap, heightAccessor, randomState);
    }

    /**
     * Built from the full planned column, which samples the whole natural column.
     */
    private NoiseColumn plannedBaseColumn(
            DtcV4CityTerrainPlan plan,
            int x,
            int z,
            LevelHeightAccessor heightAccessor,
            RandomState randomState
    ) {
        return plannedColumnSample(plan, x, z, heightAccessor, randomState).column();
    }

    /**
     * Three routes. A fixed target inside the noise range with a fill opaque to both heightmaps is
     * answered directly as ground + 1. Otherwise the natural surface is scanned and, inside the
     * plan's influence, adjusted to the planned ground with an optional pond; any case that cannot
     * be derived directly builds the whole planned column.
     */
    private DtcV4PlannedTerrain.SurfaceSample plannedSurfaceSample(
            DtcV4CityTerrainPlan plan,
            int x,
            int z,
            LevelHeightAccessor heightAccessor,
            RandomState randomState
    ) {
        OptionalInt targetGround = plan.targetGroundY(x, z);
        if (targetGround.isPresent()) {
            NoiseGeneratorSettings settings = generatorSettings().value();
            NoiseSettings noiseSettings = settings.noiseSettings()
                    .clampToHeightAccessor(heightAccessor);
            int groundY = targetGround.getAsInt();
            BlockState fill = settings.defaultBlock();
            // No scan is needed here: under a fixed target the planned column is solid fill up to
            // the ground and empty above, so both heights are ground + 1.
            if (canScanNaturalSurface(x, z, noiseSettings)
                    && groundY >= noiseSettings.minY()
                    && groundY < noiseSettings.minY() + (long) noiseSettings.height()
                    && Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(fill)
                    && Heightmap.Types.WORLD_SURFACE_WG.isOpaque().test(fill)) {
                requireInsideHeightAccessor(groundY, heightAccessor);
                return new DtcV4PlannedTerrain.SurfaceSample(
                        groundY + 1,
                        groundY + 1,
                        DtcV4PlannedTerrain.SurfaceFluid.NONE,
                        DtcV4PlannedTerrain.SurfaceSample.dryFullSupport(fill)
                );
            }
        }
        PlannedSurfaceAccumulator accumulator = new PlannedSurfaceAccumulator();
        // When the column cannot be scanned, because of a misaligned range or int overflow at the
        // cell, the full planned column gives the answer.
        if (!scanNaturalSurface(x, z, heightAccessor, randomState, accumulator)) {
            return plannedColumnSample(plan, x, z, heightAccessor, randomState).surface();
        }
        DtcV4PlannedTerrain.SurfaceSample natural = accumulator.finish(heightAccessor.getMinY());
        // Columns the plan neither fixes nor influences keep the natural scan result.
        if (targetGround.isEmpty() && !plan.influencesEnvironment(x, z)) return natural;

        // The natural top solid Y feeds the blend toward natural terrain in environmentGroundY.
        int naturalTopY = natural.oceanFloorFreeY() - 1;
        int groundY = targetGround.isPresent()
                ? targetGround.getAsInt()
                : environmentGroundY(plan, x, z, naturalTopY);
        requireInsideHeightAccessor(groundY, heightAccessor);

        NoiseGeneratorSettings settings = generatorSettings().value();
        NoiseSettings noiseSettings = settings.noiseSettings().clampToHeightAccessor(heightAccessor);
        BlockState fill = settings.defaultBlock();
        if (groundY < noiseSettings.minY()
                || groundY >= noiseSettings.minY() + (long) noiseSettings.height()
                || !Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(fill)
                || !Heightmap.Types.WORLD_SURFACE_WG.isOpaque().test(fill)) {
            // Fall back to the full planned column when the ground cannot be derived directly.
            return plannedColumnSample(plan, x, z, heightAccessor, randomState).surface();
        }

        int oceanFloorFreeY = groundY + 1;
        int worldSurfaceFreeY = groundY + 1;
        DtcV4PlannedTerrain.SurfaceFluid fluid = DtcV4PlannedTerrain.SurfaceFluid.NONE;
        // Ponding happens only on derived environment ground, never under a fixed target, and only
        // where the plan allows hydrology and the ground is below 63.
        boolean pondsOnLoweredGround = targetGround.isEmpty()
                && !plan.excludesHydrology(x, z)
                && groundY < 63;
        if (pondsOnLoweredGround) {
            BlockState pondFluid = settings.defaultFluid();
            // Water reaches up to Y 63 but never above the top of the noise range.
            int water_top = Math.min(
                    63,
                    noiseSettings.minY() + noiseSettings.height() - 1);
            // When the fluid counts for the ocean-floor heightmap, the floor moves to the water
            // top and the fluid becomes the floor material. Otherwise the floor stays at the
            // ground, and the fluid type is recorded when the surface sits above it.
            if (water_top > groundY
                    && Heightmap.Types.WORLD_SURFACE_WG.isOpaque().test(pondFluid)) {
                worldSurfaceFreeY = water_top + 1;
            }
            if (water_top > groundY
                    && Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(pondFluid)) {
                oceanFloorFreeY = water_top + 1;
                fill = pondFluid;
            } else {
                if (worldSurfaceFreeY > oceanFloorFreeY) {
                    fluid = DtcV4PlannedTerrain.SurfaceFluid.of(pondFluid.getFluidState());
                }
            }
        }
        return new DtcV4PlannedTerrain.SurfaceSample(
                oceanFloorFreeY,
                worldSurfaceFreeY,
                fluid,
                DtcV4PlannedTerrain.SurfaceSample.dryFullSupport(fill)
        );
    }

    /**
     * Edits the natural column in place. It raises the column with fill up to the ground, sets the
     * ground block, fills down through unsupported blocks, clears everything above to air, adds
     * pond water up to 63, and finally recomputes both heights from the edited column.
     */
    private DtcV4PlannedTerrain.ColumnSample plannedColumnSample(
            DtcV4CityTerrainPlan plan,
            int x,
            int z,
            LevelHeightAccessor heightAccessor,
            RandomState randomState
    ) {
        NoiseColumn naturalColumn = naturalBaseColumn(x, z, heightAccessor, randomState);
        DtcV4NaturalTerrain.ColumnSample natural = naturalColumnSample(naturalColumn, heightAccessor);
        OptionalInt targetGround = plan.targetGroundY(x, z);
        if (targetGround.isEmpty() && !plan.influencesEnvironment(x, z)) {
            return new DtcV4PlannedTerrain.ColumnSample(
                    naturalColumn,
                    natural.oceanFloorFreeY(),
                    natural.worldSurfaceFreeY()
            );
        }

        int naturalOceanFloorTopY = natural.oceanFloorFreeY() - 1;
        int groundY = targetGround.isPresent()
                ? targetGround.getAsInt()
                : environmentGroundY(plan, x, z, naturalOceanFloorTopY);
        requireInsideHeightAccessor(groundY, heightAccessor);
        BlockState fill = generatorSettings().value().defaultBlock();
        // Raising starts just above the natural top and never below the accessor's minimum Y.
        if (groundY > naturalOceanFloorTopY) {
            for (int y = Math.max(naturalOceanFloorTopY + 1, heightAccessor.getMinY());
                 y <= groundY;
                 y++) {
                naturalColumn.setBlock(y, fill);
            }
        }

        // The ground block is set even when the natural top was already higher, so lowered ground
        // always ends in a fill block.
        naturalColumn.setBlock(groundY, fill);
        for (int y = groundY - 1;
             y >= heightAccessor.getMinY() && lacksSupport(naturalColumn.getBlock(y));
             y--) {
            naturalColumn.setBlock(y, fill);
        }
        for (int y = groundY + 1; y <= heightAccessor.getMaxY(); y++) {
            naturalColumn.setBlock(y, AIR);
        }
        // The pond rule here matches plannedSurfaceSample and constructEnvironmentChunk: derived
        // ground only, hydrology allowed, ground below 63.
        boolean pondsOnLoweredGround = targetGround.isEmpty()
                && !plan.excludesHydrology(x, z)
                && groundY < 63;
        if (pondsOnLoweredGround) {
            BlockState water = generatorSettings().value().defaultFluid();
            for (int y = groundY + 1; y <= 63; y++) {
                naturalColumn.setBlock(y, water);
            }
        }

        // Heights are recomputed from the edited column rather than derived from groundY, so water
        // and any kept blocks are reflected.
        DtcV4NaturalTerrain.ColumnSample finalSample =
                naturalColumnSample(naturalColumn, heightAccessor);
        return new DtcV4PlannedTerrain.ColumnSample(
                naturalColumn,
                finalSample.oceanFloorFreeY(),
                finalSample.worldSurfaceFreeY()
        );
    }

    /**
     * Ground outside the city footprint. Up to the relief buffer it is the gentle exterior ground;
     * over environmentBlendBlocks after that it blends toward the natural top solid block with the
     * smootherstep 6t^5 - 15t^4 + 10t^3; beyond that it is natural ground. Example: buffer 8,
     * blend 32 and distance 24 give t 0.5, so exterior 70 and natural 90 give 80.
     */
    private int environmentGroundY(
            DtcV4CityTerrainPlan plan,
            int x,
            int z,
            LevelHeightAccessor heightAccessor,
            RandomState randomState
    ) {
        double distancePastCity =
                plan.horizontalDistanceFromFootprints(x, z);
        int exteriorGroundY = DtcV4GentleTerrain.exteriorGroundY(
                requireSeedBinding().worldSeed(),
                x,
                z,
                distancePastCity
        );
        int reliefBufferBlocks = plan.reliefBufferBlocks();
        if (distancePastCity <= reliefBufferBlocks) return exteriorGroundY;
        // The natural height is sampled only past the buffer, because inside it the result does
        // not depend on it.
        int naturalOceanFloorY = naturalBaseHeight(
                x, z, Heightmap.Types.OCEAN_FLOOR_WG, heightAccessor, randomState) - 1;
        // Past the relief buffer, blend towards natural terrain with a smootherstep curve.
        double linearT = (distancePastCity - reliefBufferBlocks)
                / plan.environmentBlendBlocks();
        // Clamping t to at least 0 keeps the curve within its range for distances just past the
        // buffer.
        if (linearT >= 1.0D) return naturalOceanFloorY;
        linearT = Math.max(0.0D, linearT);
        double t = linearT * linearT * linearT
                * (linearT * (linearT * 6.0D - 15.0D) + 10.0D);
        return (int) Math.round(
                exteriorGroundY + (naturalOceanFloorY - exteriorGroundY) * t);
    }

    /**
     * The same blend, with the natural top solid Y supplied by the caller, so no noise is sampled
     * here. Callers inside the relief buffer may pass any value, because it is returned before
     * use.
     */
    private int environmentGroundY(
            DtcV4CityTerrainPlan plan,
            int x,
            int z,
            int naturalOceanFloorTopY
    ) {
        double distancePastCity = plan.horizontalDistanceFromFootprints(x, z);
        int exteriorGroundY = DtcV4GentleTerrain.exteriorGroundY(
                requireSeedBinding().worldSeed(),
                x,
                z,
                distancePastCity
        );
        int reliefBufferBlocks = plan.reliefBufferBlocks();
        if (distancePastCity <= reliefBufferBlocks) return exteriorGroundY;
        double linearT = (distancePastCity - reliefBufferBlocks)
                / plan.environmentBlendBlocks();
        if (linearT >= 1.0D) return naturalOceanFloorTopY;
        linearT = Math.max(0.0D, linearT);
        double t = linearT * linearT * linearT
                * (linearT * (linearT * 6.0D - 15.0D) + 10.0D);
        return (int) Math.round(
                exteriorGroundY + (naturalOceanFloorTopY - exteriorGroundY) * t);
    }

    /**
     * Rewrites each of the chunk's 256 columns that the plan fixes or influences, in place in the
     * chunk sections, and then rebuilds the two worldgen heightmaps. Fixed-target columns are
     * raised or lowered to the target; influenced columns inside the blend zone get blended ground
     * and may be flooded up to 63.
     */
    void constructEnvironmentChunk(
            DtcV4CityTerrainPlan plan,
            RandomState randomState,
            ChunkAccess chunk
    ) {
        NoiseSettings noiseSettings = generatorSettings().value().noiseSettings()
                .clampToHeightAccessor(chunk.getHeightAccessorForGeneration());
        int minimumY = noiseSettings.minY();
        int height = noiseSettings.height();
        if (height <= 0) return;
        int maximumY = Math.addExact(minimumY, height - 1);

        List<LevelChunkSection> acquiredSections = new ArrayList<>();
        try {
            int firstSectionIndex = chunk.getSectionIndex(minimumY);
            for (int sectionIndex = chunk.getSectionIndex(maximumY);
                    sectionIndex >= firstSectionIndex;
                    sectionIndex--) {
                LevelChunkSection section = chunk.getSection(sectionIndex);
                section.acquire();
                acquiredSections.add(section);
            }

            BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
            BlockState fill = generatorSettings().value().defaultBlock();
            BlockState fluid = generatorSettings().value().defaultFluid();
            ChunkPos chunkPos = chunk.getPos();
            // Natural surfaces for the chunk are sampled lazily, at most once, and only when some
            // column lies past the relief buffer but inside the blend.
            Map<Long, DtcV4NaturalTerrain.SurfaceSample> naturalSurfaces = null;
            int localZ = 0;
            while (localZ < 16) {
                int globalZ = chunkPos.getMinBlockZ() + localZ;
                int localX = 0;
                while (localX < 16) {
                    int globalX = chunkPos.getMinBlockX() + localX;
                    // Fixed targets take precedence over influence; they are never blended or
                    // flooded.
                    OptionalInt resolvedTarget = plan.targetGroundY(globalX, globalZ);
                    if (resolvedTarget.isEmpty()
                            && !plan.influencesEnvironment(globalX, globalZ)) {
                        localX++;
                        continue;
                    }
                    if (resolvedTarget.isPresent()) {
                        int groundY = resolvedTarget.getAsInt();
                        requireInsideHeightAccessor(groundY, chunk);
                        int oldOceanFloor = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, localX, localZ);
                        // oldOceanFloor is the Y of the top solid block (ChunkAccess.getHeight),
                        // compared directly with the target ground Y.
                        if (groundY > oldOceanFloor) {
                            // Raising fills from the old top up to the target and leaves the
                            // blocks above unchanged.
                            for (int y = Math.max(oldOceanFloor + 1, minimumY); y <= groundY; y++) {
                                setPlannedState(chunk, position.set(globalX, y, globalZ), localX, localZ, fill);
                            }
                        } else {
                            // Lowering sets the ground block, fills down through unsupported
                            // blocks, and clears to air above, up to the top of the range.
                            setPlannedState(chunk, position.set(globalX, groundY, globalZ), localX, localZ, fill);
                            for (int y = groundY - 1;
                                 y >= minimumY && lacksSupport(chunk.getBlockState(position.set(globalX, y, globalZ)));
                                 y--) {
                                setPlannedState(chunk, position, localX, localZ, fill);
                            }
                            for (int y = groundY + 1; y <= maximumY; y++) {
                                setPlannedState(chunk, position.set(globalX, y, globalZ), localX, localZ, AIR);
                            }
                        }
                    } else {
                        double distancePastCity =
                                plan.horizontalDistanceFromFootprints(globalX, globalZ);
                        // Columns at or beyond the relief buffer plus the blend distance already
                        // match natural terrain and are left untouched.
                        if (distancePastCity >= plan.reliefBufferBlocks() + plan.environmentBlendBlocks()) {
                            localX++;
                            continue;
                        }
                        int groundY;
                        // Inside the relief buffer the natural height is not used, so 0 is passed.
                        if (distancePastCity <= plan.reliefBufferBlocks()) {
                            groundY = environmentGroundY(
                                    plan, globalX, globalZ, 0);
                        } else {
                            if (naturalSurfaces == null) {
                                NoiseSettings chunkNoiseSettings =
                                        generatorSettings().value().noiseSettings()
                                                .clampToHeightAccessor(chunk);
                                // naturalSurfaceBatch covers the 16-aligned square that holds this
                                // column, which is this chunk. An empty map sends every column to
                                // the overload that samples the natural height itself.
                                naturalSurfaces = canScanNaturalSurface(
                                        globalX, globalZ, chunkNoiseSettings)
                                        ? naturalSurfaceBatch(
                                                globalX, globalZ, chunk, randomState)
                                        : Map.of();
                            }
                            // The key layout matches the batch keys: block X in the high 32 bits
                            // and block Z in the low 32 bits.
                            DtcV4NaturalTerrain.SurfaceSample naturalSurface =
                                    naturalSurfaces.get((long) globalX << 32
                                            | ((long) globalZ & 0xffff_ffffL));
                            groundY = naturalSurface == null
                                    ? environmentGroundY(
                                            plan, globalX, globalZ, chunk, randomState)
                                    : environmentGroundY(
                                            plan,
                                            globalX,
                                            globalZ,
                                            naturalSurface.oceanFloorFreeY() - 1
                                    );
                        }
                        // Fails before any write if the blended ground falls outside the build
                        // range.
                        requireInsideHeightAccessor(groundY, chunk);
                        int oldOceanFloor =
                                chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, localX, localZ);
                        if (groundY > oldOceanFloor) {
                            for (int y = Math.max(oldOceanFloor + 1, minimumY);
                                 y <= groundY;
                                 y++) {
                                setPlannedState(
                                        chunk, position.set(globalX, y, globalZ), localX, localZ, fill);
                            }
                        } else {
                            setPlannedState(
                                    chunk, position.set(globalX, groundY, globalZ), localX, localZ, fill);
                            for (int y = groundY - 1;
                                 y >= minimumY
                                         && lacksSupport(
                                                 chunk.getBlockState(
                                                         position.set(globalX, y, globalZ)));
                                 y--) {
                                setPlannedState(chunk, position, localX, localZ, fill);
                            }
                            for (int y = groundY + 1; y <= maximumY; y++) {
                                setPlannedState(
                                        chunk,
                                        position.set(globalX, y, globalZ),
                                        localX,
                                        localZ,
                                        AIR
                                );
                            }
                        }
                        // Floods with the default fluid from just above the ground to 63, unless
                        // the plan excludes hydrology at this column.
                        if (!plan.excludesHydrology(globalX, globalZ)
                                && groundY < 63) {
                            for (int y = groundY + 1;
                                 y <= 63;
                                 y++) {
                                setPlannedState(
                                        chunk,
                                        position.set(globalX, y, globalZ),
                                        localX,
                                        localZ,
                                        fluid
                                );
                            }
                        }
                    }
                    localX++;
                }
                localZ++;
            }
            // Heightmaps are rebuilt even if no column changed, because the direct section writes
            // do not update them.
            Set<Heightmap.Types> heightmapTypes = EnumSet.of(
                    Heightmap.Types.OCEAN_FLOOR_WG,
                    Heightmap.Types.WORLD_SURFACE_WG
            );
            for (Heightmap.Types type : heightmapTypes) {
                chunk.getOrCreateHeightmapUnprimed(type);
            }
            Heightmap.primeHeightmaps(chunk, heightmapTypes);
        } finally {
            for (LevelChunkSection section : acquiredSections.reversed()) section.release();
        }
    }

    /**
     * A block gives support when the ocean-floor worldgen heightmap treats it as opaque.
     */
    private static boolean lacksSupport(BlockState candidate) {
        return !Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(candidate);
    }

    /**
     * Chunk X goes in the high 32 bits and chunk Z in the low 32 bits; the mask stops a negative Z
     * from spilling into the X half. Example: (1, -1) gives 0x00000001_FFFFFFFF.
     */
    private static long packChunk(int chunkX, int chunkZ) {
        return (long) chunkX << 32 ^ ((long) chunkZ & 0xffff_ffffL);
    }

    /**
     * Writes straight into the section with locking off and without updating heightmaps, so both
     * callers acquire the sections first and rebuild heightmaps afterwards.
     */
    private static void setPlannedState(
            ChunkAccess chunk,
            BlockPos.MutableBlockPos position,
            int localX,
            int localZ,
            BlockState state
    ) {
        LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(position.getY()));
        // position.getY() & 15 is the Y inside the section; for example, Y -61 gives 3.
        section.setBlockState(localX, position.getY() & 15, localZ, state, false);
    }

    /**
     * Rejects planned ground outside the accessor's build range before any column is written.
     */
    private static void requireInsideHeightAccessor(int y, LevelHeightAccessor heightAccessor) {
        if (heightAccessor.isOutsideBuildHeight(y)) {
            throw new IllegalStateException("planned target ground is outside the generation height: " + y);
        }
    }

    /**
     * Used in the super call, so the type check happens before the superclass stores the source.
     */
    private static DtcV4BiomeSource requireV4Source(BiomeSource source) {
        if (source instanceof DtcV4BiomeSource typed) return typed;
        throw new IllegalArgumentException("V4 generator requires b7_biomes:macro_regions_v4");
    }

    private static void requireSameSeed(long expected, long actual) {
        if (expected != actual) {
            throw new IllegalStateException("V4 worldgen is already bound to another seed");
        }
    }

    /**
     * Wrapping the seed lets null mean unbound without reserving any seed value.
     */
    private record SeedBinding(long worldSeed) {
    }

    /**
     * Noise sampler built with an empty blender for the column and surface scans in this class.
     * The cell count is cells per side: one for single columns and small batches, four for the 16
     * by 16 surface batch.
     */
    public static final class NaturalColumnNoiseChunk extends PortNoiseColumns {
        NaturalColumnNoiseChunk(
                RandomState randomState,
                int firstBlockX,
                int firstBlockZ,
                NoiseSettings settings,
                NoiseGeneratorSettings generatorSettings,
                Aquifer.FluidPicker fluidPicker
        ) {
            // Defaults to a single 4 by 4 cell.
            this(
                    1,
                    randomState,
                    firstBlockX,
                    firstBlockZ,
                    settings,
                    generatorSettings,
                    fluidPicker
            );
        }

        NaturalColumnNoiseChunk(
                int cellCountXZ,
                RandomState randomState,
                int firstBlockX,
                int firstBlockZ,
                NoiseSettings settings,
                NoiseGeneratorSettings generatorSettings,
                Aquifer.FluidPicker fluidPicker
        ) {
            super(
                    cellCountXZ,
                    randomState,
                    firstBlockX,
                    firstBlockZ,
                    settings,
                    null,
                    generatorSettings,
                    fluidPicker,
                    Blender.empty()
            );
        }

        /**
         * Exposes the superclass's getInterpolatedState to the scans in this class.
         */
        BlockState interpolatedState() {
            return getInterpolatedState();
        }
    }
}
