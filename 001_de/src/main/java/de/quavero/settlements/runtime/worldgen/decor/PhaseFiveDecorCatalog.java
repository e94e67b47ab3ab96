package de.quavero.settlements.runtime.worldgen.decor;

import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;

import java.util.Objects;

/**
 * Thread-safe read model for the Phase-5 decor palette.
 *
 * <p>The bootstrap snapshot contains no palette.
 */
public final class PhaseFiveDecorCatalog {

	/**
	 * The bootstrap palette is null at generation 0, so readers must handle a null palette.
	 */
	private static final Snapshot BOOTSTRAP = new Snapshot(null, 0L);
	private static final PhaseFiveDecorCatalog INSTANCE = new PhaseFiveDecorCatalog();

	private volatile Snapshot analysis = BOOTSTRAP;

	private PhaseFiveDecorCatalog() {
	}

	public static PhaseFiveDecorCatalog get() {
		return INSTANCE;
	}

	/** Return the live analysis epoch's palette, or the empty bootstrap when no epoch is live. */
	public Snapshot snapshot() {
		// Reads the live epoch's bundle, not the field, so replace() does not change what this
		// returns.
		DtcAnalysisEpoch live = DtcAnalysisEpochStore.get().state().liveCandidate();
		return live == null ? BOOTSTRAP : live.bundle().phaseFiveDecor();
	}

	/** Latest snapshot produced by {@link #replace}. */
	public Snapshot analysisSnapshot() {
		return analysis;
	}

	/** Validate and replace the immutable analysis snapshot. */
	public synchronized Snapshot replace(DecorPalette palette) {
		DecorPaletteValidator.validate(Objects.requireNonNull(palette, "Phase-5 decor palette"));
		analysis = new Snapshot(palette, analysis.generation() + 1L);
		return analysis;
	}

	public record Snapshot(DecorPalette palette, long generation) {}
}
