// Stand-in for the game's interface (see README: stubs/): reads a value from a wire buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
