/*
 * Models one mission reward as an immutable receipt that moves from acceptance through offer,
 * selection, XP payment, physical delivery and projection recording until it closes. Each
 * transition method takes the caller's expected revision, checks it through
 * MissionRewardLimits.expectedRevision, and returns either this same instance for an identical
 * repeated request or a new receipt built by next with the revision advanced. The nested records
 * freeze the offer, the chosen payload and the externally reported completions. The payload digest
 * covers every frozen field, so XP and projection reports are tied to exactly one selection. Calls
 * must follow the order ready, select, reserveXp, recordXp, the physical steps, then project once
 * per Projection; abort is open only before selection, and lockUncertain from any non-terminal
 * stage.
 */
package de.quavero.settlements.runtime.mission.reward;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Exact post-acceptance reward lifecycle for the new mission domain. */
public final class MissionRewardReceipt {
    public enum Stage { ACCEPTED, REWARD_READY, SELECTED, ABORTED, PROJECTED_CLOSED, LOCKED_UNCERTAIN }
    public enum XpState { NOT_RESERVED, RESERVED, APPLIED, AT_CAP, LOCKED_UNCERTAIN }
    public enum PhysicalState { NOT_ATTEMPTED, PENDING_CAPACITY, APPLYING, DELIVERED, LOCKED_UNCERTAIN }
    public enum Projection { MISSION_HISTORY, LOOT_SEAL, TIER_PROGRESS }
    public enum MissionKind { FETCH_SUPPLIES, FETCH_MEDICAL, FETCH_TOOLS, CLEAR, CLEAR_AND_FETCH, GENERATOR_AND_CLEAR, OPEN_TRADE_ROUTE }
    public enum Eligibility { ELIGIBLE, INELIGIBLE }

