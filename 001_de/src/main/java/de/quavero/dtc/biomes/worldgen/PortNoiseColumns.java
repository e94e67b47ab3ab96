/*
 * Fills a whole block volume with the final density from a vanilla NoiseChunk once, when the
 * object is built. Each block query then reads from that buffer and passes the value to the
 * chunk's aquifer to pick the block state. The cell, slice and interpolation methods do no
 * sampling; most only check that the object is still open. updateForX, updateForY and updateForZ
 * store the coordinate that getInterpolatedState reads next. Instances hold native-backed
 * resources and must be closed, which releases the density buffer and then the chunk.
 */
package de.quavero.dtc.biomes.worldgen;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.DensityVolume;
import net.minecraft.world.level.levelgen.densityfunction.ScopedDensityBuffer;

public class PortNoiseColumns implements AutoCloseable {
    public static final int SCAN_WIDTH = 4;
    public static final int SCAN_HEIGHT = 8;

    private final NoiseChunk chunk;
    private final ScopedDensityBuffer density;
    private final DensityVolume volume;
    private int x;
    private int y;
    private int z;
    private boolean closed;

    public PortNoiseColumns(int sampleWidth, RandomState random, int sampleStartX, int sampleStartZ, NoiseSettings settings,
            Object ignored, NoiseGeneratorSettings noiseSettings, Aquifer.FluidPicker picker, Blender blender) {
        // Both horizontal sides are sampleWidth times SCAN_WIDTH, so sampleWidth 4 gives 16
        // blocks, and the height is the full noise height; multiplyExact throws if the product
        // overflows.
        this.volume = new DensityVolume(
                Math.multiplyExact(sampleWidth, SCAN_WIDTH),
                settings.height(),
                Math.multiplyExact(sampleWidth, SCAN_WIDTH),
                sampleStartX,
                settings.minY(),
                sampleStartZ
        );
        this.chunk = new NoiseChunk(random, null, noiseSettings, picker, blender, volume);
        // If sampling throws, the chunk is closed here, because a failed constructor leaves no
        // object for the caller to close.
        try {
            this.density = chunk.cachingSamplers().get(noiseSettings.noiseRouter().finalDensity()).sampleVolume(volume);
        } catch (Throwable throwable) {
            chunk.close();
            throw throwable;
        }
    }

    public void initializeForFirstCellX() {
        ensureOpen();
    }

    public void advanceCellX(int ignored) {
        ensureOpen();
    }

    public void selectCellYZ(int ignoredYIndex, int ignoredZIndex) {
        ensureOpen();
    }

    /**
     * These setters skip the open check; a query after closing still fails in
     * getInterpolatedState.
     */
    public void updateForX(int blockX, double ignoredDeltaX) {
        this.x = blockX;
    }

    public void updateForY(int blockY, double ignoredDeltaY) {
        this.y = blockY;
    }

    public void updateForZ(int blockZ, double ignoredDeltaZ) {
        this.z = blockZ;
    }

    public void swapSlices() {
        ensureOpen();
    }

    public BlockState getInterpolatedState() {
        ensureOpen();
        int writeIndex = volume.indexOfBlock(x, y, z);
        // A negative index means the stored coordinate lies outside the sampled volume.
        if (writeIndex < 0) {
            throw new IllegalArgumentException("Column query outside pinned native density volume: " + x + "," + y + "," + z);
        }
        return chunk.aquifer().computeSubstance(x, y, z, density.get(writeIndex));
    }

    /**
     * Ends the object's life: any later query throws.
     */
    public void stopInterpolation() {
        close();
    }

    @Override
    public void close() {
        // Closing more than once does nothing, and the finally block releases the chunk even if
        // releasing the density buffer throws.
        if (!closed) {
            closed = true;
            try {
                density.close();
            } finally {
                chunk.close();
            }
        }
    }

    private void ensureOpen() {
        if (closed) {
            throw new IllegalStateException("Native density volume already released");
        }
    }
}
