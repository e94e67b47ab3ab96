// Stand-in for the core mod b7_core (see README: stubs/): the sparse HP records of one chunk, keyed
// by the packed master position; a fully repaired block has no record.
package de.morau.dtccore.blockhp;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class ChunkDamageData {
    private final Map<Long, Integer> currentHp = new ConcurrentHashMap<>();

    public int size() {
        return currentHp.size();
    }

    public Optional<Integer> currentHp(long packedMaster) {
        return Optional.ofNullable(currentHp.get(packedMaster));
    }

    public void set(long packedMaster, int hp) {
        currentHp.put(packedMaster, hp);
    }

    public void remove(long packedMaster) {
        currentHp.remove(packedMaster);
    }
}
