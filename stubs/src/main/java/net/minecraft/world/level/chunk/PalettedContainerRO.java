// Stand-in for the game's interface (see README: stubs/): read access to a cube of values (blocks or biomes).
package net.minecraft.world.level.chunk;

import java.util.function.Consumer;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);

    void getAll(Consumer<T> consumer);

    PalettedContainer<T> copy();
}
