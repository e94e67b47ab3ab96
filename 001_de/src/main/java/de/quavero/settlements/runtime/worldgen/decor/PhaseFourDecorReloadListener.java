/*
 * Loads the decor contract during a resource reload. prepare reads the whole JSON resource into a
 * string, parses it with DtcJson and validates it. apply passes the result to
 * PhaseFourDecorCatalog and logs counts from the returned snapshot. SimplePreparableReloadListener
 * runs prepare off the main thread and apply afterwards on it, so only apply touches the catalog.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.runtime.DtcSettlements;

import java.io.IOException;
import java.io.Reader;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public final class PhaseFourDecorReloadListener extends SimplePreparableReloadListener<PhaseFourDecorDocument> {
    public static final Identifier LISTENER_ID =
        DtcSettlements.id("phase_four_static_decor");
    public static final Identifier RESOURCE =
        DtcSettlements.id("worldgen/phase_four_static_decor.json");
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected PhaseFourDecorDocument prepare(ResourceManager manager, ProfilerFiller profiler) {
        // A missing resource throws instead of falling back to an empty contract.
        Resource resource = manager.getResource(RESOURCE)
            .orElseThrow(() -> new JsonParseException("Missing Phase-4 decor contract " + RESOURCE));
        try (Reader reader = resource.openAsReader()) {
            StringBuilder json = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) >= 0) {
                json.append(buffer, 0, read);
            }
            return DtcJson.fromJson(json.toString(), PhaseFourDecorDocument.class).validated();
        } catch (IOException | RuntimeException exception) {
            throw new JsonParseException("Cannot load Phase-4 decor contract", exception);
        }
    }

    @Override
    protected void apply(
        PhaseFourDecorDocument prepared, ResourceManager manager, ProfilerFiller profiler) {
        // The logged counts and generation come from the snapshot that replace returns, not from
        // the prepared document.
        PhaseFourDecorCatalog.Snapshot snapshot =
            PhaseFourDecorCatalog.get().replace(prepared);
        LOGGER.info(
            "Loaded {} natural + {} roadside loot-free Phase-4 biome decor palettes, generation={}",
            snapshot.palettesByBiome().size(), snapshot.roadsidePalettesByBiome().size(),
            snapshot.generation());
    }
}
