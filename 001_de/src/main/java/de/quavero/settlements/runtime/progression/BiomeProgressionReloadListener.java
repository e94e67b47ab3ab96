/*
 * Reloads the biome progression resource in Minecraft's two-phase reload. prepare reads the whole
 * JSON resource into a string and decodes it into a definition. apply passes that definition to
 * the catalog's replace and logs the resulting hash, thresholds and generation. A missing resource
 * and any read or decode failure are raised as JsonParseException carrying the resource id.
 */
package de.quavero.settlements.runtime.progression;

import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import de.quavero.settlements.common.progression.BiomeProgressionCodec;
import de.quavero.settlements.common.progression.BiomeProgressionDefinition;
import de.quavero.settlements.runtime.DtcSettlements;

import java.io.IOException;
import java.io.Reader;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/** Loads the required biome progression resource and replaces the catalog's analysis snapshot. */
public final class BiomeProgressionReloadListener
        extends SimplePreparableReloadListener<BiomeProgressionDefinition> {
    public static final Identifier LISTENER_ID = DtcSettlements.id("biome_progression");
    public static final Identifier RESOURCE =
        DtcSettlements.id("progression/biome_progression.json");
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected BiomeProgressionDefinition prepare(ResourceManager manager, ProfilerFiller profiler) {
        // The resource is required; absence fails the prepare phase instead of leaving the
        // previous definition in place silently.
        Resource resource = manager.getResource(RESOURCE)
            .orElseThrow(() -> new JsonParseException("Missing required DTC biome progression " + RESOURCE));
        try (Reader reader = resource.openAsReader()) {
            StringBuilder json = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) >= 0) json.append(buffer, 0, read);
            return BiomeProgressionCodec.decode(json.toString());
        } catch (IOException | RuntimeException exception) {
            throw new JsonParseException("Cannot load DTC biome progression " + RESOURCE, exception);
        }
    }

    @Override
    protected void apply(BiomeProgressionDefinition prepared, ResourceManager manager,
                         ProfilerFiller profiler) {
        // replace validates and may throw IllegalArgumentException here in the apply phase; the
        // logged values come from the returned snapshot, not from the catalog getters.
        BiomeProgressionCatalog.Snapshot snapshot = BiomeProgressionCatalog.get().replace(prepared);
        LOGGER.info(
            "Loaded DTC biome progression: id={}, hash={}, thresholds={}, generation={}",
            prepared.progressionId(),
            snapshot.definitionHash(),
            snapshot.missionThresholds(),
            snapshot.generation()
        );
    }
}
