// Stand-in for the game's class (see README: stubs/): one model reference of a block state definition with its
// rotation.
package net.minecraft.client.renderer.block.dispatch;

import com.mojang.math.Quadrant;
import net.minecraft.resources.Identifier;

public record Variant(Identifier modelLocation, SimpleModelState modelState) {
    public Variant(Identifier modelLocation) {
        this(modelLocation, new SimpleModelState(Quadrant.R0, Quadrant.R0, false));
    }

    public Variant withYRot(Quadrant rotation) {
        return new Variant(modelLocation, new SimpleModelState(modelState.x(), rotation, modelState.uvLock()));
    }

    public record SimpleModelState(Quadrant x, Quadrant y, boolean uvLock) implements ModelState {
        public ModelState asModelState() {
            return this;
        }

        @Override
        public Quadrant xRotation() {
            return x;
        }

        @Override
        public Quadrant yRotation() {
            return y;
        }
    }
}
