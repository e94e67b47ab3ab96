/*
 * Answers the core API's danger-zone query by sampling the macro zone of the selected world layout
 * at a block column, seeded with the level seed. The sampled zone is then translated one-to-one
 * into the API's zone enum. A level without a selected layout reports the starting forest
 * everywhere.
 */
package de.quavero.settlements.runtime.compat;

import de.morau.dtccore.api.DangerZone;
import de.morau.dtccore.api.DangerZoneApi;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import de.quavero.settlements.runtime.worldgen.zone.MacroZoneSampler;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutRuntime;

import net.minecraft.server.level.ServerLevel;

public final class DtcDangerZoneProvider implements DangerZoneApi.Provider {
    @Override
    public DangerZone zoneAt(ServerLevel level, int blockX, int blockZ) {
        return ZoneLayoutRuntime.selectedLayout(level)
                .map(layout -> map(MacroZoneSampler.sample(layout, level.getSeed(), blockX, blockZ)))
                .orElse(DangerZone.START_FOREST);
    }

    /**
     * The switch expression has no default, so a new MacroZone constant fails compilation until it
     * gets a case here.
     */
    public static DangerZone map(MacroZone zone) {
        return switch (zone) {
            case START_FOREST -> DangerZone.START_FOREST;
            case BURNT_FOREST -> DangerZone.BURNT_FOREST;
            case DESERT -> DangerZone.DESERT;
            case SNOW -> DangerZone.SNOW;
            case RADIOACTIVE -> DangerZone.RADIOACTIVE;
        };
    }
}
