/*
 * Turns a radar snapshot into the single target the HUD should point at. With no mission it is the
 * trader, or nothing if the trader dimension is blank. With a mission, the phase decides between
 * the mission's primary position and the trader, and a different State is set for each case. Each
 * target keeps the mission fields and an Identity built from its target key.
 */
package de.quavero.settlements.runtime.client;

import de.quavero.settlements.runtime.network.RadarSnapshotPayload;

import java.util.Locale;

/** Pure HUD target selection from a radar snapshot. */
final class RadarPresentationModel {
	private RadarPresentationModel() {}

	static Target select(RadarSnapshotPayload payload) {
		// A blank trader dimension means there is no trader to show, so the result is null.
		if (!payload.missionPresent())
			return payload.traderDimension().isBlank() ? null : trader(payload, State.TRADER);
		// The phase is upper-cased with the root locale, so "objective_active" matches too.
		// Unknown phases fall back to the plain trader state.
		return switch (payload.missionPhase().toUpperCase(Locale.ROOT)) {
			case "TRAVEL_TO_RALLY", "TRADE_ROUTE" -> mission(payload, State.MISSION_RALLY);
			case "OBJECTIVE_ACTIVE" -> mission(payload, State.MISSION_OBJECTIVE);
			case "OBJECTIVE_COMPLETE", "RETURN_TO_TRADER", "REWARD_AVAILABLE" -> trader(payload, State.RETURN_TO_TRADER);
			default -> trader(payload, State.TRADER);
		};
	}

	/** Selects the trader target only, ignoring any mission. */
	static Target traderOnly(RadarSnapshotPayload payload) {
		return payload.traderDimension().isBlank() ? null : trader(payload, State.TRADER);
	}

	private static Target trader(RadarSnapshotPayload s, State state) {
		return new Target(state, s.traderDimension(), s.traderX(), s.traderY(), s.traderZ(), s.traderTargetKey(),
				s.traderName(), s.traderSymbol(), s.traderTier(), s.missionType(), s.missionTier(), s.missionPhase(),
				0, new Identity(s.traderTargetKey()));
	}

	private static Target mission(RadarSnapshotPayload s, State state) {
		return new Target(state, s.primaryDimension(), s.primaryX(), s.primaryY(), s.primaryZ(),
				s.primaryTargetKey(), s.primaryName(), s.primarySymbol(), s.primaryTier(), s.missionType(),
				s.missionTier(), s.missionPhase(), s.objectiveTargetKind(), new Identity(s.primaryTargetKey()));
	}

	enum State { TRADER, MISSION_RALLY, MISSION_OBJECTIVE, RETURN_TO_TRADER }
	record Target(State state, String dimension, int x, int y, int z, String targetKey, String name,
			String symbol, int tier, String missionType, int missionTier, String missionPhase,
			int objectiveTargetKind, Identity identity) {}
	/**
	 * Identity holds only the target key, so two targets with equal keys have equal identities
	 * whatever their other fields.
	 */
	record Identity(String targetKey) {}
}
