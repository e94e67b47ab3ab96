/*
 * Holds one flag saying whether advance computation is allowed. `serverStart` turns it on, and
 * `serverGestartet` then sets it from the config, switching it off if the value cannot be read,
 * and logs the result.
 */
package de.calsator.leistung;

/**
 * Ob die Zusatzstadt-Planung auf Verdacht vorausrechnen darf: während des Serverstarts immer,
 * danach nur mit {@code zusatzstadt_vorausrechnen_im_spiel}.
 */
final class Voraus {

    /**
     * Volatile, because it is written from server lifecycle events and may be read by planning
     * threads.
     */
    private static volatile boolean erlaubt;

    private Voraus() {
    }

    static void serverStart() {
        erlaubt = true;
    }

    static void serverGestartet() {
        boolean imSpiel;
        try {
            imSpiel = B7Leistung.WELTGEN_VORAUS_IM_SPIEL.get();
        } catch (RuntimeException e) {
            // A config value that cannot be read counts as off, so after the start nothing is
            // computed in advance.
            imSpiel = false;
        }
        erlaubt = imSpiel;
        B7Leistung.LOGGER.info("B7LEISTUNG Vorausrechnen im Spiel {}", erlaubt ? "an" : "aus");
    }
}
