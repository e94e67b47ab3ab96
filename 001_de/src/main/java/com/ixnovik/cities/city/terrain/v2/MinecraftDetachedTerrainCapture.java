/*
 * An asynchronous capture contract whose future completes with the captured facts and states of
 * every column the closure names.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerLevel;

/** Generates the terrain a read closure names apart from the level and captures it exactly. */
public interface MinecraftDetachedTerrainCapture {
    CompletableFuture<CapturedExactTerrainSource> capture(
            ServerLevel level,
            ExactTerrainReadClosure closure,
            ExactTerrainCellClassifier classifier);
}
