package de.calsator.gemeinschaft;

import de.morau.dtccore.api.AreaProtectionApi;
import de.morau.dtccore.api.CharacterProgressionApi;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Verbindet den Landschutz mit b7_core: Spielerstufen kommen aus dem Fortschrittszustand des Kerns,
 * und der Landschutz wird als Bereichsschutz-Anbieter beim Kern registriert.
 */
final class KernBruecke {

    private static boolean registriert;

    private KernBruecke() {}

    static void an() {
        // Stufe aus dem Fortschrittszustand des Kerns; ohne Eintrag gilt -1.
        Schutz.stufe = uuid -> CharacterProgressionApi.snapshot(uuid)
                .map(CharacterProgressionApi.Snapshot::level)
                .orElse(-1);

        // The stufe function is replaced on every call, but the provider is registered only once.
        if (registriert) return;
        registriert = true;

        // Fremde Ansprüche: Platzieren wird immer verweigert, sonst nur bei unendlicher Härte.
        // Nur Spieler außerhalb von Kreativ- und Zuschauermodus werden geprüft.
        AreaProtectionApi.registerProvider(
                Identifier.fromNamespaceAndPath(Gemeinschaft.ID, "land_claim"),
                (level, pos, operation, subject) -> {
                    // Non-player subjects, such as machines or mobs, are never blocked by claims.
                    if (!(subject instanceof ServerPlayer sp)) return AreaProtectionApi.Decision.PASS;
                    if (sp.isCreative() || sp.isSpectator()) return AreaProtectionApi.Decision.PASS;
                    Daten.Anspruch an = Schutz.fremderAnspruch(level.getServer(), Mc.dim(level),
                            pos.getX(), pos.getZ(), sp.getStringUUID());
                    if (an == null) return AreaProtectionApi.Decision.PASS;
                    // Placing on a foreign claim is always denied. Other operations with finite
                    // hardness pass here; breaking them is only slowed by Ereignisse.abbautempo.
                    if (operation == AreaProtectionApi.Operation.PLACE) {
                        // Hinweis an den Spieler, warum das Platzieren scheitert.
                        Anzeige.verweigert(sp, an);
                        return AreaProtectionApi.Decision.DENY;
                    }
                    if (Schutz.haerte(level.getServer(), an) == Double.POSITIVE_INFINITY) {
                        return AreaProtectionApi.Decision.DENY;
                    }
                    return AreaProtectionApi.Decision.PASS;
                });
    }
}
