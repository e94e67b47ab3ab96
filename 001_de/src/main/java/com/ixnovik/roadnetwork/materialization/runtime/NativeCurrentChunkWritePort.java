/*
 * Wraps one loaded chunk so that road patches are written only inside that chunk's dimension,
 * column range and height range, and only when the veto does not object. Callers read through it,
 * test whether a cell still holds its expected state, write a patch, and can restore the expected
 * state afterwards. The rooted-dirt footpath set makes the expected-state test more lenient at
 * those positions only; writes themselves are never affected by it.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The only way road work writes blocks: bound to one supplied, loaded chunk of one dimension and
 * to its height range. The veto is asked before each write; a vetoed or out-of-bounds patch is
 * never written.
 */
final class NativeCurrentChunkWritePort {
    /**
     * Passed unchanged to every set call, both for writes and for restores.
     */
    private static final int FLAGS = 3;

    private final LevelChunk chunk;
    private final String dimension;
    private final int chunkX;
    private final int chunkZ;
    /**
     * Lower bound of the accepted height range, inclusive; maxY is exclusive.
     */
    private final int minY;
    private final int maxY;
    /**
     * Asked last in accepts; returning true rejects the patch.
     */
    private final Predicate<CurrentChunkWriteTransaction.Patch> veto;
    /**
     * Copied into an immutable set at construction; empty for the plain binding.
     */
    private final Set<BlockPos> rootyFootpath;

    private NativeCurrentChunkWritePort(LevelChunk chunk, String dimension, int chunkX, int chunkZ, int minY,
                                        int maxY, Predicate<CurrentChunkWriteTransaction.Patch> veto,
                                        Set<BlockPos> rootyFootpath) {
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.minY = minY;
        this.maxY = maxY;
        this.veto = Objects.requireNonNull(veto, "veto");
        this.rootyFootpath = Set.copyOf(rootyFootpath);
    }

    static NativeCurrentChunkWritePort bindSuppliedCurrentChunk(LevelChunk chunk, String dimension, int chunkX,
                                                              int chunkZ, int minY, int maxY,
                                                              Predicate<CurrentChunkWriteTransaction.Patch> veto) {
        return new NativeCurrentChunkWritePort(chunk, dimension, chunkX, chunkZ, minY, maxY, veto, Set.of());
    }

    /** Like bindSuppliedCurrentChunk; at the footpath positions a rooted soil cell counts as its expected state. */
    static NativeCurrentChunkWritePort bindSuppliedCurrentChunkWithRootyFootpath(
            LevelChunk chunk, String dimension, int chunkX, int chunkZ, int minY, int maxY,
            Predicate<CurrentChunkWriteTransaction.Patch> veto, Set<BlockPos> rootyFootpath) {
        return new NativeCurrentChunkWritePort(chunk, dimension, chunkX, chunkZ, minY, maxY, veto, rootyFootpath);
    }

    BlockState read(int x, int y, int z) {
        return chunk.getBlockState(new BlockPos(x, y, z));
    }

    /**
     * Shifting right by 4 is floor division by 16, so negative coordinates map correctly. For
     * example, x = -1 gives chunk -1 and x = 17 gives chunk 1. A patch at y == maxY is rejected.
     */
    boolean accepts(CurrentChunkWriteTransaction.Patch patch) {
        return dimension.equals(patch.dimension())
                && patch.x() >> 4 == chunkX
                && patch.z() >> 4 == chunkZ
                && patch.y() >= minY
                && patch.y() < maxY
                && !veto.test(patch);
    }

    /**
     * Because && binds tighter than ||, the state passes if it equals the expected one. It also
     * passes if the position is a bound footpath cell that now holds rooted dirt.
     */
    boolean expectedHolds(int x, int y, int z, BlockState expected) {
        BlockState current = read(x, y, z);
        return current.equals(expected)
                || rootyFootpath.contains(new BlockPos(x, y, z)) && current.is(Blocks.ROOTED_DIRT);
    }

    /**
     * Returns false without touching the chunk when the patch is not accepted. Otherwise it writes
     * and then reads back, and reports true only if the stored state equals the replacement.
     */
    boolean write(CurrentChunkWriteTransaction.Patch patch) {
        if (!accepts(patch)) {
            return false;
        }
        BlockPos pos = new BlockPos(patch.x(), patch.y(), patch.z());
        chunk.setBlockState(pos, (BlockState) patch.replacement(), FLAGS);
        return chunk.getBlockState(pos).equals(patch.replacement());
    }

    /** Puts the expected state back; used only to undo this port's own writes. */
    void restore(CurrentChunkWriteTransaction.Patch patch) {
        // Writes the expected state directly, without the dimension, bounds or veto checks that
        // write applies.
        chunk.setBlockState(new BlockPos(patch.x(), patch.y(), patch.z()), (BlockState) patch.expected(), FLAGS);
    }
}