    /**
     * Identifies one receipt; all three UUIDs are required and the sequence starts at 1, so 0 or a
     * negative value is rejected.
     */
    public record Key(UUID player, UUID epoch, long sequence, UUID mission) {
        public Key { Objects.requireNonNull(player); Objects.requireNonNull(epoch); Objects.requireNonNull(mission);
            if (sequence < 1L) throw new IllegalArgumentException("Sequence must be positive"); }
    }
    /**
     * Fixes the mission this reward belongs to: tier must lie in 1..6, contract must equal exactly
     * 3, missionRevision must be at least 1, and the source digest must pass
     * MissionRewardLimits.digest.
     */
    public record Binding(UUID trader, UUID settlement, UUID poi, MissionKind kind, int tier, int contract,
            long missionRevision, MissionRewardLimits.Bytes sourceMissionDigest) {
        public Binding { Objects.requireNonNull(trader); Objects.requireNonNull(settlement); Objects.requireNonNull(poi);
            Objects.requireNonNull(kind); MissionRewardLimits.digest(sourceMissionDigest);
            if (tier < 1 || tier > 6 || contract != 3 || missionRevision < 1L) throw new IllegalArgumentException("Invalid mission binding"); }
    }
    /**
     * An item id plus its serialized components; components larger than 65536 are refused when the
     * record is built.
     */
    public record FrozenStack(String itemId, MissionRewardLimits.Bytes components) {
        public FrozenStack {
            MissionRewardLimits.resourceId(itemId);
            Objects.requireNonNull(components);
            if (components.size() > 65536) throw new IllegalArgumentException("Reward components exceed new receipt bound");
        }
    }
    /**
     * Frozen XP terms: profileRevision at least 1, baseXp in 1..1_000_000_000 and bonusPercent in
     * 0..50.
     */
    public record XpTerms(String profileId, long profileRevision, long baseXp, int bonusPercent) {
        public XpTerms {
            MissionRewardLimits.resourceId(profileId);
            if (profileRevision < 1L || baseXp <= 0L || baseXp > 1_000_000_000L || bonusPercent < 0 || bonusPercent > 50)
                throw new IllegalArgumentException("Invalid frozen character XP terms");
        }
        /**
         * Multiplies before dividing, so the bonus truncates: baseXp 200 at 15% gives 200 +
         * 3000/100 = 230, while baseXp 7 at 10% gives 7 + 70/100 = 7. At the limits the product
         * stays under 5e10, well inside long range.
         */
        public long totalXp() { return baseXp + baseXp * bonusPercent / 100L; }
    }
    /**
     * Unlike the other revisions, beforeRevision may be 0; tier shares the 1..6 range with
     * Binding.
     */
    public record TierIntent(Eligibility eligibility, int tier, int threshold, long beforeRevision) {
        public TierIntent { Objects.requireNonNull(eligibility);
            if (tier < 1 || tier > 6 || threshold < 1 || beforeRevision < 0L) throw new IllegalArgumentException("Invalid frozen tier intent"); }
    }
    public record Offer(List<String> choices, int money, String profileId, long profileRevision, XpTerms xp,
            TierIntent tierIntent) {
        /**
         * The choices are copied before they are checked, so later changes to the caller's list
         * cannot alter the offer; there must be exactly five distinct valid ids, and money must
         * lie in 1..500.
         */
        public Offer { choices = List.copyOf(choices);
            if (choices.size() != 5 || new HashSet<>(choices).size() != choices.size())
                throw new IllegalArgumentException("Exactly five distinct reward choices required");
            choices.forEach(MissionRewardLimits::resourceId); MissionRewardLimits.resourceId(profileId); Objects.requireNonNull(xp); Objects.requireNonNull(tierIntent);
            if (money <= 0 || money > 500 || profileRevision < 1L) throw new IllegalArgumentException("Invalid new reward offer"); }
    }
    /**
     * The choice index must point at the selected item's id, for example with choices [a,b,c,d,e]
     * a choice of 2 requires item id c. The currency id must equal the one fixed literal, and the
     * binding tier must match the offer's tier intent.
     */
    public record Payload(Key key, Binding binding, Offer offer, int choice, FrozenStack item, FrozenStack currency) {
        public Payload { Objects.requireNonNull(key); Objects.requireNonNull(binding); Objects.requireNonNull(offer); Objects.requireNonNull(item); Objects.requireNonNull(currency);
            if (choice < 0 || choice >= offer.choices().size() || !offer.choices().get(choice).equals(item.itemId())
                    || !"b7_core:dollars".equals(currency.itemId()) || binding.tier() != offer.tierIntent().tier())
                throw new IllegalArgumentException("Selected payload differs from frozen offer"); }
        /**
         * Hashes a versioned tag followed by every field in a fixed order. The choice count is
         * written before the ids and a constant 1 before the item, so any change to the order or
         * the field set yields a different digest, and reports carrying the old digest stop
         * matching.
         */
        public MissionRewardLimits.Bytes digest() {
            return MissionRewardLimits.sha256(out -> {
                MissionRewardLimits.text(out, "DTC_MISSION_REWARD_PAYLOAD_V1");
                MissionRewardLimits.uuid(out, key.player()); MissionRewardLimits.uuid(out, key.epoch()); out.writeLong(key.sequence()); MissionRewardLimits.uuid(out, key.mission());
                MissionRewardLimits.uuid(out, binding.trader()); MissionRewardLimits.uuid(out, binding.settlement()); MissionRewardLimits.uuid(out, binding.poi());
                MissionRewardLimits.text(out, binding.kind().name()); out.writeInt(binding.tier()); out.writeInt(binding.contract()); out.writeLong(binding.missionRevision());
                MissionRewardLimits.bytes(out, binding.sourceMissionDigest());
                out.writeInt(offer.choices().size()); for (String id : offer.choices()) MissionRewardLimits.text(out, id);
                out.writeInt(offer.money()); MissionRewardLimits.text(out, offer.profileId()); out.writeLong(offer.profileRevision());
                XpTerms xp = offer.xp(); MissionRewardLimits.text(out, xp.profileId()); out.writeLong(xp.profileRevision()); out.writeLong(xp.baseXp()); out.writeInt(xp.bonusPercent());
                TierIntent tier = offer.tierIntent(); MissionRewardLimits.text(out, tier.eligibility().name()); out.writeInt(tier.tier()); out.writeInt(tier.threshold()); out.writeLong(tier.beforeRevision());
                out.writeInt(choice); out.writeInt(1); MissionRewardLimits.text(out, item.itemId()); MissionRewardLimits.bytes(out, item.components());
                MissionRewardLimits.text(out, currency.itemId()); MissionRewardLimits.bytes(out, currency.components());
            });
        }
    }
    /**
     * One XP report: afterRevision must be exactly beforeRevision + 1 (for example 4 then 5), and
     * beforeRevision may not be Long.MAX_VALUE so that sum cannot overflow. APPLIED needs positive
     * acceptedXp, AT_CAP needs exactly 0, and any other outcome is refused.
     */
    public record XpCompletion(Key key, MissionRewardLimits.Bytes payloadDigest, long beforeRevision, long afterRevision,
            XpState outcome, long acceptedXp) {
        public XpCompletion { Objects.requireNonNull(key); MissionRewardLimits.digest(payloadDigest);
            if (beforeRevision < 0L || beforeRevision == Long.MAX_VALUE || afterRevision != beforeRevision + 1L
                    || (outcome != XpState.APPLIED && outcome != XpState.AT_CAP)
                    || (outcome == XpState.AT_CAP ? acceptedXp != 0L : acceptedXp <= 0L))
                throw new IllegalArgumentException("Invalid explicit mission XP completion"); }
    }
    /**
     * Reports that one projection was written at the given non-negative revision for the payload
     * identified by key and digest.
     */
    public record ProjectionCompletion(Key key, MissionRewardLimits.Bytes payloadDigest, Projection projection, long revision) {
        public ProjectionCompletion { Objects.requireNonNull(key); MissionRewardLimits.digest(payloadDigest); Objects.requireNonNull(projection);
            if (revision < 0L) throw new IllegalArgumentException("Negative projection revision"); }
    }

