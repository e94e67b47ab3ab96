/*
 * Turns every template JSON of one reload into a template snapshot keyed by the file-derived id.
 * It reuses the shared listener's reading, generation check and publishing. Its status() reports
 * the shared listener's state in a form the pair compiler reads.
 */
package com.ixnovik.roadnetwork.profile.runtime;

import com.google.gson.JsonObject;

import com.ixnovik.roadnetwork.foreign.VerifiedReusableStructureTemplateSnapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Loads {@code data/b7_roads/reusable_structure_connection_templates/*.json}; the file name is the
 * template id. Fields: width, length, surface (a block id).
 */
public final class ReusableStructureTemplateReloadListener
        extends StructureResourceReloadListener<VerifiedReusableStructureTemplateSnapshot> {
    public static final String DIRECTORY = "reusable_structure_connection_templates";

    public ReusableStructureTemplateReloadListener() {
        super(DIRECTORY);
    }

    /** The listener state at one moment; the snapshot is present only while READY. */
    public record Status(String state, long generation,
                         Optional<VerifiedReusableStructureTemplateSnapshot> snapshot, String failure) {
        public boolean ready() {
            // The state arrives as the enum constant's name, so the comparison is against the
            // string READY, and a missing snapshot still means not ready.
            return "READY".equals(state) && snapshot.isPresent();
        }
    }

    public synchronized Status status() {
        // The method holds the listener's lock while it calls the four synchronized getters, which
        // re-enter it, so state, generation, snapshot and failure all come from the same moment.
        return new Status(state().name(), generation(), Optional.ofNullable(snapshot()), failure());
    }

    @Override
    VerifiedReusableStructureTemplateSnapshot parse(long generation, Map<String, JsonObject> documents) {
        Map<String, VerifiedReusableStructureTemplateSnapshot.Template> templates = new HashMap<>();
        // A missing width defaults to 3 and a missing length to 1, while a missing surface throws
        // and fails the whole reload.
        documents.forEach((id, document) -> templates.put(id, new VerifiedReusableStructureTemplateSnapshot.Template(
                id,
                integer(document, "width", 3),
                integer(document, "length", 1),
                string(document, "surface"))));
        return new VerifiedReusableStructureTemplateSnapshot(generation, templates);
    }
}
