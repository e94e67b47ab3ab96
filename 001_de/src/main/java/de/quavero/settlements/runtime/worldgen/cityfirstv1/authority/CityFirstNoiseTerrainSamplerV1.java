/*
 * Samples Minecraft noise terrain and turns each block column into a summary: surface height,
 * hydrology class, whether the surface is standable, and the surface-to-ocean-floor depth. Single
 * points go through sampleSingleColumn, which interpolates one 4x4x8 noise cell column from the
 * top down. Aligned rectangles are split into 16x16 tiles handled by sampleBlockColumnSummaries,
 * which walks the tile's cells with one interpolator, swaps slices between X cells and stops each
 * cell's descent once all its columns are resolved. Both paths end in the shared deriveColumn
 * classification. The immutable snapshot supplies settings, random state and vertical range, and
 * four atomic counters record how many columns and density states each path evaluated.
 */
package de.quavero.settlements.runtime.worldgen.cityfirstv1.authority;

import de.calsator.world.port262.PortBlocks;
import de.quavero.dtc.biomes.worldgen.PortNoiseColumns;
import de.quavero.settlements.runtime.worldgen.cityfirstv1.planner.CityFirstTerrainSamplerV1;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import net.minecraft.SharedConstants;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.material.Fluids;

/**
 * Deterministic terrain-column sampler that evaluates noise over an immutable
 * terrain snapshot.
 */
public final class CityFirstNoiseTerrainSamplerV1 implements CityFirstTerrainSamplerV1 {

    /**
     * Side length of one batch tile in blocks; a tile holds 16 * 16 = 256 columns, indexed localX
     * * 16 + localZ.
     */
    private static final int CHUNK_WIDTH = 16;
    /**
     * Caps how many 16x16 tiles one sampleRectangle call buffers before emitting, e.g. a 256x256
     * block area at most, which is 65,536 buffered columns; larger rectangles fall back to the
     * interface's default sampling.
     */
    private static final int MAX_RECTANGLE_BATCH_TILES = 256;
    /**
     * Stands in for neighbouring blocks that lie outside the range or were never read, so such
     * positions count as clear and never as dry-solid.
     */
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /**
     * Passed as the beardifier argument to every ReadableNoiseChunk built here.
     */
    private static final Object NO_BEARDIFIER = null;

    private final SnapshotV1 snapshot;
    private final LevelHeightAccessor heightAccessor;
    /**
     * Batch counters: columns covered and density states actually read by completed
     * sampleRectangle fast paths.
     */
    private final AtomicLong heightEquivalentColumnQueries = new AtomicLong();
    private final AtomicLong heightEquivalentDensityStateEvaluations = new AtomicLong();
    /**
     * Single-column counters: calls to sample and the full clamped noise height charged for each
     * call.
     */
    private final AtomicLong fullColumnQueries = new AtomicLong();
    private final AtomicLong fullColumnDensityStateEvaluations = new AtomicLong();

    /**
     * The height accessor is built once from the snapshot's minimum Y and height, so every
     * sampling path clamps the noise settings to the same vertical frame.
     */
    public CityFirstNoiseTerrainSamplerV1(SnapshotV1 snapshotInput) {
        this.snapshot = Objects.requireNonNull(snapshotInput, "terrain input snapshot");
        this.heightAccessor = LevelHeightAccessor.create(
            snapshotInput.minimumY(),
            snapshotInput.height());
    }

    public SnapshotV1 snapshot() {
        return this.snapshot;
    }

    /**
     * Delegates to sampleSingleColumn, then updates the single-column counters only after the
     * column is built, so a call that throws counts nothing.
     */
    @Override
    public ColumnV1 sample(int x, int z) {
        ColumnV1 column = sampleSingleColumn(
            this.snapshot.generatorSettings(),
            this.heightAccessor,
            this.snapshot.randomState(),
            x,
            z);
        this.fullColumnQueries.incrementAndGet();
        // The single-column path fills a state for every Y of the clamped noise range, so the
        // whole clamped height is charged; e.g. a 384-block range adds 384 per call.
        this.fullColumnDensityStateEvaluations.addAndGet(this.snapshot.generatorSettings()
            .noiseSettings()
            .clampToHeightAccessor(this.heightAccessor)
            .height());
        return column;
    }

