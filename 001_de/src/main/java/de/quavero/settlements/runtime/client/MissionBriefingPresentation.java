/*
 * Builds the components the mission briefing shows: translated texts, a POI name with a readable
 * fallback, a description key chosen by site or mission type, the tier label as literal text, and
 * the badge's horizontal offset.
 */
package de.quavero.settlements.runtime.client;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Texts of the trader screen's mission briefing: translations, POI names and the tier badge. */
final class MissionBriefingPresentation {
    private static final String WILDERNESS = "b7_settlements:wilderness_buried_site";
    /** Distance of the tier badge from the right edge of the header. */
    private static final int HEADER_TIER_X = 62;

    private MissionBriefingPresentation() {
    }

    static MutableComponent text(String key) {
        return Component.translatable(key);
    }

    /**
     * A POI is named by its building id, e.g. "b7_settlements:haus2" reads "poi.b7_settlements.haus2"
     * and falls back to "Haus2".
     */
    static MutableComponent poiName(String poiId) {
        if (poiId == null || poiId.isBlank()) return Component.translatable("gui.b7_settlements.trader.unknown_poi");
        // Keeps the part after the first colon; an id without a colon keeps its whole text, since
        // indexOf gives -1 and the substring starts at 0.
        String path = poiId.substring(poiId.indexOf(':') + 1);
        // Example: "b7_settlements:ruins/old_mill" gives the fallback "Ruins old mill" and the key
        // "poi.b7_settlements.ruins.old_mill".
        String fallback = path.isEmpty() ? poiId
                : Character.toUpperCase(path.charAt(0)) + path.substring(1).replace('_', ' ').replace('/', ' ');
        return Component.translatableWithFallback("poi." + poiId.replace(':', '.').replace('/', '.'), fallback);
    }

    /** Wilderness excavations have their own briefing; other POIs are described by mission type. */
    static String descriptionKey(String poiId, String missionType) {
        if (WILDERNESS.equals(poiId)) return "gui.b7_settlements.trader.mission_description.wilderness_buried";
        // missionType must not be null; it is lowercased with the root locale so the key does not
        // depend on the system language.
        return "gui.b7_settlements.trader.mission_description." + missionType.toLowerCase(Locale.ROOT);
    }

    static Component stufe(String stufe) {
        return Component.literal(stufe);
    }

    static int kopfStufeX() {
        return HEADER_TIER_X;
    }
}
