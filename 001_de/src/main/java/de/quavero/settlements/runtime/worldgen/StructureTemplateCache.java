/*
 * Caches structure templates for world generation in two kinds of store. The unscoped store fills
 * lazily from whichever template manager is passed in and is emptied whenever a different manager
 * arrives. The pinned store is keyed by a 64-character lowercase hex catalog hash and is filled
 * once per catalog. That fill is either resolved through a manager or supplied as exact templates
 * with per-template content hashes, and any later attempt with a different set throws. Lookups
 * only return pinned templates whose ids were registered for that catalog, and all state is wiped
 * at the start and end of each server session.
 */
package de.quavero.settlements.runtime.worldgen;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class StructureTemplateCache {
    private static final StructureTemplateCache INSTANCE = new StructureTemplateCache();
    /**
     * Holds pinned entries, including any that the three-argument find adds for ids never
     * registered for the catalog.
     */
    private final Map<CacheKey, Optional<StructureTemplate>> pinnedTemplates = new ConcurrentHashMap<>();
    /**
     * Registered id set per catalog; findPinned consults this before pinnedTemplates, so entries
     * that are cached but not registered stay invisible to it.
     */
    private final Map<String, Set<Identifier>> pinnedCatalogTemplateIds = new ConcurrentHashMap<>();
    private final Map<String, PinMode> pinnedCatalogModes = new ConcurrentHashMap<>();
    /**
     * Filled only for catalogs pinned in EXACT mode.
     */
    private final Map<String, Map<Identifier, String>> pinnedExactContentHashes = new ConcurrentHashMap<>();
    /**
     * Valid only for activeManager; useManager clears it when the manager changes.
     */
    private final Map<Identifier, Optional<StructureTemplate>> unscopedTemplates = new ConcurrentHashMap<>();
    private volatile StructureTemplateManager activeManager;

    private StructureTemplateCache() {
    }

    public static StructureTemplateCache get() {
        return INSTANCE;
    }

    /**
     * Empty results are stored as well, so a missing id is asked of the manager only once until
     * the manager changes or the cache is cleared.
     */
    public Optional<StructureTemplate> find(StructureTemplateManager manager, Identifier id) {
        useManager(manager);
        return unscopedTemplates.computeIfAbsent(id, manager::get);
    }

    /**
     * Does not call useManager and does not register the id for the catalog, so a template cached
     * here is not returned by findPinned or findPinnedExact.
     */
    public Optional<StructureTemplate> find(String catalogHash, StructureTemplateManager manager, Identifier id) {
        var key = new CacheKey(catalogHash, id);
        return pinnedTemplates.computeIfAbsent(key, ignored -> manager.get(id));
    }

    /**
     * A registered id with no stored entry also yields empty.
     */
    public Optional<StructureTemplate> findPinned(String catalogHash, Identifier id) {
        var key = new CacheKey(catalogHash, id);
        var templateIds = pinnedCatalogTemplateIds.get(catalogHash);
        if (templateIds == null || !templateIds.contains(id)) {
            return Optional.empty();
        }
        return pinnedTemplates.getOrDefault(key, Optional.empty());
    }

    /**
     * Both hashes must be 64 lowercase hex characters or this throws. The result is non-empty only
     * when the catalog was pinned in EXACT mode and the stored content hash for this id equals the
     * given one.
     */
    public Optional<StructureTemplate> findPinnedExact(
        String catalogHash,
        Identifier id,
        String contentHash
    ) {
        requireCatalogHash(catalogHash);
        requireCatalogHash(contentHash);
        if (id == null || pinnedCatalogModes.get(catalogHash) != PinMode.EXACT) {
            return Optional.empty();
        }
        var hashes = pinnedExactContentHashes.get(catalogHash);
        if (hashes == null || !contentHash.equals(hashes.get(id))) {
            return Optional.empty();
        }
        return findPinned(catalogHash, id);
    }

    public void preload(StructureTemplateManager manager, Collection<Identifier> ids) {
        ids.forEach(id -> find(manager, id));
    }

    /**
     * Calling again with the same id set for a catalog already pinned in MANAGER mode does
     * nothing. A different set, or a catalog pinned in EXACT mode, throws IllegalStateException.
     * Duplicate ids in the input collapse in the set copy.
     */
    public synchronized void preloadPinned(
        String catalogHash,
        StructureTemplateManager manager,
        Collection<Identifier> ids
    ) {
        requireCatalogHash(catalogHash);
        var templateIds = Set.copyOf(ids);
        var existingIds = pinnedCatalogTemplateIds.get(catalogHash);
        if (existingIds != null) {
            if (existingIds.equals(templateIds)
                && pinnedCatalogModes.get(catalogHash) == PinMode.MANAGER) {
                return;
            }
            throw new IllegalStateException(
                "pinned catalog template authority changed for " + catalogHash
            );
        }
        // Templates are collected before anything is stored, so if one is missing and this throws,
        // nothing has been committed. Ids are registered only after the templates are stored, so
        // findPinned never sees a half-filled catalog.
        var staged = new LinkedHashMap<CacheKey, Optional<StructureTemplate>>();
        for (var id : templateIds) {
            var key = new CacheKey(catalogHash, id);
            var template = manager.get(id);
            if (template.isEmpty()) {
                throw new IllegalStateException("pinned structure template is unavailable: " + id);
            }
            staged.put(key, template);
        }
        pinnedTemplates.putAll(staged);
        pinnedCatalogTemplateIds.put(catalogHash, templateIds);
        pinnedCatalogModes.put(catalogHash, PinMode.MANAGER);
    }

    /**
     * The template map and the hash map must have exactly the same keys, and each hash must pass
     * the hex check. A repeat call with identical ids and hashes returns quietly, while any
     * difference, or a catalog already pinned in MANAGER mode, throws.
     */
    public synchronized void preloadPinnedExact(
        String catalogHash,
        Map<Identifier, StructureTemplate> exactTemplates,
        Map<Identifier, String> exactContentHashes
    ) {
        requireCatalogHash(catalogHash);
        if (exactTemplates == null || exactTemplates.isEmpty()) {
            throw new IllegalArgumentException("exact pinned template map must not be empty");
        }
        var copy = Map.copyOf(exactTemplates);
        if (exactContentHashes == null
            || !copy.keySet().equals(exactContentHashes.keySet())) {
            throw new IllegalArgumentException("exact pinned template hashes must match template identities");
        }
        var contentHashes = exactContentHashes.entrySet().stream()
            .collect(Collectors.toUnmodifiableMap(
                Map.Entry::getKey,
                entry -> {
                    requireCatalogHash(entry.getValue());
                    return entry.getValue();
                }
            ));
        var templateIds = copy.keySet();
        var existingIds = pinnedCatalogTemplateIds.get(catalogHash);
        if (existingIds != null) {
            if (existingIds.equals(templateIds)
                && pinnedCatalogModes.get(catalogHash) == PinMode.EXACT
                && contentHashes.equals(pinnedExactContentHashes.get(catalogHash))) {
                return;
            }
            throw new IllegalStateException(
                "pinned catalog exact authority changed for " + catalogHash
            );
        }
        var staged = new LinkedHashMap<CacheKey, Optional<StructureTemplate>>();
        // Entries are staged in identifier-string order; a null template throws here before
        // anything is stored.
        copy.entrySet().stream()
            .sorted(Map.Entry.comparingByKey(Comparator.comparing(Identifier::toString)))
            .forEach(entry -> staged.put(
                new CacheKey(catalogHash, entry.getKey()),
                Optional.of(Objects.requireNonNull(entry.getValue(), "exact structure template"))
            ));
        pinnedTemplates.putAll(staged);
        pinnedCatalogTemplateIds.put(catalogHash, Set.copyOf(templateIds));
        pinnedExactContentHashes.put(catalogHash, contentHashes);
        pinnedCatalogModes.put(catalogHash, PinMode.EXACT);
    }

    /**
     * Throws ArithmeticException rather than wrapping if the combined count overflows int.
     */
    public int size() {
        return Math.addExact(pinnedTemplates.size(), unscopedTemplates.size());
    }

    public synchronized void clear() {
        pinnedTemplates.clear();
        pinnedCatalogTemplateIds.clear();
        pinnedCatalogModes.clear();
        pinnedExactContentHashes.clear();
        unscopedTemplates.clear();
        activeManager = null;
    }

    public void beginServerSession() {
        clear();
    }

    public void endServerSession() {
        clear();
    }

    /**
     * The volatile read avoids taking the lock while the manager is unchanged. The second check
     * inside the lock stops two threads that switch at once from clearing the cache twice.
     */
    private void useManager(StructureTemplateManager manager) {
        if (activeManager == manager) {
            return;
        }
        synchronized (this) {
            if (activeManager != manager) {
                unscopedTemplates.clear();
                activeManager = manager;
            }
        }
    }

    private record CacheKey(String catalogHash, Identifier templateId) {
        private CacheKey {
            requireCatalogHash(catalogHash);
            if (templateId == null) {
                throw new IllegalArgumentException("missing template id");
            }
        }
    }

    private enum PinMode {
        MANAGER,
        EXACT
    }

    /**
     * Accepts exactly 64 characters from 0-9 and a-f; uppercase or a null value throws.
     */
    private static void requireCatalogHash(String catalogHash) {
        if (catalogHash == null || !catalogHash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("invalid pinned catalog hash");
        }
    }
}
