// Stand-in for the game's class (see README: stubs/): the packs on offer and the ones selected, in order.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PackRepository {
    private final Map<String, Pack> available = new LinkedHashMap<>();
    private final List<Pack> selected = new ArrayList<>();

    /** Offers the pack; a required pack is selected at once. */
    public void addPack(Pack pack) {
        available.put(pack.getId(), pack);
        if (pack.isRequired() && !selected.contains(pack)) {
            if (pack.getDefaultPosition() == Pack.Position.TOP) {
                selected.add(pack);
            } else {
                selected.addFirst(pack);
            }
        }
    }

    public Collection<String> getSelectedIds() {
        return selected.stream().map(Pack::getId).toList();
    }
}
