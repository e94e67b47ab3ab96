/*
 * Runs as a two-phase resource reload listener. prepare lists the b7_settlements trader_catalog
 * JSON files, sorts them by identifier and parses each one into a Document. apply passes that list
 * to TraderCatalog.replace and logs the resulting counts. A missing, unreadable or invalid file
 * fails the reload with an exception instead of publishing a partial catalog.
 */
package de.quavero.settlements.runtime.economy;

import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import de.calsator.neofab.Bruecke2;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * Loads every data/b7_settlements/trader_catalog/*.json during resource reload, in identifier order,
 * and hands them to the catalog.
 */
public final class TraderCatalogReloadListener
        extends SimplePreparableReloadListener<List<TraderCatalogJson.Document>> {
    /**
     * Maps identifiers to files under trader_catalog with the .json suffix.
     */
    private static final FileToIdConverter CATALOGS = FileToIdConverter.json("trader_catalog");
    private static final Logger LOGGER = LogUtils.getLogger();

    @Override
    protected List<TraderCatalogJson.Document> prepare(ResourceManager manager, ProfilerFiller profiler) {
        // The TreeMap fixes the order by identifier, which decides the entry order and which
        // file's namespace settings win.
        Map<Identifier, Resource> resources = new TreeMap<>(
                Bruecke2.listNamespace(CATALOGS, manager, "b7_settlements"));
        // An empty catalog is an error, not a catalog without offers.
        if (resources.isEmpty()) {
            throw new JsonParseException("Missing trader catalog under data/b7_settlements/trader_catalog");
        }
        List<TraderCatalogJson.Document> documents = new ArrayList<>(resources.size());
        for (Map.Entry<Identifier, Resource> entry : resources.entrySet()) {
            try (Reader reader = entry.getValue().openAsReader()) {
                documents.add(TraderCatalogJson.read(reader));
            } catch (IOException | RuntimeException exception) {
                throw new JsonParseException("Cannot load trader catalog " + entry.getKey(), exception);
            }
        }
        return List.copyOf(documents);
    }

    @Override
    protected void apply(List<TraderCatalogJson.Document> prepared, ResourceManager manager,
            ProfilerFiller profiler) {
        // replace throws on invalid entries, so the log line appears only after a snapshot was
        // published.
        TraderCatalog.Snapshot snapshot = TraderCatalog.get().replace(prepared);
        LOGGER.info("Loaded {} trader catalog entries ({} skipped), trading={}, generation={}",
                snapshot.entriesById().size(), snapshot.skippedEntries().size(), snapshot.tradingEnabled(),
                snapshot.generation());
    }
}
