// Stand-in for the game's interface (see README: stubs/): a registry answering unknown ids with its default entry.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface DefaultedRegistry<T> extends Registry<T> {
    Identifier getDefaultKey();
}
