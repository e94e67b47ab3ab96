// Stand-in for the game's class (see README: stubs/): a pack with overlay packs on top (the top-most file wins).
package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public class OverlayedPackResources implements PackResources {
    private final PackResources primaryPackResources;
    private final List<PackResources> packResourcesStack;

    public OverlayedPackResources(PackResources primary, List<PackResources> overlays) {
        this.primaryPackResources = primary;
        List<PackResources> stack = new ArrayList<>(overlays.size() + 1);
        stack.addAll(overlays.reversed());
        stack.add(primary);
        this.packResourcesStack = List.copyOf(stack);
    }

    @Override
    public PackLocationInfo location() {
        return primaryPackResources.location();
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        for (PackResources pack : packResourcesStack) {
            IoSupplier<InputStream> resource = pack.getResource(type, id);
            if (resource != null) {
                return resource;
            }
        }
        return null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Map<Identifier, IoSupplier<InputStream>> found = new LinkedHashMap<>();
        for (PackResources pack : packResourcesStack) {
            pack.listResources(type, namespace, path, found::putIfAbsent);
        }
        found.forEach(output::accept);
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new LinkedHashSet<>();
        packResourcesStack.forEach(pack -> namespaces.addAll(pack.getNamespaces(type)));
        return namespaces;
    }

    @Override
    public void close() {
        packResourcesStack.forEach(PackResources::close);
    }
}
