// Stand-in for the mod loader (see README: stubs/): posted before a server data (re)load; mods add their
// reload listeners, which run in the order added, each after the listeners it depends on.
package de.calsator.neofab.neoforge.event;

import net.neoforged.bus.api.Event;
import de.calsator.neofab.neoforge.resource.ListenerKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.resources.PreparableReloadListener;

public class AddServerReloadListenersEvent extends Event {
    /** Listeners added under a key, per server resources, for as long as those resources live. */
    private static final Map<ReloadableServerResources, Map<ListenerKey<?>, PreparableReloadListener>> RETAINED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private final ReloadableServerResources serverResources;
    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();
    private final Map<Identifier, List<Identifier>> dependencies = new HashMap<>();

    public AddServerReloadListenersEvent(ReloadableServerResources serverResources, RegistryAccess registryAccess) {
        // The registry access is dropped here; NeoForge's event keeps it and returns it from
        // getRegistryAccess.
        this.serverResources = serverResources;
    }

    public ReloadableServerResources getServerResources() {
        return serverResources;
    }

    public void addListener(Identifier id, PreparableReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null) throw new IllegalArgumentException("Duplicate reload listener " + id);
    }

    /** Adds the listener under its key's id and keeps it findable from these server resources. */
    public <T extends PreparableReloadListener> void addRetainedListener(ListenerKey<T> key, T listener) {
        addListener(key.id(), listener);
        RETAINED.computeIfAbsent(serverResources, ignored -> new HashMap<>()).put(key, listener);
    }

    /** {@code second} runs after {@code first}. */
    public void addDependency(Identifier first, Identifier second) {
        dependencies.computeIfAbsent(second, ignored -> new ArrayList<>()).add(first);
    }

    /** The listener retained under the key for these resources, or null. */
    public static PreparableReloadListener retained(ReloadableServerResources resources, ListenerKey<?> key) {
        Map<ListenerKey<?>, PreparableReloadListener> kept = RETAINED.get(resources);
        return kept == null ? null : kept.get(key);
    }

    /** The listeners in run order: added order, each moved behind the ones it depends on. */
    public List<Map.Entry<Identifier, PreparableReloadListener>> getOrderedListeners() {
        List<Identifier> order = new ArrayList<>();
        for (Identifier id : listeners.keySet()) visit(id, order, new ArrayList<>());
        List<Map.Entry<Identifier, PreparableReloadListener>> ordered = new ArrayList<>();
        for (Identifier id : order) ordered.add(Map.entry(id, listeners.get(id)));
        return ordered;
    }

    private void visit(Identifier id, List<Identifier> order, List<Identifier> path) {
        if (order.contains(id) || !listeners.containsKey(id)) return;
        if (path.contains(id)) throw new IllegalStateException("Reload listener dependency cycle at " + id);
        path.add(id);
        for (Identifier first : dependencies.getOrDefault(id, List.of())) visit(first, order, path);
        path.remove(id);
        order.add(id);
    }
}
