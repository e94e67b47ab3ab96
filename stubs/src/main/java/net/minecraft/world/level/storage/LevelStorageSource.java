// Stand-in for the game's class (see README: stubs/): the saves folder; callers only name its world directory and access types.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public class LevelStorageSource {
    public record LevelDirectory(Path path) {
    }

    public static class LevelStorageAccess implements AutoCloseable {
        /**
         * Releases nothing, unlike the game, which gives up the world folder's lock on close.
         */
        @Override
        public void close() {
        }
    }
}
