// Stand-in for the game's interface (see README: stubs/): writes a value to a wire buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
