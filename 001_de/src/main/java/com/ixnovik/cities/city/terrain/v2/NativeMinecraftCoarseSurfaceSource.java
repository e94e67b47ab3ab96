/*
 * Holds the Context that ties a coarse surface source descriptor to one server and one classifier
 * snapshot. Construction checks that the descriptor and the snapshot name the same classifier
 * root. requireSource then checks that later callers hand in the same server and snapshot objects.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;

/** The coarse surface source of the running world, bound to its server and classifier. */
public final class NativeMinecraftCoarseSurfaceSource {
    private NativeMinecraftCoarseSurfaceSource() {
    }

    /** The coarse world context a capture starts from. */
    public record Context(
            MinecraftServer server,
            NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot snapshot,
            SourceDescriptor descriptor) {
        public Context {
            Objects.requireNonNull(server, "server");
            Objects.requireNonNull(snapshot, "classifier snapshot");
            Objects.requireNonNull(descriptor, "source descriptor");
            // Compares the root strings by value, so a descriptor built for another classifier
            // fails at construction.
            if (!descriptor.classifierRootSha256().equals(snapshot.classifier().rootSha256())) {
                throw new IllegalArgumentException("Coarse source and classifier roots differ");
            }
        }

        /** Throws unless the context was made for this server and this classifier snapshot. */
        public void requireSource(
                MinecraftServer server,
                NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot snapshot) {
            // Compares by reference, so an equal-looking snapshot from another resource generation
            // is still refused.
            if (this.server != server || this.snapshot != snapshot) {
                throw new IllegalArgumentException("Coarse world context belongs to another server or classifier");
            }
        }
    }
}