    /**
     * Tiles one structural chunk at a time.
     */
    @Override
    public void sampleRectangle(
            int minX,
            int minZ,
            int maxX,
            int maxZ,
            int step,
            CityFirstTerrainSamplerV1.ColumnSinkV1 sink) {
        Objects.requireNonNull(sink, "terrain column sink");
        long widthBlocks = (long) maxX - minX + 1L;
        long depthBlocks = (long) maxZ - minZ + 1L;
        NoiseSettings settings = this.snapshot.generatorSettings()
            .noiseSettings()
            .clampToHeightAccessor(this.heightAccessor);
        // Fixed horizontal noise cell size, the same value sampleBlockColumnSummaries uses.
        int cellWidth = 4;
        // The fast path needs unit step, a non-empty area, a cell-aligned origin, whole 16-block
        // tiles and at most 256 tiles; e.g. minX = 4, maxX = 35 gives width 32 and qualifies,
        // while minX = 2 or a width of 24 falls back.
        if (step != 1
            || widthBlocks <= 0L
            || depthBlocks <= 0L
            || cellWidth <= 0
            || Math.floorMod(minX, cellWidth) != 0
            || Math.floorMod(minZ, cellWidth) != 0
            || widthBlocks % CHUNK_WIDTH != 0L
            || depthBlocks % CHUNK_WIDTH != 0L
            || !supportsExactChunkBatch(settings)
            || Math.multiplyExact(widthBlocks / CHUNK_WIDTH, depthBlocks / CHUNK_WIDTH)
            > MAX_RECTANGLE_BATCH_TILES) {
            // Ineligible requests use the interface's default implementation and leave the batch
            // counters untouched.
            CityFirstTerrainSamplerV1.super.sampleRectangle(
                minX,
                minZ,
                maxX,
                maxZ,
                step,
                sink);
            return;
        }
        // Tiles start at minX + 16 * chunkX, which is only cell-aligned, so they need not coincide
        // with world chunks.
        int chunkCountX = Math.toIntExact(widthBlocks / CHUNK_WIDTH);
        int chunkCountZ = Math.toIntExact(depthBlocks / CHUNK_WIDTH);
        // Every tile is sampled and buffered before any column is emitted; tile (chunkX, chunkZ)
        // lives at index chunkX * chunkCountZ + chunkZ.
        ColumnV1[][] batches =
            new ColumnV1[Math.multiplyExact(chunkCountX, chunkCountZ)][];
        long evaluations = 0L;
        for (int chunkX = 0; chunkX < chunkCountX; chunkX++) {
            for (int chunkZ = 0; chunkZ < chunkCountZ; chunkZ++) {
                BatchResultV1 batch = sampleBlockColumnSummaries(
                    this.snapshot.generatorSettings(),
                    this.heightAccessor,
                    this.snapshot.randomState(),
                    Math.addExact(minX, Math.multiplyExact(chunkX, CHUNK_WIDTH)),
                    Math.addExact(minZ, Math.multiplyExact(chunkZ, CHUNK_WIDTH)));
                batches[chunkX * chunkCountZ + chunkZ] = batch.columns();
                evaluations = Math.addExact(
                    evaluations,
                    batch.densityStateEvaluations());
            }
        }
        // Counters are updated only after every tile succeeded; an exception in any tile leaves
        // them unchanged.
        this.heightEquivalentColumnQueries.addAndGet(
            Math.multiplyExact(widthBlocks, depthBlocks));
        this.heightEquivalentDensityStateEvaluations.addAndGet(evaluations);
        // Columns are emitted in X-major order over the inclusive bounds, and the loops stop by
        // testing equality with maxX and maxZ after each emit, so bounds at Integer.MAX_VALUE end
        // without an overflowing increment; e.g. x = minX + 20 maps to chunkX 1 and localX 4.
        for (int x = minX; ; x = Math.addExact(x, 1)) {
            int chunkX = Math.floorDiv(x - minX, CHUNK_WIDTH);
            int localX = Math.floorMod(x - minX, CHUNK_WIDTH);
            for (int z = minZ; ; z = Math.addExact(z, 1)) {
                int chunkZ = Math.floorDiv(z - minZ, CHUNK_WIDTH);
                int localZ = Math.floorMod(z - minZ, CHUNK_WIDTH);
                // The lookup mirrors both buffer layouts: the tile index first, then localX * 16 +
                // localZ inside the tile.
                sink.accept(
                    x,
                    z,
                    batches[chunkX * chunkCountZ + chunkZ]
                        [localX * CHUNK_WIDTH + localZ]);
                if (z == maxZ) {
                    break;
                }
            }
            if (x == maxX) {
                return;
            }
        }
    }

