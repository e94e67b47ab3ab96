/*
 * Checks that every runtime mod required by a native asset catalog is loaded, and throws
 * otherwise. The public entry asks the mod list, a package-private overload takes a fixed set of
 * IDs, and both feed one private check through a probe function. A required ID counts as met if it
 * is the platform ID, is itself loaded, or has a loaded successor from the local map or from
 * ModSuccession. All unmet IDs are gathered and reported in one exception.
 */
package com.ixnovik.cities.natural.runtime;

import de.calsator.neofab.fml.ModList;
import de.quavero.settlements.runtime.compat.ModSuccession;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

public final class NativeRuntimeModRequirements {
    /**
     * This ID always counts as present; the probe is never asked about it.
     */
    private static final String MINECRAFT_PLATFORM_ID = "minecraft";
    private static final Map<String, String> SUCCESSORS = Map.of(
            "zcraft_decorations", "b7_ruins",
            "doomsday_decoration", "b7_decor"
    );

    private NativeRuntimeModRequirements() {
    }

    public static void requireInstalled(NativeAssetCatalog catalog) {
        Objects.requireNonNull(catalog, "native asset catalog");
        requireInstalled(catalog, ModList.get()::isLoaded);
    }

    /**
     * Set.copyOf takes an immutable snapshot and throws on null elements, so the probe asks a
     * fixed copy rather than the caller's set.
     */
    static void requireInstalled(NativeAssetCatalog catalog, Set<String> installedModIds) {
        Objects.requireNonNull(installedModIds, "installed mod IDs");
        requireInstalled(catalog, Set.copyOf(installedModIds)::contains);
    }

    private static void requireInstalled(
            NativeAssetCatalog catalog,
            InstalledModProbe installedModProbe
    ) {
        Objects.requireNonNull(catalog, "native asset catalog");
        Objects.requireNonNull(installedModProbe, "installed mod probe");
        // A TreeSet sorts and deduplicates, so if required IDs [b, a, b] are all missing, the
        // message lists [a, b].
        var missing = new TreeSet<String>();
        for (var requiredMod : catalog.requiredRuntimeModIds()) {
            if (!satisfied(requiredMod, installedModProbe)) {
                missing.add(requiredMod);
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        throw new IllegalStateException("Pinned catalog generation "
                + catalog.boundCatalogRootSha256()
                + " requires missing runtime mods " + missing);
    }

    private static boolean satisfied(String requiredMod, InstalledModProbe installedModProbe) {
        // Checks run cheapest first: platform ID, then the ID itself, then the local successor,
        // then ModSuccession's list.
        if (MINECRAFT_PLATFORM_ID.equals(requiredMod)
                || installedModProbe.isLoaded(requiredMod)) {
            return true;
        }
        // For example, a requirement on zcraft_decorations is met when b7_ruins is loaded, before
        // ModSuccession is consulted.
        var defaultSuccessor = SUCCESSORS.get(requiredMod);
        if (defaultSuccessor != null && installedModProbe.isLoaded(defaultSuccessor)) {
            return true;
        }
        for (var successor : ModSuccession.successorsOf(requiredMod)) {
            if (installedModProbe.isLoaded(successor)) {
                return true;
            }
        }
        return false;
    }

    @FunctionalInterface
    private interface InstalledModProbe {
        boolean isLoaded(String modId);
    }
}
