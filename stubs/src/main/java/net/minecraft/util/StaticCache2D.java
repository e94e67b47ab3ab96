// Stand-in for the game's class (see README: stubs/): a square grid of values around a centre, built once.
package net.minecraft.util;

public final class StaticCache2D<T> {
    private final int minX;
    private final int minZ;
    private final int sizeX;
    private final int sizeZ;
    private final Object[] cache;

    private StaticCache2D(int minX, int minZ, int sizeX, int sizeZ, Initializer<T> initializer) {
        this.minX = minX;
        this.minZ = minZ;
        this.sizeX = sizeX;
        this.sizeZ = sizeZ;
        this.cache = new Object[sizeX * sizeZ];
        for (int x = minX; x < minX + sizeX; x++) {
            for (int z = minZ; z < minZ + sizeZ; z++) {
                cache[index(x, z)] = initializer.get(x, z);
            }
        }
    }

    public static <T> StaticCache2D<T> create(int centerX, int centerZ, int range, Initializer<T> initializer) {
        return new StaticCache2D<>(centerX - range, centerZ - range, 2 * range + 1, 2 * range + 1, initializer);
    }

    public boolean contains(int x, int z) {
        int dx = x - minX;
        int dz = z - minZ;
        return dx >= 0 && dx < sizeX && dz >= 0 && dz < sizeZ;
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int z) {
        if (!contains(x, z)) {
            throw new IllegalArgumentException("Requested out of range value (" + x + "," + z + ") from " + this);
        }
        return (T) cache[index(x, z)];
    }

    @SuppressWarnings("unchecked")
    public void forEach(java.util.function.Consumer<T> action) {
        for (Object value : cache) {
            action.accept((T) value);
        }
    }

    private int index(int x, int z) {
        return (x - minX) * sizeZ + (z - minZ);
    }

    @FunctionalInterface
    public interface Initializer<T> {
        T get(int x, int z);
    }

    @Override
    public String toString() {
        return "StaticCache2D[" + minX + ", " + minZ + ", " + (minX + sizeX) + ", " + (minZ + sizeZ) + "]";
    }
}
