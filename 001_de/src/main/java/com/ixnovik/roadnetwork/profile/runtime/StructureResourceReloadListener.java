/*
 * Runs a two-phase reload for one data directory. prepare reads and parses the JSON files into a
 * Prepared result tagged with the generation it saw, and apply publishes that result only if no
 * newer reload has begun since. beginReload, called before a reload, bumps the generation and
 * drops the old snapshot, so readers see RELOADING rather than stale data. All mutable fields are
 * guarded by the instance lock, and subclasses supply only parse.
 */
package com.ixnovik.roadnetwork.profile.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import com.ixnovik.roadnetwork.DtcRoadNetwork;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * Shared part of the two structure resource listeners: reads every JSON file of the mod's namespace
 * under one directory, parses it into a snapshot, and publishes it. The status tells whether a
 * snapshot is ready, a reload is under way, or the last reload failed.
 */
abstract class StructureResourceReloadListener<S> extends SimplePreparableReloadListener<StructureResourceReloadListener.Prepared<S>> {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final String directory;
    /**
     * Counts reloads begun; apply compares it with the value prepare captured.
     */
    private long generation;
    private State state = State.NOT_LOADED;
    /**
     * Non-null only while a READY result has been applied and no reload has begun since.
     */
    private S snapshot;
    private String failure = "";

    StructureResourceReloadListener(String directory) {
        this.directory = directory;
    }

    enum State {
        NOT_LOADED,
        RELOADING,
        READY,
        FAILED
    }

    /**
     * Carries either a snapshot with an empty failure, or a null snapshot with the failure text.
     * Both forms carry the generation prepare read at its start.
     */
    record Prepared<S>(long generation, S snapshot, String failure) {
    }

    /** Marks a reload as begun: the old snapshot stops counting until this reload applies. */
    public final synchronized void beginReload() {
        generation++;
        state = State.RELOADING;
        // Clearing the snapshot means currentSnapshot and status show nothing until this reload
        // applies, even if it later fails.
        snapshot = null;
        failure = "";
    }

    public final synchronized Optional<S> currentSnapshot() {
        return state == State.READY ? Optional.of(snapshot) : Optional.empty();
    }

    final synchronized long generation() {
        return generation;
    }

    final synchronized State state() {
        return state;
    }

    final synchronized S snapshot() {
        return snapshot;
    }

    final synchronized String failure() {
        return failure;
    }

    /**
     * Receives documents keyed as MOD_ID plus ":" plus the file name, in sorted order; any
     * exception it throws becomes the failure text.
     */
    abstract S parse(long generation, Map<String, JsonObject> documents);

    @Override
    protected final Prepared<S> prepare(ResourceManager manager, ProfilerFiller profiler) {
        // Captured before any reading, so a beginReload that happens during this prepare makes the
        // result stale when apply checks it.
        long expected = generation();
        // The TreeMap hands parse the documents in id order, so the same files are always parsed
        // in the same order.
        Map<String, JsonObject> documents = new TreeMap<>();
        try {
            for (Map.Entry<Identifier, Resource> entry : manager.listResources(
                    directory, id -> id.getPath().endsWith(".json")).entrySet()) {
                Identifier id = entry.getKey();
                // Files of other namespaces in the same directory are skipped.
                if (!DtcRoadNetwork.MOD_ID.equals(id.getNamespace())) {
                    continue;
                }
                // Strips the directory, its slash and the .json suffix. For example, the path
                // "structure_connection_profiles/hut.json" gives "hut", while a file in a
                // subfolder keeps that folder, as "sub/hut".
                String name = id.getPath().substring(directory.length() + 1, id.getPath().length() - ".json".length());
                try (Reader reader = entry.getValue().openAsReader()) {
                    JsonElement element = JsonParser.parseReader(reader);
                    if (!element.isJsonObject()) {
                        throw new JsonParseException(id + " is not a JSON object");
                    }
                    documents.put(DtcRoadNetwork.MOD_ID + ":" + name, element.getAsJsonObject());
                }
            }
            return new Prepared<>(expected, parse(expected, documents), "");
        } catch (IOException | RuntimeException exception) {
            // Read errors, malformed JSON and parse exceptions all end here as a null snapshot
            // with a "SimpleName: message" text.
            return new Prepared<>(expected, null, exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }

    @Override
    protected final void apply(Prepared<S> prepared, ResourceManager manager, ProfilerFiller profiler) {
        synchronized (this) {
            // A reload that began after this one was prepared owns the status now.
            if (prepared.generation() != generation) {
                return;
            }
            // A failure leaves the snapshot field as it was. currentSnapshot still reports empty
            // because the state is not READY.
            if (prepared.snapshot() == null) {
                state = State.FAILED;
                failure = prepared.failure();
            } else {
                state = State.READY;
                snapshot = prepared.snapshot();
            }
        }
        // Logging happens after the lock is released; a stale result that returned above logs
        // nothing.
        if (prepared.snapshot() == null) {
            LOGGER.error("DTC Road Network {} rejected: {}", directory, prepared.failure());
        } else {
            LOGGER.info("DTC Road Network {} loaded (generation {})", directory, prepared.generation());
        }
    }

    static int integer(JsonObject object, String name, int fallback) {
        // A missing field gives the fallback, while a present field that is not a number makes
        // getAsInt throw.
        return object.has(name) ? object.get(name).getAsInt() : fallback;
    }

    static String string(JsonObject object, String name) {
        // A number or boolean also counts as a primitive and is returned as text, while an array,
        // object or JSON null fails.
        if (!object.has(name) || !object.get(name).isJsonPrimitive()) {
            throw new JsonParseException("Missing string field " + name);
        }
        return object.get(name).getAsString();
    }
}
