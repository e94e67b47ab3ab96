/*
 * Chooses a HUD icon from a mission id string and an objective target kind.
 */
package de.quavero.settlements.runtime.client;

/** Icon choice for a mission objective. */
final class MissionObjectivePresentation {
	private MissionObjectivePresentation() {
	}

	static DtcPixelIcons.Icon icon(String missionId, int targetKind) {
		// Only CLEAR_AND_FETCH with target kind 0 falls to the search icon through the default
		// branch.
		boolean locate = missionId.equals("CLEAR_AND_FETCH") && targetKind == 0;
		return switch (missionId) {
			case "BURIED_SUPPLIES", "FETCH_SUPPLIES" -> DtcPixelIcons.Icon.SEARCH;
			case "FETCH_TOOLS" -> DtcPixelIcons.Icon.TOOL;
			case "FETCH_MEDICAL" -> DtcPixelIcons.Icon.MEDICINE;
			default -> locate ? DtcPixelIcons.Icon.SEARCH : DtcPixelIcons.Icon.OBJECTIVE;
		};
	}
}
