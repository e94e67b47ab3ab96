// Stand-in for the core mod b7_core (see README: stubs/): a player's mission reward book, restored
// from the stored form a mission snapshot carries.
package de.morau.dtccore.api.mission;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record PlayerMissionRewardBook(UUID player, long revision, List<MissionRewardReceipt> slots) {
    /** The persisted form of a book. */
    public record Stored(UUID player, long revision, List<MissionRewardReceipt> slots) {
        public Stored {
            Objects.requireNonNull(player, "player");
            slots = List.copyOf(slots);
        }
    }

    public PlayerMissionRewardBook {
        Objects.requireNonNull(player, "player");
        slots = List.copyOf(slots);
    }

    /** Checks that every row belongs to the book's player and that no mission has two rows. */
    public static PlayerMissionRewardBook restore(Stored stored) {
        Objects.requireNonNull(stored, "stored book");
        Set<UUID> missions = new HashSet<>();
        for (MissionRewardReceipt receipt : stored.slots()) {
            if (!receipt.key().player().equals(stored.player()) || !missions.add(receipt.key().mission())) {
                throw new IllegalStateException("corrupt mission reward book for " + stored.player());
            }
        }
        return new PlayerMissionRewardBook(stored.player(), stored.revision(), stored.slots());
    }

    public Stored store() {
        return new Stored(player, revision, slots);
    }
}
