// Stand-in for the core mod b7_core (see README: stubs/): keeps the protections granted per player;
// a grant reports true only when it is new.
package de.morau.dtccore.api;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class ProtectionApi {
    private static final Map<UUID, Set<ProtectionType>> GRANTED = new ConcurrentHashMap<>();

    private ProtectionApi() {
    }

    public static boolean grant(ServerPlayer player, ProtectionType type) {
        if (player == null || type == null) {
            return false;
        }
        Set<ProtectionType> owned = GRANTED.computeIfAbsent(player.getUUID(),
                ignored -> java.util.Collections.synchronizedSet(EnumSet.noneOf(ProtectionType.class)));
        return owned.add(type);
    }
}
