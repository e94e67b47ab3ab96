// Stand-in for the game's class (see README: stubs/): at reload, reads the packs' tag files
// (data/<ns>/tags/<registry path>/<name>.json, {"values": [...]}) and binds them to the built-in registries' holders.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class TagLoader {
    private TagLoader() {
    }

    /** Binds every built-in registry's tags anew; a holder in no tag file ends up in no tag. */
    public static void bindBuiltInTags(ResourceManager resources) {
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) bind(registry, resources);
    }

    private static <T> void bind(Registry<T> registry, ResourceManager resources) {
        Identifier registryId = registry.key().identifier();
        String folder = "tags/" + (registryId.getNamespace().equals("minecraft") ? "" : registryId.getNamespace() + "/") + registryId.getPath();
        Map<Identifier, List<String>> files = new HashMap<>();
        resources.listResourceStacks(folder, id -> id.getPath().endsWith(".json")).forEach((file, stack) -> {
            List<String> values = new ArrayList<>();
            for (Resource resource : stack) {
                try (Reader reader = resource.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    // Packs add to the lower packs' lists unless they replace them.
                    if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                    for (JsonElement value : json.getAsJsonArray("values"))
                        values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                } catch (IOException e) {
                    // A read failure aborts the whole reload here; the game logs the broken file
                    // and goes on.
                    throw new UncheckedIOException(e);
                }
            }
            String path = file.getPath();
            files.put(Identifier.fromNamespaceAndPath(file.getNamespace(), path.substring(folder.length() + 1, path.length() - 5)), values);
        });
        Map<Identifier, List<TagKey<T>>> tagsOf = new HashMap<>();
        for (Identifier tag : files.keySet())
            for (Identifier entry : resolve(files, tag, new HashSet<>()))
                tagsOf.computeIfAbsent(entry, ignored -> new ArrayList<>()).add(TagKey.create(registry.key(), tag));
        if (registry instanceof MappedRegistry<T> mapped) mapped.bindTags(tagsOf);
    }

    /** The entry ids a tag lists: its own and, after a '#', those of the tag named. */
    private static Set<Identifier> resolve(Map<Identifier, List<String>> files, Identifier tag, Set<Identifier> seen) {
        Set<Identifier> entries = new LinkedHashSet<>();
        if (!seen.add(tag)) return entries;
        for (String value : files.getOrDefault(tag, List.of())) {
            // An unknown tag reference adds nothing here without any error, where the game logs
            // the missing reference.
            if (value.startsWith("#")) entries.addAll(resolve(files, Identifier.parse(value.substring(1)), seen));
            else entries.add(Identifier.parse(value));
        }
        return entries;
    }
}
