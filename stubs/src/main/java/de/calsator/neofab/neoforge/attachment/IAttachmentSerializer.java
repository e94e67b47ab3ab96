// Stand-in for the mod loader (see README: stubs/): saves and loads one attachment type.
package de.calsator.neofab.neoforge.attachment;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public interface IAttachmentSerializer<T> {
    T read(IAttachmentHolder holder, ValueInput input);

    /** Writes the value; false when there is nothing to save. */
    boolean write(T value, ValueOutput output);
}