    /**
     * Classifies one ordered noise column.
     */
    static ColumnV1 deriveColumn(
            NoiseColumn column,
            int minimumY,
            int maximumYExclusive) {
        Objects.requireNonNull(column, "column");
        DerivedHeightsV1 heights = deriveHeights(
            column,
            minimumY,
            maximumYExclusive);
        int surfaceY = heights.surfaceY();
        int oceanFloorY = heights.oceanFloorY();
        // surfaceY stays at minimumY only when no opaque block was found and reaches
        // maximumYExclusive when the topmost block is opaque; both give an UNKNOWN, non-standable
        // column with the height clamped into minimumY to maximumYExclusive - 1 and zero depth.
        if (surfaceY <= minimumY || surfaceY >= maximumYExclusive) {
            return new ColumnV1(
                Math.clamp(surfaceY, minimumY, maximumYExclusive - 1),
                minimumY,
                maximumYExclusive,
                HydrologyV1.UNKNOWN,
                false,
                false,
                0);
        }
        // surfaceY - 1 is the topmost opaque block; the block two below the surface and the block
        // above it become AIR when they fall outside the range, e.g. surfaceY = minimumY + 1
        // yields AIR as the deep block.
        return deriveColumn(
            minimumY,
            maximumYExclusive,
            surfaceY,
            oceanFloorY,
            column.getBlock(surfaceY - 1),
            surfaceY - 2 >= minimumY
                ? column.getBlock(surfaceY - 2)
                : AIR,
            column.getBlock(surfaceY),
            surfaceY + 1 >= maximumYExclusive
                ? AIR
                : column.getBlock(surfaceY + 1));
    }

    /**
     * Samples one ordered column through the same Port noise-state frame as
     * the bulk path.
     */
    static ColumnV1 sampleSingleColumn(
            NoiseGeneratorSettings settings,
            LevelHeightAccessor accessor,
            RandomState randomState,
            int x,
            int z) {
        Objects.requireNonNull(settings, "generator settings");
        Objects.requireNonNull(accessor, "heightAccessor");
        Objects.requireNonNull(randomState, "randomState");
        NoiseSettings clamped = settings.noiseSettings()
            .clampToHeightAccessor(accessor);
        int cellWidth = 4;
        int cellHeight = 8;
        // The clamped noise height must be a positive multiple of the 8-block cell height; e.g.
        // 384 gives 48 cells, while 380 throws.
        if (cellWidth <= 0
            || cellHeight <= 0
            || clamped.height() <= 0
            || clamped.height() % cellHeight != 0) {
            throw new IllegalStateException(
                "noise settings cannot sample one exact column");
        }
        int cellCountY = Math.floorDiv(clamped.height(), cellHeight);
        int minimumY = clamped.minY();
        int minCellY = Math.floorDiv(minimumY, cellHeight);
        // The interpolator is anchored at the cell containing (x, z) and the point's offset
        // becomes a fraction; e.g. x = -3 gives floorMod 1, alignedX = -4 and fractionX = 0.25.
        int alignedX = x - Math.floorMod(x, cellWidth);
        int alignedZ = z - Math.floorMod(z, cellWidth);
        double fractionX = (double) Math.floorMod(x, cellWidth) / cellWidth;
        double fractionZ = (double) Math.floorMod(z, cellWidth) / cellWidth;
        BlockState[] states = new BlockState[clamped.height()];
        // A chunk one cell wide covers just the 4x4 cell column around the point.
        ReadableNoiseChunk chunk = new ReadableNoiseChunk(
            1,
            randomState,
            alignedX,
            alignedZ,
            clamped,
            NO_BEARDIFIER,
            settings,
            createFluidPicker(settings),
            Blender.empty());
        // Uses the same call order as the batch path: initialize, advance to cell X 0, then select
        // each Y cell before updating Y, X and Z; stopInterpolation runs in finally even when
        // evaluation throws.
        chunk.initializeForFirstCellX();
        try {
            chunk.advanceCellX(0);
            // Cells and the Ys inside them are walked from the top down; world y is (minCellY +
            // cellY) * 8 + yInCell, and its fraction inside the cell is yInCell / 8.
            for (int cellY = cellCountY - 1; cellY >= 0; cellY--) {
                chunk.selectCellYZ(cellY, 0);
                for (int yInCell = cellHeight - 1; yInCell >= 0; yInCell--) {
                    chunk.updateForY(
                        (minCellY + cellY) * cellHeight + yInCell,
                        (double) yInCell / cellHeight);
                    chunk.updateForX(x, fractionX);
                    chunk.updateForZ(z, fractionZ);
                    BlockState state = chunk.readState();
                    // The state is stored at cellY * 8 + yInCell, counted from the clamped noise
                    // minimum; a null state from the interpolator is replaced by the settings'
                    // default block.
                    states[cellY * cellHeight + yInCell] =
                        state == null ? settings.defaultBlock() : state;
                }
            }
        } finally {
            chunk.stopInterpolation();
        }
        // The noise column starts at the clamped noise minimum, but classification is bounded by
        // the accessor's range, with one past getMaxY() as the exclusive top.
        return deriveColumn(
            new NoiseColumn(minimumY, states),
            accessor.getMinY(),
            Math.addExact(accessor.getMaxY(), 1));
    }

