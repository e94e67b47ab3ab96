// Stand-in for the game's interface (see README: stubs/): a value writing itself to a wire buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
