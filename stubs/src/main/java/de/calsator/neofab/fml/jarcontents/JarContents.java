// Stand-in for the mod loader (see README: stubs/): the files of a mod file, over its content roots
// (class folders, or jars opened as file systems).
package de.calsator.neofab.fml.jarcontents;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class JarContents {
    private final List<Path> contentRoots;

    private JarContents(List<Path> contentRoots) {
        this.contentRoots = List.copyOf(contentRoots);
    }

    public static JarContents ofPaths(List<Path> roots) {
        return new JarContents(roots);
    }

    public List<Path> getContentRoots() {
        return contentRoots;
    }

    /** The file at the '/'-separated relative path in the first root that has it, else null. */
    public JarResource get(String relativePath) {
        for (Path root : contentRoots) {
            Path file = base(root).resolve(relativePath);
            if (Files.isRegularFile(file)) return new JarResource(file);
        }
        return null;
    }

    @FunctionalInterface
    public interface ContentVisitor {
        void visit(String relativePath, JarResource resource);
    }

    /** Visits every file below the relative prefix, in path order, with its full relative path. */
    public void visitContent(String prefix, ContentVisitor visitor) {
        for (Path root : contentRoots) {
            Path base = base(root);
            Path start = base.resolve(prefix);
            if (!Files.isDirectory(start)) continue;
            try (Stream<Path> files = Files.walk(start)) {
                files.filter(Files::isRegularFile).sorted().forEach(file ->
                        visitor.visit(base.relativize(file).toString().replace('\\', '/'), new JarResource(file)));
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }
    }

    private static Path base(Path root) {
        if (Files.isDirectory(root)) return root;
        try {
            URI uri = URI.create("jar:" + root.toUri());
            FileSystem system;
            try {
                system = FileSystems.getFileSystem(uri);
            } catch (java.nio.file.FileSystemNotFoundException absent) {
                system = FileSystems.newFileSystem(uri, Map.of());
            }
            return system.getPath("/");
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