    /**
     * Samples one whole chunk through one persistent noise interpolator,
     * carrying cell slices to the next X cell with swap-slices.
     */
    static ColumnV1[] sampleChunkColumns(
            NoiseGeneratorSettings settings,
            LevelHeightAccessor accessor,
            RandomState randomState,
            int chunkX,
            int chunkZ) {
        // Chunk coordinates become block origins by multiplying by 16, which are always
        // cell-aligned; the work count is dropped.
        return sampleChunkColumnSummaries(
            settings,
            accessor,
            randomState,
            chunkX,
            chunkZ).columns();
    }

    private static BatchResultV1 sampleChunkColumnSummaries(
            NoiseGeneratorSettings settings,
            LevelHeightAccessor accessor,
            RandomState randomState,
            int chunkX,
            int chunkZ) {
        // multiplyExact throws ArithmeticException when a chunk coordinate times 16 overflows int.
        return sampleBlockColumnSummaries(
            settings,
            accessor,
            randomState,
            Math.multiplyExact(chunkX, CHUNK_WIDTH),
            Math.multiplyExact(chunkZ, CHUNK_WIDTH));
    }

    /**
     * Fills one 16x16 tile whose origin must be aligned to the 4-block cell, tracking per column
     * the first opaque states met from the top, and returns the 256 summaries together with the
     * number of density states read.
     */
    private static BatchResultV1 sampleBlockColumnSummaries(
            NoiseGeneratorSettings settings,
            LevelHeightAccessor accessor,
            RandomState randomState,
            int blockX,
            int blockZ) {
        Objects.requireNonNull(settings, "generator settings");
        Objects.requireNonNull(accessor, "heightAccessor");
        Objects.requireNonNull(randomState, "randomState");
        NoiseSettings clamped = settings.noiseSettings()
            .clampToHeightAccessor(accessor);
        // Unlike the single-column path, batching also requires the clamped minimum Y to be a
        // multiple of 8 so cell rows line up with block Y.
        if (!supportsExactChunkBatch(clamped)) {
            throw new IllegalStateException(
                "noise settings cannot fill one exact chunk batch");
        }
        int cellWidth = 4;
        int cellHeight = 8;
        if (Math.floorMod(blockX, cellWidth) != 0
            || Math.floorMod(blockZ, cellWidth) != 0) {
            throw new IllegalArgumentException(
                "noise summary tile origin is not cell-aligned");
        }
        // Four cells per tile side; cell rows are counted from the clamped noise minimum, while
        // the classification range comes from the accessor.
        int cellsPerSide = CHUNK_WIDTH / cellWidth;
        int cellCountY = Math.floorDiv(clamped.height(), cellHeight);
        int minimumY = accessor.getMinY();
        int maximumYExclusive = Math.addExact(accessor.getMaxY(), 1);
        int minCellY = Math.floorDiv(clamped.minY(), cellHeight);
        ReadableNoiseChunk chunk = new ReadableNoiseChunk(
            cellsPerSide,
            randomState,
            blockX,
            blockZ,
            clamped,
            NO_BEARDIFIER,
            settings,
            createFluidPicker(settings),
            Blender.empty());
        // Per-column scan state, indexed x * 16 + z with tile-local x and z; previousBlocks and
        // olderBlocks keep the last two states read above the current Y so the blocks at and above
        // the surface are known the moment the surface is found.
        int[] surfaceYs = new int[CHUNK_WIDTH * CHUNK_WIDTH];
        int[] oceanFloorYs = new int[surfaceYs.length];
        boolean[] surfaceFound = new boolean[surfaceYs.length];
        boolean[] oceanFloorFound = new boolean[surfaceYs.length];
        BlockState[] surfaceBlocks = new BlockState[surfaceYs.length];
        BlockState[] deepBlocks = new BlockState[surfaceYs.length];
        BlockState[] blocksAbove = new BlockState[surfaceYs.length];
        BlockState[] blocksAboveAbove = new BlockState[surfaceYs.length];
        BlockState[] previousBlocks = new BlockState[surfaceYs.length];
        BlockState[] olderBlocks = new BlockState[surfaceYs.length];
        boolean[] resolved = new boolean[surfaceYs.length];
        // Unfound heights stay at minimumY, which the final pass turns into UNKNOWN columns.
        Arrays.fill(surfaceYs, minimumY);
        Arrays.fill(oceanFloorYs, minimumY);
        // Vanilla's world-surface predicate counts any non-air block while the ocean-floor one
        // counts only motion-blocking blocks, so over water the ocean floor sits below the
        // surface.
        Predicate<BlockState> surfaceOpaque =
            Heightmap.Types.WORLD_SURFACE_WG.isOpaque();
        Predicate<BlockState> oceanFloorOpaque =
            Heightmap.Types.OCEAN_FLOOR_WG.isOpaque();
        long evaluations = 0L;
        chunk.initializeForFirstCellX();
        try {
            for (int cellX = 0; cellX < cellsPerSide; cellX++) {
                chunk.advanceCellX(cellX);
                for (int cellZ = 0; cellZ < cellsPerSide; cellZ++) {
                    // Each 4x4 cell column holds 16 block columns; remaining counts those not yet
                    // resolved.
                    int remaining = Math.multiplyExact(
                        cellWidth,
                        cellWidth);
                    // The label lets the early exit leave the whole Y descent of this cell column,
                    // not just the current cell.
                    cellLoop:
                    for (int cellY = cellCountY - 1; cellY >= 0; cellY--) {
                        chunk.selectCellYZ(cellY, cellZ);
                        for (int yInCell = cellHeight - 1;
                            yInCell >= 0;
                            yInCell--) {
                            // World Y of the current layer; e.g. a clamped minimum of -64 gives
                            // minCellY -8, so cellY 0 and yInCell 7 is y = -57.
                            int y = (minCellY + cellY) * cellHeight
                                + yInCell;
                            chunk.updateForY(
                                y,
                                (double) yInCell / cellHeight);
                            for (int localX = 0;
                                localX < cellWidth;
                                localX++) {
                                // Tile-local X; the interpolator receives the world X and the
                                // fraction inside the cell.
                                int x = cellX * cellWidth + localX;
                                chunk.updateForX(
                                    blockX + x,
                                    (double) localX / cellWidth);
                                for (int localZ = 0;
                                    localZ < cellWidth;
                                    localZ++) {
                                    int z = cellZ * cellWidth + localZ;
                                    chunk.updateForZ(
                                        blockZ + z,
                                        (double) localZ / cellWidth);
                                    // Every state read is counted, so early exits lower the
                                    // reported work.
                                    BlockState state = chunk.readState();
                                    evaluations = Math.addExact(
                                        evaluations,
                                        1L);
                                    if (state == null) {
                                        state = settings.defaultBlock();
                                    }
                                    int index = x * CHUNK_WIDTH + z;
                                    // The first opaque state from above sets surfaceY to y + 1 and
                                    // captures the two states read just above it as the blocks at
                                    // and above the surface, or AIR when the surface block is the
                                    // topmost sampled Y.
                                    if (!surfaceFound[index]
                                        && surfaceOpaque.test(state)) {
                                        surfaceFound[index] = true;
                                        surfaceYs[index] =
                                            Math.addExact(y, 1);
                                        surfaceBlocks[index] = state;
                                        blocksAbove[index] =
                                            previousBlocks[index] == null
                                                ? AIR
                                                : previousBlocks[index];
                                        blocksAboveAbove[index] =
                                            olderBlocks[index] == null
                                                ? AIR
                                                : olderBlocks[index];
                                    }
                                    if (!oceanFloorFound[index]
                                        && oceanFloorOpaque.test(state)) {
                                        oceanFloorFound[index] = true;
                                        oceanFloorYs[index] =
                                            Math.addExact(y, 1);
                                    }
                                    // Y only decreases after the surface is found, so this
                                    // captures the state one block below the surface block exactly
                                    // once.
                                    if (surfaceFound[index]
                                        && y == surfaceYs[index] - 2) {
                                        deepBlocks[index] = state;
                                    }
                                    // The history shifts after the checks so that the checks still
                                    // see states from higher Ys.
                                    olderBlocks[index] = previousBlocks[index];
                                    previousBlocks[index] = state;
                                    // A column is resolved once both heights are known and the
                                    // deep block is either read or below the range; e.g. surfaceY
                                    // = minimumY + 1 needs no deep block.
                                    boolean canResolve =
                                        surfaceFound[index]
                                            && (surfaceYs[index] - 2 < minimumY
                                                || deepBlocks[index] != null);
                                    if (!resolved[index]
                                        && surfaceFound[index]
                                        && oceanFloorFound[index]
                                        && canResolve) {
                                        resolved[index] = true;
                                        remaining--;
                                    }
                                }
                            }
                            // Stop descending once every column of this cell is resolved.
                            if (remaining == 0) {
                                // The check runs only after a whole layer of 16 columns, so every
                                // column in the cell is read down to at least the layer where the
                                // last one resolves.
                                break cellLoop;
                            }
                        }
                    }
                }
                // Slices are swapped after all four Z cells of this X cell, before the next X cell
                // is advanced.
                chunk.swapSlices();
            }
        } finally {
            chunk.stopInterpolation();
        }
        ColumnV1[] columns =
            new ColumnV1[CHUNK_WIDTH * CHUNK_WIDTH];
        for (int index = 0; index < columns.length; index++) {
            // A column with no opaque block, or whose surface reaches the top of the range,
            // becomes UNKNOWN and non-standable with zero depth, matching the single-column path.
            if (!surfaceFound[index]
                || surfaceYs[index] <= minimumY
                || surfaceYs[index] >= maximumYExclusive) {
                columns[index] = new ColumnV1(
                    Math.clamp(
                        surfaceYs[index],
                        minimumY,
                        maximumYExclusive - 1),
                    minimumY,
                    maximumYExclusive,
                    HydrologyV1.UNKNOWN,
                    false,
                    false,
                    0);
                continue;
            }
            // A deep block that was never read counts as AIR and so can never make the column
            // standable.
            columns[index] = deriveColumn(
                minimumY,
                maximumYExclusive,
                surfaceYs[index],
                oceanFloorYs[index],
                surfaceBlocks[index],
                deepBlocks[index] == null ? AIR : deepBlocks[index],
                blocksAbove[index],
                blocksAboveAbove[index]);
        }
        return new BatchResultV1(columns, evaluations);
    }

