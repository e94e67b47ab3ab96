// Stand-in for the mod loader (see README: stubs/): sends one attachment type to clients.
package de.calsator.neofab.neoforge.attachment;

import net.minecraft.network.RegistryFriendlyByteBuf;

public interface AttachmentSyncHandler<T> {
    void write(RegistryFriendlyByteBuf buffer, T value, boolean initialSync);

    T read(IAttachmentHolder holder, RegistryFriendlyByteBuf buffer, T previous);
}
