/*
 * Resolves and validates the chain of five tiered MacroPlan traders held by the settlement index.
 * It answers whether a settlement may host a trader and whether a trader's lifecycle anchor
 * matches the indexed one. resolve yields a chain only when the overworld uses
 * DtcCityWorldV10ChunkGenerator with a bound zone layout snapshot; otherwise every lookup sees no
 * chain. Chain enforces ordering and uniqueness across the traders, while Trader enforces each
 * entry's own consistency. As a result, any constructed Chain satisfies both sets of rules.
 */
package de.quavero.settlements.runtime.index;

import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.mission.TraderIdentity;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class MacroPlanTraderChain {
    public static final int TRADER_COUNT = 5;

    private static final String ROLE_PREFIX = "dtc_macro_plan_tier_";

    private MacroPlanTraderChain() {
    }

    /**
     * Returns empty before consulting the settlement index when the generator check fails, so
     * worlds without that generator or without a bound layout never expose a chain.
     */
    public static Optional<Chain> resolve(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        if (!(server.overworld().getChunkSource().getGenerator() instanceof DtcCityWorldV10ChunkGenerator generator)
                || generator.boundZoneLayoutSnapshot().isEmpty()) {
            return Optional.empty();
        }
        return SettlementIndexSavedData.get(server).macroPlanTraderChain();
    }

    /**
     * A null settlement, no resolvable chain, or a settlement outside the five indexed traders all
     * give false.
     */
    public static boolean permitsTrader(MinecraftServer server, UUID settlementUuid) {
        if (settlementUuid == null) {
            return false;
        }
        return resolve(server).flatMap(chain -> chain.trader(settlementUuid)).isPresent();
    }

    /**
     * Throws when no chain resolves or the settlement is not in it, including for a null
     * settlement, and throws when the given anchor is not equal to the indexed one; returning
     * normally means the anchor matches.
     */
    public static void validateLifecycleAnchor(
            MinecraftServer server, UUID settlementUuid, WorldTraderAnchor anchor) {
        Trader expected = resolve(server).flatMap(chain -> chain.trader(settlementUuid))
                .orElseThrow(() -> new IllegalStateException(
                        "settlement is absent from the complete V10 MacroPlan trader chain"));
        if (!expected.anchor().equals(anchor)) {
            throw new IllegalStateException(
                    "trader lifecycle anchor differs from the atomic settlement-index record");
        }
    }

    public record Chain(List<Trader> traders) {
        public Chain {
            // List.copyOf takes an immutable copy and rejects null elements, so later changes to
            // the caller's list cannot alter the chain.
            traders = List.copyOf(Objects.requireNonNull(traders, "MacroPlan traders"));
            if (traders.size() != TRADER_COUNT) {
                throw new IllegalArgumentException(
                        "V10 MacroPlan chain requires exactly five indexed traders");
            }
            Set<UUID> settlements = new HashSet<>();
            Set<UUID> pois = new HashSet<>();
            Set<UUID> entities = new HashSet<>();
            Set<String> positions = new HashSet<>();
            for (int index = 0; index < traders.size(); index++) {
                Trader trader = Objects.requireNonNull(traders.get(index), "MacroPlan trader");
                // List position must match tier: index 0 holds tier 1 and index 4 holds tier 5.
                if (trader.tier() != index + 1) {
                    throw new IllegalArgumentException("V10 MacroPlan traders must be ordered by tiers 1..5");
                }
                // Positions are compared as a dimension|x|y|z string, so two anchors conflict only
                // when all four parts match.
                String position = trader.anchor().position().dimension() + "|"
                        + trader.anchor().position().x() + "|"
                        + trader.anchor().position().y() + "|"
                        + trader.anchor().position().z();
                // One set per field means a repeated settlement, POI, entity UUID or position
                // anywhere in the chain rejects the whole chain.
                if (!settlements.add(trader.settlementUuid())
                        || !pois.add(trader.traderPoiUuid())
                        || !entities.add(trader.traderEntityUuid())
                        || !positions.add(position)) {
                    throw new IllegalArgumentException(
                            "V10 MacroPlan trader identities and anchors must be unique");
                }
            }
        }

        /**
         * Throws for tiers outside 1..5; tier 3 maps to list index 2.
         */
        public Trader traderForTier(int tier) {
            if (tier < 1 || tier > TRADER_COUNT) {
                throw new IllegalArgumentException("MacroPlan trader tier must be 1..5");
            }
            return traders.get(tier - 1);
        }

        /**
         * Unlike traderForTier, invalid input returns empty instead of throwing; a match needs
         * both the settlement and entity UUIDs of the trader indexed at that tier.
         */
        public Optional<Trader> trader(int tier, UUID settlementUuid, UUID traderEntityUuid) {
            if (tier < 1 || tier > TRADER_COUNT
                    || settlementUuid == null || traderEntityUuid == null) {
                return Optional.empty();
            }
            Trader indexed = traders.get(tier - 1);
            return indexed.settlementUuid().equals(settlementUuid)
                    && indexed.traderEntityUuid().equals(traderEntityUuid)
                    ? Optional.of(indexed)
                    : Optional.empty();
        }

        /**
         * Linear scan over the five traders; settlements are unique within a chain, so at most one
         * can match.
         */
        public Optional<Trader> trader(UUID settlementUuid) {
            if (settlementUuid == null) {
                return Optional.empty();
            }
            return traders.stream()
                    .filter(value -> value.settlementUuid().equals(settlementUuid))
                    .findFirst();
        }
    }

    public record Trader(
            int tier,
            UUID settlementUuid,
            UUID traderPoiUuid,
            UUID traderEntityUuid,
            WorldTraderAnchor anchor) {
        public Trader {
            if (tier < 1 || tier > TRADER_COUNT) {
                throw new IllegalArgumentException("MacroPlan trader tier must be 1..5");
            }
            Objects.requireNonNull(settlementUuid, "MacroPlan settlement UUID");
            Objects.requireNonNull(traderPoiUuid, "MacroPlan trader POI UUID");
            Objects.requireNonNull(traderEntityUuid, "MacroPlan trader entity UUID");
            Objects.requireNonNull(anchor, "MacroPlan trader anchor");
            Objects.requireNonNull(anchor.position(), "MacroPlan trader position");
            // The entity UUID must equal the one TraderIdentity derives from the settlement UUID,
            // tying each trader entity to its settlement.
            if (!TraderIdentity.entityUuid(settlementUuid).equals(traderEntityUuid)) {
                throw new IllegalArgumentException(
                        "MacroPlan trader entity UUID is not deterministic for its settlement");
            }
            // The anchor role must be the prefix followed by the tier, for example
            // dtc_macro_plan_tier_3 for tier 3.
            if (!(ROLE_PREFIX + tier).equals(anchor.traderRole())) {
                throw new IllegalArgumentException(
                        "MacroPlan trader role does not match its indexed tier");
            }
            // A missing intended area is rejected, as is a position lying outside it.
            if (anchor.intendedArea() == null || !anchor.intendedArea().contains(anchor.position())) {
                throw new IllegalArgumentException(
                        "MacroPlan trader position must lie in its indexed intended area");
            }
        }
    }
}
