// Stand-in for the game's class (see README: stubs/): the biome at a block position, read from quart biomes
// (the game's fuzzy zoom is replaced by the plain quart containing the block).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;

public class BiomeManager {
    private final BiomeResolver noiseBiomeSource;
    private final long biomeZoomSeed;

    public BiomeManager(BiomeResolver noiseBiomeSource, long biomeZoomSeed) {
        this.noiseBiomeSource = noiseBiomeSource;
        this.biomeZoomSeed = biomeZoomSeed;
    }

    public static long obfuscateSeed(long seed) {
        // Unlike the game, which hashes the seed with SHA-256 and keeps the first eight bytes,
        // this is a single multiply-add.
        return seed * 0x5DEECE66DL + 11L;
    }

    public BiomeManager withDifferentSource(BiomeResolver source) {
        return new BiomeManager(source, biomeZoomSeed);
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return noiseBiomeSource.getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()),
                QuartPos.fromBlock(pos.getZ()));
    }
}
