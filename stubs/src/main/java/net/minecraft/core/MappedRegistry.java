// Stand-in for the game's class (see README: stubs/): the registry implementation, entries kept in insertion order.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<Identifier, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<Identifier, Identifier> aliases = new LinkedHashMap<>();
    private Map<Identifier, List<TagKey<T>>> tagsById = Map.of();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value, RegistrationInfo info) {
        if (byLocation.containsKey(entryKey.identifier())) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.identifier());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.identifier());
        }
        Holder.Reference<T> reference = Holder.Reference.createStandAlone(this, entryKey);
        reference.bindValue(value);
        reference.bindTags(tagsById.getOrDefault(entryKey.identifier(), List.of()));
        byKey.put(entryKey, reference);
        byLocation.put(entryKey.identifier(), reference);
        byValue.put(value, reference);
        toId.put(value, byId.size());
        byId.add(reference);
        return reference;
    }

    /** Binds the loaded tags (entry id to its tags) to the holders, also to those registered later. */
    public synchronized void bindTags(Map<Identifier, List<TagKey<T>>> tagsById) {
        this.tagsById = Map.copyOf(tagsById);
        byId.forEach(reference -> reference.bindTags(this.tagsById.getOrDefault(reference.key().identifier(), List.of())));
    }

    /** Lookups of the old id find the entry of the new id (while the old id itself is not registered). */
    public synchronized void addAlias(Identifier from, Identifier to) {
        if (!from.equals(to)) {
            aliases.put(from, to);
        }
    }

    private Identifier resolve(Identifier id) {
        Identifier current = id;
        for (int hops = 0; hops < 16 && !byLocation.containsKey(current) && aliases.containsKey(current); hops++) {
            current = aliases.get(current);
        }
        return current;
    }

    private Holder.Reference<T> find(Identifier id) {
        return id == null ? null : byLocation.get(resolve(id));
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference == null ? null : reference.key().identifier();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(T value) {
        return toId.getOrDefault(value, -1);
    }

    @Override
    public T getValue(ResourceKey<T> entryKey) {
        Holder.Reference<T> reference = entryKey == null ? null : find(entryKey.identifier());
        return reference == null ? null : reference.value();
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> reference = find(id);
        return reference == null ? null : reference.value();
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(find(id));
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return Optional.ofNullable(find(entryKey.identifier()));
    }

    /** No named tag sets here: tags are bound to the holders (see bindTags). */
    @Override
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        return Optional.empty();
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference != null ? reference : Holder.direct(value);
    }

    @Override
    public boolean containsKey(Identifier id) {
        return find(id) != null;
    }

    @Override
    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(byLocation.keySet());
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return byKey.entrySet().stream()
                .map(e -> Map.entry(e.getKey(), e.getValue().value()))
                .collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }

    @Override
    public Set<ResourceKey<T>> registryKeySet() {
        return Collections.unmodifiableSet(byKey.keySet());
    }

    @Override
    public int size() {
        return byKey.size();
    }

    @Override
    public Stream<HolderSet.Named<T>> getTags() {
        // This is always empty here; the game streams one named set per tag of the registry.
        return Stream.empty();
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() {
        return List.copyOf(byId).stream();
    }

    @Override
    public Iterator<T> iterator() {
        return byId.stream().map(Holder.Reference::value).toList().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key + "]";
    }
}
