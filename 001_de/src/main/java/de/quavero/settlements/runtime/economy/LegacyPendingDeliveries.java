/*
 * Tracks, for one reward channel, at most one receipt per player, describing the latest attempt to
 * deliver a held legacy reward. begin accepts a cutover descriptor only when it is held and
 * unattributed at source generation 1 with an unchanged digest. It must start from the original
 * digest or from the current digest of a READY receipt, and it stores an APPLYING receipt plus a
 * live Attempt. complete turns that into READY with the after digest, or into HELD when the before
 * digest no longer matches; hold records HELD with nothing inserted. The constructor and entries()
 * handle receipts only, so live attempts exist in memory only.
 */
package de.quavero.settlements.runtime.economy;

import de.morau.dtccore.api.mission.LegacyRewardCutover;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Per-player journal of legacy reward deliveries. A delivery may begin only
 * from the original held legacy digest or from the last confirmed output of
 * the same source.
 */
public final class LegacyPendingDeliveries {
    /**
     * Cap on tracked players, applied both when loading and when begin adds a new player.
     */
    private static final int MAX_PLAYERS = 4_096;

    public enum State { APPLYING, READY, HELD }

    public record Receipt(UUID player,
            LegacyRewardCutover.Channel channel, long sequence, State state,
            String originalDigest, String beforeDigest, String currentDigest,
            String itemId, int index, int requested, int inserted, int remainder) {
        /**
         * Every digest must be 64 lowercase hex characters. Inserted plus remainder must equal
         * requested, summed as a long so it cannot overflow. A receipt that is not READY claims no
         * insertion and an unchanged digest.
         */
        public Receipt {
            Objects.requireNonNull(player);
            Objects.requireNonNull(channel);
            Objects.requireNonNull(state);
            digest(originalDigest);
            digest(beforeDigest);
            digest(currentDigest);
            if (sequence < 1L || Objects.requireNonNull(itemId).isBlank()
                    || index < 0 || requested < 1 || inserted < 0
                    || remainder < 0 || (long) inserted + remainder != requested)
                throw new IllegalArgumentException(
                        "Invalid pending delivery quantities");
            if (channel == LegacyRewardCutover.Channel.MONEY
                    && (index != 0 || !itemId.equals("b7_core:dollars")))
                throw new IllegalArgumentException("Wrong pending currency");
            if (state != State.READY
                    && (inserted != 0 || !beforeDigest.equals(currentDigest)))
                throw new IllegalArgumentException(
                        "Unconfirmed delivery cannot claim output");
        }
    }

    /**
     * Token for one begin call. Ownership is checked by reference, so a stale token stops matching
     * once its receipt is replaced.
     */
    public static final class Attempt {
        private final Receipt receipt;

        private Attempt(Receipt receipt) {
            this.receipt = receipt;
        }

        public Receipt receipt() {
            return receipt;
        }
    }

    private final LegacyRewardCutover.Channel channel;
    private final Map<UUID, Receipt> entries = new HashMap<>();
    /**
     * Not filled by the constructor, so an APPLYING receipt loaded from a list has no owning
     * attempt, and begin then refuses that player.
     */
    private final Map<UUID, Attempt> live = new HashMap<>();

    public LegacyPendingDeliveries(LegacyRewardCutover.Channel channel,
            List<Receipt> saved) {
        this.channel = Objects.requireNonNull(channel);
        // A row from another channel, a second row for the same player, or more than MAX_PLAYERS
        // rows rejects the whole journal.
        for (Receipt row : List.copyOf(saved))
            if (row.channel() != channel
                    || entries.putIfAbsent(row.player(), row) != null
                    || entries.size() > MAX_PLAYERS)
                throw new IllegalArgumentException(
                        "Duplicate or excessive pending delivery journal");
    }

    public List<Receipt> entries() {
        // Sorted by player UUID, so the output order does not depend on hash order.
        return entries.values().stream()
                .sorted(Comparator.comparing(Receipt::player)).toList();
    }

    public boolean tracked(UUID player) {
        return entries.containsKey(player);
    }

    public Receipt receipt(UUID player) {
        return entries.get(player);
    }

