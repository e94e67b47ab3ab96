package de.quavero.settlements.runtime.worldgen.authority;

import de.calsator.neofab.fml.ModList;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;

/** Activation authority for per-world DTC runtime context pins. */
public final class DtcRuntimeContextActivation {
    /**
     * Mod id whose presence alone makes every world pin a runtime context.
     */
    public static final String CANDIDATE_MOD_ID = "dtc_lostcities";

    private DtcRuntimeContextActivation() {}

    /**
     * Decides whether a world must pin/resolve its runtime epoch.
     *
     * <p>Only a selected DTC city generator or a loaded candidate mod enables the contract.
     */
    public static boolean requiresPinnedContext(ServerLevel level) {
        Objects.requireNonNull(level, "server level");
        return requiresPinnedContext(
                ModList.get().isLoaded(CANDIDATE_MOD_ID),
                level.getChunkSource().getGenerator() instanceof DtcCityWorldV10ChunkGenerator);
    }

    /**
     * Either signal alone enables pinning. This overload needs no server or mod list, so the rule
     * can be checked in isolation.
     */
    public static boolean requiresPinnedContext(boolean candidateLoaded, boolean selectedDtcGenerator) {
        return candidateLoaded || selectedDtcGenerator;
    }
}