    /**
     * Returns the current batch and single-column work counters.
     */
    public WorkCountersV1 workCounters() {
        // Each counter is read separately, so under concurrent sampling the four values may come
        // from slightly different moments.
        return new WorkCountersV1(
            this.heightEquivalentColumnQueries.get(),
            this.heightEquivalentDensityStateEvaluations.get(),
            this.fullColumnQueries.get(),
            this.fullColumnDensityStateEvaluations.get());
    }

    static boolean supportsExactChunkBatch(NoiseSettings settings) {
        Objects.requireNonNull(settings, "noise settings");
        int cellWidth = 4;
        int cellHeight = 8;
        // Settings qualify when the noise height is a positive multiple of 8 and the noise minimum
        // Y is a multiple of 8; e.g. minimum -64 with height 384 qualifies, minimum -60 does not.
        return cellWidth > 0
            && CHUNK_WIDTH % cellWidth == 0
            && cellHeight > 0
            && settings.height() > 0
            && settings.height() % cellHeight == 0
            && Math.floorMod(settings.minY(), cellHeight) == 0;
    }

    private static ColumnV1 deriveColumn(
            int minimumY,
            int maximumYExclusive,
            int surfaceY,
            int oceanFloorY,
            BlockState blockBelowSurface,
            BlockState deepBlockBelow,
            BlockState blockAtSurface,
            BlockState blockAboveSurface) {
        // Hydrology is judged from the topmost opaque block at surfaceY - 1.
        HydrologyV1 hydrology = classify(
            blockBelowSurface,
            surfaceY,
            oceanFloorY);
        // The surface is clear when the block at surfaceY is air without fluid and the block above
        // it is also clear or lies above the range.
        boolean blockingSurfaceClear =
            clear(blockAtSurface)
                && (surfaceY + 1 >= maximumYExclusive
                    || clear(blockAboveSurface));
        // Standable needs two dry-solid blocks under the surface, both inside the range, plus a
        // clear surface; e.g. a water block at surfaceY - 1 fails because its fluid state is not
        // empty.
        boolean standable =
            drySolid(blockBelowSurface)
                && surfaceY - 2 >= minimumY
                && drySolid(deepBlockBelow)
                && blockingSurfaceClear;
        // The last value is surfaceY minus oceanFloorY, floored at 0; the sixth argument is always
        // false here.
        return new ColumnV1(
            surfaceY,
            minimumY,
            maximumYExclusive,
            hydrology,
            standable,
            false,
            Math.max(0, surfaceY - oceanFloorY));
    }

