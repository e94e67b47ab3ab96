// Stand-in for the game's class (see README: stubs/): a named potion kind.
package net.minecraft.world.item.alchemy;

/**
 * Holds only a name; the game's potion also holds its mob effects.
 */
public class Potion {
    private final String name;

    public Potion(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
