/*
 * Holds the single process-wide registry of pinned contexts, with identity-keyed maps from server,
 * world and generator-scope objects to contexts, all guarded by the instance lock. pinServerWorld
 * pins one context per server on the first call and binds each world to it. pinNewWorld pins a
 * fresh context per world. bindWorld refuses to rebind a world to a context that is not equal.
 * Lookups try the world's own binding, then fall back to the server's context for a ServerLevel.
 * Generator scopes can be bound only once their world resolves to a context. release drops a world
 * and the scopes it owns. Both session hooks wipe every map.
 */
package de.quavero.settlements.runtime.worldgen.authority;

import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

/** Per-world custody for immutable DTC runtime contexts. */
public final class PinnedWorldgenContexts {
    private static final PinnedWorldgenContexts INSTANCE = new PinnedWorldgenContexts();

    /**
     * Identity maps compare keys with ==, so two distinct world objects that are equal() still get
     * separate entries, and the keys' equals and hashCode never run.
     */
    private final Map<Object, PinnedWorldgenContext> byWorld = new IdentityHashMap<>();
    private final Map<Object, PinnedWorldgenContext> byGeneratorScope = new IdentityHashMap<>();
    /** Keeps generator-scope ownership so a scope cannot migrate to another world. */
    private final Map<Object, Object> generatorScopeOwners = new IdentityHashMap<>();
    /**
     * One context per server object, shared by every world pinned through pinServerWorld for that
     * server.
     */
    private final Map<Object, PinnedWorldgenContext> byServer = new IdentityHashMap<>();

    public static PinnedWorldgenContexts get() {
        return INSTANCE;
    }

    /** Captures the current DTC epoch for one server level; fails closed when no candidate exists. */
    public synchronized PinnedWorldgenContext pinCurrent(ServerLevel level) {
        Objects.requireNonNull(level, "server level");
        // The candidate epoch must exist even when this server is already pinned, although in that
        // case pinServerWorld ignores it.
        DtcAnalysisEpoch epoch = DtcAnalysisEpochStore.get().state().candidate()
                .orElseThrow(() -> new IllegalStateException("DTC_G1_LIVE_WORLDGEN_EPOCH_UNAVAILABLE"));
        return pinServerWorld(level.getServer(), level, epoch);
    }

    /** Pins one authority for all dimensions of a server and keeps it per server. */
    public synchronized PinnedWorldgenContext pinServerWorld(
            Object server, Object world, DtcAnalysisEpoch initialEpoch) {
        Objects.requireNonNull(server, "server identity");
        Objects.requireNonNull(world, "world identity");
        Objects.requireNonNull(initialEpoch, "initial server epoch");
        // Only the first call for a server pins initialEpoch; later calls reuse the stored context
        // even if a different epoch is passed, so all dimensions of one server share the first
        // epoch.
        PinnedWorldgenContext serverContext = byServer.get(server);
        if (serverContext == null) {
            serverContext = PinnedWorldgenContext.pin(initialEpoch);
            byServer.put(server, serverContext);
        }
        return bindWorld(world, serverContext);
    }

    /** Pins a world to a freshly captured context for the given epoch. */
    public synchronized PinnedWorldgenContext pinNewWorld(Object world, DtcAnalysisEpoch epoch) {
        Objects.requireNonNull(world, "world identity");
        // A fresh pin re-reads the live registries, so for an already bound world it succeeds only
        // if the new context equals the existing one.
        return bindWorld(world, PinnedWorldgenContext.pin(epoch));
    }

    /**
     * The first binding wins. A later binding with an equal context (record equality, not
     * identity) returns the stored instance; a non-equal one throws and leaves the map unchanged.
     */
    private PinnedWorldgenContext bindWorld(Object world, PinnedWorldgenContext replacement) {
        PinnedWorldgenContext existing = byWorld.get(world);
        if (existing == null) {
            byWorld.put(world, replacement);
            return replacement;
        }
        if (!existing.equals(replacement)) {
            throw new IllegalStateException("worldgen context is already pinned to another epoch");
        }
        return existing;
    }

    public synchronized Optional<PinnedWorldgenContext> context(Object world) {
        return Optional.ofNullable(resolve(Objects.requireNonNull(world, "world identity")));
    }

    /** Same-world context when available, otherwise the single server-session context. */
    public synchronized PinnedWorldgenContext require(Object world) {
        PinnedWorldgenContext context = resolve(Objects.requireNonNull(world, "world identity"));
        if (context == null) {
            throw new IllegalStateException("DTC_G1_PINNED_WORLDGEN_CONTEXT_UNAVAILABLE");
        }
        return context;
    }

    /**
     * The server fallback applies only to ServerLevel keys, so any other key with no direct
     * binding resolves to null.
     */
    private PinnedWorldgenContext resolve(Object world) {
        PinnedWorldgenContext direct = byWorld.get(world);
        if (direct != null) {
            return direct;
        }
        if (world instanceof ServerLevel level) {
            return byServer.get(level.getServer());
        }
        return null;
    }

    public synchronized void bindGeneratorScope(Object world, Object generatorScope) {
        // require runs first, so a world with no context throws before either scope map is
        // touched; the context may come from the server fallback.
        PinnedWorldgenContext context = require(world);
        Object checkedScope = Objects.requireNonNull(generatorScope, "generator scope");
        PinnedWorldgenContext existing = byGeneratorScope.putIfAbsent(checkedScope, context);
        // Compared by identity: binding the same scope again with the same context instance is a
        // no-op, but an equal yet distinct context is refused.
        if (existing != null && existing != context) {
            throw new IllegalStateException("generator scope is already pinned to another worldgen epoch");
        }
        Object owner = generatorScopeOwners.putIfAbsent(checkedScope, world);
        if (owner != null && owner != world) {
            throw new IllegalStateException("generator scope is already owned by another server level");
        }
    }

    public synchronized PinnedWorldgenContext requireGeneratorScope(Object generatorScope) {
        PinnedWorldgenContext context = byGeneratorScope.get(Objects.requireNonNull(generatorScope, "generator scope"));
        if (context == null) {
            throw new IllegalStateException("DTC_G1_PINNED_GENERATOR_SCOPE_UNAVAILABLE");
        }
        return context;
    }

    /**
     * Only the world entry and the scopes this world owns are removed. byServer is kept, so a
     * ServerLevel of the same server still resolves through the server fallback after release.
     */
    public synchronized void release(Object world) {
        Object checkedWorld = Objects.requireNonNull(world, "world identity");
        byWorld.remove(checkedWorld);
        // Each scope owned by the released world is dropped from both scope maps together, keeping
        // byGeneratorScope and generatorScopeOwners in step.
        generatorScopeOwners.entrySet().removeIf(entry -> {
            if (entry.getValue() != checkedWorld) {
                return false;
            }
            byGeneratorScope.remove(entry.getKey());
            return true;
        });
    }

    /**
     * Clearing at both session start and session end means no pin from an earlier server session
     * can be resolved.
     */
    public synchronized void beginServerSession() {
        clear();
    }

    public synchronized void endServerSession() {
        clear();
    }

    private void clear() {
        byServer.clear();
        generatorScopeOwners.clear();
        byGeneratorScope.clear();
        byWorld.clear();
    }
}