    /**
     * Picks the lava status below min(-54, sea level) and the settings' default fluid at sea level
     * elsewhere; e.g. with sea level 63, y = -60 gets lava and y = 10 gets the sea status.
     */
    private static Aquifer.FluidPicker createFluidPicker(NoiseGeneratorSettings settings) {
        Aquifer.FluidStatus lavaStatus = new Aquifer.FluidStatus(
            -54,
            Blocks.LAVA.defaultBlockState());
        Aquifer.FluidStatus seaStatus = new Aquifer.FluidStatus(
            settings.seaLevel(),
            settings.defaultFluid());
        Aquifer.FluidStatus disabledStatus = new Aquifer.FluidStatus(
            DimensionType.MIN_Y * 2,
            AIR);
        return (x, y, z) -> {
            // The debug flag is checked on every lookup, not when the picker is built, and yields
            // an AIR status at twice DimensionType.MIN_Y.
            if (SharedConstants.DEBUG_DISABLE_FLUID_GENERATION) {
                return disabledStatus;
            }
            return y < Math.min(-54, settings.seaLevel())
                ? lavaStatus
                : seaStatus;
        };
    }

    /**
     * Heights one above the topmost world-surface and ocean-floor opaque blocks, or minimumY when
     * none was found.
     */
    record DerivedHeightsV1(int surfaceY, int oceanFloorY) {
    }

