/*
 * Keeps the pinned planning inputs of one server at a time behind this object's lock. bind
 * attaches a server and its validated Field, clear detaches it, and requireBound reports UNBOUND
 * or READY. The two checks at the end go through requireBound and fail unless a field is bound to
 * that same server.
 */
package com.ixnovik.cities.natural.runtime;

import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Holds the natural-city planning field of the one active server: the biome/worldgen root and the
 * native asset catalog the world was planned with, and the legacy root changes it accepts.
 */
public final class NaturalCityPlanningLifecycle {
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    /**
     * Both fields are read and written only under the instance lock, and both are null when
     * nothing is bound.
     */
    private MinecraftServer server;
    private Field field;

    /** The pinned inputs of a planned natural-city world. */
    public record Field(String biomeWorldgenRootSha256, NativeAssetCatalog catalog,
            LegacyNaturalBiomeWorldgenRootCompatibility legacyRoots) {
        public Field {
            if (biomeWorldgenRootSha256 == null || !SHA256.matcher(biomeWorldgenRootSha256).matches()) {
                throw new IllegalArgumentException("Biome/worldgen root is not a lowercase SHA-256 digest");
            }
            Objects.requireNonNull(catalog, "native asset catalog");
            Objects.requireNonNull(legacyRoots, "legacy root compatibility");
        }
    }

    /** The server's planning state; a READY result carries its field. */
    public record Result(NaturalCityPlanningStatus status, Field field) {
        public Result {
            Objects.requireNonNull(status, "status");
            // READY if and only if a field is given: Result(UNBOUND, field) and Result(READY,
            // null) both throw.
            if ((status == NaturalCityPlanningStatus.READY) != (field != null)) {
                throw new IllegalArgumentException("Exactly a READY result carries a field");
            }
        }

        public Field requireField() {
            if (field == null) {
                throw new IllegalStateException("Natural-city planning is " + status + ", no field is bound");
            }
            return field;
        }
    }

    /** Binds the server's planning field; one server at a time. */
    public synchronized void bind(MinecraftServer server, Field field) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(field, "field");
        // Servers are compared by identity. Binding the same server again just replaces its field;
        // another server must wait for clear.
        if (this.server != null && this.server != server) {
            throw new IllegalStateException("Natural-city lifecycle belongs to another server");
        }
        this.server = server;
        this.field = field;
    }

    /** Clears the binding of the stopping server. */
    public synchronized void clear(MinecraftServer server) {
        // A clear from a server that is not bound does nothing, so it cannot drop the current
        // binding.
        if (this.server == server) {
            this.server = null;
            this.field = null;
        }
    }

    /** The planning state of the server; fails for a server other than the bound one. */
    public synchronized Result requireBound(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // Unbound is a normal result, not an error; callers that need the field fail later, in
        // requireField.
        if (this.server == null) {
            return new Result(NaturalCityPlanningStatus.UNBOUND, null);
        }
        if (this.server != server) {
            throw new IllegalStateException("Natural-city lifecycle belongs to another server");
        }
        return new Result(NaturalCityPlanningStatus.READY, field);
    }

    /** Fails when the runtime lacks a mod the bound catalog needs. */
    public void verifyNativeGeneration(MinecraftServer server, ResourceManager resources) {
        Objects.requireNonNull(resources, "resources");
        // Throws IllegalStateException before any mod check when nothing is bound to this server.
        NativeRuntimeModRequirements.requireInstalled(requireBound(server).requireField().catalog());
    }

    /** Which candidate roots may replace the persisted one: equal ones and accepted legacy changes. */
    public BiPredicate<String, String> boundWorldgenRootCompatibility(MinecraftServer server) {
        // The method reference captures the legacy set bound at this call. A later bind does not
        // change the returned predicate.
        return requireBound(server).requireField().legacyRoots()::accepts;
    }
}
