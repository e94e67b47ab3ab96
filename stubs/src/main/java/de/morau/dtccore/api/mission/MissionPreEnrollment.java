// Stand-in for the core mod b7_core (see README: stubs/): a mission that was already running when
// the player enrolled in the reward book; it is adopted as the book's first row and marked
// complete once the owner confirms the same observation record.
package de.morau.dtccore.api.mission;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record MissionPreEnrollment(UUID missionUuid, MissionRewardReceipt.Binding binding,
        MissionRewardLimits.Bytes record, Optional<MissionRewardReceipt.Offer> offer, boolean complete) {
    public MissionPreEnrollment {
        Objects.requireNonNull(missionUuid, "missionUuid");
        Objects.requireNonNull(binding, "binding");
        Objects.requireNonNull(record, "record");
        offer = offer == null ? Optional.empty() : offer;
    }

    /** The book must hold exactly this mission's adopted row with this binding and offer. */
    public void validate(PlayerMissionRewardBook book) {
        long rows = book.slots().stream().filter(row -> row.key().mission().equals(missionUuid)).count();
        MissionRewardReceipt row = book.slots().isEmpty() ? null : book.slots().getFirst();
        if (rows != 1 || row == null || !row.key().mission().equals(missionUuid)
                || !row.binding().equals(binding) || !row.offer().equals(offer)) {
            throw new IllegalStateException("book does not hold the pre-enrolled mission " + missionUuid);
        }
    }

    public MissionPreEnrollment completed() {
        return new MissionPreEnrollment(missionUuid, binding, record, offer, true);
    }
}
