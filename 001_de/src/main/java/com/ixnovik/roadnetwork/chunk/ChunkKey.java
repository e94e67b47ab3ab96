/*
 * Maps block coordinates to chunk coordinates with a shift by four, which rounds down: block -1
 * lands in chunk -1 and block 15 in chunk 0. toString gives x,z.
 */
package com.ixnovik.roadnetwork.chunk;

/**
 * Chunk coordinates as a value: equal keys name the same chunk column in one dimension.
 */
public record ChunkKey(int x, int z) {
    public static ChunkKey ofBlock(int blockX, int blockZ) {
        return new ChunkKey(blockX >> 4, blockZ >> 4);
    }

    public boolean containsBlock(int blockX, int blockZ) {
        return blockX >> 4 == x && blockZ >> 4 == z;
    }

    @Override
    public String toString() {
        return x + "," + z;
    }
}