    /**
     * Pairs a tile's 256 summaries with the number of density states read; rejects null columns
     * and a negative count.
     */
    private record BatchResultV1(
            ColumnV1[] columns,
            long densityStateEvaluations) {
        private BatchResultV1 {
            Objects.requireNonNull(columns, "batch terrain columns");
            if (densityStateEvaluations < 0L) {
                throw new IllegalArgumentException(
                    "negative batch density work");
            }
        }
    }

    /**
     * Scans from maximumYExclusive - 1 down to minimumY and stops as soon as both heights are
     * found; e.g. water filling 71 to 73 over stone at 70 gives surfaceY 74 and oceanFloorY 71.
     */
    static DerivedHeightsV1 deriveHeights(
            NoiseColumn column,
            int minimumY,
            int maximumYExclusive) {
        Objects.requireNonNull(column, "column");
        // An empty or inverted range is rejected, since the loop stops only on finding both
        // heights or reaching minimumY.
        if (minimumY >= maximumYExclusive) {
            throw new IllegalArgumentException("invalid build height");
        }
        Predicate<BlockState> surfaceOpaque =
            Heightmap.Types.WORLD_SURFACE_WG.isOpaque();
        Predicate<BlockState> oceanFloorOpaque =
            Heightmap.Types.OCEAN_FLOOR_WG.isOpaque();
        int surfaceY = minimumY;
        int oceanFloorY = minimumY;
        boolean surfaceFound = false;
        boolean oceanFloorFound = false;
        for (int y = maximumYExclusive - 1; ; y--) {
            BlockState state = column.getBlock(y);
            if (!surfaceFound && surfaceOpaque.test(state)) {
                surfaceY = Math.addExact(y, 1);
                surfaceFound = true;
            }
            if (!oceanFloorFound && oceanFloorOpaque.test(state)) {
                oceanFloorY = Math.addExact(y, 1);
                oceanFloorFound = true;
            }
            if ((surfaceFound && oceanFloorFound) || y == minimumY) {
                break;
            }
        }
        return new DerivedHeightsV1(surfaceY, oceanFloorY);
    }

