// Stand-in for the core mod b7_core (see README: stubs/): the item search of the trader screens;
// every word of the query must occur in the display name or the item id.
package de.morau.dtccore.api;

import java.util.Locale;

public final class ItemSearchApi {
    private ItemSearchApi() {
    }

    public static boolean matches(String needle, String displayName, String itemId) {
        if (needle == null || needle.isBlank()) {
            return true;
        }
        String name = displayName == null ? "" : displayName.toLowerCase(Locale.ROOT);
        String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT);
        for (String word : needle.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!name.contains(word) && !id.contains(word)) {
                return false;
            }
        }
        return true;
    }
}
