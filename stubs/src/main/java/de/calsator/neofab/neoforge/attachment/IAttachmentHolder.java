// Stand-in for the mod loader (see README: stubs/): something data can be attached to. Every method
// has a default backed by AttachmentData, so a game class may simply declare "implements IAttachmentHolder";
// Zusatz reaches the same data for game objects that do not.
package de.calsator.neofab.neoforge.attachment;

public interface IAttachmentHolder {
    default boolean hasData(AttachmentType<?> type) {
        return AttachmentData.has(this, type);
    }

    default <T> T getData(AttachmentType<T> type) {
        return AttachmentData.get(this, type);
    }

    default <T> T getExistingDataOrNull(AttachmentType<T> type) {
        return AttachmentData.getExisting(this, type);
    }

    default <T> T setData(AttachmentType<T> type, T value) {
        return AttachmentData.set(this, type, value);
    }

    default <T> T removeData(AttachmentType<T> type) {
        return AttachmentData.remove(this, type);
    }
}
