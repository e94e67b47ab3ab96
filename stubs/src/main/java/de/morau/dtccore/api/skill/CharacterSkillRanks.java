// Stand-in for the core mod b7_core (see README: stubs/): a character's skill ranks at one revision
// of its progression ledger.
package de.morau.dtccore.api.skill;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class CharacterSkillRanks {
    private CharacterSkillRanks() {
    }

    public enum Role {
        SEARCH_METHOD,
        TEAM_BACKING,
        CONTRACT_SENSE,
        FAIR_TERMS,
        BURIED_CLUES
    }

    public record Snapshot(UUID player, long ownerRevision, Map<Role, Integer> ranks) {
        public Snapshot {
            Objects.requireNonNull(player, "player");
            ranks = ranks == null || ranks.isEmpty() ? Map.of() : Map.copyOf(new EnumMap<>(ranks));
        }

        /** Rank of a role; 0 when the character has none. */
        public int rank(Role role) {
            return ranks.getOrDefault(role, 0);
        }
    }
}
