/*
 * Links player levels from another mod into `Schutz` through reflection. `an` looks up a static
 * `level(UUID)` method by class name once. If it finds the method, it puts a function into
 * `Schutz.stufe` that calls it and maps any failure to -1. If it does not, the default that
 * returns unknown stays in place.
 */
package de.calsator.gemeinschaft;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Verbindet den Landschutz mit b7_survival: Spielerstufen kommen aus dessen Stufen-Schnittstelle.
 * Die Schnittstelle wird nur über ihren Namen gesucht, weil b7_survival nicht mitgebaut wird; fehlt
 * sie oder scheitert ein Aufruf, bleibt die Stufe unbekannt (-1). Ist auch b7_core geladen, ersetzt
 * {@link KernBruecke} die Stufe danach.
 */
final class SurvivalBruecke {

    private static final Logger LOGGER = LogUtils.getLogger();
    /** Statische Methode {@code int level(UUID)} von b7_survival. */
    static final String API = "com.ixnovik.survival.api.PlayerLevelApi";

    private SurvivalBruecke() {}

    static void an() {
        Method level;
        try {
            // `getMethod` finds only public methods; a missing class or a failed class load ends
            // here with a warning.
            level = Class.forName(API).getMethod("level", UUID.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            LOGGER.warn("B7GEMEINSCHAFT b7_survival ohne Stufen-Schnittstelle {}, Stufen bleiben unbekannt", API);
            return;
        }
        // The looked-up `Method` is captured once, so later calls do no further lookup; it is
        // invoked with a null target because the method is static.
        Schutz.stufe = uuid -> {
            try {
                // A null or non-number result counts as unknown.
                return level.invoke(null, uuid) instanceof Number n ? n.intValue() : -1;
            } catch (ReflectiveOperationException | RuntimeException e) {
                // Runtime failures from the call are caught too, so a broken level source cannot
                // break protection checks.
                return -1;
            }
        };
    }
}
