/*
 * Tracks, as immutable snapshots, how much of a mission's money and of its single selected item
 * has been physically delivered. begin records an Attempt for the whole remaining quantity of one
 * channel. complete checks a matching Completion, adds its inserted amount to that channel's
 * counter and clears the attempt, so the two calls must alternate. The last completion is kept, so
 * an exact repeat of it is accepted without change and the next attempt must use a higher
 * revision.
 */
package de.quavero.settlements.runtime.mission.reward;

import java.util.Objects;
import java.util.Optional;

/**
 * Physical delivery progress of the currency and selected item channels, with at most one attempt in flight.
 */
public final class MissionPhysicalProgress {

    public enum Channel { CURRENCY, SELECTED_ITEM }

    /** Receipt key, payload digest, start revision, channel, starting counter and requested quantity. */
    public record Attempt(MissionRewardReceipt.Key key, MissionRewardLimits.Bytes payloadDigest, long startedRevision,
            Channel channel, int deliveredBefore, int requested) {
        public Attempt {
            Objects.requireNonNull(key); MissionRewardLimits.digest(payloadDigest); Objects.requireNonNull(channel);
            // A currency attempt may reach MAX_NEW_MONEY, while an item attempt may cover at most
            // the single item.
            int bound = channel == Channel.CURRENCY ? MissionRewardLimits.MAX_NEW_MONEY : 1;
            // The sum is taken in long so that large inputs cannot wrap around before the bound
            // check.
            if (startedRevision < 1 || startedRevision == Long.MAX_VALUE || deliveredBefore < 0 || requested < 1
                    || (long) deliveredBefore + requested > bound) throw new IllegalArgumentException("Invalid bounded physical attempt");
        }
    }

    /** Outcome of an attempt; inserted plus remainder equals the request. */
    public record Completion(Attempt attempt, int inserted, int remainder) {
        public Completion {
            Objects.requireNonNull(attempt);
            // Any split is accepted as long as inserted plus remainder equals the request. For
            // example, with a request of 300, inserted 200 and remainder 100 are valid.
            if (inserted < 0 || remainder < 0 || (long) inserted + remainder != attempt.requested())
                throw new IllegalArgumentException("Delivery quantities do not conserve the request");
        }
    }

    private final int moneyTotal;
    private final int moneyDelivered;
    private final int itemDelivered;
    /**
     * The in-flight attempt and the last completion are null when absent, and the accessors wrap
     * them in Optional.
     */
    private final Attempt inFlight;
    private final Completion lastCompletion;

    private MissionPhysicalProgress(int moneyTotal, int moneyDelivered, int itemDelivered, Attempt inFlight,
            Completion lastCompletion) {
        // Enforced on every snapshot, so itemDelivered is always 0 or 1 and moneyDelivered never
        // exceeds moneyTotal.
        if (moneyTotal < 1 || moneyTotal > MissionRewardLimits.MAX_NEW_MONEY || moneyDelivered < 0 || moneyDelivered > moneyTotal
                || itemDelivered < 0 || itemDelivered > 1) throw new IllegalArgumentException("Physical quantity bounds violated");
        this.moneyTotal = moneyTotal; this.moneyDelivered = moneyDelivered; this.itemDelivered = itemDelivered;
        this.inFlight = inFlight; this.lastCompletion = lastCompletion;
    }

    /**
     * A money value of 0 or above MAX_NEW_MONEY fails the constructor, so every reward carries
     * some money.
     */
    static MissionPhysicalProgress initial(int money) { return new MissionPhysicalProgress(money, 0, 0, null, null); }

    public int moneyTotal() { return moneyTotal; }
    public int moneyDelivered() { return moneyDelivered; }
    public int itemDelivered() { return itemDelivered; }
    public Optional<Attempt> inFlight() { return Optional.ofNullable(inFlight); }
    public Optional<Completion> lastCompletion() { return Optional.ofNullable(lastCompletion); }
    public int remaining(Channel channel) {
        // The item channel has a fixed total of 1, so its remainder is 1 or 0.
        Objects.requireNonNull(channel); return channel == Channel.CURRENCY ? moneyTotal - moneyDelivered : 1 - itemDelivered;
    }
    /**
     * Completion requires both channels to be full and no attempt pending.
     */
    public boolean complete() { return moneyDelivered == moneyTotal && itemDelivered == 1 && inFlight == null; }

    /** Starts an attempt for the whole remaining quantity of a channel. */
    MissionPhysicalProgress begin(MissionRewardReceipt.Key key, MissionRewardLimits.Bytes digest, long startedRevision,
            Channel channel) {
        if (inFlight != null) throw new IllegalStateException("Another physical attempt is in flight");
        int requested = remaining(channel);
        if (requested == 0) throw new IllegalStateException("Channel already completely delivered");
        // Revisions must strictly increase over the last completed attempt, which prevents a stale
        // begin from being replayed after a completion.
        if (lastCompletion != null && startedRevision <= lastCompletion.attempt().startedRevision())
            throw new IllegalStateException("Attempt revision did not advance");
        int delivered = channel == Channel.CURRENCY ? moneyDelivered : itemDelivered;
        return new MissionPhysicalProgress(moneyTotal, moneyDelivered, itemDelivered,
                new Attempt(key, digest, startedRevision, channel, delivered, requested), lastCompletion);
    }

    /** Exactly the active channel receives a bounded increment. */
    MissionPhysicalProgress complete(Completion completion) {
        Objects.requireNonNull(completion);
        if (inFlight == null) {
            // A retry of exactly the last completion is idempotent, but any other completion
            // without an attempt is an error.
            if (completion.equals(lastCompletion)) return this;
            throw new IllegalStateException("No matching physical attempt");
        }
        if (!inFlight.equals(completion.attempt())) throw new IllegalStateException("Physical attempt binding mismatch");
        Channel channel = inFlight.channel();
        int delivered = channel == Channel.CURRENCY ? moneyDelivered : itemDelivered;
        // The attempt is checked against the current counters before anything changes.
        if (inFlight.deliveredBefore() != delivered || inFlight.requested() != remaining(channel))
            throw new IllegalStateException("Physical counters changed during attempt");
        // For example, with moneyTotal 300 and nothing delivered, inserting 200 sets
        // moneyDelivered to 200 and clears the attempt. The next begin then requests 100. The
        // remainder itself is not stored in the counters.
        int total = Math.addExact(delivered, completion.inserted());
        return new MissionPhysicalProgress(moneyTotal, channel == Channel.CURRENCY ? total : moneyDelivered,
                channel == Channel.SELECTED_ITEM ? total : itemDelivered, null, completion);
    }
}
