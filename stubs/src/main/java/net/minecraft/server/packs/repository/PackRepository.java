// Stand-in for the game's class (see README: stubs/): the packs on offer and the ones selected (none here).
package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.List;

public class PackRepository {
    public Collection<String> getSelectedIds() {
        return List.of();
    }
}
