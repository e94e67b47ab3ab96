/*
 * Records the trader combination chosen for one zone, together with the search that produced it.
 * The constructor ties targetCount and arity to C3RegionalRoleSchedule, which it calls with the
 * argument 5. It requires exactly arity distinct, non-blank candidate ids, a non-blank fingerprint
 * and diagnostics that show a complete search at that same arity.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/** Evidence for the trader combination selected in one zone and the search that produced it. */
public record TraderCombinationSelectionEvidence(
    long worldSeed,
    MacroZone zone,
    int targetCount,
    int arity,
    List<String> selectedCandidateIds,
    String selectionFingerprint,
    TraderCombinationSearchDiagnostics searchDiagnostics
) {
  public TraderCombinationSelectionEvidence {
    Objects.requireNonNull(zone, "trader-combination evidence zone");
    // targetCount must lie between the schedule's minimum for this zone and 15, and the schedule's
    // trader count for that target must equal arity.
    int minimumTarget = C3RegionalRoleSchedule.minimumTarget(5, zone);
    if (targetCount < minimumTarget || targetCount > 15 || arity < 1 || arity > 3
        || C3RegionalRoleSchedule.traderCount(5, zone, targetCount) != arity)
      throw new IllegalArgumentException("invalid target or trader arity");
    selectedCandidateIds = selectedIds(selectedCandidateIds, arity);
    selectionFingerprint = requireText(selectionFingerprint, "trader-combination fingerprint");
    Objects.requireNonNull(searchDiagnostics, "trader-combination diagnostics");
    // Incomplete diagnostics, or diagnostics at another arity, cannot back a selection.
    if (searchDiagnostics.arity() != arity || !searchDiagnostics.searchComplete()
        || searchDiagnostics.artificialTopK()) {
      throw new IllegalArgumentException("selected evidence must prove the complete search at the requested arity");
    }
  }

  /**
   * The list is copied and null becomes empty. Example: arity 2 with ["a","a"] fails because the
   * set of ids has size 1.
   */
  private static List<String> selectedIds(List<String> ids, int arity) {
    ids = ids == null ? List.of() : List.copyOf(ids);
    if (ids.size() != arity || ids.stream().anyMatch(id -> id == null || id.isBlank())
        || new HashSet<>(ids).size() != arity) {
      throw new IllegalArgumentException("selected ids must match trader arity");
    }
    return ids;
  }

  /**
   * The value is only checked, not trimmed, so surrounding spaces are kept.
   */
  private static String requireText(String value, String label) {
    if (value == null || value.isBlank()) throw new IllegalArgumentException(label + " must not be blank");
    return value;
  }
}
