/*
 * Supplies a ride's rider keys through a replaceable static function. Its default knows nobody, so
 * rides advance with no keys until the client installs a reader.
 */
package com.ixnovik.cities.leisure.ride;

import java.util.function.Function;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Input;

/**
 * The movement keys of a ride's rider. The client sets {@link #clientInput} to read the local
 * player's keys; everywhere else (and for other riders) there are none.
 */
public final class RiderInput {
    private RiderInput() {
    }

    /** Returns the held keys of the given rider, or null when they are not known here. */
    public static volatile Function<Entity, Input> clientInput = entity -> null;

    /** The held keys of the rider, {@link Input#EMPTY} when unknown. */
    public static Input of(Entity rider) {
        // A null rider skips the function, and a null answer becomes Input.EMPTY, so advance never
        // gets null.
        Input input = rider == null ? null : clientInput.apply(rider);
        return input == null ? Input.EMPTY : input;
    }
}
