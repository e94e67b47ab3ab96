// Stand-in for the mod loader (see README: stubs/): one file in a mod file.
package de.calsator.neofab.fml.jarcontents;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

public final class JarResource {
    private final Path path;

    JarResource(Path path) {
        this.path = path;
    }

    public InputStream open() throws IOException {
        return Files.newInputStream(path);
    }

    public JarResourceAttributes attributes() throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
        return new JarResourceAttributes(attributes.lastModifiedTime(), attributes.size());
    }

    /** A copy that stays valid after the visit that handed out this resource. */
    public JarResource retain() {
        // Returns the same object, not a copy; each visit here makes new ones.
        return this;
    }
}
