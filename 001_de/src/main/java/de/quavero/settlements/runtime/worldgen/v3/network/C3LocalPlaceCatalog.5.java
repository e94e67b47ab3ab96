/*
 * Declares private value types that check their components in compact constructors, throwing on
 * null references or out-of-range numbers, so any instance that exists has already passed these
 * checks.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class C3LocalPlaceCatalog {

	/** Identity of one v8 primary outpost candidate: variant, child index, template and domain entry. */
	private record V8PrimaryOutpostCandidate(int variantOrdinal, int childIndex,
			C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
			PrimaryOutpostDomainEntry entry) {
		private V8PrimaryOutpostCandidate {
			Objects.requireNonNull(template, "v8 primary outpost template");
			Objects.requireNonNull(entry, "v8 primary outpost domain entry");
			// childIndex must lie in 0..255 (255 passes, 256 throws), while variantOrdinal only
			// needs to be non-negative.
			if (variantOrdinal < 0 || childIndex < 0 || childIndex >= 256) {
				throw new IllegalArgumentException("v8 primary outpost candidate identity is invalid");
			}
		}
	}

	/** Memo key for one primary road route on a given routing revision and grid step. */
	private record PrimaryRoadRouteKey(long routingRevision, int gridStep,
			WorldBlueprintV3.EntranceSpec cityGateway,
			WorldBlueprintV3.EntranceSpec outpostEntrance,
			WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier) {
		/**
		 * Only the references are null-checked; routingRevision and gridStep are accepted as
		 * given, and record equality compares all five components.
		 */
		private PrimaryRoadRouteKey {
			Objects.requireNonNull(cityGateway, "primary road-route memo city gateway");
			Objects.requireNonNull(outpostEntrance, "primary road-route memo outpost entrance");
			Objects.requireNonNull(tier, "primary road-route memo gateway tier");
		}
	}

	@FunctionalInterface
	private interface PrimaryRoadRouteLookup {
		/**
		 * Takes a grid view and the same entrances and tier a PrimaryRoadRouteKey holds, without
		 * its revision and step.
		 */
		RegionalGridRoutePlanner.Route route(
				RegionalGridRoutePlanner.RoutingGridView routingGrid,
				WorldBlueprintV3.EntranceSpec cityGateway,
				WorldBlueprintV3.EntranceSpec outpostEntrance,
				WorldBlueprintV3.PrimaryTraderGatewaySelectionTier tier);
	}

	/** A broad placement prefix with its primary outpost and coverage witness floor. */
	private record V8BroadPrefixAttempt(List<BroadPlacement> placements,
			V8PrimaryOutpostCandidate primaryOutpost, int coverageWitnessFloor) {
		private V8BroadPrefixAttempt {
			// List.copyOf keeps later changes to the caller's list out of the record, and it
			// throws on null elements.
			placements = List.copyOf(Objects.requireNonNull(
					placements, "v8 broad prefix placements"));
			Objects.requireNonNull(primaryOutpost, "v8 broad prefix primary outpost");
			// The floor must lie in 2..size. With three placements, floors 2 and 3 pass while 1
			// and 4 throw, and fewer than two placements always throws.
			if (placements.size() < 2 || coverageWitnessFloor < 2
					|| coverageWitnessFloor > placements.size()) {
				throw new IllegalArgumentException(
						"v8 broad prefix lacks a covered owner/outpost interval");
			}
		}
	}
}
