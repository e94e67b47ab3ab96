// Stand-in for the game's class (see README: stubs/): a resource manager over a list of packs (later packs win).
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements ResourceManager, AutoCloseable {
    private static final String METADATA_SUFFIX = ".mcmeta";
    private final PackType type;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    private Resource resource(PackResources pack, Identifier id, IoSupplier<InputStream> stream) {
        Identifier metaId = id.withSuffix(METADATA_SUFFIX);
        return new Resource(pack, stream, () -> {
            IoSupplier<InputStream> meta = pack.getResource(type, metaId);
            if (meta == null) {
                return ResourceMetadata.EMPTY;
            }
            try (InputStream input = meta.get()) {
                return ResourceMetadata.fromJsonStream(input);
            }
        });
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        // This stub asks every pack, whatever namespaces it lists, and ignores packs' filter
        // sections; the game only asks packs that list the id's namespace and lets filter sections
        // hide resources of lower packs.
        for (PackResources pack : packs.reversed()) {
            IoSupplier<InputStream> stream = pack.getResource(type, id);
            if (stream != null) {
                return Optional.of(resource(pack, id, stream));
            }
        }
        return Optional.empty();
    }

    @Override
    public Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> found = new TreeMap<>(java.util.Comparator.comparing(Identifier::toString));
        for (PackResources pack : packs) {
            for (String namespace : pack.getNamespaces(type)) {
                pack.listResources(type, namespace, path, (id, stream) -> {
                    if (!id.getPath().endsWith(METADATA_SUFFIX) && filter.test(id)) {
                        found.put(id, resource(pack, id, stream));
                    }
                });
            }
        }
        return found;
    }

    @Override
    public Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter) {
        Map<Identifier, List<Resource>> found = new TreeMap<>(java.util.Comparator.comparing(Identifier::toString));
        for (PackResources pack : packs) {
            for (String namespace : pack.getNamespaces(type)) {
                pack.listResources(type, namespace, path, (id, stream) -> {
                    if (!id.getPath().endsWith(METADATA_SUFFIX) && filter.test(id)) {
                        found.computeIfAbsent(id, ignored -> new ArrayList<>()).add(resource(pack, id, stream));
                    }
                });
            }
        }
        return found;
    }

    @Override
    public Stream<PackResources> listPacks() {
        return packs.stream();
    }

    @Override
    public void close() {
        packs.forEach(PackResources::close);
    }
}