    public Attempt begin(UUID player, LegacyRewardCutover.Descriptor authority,
            String currentDigest, String itemId, int index, int requested) {
        Objects.requireNonNull(player);
        Objects.requireNonNull(authority);
        digest(currentDigest);
        if (!player.equals(authority.player()) || authority.channel() != channel
                || authority.state() != LegacyRewardCutover.State
                        .HELD_UNATTRIBUTED
                || authority.sourceGeneration() != 1L
                || authority.originalDigest() == null
                || !authority.originalDigest()
                        .equals(authority.observedDigest()))
            return null;
        // Formatted as lowercase hex, the format that digest() requires of receipt fields.
        var original = HexFormat.of()
                .formatHex(authority.originalDigest().copy());
        Receipt old = entries.get(player);
        // A first delivery must start from the original digest. A follow-up needs a READY receipt
        // with the same original digest, a current digest equal to the caller's, and a sequence
        // that can still grow.
        if (old == null ? entries.size() >= MAX_PLAYERS
                || !original.equals(currentDigest)
                : old.state() != State.READY
                        || old.sequence() == Long.MAX_VALUE
                        || !old.originalDigest().equals(original)
                        || !old.currentDigest().equals(currentDigest))
            return null;
        // The first attempt gets sequence 1 and later ones the previous sequence plus one. Before
        // and current digests start equal, with nothing inserted.
        var next = new Receipt(player, channel,
                old == null ? 1L : old.sequence() + 1L, State.APPLYING,
                original, currentDigest, currentDigest, itemId, index,
                requested, 0, requested);
        var attempt = new Attempt(next);
        entries.put(player, next);
        live.put(player, attempt);
        return attempt;
    }

    public boolean owns(Attempt attempt) {
        // True only while this attempt is both the live one and the one backing the stored
        // receipt. complete, hold or a later begin ends that.
        return attempt != null && live.get(attempt.receipt.player()) == attempt
                && entries.get(attempt.receipt.player()) == attempt.receipt;
    }

    public boolean complete(Attempt attempt, String beforeDigest,
            String afterDigest, int inserted, int remainder) {
        if (!owns(attempt))
            return false;
        var old = attempt.receipt;
        // The recorded current digest no longer equals the caller's before digest, so the attempt
        // is held instead of confirmed.
        if (!old.currentDigest().equals(beforeDigest)) {
            hold(attempt);
            return false;
        }
        // The Receipt constructor throws if inserted and remainder do not add up to requested, or
        // if afterDigest is malformed. The entry and the live attempt then stay as they were.
        var ready = new Receipt(old.player(), channel, old.sequence(),
                State.READY, old.originalDigest(), old.beforeDigest(),
                afterDigest, old.itemId(), old.index(), old.requested(),
                inserted, remainder);
        entries.put(old.player(), ready);
        live.remove(old.player());
        return true;
    }

    public boolean hold(Attempt attempt) {
        if (!owns(attempt))
            return false;
        var old = attempt.receipt;
        // A held receipt keeps the current digest and reports the whole request as remaining.
        entries.put(old.player(), new Receipt(old.player(), channel,
                old.sequence(), State.HELD, old.originalDigest(),
                old.beforeDigest(), old.currentDigest(), old.itemId(),
                old.index(), old.requested(), 0, old.requested()));
        live.remove(old.player());
        return true;
    }

    /**
     * Derives the digest that the cutover API assigns to a money amount at generation 1, for
     * comparison with journal digests.
     */
    public static String moneyDigest(UUID player, int amount) {
        var value = LegacyRewardCutover.observeMoney(
                LegacyRewardCutover.unobserved(player).money(),
                LegacyRewardCutover.Origin.DECODED_VALID, 1L, amount);
        if (value.observedDigest() == null)
            throw new IllegalArgumentException("Invalid pending money");
        return HexFormat.of().formatHex(value.observedDigest().copy());
    }

    public static String itemsDigest(UUID player,
            List<LegacyRewardCutover.ItemClaim> rows) {
        var value = LegacyRewardCutover.observeItems(
                LegacyRewardCutover.unobserved(player).items(),
                LegacyRewardCutover.Origin.DECODED_VALID, 1L, rows);
        return HexFormat.of().formatHex(value.observedDigest().copy());
    }

    private static void digest(String value) {
        // Rejects null, and any string that is not exactly 64 lowercase hex characters.
        if (value == null || !value.matches("[0-9a-f]{64}"))
            throw new IllegalArgumentException("Invalid pending source digest");
    }
}
