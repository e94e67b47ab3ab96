/*
 * A getter and setter pair over one boolean, written by the renderer before the model reads it to
 * pose the climb.
 */
package de.quavero.settlements.runtime.client.egress;

/**
 * Added to villager render states by a mixin. The renderer sets the flag while a released trader
 * climbs out of its safezone, and the model reads it to pose the climb.
 */
public interface TraderClimbRenderState {
    boolean dtc$isTraderClimbing();

    void dtc$setTraderClimbing(boolean climbing);
}
