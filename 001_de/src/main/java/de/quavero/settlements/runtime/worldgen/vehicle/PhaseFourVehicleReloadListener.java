/*
 * Loads vehicle templates during a resource reload. prepare reads a profile document and a
 * spawn-palette document and adapts them into templates. It turns a missing file, a read or parse
 * error, or an adapter failure into a JsonParseException. apply then passes the list to the
 * catalog's replace and logs the template count and the generation. Since these failures stop in
 * prepare, replace only receives a list that adapted fully. replace can still reject that list if
 * some zone ends up with no template.
 */
package de.quavero.settlements.runtime.worldgen.vehicle;

import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.vehicle.VehicleProfileDocument;
import de.quavero.settlements.common.vehicle.VehicleSpawnPaletteDocument;
import de.quavero.settlements.runtime.DtcSettlements;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/** Parses only reviewed Phase-4 vehicle data; missing or invalid resources never publish candidates. */
public final class PhaseFourVehicleReloadListener extends SimplePreparableReloadListener<List<VehicleTemplate>> {
    public static final Identifier LISTENER_ID = DtcSettlements.id("phase_four_vehicles");
    private static final Identifier PROFILES = DtcSettlements.id("loot/vehicle_profiles.json");
    private static final Identifier PALETTE = DtcSettlements.id("worldgen/vehicle_palette.json");
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected List<VehicleTemplate> prepare(ResourceManager manager, ProfilerFiller profiler) {
        VehicleProfileDocument profiles = read(manager, PROFILES, VehicleProfileDocument.class);
        VehicleSpawnPaletteDocument palette = read(manager, PALETTE, VehicleSpawnPaletteDocument.class);
        try {
            // Adapter errors are wrapped so they surface as the same exception type as read
            // failures.
            return VehicleTemplateAdapter.adapt(profiles, palette);
        } catch (RuntimeException exception) {
            throw new JsonParseException("Cannot adapt reviewed Phase-4 vehicle contracts", exception);
        }
    }

    @Override
    protected void apply(List<VehicleTemplate> prepared, ResourceManager manager, ProfilerFiller profiler) {
        // This replaces only the catalog's analysis snapshot. The runtime snapshot is taken from
        // the live analysis epoch.
        PhaseFourVehicleCatalog.Snapshot snapshot = PhaseFourVehicleCatalog.get().replace(prepared);
        LOGGER.info("Loaded {} atomic two-part Phase-4 vehicle templates, generation={}", snapshot.allTemplates().size(),
                snapshot.generation());
    }

    private static <T> T read(ResourceManager manager, Identifier id, Class<T> type) {
        // An absent resource throws at once instead of producing an empty template list.
        Resource resource = manager.getResource(id).orElseThrow(() -> new JsonParseException("Missing vehicle resource " + id));
        try (Reader reader = resource.openAsReader()) {
            StringBuilder json = new StringBuilder();
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) >= 0) json.append(buffer, 0, read);
            return DtcJson.fromJson(json.toString(), type);
        } catch (IOException | RuntimeException exception) {
            throw new JsonParseException("Cannot read vehicle resource " + id, exception);
        }
    }
}
