// Stand-in for the game's class (see README: stubs/): a cube of size^3 values, stored as a plain array.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Consumer;

public final class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final int size;
    private final Object[] values;

    public PalettedContainer(int size, T initial) {
        this.size = size;
        this.values = new Object[size * size * size];
        Arrays.fill(values, initial);
    }

    private PalettedContainer(int size, Object[] values) {
        this.size = size;
        this.values = values;
    }

    private int index(int x, int y, int z) {
        return (y * size + z) * size + x;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return (T) values[index(x, y, z)];
    }

    public void set(int x, int y, int z, T value) {
        values[index(x, y, z)] = value;
    }

    @SuppressWarnings("unchecked")
    public T getAndSet(int x, int y, int z, T value) {
        int index = index(x, y, z);
        T old = (T) values[index];
        values[index] = value;
        return old;
    }

    /**
     * Empty here; the game's container takes a threading lock that throws when another thread
     * already holds it.
     */
    public void acquire() {
    }

    public void release() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void getAll(Consumer<T> consumer) {
        for (Object value : values) consumer.accept((T) value);
    }

    @Override
    public PalettedContainer<T> copy() {
        return new PalettedContainer<>(size, values.clone());
    }
}
