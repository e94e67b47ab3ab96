// Stand-in for the core mod b7_core (see README: stubs/): area protection providers registered by
// id; a query asks each provider in registration order and the first DENY wins.
package de.morau.dtccore.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class AreaProtectionApi {
    private static final Map<Identifier, Provider> PROVIDERS = new LinkedHashMap<>();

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

    public static synchronized void registerProvider(Identifier id, Provider provider) {
        PROVIDERS.put(Objects.requireNonNull(id, "id"), Objects.requireNonNull(provider, "provider"));
    }
}
