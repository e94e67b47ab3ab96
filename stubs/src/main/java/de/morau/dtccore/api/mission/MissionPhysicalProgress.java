// Stand-in for the core mod b7_core (see README: stubs/): how much of a selected reward has been
// put into the player's inventory, per channel, and the one delivery attempt in flight.
package de.morau.dtccore.api.mission;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public record MissionPhysicalProgress(Map<Channel, Integer> owed, Map<Channel, Integer> deliveredCounts,
        Optional<Attempt> inFlight) {
    public enum Channel { CURRENCY, SELECTED_ITEM, EXTRA_SELECTED_ITEM }

    public record Attempt(MissionRewardReceipt.Key key, MissionRewardLimits.Bytes payloadDigest,
            long startedRevision, Channel channel, int deliveredBefore, int requested) {
    }

    public record Completion(Attempt attempt, int inserted, int remainder) {
        public Completion {
            Objects.requireNonNull(attempt, "attempt");
            if (inserted < 0 || remainder < 0 || (long) inserted + remainder != attempt.requested()) {
                throw new IllegalArgumentException("completion must account for the whole request");
            }
        }
    }

    public MissionPhysicalProgress {
        owed = Map.copyOf(owed);
        deliveredCounts = Map.copyOf(deliveredCounts);
        inFlight = inFlight == null ? Optional.empty() : inFlight;
    }

    public static MissionPhysicalProgress start(int currency, int selected, int extra) {
        EnumMap<Channel, Integer> owed = new EnumMap<>(Channel.class);
        owed.put(Channel.CURRENCY, currency);
        owed.put(Channel.SELECTED_ITEM, selected);
        owed.put(Channel.EXTRA_SELECTED_ITEM, extra);
        EnumMap<Channel, Integer> delivered = new EnumMap<>(Channel.class);
        for (Channel channel : Channel.values()) {
            delivered.put(channel, 0);
        }
        return new MissionPhysicalProgress(owed, delivered, Optional.empty());
    }

    public int delivered(Channel channel) {
        return deliveredCounts.getOrDefault(channel, 0);
    }

    public int remaining(Channel channel) {
        return owed.getOrDefault(channel, 0) - delivered(channel);
    }

    public boolean complete() {
        for (Channel channel : Channel.values()) {
            if (remaining(channel) > 0) {
                return false;
            }
        }
        return true;
    }

    public MissionPhysicalProgress begin(Attempt attempt) {
        return new MissionPhysicalProgress(owed, deliveredCounts, Optional.of(attempt));
    }

    public MissionPhysicalProgress record(Completion completion) {
        EnumMap<Channel, Integer> delivered = new EnumMap<>(deliveredCounts);
        delivered.merge(completion.attempt().channel(), completion.inserted(), Integer::sum);
        return new MissionPhysicalProgress(owed, delivered, Optional.empty());
    }
}
