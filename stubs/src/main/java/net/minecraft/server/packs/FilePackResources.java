// Stand-in for the game's class (see README: stubs/): a pack in a zip file.
package net.minecraft.server.packs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public class FilePackResources implements PackResources, PackMetadataResources {
    private final PackLocationInfo location;
    private final SharedZipFileAccess zipFileAccess;

    public FilePackResources(PackLocationInfo location, File file) {
        this.location = location;
        this.zipFileAccess = new SharedZipFileAccess(file);
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        ZipFile zip = zipFileAccess.getOrCreateZipFile();
        ZipEntry entry = zip.getEntry(type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath());
        return entry == null || entry.isDirectory() ? null : () -> zip.getInputStream(entry);
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        ZipFile zip = zipFileAccess.getOrCreateZipFile();
        String namespacePrefix = type.getDirectory() + "/" + namespace + "/";
        String prefix = namespacePrefix + path + "/";
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory() && entry.getName().startsWith(prefix)) {
                Identifier id = Identifier.tryBuild(namespace, entry.getName().substring(namespacePrefix.length()));
                if (id != null) {
                    output.accept(id, () -> zip.getInputStream(entry));
                }
            }
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        Enumeration<? extends ZipEntry> entries = zipFileAccess.getOrCreateZipFile().entries();
        String prefix = type.getDirectory() + "/";
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            if (name.startsWith(prefix)) {
                String[] parts = name.substring(prefix.length()).split("/");
                if (parts.length > 1 && Identifier.isValidNamespace(parts[0])) {
                    namespaces.add(parts[0]);
                }
            }
        }
        return namespaces;
    }

    @Override
    public void close() {
        zipFileAccess.close();
    }

    /** The zip file, opened on first use. */
    public static class SharedZipFileAccess implements AutoCloseable {
        private final File file;
        private ZipFile zipFile;

        public SharedZipFileAccess(File file) {
            this.file = file;
        }

        public synchronized ZipFile getOrCreateZipFile() {
            if (zipFile == null) {
                try {
                    zipFile = new ZipFile(file);
                } catch (IOException e) {
                    // A zip that cannot be opened throws here; the game's access logs the failure,
                    // remembers it and returns null, so the pack then simply has no files.
                    throw new UncheckedIOException(e);
                }
            }
            return zipFile;
        }

        @Override
        public synchronized void close() {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                    // closing only
                }
                zipFile = null;
            }
        }
    }
}
