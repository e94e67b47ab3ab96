// Stand-in for the game's interface (see README: stubs/): int values a menu keeps in step.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);

    void set(int index, int value);
}
