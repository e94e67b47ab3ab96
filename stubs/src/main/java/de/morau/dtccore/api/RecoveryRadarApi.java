// Stand-in for the core mod b7_core (see README: stubs/): the client's recovery markers (dropped
// backpacks), empty until the core publishes some.
package de.morau.dtccore.api;

import java.util.List;

public final class RecoveryRadarApi {
    private static volatile List<Marker> markers = List.of();

    private RecoveryRadarApi() {
    }

    public record Marker(String dimension, int x, int y, int z) {
    }

    public static List<Marker> markers() {
        return markers;
    }
}
