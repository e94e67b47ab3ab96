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
			// One lazy page holds at most 256 children, so a child index from a candidate id can
			// address every entry.
			if (entries.size() > 256) {
				throw new IllegalArgumentException("primary outpost proposal domain exceeds one lazy page");
			}
		}

		private PrimaryOutpostDomainEntry entry(int child) {
			// Out-of-range children yield null, which callers treat as an incompatible or invalid
			// candidate.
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
			// Ranked gateway candidates must be non-empty; getFirst throws on an empty list.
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
		 * Scan work covers terminal coverage checks and conflict work covers pairwise checks. Each
		 * is capped at 50,000,000 recorded units over the whole session.
		 */
		private final LazyCumulativeWorkBudget scanWork = new LazyCumulativeWorkBudget("scan-work-budget", 50000000L);
		private final LazyCumulativeWorkBudget conflictWork = new LazyCumulativeWorkBudget("conflict-work-budget",
				50000000L);
		/**
		 * One slot per ordinal; terminal coverage also caps targetCount at 15.
		 */
		private final C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate[] frozenTemplates = new C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate[15];
		/**
		 * Domains are keyed by routing revision, so a revision change builds a fresh domain
		 * instead of reusing a stale one.
		 */
		private final HashMap<PrimaryOutpostDomainKey, PrimaryOutpostDomain> primaryOutpostDomains = new HashMap<>();
		private final HashMap<PrimaryOutpostSelectionKey, LazyPrimaryTraderOutpostSelection> acceptedPrimaryOutposts = new HashMap<>();
		private long acceptedSeals;
		private long exactLocationRejects;
		private long gatewayRejects;
		private long nativeEnvelopeRejects;

		private record PrimaryOutpostDomainKey(int owningCityCandidateId, int outpostVariant, long routingRevision) {}

		private record PrimaryOutpostSelectionKey(int owningCityCandidateId, int outpostCandidateId,
				long routingRevision) {}
		/**
		 * Each coverage distance check adds one; overflow throws ArithmeticException through
		 * incrementExact.
		 */
		private final LazyWorkRecorder coverageWork = () -> coverageDistanceChecks = Math.incrementExact(coverageDistanceChecks);

		PersistentLazyAuthority(LazyPreparation preparation, LazySessionConstraints constraints) {
			this.preparation = preparation;
			this.constraints = constraints;
		}

		@Override
		public boolean cheapCompatible(int ordinal, int candidateId, int[] selected, int selectedDepth) {
			// A candidate is only judged as the next ordinal directly after the selected prefix.
			// Any other depth is treated as incompatible.
			if (validCandidateForOrdinal(ordinal, candidateId) && selected != null && selectedDepth == ordinal) {
				C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate proposedTemplate = template(ordinal, candidateId);
				// Templates are compared by identity. After a freeze, only the exact frozen
				// template instance passes for that ordinal.
				if (frozenTemplates[ordinal] != null && frozenTemplates[ordinal] != proposedTemplate) {
					return false;
				}
				// Primary outposts are only checked against earlier fleet traders here. Their fit
				// with the owning city comes from the domain entry, and later places check the
				// outpost road in primaryOutpostRoadCompatible.
				if (isPrimaryOutpostOrdinal(ordinal)) {
					PrimaryOutpostDomainEntry entry = primaryOutpostEntry(candidateId, selected[0]);
					if (entry == null) {
						return false;
					}
					LocalPlaceEnvelope.PlacedEnvelope proposed = proposedTemplate.envelope()
							.at(entry.anchor().x(), entry.anchor().z());
					for (DynamicRegionalPlanner.FleetTraderEnvelope earlier : constraints.earlierFleetTraders) {
						LocalPlaceEnvelope.PlacedEnvelope other = earlier.envelope()
								.at(earlier.anchor().x(), earlier.anchor().z());
						conflictWork.record();
						if (!proposed.hasMinimumGap(other, 1000)) {
							return false;
						}
					}
					return true;
				}
				RegionalSettlementPlan.Point proposedAnchor = point(ordinal, candidateId, selected, selectedDepth);
				LocalPlaceEnvelope.PlacedEnvelope proposed = proposedTemplate.envelope()
						.at(proposedAnchor.x(), proposedAnchor.z());
				if (C3LocalPlaceCatalog.isTrader(proposedTemplate)) {
					for (DynamicRegionalPlanner.FleetTraderEnvelope earlier : constraints.earlierFleetTraders) {
						LocalPlaceEnvelope.PlacedEnvelope other = earlier.envelope()
								.at(earlier.anchor().x(), earlier.anchor().z());
						conflictWork.record();
						if (!proposed.hasMinimumGap(other, 1000)) {
							return false;
						}
					}
				}
				RegionalSettlementPlan.Point proposedPort = C3LocalPlaceCatalog.outwardPort(proposedTemplate,
						proposedAnchor);
				// Each earlier ordinal is checked in turn: envelope gap, then route pair, then
				// reachability between outward ports. The cheap gap test short-circuits the route
				// checks.
				for (int previous = 0; previous < selectedDepth; previous++) {
					int previousCandidate = selected[previous];
					C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate existingTemplate = template(previous,
							previousCandidate);
					RegionalSettlementPlan.Point existingAnchor = point(previous, previousCandidate, selected,
							selectedDepth);
					LocalPlaceEnvelope.PlacedEnvelope existing = existingTemplate.envelope()
							.at(existingAnchor.x(), existingAnchor.z());
					// Two traders keep the wide trader gap; every other pair keeps the ordinary place gap.
					int minimumGap = C3LocalPlaceCatalog.isTrader(proposedTemplate)
							&& C3LocalPlaceCatalog.isTrader(existingTemplate) ? 1000 : 96;
					conflictWork.record();
					if (!proposed.hasMinimumGap(existing, minimumGap) || !constraints.routePairAllowed(previous,
							existingAnchor, ordinal, proposedAnchor, conflictWork)
							|| !constraints.reachabilityAllowed(C3LocalPlaceCatalog.outwardPort(existingTemplate,
							existingAnchor), proposedPort, conflictWork)) {
						return false;
					}
				}
				// With depth above 1, ordinals 0 (city) and 1 (outpost) are both present, so
				// selected[1] exists.
				if (selectedDepth > 1 && !primaryOutpostRoadCompatible(selected, selectedDepth, proposed)) {
					return false;
				}
				return true;
			}
			return false;
		}

		@Override
		public int terminalConflictDepth(int[] complete, int targetCount) {
			// Coverage is only judged on a full proposal of 1 to 15 ordinals; anything else
			// throws.
			if (complete != null && complete.length == targetCount && targetCount >= 1 && targetCount <= 15) {
				LocalPlaceEnvelope.PlacedEnvelope[] placed = new LocalPlaceEnvelope.PlacedEnvelope[targetCount];
				for (int ordinal = 0; ordinal < targetCount; ordinal++) {
					C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = template(ordinal, complete[ordinal]);
					RegionalSettlementPlan.Point anchor = point(ordinal, complete[ordinal], complete, targetCount);
					placed[ordinal] = template.envelope().at(anchor.x(), anchor.z());
				}
				// Distances already computed for a matching prefix are reused so coverage only
				// scans the changed suffix.
				long[] reusablePrefixNearestDistances = matchesTerminalPrefix(complete, targetCount);
				return C3LocalPlaceCatalog.terminalCoverageConflictDepth(preparation.coverageCells(), placed,
						reusablePrefixNearestDistances, scanWork, coverageWork);
			}
			throw new IllegalArgumentException("C3 lazy coverage received an incomplete proposal");
		}

		@Override
		public long revision() {
			return preparation.exactUnaryAuthority().exactLocalPlacementUnaryAuthorityRevision();
		}

		@Override
		public LazyC3CandidateSearch.ExactDecision<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> exact(int ordinal,
				int candidateId, int[] complete, int targetCount) {
			C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = template(ordinal, candidateId);
			RegionalSettlementPlan.Point anchor = point(ordinal, candidateId, complete, targetCount);
			GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult result = Objects.requireNonNull(preparation.exactUnaryAuthority()
					.exactLocalPlacementUnaryPreflight(preparation.grid().zone(), ordinal, template.evidence(),
					template.envelope(), template.gateway(), anchor), "C3 persistent lazy exact unary result");
			long currentRevision = revision();
			// The preflight must answer for exactly this zone, ordinal, template hash and anchor,
			// and the revision is read after the preflight. A revision change during the preflight
			// therefore ends in the IllegalStateException below.
			if (result.matches(preparation.grid().zone(), ordinal, template.evidence().templateHash(), anchor)
					&& result.routingAuthorityRevision() == currentRevision) {
				if (isPrimaryOutpostOrdinal(ordinal)) {
					// A physically rejected outpost is counted like any other place. An accepted
					// one skips that counting and adds its seal at the end instead.
					if (!result.accepted()) {
						recordPhysicalExactDecision(result);
						return LazyC3CandidateSearch.ExactDecision.reject(currentRevision, result.failure());
					}
					PrimaryOutpostDomainEntry entry = Objects.requireNonNull(primaryOutpostEntry(candidateId,
							complete[0]), "C3 exact primary-outpost domain entry");
					PrimaryOutpostProposal proposal = entry.proposal();
					HashMap<String, RegionalGridRoutePlanner.RouteSeal> acceptedSealsByCandidate = new HashMap<>();
					// Each gateway candidate is sealed; a changed authority revision makes the outcome unknown.
					C3PrimaryTraderGatewayPlanner.SelectionOutcome outcome = C3PrimaryTraderGatewayPlanner.selectCandidates(preparation.worldSeed(),
							proposal.proposal(), (city, gatewayCandidate) -> {
						PrimaryOutpostGeometry geometry = proposal.geometry(gatewayCandidate);
						// The seal is bracketed by two revision reads, so an authority change
						// during sealing, whether reported by the seal or seen as a revision
						// change, yields UNKNOWN instead of a reject that might not hold.
						long beforeSeal = revision();
						RegionalGridRoutePlanner.RouteSeal seal = Objects.requireNonNull(preparation.routingGrid()
								.seal(geometry.route()), "primary outpost route seal");
						long afterSeal = revision();
						if (!seal.authorityChanged() && beforeSeal == afterSeal) {
							if (!seal.accepted()) {
								return C3PrimaryTraderGatewayPlanner.ExactStatus.REJECT;
							}
							// An accepted seal must keep the proposed center line, since the
							// outpost geometry and gateway envelope were derived from it.
							if (!seal.route().centerLine().equals(geometry.route().centerLine())) {
								throw new IllegalStateException("primary outpost seal changed its road geometry");
							}
							// The road profile planner signals an unprofileable route with
							// IllegalArgumentException. That gateway is rejected and the next
							// ranked candidate is tried.
							try {
								PrimaryTraderRoadProfilePlanner.plan(primaryTraderSegmentLengths(seal.route()
										.centerLine()), seal.route().naturalFirstAirY());
							} catch (IllegalArgumentException unprofileable) {
								return C3PrimaryTraderGatewayPlanner.ExactStatus.REJECT;
							}
							// Seals are kept by gateway candidate id so the route of whichever
							// candidate the selector finally picks can be recovered below.
							acceptedSealsByCandidate.put(gatewayCandidate.candidateId(), seal);
							return C3PrimaryTraderGatewayPlanner.ExactStatus.ACCEPT;
						}
						return C3PrimaryTraderGatewayPlanner.ExactStatus.UNKNOWN;
					});
					if (outcome.status() == C3PrimaryTraderGatewayPlanner.ExactStatus.UNKNOWN) {
						// Unknown outcomes carry the revision read now, not the one captured
						// before the gateway seals, because sealing may have moved it.
						return LazyC3CandidateSearch.ExactDecision.unknown(revision(),
								"primary-outpost-route-authority-unknown");
					}
					if (outcome.status() == C3PrimaryTraderGatewayPlanner.ExactStatus.REJECT) {
						gatewayRejects = Math.incrementExact(gatewayRejects);
						return LazyC3CandidateSearch.ExactDecision.reject(currentRevision,
								"PRIMARY_TRADER_OUTPOST_GATEWAYS_EXACT_REJECTED");
					}
					C3PrimaryTraderGatewayPlanner.GatewayCandidate selectedGateway = Objects.requireNonNull(outcome.selectedCandidate(),
							"accepted primary outpost gateway candidate");
					PrimaryOutpostGeometry selectedGeometry = proposal.geometry(selectedGateway);
					RegionalGridRoutePlanner.Route sealedRoute = Objects.requireNonNull(acceptedSealsByCandidate.get(selectedGateway.candidateId()),
							"accepted primary outpost route").route();
					LazyPrimaryTraderOutpostSelection selection = new LazyPrimaryTraderOutpostSelection(complete[0],
							candidateId, primaryOutpostId(template, candidateId),
							primaryOutpostEdgeId(template, candidateId), primaryOutpostRotation(template),
							selectedGeometry.cityTraderGateway(), selectedGeometry.outpostGateway(),
							selectedGeometry.selectionTier(), sealedRoute, selectedGeometry.gatewayRoadEnvelope(), 5,
							primaryOutpostRoadMaterialProfile(template), true,
							selectedGeometry.shortestBoundsGapBlocks());
					// Keyed by routing revision too, so a selection made under an older authority
					// is never returned for a newer one.
					acceptedPrimaryOutposts.put(new PrimaryOutpostSelectionKey(complete[0], candidateId,
							currentRevision), selection);
					// Counted only after the selection is stored, so a reject or unknown above
					// leaves the counters unchanged.
					acceptedSeals = Math.incrementExact(acceptedSeals);
					return LazyC3CandidateSearch.ExactDecision.accept(currentRevision, result);
				}
				recordPhysicalExactDecision(result);
				return result.accepted() ? LazyC3CandidateSearch.ExactDecision.accept(currentRevision, result)
						: LazyC3CandidateSearch.ExactDecision.reject(currentRevision, result.failure());
			}
			throw new IllegalStateException("C3 persistent lazy exact unary result escaped its request");
		}

		/**
		 * An accepted result must carry failure stage NONE. Stages outside the unary set throw
		 * rather than being miscounted.
		 */
		private void recordPhysicalExactDecision(GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult result) {
			if (result.accepted()) {
				if (result.failureStage() != DynamicRegionalPlanner.ExactPlacementFailureStage.NONE) {
					throw new IllegalStateException("accepted C3 lazy exact result carries a failure stage");
				}
				acceptedSeals = Math.incrementExact(acceptedSeals);
				return;
			}
			switch (result.failureStage()) {
				case EXACT_LOCATION:
				case FLEET_TRADER:
					exactLocationRejects = Math.incrementExact(exactLocationRejects);
					break;
				case GATEWAY:
				case WORLD_COORDINATE:
					gatewayRejects = Math.incrementExact(gatewayRejects);
					break;
				case SURFACE_PREFLIGHT:
				case FINAL_ENVELOPE:
					nativeEnvelopeRejects = Math.incrementExact(nativeEnvelopeRejects);
					break;
				default:
					throw new IllegalStateException("C3 lazy primitive exact result carries a non-unary failure stage: "
							+ result.failureStage());
			}
		}

		/**
		 * The whole selection is frozen at once. Refreezing an ordinal with a different template
		 * instance throws.
		 */
		private void freezeTemplates(int[] candidateIds, int targetCount) {
			if (candidateIds != null && candidateIds.length == targetCount) {
				for (int ordinal = 0; ordinal < targetCount; ordinal++) {
					C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate selected = template(ordinal, candidateIds[ordinal]);
					C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate frozen = frozenTemplates[ordinal];
					if (frozen != null && frozen != selected) {
						throw new IllegalStateException("C3 lazy authored template changed after freeze");
					}
					frozenTemplates[ordinal] = selected;
				}
				return;
			}
			throw new IllegalArgumentException("C3 lazy template freeze escaped its selection");
		}

		private C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate frozenTemplate(int ordinal) {
			// Throws when the ordinal is out of range or has not been frozen yet.
			C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate frozen = ordinal >= 0 && ordinal < frozenTemplates.length
					? frozenTemplates[ordinal] : null;
			return Objects.requireNonNull(frozen, "C3 lazy frozen template");
		}

		private C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template(int ordinal, int candidateId) {
			if (!validCandidateForOrdinal(ordinal, candidateId)) {
				throw new IllegalArgumentException("C3 lazy candidate escaped its authored variant partition");
			}
			return preparation.scheduledVariants().get(ordinal).get(variantIndex(candidateId));
		}

		private RegionalSettlementPlan.Point point(int candidateId) {
			int encodedOwner = candidateOwner(candidateId);
			return C3LocalPlaceCatalog.lazyFinePoint(preparation.ownerCells(), spatialOwner(encodedOwner),
					LazyC3CandidateSearch.childIndex(candidateId));
		}

		/** Primary outposts take their anchor from the owning city's domain; other places from their owner cell. */
		private RegionalSettlementPlan.Point point(int ordinal, int candidateId, int[] selected, int selectedDepth) {
			// Primary outposts take their anchor from the owning city's domain; other places from
			// their owner cell.
			if (!isPrimaryOutpostOrdinal(ordinal)) {
				return point(candidateId);
			}
			if (selected != null && selectedDepth >= 1 && selected.length >= selectedDepth) {
				PrimaryOutpostDomainEntry entry = primaryOutpostEntry(candidateId, selected[0]);
				if (entry == null) {
					throw new IllegalArgumentException("C3 primary outpost candidate escaped its owning-city domain");
				}
				return entry.anchor();
			}
			throw new IllegalArgumentException("C3 primary outpost point lacks its owning-city prefix");
		}

		private boolean isPrimaryOutpostOrdinal(int ordinal) {
			return preparation.trigger() == C3V7Preparation.Trigger.PRIMARY_COARSE_READY
					&& C3RegionalRoleSchedule.isPrimaryOutpostTotalOrdinal(preparation.roleSchedulePlanVersion(),
					preparation.grid().zone(), ordinal);
		}

		/** Builds or reuses the outpost domain, cached per routing revision. */
		private PrimaryOutpostDomain primaryOutpostDomain(int owningCityCandidateId, int outpostVariant) {
			// The owning city must be valid for ordinal 0 and the outpost variant must index the
			// ordinal-1 variant list.
			if (validCandidateForOrdinal(0, owningCityCandidateId) && outpostVariant >= 0
					&& outpostVariant < preparation.scheduledVariants().get(1).size()) {
				long routingRevision = preparation.routingGrid().routingAuthorityRevision();
				PrimaryOutpostDomainKey key = new PrimaryOutpostDomainKey(owningCityCandidateId, outpostVariant,
						routingRevision);
				PrimaryOutpostDomain cached = primaryOutpostDomains.get(key);
				if (cached != null) {
					return cached;
				}
				C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate cityTemplate = template(0, owningCityCandidateId);
				RegionalSettlementPlan.Point cityAnchor = point(owningCityCandidateId);
				C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate outpostTemplate = preparation.scheduledVariants()
						.get(1).get(outpostVariant);
				PrimaryOutpostDomain created = C3LocalPlaceCatalog.primaryOutpostDomain(preparation.worldSeed(),
						preparation.grid().zone(), preparation.routingGrid(), null, owningCityCandidateId, cityTemplate,
						cityAnchor, outpostVariant, outpostTemplate,
						preparation.scheduledStencils().get(1).get(outpostVariant));
				// If the routing revision moved while the domain was built, the result may mix two
				// authorities, so planning turns unknown and nothing is cached under the old key.
				if (preparation.routingGrid().routingAuthorityRevision() != routingRevision) {
					throw new LazyC3CandidateSearch.PlanningUnknownException("LAZY_C3_PLANNING_UNKNOWN:reason=primary-outpost-domain-authority-changed");
				}
				primaryOutpostDomains.put(key, created);
				return created;
			}
			throw new IllegalArgumentException("C3 primary outpost domain escaped its city/template authority");
		}

		private PrimaryOutpostDomainEntry primaryOutpostEntry(int outpostCandidateId, int owningCityCandidateId) {
			if (validCandidateForOrdinal(1, outpostCandidateId) && validCandidateForOrdinal(0, owningCityCandidateId)) {
				int outpostOwner = candidateOwner(outpostCandidateId);
				// An outpost candidate belongs to a city's domain only when both share a spatial
				// owner cell; otherwise there is no entry.
				if (spatialOwner(outpostOwner) != spatialOwner(candidateOwner(owningCityCandidateId))) {
					return null;
				}
				return primaryOutpostDomain(owningCityCandidateId, variantIndexFromOwner(outpostOwner))
						.entry(LazyC3CandidateSearch.childIndex(outpostCandidateId));
			}
			return null;
		}

		/** True when at least one ranked gateway road stays clear of the proposed and all later placed envelopes. */
		private boolean primaryOutpostRoadCompatible(int[] selected, int selectedDepth,
				LocalPlaceEnvelope.PlacedEnvelope proposed) {
			// selected[0] is the owning city and selected[1] the outpost, matching the argument
			// order of primaryOutpostEntry.
			PrimaryOutpostDomainEntry entry = primaryOutpostEntry(selected[1], selected[0]);
			if (entry == null) {
				return false;
			}
			for (C3PrimaryTraderGatewayPlanner.GatewayCandidate road : C3PrimaryTraderGatewayPlanner.rankedCandidates(preparation.worldSeed(),
					entry.proposal().proposal())) {
				// A gateway road crossing the proposed place is skipped. Only one fully clear
				// ranked road is needed.
				if (road.gatewayRoadEnvelope().overlaps(proposed)) {
					continue;
				}
				boolean clear = true;
				// Ordinals 0 and 1 are the road's own endpoints, so only placed envelopes from
				// ordinal 2 up are tested.
				for (int ordinal = 2; ordinal < selectedDepth; ordinal++) {
					C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = template(ordinal, selected[ordinal]);
					RegionalSettlementPlan.Point anchor = point(ordinal, selected[ordinal], selected, selectedDepth);
					if (road.gatewayRoadEnvelope().overlaps(template.envelope().at(anchor.x(), anchor.z()))) {
						clear = false;
						break;
					}
				}
				if (clear) {
					return true;
				}
			}
			return false;
		}
	}
}
