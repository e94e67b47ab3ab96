// Stand-in for the game's interface (see README: stubs/): what a holder belongs to (its registry).
package net.minecraft.core;

public interface HolderOwner<T> {
    default boolean canSerializeIn(HolderOwner<T> other) {
        return other == this;
    }
}
