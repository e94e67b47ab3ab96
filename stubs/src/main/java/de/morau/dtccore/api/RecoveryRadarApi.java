// Stand-in for the core mod b7_core (see README: stubs/): the client's recovery markers (dropped
// backpacks); the core publishes none here.
package de.morau.dtccore.api;

import java.util.List;

public final class RecoveryRadarApi {
    private RecoveryRadarApi() {
    }

    public record Marker(String dimension, int x, int y, int z) {
    }

    public static List<Marker> markers() {
        return List.of();
    }
}
