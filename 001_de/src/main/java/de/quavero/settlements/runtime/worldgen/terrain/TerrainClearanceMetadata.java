/*
 * Converts between a list of block boxes and two string settings of a terrain-clearance marker,
 * where "encoding" names the format and "boxes" holds the data. withBoxes writes the boxes and
 * parse reads them back; both cap the count at MAX_BOXES. boxes() parses only markers of the
 * matching type.
 */
package de.quavero.settlements.runtime.worldgen.terrain;

import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.WorldMissionMarker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Compact bounded encoding of terrain-clearance boxes in marker settings. */
public final class TerrainClearanceMetadata {
    public static final String MARKER_TYPE = "terrain_clearance";
    public static final String ENCODING = "inclusive-boxes-v1";
    /**
     * Upper bound on the box count, checked when writing and again when reading.
     */
    private static final int MAX_BOXES = 4_096;

    private TerrainClearanceMetadata() {
    }

    public static boolean isTerrainClearance(String markerType) {
        // Case-insensitive; a null type just fails to match.
        return MARKER_TYPE.equalsIgnoreCase(markerType);
    }

    public static List<BlockBox> boxes(WorldMissionMarker marker) {
        if (!isTerrainClearance(marker.markerType())) {
            // A marker of another type gives an empty list instead of an error.
            return List.of();
        }
        return parse(marker.settings());
    }

    public static List<BlockBox> parse(Map<String, String> settings) {
        // A missing or different encoding value is rejected rather than guessed.
        if (!ENCODING.equals(settings.get("encoding"))) {
            throw new IllegalArgumentException("unsupported terrain-clearance encoding");
        }
        String encoded = settings.get("boxes");
        if (encoded == null || encoded.isBlank()) {
            throw new IllegalArgumentException("terrain clearance has no boxes");
        }
        // The -1 limit keeps trailing empty pieces, so "1,2,3,4,5,6;" yields an empty second entry
        // that fails the six-coordinate check instead of being dropped.
        String[] values = encoded.split(";", -1);
        if (values.length > MAX_BOXES) {
            throw new IllegalArgumentException("terrain clearance has too many boxes");
        }
        List<BlockBox> result = new ArrayList<>(values.length);
        for (String value : values) {
            // Coordinates are read in the order encode writes them: the three min values, then the
            // three max values.
            String[] coordinates = value.split(",", -1);
            if (coordinates.length != 6) {
                throw new IllegalArgumentException("terrain-clearance box needs six coordinates");
            }
            try {
                result.add(new BlockBox(
                        Integer.parseInt(coordinates[0]),
                        Integer.parseInt(coordinates[1]),
                        Integer.parseInt(coordinates[2]),
                        Integer.parseInt(coordinates[3]),
                        Integer.parseInt(coordinates[4]),
                        Integer.parseInt(coordinates[5])
                ));
            } catch (NumberFormatException exception) {
                // Wraps the parse failure so callers see one exception type for any malformed
                // value.
                throw new IllegalArgumentException("terrain-clearance coordinate is not an integer", exception);
            }
        }
        return List.copyOf(result);
    }

    public static Map<String, String> withBoxes(Map<String, String> original, List<BlockBox> boxes) {
        if (boxes.isEmpty() || boxes.size() > MAX_BOXES) {
            throw new IllegalArgumentException("terrain clearance needs a bounded non-empty box list");
        }
        // Copies the original so unrelated keys survive, while any existing encoding and boxes
        // entries are replaced.
        Map<String, String> result = new LinkedHashMap<>(original);
        result.put("encoding", ENCODING);
        result.put("boxes", boxes.stream()
                .map(TerrainClearanceMetadata::encode)
                .collect(Collectors.joining(";")));
        // Map.copyOf rejects null keys or values, so the original map must contain none.
        return Map.copyOf(result);
    }

    private static String encode(BlockBox box) {
        // E.g. min (1,64,-3) and max (5,70,2) become "1,64,-3,5,70,2"; withBoxes joins the boxes
        // with ";".
        return box.minX() + "," + box.minY() + "," + box.minZ() + ","
                + box.maxX() + "," + box.maxY() + "," + box.maxZ();
    }
}
