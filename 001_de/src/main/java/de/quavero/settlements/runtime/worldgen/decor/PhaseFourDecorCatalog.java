/*
 * Holds Phase-4 decor palettes keyed by biome. replace validates a document and builds maps of
 * normal and roadside palettes. From those it derives legacy copies holding only entries whose
 * minimum generator version is 0. It then publishes an immutable Snapshot with a fresh generation
 * through an AtomicReference. snapshot() reads the live analysis epoch's data instead, falling
 * back to the empty bootstrap when no epoch is live.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.Identifier;

public final class PhaseFourDecorCatalog {
	/**
	 * Bootstrap has generation 0 and empty maps, so the first replace yields generation 1.
	 */
	private static final Snapshot BOOTSTRAP = new Snapshot(0L, Map.of(), Map.of(), Map.of(), Map.of());
	private static final PhaseFourDecorCatalog INSTANCE = new PhaseFourDecorCatalog();
	private final AtomicLong generation = new AtomicLong();
	private final AtomicReference<Snapshot> analysis = new AtomicReference<>(BOOTSTRAP);
	private PhaseFourDecorCatalog() {}
	public static PhaseFourDecorCatalog get() { return INSTANCE; }
	public Snapshot snapshot() {
		DtcAnalysisEpoch live = DtcAnalysisEpochStore.get().state().liveCandidate();
		return live == null ? BOOTSTRAP : live.bundle().phaseFourDecor();
	}
	public Snapshot analysisSnapshot() { return analysis.get(); }

	public Snapshot replace(PhaseFourDecorDocument document) {
		// Runs before any map is built; its return value is not used.
		document.validated();
		Map<Identifier, PhaseFourDecorDocument.Palette> byBiome = new LinkedHashMap<>();
		// Sorting is stable and the later put wins, so when two palettes share a biome id, the one
		// later in document order is kept. Identifier.parse throws on a malformed biome id.
		document.palettes().stream().sorted(Comparator.comparing(PhaseFourDecorDocument.Palette::biomeId))
				.forEach(palette -> byBiome.put(Identifier.parse(palette.biomeId()), palette));
		Map<Identifier, PhaseFourDecorDocument.Palette> roadsideByBiome = new LinkedHashMap<>();
		document.roadsidePalettes().stream()
				.sorted(Comparator.comparing(PhaseFourDecorDocument.Palette::biomeId))
				.forEach(palette -> roadsideByBiome.put(
						Identifier.parse(palette.biomeId()), palette));
		Map<Identifier, PhaseFourDecorDocument.Palette> legacyByBiome = legacyPalettes(byBiome);
		Map<Identifier, PhaseFourDecorDocument.Palette> legacyRoadsideByBiome =
				legacyPalettes(roadsideByBiome);
		// Map.copyOf makes unmodifiable copies with unspecified iteration order, so the sorted
		// insertion order does not survive into the snapshot.
		Snapshot next = new Snapshot(generation.incrementAndGet(), Map.copyOf(byBiome),
				Map.copyOf(roadsideByBiome), legacyByBiome, legacyRoadsideByBiome);
		analysis.set(next);
		return next;
	}
	public record Snapshot(long generation,
			Map<Identifier, PhaseFourDecorDocument.Palette> palettesByBiome,
			Map<Identifier, PhaseFourDecorDocument.Palette> roadsidePalettesByBiome,
			Map<Identifier, PhaseFourDecorDocument.Palette> legacyPalettesByBiome,
			Map<Identifier, PhaseFourDecorDocument.Palette> legacyRoadsidePalettesByBiome) {}

	/** Copies each palette keeping only entries with minimum generator version 0. */
	private static Map<Identifier, PhaseFourDecorDocument.Palette> legacyPalettes(
			Map<Identifier, PhaseFourDecorDocument.Palette> source) {
		Map<Identifier, PhaseFourDecorDocument.Palette> result = new LinkedHashMap<>();
		// A palette with entries at versions 0, 0 and 2 keeps two entries. A palette whose entries
		// are all filtered out stays in the map with an empty list.
		source.forEach((biome, palette) -> result.put(biome,
				new PhaseFourDecorDocument.Palette(palette.biomeId(), palette.attemptsPerChunk(),
						palette.maxPlacementsPerChunk(), palette.entries().stream()
								.filter(entry -> entry.minimumGeneratorVersion() == 0)
								.toList())));
		return Map.copyOf(result);
	}
}
