// Stand-in for the game's class (see README: stubs/): NBT input over its size or depth quota.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) {
        super(message);
    }
}