    private final Key key; private final Binding binding; private final long revision; private final Stage stage;
    /**
     * reservedOwnerRevision holds -1 until reserveXp stores a real owner revision, which is 0 or
     * greater.
     */
    private final Offer offer; private final Payload payload; private final XpState xp; private final long reservedOwnerRevision;
    private final XpCompletion xpCompletion; private final PhysicalState physical; private final MissionPhysicalProgress physicalProgress;
    private final Map<Projection, ProjectionCompletion> projections;

    /**
     * Map.copyOf stores an unmodifiable copy, so a later mutation of the map passed in, such as
     * project's EnumMap, cannot reach the receipt.
     */
    private MissionRewardReceipt(Key key, Binding binding, long revision, Stage stage, Offer offer, Payload payload,
            XpState xp, long reservedOwnerRevision, XpCompletion xpCompletion, PhysicalState physical,
            Map<Projection, ProjectionCompletion> projections, MissionPhysicalProgress physicalProgress) {
        this.key = key; this.binding = binding; this.revision = revision; this.stage = stage; this.offer = offer;
        this.payload = payload; this.xp = xp; this.reservedOwnerRevision = reservedOwnerRevision; this.xpCompletion = xpCompletion;
        this.physical = physical; this.projections = Map.copyOf(projections); this.physicalProgress = physicalProgress;
    }
    /**
     * Starting point of every lifecycle: revision 0, no offer or payload, no owner revision, and
     * no physical progress until select creates it.
     */
    static MissionRewardReceipt accepted(Key key, Binding binding) {
        return new MissionRewardReceipt(Objects.requireNonNull(key), Objects.requireNonNull(binding), 0L, Stage.ACCEPTED,
                null, null, XpState.NOT_RESERVED, -1L, null, PhysicalState.NOT_ATTEMPTED, Map.of(), null);
    }
    public Key key() { return key; } public Binding binding() { return binding; } public long revision() { return revision; }
    public Stage stage() { return stage; }
    public Optional<Offer> offer() { return Optional.ofNullable(offer); }
    public Optional<Payload> payload() { return Optional.ofNullable(payload); }
    public XpState xpState() { return xp; }
    public Optional<XpCompletion> xpCompletion() { return Optional.ofNullable(xpCompletion); }
    public PhysicalState physicalState() { return physical; }
    public Optional<MissionPhysicalProgress> physicalProgress() { return Optional.ofNullable(physicalProgress); }
    public Map<Projection, ProjectionCompletion> projections() { return projections; }
    /**
     * LOCKED_UNCERTAIN is not terminal here, so lockUncertain can reach it from any other stage
     * but cannot reopen a closed or aborted receipt.
     */
    public boolean terminal() { return stage == Stage.ABORTED || stage == Stage.PROJECTED_CLOSED; }

