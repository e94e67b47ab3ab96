/*
 * Keeps, per running server, which V4 chunk generator and capital plans are bound for reserving
 * columns against foreign features. bind validates the plans and stores a session, and clear
 * removes it. blocksForeignFeatureAt first checks that some session holds the generator, then asks
 * that generator's own bound city plan. All access to the session map takes the class lock.
 */
package com.ixnovik.cities.city.terrain.v4;

import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4CityTerrainPlan;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.MinecraftServer;

/**
 * Which V4 generator's city plan keeps foreign features (vanilla and other mods' decoration) out
 * of its reserved areas. One session per server; it names the generator whose plan counts.
 */
public final class DtcV4FeatureReservationSession {
    /**
     * Keyed by server identity rather than equals, and only touched under the class lock.
     */
    private static final Map<MinecraftServer, Session> SESSIONS = new IdentityHashMap<>();

    private DtcV4FeatureReservationSession() {
    }

    /** The generator of a server's session and the capital plans it was opened with. */
    private record Session(
        DtcV4ChunkGenerator generator,
        MandatoryCapitalRegionsV4 regionalPlan,
        CapitalTerrainPlanV4 pinePlan,
        DtcV4PlanSnapshotCodec.DetailPlanSetKind detailPlanSetKind,
        Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> detailPlansByRole
    ) {
    }

    /**
     * Opens the server's session for the generator and the capital plans it is about to bind; a
     * server holds one session at a time, and every detail plan must belong to the regional plan.
     */
    public static synchronized void bind(
        MinecraftServer server,
        DtcV4ChunkGenerator generator,
        MandatoryCapitalRegionsV4 regionalPlan,
        CapitalTerrainPlanV4 pinePlan,
        DtcV4PlanSnapshotCodec.DetailPlanSetKind detailPlanSetKind,
        Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> detailPlansByRole
    ) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(generator, "generator");
        Objects.requireNonNull(regionalPlan, "regional plan");
        Objects.requireNonNull(detailPlanSetKind, "detail-plan set kind");
        Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> plans =
            Map.copyOf(Objects.requireNonNull(detailPlansByRole, "detail plans by role"));
        // Each detail plan is checked against its own map key as role, so a plan filed under the
        // wrong role is refused.
        plans.forEach((role, plan) -> plan.requireBoundTo(regionalPlan, role));
        // Compared by identity: the Pine plan must be the very object in the map, and a map
        // without a Pine entry fails here too.
        if (plans.get(MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST) != Objects.requireNonNull(pinePlan, "Pine plan")) {
            throw new IllegalArgumentException("V4 reservation session Pine plan differs from the role-indexed map");
        }
        Session current = SESSIONS.get(server);
        // Binding the same generator again replaces the session and its plans; a different
        // generator is refused while a session exists.
        if (current != null && current.generator() != generator) {
            throw new IllegalStateException("A V4 feature reservation session is already bound for this server");
        }
        // Reached only after every check, so a failed bind leaves the previous session in place.
        SESSIONS.put(server, new Session(generator, regionalPlan, pinePlan, detailPlanSetKind, plans));
    }

    /** Closes the server's session; closing an absent session does nothing. */
    public static synchronized void clear(MinecraftServer server) {
        SESSIONS.remove(server);
    }

    /**
     * Whether the generator's bound city plan reserves the column against foreign features. Throws
     * IllegalStateException when no session holds this generator or it has no bound plan.
     */
    public static boolean blocksForeignFeatureAt(DtcV4ChunkGenerator generator, int blockX, int blockZ) {
        Objects.requireNonNull(generator, "generator");
        // Every session is scanned, so the generator may belong to any server's session.
        synchronized (DtcV4FeatureReservationSession.class) {
            if (SESSIONS.values().stream().noneMatch(session -> session.generator() == generator)) {
                throw new IllegalStateException("No V4 feature reservation session holds this generator");
            }
        }
        // The reservation answer comes from the generator's own bound plan, which is read outside
        // the lock.
        DtcV4CityTerrainPlan plan = generator.boundCityPlan().orElseThrow(() ->
                new IllegalStateException("V4 feature reservation session has no bound Cities plan"));
        return plan.isReservedColumn(blockX, blockZ);
    }
}
