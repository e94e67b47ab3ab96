/*
 * Logs a fixed text at most once per instance, however many threads call einmal.
 */
package de.calsator.leistung.server;

import de.calsator.leistung.B7Leistung;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Eine Meldung, die nur beim ersten Mal ins Log geht.
 */
public final class Meldung {

	private final String text;
	/**
	 * The flag stays true after the first einmal, so the instance never logs again.
	 */
	private final AtomicBoolean gemeldet = new AtomicBoolean();

	public Meldung(String text) {
		this.text = text;
	}

	/** Meldet beim ersten Aufruf; jeder weitere Aufruf tut nichts. */
	public void einmal() {
		// compareAndSet lets exactly one of several racing threads log.
		if (gemeldet.compareAndSet(false, true)) {
			B7Leistung.LOGGER.info("B7LEISTUNG aktiv: {}", text);
		}
	}
}
