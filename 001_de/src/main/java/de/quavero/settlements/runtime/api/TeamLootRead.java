/*
 * Computes a loot Quote for one recipient from batch skill-rank snapshots of a team. read takes
 * the batch twice, with guard checks around each read. Only when both reads cover exactly the
 * given ids and agree does it quote the recipient's search rank and the highest team-backing rank
 * among the others. Otherwise it falls back to the personal rank with a team rank of 0. A
 * thread-local marker makes a nested read on the same thread return NONE and void the outer read.
 */
package de.quavero.settlements.runtime.api;

import de.morau.dtccore.api.skill.CharacterSkillRanks;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

final class TeamLootRead {
    record Quote(int searchRank, int otherTeamRank) {
        /**
         * NONE quotes 0 for both ranks and is returned whenever the read is voided or no valid
         * rank is found.
         */
        static final Quote NONE = new Quote(0, 0);
    }
    private TeamLootRead() {}

    private static final class Reading { boolean invalid; }

    private static final ThreadLocal<Reading> ACTIVE = new ThreadLocal<>();

    static Quote read(UUID recipient, List<UUID> ids, BooleanSupplier current,
                      Supplier<Optional<Map<UUID, Optional<CharacterSkillRanks.Snapshot>>>> provider,
                      IntSupplier freshPersonal) {
        Reading outer = ACTIVE.get();
        if (outer != null) { outer.invalid = true; return Quote.NONE; }
        Reading reading = new Reading();
        ACTIVE.set(reading);
        try {
            Quote quote = null;
            try {
                List<UUID> frozen = List.copyOf(ids);
                // The recipient must be in the list and the ids must be distinct; otherwise the
                // batch path is skipped and the personal fallback runs.
                if (frozen.contains(recipient) && new HashSet<>(frozen).size() == frozen.size()
                        && current.getAsBoolean() && !reading.invalid) {
                    Map<UUID, Optional<CharacterSkillRanks.Snapshot>> first = freeze(provider.get(), frozen);
                    if (first != null && current.getAsBoolean() && !reading.invalid) {
                        Map<UUID, Optional<CharacterSkillRanks.Snapshot>> second = freeze(provider.get(), frozen);
                        if (first.equals(second) && current.getAsBoolean() && !reading.invalid) {
                            // freeze guarantees the key set equals the ids, which contain the
                            // recipient, so get is non-null; an empty snapshot for the recipient
                            // leads to the fallback.
                            CharacterSkillRanks.Snapshot own = first.get(recipient).orElse(null);
                            if (own != null) {
                                int other = 0;
                                for (UUID id : frozen) {
                                    CharacterSkillRanks.Snapshot snapshot = first.get(id).orElse(null);
                                    // Example: with recipient A, B at team-backing rank 2 and C at
                                    // 4, other becomes 4; empty snapshots are skipped, and with no
                                    // teammates other stays 0.
                                    if (!id.equals(recipient) && snapshot != null) {
                                        other = Math.max(other, snapshot.rank(CharacterSkillRanks.Role.TEAM_BACKING));
                                    }
                                }
                                quote = new Quote(own.rank(CharacterSkillRanks.Role.SEARCH_METHOD), other);
                            }
                        }
                    }
                }
            } catch (RuntimeException unavailable) { /* fall back to the personal rank below */ }
            // A nested read during the batch path marks this read invalid, so even a computed
            // quote is discarded.
            if (reading.invalid) return Quote.NONE;
            if (quote != null) return quote;
            int personal = freshPersonal.getAsInt();
            // The personal rank is used only if it lies within 0..5 and no nested read voided this
            // one while it was fetched.
            return !reading.invalid && personal >= 0 && personal <= 5
                    ? new Quote(personal, 0) : Quote.NONE;
        } catch (RuntimeException unavailable) {
            return Quote.NONE;
        } finally {
            ACTIVE.remove();
        }
    }
    private static Map<UUID, Optional<CharacterSkillRanks.Snapshot>> freeze(
            Optional<Map<UUID, Optional<CharacterSkillRanks.Snapshot>>> value, List<UUID> ids) {
        // A null or empty provider result counts as missing and yields null rather than an empty
        // map.
        if (value == null || value.isEmpty()) return null;
        // Map.copyOf throws on null keys or values, and the inner catch turns that into the
        // personal fallback.
        Map<UUID, Optional<CharacterSkillRanks.Snapshot>> copy = Map.copyOf(value.orElseThrow());
        // The key set must equal the id set exactly, so an extra or missing id rejects the whole
        // batch.
        return copy.keySet().equals(new HashSet<>(ids)) ? copy : null;
    }
}
