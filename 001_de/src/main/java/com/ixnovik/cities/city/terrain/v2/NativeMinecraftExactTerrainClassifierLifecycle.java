/*
 * Records which server and which reloadable resources a classifier was built against.
 * requireSource lets callers refuse a snapshot that belongs to a different server or resource
 * generation.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;

/**
 * Ties the exact-terrain cell classifier to the server generation it was built for: the server
 * and the reloadable resources (tags, registries) it classified against.
 */
public final class NativeMinecraftExactTerrainClassifierLifecycle {
    private NativeMinecraftExactTerrainClassifierLifecycle() {
    }

    /** The classifier of one server and one resource generation. */
    public record GenerationSnapshot(
            MinecraftServer server,
            ReloadableServerResources resources,
            ExactTerrainCellClassifier classifier) {
        public GenerationSnapshot {
            Objects.requireNonNull(server, "server");
            Objects.requireNonNull(resources, "reloadable resources");
            Objects.requireNonNull(classifier, "classifier");
        }

        /** Throws unless the snapshot belongs to exactly this server and resource generation. */
        public void requireSource(MinecraftServer server, ReloadableServerResources resources) {
            // Compares by reference, so a different resources instance, such as one from a later
            // reload, fails even when its contents match.
            if (this.server != server || this.resources != resources) {
                throw new IllegalArgumentException("Exact terrain classifier belongs to another server or reload");
            }
        }
    }
}
