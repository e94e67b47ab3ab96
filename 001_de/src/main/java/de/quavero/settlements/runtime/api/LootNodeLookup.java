package de.quavero.settlements.runtime.api;

import java.util.UUID;

/** Loot node found by position, with the settlement and POI that own it. */
public record LootNodeLookup(UUID settlementUuid, UUID poiUuid, WorldLootNode node) {
}
