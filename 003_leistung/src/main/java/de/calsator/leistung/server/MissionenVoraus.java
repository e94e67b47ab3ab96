/*
 * Reports the size of the mission stock and clears it on request, both through Missionen.
 */
package de.calsator.leistung.server;

import de.calsator.leistung.Missionen;

/**
 * Missionen voraus: berechnet Missionen vorab, bevor ein Spieler die Tafel öffnet. Aus mit
 * {@code -Db7.leistung.missionen_voraus=false}.
 */
public final class MissionenVoraus {

	/**
	 * The property is read once at class load. It stays on when the property is missing or has any
	 * value other than "false", in any letter case.
	 */
	public static final boolean AN = !"false".equalsIgnoreCase(System.getProperty("b7.leistung.missionen_voraus"));

	private MissionenVoraus() {
	}

	public static String bericht() {
		return "Missionen voraus: " + Missionen.vorrat() + " vorr\u00e4tig";
	}

	/** Leert den Vorrat am Server-Ende. */
	public static void leeren() {
		Missionen.leeren();
	}
}
