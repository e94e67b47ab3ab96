// Stand-in for the mod loader (see README: stubs/): what the loader adds to game objects: data
// attachments on any holder (chunks, entities, levels), and a few world-settings accessors.
package de.calsator.neofab.zusatz;

import com.mojang.serialization.Lifecycle;

import de.calsator.neofab.neoforge.attachment.AttachmentData;
import de.calsator.neofab.neoforge.attachment.AttachmentType;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraft.world.level.storage.PrimaryLevelData;

public final class Zusatz {
    private Zusatz() {
    }

    public static boolean hasData(Object holder, AttachmentType<?> type) {
        return AttachmentData.has(holder, type);
    }

    /** The attached value, attaching the type's default first when there is none. */
    public static <T> T getData(Object holder, AttachmentType<T> type) {
        return AttachmentData.get(holder, type);
    }

    public static <T> T getExistingDataOrNull(Object holder, AttachmentType<T> type) {
        return AttachmentData.getExisting(holder, type);
    }

    /** Attaches the value; returns the one it replaces, or null. */
    public static <T> T setData(Object holder, AttachmentType<T> type, T value) {
        return AttachmentData.set(holder, type, value);
    }

    public static <T> T removeData(Object holder, AttachmentType<T> type) {
        return AttachmentData.remove(holder, type);
    }

    /** The lifecycle of a world's settings: this game version keeps none, so they count as stable. */
    public static Lifecycle getLifecycle(LevelSettings settings) {
        return Lifecycle.stable();
    }

    /** Whether the player already confirmed the experimental-settings warning for this world. */
    public static boolean hasConfirmedExperimentalWarning(PrimaryLevelData data) {
        return data.hasConfirmedExperimentalWarning();
    }

    /** Where the player list saves player data. */
    public static PlayerDataStorage getPlayerIo(PlayerList players) {
        return players.getPlayerIo();
    }
}
