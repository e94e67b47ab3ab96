// Stand-in for the core mod b7_core (see README: stubs/): the hand-over of rewards still pending
// in the old trader data. Each channel is observed once; trusted, non-empty observations are held
// for the player (HELD_UNATTRIBUTED) with a digest over the observed claim.
package de.morau.dtccore.api.mission;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class LegacyRewardCutover {
    private LegacyRewardCutover() {
    }

    public enum Channel { MONEY, ITEMS }

    /** Where the old data came from; only GUARDED_NEW and DECODED_VALID are trusted. */
    public enum Origin { GUARDED_NEW, DECODED_VALID, QUARANTINED, UNVERIFIED }

    public enum State { UNOBSERVED, EMPTY, HELD_UNATTRIBUTED, UNTRUSTED }

    public record ItemClaim(String itemId, int quantity) {
        public ItemClaim {
            Objects.requireNonNull(itemId, "itemId");
            if (quantity < 1) {
                throw new IllegalArgumentException("item claim quantity must be positive");
            }
        }
    }

    public record Descriptor(UUID player, Channel channel, State state, long sourceGeneration,
            MissionRewardLimits.Bytes originalDigest, MissionRewardLimits.Bytes observedDigest) {
        public Descriptor {
            Objects.requireNonNull(player, "player");
            Objects.requireNonNull(channel, "channel");
            Objects.requireNonNull(state, "state");
        }
    }

    public record View(Descriptor money, Descriptor items) {
        public View {
            Objects.requireNonNull(money, "money");
            Objects.requireNonNull(items, "items");
        }
    }

    public static View unobserved(UUID player) {
        return new View(new Descriptor(player, Channel.MONEY, State.UNOBSERVED, 0L, null, null),
                new Descriptor(player, Channel.ITEMS, State.UNOBSERVED, 0L, null, null));
    }

    public static Descriptor observeMoney(Descriptor money, Origin origin, long generation, int amount) {
        require(money, Channel.MONEY, generation);
        if (amount < 0) {
            throw new IllegalArgumentException("pending money must not be negative");
        }
        return observed(money, origin, generation, amount > 0, digest(money, generation, out -> out.writeInt(amount)));
    }

    public static Descriptor observeItems(Descriptor items, Origin origin, long generation, List<ItemClaim> claims) {
        require(items, Channel.ITEMS, generation);
        List<ItemClaim> rows = List.copyOf(claims);
        return observed(items, origin, generation, !rows.isEmpty(), digest(items, generation, out -> {
            out.writeInt(rows.size());
            for (ItemClaim row : rows) {
                out.writeUTF(row.itemId());
                out.writeInt(row.quantity());
            }
        }));
    }

    private static void require(Descriptor descriptor, Channel channel, long generation) {
        Objects.requireNonNull(descriptor, "descriptor");
        if (descriptor.channel() != channel || descriptor.state() != State.UNOBSERVED) {
            throw new IllegalStateException("legacy " + channel + " channel was already observed");
        }
        if (generation < 1L) {
            throw new IllegalArgumentException("source generation must be positive");
        }
    }

    private static Descriptor observed(Descriptor source, Origin origin, long generation, boolean held,
            MissionRewardLimits.Bytes digest) {
        boolean trusted = origin == Origin.GUARDED_NEW || origin == Origin.DECODED_VALID;
        if (!trusted) {
            return new Descriptor(source.player(), source.channel(), State.UNTRUSTED, generation, null, null);
        }
        return new Descriptor(source.player(), source.channel(), held ? State.HELD_UNATTRIBUTED : State.EMPTY,
                generation, digest, digest);
    }

    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    private static MissionRewardLimits.Bytes digest(Descriptor descriptor, long generation, Body body) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeUTF("DTC_LEGACY_REWARD_" + descriptor.channel() + "_V1");
                out.writeLong(descriptor.player().getMostSignificantBits());
                out.writeLong(descriptor.player().getLeastSignificantBits());
                out.writeLong(generation);
                body.write(out);
            }
            return new MissionRewardLimits.Bytes(MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray()));
        } catch (IOException | NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("cannot digest legacy rewards", impossible);
        }
    }
}
