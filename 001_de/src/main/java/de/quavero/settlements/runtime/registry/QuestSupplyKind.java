/*
 * Three supply kinds with lowercase serialized names, plus a lookup from a mission-type string to
 * a kind.
 */
package de.quavero.settlements.runtime.registry;

import net.minecraft.util.StringRepresentable;

public enum QuestSupplyKind implements StringRepresentable {
    GENERAL("general"),
    MEDICAL("medical"),
    TOOLS("tools");

    private final String name;

    QuestSupplyKind(String name) {
        this.name = name;
    }

    @Override public String getSerializedName() { return name; }

    /**
     * The match is exact and case-sensitive. Calling equals on the literals makes null input safe,
     * and null or any unmatched string yields GENERAL.
     */
    public static QuestSupplyKind forMissionType(String missionType) {
        if ("FETCH_MEDICAL".equals(missionType)) return MEDICAL;
        if ("FETCH_TOOLS".equals(missionType)) return TOOLS;
        return GENERAL;
    }
}
