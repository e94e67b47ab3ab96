package de.quavero.settlements.runtime.worldgen.decor;

import de.quavero.settlements.runtime.worldgen.landscape.PhaseThreeNoise;

/** Deterministic per-chunk activation decisions. */
public final class PhaseFourDensityPolicy {
  /**
   * Separate salts keep the three decisions from sharing one roll for the same chunk.
   */
  private static final long WILDERNESS_SCENERY_SALT = 6289642210686485327L;
  private static final long ROADSIDE_SCENERY_SALT = 5931030995981124677L;
  private static final long FREE_LOOT_SALT = 5784932353302418003L;

  private PhaseFourDensityPolicy() {
  }

  /** Approximately forty percent of candidate wilderness source chunks. */
  public static boolean wildernessSceneryChunkEnabled(long levelSeed, int chunkX, int chunkZ) {
    // Passes when the roll bounded to 100 is below 40.
    return PhaseThreeNoise.bounded(levelSeed, WILDERNESS_SCENERY_SALT, chunkX, chunkZ, 100) < 40;
  }

  /** Approximately eighty-five percent of candidate roadside source chunks. */
  public static boolean roadsideSceneryChunkEnabled(long levelSeed, int chunkX, int chunkZ) {
    // Passes when the roll bounded to 100 is below 85.
    return PhaseThreeNoise.bounded(levelSeed, ROADSIDE_SCENERY_SALT, chunkX, chunkZ, 100) < 85;
  }

  /** Approximately ten percent of chunks. */
  public static boolean freeLootChunkEnabled(long levelSeed, int chunkX, int chunkZ) {
    return PhaseThreeNoise.bounded(levelSeed, FREE_LOOT_SALT, chunkX, chunkZ, 100) < 10;
  }
}
