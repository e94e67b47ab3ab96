// Stand-in for the core mod b7_core (see README: stubs/): area protection providers register here by
// id, for the core to ask when a player acts; the stand-in core guards no actions, so it keeps none.
package de.morau.dtccore.api;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class AreaProtectionApi {
    private AreaProtectionApi() {
    }

    public enum Operation {
        BREAK,
        PLACE,
        INTERACT,
        EXPLODE
    }

    public enum Decision {
        PASS,
        DENY
    }

    @FunctionalInterface
    public interface Provider {
        Decision query(ServerLevel level, BlockPos position, Operation operation, Entity actor);
    }

    public static void registerProvider(Identifier id, Provider provider) {
    }
}
