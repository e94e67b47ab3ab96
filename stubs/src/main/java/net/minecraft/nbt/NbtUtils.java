// Stand-in for the game's class (see README: stubs/): NBT helpers (structure text form).
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class NbtUtils {
    private NbtUtils() {
    }

    /** The structure's text form (keys sorted, so equal tags give equal text). */
    public static String structureToSnbt(CompoundTag tag) {
        return tag.toString();
    }

    public static CompoundTag snbtToStructure(String text) throws CommandSyntaxException {
        return TagParser.parseCompoundFully(text);
    }
}
