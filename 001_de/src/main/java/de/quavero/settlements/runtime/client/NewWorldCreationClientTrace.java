/*
 * Times the client's part of new-world creation, from the confirmed create click to the point
 * where the player can act. begin stores the click time and opens a loading-status session, and
 * cancel abandons that session. completeIfControllable is meant to be polled: it finishes the
 * session once a player and level exist and the mouse is grabbed.
 */
package de.quavero.settlements.runtime.client;

import de.quavero.settlements.runtime.worldgen.terrain.NewWorldLoadingStatus;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client half of the new-world creation timeline. */
final class NewWorldCreationClientTrace {
	private static final Logger LOGGER = LoggerFactory.getLogger(NewWorldCreationClientTrace.class);
	/**
	 * A click time of 0 means no timeline is running. progressSession is the id from
	 * NewWorldLoadingStatus and is handed back on cancel or complete.
	 */
	private static volatile long createClickedNanos; private static volatile long progressSession;

	private NewWorldCreationClientTrace() {}

	static void begin() {
		createClickedNanos = System.nanoTime();
		progressSession = NewWorldLoadingStatus.begin();
		LOGGER.info("DTC new-world client timeline started at confirmed Create World click");
	}

	/**
	 * The session is read before the fields are zeroed, so the status tracker gets the id that was
	 * open.
	 */
	static void cancel() { long session = progressSession; createClickedNanos = 0L; progressSession = 0L; NewWorldLoadingStatus.cancel(session); }

	static void completeIfControllable() {
		long start = createClickedNanos;
		if (start == 0L) return;
		Minecraft minecraft = Minecraft.getInstance();
		// Returns and is retried on a later poll until all three conditions hold.
		if (minecraft.player == null || minecraft.level == null || !minecraft.mouseHandler.isMouseGrabbed()) return;
		long session = progressSession; createClickedNanos = 0L; progressSession = 0L; NewWorldLoadingStatus.complete(session);
		// Logs the elapsed milliseconds as a decimal; for example, 2,500,000,000 ns logs as
		// 2500.0.
		LOGGER.info("DTC new-world client timeline complete: clickToControllableMs={}, player={}, levelReady=true, screenClosed=true",
				(System.nanoTime() - start) / 1_000_000.0, minecraft.player.getGameProfile().name());
	}

	static boolean active() { return createClickedNanos != 0L; }
}
