/*
 * Copies the columns into an unmodifiable list and lets callers pull out the columns of one chunk,
 * keeping plan order.
 */
package com.ixnovik.roadnetwork.gateway.v4;

import com.ixnovik.roadnetwork.chunk.ChunkKey;

import java.util.List;

/**
 * The first road connection of a V4 world as a set of road columns. Each column is one block of
 * road: its surface height, the natural ground below or above it, and its lateral offset from the
 * centre line (0 on the centre line).
 */
public record V4FirstConnectionPlan(String planRootSha256, List<RoadColumn> columns) {
    public V4FirstConnectionPlan {
        columns = List.copyOf(columns);
    }

    public List<RoadColumn> columnsIn(ChunkKey chunk) {
        // Scans every column on each call, so the cost grows with the plan size. A chunk with no
        // columns gets an empty, unmodifiable list.
        return columns.stream().filter(column -> chunk.containsBlock(column.blockX(), column.blockZ())).toList();
    }

    public record RoadColumn(int blockX, int blockZ, int roadY, int naturalGroundY, int lateralOffset, int station) {
        public ChunkKey chunk() {
            return ChunkKey.ofBlock(blockX, blockZ);
        }
    }
}
