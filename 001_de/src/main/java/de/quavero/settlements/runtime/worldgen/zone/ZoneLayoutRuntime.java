/*
 * Links a server level's DtcCityWorldV10ChunkGenerator to a zone layout snapshot; other generators
 * give empty results, or an exception when binding explicitly. The macro biome source is looked
 * up, and seed-bound if nothing is bound yet. The chosen snapshot's progression hash is checked
 * against the pinned worldgen bundle before the snapshot is bound to the source and written to
 * ZoneLayoutSavedData. So a rejected hash never reaches either step.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import de.quavero.settlements.runtime.index.ZoneLayoutSavedData;
import de.quavero.settlements.runtime.progression.BiomeProgressionCatalog;
import de.quavero.settlements.runtime.worldgen.authority.PinnedWorldgenContexts;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcMacroBiomeSource;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

public final class ZoneLayoutRuntime {
    private ZoneLayoutRuntime() {
    }

    public static Optional<ZoneLayoutSnapshot> persistSelectedLayout(ServerLevel level) {
        Optional<DtcMacroBiomeSource> sourceOptional = selectedSource(level);
        if (sourceOptional.isEmpty()) {
            return Optional.empty();
        }
        DtcMacroBiomeSource source = sourceOptional.orElseThrow();
        ZoneLayoutSavedData saved = ZoneLayoutSavedData.get(level.getServer());
        // A snapshot already in saved data takes priority over the source's one; orElseThrow fails
        // if neither holds a snapshot.
        ZoneLayoutSnapshot selected = saved.snapshot()
                .orElseGet(() -> source.boundSnapshot().orElseThrow());
        validateProgressionHash(level, selected.progressionHash());
        source.bindInitializationSnapshot(level.getSeed(), selected);
        saved.initialize(selected);
        return Optional.of(selected);
    }

    public static Optional<ZoneLayoutSnapshot> selectedLayout(ServerLevel level) {
        return selectedSource(level).map(source -> {
            // Reads only the source's bound snapshot and persists nothing.
            ZoneLayoutSnapshot selected = source.boundSnapshot().orElseThrow();
            validateProgressionHash(level, selected.progressionHash());
            return selected;
        });
    }

    public static ZoneLayoutSnapshot bindAndPersistSelectedLayout(
            ServerLevel level, ZoneLayoutSnapshot selected) {
        DtcMacroBiomeSource source = selectedSource(level)
                .orElseThrow(() -> new IllegalStateException(
                        "DTC layout binding requires the progression generator"));
        // Checked before binding so that a mismatched caller-chosen snapshot is neither bound nor
        // saved.
        validateProgressionHash(level, selected.progressionHash());
        source.bindInitializationSnapshot(level.getSeed(), selected);
        ZoneLayoutSavedData.get(level.getServer()).initialize(selected);
        return selected;
    }

    private static Optional<DtcMacroBiomeSource> selectedSource(ServerLevel level) {
        if (level.getChunkSource().getGenerator()
                instanceof DtcCityWorldV10ChunkGenerator generator) {
            DtcMacroBiomeSource source = generator.macroBiomeSource();
            // Binds the seed only when nothing is bound, so a lookup never overwrites an existing
            // layout.
            if (source.boundSnapshot().isEmpty()) {
                source.bindSeed(level.getSeed());
            }
            return Optional.of(source);
        }
        return Optional.empty();
    }

    static void validateProgressionHash(ServerLevel level, String selectedHash) {
        BiomeProgressionCatalog.Snapshot progression = PinnedWorldgenContexts.get()
                .require(level)
                .bundle()
                .biomeProgression();
        // An unloaded progression skips the check; only a loaded one that rejects the hash throws.
        if (progression.loaded() && !progression.acceptsLayoutHash(selectedHash)) {
            throw new IllegalStateException(
                    "selected DTC world preset progression hash " + selectedHash
                            + " does not match loaded progression "
                            + progression.definitionHash());
        }
    }
}
