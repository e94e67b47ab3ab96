/*
 * Builds the profile snapshot of one reload from the profile JSON files. Each file yields one
 * profile keyed by its own structure field, with its connections read in array order. Any
 * exception escapes parse and becomes a FAILED status with its message through the shared
 * listener's prepare; examples are a missing template field, an empty connection list or two files
 * naming the same structure.
 */
package com.ixnovik.roadnetwork.profile.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.ixnovik.roadnetwork.profile.VerifiedStructureProfileSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Loads {@code data/b7_roads/structure_connection_profiles/*.json}. Each file names a structure
 * ({@code "structure"}) and its road connections ({@code "connections"}: offset_x, offset_y,
 * offset_z, width, template).
 */
public final class StructureProfileReloadListener
        extends StructureResourceReloadListener<VerifiedStructureProfileSnapshot> {
    public static final String DIRECTORY = "structure_connection_profiles";

    public StructureProfileReloadListener() {
        super(DIRECTORY);
    }

    /** The listener state at one moment; the snapshot is present only while READY. */
    public record Status(String state, long generation,
                         Optional<VerifiedStructureProfileSnapshot> snapshot, String failure) {
        public boolean ready() {
            return "READY".equals(state) && snapshot.isPresent();
        }
    }

    public synchronized Status status() {
        // Runs under the lock so the four values read through the re-entrant getters agree with
        // each other.
        return new Status(state().name(), generation(), Optional.ofNullable(snapshot()), failure());
    }

    @Override
    VerifiedStructureProfileSnapshot parse(long generation, Map<String, JsonObject> documents) {
        Map<String, VerifiedStructureProfileSnapshot.Profile> profiles = new HashMap<>();
        // The file name plays no part here; only the structure field decides the key, so two
        // differently named files can collide.
        for (JsonObject document : documents.values()) {
            String structure = string(document, "structure");
            List<VerifiedStructureProfileSnapshot.Connection> connections = new ArrayList<>();
            // An array entry that is not a JSON object makes getAsJsonObject throw, which fails
            // the reload.
            for (JsonElement element : document.getAsJsonArray("connections")) {
                JsonObject connection = element.getAsJsonObject();
                connections.add(new VerifiedStructureProfileSnapshot.Connection(
                        integer(connection, "offset_x", 0),
                        integer(connection, "offset_y", 0),
                        integer(connection, "offset_z", 0),
                        integer(connection, "width", 3),
                        string(connection, "template")));
            }
            // The Profile is built before the put, so an empty connection list throws first. A
            // second file with the same structure is detected by the non-null previous value.
            if (profiles.put(structure, new VerifiedStructureProfileSnapshot.Profile(structure, connections)) != null) {
                throw new IllegalArgumentException("Duplicate structure profile " + structure);
            }
        }
        return new VerifiedStructureProfileSnapshot(generation, profiles);
    }
}
