/*
 * Loads the two verified loot resources on each resource reload and publishes the validated result
 * to the shared LootDataCatalog. prepare, which the reload framework runs before apply, opens and
 * parses both files into Documents. apply then validates them against the item registry through
 * LootDataCatalog.replace and logs the new snapshot's counts and generation. A missing file, read
 * error or parse error surfaces as a JsonParseException from prepare, so no partial Documents
 * reach apply.
 */
package de.quavero.settlements.runtime.loot;

import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * Parses verified DTC loot resources into memory and republishes the catalog only after
 * validation succeeds.
 */
public final class LootDataReloadListener
    extends SimplePreparableReloadListener<LootDataParser.Documents> {
    public static final Identifier LISTENER_ID = Identifier.fromNamespaceAndPath(
        "b7_settlements", "verified_loot_data");
    public static final Identifier CATALOG_RESOURCE = Identifier.fromNamespaceAndPath(
        "b7_settlements", "loot_catalog/verified_loot_catalog.json");
    public static final Identifier PROFILES_RESOURCE = Identifier.fromNamespaceAndPath(
        "b7_settlements", "loot_profile/loot_class_profiles.json");

    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected LootDataParser.Documents prepare(ResourceManager manager, ProfilerFiller profiler) {
        Resource catalog = required(manager, CATALOG_RESOURCE);
        Resource profiles = required(manager, PROFILES_RESOURCE);
        // Both readers are closed by try-with-resources even when parsing throws.
        try (Reader catalogReader = catalog.openAsReader();
             Reader profilesReader = profiles.openAsReader()) {
            return LootDataParser.parse(catalogReader, profilesReader);
        } catch (IOException | RuntimeException exception) {
            throw new JsonParseException("Cannot load verified DTC loot resources", exception);
        }
    }

    @Override
    protected void apply(
        LootDataParser.Documents prepared,
        ResourceManager manager,
        ProfilerFiller profiler
    ) {
        // This registry check is passed to validation: an id counts as known only if it parses as
        // an Identifier and names a registered item, and a malformed id yields false rather than
        // an exception.
        LootDataSnapshot snapshot = LootDataCatalog.get().replace(prepared, registryId -> {
            Identifier parsed = Identifier.tryParse(registryId);
            return parsed != null && BuiltInRegistries.ITEM.getOptional(parsed).isPresent();
        });
        LOGGER.info("Loaded verified DTC loot snapshot: {} active entries, {} profiles, "
                + "currency={} (available={}), generation={}",
            snapshot.entriesById().size(), snapshot.profilesByClass().size(),
            snapshot.currencyRegistryId(), snapshot.currencyAvailable(), snapshot.generation());
    }

    /**
     * Turns an absent optional resource into a JsonParseException that names the identifier.
     */
    private static Resource required(ResourceManager manager, Identifier id) {
        return manager.getResource(id)
            .orElseThrow(() -> new JsonParseException("Missing required DTC loot resource " + id));
    }
}
