/*
 * Declares the city materializer class. Here it holds only a private record that groups a macro
 * zone, an ordinal, a regional settlement plan location and local layout evidence, and checks them
 * once when the record is built.
 */
package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.network.C3RegionalRoleSchedule;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalEnvelopeCertificate;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalLayoutEvidence;
import de.quavero.settlements.runtime.worldgen.v3.network.LocalPlaceGateway;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalRouteAnchor;
import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public final class WorldBlueprintV3CityMaterializer {

    /**
     * Record components are final, so the checks in the compact constructor hold for the record's
     * whole life.
     */
    private record V8RegionalReplayAuthority(
            MacroZone zone,
            int ordinal,
            RegionalSettlementPlan.Location location,
            LocalLayoutEvidence evidence) {

        /**
         * The compact constructor runs before the implicit field assignment, so the stored fields
         * are the checked values. A null zone, location or evidence throws NullPointerException
         * with the given message; the int ordinal cannot be null.
         */
        private V8RegionalReplayAuthority {
            zone = Objects.requireNonNull(zone, "v8 replay regional zone");
            location = Objects.requireNonNull(location, "v8 replay regional location");
            evidence = Objects.requireNonNull(evidence, "v8 replay regional evidence");
            // Zero is accepted; only values below zero, such as -1, throw
            // IllegalArgumentException.
            if (ordinal < 0) {
                throw new IllegalArgumentException("negative v8 regional location ordinal");
            }
        }
    }
}
