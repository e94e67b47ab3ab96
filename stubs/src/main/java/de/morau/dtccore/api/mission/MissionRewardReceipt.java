// Stand-in for the core mod b7_core (see README: stubs/): one row of a player's mission reward book,
// from acceptance through the frozen offer, the selected payload, XP and physical delivery to the
// recorded projections. Rows are immutable; the book replaces them on every committed change.
package de.morau.dtccore.api.mission;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record MissionRewardReceipt(Key key, long revision, Binding binding, Stage stage, Optional<Offer> offer,
        Optional<Payload> payload, Optional<XpCompletion> xpCompletion, PhysicalState physicalState,
        Optional<MissionPhysicalProgress> physicalProgress, Map<Projection, ProjectionCompletion> projections) {

    public enum Stage { ACCEPTED, READY, SELECTED, COMPLETED, ABORTED, LOCKED_UNCERTAIN }

    public enum PhysicalState { NONE, PENDING, APPLYING, DELIVERED, LOCKED_UNCERTAIN }

    public enum Eligibility { ELIGIBLE, INELIGIBLE }

    public enum Projection { TIER_PROGRESS, LOOT_SEAL, MISSION_HISTORY }

    public enum MissionKind {
        FETCH_SUPPLIES, FETCH_MEDICAL, FETCH_TOOLS, CLEAR, CLEAR_AND_FETCH, GENERATOR_AND_CLEAR,
        OPEN_TRADE_ROUTE, BURIED_SUPPLIES
    }

    public record Key(UUID player, UUID mission) {
        public Key {
            Objects.requireNonNull(player, "player");
            Objects.requireNonNull(mission, "mission");
        }
    }

    /** What the reward is bound to: the mission's trader, settlement, POI, kind and tier at a revision. */
    public record Binding(UUID trader, UUID settlement, UUID poi, MissionKind kind, int tier, int contract,
            long missionRevision, MissionRewardLimits.Bytes sourceMissionDigest) {
        public Binding {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(sourceMissionDigest, "sourceMissionDigest");
        }
    }

    public record XpTerms(String profileId, long profileRevision, long amount, int bonus) {
    }

    public record TierIntent(Eligibility eligibility, int missionTier, int threshold, long beforeRevision) {
    }

    /**
     * The frozen reward offer. money is what is paid (the base money plus any core bonus), and
     * choiceCount is how many of the choices the player takes (1 or 2).
     */
    public record Offer(List<String> choices, int baseMoney, String profileId, long profileRevision, XpTerms xp,
            TierIntent tierIntent, int money, int choiceCount) {
        public Offer {
            choices = List.copyOf(choices);
            if (choiceCount < 1 || choiceCount > 2 || money < baseMoney) {
                throw new IllegalArgumentException("invalid reward offer");
            }
        }

        /** An offer as the owner proposes it: no bonus, one choice. */
        public Offer(List<String> choices, int baseMoney, String profileId, long profileRevision, XpTerms xp,
                TierIntent tierIntent) {
            this(choices, baseMoney, profileId, profileRevision, xp, tierIntent, baseMoney, 1);
        }
    }

    /** An item prototype frozen as its registry id and canonical component bytes. */
    public record FrozenStack(String itemId, MissionRewardLimits.Bytes components) {
        public FrozenStack {
            Objects.requireNonNull(itemId, "itemId");
            Objects.requireNonNull(components, "components");
        }
    }

    public record Payload(int choice, int extraChoice, MissionRewardLimits.Bytes digest, FrozenStack currency,
            FrozenStack item, FrozenStack extraItem) {
    }

    public record XpCompletion(MissionRewardLimits.Bytes payloadDigest, long awardedXp) {
    }

    public record ProjectionCompletion(Key key, MissionRewardLimits.Bytes payloadDigest, Projection projection,
            long projectionRevision) {
    }

    public MissionRewardReceipt {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(binding, "binding");
        Objects.requireNonNull(stage, "stage");
        Objects.requireNonNull(physicalState, "physicalState");
        offer = offer == null ? Optional.empty() : offer;
        payload = payload == null ? Optional.empty() : payload;
        xpCompletion = xpCompletion == null ? Optional.empty() : xpCompletion;
        physicalProgress = physicalProgress == null ? Optional.empty() : physicalProgress;
        projections = projections == null ? Map.of() : Map.copyOf(projections);
    }

    public static MissionRewardReceipt accepted(Key key, Binding binding, Optional<Offer> offer) {
        return new MissionRewardReceipt(key, 1L, binding, offer.isPresent() ? Stage.READY : Stage.ACCEPTED, offer,
                Optional.empty(), Optional.empty(), PhysicalState.NONE, Optional.empty(), Map.of());
    }

    /** SHA-256 over the key, the choices and the three frozen stacks of a selection. */
    public static MissionRewardLimits.Bytes payloadDigest(Key key, int choice, int extraChoice, FrozenStack currency,
            FrozenStack item, FrozenStack extraItem) {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (java.io.DataOutputStream out = new java.io.DataOutputStream(bytes)) {
                out.writeUTF("DTC_MISSION_REWARD_PAYLOAD_V1");
                out.writeUTF(key.player().toString());
                out.writeUTF(key.mission().toString());
                out.writeInt(choice);
                out.writeInt(extraChoice);
                for (FrozenStack stack : new FrozenStack[] {currency, item, extraItem}) {
                    out.writeBoolean(stack != null);
                    if (stack != null) {
                        out.writeUTF(stack.itemId());
                        byte[] components = stack.components().copy();
                        out.writeInt(components.length);
                        out.write(components);
                    }
                }
            }
            return new MissionRewardLimits.Bytes(java.security.MessageDigest.getInstance("SHA-256")
                    .digest(bytes.toByteArray()));
        } catch (java.io.IOException | java.security.NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("cannot digest reward payload", impossible);
        }
    }

    /** Aborted and completed rows take no further commands. */
    public boolean terminal() {
        return stage == Stage.ABORTED || stage == Stage.COMPLETED;
    }

    public MissionRewardReceipt with(Stage stage, Optional<Offer> offer, Optional<Payload> payload,
            Optional<XpCompletion> xp, PhysicalState physical, Optional<MissionPhysicalProgress> progress,
            Map<Projection, ProjectionCompletion> projections) {
        return new MissionRewardReceipt(key, revision + 1L, binding, stage, offer, payload, xp, physical, progress,
                projections);
    }

    public MissionRewardReceipt withProjection(ProjectionCompletion completion) {
        EnumMap<Projection, ProjectionCompletion> next = new EnumMap<>(Projection.class);
        next.putAll(projections);
        next.put(completion.projection(), completion);
        Stage nextStage = next.size() == Projection.values().length ? Stage.COMPLETED : stage;
        return with(nextStage, offer, payload, xpCompletion, physicalState, physicalProgress, next);
    }
}
