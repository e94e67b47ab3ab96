/*
 * Guards exact capture by admitting only the exact generator and structure manager classes, and
 * returns the argument typed for its caller.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.Objects;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

/**
 * What the exact capture can reproduce: only the game's own noise generator and structure
 * manager, not subclasses that may generate differently.
 */
public final class MinecraftTerrainCaptureCapability {
    private MinecraftTerrainCaptureCapability() {
    }

    public static NoiseBasedChunkGenerator requireGenerator(ChunkGenerator generator) {
        Objects.requireNonNull(generator, "chunk generator");
        // Uses an exact class comparison rather than instanceof, so any subclass of
        // NoiseBasedChunkGenerator is refused.
        if (generator.getClass() != NoiseBasedChunkGenerator.class) {
            throw new IllegalArgumentException(
                    "Exact terrain capture requires the native noise generator, not " + generator.getClass().getName());
        }
        // The cast cannot fail here, because the class check above proved the type.
        return (NoiseBasedChunkGenerator) generator;
    }

    public static StructureManager requireStructureManager(StructureManager structureManager) {
        Objects.requireNonNull(structureManager, "structure manager");
        // Likewise compares exact classes, so a subclass of StructureManager is rejected.
        if (structureManager.getClass() != StructureManager.class) {
            throw new IllegalArgumentException("Exact terrain capture requires the native structure manager");
        }
        return structureManager;
    }
}
