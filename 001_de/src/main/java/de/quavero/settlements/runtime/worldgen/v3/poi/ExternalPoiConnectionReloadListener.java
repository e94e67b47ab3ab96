/*
 * Loads every JSON document under worldgen/external_poi_connections, from all namespaces, during a
 * resource reload. The prepare step decodes each file with ExternalPoiConnectionDocument.CODEC,
 * joins the profiles and sorts them; the apply step then hands the list to the catalog singleton
 * and logs the resulting snapshot. A single bad file fails the whole prepare step rather than
 * being skipped.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import de.quavero.settlements.runtime.DtcSettlements;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/** Loads data-driven POI access profiles as part of the resource reload. */
public final class ExternalPoiConnectionReloadListener
        extends SimplePreparableReloadListener<List<ExternalPoiConnectionProfile>> {
    public static final Identifier LISTENER_ID = DtcSettlements.id("external_poi_connections_v1");
    public static final String RESOURCE_DIRECTORY = "worldgen/external_poi_connections";
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected List<ExternalPoiConnectionProfile> prepare(
            ResourceManager manager, ProfilerFiller profiler
    ) {
        Map<Identifier, Resource> resources = manager.listResources(
                RESOURCE_DIRECTORY,
                id -> id.getPath().endsWith(".json")
        );
        ArrayList<Map.Entry<Identifier, Resource>> files = new ArrayList<>(resources.entrySet());
        // The map's iteration order is not relied on; sorting by identifier fixes the order in
        // which profiles are concatenated.
        files.sort(Map.Entry.comparingByKey());
        ArrayList<ExternalPoiConnectionProfile> result = new ArrayList<>();
        for (Map.Entry<Identifier, Resource> file : files) {
            // try-with-resources closes the reader even when parsing or decoding throws.
            try (Reader reader = file.getValue().openAsReader()) {
                ExternalPoiConnectionDocument document =
                        ExternalPoiConnectionDocument.CODEC.parse(
                                JsonOps.INSTANCE, JsonParser.parseReader(reader)
                        ).getOrThrow();
                result.addAll(document.profiles());
            } catch (RuntimeException | IOException exception) {
                throw new JsonParseException(
                        "Cannot load external POI profile document " + file.getKey(),
                        exception
                );
            }
        }
        // Profiles are sorted by selector, with structureTag false before true. Duplicates are
        // kept, and because the stream is ordered the stable sort leaves equal keys in file order.
        return result.stream().sorted(Comparator
                .comparing(ExternalPoiConnectionProfile::selector)
                .thenComparing(ExternalPoiConnectionProfile::structureTag))
                .toList();
    }

    @Override
    protected void apply(
            List<ExternalPoiConnectionProfile> prepared, ResourceManager manager,
            ProfilerFiller profiler
    ) {
        // apply runs after prepare has finished, so the catalog is replaced only with a fully
        // decoded list.
        ExternalPoiConnectionCatalog.Snapshot snapshot =
                ExternalPoiConnectionCatalog.get().replace(prepared);
        LOGGER.info(
                "Loaded {} external POI connection profiles, generation={}, fingerprint={}",
                snapshot.profiles().size(), snapshot.generation(), snapshot.fingerprint()
        );
    }
}
