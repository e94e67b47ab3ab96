// Stand-in for the game's class (see README: stubs/): one posable part of an entity model, with named children.
package net.minecraft.client.model.geom;

import java.util.Map;
import java.util.NoSuchElementException;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    private final Map<String, ModelPart> children;

    public ModelPart(Map<String, ModelPart> children) {
        this.children = Map.copyOf(children);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /**
     * Zeroes the pose here; the game's resetPose restores the part's initial pose instead.
     */
    public void resetPose() {
        x = y = z = 0;
        xRot = yRot = zRot = 0;
    }
}
