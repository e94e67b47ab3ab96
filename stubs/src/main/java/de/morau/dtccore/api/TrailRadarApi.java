// Stand-in for the core mod b7_core (see README: stubs/): the client view of the animal trail radar;
// the core publishes none here, so it stays HIDDEN.
package de.morau.dtccore.api;

import java.util.List;

public final class TrailRadarApi {
    private static final View HIDDEN = new View(Phase.HIDDEN, "", 0, List.of());

    private TrailRadarApi() {
    }

    public enum Phase {
        HIDDEN,
        SEARCHING,
        NONE,
        TRACKING
    }

    public record Marker(double x, double z, String species) {
    }

    public record View(Phase phase, String dimension, int remainingTicks, List<Marker> markers) {
    }

    public static View view() {
        return HIDDEN;
    }
}
