// Stand-in for the game's class (see README: stubs/): the built-in pack, at fixed folders per pack type.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public class FixedPathPackResources implements PackResources, PackMetadataResources {
    private final PackLocationInfo location;
    private final Map<PackType, List<Path>> pathsForType;

    public FixedPathPackResources(PackLocationInfo location, Map<PackType, List<Path>> pathsForType) {
        this.location = location;
        this.pathsForType = pathsForType;
    }

    private List<PathPackResources> packs(PackType type) {
        // each listed folder holds the type's tree below its parent
        return pathsForType.getOrDefault(type, List.of()).stream()
                .map(path -> new PathPackResources(location, path.getParent() == null ? path : path.getParent()))
                .toList();
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        for (PathPackResources pack : packs(type)) {
            IoSupplier<InputStream> resource = pack.getResource(type, id);
            if (resource != null) {
                return resource;
            }
        }
        return null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        for (PathPackResources pack : packs(type)) {
            pack.listResources(type, namespace, path, output);
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new LinkedHashSet<>();
        packs(type).forEach(pack -> namespaces.addAll(pack.getNamespaces(type)));
        return namespaces;
    }

    @Override
    public void close() {
    }
}
