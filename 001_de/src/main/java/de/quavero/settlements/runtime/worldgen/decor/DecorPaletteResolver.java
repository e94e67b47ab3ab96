/*
 * Picks the block to place for a decor entry from a caller-supplied Availability view.
 * resolveBlock checks the optional mod first and then the primary block. Failures go through
 * fallbackOrDisabled, which tries the fallback only under USE_FALLBACK.
 */
package de.quavero.settlements.runtime.worldgen.decor;

import java.util.Objects;
import java.util.Optional;

/** Install-independent decor resolution through an explicitly supplied availability view. */
public final class DecorPaletteResolver {
	private DecorPaletteResolver() {}
	public enum Status { PRIMARY, FALLBACK, DISABLED_MISSING_OPTIONAL_MOD, DISABLED_MISSING_BLOCK }
	/**
	 * Rule: a block id is present exactly when the status is PRIMARY or FALLBACK, and a null
	 * Optional counts as empty.
	 */
	public record Resolution(Status status, Optional<String> blockId) {
		public Resolution { Objects.requireNonNull(status, "decor resolution status"); blockId = blockId == null ? Optional.empty() : blockId;
			if ((status == Status.PRIMARY || status == Status.FALLBACK) != blockId.isPresent()) {
				throw new IllegalArgumentException("resolved decor status and block id disagree");
			}
		}
		public boolean resolved() { return blockId.isPresent(); }
	}
	public interface Availability { boolean isModLoaded(String modId); boolean isBlockAvailable(String blockId); }

	public static Resolution resolveBlock(DecorPalette.Entry entry, Availability availability) {
		Objects.requireNonNull(entry, "decor entry"); Objects.requireNonNull(availability, "decor availability");
		if (entry.optionalMod().isPresent()) {
			DecorPalette.OptionalMod optionalMod = entry.optionalMod().orElseThrow();
			// If the mod is missing, the primary block is never queried. With USE_FALLBACK, an
			// available fallback gives FALLBACK and an unavailable one gives
			// DISABLED_MISSING_OPTIONAL_MOD.
			if (!availability.isModLoaded(optionalMod.modId())) {
				return fallbackOrDisabled(optionalMod, availability, Status.DISABLED_MISSING_OPTIONAL_MOD);
			}
		}
		if (availability.isBlockAvailable(entry.blockId())) {
			return new Resolution(Status.PRIMARY, Optional.of(entry.blockId()));
		}
		// The mod is loaded but the primary block is missing, so the fallback is still tried. If
		// that also fails, the result is DISABLED_MISSING_BLOCK.
		if (entry.optionalMod().isPresent()) {
			return fallbackOrDisabled(entry.optionalMod().orElseThrow(), availability, Status.DISABLED_MISSING_BLOCK);
		}
		return new Resolution(Status.DISABLED_MISSING_BLOCK, Optional.empty());
	}

	private static Resolution fallbackOrDisabled(DecorPalette.OptionalMod optionalMod, Availability availability,
		Status disabledStatus) {
		if (optionalMod.missingBehavior() == DecorPalette.MissingOptionalModBehavior.USE_FALLBACK) {
			// orElseThrow cannot fail here, because OptionalMod's constructor requires a fallback
			// id for USE_FALLBACK.
			String fallback = optionalMod.fallbackBlockId().orElseThrow();
			if (availability.isBlockAvailable(fallback)) return new Resolution(Status.FALLBACK, Optional.of(fallback));
		}
		return new Resolution(disabledStatus, Optional.empty());
	}
}
