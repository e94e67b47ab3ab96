/*
 * Holds the vehicle template snapshots. snapshot reads the templates bundled with the live
 * analysis epoch, and falls back to an empty generation-0 snapshot when no epoch is live.
 * analysisSnapshot returns whatever replace last built. replace groups the incoming templates by
 * zone and publishes the result through an atomic reference, so readers see the old snapshot or
 * the new one as a whole.
 */
package de.quavero.settlements.runtime.worldgen.vehicle;

import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/** Thread-safe source of two-part Phase-4 vehicle templates. */
public final class PhaseFourVehicleCatalog {
    private static final Snapshot BOOTSTRAP = new Snapshot(0L, Map.of(), List.of());
    private static final PhaseFourVehicleCatalog INSTANCE = new PhaseFourVehicleCatalog();

    /**
     * Counts successful replace calls. It is bumped only after every zone check has passed, so a
     * rejected list uses up no generation number.
     */
    private final AtomicLong generation = new AtomicLong();
    private final AtomicReference<Snapshot> analysis = new AtomicReference<>(BOOTSTRAP);

    private PhaseFourVehicleCatalog() {}

    public static PhaseFourVehicleCatalog get() {
        return INSTANCE;
    }

    public Snapshot snapshot() {
        DtcAnalysisEpoch live = DtcAnalysisEpochStore.get().state().liveCandidate();
        return live == null ? BOOTSTRAP : live.bundle().phaseFourVehicles();
    }

    public Snapshot analysisSnapshot() { return analysis.get(); }

    public Snapshot replace(List<VehicleTemplate> templates) {
        EnumMap<MacroZone, List<VehicleTemplate>> byZone = new EnumMap<>(MacroZone.class);
        for (MacroZone zone : MacroZone.values()) {
            // Each zone's templates are ordered by id. A template that lists several zones appears
            // in the list of each one.
            List<VehicleTemplate> values = templates.stream()
                    .filter(template -> template.zones().contains(zone))
                    .sorted(Comparator.comparing(VehicleTemplate::id))
                    .toList();
            // Every MacroZone needs at least one template. Otherwise the whole list is rejected
            // and the previous analysis snapshot stays in place.
            if (values.isEmpty()) throw new IllegalArgumentException("vehicle zone is empty: " + zone);
            byZone.put(zone, values);
        }
        Snapshot next = new Snapshot(generation.incrementAndGet(), Map.copyOf(byZone), List.copyOf(templates));
        analysis.set(next);
        return next;
    }

    public record Snapshot(long generation, Map<MacroZone, List<VehicleTemplate>> templatesByZone, List<VehicleTemplate> allTemplates) {}
}