    private static HydrologyV1 classify(
            BlockState state,
            int surfaceY,
            int oceanFloorY) {
        // Lava wins first; otherwise non-water is DRY and water is graded by surfaceY -
        // oceanFloorY, at least 1: up to 2 is shallow, 3 to 5 river, more ocean; e.g. 64 - 60 = 4
        // gives RIVER.
        if (state.getFluidState().is(Fluids.LAVA)) {
            return HydrologyV1.LAVA;
        }
        if (!state.getFluidState().is(Fluids.WATER)) {
            return HydrologyV1.DRY;
        }
        int depth = Math.max(1, surfaceY - oceanFloorY);
        if (depth <= 2) {
            return HydrologyV1.SHALLOW_WATER;
        }
        return depth <= 5 ? HydrologyV1.RIVER : HydrologyV1.OCEAN;
    }

    private static boolean drySolid(BlockState state) {
        // Must block motion per PortBlocks and carry no fluid, so waterlogged blocks fail.
        return PortBlocks.blocksMotion(state) && state.getFluidState().isEmpty();
    }

    private static boolean clear(BlockState state) {
        // Air whose fluid state is empty.
        return state.isAir() && state.getFluidState().isEmpty();
    }

    /**
     * Thin subclass that exposes PortNoiseColumns' interpolated state through readState.
     */
    private static final class ReadableNoiseChunk extends PortNoiseColumns {
        private ReadableNoiseChunk(
                int cellCount,
                RandomState randomState,
                int blockX,
                int blockZ,
                NoiseSettings settings,
                Object beardifier,
                NoiseGeneratorSettings generatorSettings,
                Aquifer.FluidPicker fluidPicker,
                Blender blender) {
            super(
                cellCount,
                randomState,
                blockX,
                blockZ,
                settings,
                beardifier,
                generatorSettings,
                fluidPicker,
                blender);
        }

        private BlockState readState() {
            return this.getInterpolatedState();
        }
    }

    /**
     * Bounded immutable vertical terrain frame.
     */
    public record SnapshotV1(
            NoiseGeneratorSettings generatorSettings,
            RandomState randomState,
            int minimumY,
            int maximumYExclusive) {
        /**
         * Rejects null settings or random state, an empty or inverted Y range, a range whose size
         * overflows int (subtractExact throws ArithmeticException), and a range that clamps the
         * noise settings to zero height.
         */
        public SnapshotV1 {
            Objects.requireNonNull(generatorSettings, "generatorSettings");
            Objects.requireNonNull(randomState, "randomState");
            if (minimumY >= maximumYExclusive) {
                throw new IllegalArgumentException(
                    "invalid terrain snapshot build height");
            }
            int buildHeight = Math.subtractExact(
                maximumYExclusive,
                minimumY);
            if (generatorSettings.noiseSettings()
                .clampToHeightAccessor(
                    LevelHeightAccessor.create(minimumY, buildHeight))
                .height() <= 0) {
                throw new IllegalArgumentException(
                    "terrain snapshot has no noise height");
            }
        }

        /**
         * Build height used with minimumY to create the sampler's height accessor; e.g. -64 to 320
         * gives 384.
         */
        int height() {
            return Math.subtractExact(this.maximumYExclusive, this.minimumY);
        }
    }

    /**
     * @param heightEquivalentColumnQueries exact logical columns covered by
     * successful batches
     * @param heightEquivalentDensityStateEvaluations exact density states
     * returned by those batches
     * @param fullColumnQueries separate Port-frame single-column calls
     * @param fullColumnDensityStateEvaluations density states for the
     * single-column calls
     */
    public record WorkCountersV1(
            long heightEquivalentColumnQueries,
            long heightEquivalentDensityStateEvaluations,
            long fullColumnQueries,
            long fullColumnDensityStateEvaluations) {
        /**
         * All four counters must be non-negative.
         */
        public WorkCountersV1 {
            if (heightEquivalentColumnQueries < 0L
                || heightEquivalentDensityStateEvaluations < 0L
                || fullColumnQueries < 0L
                || fullColumnDensityStateEvaluations < 0L) {
                throw new IllegalArgumentException(
                    "negative terrain work counter");
            }
        }
    }
}
