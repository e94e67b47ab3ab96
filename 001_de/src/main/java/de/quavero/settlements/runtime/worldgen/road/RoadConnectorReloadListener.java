/*
 * Loads road connector profiles from the JSON files under dtc_road_connectors during a resource
 * reload. prepare reads and decodes every file in the background phase. apply then runs on the
 * game thread, replaces the RoadConnectorCatalog contents with the resulting list and logs the new
 * snapshot. A single unreadable or invalid file aborts the whole load; it is not skipped.
 */
package de.quavero.settlements.runtime.worldgen.road;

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
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public final class RoadConnectorReloadListener
    extends SimplePreparableReloadListener<List<RoadConnectorProfile>> {
    public static final Identifier LISTENER_ID = DtcSettlements.id("dynamic_road_connectors");
    public static final String RESOURCE_DIRECTORY = "dtc_road_connectors";
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected List<RoadConnectorProfile> prepare(
        ResourceManager manager,
        ProfilerFiller filler
    ) {
        var resources = manager.listResources(
            RESOURCE_DIRECTORY,
            identifier -> identifier.getPath().endsWith(".json")
        );
        var entries = new ArrayList<>(resources.entrySet());
        // listResources returns a map with no guaranteed order. Sorting by identifier makes the
        // parse order, and therefore which failure is reported first, the same on every run.
        entries.sort(Map.Entry.comparingByKey());
        var profiles = new ArrayList<RoadConnectorProfile>(entries.size());
        for (var entry : entries) {
            // The reader is closed even when parsing throws.
            try (Reader reader = entry.getValue().openAsReader()) {
                profiles.add(RoadConnectorProfile.CODEC.parse(
                    JsonOps.INSTANCE,
                    JsonParser.parseReader(reader)
                ).getOrThrow());
            } catch (RuntimeException | IOException exception) {
                throw new JsonParseException(
                    "Cannot load road connector profile " + entry.getKey(),
                    exception
                );
            }
        }
        // The result is ordered by profile id, independent of file path.
        return profiles.stream()
            .sorted(Comparator.comparing(RoadConnectorProfile::profileId))
            .toList();
    }

    @Override
    protected void apply(
        List<RoadConnectorProfile> profiles,
        ResourceManager manager,
        ProfilerFiller filler
    ) {
        // replace returns the new catalog snapshot, whose size, generation and fingerprint are
        // logged.
        RoadConnectorCatalog.Snapshot snapshot = RoadConnectorCatalog.get().replace(profiles);
        LOGGER.info(
            "Loaded {} dynamic road connector profiles, generation={}, fingerprint={}",
            snapshot.profilesById().size(),
            snapshot.generation(),
            snapshot.fingerprint()
        );
    }
}
