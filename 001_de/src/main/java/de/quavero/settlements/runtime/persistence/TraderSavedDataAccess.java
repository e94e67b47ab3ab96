/*
 * Hands out the economy, missions and progression trader SavedData for a server, only on its own
 * thread, through one Gate per storage and id. access resolves the .dat path under the world data
 * folder and passes probe, lookup, create and store callbacks to the Gate. The Gate uses
 * filesystem probes around storage.get to tell a truly missing file from a failed load before it
 * creates fresh data with a NewDataPermit. Any exception inside a Gate latches it, so later calls
 * for that storage and id keep failing.
 */
package de.quavero.settlements.runtime.persistence;

import de.quavero.settlements.runtime.progression.TraderProgressionSavedData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;

/** Fail-stop coordinator for access to the world-scoped trader SavedData types. */
public final class TraderSavedDataAccess {
    /**
     * Weak keys let a storage's gates go once the storage is unreachable; the inner map is keyed
     * by scoped id and only touched inside the synchronized gate method.
     */
    private static final Map<SavedDataStorage, Map<String, Gate<?>>> GATES = new WeakHashMap<>();

    private TraderSavedDataAccess() {}

    /**
     * The private constructor means only this class makes permits, so the permit constructor of
     * GuardedTraderSavedData, which rejects null, is reachable only with a permit from
     * Gate.access.
     */
    public static final class NewDataPermit {
        private NewDataPermit() {}
    }

    /**
     * Always throws; the generic return lets it stand wherever a T-producing factory is required
     * without ever building an instance.
     */
    public static <T> T rejectDefaultFactory() {
        throw new IllegalStateException("TRADER_PERSISTENCE_RECOVERY_REQUIRED: unguarded factory");
    }

    public static <T extends GuardedTraderSavedData> T getOrCreate(
            MinecraftServer server, SavedDataType<T> type, Function<NewDataPermit, T> create) {
        return access(server, type, create, true);
    }

    public static <T extends GuardedTraderSavedData> T find(
            MinecraftServer server, SavedDataType<T> type) {
        // The create function throws if reached, but with allowCreate false the Gate returns null
        // before it would call create.
        return access(server, type, ignored -> { throw new IllegalStateException("read-only access"); }, false);
    }

    private static <T extends GuardedTraderSavedData> T access(
            MinecraftServer server, SavedDataType<T> type,
            Function<NewDataPermit, T> create, boolean allowCreate) {
        Objects.requireNonNull(server, "server");
        // Checked before any gate lookup, so an off-thread caller fails without latching that gate
        // into recovery.
        if (!server.isSameThread()) {
            throw new IllegalStateException("Trader SavedData access requires the owning server thread");
        }
        String id = scopedId(type);
        SavedDataStorage storage = server.getDataStorage();
        Path dataFolder = server.getWorldPath(LevelResource.DATA).toAbsolutePath().normalize();
        Path file = type.id().withSuffix(".dat").resolveAgainst(dataFolder).normalize();
        // Ids containing .. segments could otherwise make the probe inspect a file outside the
        // data folder.
        if (!file.startsWith(dataFolder)) {
            throw new IllegalArgumentException("Trader path escapes data folder");
        }
        Gate<T> gate = gate(storage, id);
        return gate.access(
            () -> probe(file), () -> storage.get(type), create,
            value -> storage.set(type, value), allowCreate);
    }

    static String scopedId(SavedDataType<?> type) {
        String id = Objects.requireNonNull(type, "type").id().toString();
        // Economy and missions match on id alone, while progression must also be the exact TYPE
        // instance, so another type reusing that id is rejected.
        if (id.equals("b7_settlements:trader_economy")
            || id.equals("b7_settlements:trader_missions")
                || (id.equals("b7_settlements:trader_progression")
                        && type == TraderProgressionSavedData.TYPE)) {
            return id;
        }
        throw new IllegalArgumentException("Not a scoped trader SavedData type: " + id);
    }

    /**
     * Class-level synchronization makes concurrent first calls for one storage and id receive the
     * same Gate.
     */
    private static synchronized <T extends GuardedTraderSavedData> Gate<T> gate(
            SavedDataStorage storage, String id) {
        return (Gate<T>) GATES.computeIfAbsent(storage, ignored -> new HashMap<>())
            .computeIfAbsent(id, ignored -> new Gate<>());
    }

