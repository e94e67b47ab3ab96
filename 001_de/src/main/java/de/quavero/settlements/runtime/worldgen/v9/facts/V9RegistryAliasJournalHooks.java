/*
 * Keeps, for each registry object, a journal of alias edges from one identifier to another, plus a
 * count of mutations, so that a consistent sorted copy can be taken later. The add and clear hooks
 * and the snapshot call each first check, by walking the stack, that their direct caller is
 * MappedRegistry. Each then works under the lock on the shared JOURNALS list. Registries are held
 * weakly and matched by identity, and entries whose registry has been collected are dropped on the
 * next lookup.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.Identifier;

/**
 * Alias journal for mapped registries.
 * Mutations and snapshots of all registries are ordered by one shared lock.
 */
public final class V9RegistryAliasJournalHooks {
    /**
     * Stamped unchanged into every snapshot and also returned by journalRevision.
     */
    private static final String JOURNAL_REVISION = "DTC-V9-BASE-MAPPED-REGISTRY-ALIAS-JOURNAL-V1";
    /**
     * RETAIN_CLASS_REFERENCE is required for getDeclaringClass in requireConcreteRegistryCaller;
     * without it that call throws UnsupportedOperationException.
     */
    private static final StackWalker WALKER =
            StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);
    /**
     * Holds one entry per live registry and is the monitor for every read and write of journal
     * state; lookups scan it linearly and compare registries by identity.
     */
    private static final List<JournalEntry> JOURNALS = new ArrayList<>();

    private V9RegistryAliasJournalHooks() {
    }

    /** Records an alias edge added to the registry. */
    public static void afterAliasAdded(MappedRegistry<?> registry, Identifier from, Identifier to) {
        requireConcreteRegistryCaller();
        Objects.requireNonNull(registry, "registry");
        Objects.requireNonNull(from, "alias from");
        Objects.requireNonNull(to, "alias to");
        // A self-alias is dropped without creating a journal or moving the ordinal.
        if (from.equals(to)) {
            return;
        }
        synchronized (JOURNALS) {
            JournalState state = journalFor(registry, true);
            // Re-adding the same edge leaves the map unchanged but still bumps the ordinal; a
            // different target for an existing source throws before the ordinal moves, keeping the
            // first edge in place.
            Identifier previous = state.edges.putIfAbsent(from, to);
            if (previous != null && !previous.equals(to)) {
                throw new IllegalStateException("registry alias journal diverged from mutation");
            }
            state.mutationOrdinal++;
        }
    }

    /** Records that the registry's aliases were cleared. */
    public static void afterAliasesCleared(MappedRegistry<?> registry) {
        requireConcreteRegistryCaller();
        Objects.requireNonNull(registry, "registry");
        synchronized (JOURNALS) {
            JournalState state = journalFor(registry, true);
            // Clearing creates a journal if none exists, so even a first clear on an untouched
            // registry moves the ordinal from 0 to 1.
            state.edges.clear();
            state.mutationOrdinal++;
        }
    }

    /** Captures one registry snapshot and its mutation ordinal atomically. */
    public static Snapshot snapshotFromRegistry(MappedRegistry<?> registry) {
        requireConcreteRegistryCaller();
        Objects.requireNonNull(registry, "registry");
        synchronized (JOURNALS) {
            // Looks up without creating, so a registry that never mutated gets an empty snapshot
            // with ordinal 0 and adds no entry to JOURNALS.
            JournalState state = journalFor(registry, false);
            List<Edge> edges = new ArrayList<>(state == null ? 0 : state.edges.size());
            if (state != null) {
                state.edges.forEach((from, to) -> edges.add(new Edge(from, to)));
            }
            // Sorting by source, then target, makes the edge order independent of insertion order;
            // since sources are unique map keys, the target comparison never decides.
            edges.sort(Comparator.comparing(Edge::from).thenComparing(Edge::to));
            return new Snapshot(registry, JOURNAL_REVISION, state == null ? 0L : state.mutationOrdinal, edges);
        }
    }

    static String journalRevision() {
        return JOURNAL_REVISION;
    }

    private static JournalState journalFor(MappedRegistry<?> registry, boolean create) {
        JournalState found = null;
        // Walks backwards so that removing a cleared entry does not shift the indices still to be
        // visited; the loop does not stop at a match, so every dead entry is pruned on each
        // lookup.
        for (int index = JOURNALS.size() - 1; index >= 0; index--) {
            JournalEntry entry = JOURNALS.get(index);
            MappedRegistry<?> current = entry.registry.get();
            if (current == null) {
                JOURNALS.remove(index);
            } else if (current == registry) {
                found = entry.state;
            }
        }
        if (found == null && create) {
            found = new JournalState();
            JOURNALS.add(new JournalEntry(new WeakReference<>(registry), found));
        }
        return found;
    }

    private static void requireConcreteRegistryCaller() {
        // Frame 0 is this method and frame 1 is the public hook, so skip(2) yields whoever called
        // the hook; that class must be exactly MappedRegistry, not a subclass.
        Class<?> caller = WALKER.walk(frames -> frames.skip(2L).findFirst()
                .map(StackWalker.StackFrame::getDeclaringClass)
                .orElse(null));
        if (caller != MappedRegistry.class) {
            throw new IllegalStateException(
                    "only the transformed BaseMappedRegistry may access the alias journal");
        }
    }

    private static final class JournalState {
        private final Map<Identifier, Identifier> edges = new LinkedHashMap<>();
        private long mutationOrdinal;
    }

    private record JournalEntry(WeakReference<MappedRegistry<?>> registry, JournalState state) {
    }

    /** One immutable alias edge. */
    record Edge(Identifier from, Identifier to) {
        Edge {
            Objects.requireNonNull(from, "alias from");
            Objects.requireNonNull(to, "alias to");
        }
    }

    /** Object-identity bound snapshot of one registry's alias journal. */
    public static final class Snapshot {
        private final MappedRegistry<?> registryIdentity;
        private final String revision;
        private final long mutationOrdinal;
        private final List<Edge> edges;

        private Snapshot(
                MappedRegistry<?> registryIdentity,
                String revision,
                long mutationOrdinal,
                List<Edge> edges
        ) {
            this.registryIdentity = Objects.requireNonNull(registryIdentity, "registry identity");
            this.revision = Objects.requireNonNull(revision, "journal revision");
            this.mutationOrdinal = mutationOrdinal;
            // List.copyOf gives an unmodifiable list, so edges() can hand it out directly.
            this.edges = List.copyOf(edges);
        }

        MappedRegistry<?> registryIdentity() {
            return registryIdentity;
        }

        String revision() {
            return revision;
        }

        long mutationOrdinal() {
            return mutationOrdinal;
        }

        List<Edge> edges() {
            return edges;
        }
    }
}
