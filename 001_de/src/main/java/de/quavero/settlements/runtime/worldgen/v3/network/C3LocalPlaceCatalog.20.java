/*
 * Holds a world seed and macro zone and nests a persistent authority that answers lazy candidate
 * searches for exact local placements. Primary-outpost proposals are grouped into immutable
 * domains capped at one lazy page and ranked by gateway tier. The authority keeps scan and
 * conflict work budgets, caches of domains and accepted outpost selections, and reject counters.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.road.profile.PrimaryTraderRoadProfilePlanner;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public final class C3LocalPlaceCatalog {
	private final long worldSeed;
	private final MacroZone zone;

	/** The primary-outpost proposals of one owning city and outpost variant, at most one lazy page. */
	private record PrimaryOutpostDomain(List<PrimaryOutpostDomainEntry> entries) {
		private PrimaryOutpostDomain {
			entries = List.copyOf(Objects.requireNonNull(entries, "primary outpost proposal domain"));
			// The cap keeps a domain within a single lazy page, so 256 entries are accepted and
			// 257 throw.
			if (entries.size() > 256) {
				throw new IllegalArgumentException("primary outpost proposal domain exceeds one lazy page");
			}
		}

		private PrimaryOutpostDomainEntry entry(int child) {
			// Out-of-range indices give null rather than an exception, so with 256 entries child
			// 256 or child -1 yields null.
			return child >= 0 && child < entries.size() ? entries.get(child) : null;
		}
	}

	private record PrimaryOutpostDomainEntry(RegionalSettlementPlan.Point anchor, PrimaryOutpostProposal proposal,
			boolean preferred, long stableTie) {
		private PrimaryOutpostDomainEntry {
			Objects.requireNonNull(anchor, "primary outpost proposal anchor");
			Objects.requireNonNull(proposal, "primary outpost proposal");
		}

		/** 0 when the best-ranked gateway candidate is a city-edge gateway, otherwise 1. */
		private int tierRank(long worldSeed) {
			// Only the first ranked candidate decides the tier, and an empty ranking makes
			// getFirst throw.
			C3PrimaryTraderGatewayPlanner.GatewayCandidate first = C3PrimaryTraderGatewayPlanner.rankedCandidates(
					worldSeed, proposal.proposal()).getFirst();
			return proposal.geometry(first).selectionTier()
					== WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE ? 0 : 1;
		}
	}

	private static final class PersistentLazyAuthority
			implements LazyC3CandidateSearch.Authority<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> {
		private final LazyPreparation preparation;
		private final LazySessionConstraints constraints;
		/**
		 * Scan work and conflict work are budgeted apart, each created with a 50000000 limit, so
		 * exhausting one does not spend the other.
		 */
		private final LazyCumulativeWorkBudget scanWork = new LazyCumulativeWorkBudget("scan-work-budget", 50000000L);
		private final LazyCumulativeWorkBudget conflictWork = new LazyCumulativeWorkBudget("conflict-work-budget",
				50000000L);
		/**
		 * Fifteen template slots, filled by index.
		 */
		private final C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate[] frozenTemplates = new C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate[15];
		private final HashMap<PrimaryOutpostDomainKey, PrimaryOutpostDomain> primaryOutpostDomains = new HashMap<>();
		private final HashMap<PrimaryOutpostSelectionKey, LazyPrimaryTraderOutpostSelection> acceptedPrimaryOutposts = new HashMap<>();
		/**
		 * These counters tally accepted seals and each kind of rejection.
		 */
		private long acceptedSeals;
		private long exactLocationRejects;
		private long gatewayRejects;
		private long nativeEnvelopeRejects;
		/**
		 * incrementExact makes an overflowing count throw ArithmeticException instead of wrapping
		 * negative.
		 */
		private final LazyWorkRecorder coverageWork = () -> coverageDistanceChecks = Math.incrementExact(coverageDistanceChecks);

		PersistentLazyAuthority(LazyPreparation preparation, LazySessionConstraints constraints) {
			this.preparation = preparation;
			this.constraints = constraints;
		}
	}
}
