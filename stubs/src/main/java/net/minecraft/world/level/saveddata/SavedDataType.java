// Stand-in for the game's record (see README: stubs/): the id, default factory and codec of one kind of saved data.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/** The last component is the game's data-fixer type; no data fixing happens here, so it is kept only as given. */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec,
        Object dataFixType) {
    /**
     * Identity equality replaces the record's component comparison, so two types built from equal
     * parts are different keys.
     */
    @Override
    public boolean equals(Object other) {
        return this == other;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
