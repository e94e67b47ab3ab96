// Stand-in for the game's interface (see README: stubs/): the files of one pack (assets/ and data/ trees).
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    /** The file with this id under the pack type's folder, or null. */
    IoSupplier<InputStream> getResource(PackType type, Identifier id);

    /** Every file under "type/namespace/path/". */
    void listResources(PackType type, String namespace, String path, ResourceOutput output);

    Set<String> getNamespaces(PackType type);

    PackLocationInfo location();

    default String packId() {
        return location().id();
    }

    @Override
    void close();

    @FunctionalInterface
    interface ResourceOutput {
        void accept(Identifier id, IoSupplier<InputStream> resource);
    }
}