    /**
     * Sets the offer once. Repeating the same offer returns this unless the receipt is aborted or
     * locked, and any different offer throws. The tier intent must agree with the binding before
     * REWARD_READY is entered.
     */
    MissionRewardReceipt ready(long expected, Offer nextOffer) {
        requireRevision(expected); Objects.requireNonNull(nextOffer);
        if (offer != null) { if (offer.equals(nextOffer) && stage != Stage.ABORTED && stage != Stage.LOCKED_UNCERTAIN) return this;
            throw new IllegalStateException("Reward offer conflict"); }
        requireStage(Stage.ACCEPTED);
        if (nextOffer.tierIntent().tier() != binding.tier()) throw new IllegalArgumentException("Tier intent mismatch");
        return next(Stage.REWARD_READY, nextOffer, null, xp, -1L, null, physical, projections);
    }
    /**
     * Builds the Payload before the replay check, so a repeated call is validated against the
     * frozen offer too; an equal payload returns this unless the receipt is locked. Physical
     * progress starts from the offer's money amount.
     */
    MissionRewardReceipt select(long expected, int choice, FrozenStack item, FrozenStack currency) {
        requireRevision(expected);
        if (offer == null) throw new IllegalStateException("Reward is not ready");
        Payload selected = new Payload(key, binding, offer, choice, item, currency);
        if (payload != null) { if (payload.equals(selected) && stage != Stage.LOCKED_UNCERTAIN) return this;
            throw new IllegalStateException("Reward selection conflict"); }
        requireStage(Stage.REWARD_READY);
        return next(Stage.SELECTED, offer, selected, xp, -1L, null, physical, projections,
                MissionPhysicalProgress.initial(offer.money()));
    }
    /**
     * Allowed only before selection; the offer is kept but the payload stays null, and a second
     * abort returns this.
     */
    MissionRewardReceipt abort(long expected) {
        requireRevision(expected); if (stage == Stage.ABORTED) return this;
        if (stage != Stage.ACCEPTED && stage != Stage.REWARD_READY) throw new IllegalStateException("Selected reward cannot be discarded");
        return next(Stage.ABORTED, offer, null, xp, -1L, null, physical, projections);
    }
    /**
     * The owner revision must stay below Long.MAX_VALUE because XpCompletion later requires
     * beforeRevision + 1. Once any XP state other than NOT_RESERVED is set, only the same owner
     * revision is accepted, and it returns this even after XP was recorded.
     */
    MissionRewardReceipt reserveXp(long expected, long ownerRevision) {
        requireRevision(expected); requireStage(Stage.SELECTED);
        if (ownerRevision < 0L || ownerRevision == Long.MAX_VALUE) throw new IllegalArgumentException("Owner revision exhausted");
        if (xp != XpState.NOT_RESERVED) { if (reservedOwnerRevision == ownerRevision) return this; throw new IllegalStateException("Cannot rebase mission XP reservation"); }
        return next(stage, offer, payload, XpState.RESERVED, ownerRevision, null, physical, projections);
    }
    /**
     * A first completion must match the key, the payload digest and the reserved owner revision,
     * and must not exceed totalXp; with totalXp 230, acceptedXp 231 is refused. The completion's
     * outcome becomes the new XP state.
     */
    MissionRewardReceipt recordXp(long expected, XpCompletion completion) {
        requireRevision(expected); requireStage(Stage.SELECTED); Objects.requireNonNull(completion);
        if (xpCompletion != null) { if (xpCompletion.equals(completion)) return this; throw new IllegalStateException("Mission XP completion conflict"); }
        if (xp != XpState.RESERVED || !completion.key().equals(key) || !completion.payloadDigest().equals(payload.digest())
                || completion.beforeRevision() != reservedOwnerRevision || completion.acceptedXp() > offer.xp().totalXp())
            throw new IllegalStateException("Mission XP completion does not match reservation");
        return next(stage, offer, payload, completion.outcome(), reservedOwnerRevision, completion, physical, projections);
    }
    /**
     * Marks that delivery waits for capacity; allowed only from NOT_ATTEMPTED, and a repeat
     * returns this.
     */
    MissionRewardReceipt pendingCapacity(long expected) {
        requireRevision(expected); requirePaidXp();
        if (physical == PhysicalState.PENDING_CAPACITY) return this;
        if (physical != PhysicalState.NOT_ATTEMPTED) throw new IllegalStateException("Cannot reset physical receipt");
        return next(stage, offer, payload, xp, reservedOwnerRevision, xpCompletion, PhysicalState.PENDING_CAPACITY, projections);
    }
    /**
     * Picks currency first while any currency remains and switches to the selected item once
     * currency remaining reaches 0.
     */
    MissionRewardReceipt beginPhysical(long expected) {
        requireRevision(expected); requirePaidXp();
        return beginPhysical(expected, physicalProgress.remaining(MissionPhysicalProgress.Channel.CURRENCY) > 0
                ? MissionPhysicalProgress.Channel.CURRENCY : MissionPhysicalProgress.Channel.SELECTED_ITEM);
    }
    MissionRewardReceipt beginPhysical(long expected, MissionPhysicalProgress.Channel channel) {
        requireRevision(expected); requirePaidXp();
        if (physical != PhysicalState.NOT_ATTEMPTED && physical != PhysicalState.PENDING_CAPACITY)
            throw new IllegalStateException("Physical payment already attempted");
        // Passes nextRevision(revision), the same revision next assigns to the receipt returned
        // below, so the attempt is tied to that revision.
        MissionPhysicalProgress progress = physicalProgress.begin(key, payload.digest(), MissionRewardLimits.nextRevision(revision), channel);
        return next(stage, offer, payload, xp, reservedOwnerRevision, xpCompletion, PhysicalState.APPLYING, projections, progress);
    }
    /**
     * If the progress object returns itself, the report is treated as a replay and this is
     * returned before the APPLYING check, so a duplicate report after delivery does not throw.
     * Otherwise the state becomes DELIVERED when both channels are complete, or PENDING_CAPACITY
     * so another beginPhysical can follow.
     */
    MissionRewardReceipt recordPhysical(long expected, MissionPhysicalProgress.Completion completion) {
        requireRevision(expected); requirePaidXp();
        MissionPhysicalProgress progress = physicalProgress.complete(completion);
        if (progress == physicalProgress) return this;
        if (physical != PhysicalState.APPLYING) throw new IllegalStateException("No physical attempt in flight");
        return next(stage, offer, payload, xp, reservedOwnerRevision, xpCompletion,
                progress.complete() ? PhysicalState.DELIVERED : PhysicalState.PENDING_CAPACITY, projections, progress);
    }
    /**
     * Changes nothing: it confirms the proof matches this payload and that both channels were
     * fully measured, and it throws otherwise.
     */
    MissionRewardReceipt delivered(long expected, Key proofKey, MissionRewardLimits.Bytes digest) {
        requireRevision(expected); requirePaidXp(); requirePayloadProof(proofKey, digest);
        if (physical == PhysicalState.DELIVERED && physicalProgress.complete()) return this;
        throw new IllegalStateException("Both measured channel quantities are required");
    }
    MissionRewardReceipt lockUncertain(long expected) {
        requireRevision(expected); if (stage == Stage.LOCKED_UNCERTAIN) return this;
        if (terminal()) throw new IllegalStateException("Cannot reopen terminal receipt");
        // Only in-flight sub-states are frozen: RESERVED XP and APPLYING physical become
        // LOCKED_UNCERTAIN, while finished or unstarted ones keep their values.
        return next(Stage.LOCKED_UNCERTAIN, offer, payload, xp == XpState.RESERVED ? XpState.LOCKED_UNCERTAIN : xp,
                reservedOwnerRevision, xpCompletion, physical == PhysicalState.APPLYING ? PhysicalState.LOCKED_UNCERTAIN : physical, projections);
    }
    /**
     * Each projection may be recorded once and only after delivery; an equal repeat returns this
     * and a different one throws. After MISSION_HISTORY and LOOT_SEAL, adding TIER_PROGRESS makes
     * the map size 3, equal to Projection.values().length, which closes the receipt.
     */
    MissionRewardReceipt project(long expected, ProjectionCompletion completion) {
        requireRevision(expected); requirePaidXp(); Objects.requireNonNull(completion);
        requirePayloadProof(completion.key(), completion.payloadDigest());
        if (physical != PhysicalState.DELIVERED) throw new IllegalStateException("Physical receipt incomplete");
        ProjectionCompletion old = projections.get(completion.projection());
        if (old != null) { if (old.equals(completion)) return this; throw new IllegalStateException("Projection receipt conflict"); }
        // Copies into a fresh EnumMap so the current receipt's map is left unchanged.
        EnumMap<Projection, ProjectionCompletion> next = new EnumMap<>(Projection.class); next.putAll(projections); next.put(completion.projection(), completion);
        return next(next.size() == Projection.values().length ? Stage.PROJECTED_CLOSED : stage, offer, payload, xp,
                reservedOwnerRevision, xpCompletion, physical, next);
    }
    private void requireRevision(long expected) { MissionRewardLimits.expectedRevision(revision, expected); }
    private void requireStage(Stage required) { if (stage != required) throw new IllegalStateException("Receipt stage is " + stage); }
    /**
     * Because this also requires SELECTED, every XP-dependent step throws once the receipt is
     * closed, locked or aborted, including repeats of an already recorded projection.
     */
    private void requirePaidXp() {
        requireStage(Stage.SELECTED);
        if (xpCompletion == null || (xp != XpState.APPLIED && xp != XpState.AT_CAP))
            throw new IllegalStateException("Explicit terminal mission XP receipt required");
    }
    /**
     * Reached only after requirePaidXp, so the stage is SELECTED and payload is set; the supplied
     * digest must also pass MissionRewardLimits.digest.
     */
    private void requirePayloadProof(Key proofKey, MissionRewardLimits.Bytes digest) {
        if (!key.equals(proofKey) || !payload.digest().equals(MissionRewardLimits.digest(digest)))
            throw new IllegalStateException("Wrong receipt proof");
    }
    /**
     * Shorthand for transitions that keep the current physical progress.
     */
    private MissionRewardReceipt next(Stage stage, Offer offer, Payload payload, XpState xp, long ownerRevision,
            XpCompletion completion, PhysicalState physical, Map<Projection, ProjectionCompletion> projections) {
        return next(stage, offer, payload, xp, ownerRevision, completion, physical, projections, physicalProgress);
    }
    /**
     * The single place a successor is built: key and binding carry over, and the revision advances
     * exactly once per real transition.
     */
    private MissionRewardReceipt next(Stage stage, Offer offer, Payload payload, XpState xp, long ownerRevision,
            XpCompletion completion, PhysicalState physical, Map<Projection, ProjectionCompletion> projections,
            MissionPhysicalProgress progress) {
        return new MissionRewardReceipt(key, binding, MissionRewardLimits.nextRevision(revision), stage, offer, payload, xp,
                ownerRevision, completion, physical, projections, progress);
    }
}
