/*
 * Guards read access to one chunk with a scope flag. Reads go through the supplied reader only
 * while the scope is open, and only for positions inside the chunk. Use-time validity needs both
 * the open flag and a fresh true from the supplied revalidation check. close clears the flag for
 * good, since nothing sets it back.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Evidence about one loaded chunk, valid only while its scope is open. The source is authenticated
 * when the evidence is made; {@code useTimeRevalidated} asks the issuer again at every use, so
 * evidence whose chunk or session went away stops counting. While active it reads the chunk's
 * blocks as they are now.
 */
public final class ScopedVerifiedNativeChunkEvidence {
    private final String dimension;
    private final ChunkKey chunk;
    private final boolean nativeSourceAuthenticated;
    private final BooleanSupplier revalidation;
    private final Function<BlockPos, BlockState> reader;
    /**
     * Volatile, so a close on one thread is seen by reads and checks on another.
     */
    private volatile boolean active = true;

    public ScopedVerifiedNativeChunkEvidence(
            String dimension,
            ChunkKey chunk,
            boolean nativeSourceAuthenticated,
            BooleanSupplier revalidation,
            Function<BlockPos, BlockState> reader) {
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        this.nativeSourceAuthenticated = nativeSourceAuthenticated;
        this.revalidation = Objects.requireNonNull(revalidation, "revalidation");
        this.reader = Objects.requireNonNull(reader, "reader");
    }

    public String dimension() {
        return dimension;
    }

    public ChunkKey chunk() {
        return chunk;
    }

    public boolean active() {
        return active;
    }

    public boolean nativeSourceAuthenticated() {
        return nativeSourceAuthenticated;
    }

    public boolean useTimeRevalidated() {
        // Once the scope is closed, the revalidation check is not even called.
        return active && revalidation.getAsBoolean();
    }

    /** The block at a position of this chunk; refused once the scope is closed. */
    public BlockState state(BlockPos pos) {
        // Only x and z are tested against the chunk; the height goes to the reader unchecked.
        if (!active || !chunk.containsBlock(pos.getX(), pos.getZ())) {
            throw new IllegalStateException("NATIVE_EVIDENCE_READ_OUT_OF_SCOPE");
        }
        return reader.apply(pos);
    }

    /** Closes the scope; the evidence never counts again. */
    public void close() {
        // Repeated calls change nothing further.
        active = false;
    }
}
