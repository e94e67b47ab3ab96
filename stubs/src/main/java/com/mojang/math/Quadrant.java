// Stand-in for the game's class (see README: stubs/): a rotation by a multiple of 90 degrees.
package com.mojang.math;

public enum Quadrant {
    R0(0),
    R90(1),
    R180(2),
    R270(3);

    public final int shift;

    Quadrant(int shift) {
        this.shift = shift;
    }
}
