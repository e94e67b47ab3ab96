// Stand-in for the game's enum (see README: stubs/): how terrain is fitted around a structure.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.util.StringRepresentable;

public enum TerrainAdjustment implements StringRepresentable {
    NONE("none"),
    BURY("bury"),
    BEARD_THIN("beard_thin"),
    BEARD_BOX("beard_box"),
    ENCAPSULATE("encapsulate");

    private final String id;

    TerrainAdjustment(String id) {
        this.id = id;
    }

    public static TerrainAdjustment byName(String name) {
        for (TerrainAdjustment value : values()) {
            if (value.id.equals(name)) return value;
        }
        throw new IllegalArgumentException("Unknown terrain adjustment: " + name);
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
