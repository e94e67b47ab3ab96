/*
 * Generates terrain for requested chunks on private ProtoChunks, away from the live world, by
 * running the level's noise generator through the biomes, noise, surface and carvers stages, then
 * reading and classifying the cells of planned columns. capture checks the request's bindings on
 * the server thread, then runs the targets one after another on the stage executor. Each target's
 * result is merged into one shared CaptureColumns accumulator. Each target gets its own grid of
 * fresh ProtoChunks, and the 3x3 chunks around its centre receive biomes first. Neighbour biomes
 * can be copied from an access-ordered snapshot cache that is shared across targets and holds at
 * most 256 entries. An instance allows only one capture in flight at a time.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.SharedConstants;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkDependencies;
import net.minecraft.world.level.chunk.status.ChunkPyramid;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.material.FluidState;

public final class NativeMinecraftDetachedTerrainCapture implements MinecraftDetachedTerrainCapture {

	/**
	 * Upper bound on the neighbour biome snapshot cache. rememberCompletedNeighborBiomes evicts
	 * the least recently used entry once a put would push the size past this bound.
	 */
	static final int MAX_COMPLETED_NEIGHBOR_BIOME_SNAPSHOTS = 256;
	/**
	 * A 16-block section holds 4x4x4 quart cells, each storing one biome, so 64 biome entries per
	 * section.
	 */
	private static final int BIOMES_PER_SECTION = 64;

	private final Executor stageExecutor;
	/**
	 * Set by capture when it claims the instance. It is cleared when the chain completes, or right
	 * away if building the chain throws.
	 */
	private final AtomicBoolean inFlight = new AtomicBoolean();

	public NativeMinecraftDetachedTerrainCapture() {
		this(Util.backgroundExecutor().forName("dtc_exact_terrain_capture"));
	}

	NativeMinecraftDetachedTerrainCapture(Executor stageExecutor) {
		this.stageExecutor = Objects.requireNonNull(stageExecutor, "stageExecutor");
	}

	@Override
	public CompletableFuture<CapturedExactTerrainSource> capture(
			ServerLevel level,
			ExactTerrainReadClosure closure,
			ExactTerrainCellClassifier classifier) {
		// The plan and context are built before the flag is claimed, so a binding failure throws
		// synchronously and leaves inFlight untouched.
		var plan = DetachedTerrainCapturePreflight.plan(closure);
		var context = captureContext(level, plan, classifier);
		// A concurrent second call gets a failed future rather than a thrown exception.
		if (!this.inFlight.compareAndSet(false, true)) {
			return CompletableFuture.failedFuture(
					new IllegalStateException("A detached terrain capture is already in flight"));
		}

		CompletableFuture<CapturedExactTerrainSource> future;
		try {
			// Each target is chained with thenCompose, so targets run strictly one after another.
			// That is why every stage can mutate the same CaptureColumns without locking.
			var chain = CompletableFuture.supplyAsync(CaptureColumns::new, this.stageExecutor);
			for (var target : plan.targets()) {
				chain = chain.thenCompose(columns -> this.captureTarget(context, target)
						.thenApply(targetCapture -> {
							columns.add(targetCapture);
							return columns;
						}));
			}
			future = chain.thenApply(columns -> {
				// The classifier root is checked again after all targets finish, so a classifier
				// whose root changed mid-capture fails the whole result.
				requireClassifierRoot(context.descriptor(), context.classifier());
				return new CapturedExactTerrainSource(
						context.descriptor(),
						plan.readClosureRootSha256(),
						closure.coverage(),
						columns.facts,
						columns.states);
			});
		} catch (RuntimeException exception) {
			// No completion handler exists yet at this point, so the flag must be released here or
			// the instance would stay locked.
			this.inFlight.set(false);
			throw exception;
		}

		// A separate future is completed only after inFlight is cleared, so anything chained on
		// the returned future can start a new capture at once.
		var result = new CompletableFuture<CapturedExactTerrainSource>();
		future.whenComplete((source, failure) -> {
			this.inFlight.set(false);
			if (failure != null) {
				result.completeExceptionally(failure);
			} else {
				result.complete(source);
			}
		});
		return result;
	}

	private CaptureContext captureContext(
			ServerLevel level,
			DetachedTerrainCapturePreflight.Plan plan,
			ExactTerrainCellClassifier classifier) {
		var requestedLevel = Objects.requireNonNull(level, "level");
		var requestedClassifier = Objects.requireNonNull(classifier, "classifier");
		var server = Objects.requireNonNull(requestedLevel.getServer(), "server");
		// Level, server and generator state are read here, so the call must happen on the server
		// thread. Only the staged work later runs on the executor.
		if (!server.isSameThread()) {
			throw new IllegalStateException("Detached terrain capture must be initiated on the server thread");
		}
		var descriptor = plan.sourceDescriptor();
		if (descriptor.worldSeed() != requestedLevel.getSeed()) {
			throw new IllegalArgumentException("Exact terrain world-seed binding differs");
		}
		var dimensionId = requestedLevel.dimension().identifier().toString();
		if (!descriptor.dimensionId().equals(dimensionId)) {
			throw new IllegalArgumentException("Exact terrain dimension binding differs");
		}
		// Example: minY -64 with height 384 gives an exclusive top of 320, and the descriptor must
		// match both values exactly. addExact throws instead of wrapping around.
		var maximumYExclusive = Math.addExact(requestedLevel.getMinY(), requestedLevel.getHeight());
		if (descriptor.minimumY() != requestedLevel.getMinY()
				|| descriptor.maximumYExclusive() != maximumYExclusive) {
			throw new IllegalArgumentException("Exact terrain vertical binding differs");
		}
		requireClassifierRoot(descriptor, requestedClassifier);

		var generator = MinecraftTerrainCaptureCapability.requireGenerator(
				requestedLevel.getChunkSource().getGenerator());
		var structureManager = requestedLevel.structureManager();
		MinecraftTerrainCaptureCapability.requireStructureManager(structureManager);
		var randomState = requestedLevel.getChunkSource().randomState();
		var biomeSource = generator.getBiomeSource();
		var biomeRegistry = requestedLevel.registryAccess().lookupOrThrow(Registries.BIOME);
		// Later stages read the generator, random state, managers and factories only through this
		// context, never from the level directly. Each capture also gets its own fresh neighbour
		// biome cache.
		return new CaptureContext(
				requestedLevel,
				generator,
				randomState,
				biomeSource,
				structureManager,
				biomeRegistry,
				PalettedContainerFactory.create(requestedLevel.registryAccess()),
				LevelHeightAccessor.create(requestedLevel.getMinY(), requestedLevel.getHeight()),
				requestedLevel.getBiomeManager(),
				requestedLevel.getSeed(),
				descriptor,
				requestedClassifier,
				newCompletedNeighborBiomeCache());
	}

	private CompletableFuture<TargetCapture> captureTarget(
			CaptureContext context,
			DetachedTerrainCapturePreflight.TargetWork work) {
		// A fresh chunk grid is built per target, so chunks generated for one target are never
		// visible to another.
		var target = newDetachedTarget(context, work.chunk());
		return prepareSurfaceBiomes(context, target)
				.thenCompose(observedBiomes -> {
					// Noise is filled using a structure manager rooted at a NOISE-step region that
					// is centred on the target's own chunk.
					var noiseStructureManager = observedBiomes.structureManager(
							context,
							observedBiomes.region(context, ChunkStatus.NOISE));
					return context.generator().fillFromNoise(
							Blender.empty(),
							context.randomState(),
							noiseStructureManager,
							observedBiomes.center());
				})
				.thenApplyAsync(noise -> {
					// The generator must return the same ProtoChunk instance. Otherwise later
					// stages would read a chunk the cache does not own.
					requireSameCenter(target.center(), noise, "NOISE");
					target.center().setPersistedStatus(ChunkStatus.NOISE);
					buildSurface(context, target);
					carve(context, target);
					return classify(context, target.center(), work.columns());
				}, this.stageExecutor);
	}

	private static CompletableFuture<DetachedTarget> prepareSurfaceBiomes(
			CaptureContext context,
			DetachedTarget observedBiomes) {
		var result = CompletableFuture.completedFuture(observedBiomes);
		// The nine chunks are processed one at a time in the order surfaceBiomeChunks gives them,
		// so cache lookups and inserts for one chunk finish before the next starts.
		for (var neighbor : surfaceBiomeChunks(observedBiomes.center().getPos())) {
			result = result.thenCompose(target -> {
				var chunk = (ProtoChunk) ((DetachedGenerationChunkHolder) target.cache().get(neighbor.x(), neighbor.z()))
						.detachedChunk();
				// Every chunk in the grid is freshly created, so any structure data, blending data
				// or upgrade state here means the chunk was touched by something else.
				if (!chunk.getAllStarts().isEmpty()
						|| !chunk.getAllReferences().isEmpty()
						|| chunk.getBlendingData() != null
						|| chunk.isUpgrading()) {
					throw new IllegalStateException("Detached biome input is not fresh and structure-free");
				}
				// The target's own centre never reads from or writes to the snapshot cache. Its
				// biomes are generated each time.
				var isBiomeOrigin = neighbor.equals(target.center().getPos());
				// Neighbours may reuse a biome snapshot from an earlier target instead of regenerating.
				if (!isBiomeOrigin
						&& restoreCompletedNeighborBiomes(
								context.completedNeighborBiomes(),
								chunk,
								context.randomState().sampler())) {
					return CompletableFuture.completedFuture(target);
				}
				// Neighbours start at STRUCTURE_STARTS, and the centre already starts at
				// STRUCTURE_REFERENCES. Each chunk is raised here so createBiomes sees the status
				// it expects.
				chunk.setPersistedStatus(ChunkStatus.STRUCTURE_REFERENCES);
				// The BIOMES-step region is centred on this neighbour rather than on the target,
				// and region rejects a chunk this cache does not own.
				var biomeRegion = target.region(context, ChunkStatus.BIOMES, chunk);
				var biomeStructureManager = target.structureManager(context, biomeRegion);
				return context.generator().createBiomes(
								context.randomState(),
								Blender.empty(),
								biomeStructureManager,
								chunk)
						.thenApply(generated -> {
							requireSameCenter(chunk, generated, "BIOMES");
							chunk.setPersistedStatus(ChunkStatus.BIOMES);
							if (!isBiomeOrigin) {
								// Only neighbours are snapshotted. A later target whose halo
								// overlaps this chunk can then copy these biomes instead of
								// generating them again.
								rememberCompletedNeighborBiomes(context.completedNeighborBiomes(), chunk);
							}
							return target;
						});
			});
		}
		return result;
	}

	/**
	 * The third argument turns on access order. A get moves an entry to the end, so the iterator's
	 * first key is the least recently used. Callers synchronize on the map because even reads
	 * reorder it.
	 */
	static Map<Long, List<Holder<Biome>>> newCompletedNeighborBiomeCache() {
		return new LinkedHashMap<>(MAX_COMPLETED_NEIGHBOR_BIOME_SNAPSHOTS, 0.75F, true);
	}

	static void rememberCompletedNeighborBiomes(
			Map<Long, List<Holder<Biome>>> cache,
			ProtoChunk chunk) {
		var requestedCache = Objects.requireNonNull(cache, "completed neighbour biome cache");
		var requestedChunk = Objects.requireNonNull(chunk, "completed neighbour biome origin");
		// Only a chunk that has just reached BIOMES has complete biome containers worth copying.
		if (requestedChunk.getPersistedStatus() != ChunkStatus.BIOMES) {
			throw new IllegalArgumentException("Only a completed BIOMES neighbour can enter the snapshot cache");
		}
		var snapshot = snapshotBiomes(requestedChunk);
		var key = ChunkPos.pack(requestedChunk.getPos().x(), requestedChunk.getPos().z());
		synchronized (requestedCache) {
			// Each put adds at most one key, so removing one eldest entry keeps the size at or
			// below the bound. A re-put of an existing key changes the size by nothing.
			requestedCache.put(key, snapshot);
			if (requestedCache.size() > MAX_COMPLETED_NEIGHBOR_BIOME_SNAPSHOTS) {
				var eldest = requestedCache.keySet().iterator();
				eldest.next();
				eldest.remove();
			}
		}
	}

	static boolean restoreCompletedNeighborBiomes(
			Map<Long, List<Holder<Biome>>> cache,
			ProtoChunk chunk,
			Climate.Sampler climateSampler) {
		var requestedCache = Objects.requireNonNull(cache, "completed neighbour biome cache");
		var requestedChunk = Objects.requireNonNull(chunk, "fresh neighbour biome target");
		var sampler = Objects.requireNonNull(climateSampler, "biome sampler");
		// The neighbour must still be at its initial STRUCTURE_STARTS status with no structure or
		// blending data. A cached copy then stands in for exactly the generation it skips.
		if (requestedChunk.getPersistedStatus() != ChunkStatus.STRUCTURE_STARTS
				|| !requestedChunk.getAllStarts().isEmpty()
				|| !requestedChunk.getAllReferences().isEmpty()
				|| requestedChunk.getBlendingData() != null
				|| requestedChunk.isUpgrading()) {
			throw new IllegalArgumentException("A cached biome snapshot requires a fresh structure-free neighbour");
		}
		List<Holder<Biome>> snapshot;
		// The lookup is synchronized because get on an access-ordered map mutates its ordering.
		synchronized (requestedCache) {
			snapshot = requestedCache.get(
					ChunkPos.pack(requestedChunk.getPos().x(), requestedChunk.getPos().z()));
		}
		// On a miss the chunk is left untouched at STRUCTURE_STARTS, and the caller generates its
		// biomes instead.
		if (snapshot == null) {
			return false;
		}
		restoreBiomeSnapshot(requestedChunk, sampler, snapshot);
		requestedChunk.setPersistedStatus(ChunkStatus.BIOMES);
		return true;
	}

	static int completedNeighborBiomeCacheSize(Map<Long, List<Holder<Biome>>> cache) {
		var requestedCache = Objects.requireNonNull(cache, "completed neighbour biome cache");
		synchronized (requestedCache) {
			return requestedCache.size();
		}
	}

	private static List<Holder<Biome>> snapshotBiomes(ProtoChunk chunk) {
		// Example: 24 sections give 24 * 64 = 1536 entries, ordered by section, then x, then y,
		// with z innermost.
		var size = Math.multiplyExact(chunk.getSectionsCount(), BIOMES_PER_SECTION);
		var result = new ArrayList<Holder<Biome>>(size);
		for (int section = 0; section < chunk.getSectionsCount(); section++) {
			var biomes = chunk.getSection(section).getBiomes();
			for (int x = 0; x < 4; x++) {
				for (int y = 0; y < 4; y++) {
					for (int z = 0; z < 4; z++) {
						// A null biome means the container was not fully populated. The snapshot
						// is rejected rather than storing a gap.
						result.add(Objects.requireNonNull(biomes.get(x, y, z), "completed neighbour biome"));
					}
				}
			}
		}
		if (result.size() != size) {
			throw new IllegalStateException("Completed neighbour biome snapshot is incomplete");
		}
		return List.copyOf(result);
	}

	private static void restoreBiomeSnapshot(
			ProtoChunk chunk,
			Climate.Sampler sampler,
			List<Holder<Biome>> snapshot) {
		// A snapshot taken at a different vertical extent would map quarts to the wrong sections,
		// so its length must match exactly.
		var size = Math.multiplyExact(chunk.getSectionsCount(), BIOMES_PER_SECTION);
		if (snapshot.size() != size) {
			throw new IllegalArgumentException("Cached neighbour biome snapshot has a different vertical extent");
		}
		var originQuartX = QuartPos.fromBlock(chunk.getPos().getMinBlockX());
		var originQuartZ = QuartPos.fromBlock(chunk.getPos().getMinBlockZ());
		var minimumSection = chunk.getMinSectionY();
		// The native fill loop decides which quarts to visit. The resolver ignores the climate
		// argument and looks each quart up in the snapshot, so the result matches the chunk it was
		// taken from.
		chunk.fillBiomesFromNoise((quartX, quartY, quartZ, ignored) -> {
			var sectionY = QuartPos.toSection(quartY);
			var sectionIndex = Math.subtractExact(sectionY, minimumSection);
			var x = Math.subtractExact(quartX, originQuartX);
			// y is the quart's offset within its own section, 0 to 3.
			var y = Math.subtractExact(quartY, QuartPos.fromSection(sectionY));
			var z = Math.subtractExact(quartZ, originQuartZ);
			if (sectionIndex < 0
					|| sectionIndex >= chunk.getSectionsCount()
					|| x < 0
					|| x >= 4
					|| y < 0
					|| y >= 4
					|| z < 0
					|| z >= 4) {
				// A quart outside this chunk's 4x4 columns or section range has no snapshot entry.
				throw new IllegalStateException("Native biome restore requested an out-of-origin quart");
			}
			// Same x, y, z order as snapshotBiomes.
			return snapshot.get(sectionIndex * BIOMES_PER_SECTION + x * 16 + y * 4 + z);
		}, sampler);
	}

	static List<ChunkPos> surfaceBiomeChunks(ChunkPos center) {
		var requestedCenter = Objects.requireNonNull(center, "detached surface center");
		DetachedTerrainCapturePreflight.requireValidHalo(requestedCenter.x(), requestedCenter.z());
		// This check confirms that the SURFACE step needs BIOMES at dependency radius 1 exactly,
		// and that radius 2 needs something earlier than BIOMES. That makes the 3x3 ring below the
		// complete biome input.
		var dependencies = ChunkPyramid.GENERATION_PYRAMID.getStepTo(ChunkStatus.SURFACE).directDependencies();
		if (dependencies.size() <= 1
				|| dependencies.get(1) != ChunkStatus.BIOMES
				|| (dependencies.size() > 2 && dependencies.get(2).isOrAfter(ChunkStatus.BIOMES))) {
			throw new IllegalStateException("Native surface biome dependency radius changed");
		}
		var result = new ArrayList<ChunkPos>(9);
		// dx is the outer loop, so the centre lands at index 4 and neighbours keep a fixed
		// processing order.
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				result.add(new ChunkPos(
						Math.addExact(requestedCenter.x(), dx),
						Math.addExact(requestedCenter.z(), dz)));
			}
		}
		return List.copyOf(result);
	}

	private static void buildSurface(CaptureContext context, DetachedTarget target) {
		var region = target.region(context, ChunkStatus.SURFACE);
		var structureManager = target.structureManager(context, region);
		// When either debug flag is set, surface building is skipped, but the status still
		// advances to SURFACE so carving can follow.
		if (!SharedConstants.debugVoidTerrain(target.center().getPos())
				&& !SharedConstants.DEBUG_DISABLE_SURFACE) {
			context.generator().buildSurface(
					target.center(),
					new WorldGenerationContext(context.generator(), region),
					context.randomState(),
					structureManager,
					region.getBiomeManager(),
					Blender.empty(),
					null);
		}
		target.center().setPersistedStatus(ChunkStatus.SURFACE);
	}

	private static void carve(CaptureContext context, DetachedTarget target) {
		var region = target.region(context, ChunkStatus.CARVERS);
		var structureManager = target.structureManager(context, region);
		// The factory throws, so this only passes if the NoiseChunk created during the NOISE stage
		// is still attached. Building a new one here would use different blending inputs.
		target.center().getOrCreateNoiseChunk(detachedChunkAccess -> {
			throw new IllegalStateException("Detached CARVERS stage lost its no-blending NoiseChunk");
		});
		// Every chunk in the grid is checked, because the carving mask filter and carvers may read
		// across the whole region.
		target.cache().forEach(holder -> {
			if (holder.detachedChunk().getBlendingData() != null || holder.detachedChunk().isOldNoiseGeneration()) {
				throw new IllegalStateException("Detached CARVERS halo unexpectedly contains blending data");
			}
		});
		Blender.addAroundOldChunksCarvingMaskFilter(region, target.center());
		// Carvers use the level's own biome manager and seed from the context, not the region's
		// biome manager used by surface building.
		context.generator().applyCarvers(
				region,
				context.seed(),
				context.randomState(),
				context.carverBiomeManager(),
				structureManager,
				target.center());
		target.center().setPersistedStatus(ChunkStatus.CARVERS);
	}

	private static TargetCapture classify(
			CaptureContext context,
			ProtoChunk chunk,
			List<DetachedTerrainCapturePreflight.ColumnWork> work) {
		var facts = new TreeMap<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.CellFacts>>();
		var stateIds = new TreeMap<ExactTerrainPatch.ColumnPosition, int[]>();
		var palette = new StatePalette();
		// The palette is shared by all columns of this target, and ids are assigned in the order
		// states are first seen.
		for (var column : work) {
			var columnFacts = new ArrayList<ExactTerrainPatch.CellFacts>();
			// Example: intervals [60,62) and [70,71) give 3 cells. ids and facts then run 60, 61,
			// 70 in interval order.
			var totalCells = Math.toIntExact(column.intervals().stream()
					.mapToLong(ExactTerrainPatch.YInterval::cellCount)
					.sum());
			if (totalCells < 1 || totalCells > 8388608) {
				throw new IllegalArgumentException("Captured state column exceeds the exact cell budget");
			}
			var columnStateIds = new int[totalCells];
			var stateIndex = 0;
			for (var interval : column.intervals()) {
				for (var y = interval.minimumY(); y < interval.maximumYExclusive(); y++) {
					var position = new BlockPos(column.position().x(), y, column.position().z());
					var blockState = chunk.getBlockState(position);
					var fluidState = chunk.getFluidState(position);
					// Id and classification stay in step, so index i of the ids array and of the
					// facts list describe the same cell.
					columnStateIds[stateIndex++] = palette.index(blockState, fluidState);
					columnFacts.add(Objects.requireNonNull(
							context.classifier().classify(chunk, position, blockState, fluidState),
							"exact terrain classifier facts"));
				}
			}
			facts.put(column.position(), List.copyOf(columnFacts));
			stateIds.put(column.position(), columnStateIds);
		}
		// The palette is frozen only after every column is read, so each column references the
		// full palette of its target.
		var observedPalette = List.copyOf(palette.entries);
		var states = new TreeMap<ExactTerrainPatch.ColumnPosition, CapturedExactBlockStates.ColumnData>();
		stateIds.forEach((position, ids) -> states.put(
				position,
				new CapturedExactBlockStates.ColumnData(observedPalette, ids)));
		return new TargetCapture(
				Map.copyOf(facts),
				Map.copyOf(states),
				observedPalette);
	}

	static CapturedExactBlockStates.StatePair captureState(BlockState blockState, FluidState fluidState) {
		var capturedBlockState = Objects.requireNonNull(blockState, "captured block state");
		var capturedFluidState = Objects.requireNonNull(fluidState, "captured fluid state");
		// The fluid state must be the block state's own fluid state, by identity. This pairing
		// lets StatePalette key on the block state alone.
		if (capturedBlockState.getFluidState() != capturedFluidState) {
			throw new IllegalArgumentException("Captured block/fluid state identities disagree");
		}
		var blockId = BuiltInRegistries.BLOCK.getKey(capturedBlockState.getBlock());
		var fluidId = BuiltInRegistries.FLUID.getKey(capturedFluidState.getType());
		// Both ids must round-trip through their registries to the same object, which rejects
		// unregistered or shadowed entries.
		if (blockId == null
				|| fluidId == null
				|| BuiltInRegistries.BLOCK.getValue(blockId) != capturedBlockState.getBlock()
				|| BuiltInRegistries.FLUID.getValue(fluidId) != capturedFluidState.getType()) {
			throw new IllegalArgumentException("Captured state has an unregistered owner");
		}
		// Property strings are sorted so the fluid text does not depend on map iteration order.
		// With no properties the plain fluid id is used, otherwise the form is id[a,b].
		var fluidProperties = capturedFluidState.getValues()
				.map(Object::toString)
				.sorted()
				.toList();
		var fluidFamily = fluidProperties.isEmpty()
				? fluidId.toString()
				: fluidId + "[" + String.join(",", fluidProperties) + "]";
		return new CapturedExactBlockStates.StatePair(
				BlockStateParser.serialize(capturedBlockState),
				fluidFamily);
	}

	private static DetachedTarget newDetachedTarget(CaptureContext context, ChunkPos center) {
		// Radius 8 gives a 17x17 grid of fresh chunks centred on the target. Every stage region is
		// built from this grid.
		var cache = StaticCache2D.<DetachedGenerationChunkHolder>create(center.x(), center.z(), 8, (x, z) -> {
			var chunk = new ProtoChunk(
					new ChunkPos(x, z),
					UpgradeData.EMPTY,
					context.heightAccessor(),
					context.containerFactory(),
					null);
			// The centre starts one status ahead of its neighbours. prepareSurfaceBiomes raises
			// each neighbour to STRUCTURE_REFERENCES before generating its biomes.
			chunk.setPersistedStatus(x == center.x() && z == center.z()
					? ChunkStatus.STRUCTURE_REFERENCES
					: ChunkStatus.STRUCTURE_STARTS);
			return new DetachedGenerationChunkHolder(chunk);
		});
		var holder = (DetachedGenerationChunkHolder) cache.get(center.x(), center.z());
		return new DetachedTarget(cache, (ProtoChunk) holder.detachedChunk());
	}

	private static void requireSameCenter(ProtoChunk original, ChunkAccess replacement, String status) {
		// Identity comparison: an equal but distinct chunk object still fails.
		if (replacement != original) {
			throw new IllegalStateException("Detached " + status + " stage replaced its center ProtoChunk");
		}
	}

	private static void requireClassifierRoot(
			ExactTerrainSourceDescriptor descriptor,
			ExactTerrainCellClassifier classifier) {
		// A null root fails fast instead of comparing as unequal.
		var classifierRoot = Objects.requireNonNull(classifier.rootSha256(), "classifier root SHA-256");
		if (!descriptor.classifierRootSha256().equals(classifierRoot)) {
			throw new IllegalArgumentException("Exact terrain classifier-root binding differs");
		}
	}

	/**
	 * Accumulates every target's results in column order across the whole capture. It is touched
	 * only from the sequential chain in capture.
	 */
	private static final class CaptureColumns {
		private final TreeMap<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.CellFacts>> facts =
				new TreeMap<>();
		private final TreeMap<ExactTerrainPatch.ColumnPosition, CapturedExactBlockStates.ColumnData> states =
				new TreeMap<>();
		private final HashSet<CapturedExactBlockStates.StatePair> observedStates = new HashSet<>();

		private void add(TargetCapture target) {
			// Each column needs both its facts and its state data. A mismatch would yield facts
			// with no states, or states with no facts.
			if (!target.facts().keySet().equals(target.states().keySet())) {
				throw new IllegalStateException("Detached target facts/state columns differ");
			}
			for (var state : target.palette()) {
				this.observedStates.add(state);
				// This caps the distinct state pairs across all targets at 65536, separately from
				// the per-target palette cap.
				if (this.observedStates.size() > 65536) {
					throw new IllegalArgumentException("Aggregate captured state palette budget exceeded");
				}
			}
			target.facts().forEach((position, columnFacts) -> {
				// Targets must not share columns. The same column captured twice fails rather than
				// silently keeping the first result.
				if (this.facts.putIfAbsent(position, columnFacts) != null
						|| this.states.putIfAbsent(position, target.states().get(position)) != null) {
					throw new IllegalStateException("Detached capture produced a duplicate column");
				}
			});
		}
	}

	/**
	 * Built once per capture on the server thread and passed to every stage.
	 * completedNeighborBiomes is the shared snapshot cache, and all access to it goes through
	 * synchronized blocks.
	 */
	private record CaptureContext(
			ServerLevel level,
			NoiseBasedChunkGenerator generator,
			RandomState randomState,
			BiomeSource biomeSource,
			StructureManager rootStructureManager,
			Registry<Biome> biomeRegistry,
			PalettedContainerFactory containerFactory,
			LevelHeightAccessor heightAccessor,
			BiomeManager carverBiomeManager,
			long seed,
			ExactTerrainSourceDescriptor descriptor,
			ExactTerrainCellClassifier classifier,
			Map<Long, List<Holder<Biome>>> completedNeighborBiomes) {
	}

	/**
	 * Pairs one target's chunk grid with its centre chunk, which is the chunk that receives the
	 * NOISE, SURFACE and CARVERS stages.
	 */
	private record DetachedTarget(
			StaticCache2D<DetachedGenerationChunkHolder> cache,
			ProtoChunk center) {

		StrictDetachedWorldGenRegion region(CaptureContext context, ChunkStatus status) {
			return region(context, status, this.center);
		}

		StrictDetachedWorldGenRegion region(
				CaptureContext context,
				ChunkStatus status,
				ChunkAccess requestedCenter) {
			var position = requestedCenter.getPos();
			// The region may only be centred on the exact chunk instance this cache holds at that
			// position.
			if (((DetachedGenerationChunkHolder) this.cache.get(position.x(), position.z())).detachedChunk()
					!= requestedCenter) {
				throw new IllegalArgumentException("Detached stage center is not an owned cache chunk");
			}
			return new StrictDetachedWorldGenRegion(
					context.level(),
					this.cache,
					ChunkPyramid.GENERATION_PYRAMID.getStepTo(status),
					requestedCenter,
					context.biomeSource(),
					context.randomState());
		}

		StructureManager structureManager(CaptureContext context, WorldGenRegion region) {
			var result = context.rootStructureManager().forWorldGenRegion(region);
			// An exact class check: a subclass is refused even if it is assignable.
			if (result.getClass() != StructureManager.class) {
				throw new IllegalStateException("Detached structure manager is not the native region-rooted type");
			}
			return result;
		}
	}

	/**
	 * Maps each block state, by identity, to a compact id within one target. Fluid state is not
	 * part of the key because index requires it to be the block state's own fluid state.
	 */
	private static final class StatePalette {
		private final IdentityHashMap<BlockState, Integer> ids = new IdentityHashMap<>();
		private final List<CapturedExactBlockStates.StatePair> entries = new ArrayList<>();

		private int index(BlockState blockState, FluidState fluidState) {
			if (blockState.getFluidState() != fluidState) {
				throw new IllegalArgumentException("Captured block/fluid state identities disagree");
			}
			var existing = this.ids.get(blockState);
			if (existing != null) {
				return existing;
			}
			var result = this.entries.size();
			// Ids run from 0 to 65535. The 65537th distinct state in one target is rejected.
			if (result >= 65536) {
				throw new IllegalArgumentException("Observed state palette budget exceeded");
			}
			this.entries.add(captureState(blockState, fluidState));
			this.ids.put(blockState, result);
			return result;
		}
	}

	/**
	 * The result of one target: facts and state columns keyed by the same positions, plus the
	 * palette those state ids index into.
	 */
	private record TargetCapture(
			Map<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.CellFacts>> facts,
			Map<ExactTerrainPatch.ColumnPosition, CapturedExactBlockStates.ColumnData> states,
			List<CapturedExactBlockStates.StatePair> palette) {
	}
}
