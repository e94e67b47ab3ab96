// Stand-in for Mojang's DataFixerUpper serialization (not served by any registry; see README: stubs/): how settled a
// decoded value is. stable() and experimental() are single instances, so callers may compare them with ==.
package com.mojang.serialization;

public class Lifecycle {
    private static final Lifecycle STABLE = new Lifecycle("Stable");
    private static final Lifecycle EXPERIMENTAL = new Lifecycle("Experimental");

    private final String name;

    private Lifecycle(String name) {
        this.name = name;
    }

    public static Lifecycle stable() {
        return STABLE;
    }

    public static Lifecycle experimental() {
        return EXPERIMENTAL;
    }

    /** The less settled of the two: experimental wins over stable. */
    public Lifecycle add(Lifecycle other) {
        // Only these two kinds exist in this stub; DataFixerUpper also has deprecated lifecycles,
        // which add keeps over stable.
        return this == EXPERIMENTAL || other == EXPERIMENTAL ? EXPERIMENTAL : STABLE;
    }

    @Override
    public String toString() {
        return name;
    }
}