    enum Presence { ABSENT, PRESENT, UNCERTAIN }

    /**
     * Walks from the root one name at a time without following links, so a symlink or special file
     * anywhere on the path gives UNCERTAIN. The first missing component gives ABSENT, and the last
     * component counts as PRESENT only when it is a regular file. Example: for /w/data/x.dat with
     * /w/data missing, the walk stops at data with ABSENT.
     */
    static Presence probe(Path target) {
        Path absolute = target.toAbsolutePath().normalize();
        Path current = absolute.getRoot();
        if (current == null) return Presence.UNCERTAIN;
        try {
            if (!Files.readAttributes(current, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS)
                    .isDirectory()) return Presence.UNCERTAIN;
            for (int i = 0; i < absolute.getNameCount(); i++) {
                current = current.resolve(absolute.getName(i));
                BasicFileAttributes attributes;
                try {
                    attributes = Files.readAttributes(current, BasicFileAttributes.class,
                        LinkOption.NOFOLLOW_LINKS);
                } catch (NoSuchFileException absent) {
                    return Presence.ABSENT;
                }
                if (attributes.isSymbolicLink() || attributes.isOther()) return Presence.UNCERTAIN;
                if (i + 1 == absolute.getNameCount()) {
                    return attributes.isRegularFile() ? Presence.PRESENT : Presence.UNCERTAIN;
                }
                if (!attributes.isDirectory()) return Presence.UNCERTAIN;
            }
        } catch (IOException | SecurityException failure) {
            return Presence.UNCERTAIN;
        }
        // Reached only when the path has no name components, i.e. it is the root itself.
        return Presence.UNCERTAIN;
    }

    /** Per-storage, per-id gate that stays in recovery mode after any failed access. */
    static final class Gate<T extends GuardedTraderSavedData> {
        /**
         * Set by any RuntimeException in access and never cleared.
         */
        private boolean recoveryRequired;
        /**
         * The first instance returned; later calls demand that storage still holds this exact
         * object.
         */
        private T verified;

        synchronized T access(
                Supplier<Presence> probe, Supplier<T> lookup,
                Function<NewDataPermit, T> create, Consumer<T> store, boolean allowCreate) {
            if (recoveryRequired) throw recovery("earlier access failed");
            try {
                if (verified != null) {
                    T current = lookup.get();
                    // Identity comparison: storage returning another object, or null, after
                    // verification counts as a failure.
                    if (current != verified) throw recovery("verified cache entry was replaced");
                    current.requireUsable();
                    return current;
                }
                // Null from storage is trusted as "no file" only if probes before and after both
                // saw ABSENT. A file that existed, appeared in between or could not be checked
                // means the load failed, and it is not overwritten with fresh data.
                Presence before = probe.get();
                if (before == Presence.UNCERTAIN) throw recovery("file status is uncertain");
                T current = lookup.get();
                if (current != null) {
                    current.requireUsable();
                    verified = current;
                    return current;
                }
                Presence after = probe.get();
                if (before != Presence.ABSENT || after != Presence.ABSENT) {
                    throw recovery("native lookup returned null without proven absence");
                }
                // Read-only access leaves verified unset, so a later getOrCreate repeats both
                // probes.
                if (!allowCreate) return null;
                T fresh = Objects.requireNonNull(create.apply(new NewDataPermit()), "new trader data");
                if (fresh.persistenceOrigin() != GuardedTraderSavedData.Origin.GUARDED_NEW) {
                    throw recovery("factory ignored guarded origin");
                }
                // Stored before caching so the identity check on the next call finds this same
                // instance.
                store.accept(fresh);
                verified = fresh;
                return fresh;
            } catch (RuntimeException failure) {
                // Covers failures from requireUsable, the probes, the factory and store alike; the
                // original exception is rethrown unchanged.
                recoveryRequired = true;
                throw failure;
            }
        }

        private static IllegalStateException recovery(String reason) {
            return new IllegalStateException("TRADER_PERSISTENCE_RECOVERY_REQUIRED: " + reason);
        }
    }
}
