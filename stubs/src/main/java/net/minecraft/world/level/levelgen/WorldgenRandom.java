// Stand-in for the game's class (see README: stubs/): a random source reseeded per chunk or placement cell.
package net.minecraft.world.level.levelgen;

import java.util.Objects;
import java.util.SplittableRandom;

import net.minecraft.util.RandomSource;

public class WorldgenRandom implements RandomSource {
    private final RandomSource randomSource;

    public WorldgenRandom(RandomSource randomSource) {
        this.randomSource = randomSource;
    }

    /** Seeds from the level seed and a chunk: the same inputs give the same sequence. */
    public void setLargeFeatureSeed(long levelSeed, int chunkX, int chunkZ) {
        setLargeFeatureWithSalt(levelSeed, chunkX, chunkZ, 0);
    }

    /** Seeds from the level seed, a chunk or cell and a salt, mixed so that neighbours get unrelated sequences. */
    public void setLargeFeatureWithSalt(long levelSeed, int x, int z, int salt) {
        // Mixed through Objects.hash and SplittableRandom here, so the same inputs give other
        // sequences than the game's seeding does.
        setSeed(new SplittableRandom(Objects.hash(levelSeed, x, z, salt)).nextLong());
    }

    @Override
    public RandomSource fork() {
        return randomSource.fork();
    }

    @Override
    public void setSeed(long seed) {
        randomSource.setSeed(seed);
    }

    @Override
    public int nextInt() {
        return randomSource.nextInt();
    }

    @Override
    public int nextInt(int bound) {
        return randomSource.nextInt(bound);
    }

    @Override
    public long nextLong() {
        return randomSource.nextLong();
    }

    @Override
    public boolean nextBoolean() {
        return randomSource.nextBoolean();
    }

    @Override
    public float nextFloat() {
        return randomSource.nextFloat();
    }

    @Override
    public double nextDouble() {
        return randomSource.nextDouble();
    }

    @Override
    public double nextGaussian() {
        return randomSource.nextGaussian();
    }
}
