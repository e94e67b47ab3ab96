/*
 * Exposes one accessor that returns the registry's alias journal as a
 * V9RegistryAliasJournalHooks.Snapshot.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

/**
 * Implemented on the game's mapped registries by a mixin: serves the registry's alias journal so
 * that the snapshot compiler can capture aliases from the registry itself.
 */
public interface V9RegistryAliasJournalPort {
    V9RegistryAliasJournalHooks.Snapshot dtcSettlements$v9AliasJournalSnapshot();
}
