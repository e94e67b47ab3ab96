/*
 * Classifies what was seen of a player's two legacy reward claims, pending money and pending
 * items, as immutable descriptors that each observation replaces. A View pairs one descriptor per
 * channel for the same player, and unobserved() builds the starting pair. Each observeMoney or
 * observeItems call takes the prior descriptor. Unusable origins or inconsistent input go to
 * RECOVERY_REQUIRED; otherwise the claim is encoded canonically and hashed with
 * MissionRewardLimits.sha256. The first valid observation fixes the original fingerprint, a later
 * differing one yields SOURCE_CHANGED, and RECOVERY_REQUIRED is never left once reached.
 */
package de.quavero.settlements.runtime.mission.reward;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Pure observation algebra for legacy mission reward claims at cutover.
 */
public final class LegacyRewardCutover {

    /** Origin classes of a legacy source. Only {@link #VERIFIED_ABSENT} and {@link #DECODED_VALID} are usable. */
    public enum Origin { VERIFIED_ABSENT, DECODED_VALID, UNVERIFIED, QUARANTINED, UNREADABLE }
    /** Two independent legacy claim channels. */
    public enum Channel { MONEY, ITEMS }

    /** Cutover classification. Only {@link #NONE_OBSERVED} stands for a known empty claim. */
    public enum State { UNOBSERVED, NONE_OBSERVED, HELD_UNATTRIBUTED, SOURCE_CHANGED, RECOVERY_REQUIRED }

    /** One known legacy item claim row. */
    public record ItemClaim(String itemId, int quantity) {
        /**
         * A null id fails with NullPointerException, and a blank id or a quantity of zero or less
         * is rejected, so an empty claim can only be an empty list.
         */
        public ItemClaim { if (Objects.requireNonNull(itemId).isBlank() || quantity <= 0) throw new IllegalArgumentException("Malformed known legacy item claim"); }
    }

    /**
     * unitsOrRows is the money amount on the MONEY channel and the row count on the ITEMS channel.
     * originalDigest is the first stable fingerprint and observedDigest the latest one.
     */
    public record Descriptor(UUID player, Channel channel, State state, String sourceFormat,
            long sourceGeneration, long unitsOrRows, MissionRewardLimits.Bytes originalDigest,
            MissionRewardLimits.Bytes observedDigest) {
        public Descriptor {
            Objects.requireNonNull(player); Objects.requireNonNull(channel); Objects.requireNonNull(state);
            // Each channel has exactly one accepted format string, taken from format(channel).
            if (!format(channel).equals(Objects.requireNonNull(sourceFormat))) throw new IllegalArgumentException("Unknown legacy source format");
            if (sourceGeneration < 0 || unitsOrRows < 0) throw new IllegalArgumentException("Negative legacy descriptor");
            // observeMoney takes the amount as an int, so a larger money count cannot come from an
            // observation.
            if (channel == Channel.MONEY && unitsOrRows > Integer.MAX_VALUE) throw new IllegalArgumentException("Legacy money exceeds its existing int representation");
            // Both digests must be present or both absent, and with none the count must be 0, as
            // in a RECOVERY_REQUIRED descriptor made from UNOBSERVED.
            if ((originalDigest == null) != (observedDigest == null) || (originalDigest == null && unitsOrRows != 0)) throw new IllegalArgumentException("Legacy fingerprint pair is incomplete");
            if (originalDigest != null) MissionRewardLimits.digest(originalDigest);
            if (observedDigest != null) MissionRewardLimits.digest(observedDigest);
            if (state == State.UNOBSERVED && (originalDigest != null || observedDigest != null || unitsOrRows != 0 || sourceGeneration != 0)) throw new IllegalArgumentException("Unobserved is not a known empty claim");
            if ((state == State.NONE_OBSERVED || state == State.HELD_UNATTRIBUTED || state == State.SOURCE_CHANGED) && (originalDigest == null || observedDigest == null)) throw new IllegalArgumentException("Observed legacy state needs a fingerprint");
            // && binds tighter than ||, so this rejects NONE_OBSERVED with a nonzero count and
            // HELD_UNATTRIBUTED with a zero count.
            if (state == State.NONE_OBSERVED && unitsOrRows != 0 || state == State.HELD_UNATTRIBUTED && unitsOrRows == 0) throw new IllegalArgumentException("Wrong legacy quantity state");
            // The check above already ruled out null digests here, so equals cannot meet null.
            // SOURCE_CHANGED is the only fingerprinted state whose two digests may differ.
            if ((state == State.NONE_OBSERVED || state == State.HELD_UNATTRIBUTED) && !originalDigest.equals(observedDigest)) throw new IllegalArgumentException("Changed source cannot be a stable legacy observation");
        }
        /** Never true for any legacy state. */
        public boolean authorizesRepayment() { return false; }
    }

    public record View(Descriptor money, Descriptor items) {
        public View {
            Objects.requireNonNull(money); Objects.requireNonNull(items);
            // Both descriptors must belong to the same player and must sit in their own channel
            // slots.
            if (money.channel() != Channel.MONEY || items.channel() != Channel.ITEMS || !money.player().equals(items.player())) throw new IllegalArgumentException("Mismatched legacy channels");
        }
    }

    private LegacyRewardCutover() {}
    public static View unobserved(UUID player) { return new View(unobserved(player, Channel.MONEY), unobserved(player, Channel.ITEMS)); }

    private static Descriptor unobserved(UUID player, Channel channel) {
        return new Descriptor(player, channel, State.UNOBSERVED, format(channel), 0, 0, null, null);
    }

