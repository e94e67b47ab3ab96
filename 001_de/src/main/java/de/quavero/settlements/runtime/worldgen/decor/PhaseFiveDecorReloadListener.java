/*
 * Loads one fixed JSON resource on resource reload. prepare reads it, parses it with Gson and
 * decodes it with DecorPalette.CODEC. apply passes the decoded palette to the Phase-5 catalog,
 * which validates it and raises the generation, then logs the loot-entry count.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import de.quavero.settlements.runtime.DtcSettlements;

import java.io.IOException;
import java.io.Reader;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public final class PhaseFiveDecorReloadListener extends SimplePreparableReloadListener<DecorPalette> {

	public static final Identifier LISTENER_ID = DtcSettlements.id("phase_five_loot_decor");
	public static final Identifier RESOURCE = DtcSettlements.id("decor_palette/start_forest_ground.json");
	private static final Logger LOGGER = LogUtils.getLogger();

	@Override
	protected DecorPalette prepare(ResourceManager manager, ProfilerFiller profiler) {
		// A missing resource throws here, outside the try, so it is not wrapped a second time.
		Resource resource = manager.getResource(RESOURCE).orElseThrow(
				() -> new JsonParseException("Missing Phase-5 decor palette " + RESOURCE)
		);
		// The catch also covers the JsonParseException from getOrThrow, so a decode error ends up
		// as the cause of "Cannot load Phase-5 decor palette".
		try (Reader reader = resource.openAsReader()) {
			return DecorPalette.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader))
					.getOrThrow(message -> new JsonParseException("Invalid Phase-5 decor palette: " + message));
		} catch (IOException | RuntimeException exception) {
			throw new JsonParseException("Cannot load Phase-5 decor palette", exception);
		}
	}

	@Override
	protected void apply(DecorPalette prepared, ResourceManager manager, ProfilerFiller profiler) {
		// Validation happens here rather than in prepare. A palette that decodes but breaks a
		// validator rule throws IllegalArgumentException, and the catalog keeps its previous
		// snapshot because replace validates before assigning.
		var snapshot = PhaseFiveDecorCatalog.get().replace(prepared);
		// Counts only LOOT-role entries for the log line.
		long lootEntries = prepared.entries().stream()
				.filter(entry -> entry.role() == DecorPalette.Role.LOOT)
				.count();
		LOGGER.info(
				"Loaded Phase-5 loot decor palette {} with {} loot entries, generation={}",
				prepared.paletteId(),
				lootEntries,
				snapshot.generation()
		);
	}
}
