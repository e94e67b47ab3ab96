// Stand-in for the game's class (see README: stubs/): the saved data of one world, kept in memory by type
// for the life of the server (nothing is written to disk).
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class SavedDataStorage {
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    /** The stored value, or a new one from the type's factory that is stored and marked dirty. */
    public synchronized <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T existing = get(type);
        if (existing != null) return existing;
        // Unlike the game, no saved file is read before the factory makes a new value.
        T created = type.constructor().get();
        set(type, created);
        return created;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T get(SavedDataType<T> type) {
        return (T) cache.get(type);
    }

    public synchronized <T extends SavedData> void set(SavedDataType<T> type, T value) {
        cache.put(type, value);
        value.setDirty();
    }

    /** Clears the dirty marks, as saving would. */
    public synchronized void saveAndJoin() {
        cache.values().forEach(data -> data.setDirty(false));
    }
}
