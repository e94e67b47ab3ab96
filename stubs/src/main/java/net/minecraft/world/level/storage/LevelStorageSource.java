// Stand-in for the game's class (see README: stubs/): the saves folder and access to one world folder in it.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public Path getBaseDir() {
        return baseDir;
    }

    public LevelStorageAccess createAccess(String levelId) {
        return new LevelStorageAccess(new LevelDirectory(baseDir.resolve(levelId)));
    }

    public record LevelDirectory(Path path) {
        public String directoryName() {
            return path.getFileName().toString();
        }

        public Path resourcePath(LevelResource resource) {
            return path.resolve(resource.getId());
        }
    }

    public static class LevelStorageAccess implements AutoCloseable {
        private final LevelDirectory levelDirectory;

        public LevelStorageAccess(LevelDirectory levelDirectory) {
            this.levelDirectory = levelDirectory;
        }

        public String getLevelId() {
            return levelDirectory.directoryName();
        }

        public Path getLevelPath(LevelResource resource) {
            return levelDirectory.resourcePath(resource);
        }

        @Override
        public void close() {
        }
    }
}
