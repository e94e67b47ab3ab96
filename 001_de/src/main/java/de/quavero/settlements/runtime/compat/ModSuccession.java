/*
 * Builds, on first use, a table from each predecessor mod id to the installed mods whose metadata
 * declares that they replace it, and answers lookups and prefix expansions from that table. The
 * table is read from the loader's mod list once and then cached in a volatile field. Concurrent
 * first calls may each build it, and they produce equal results. When the mod list cannot be
 * obtained, an empty map is returned without caching, so a later call tries again.
 */
package de.quavero.settlements.runtime.compat;

import de.calsator.neofab.fml.ModList;
import de.calsator.neofab.neoforgespi.language.IModInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Lazy view of mod succession declared in mod metadata as:
 *
 * <pre>{@code
 * [[mods]]
 * modId="new_mod"
 * properties.replaces=["old_mod"] # string or array
 * }</pre>
 */
public final class ModSuccession {
    public static final String PROPERTY = "replaces";

    private static volatile Map<String, Set<String>> table;

    private ModSuccession() {}

    /**
     * A null or unknown id yields an empty set.
     */
    public static Set<String> successorsOf(String modId) {
        if (modId == null) return Set.of();
        return table().getOrDefault(modId, Set.of());
    }

    /**
     * Example: with new_mod replacing old_mod, the input "old_mod:" returns "old_mod:" and then
     * "new_mod:". The inputs come first in their given order, duplicates collapse, and a prefix
     * given without a colon still yields successors that end in one.
     */
    public static String[] withSuccessorPrefixes(String... predecessorPrefixes) {
        LinkedHashSet<String> prefixes = new LinkedHashSet<>(List.of(predecessorPrefixes));
        for (String prefix : predecessorPrefixes) {
            String modId = prefix.endsWith(":") ? prefix.substring(0, prefix.length() - 1) : prefix;
            for (String successor : successorsOf(modId)) prefixes.add(successor + ":");
        }
        return prefixes.toArray(String[]::new);
    }

    private static Map<String, Set<String>> table() {
        Map<String, Set<String>> cached = table;
        if (cached != null) return cached;

        ModList list;
        try {
            list = ModList.get();
        } catch (RuntimeException | LinkageError unavailable) {
            list = null;
        }
        if (list == null) return Map.of();

        Map<String, Set<String>> successors = new TreeMap<>();
        for (IModInfo info : list.getMods()) {
            Object declaration = info.getModProperties().get(PROPERTY);
            Collection<?> candidates = declaration instanceof Collection<?> values ? values
                    : declaration instanceof String once ? List.of(once) : List.of();
            // Non-string, blank and self-referencing entries are skipped, and the predecessor key
            // is trimmed.
            for (Object predecessor : candidates) {
                if (predecessor instanceof String modId && !modId.isBlank()
                        && !modId.equals(info.getModId())) {
                    successors.computeIfAbsent(modId.trim(), ignored -> new TreeSet<>())
                            .add(info.getModId());
                }
            }
        }

        // Each successor set and the outer map are made immutable before publishing, so callers
        // cannot alter the shared table.
        TreeMap<String, Set<String>> snapshot = new TreeMap<>();
        successors.forEach((predecessor, values) -> snapshot.put(predecessor,
                Set.copyOf(new ArrayList<>(values))));
        cached = Map.copyOf(snapshot);
        table = cached;
        return cached;
    }
}