    /** Records a fingerprinted observation of the legacy pending money. */
    public static Descriptor observeMoney(Descriptor before, Origin origin, long sourceGeneration, int pendingMoney) {
        requireChannel(before, Channel.MONEY);
        Objects.requireNonNull(origin);
        // Any origin other than VERIFIED_ABSENT or DECODED_VALID goes straight to recovery,
        // whatever the amount.
        if (unusable(origin)) return recovery(before);
        // A verified-absent source that still reports money contradicts itself and is treated like
        // corrupt input.
        if (pendingMoney < 0 || sourceGeneration < 0 || origin == Origin.VERIFIED_ABSENT && pendingMoney != 0) return recovery(before);
        // The digest covers only the player and the amount. The generation is compared separately
        // in observed().
        MissionRewardLimits.Bytes digest = MissionRewardLimits.sha256(out -> {
            MissionRewardLimits.text(out, "DTC_LEGACY_MONEY_OBSERVATION_V1"); MissionRewardLimits.uuid(out, before.player()); out.writeInt(pendingMoney);
        });
        return observed(before, sourceGeneration, pendingMoney, digest);
    }

    /** Sorts rows by item id (UTF-16 order) and quantity before hashing. */
    public static Descriptor observeItems(Descriptor before, Origin origin, long sourceGeneration,
            List<ItemClaim> pendingItems) {
        requireChannel(before, Channel.ITEMS);
        Objects.requireNonNull(origin);
        if (unusable(origin)) return recovery(before);
        Objects.requireNonNull(pendingItems);
        if (sourceGeneration < 0 || origin == Origin.VERIFIED_ABSENT && !pendingItems.isEmpty()) return recovery(before);
        // List.copyOf rejects null rows with NullPointerException, and the mutable copy leaves the
        // caller's list unsorted.
        ArrayList<ItemClaim> rows = new ArrayList<>(List.copyOf(pendingItems));
        // Sorting makes the digest independent of input order. Duplicate rows are kept, and rows
        // with equal ids are ordered by quantity.
        rows.sort(Comparator.comparing(ItemClaim::itemId).thenComparingInt(ItemClaim::quantity));
        MissionRewardLimits.Bytes digest = MissionRewardLimits.sha256(out -> { // item ids are hashed as UTF-16 chars, not UTF-8
            MissionRewardLimits.text(out, "DTC_LEGACY_ITEMS_OBSERVATION_V2_UTF16"); MissionRewardLimits.uuid(out, before.player());
            // Writing the row count and each id length first keeps the boundaries between rows
            // unambiguous in the hashed stream.
            out.writeLong(rows.size());
            for (ItemClaim row : rows) {
                out.writeInt(row.itemId().length());
                for (int i = 0; i < row.itemId().length(); i++) out.writeChar(row.itemId().charAt(i));
                out.writeInt(row.quantity());
            }
        });
        // The stored count is the number of rows, not the summed quantity: two rows of 5 and 3
        // give 2.
        return observed(before, sourceGeneration, rows.size(), digest);
    }

    /**
     * Suppose the first observation has generation 4 and amount 120 with digest D. That gives
     * HELD_UNATTRIBUTED with count 120 and digests D/D. A repeat with generation 4 and D returns
     * the same instance. Generation 5 with D, or generation 4 with a new digest E, gives
     * SOURCE_CHANGED, which keeps generation 4, count 120 and original D.
     */
    private static Descriptor observed(Descriptor before, long generation, long size, MissionRewardLimits.Bytes digest) {
        // RECOVERY_REQUIRED and SOURCE_CHANGED are terminal here, so later valid observations
        // cannot restore a stable state.
        if (before.state() == State.RECOVERY_REQUIRED || before.state() == State.SOURCE_CHANGED) return before;
        if (before.state() == State.UNOBSERVED) return new Descriptor(before.player(), before.channel(),
                size == 0 ? State.NONE_OBSERVED : State.HELD_UNATTRIBUTED, before.sourceFormat(), generation, size, digest, digest);
        // Both the generation and the original fingerprint must match for an observation to count
        // as unchanged.
        if (before.sourceGeneration() == generation && before.originalDigest().equals(digest)) return before;
        return new Descriptor(before.player(), before.channel(), State.SOURCE_CHANGED, before.sourceFormat(), before.sourceGeneration(),
                before.unitsOrRows(), before.originalDigest(), digest);
    }

    /**
     * The prior generation, count and digests are carried over unchanged, and only the state
     * switches.
     */
    private static Descriptor recovery(Descriptor before) {
        if (before.state() == State.RECOVERY_REQUIRED) return before;
        return new Descriptor(before.player(), before.channel(), State.RECOVERY_REQUIRED, before.sourceFormat(),
                before.sourceGeneration(), before.unitsOrRows(), before.originalDigest(), before.observedDigest());
    }

    private static boolean unusable(Origin origin) { return origin != Origin.VERIFIED_ABSENT && origin != Origin.DECODED_VALID; }

    private static String format(Channel channel) {
        // Any channel other than MONEY maps to the item format.
        return channel == Channel.MONEY ? "trader_economy.pendingMoney/int-v1" : "trader_missions.PendingItem/list-v1";
    }

    private static void requireChannel(Descriptor value, Channel channel) {
        // A null descriptor fails with NullPointerException before the channel is compared.
        if (Objects.requireNonNull(value).channel() != channel) throw new IllegalArgumentException("Wrong legacy channel");
    }
}
