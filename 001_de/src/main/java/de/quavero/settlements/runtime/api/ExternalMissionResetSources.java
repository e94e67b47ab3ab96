package de.quavero.settlements.runtime.api;

import de.quavero.settlements.common.crypto.ContentHash;
import de.quavero.settlements.common.crypto.Hashing;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.runtime.asset.RuntimeStructureNbtValidator;
import de.quavero.settlements.runtime.mission.ExternalMissionSourceSavedData;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** In-session authenticated reset templates for external mission occurrences. */
public final class ExternalMissionResetSources {

    private static final Map<MinecraftServer, Map<UUID, Binding>> SESSIONS = new IdentityHashMap<>();

    private ExternalMissionResetSources() {
    }

    public static synchronized void register(ServerLevel level, String stablePoiId, PoiRecord poi,
                                             Source source) {
        register(level, stablePoiId, poi, source, null);
    }

    /** Decorators are bound with the source and omitted from its persisted source hash. */
    public static synchronized void register(ServerLevel level, String stablePoiId, PoiRecord poi,
                                             Source source, ResetDecorator decorator) {
        requireThread(level.getServer());
        Objects.requireNonNull(source, "external reset source");
        if (!ExternalMissionPoiRegistration.stablePoiUuid(poi.settlementUuid(), stablePoiId)
                .equals(poi.poiUuid()) || !poi.buildingId().equals(source.definition().assetId())
                || !poi.dimension().equals(level.dimension().identifier().toString())
                || poi.traderAnchor() != null || poi.missionTier() == null) {
            throw new IllegalArgumentException("external reset source does not own this mission POI");
        }
        Map<UUID, Binding> bindings = SESSIONS.computeIfAbsent(level.getServer(), ignored -> new HashMap<>());
        Binding previous = bindings.get(poi.poiUuid());
        if (previous != null && (!previous.poi().equals(poi)
                || !previous.source().sourceHash.equals(source.sourceHash))) {
            throw new IllegalStateException("external reset source changed in-session");
        }
        // Persist the source pin before the session binding is published.
        ExternalMissionSourceSavedData.get(level.getServer())
                .bind(poi.poiUuid(), source.sourceHash);
        bindings.putIfAbsent(poi.poiUuid(), new Binding(poi, source, decorator));
    }

    public static synchronized Optional<ResetDecorator> decorator(ServerLevel level, PoiRecord poi) {
        requireThread(level.getServer());
        Binding binding = SESSIONS.getOrDefault(level.getServer(), Map.of()).get(poi.poiUuid());
        return binding != null && binding.poi().equals(poi)
                ? Optional.ofNullable(binding.decorator()) : Optional.empty();
    }

    public static synchronized Optional<Source> resolve(ServerLevel level, PoiRecord poi) {
        requireThread(level.getServer());
        ExternalMissionSourceSavedData pins = ExternalMissionSourceSavedData.find(level.getServer());
        String expected = pins == null ? null : pins.source(poi.poiUuid());
        Binding binding = SESSIONS.getOrDefault(level.getServer(), Map.of()).get(poi.poiUuid());
        if (expected == null && binding == null) {
            return Optional.empty();
        }
        if (binding == null || !binding.poi().equals(poi) || !binding.source().sourceHash.equals(expected)) {
            throw new IllegalStateException(
                    "recorded external mission reset source is unavailable or differs");
        }
        return Optional.of(binding.source());
    }

    public static synchronized void clear(MinecraftServer server) {
        SESSIONS.remove(server);
    }

    private static void requireThread(MinecraftServer server) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("external reset source requires server thread");
        }
    }

    public interface ResetDecorator {
        void beforeReset(ServerLevel level, PoiRecord poi);

        void afterReset(ServerLevel level, PoiRecord poi);
    }

    private record Binding(PoiRecord poi, Source source, ResetDecorator decorator) {
    }

    public static final class Source {
        private final BuildingDefinition definition;
        private final Map<String, byte[]> parts;
        private final String sourceHash;
        private final Map<ServerLevel, Map<Integer, StructureTemplate>> decoded = new IdentityHashMap<>();
        private final boolean citiesSource;
        private final Set<Integer> emptyParts = new HashSet<>();

        public Source(String ownerId, String catalogHash, BuildingDefinition definition,
                      Map<String, byte[]> partBytes) {
            if (ownerId == null || !ownerId.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
                    || catalogHash == null || !catalogHash.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("invalid external owner/catalog identity");
            }
            this.citiesSource = "b7_cities:mission".equals(ownerId);
            this.definition = Objects.requireNonNull(definition, "definition");
            if (definition.structureParts().isEmpty() || definition.structureParts().size() > 128
                    || definition.missionCapabilities().isEmpty()
                    || !definition.traderAnchors().isEmpty()) {
                throw new IllegalArgumentException("external reset requires a bounded mission building");
            }
            Map<String, byte[]> copied = new LinkedHashMap<>();
            for (StructurePart part : definition.structureParts()) {
                byte[] bytes = Objects.requireNonNull(partBytes.get(part.bundlePath()), "exact structure part");
                if (bytes.length == 0 || bytes.length > 65_536
                        || !Hashing.matches(bytes, part.sha256())) {
                    throw new IllegalArgumentException("external reset structure bytes differ or exceed budget");
                }
                if (copied.putIfAbsent(part.bundlePath(), bytes.clone()) != null) {
                    throw new IllegalArgumentException("duplicate external structure path");
                }
            }
            if (!copied.keySet().equals(partBytes.keySet())
                    || !ContentHash.compute(definition, copied).equals(definition.contentHash())) {
                throw new IllegalArgumentException("external reset definition content hash differs");
            }
            this.parts = Map.copyOf(copied);
            this.sourceHash = Hashing.sha256((
                    "DTC-EXTERNAL-MISSION-RESET-V1\u0000"
                            + ownerId + "\u0000" + catalogHash + "\u0000"
                            + definition.assetId() + "\u0000" + definition.contentHash()
            ).getBytes(StandardCharsets.UTF_8));
        }

        public BuildingDefinition definition() {
            return definition;
        }

        public String sourceHash() {
            return sourceHash;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Source source && sourceHash.equals(source.sourceHash);
        }

        @Override
        public int hashCode() {
            return sourceHash.hashCode();
        }

        public synchronized StructureTemplate template(ServerLevel level, int partIndex) {
            requireThread(level.getServer());
            return decoded.computeIfAbsent(level, ignored -> new HashMap<>())
                    .computeIfAbsent(partIndex, key -> {
                        StructurePart part = definition.structureParts().stream()
                                .filter(p -> p.index() == key).findFirst()
                                .orElseThrow(() -> new IllegalArgumentException("external part index is missing"));
                        try {
                            Geometry.BlockPosition min = part.bounds().min();
                            byte[] bytes = parts.get(part.bundlePath());
                            CompoundTag tag = citiesSource
                                    ? RuntimeStructureNbtValidator.decodeCitiesExternal(bytes,
                                    min.x(), min.y(), min.z())
                                    : RuntimeStructureNbtValidator.decodeExternal(bytes);
                            StructureTemplate template = new StructureTemplate();
                            template.load(level.registryAccess().lookupOrThrow(Registries.BLOCK), tag);
                            Geometry.BlockPosition max = part.bounds().max();
                            if (template.getSize().getX() != max.x() - min.x() + 1
                                    || template.getSize().getY() != max.y() - min.y() + 1
                                    || template.getSize().getZ() != max.z() - min.z() + 1) {
                                throw new IllegalArgumentException("external template dimensions differ");
                            }
                            if (citiesSource && tag.getListOrEmpty("palette").isEmpty()
                                    && tag.getListOrEmpty("blocks").isEmpty()) {
                                emptyParts.add(key);
                            }
                            return template;
                        } catch (IOException error) {
                            throw new IllegalArgumentException("external reset template is invalid: "
                                    + error.getMessage(), error);
                        }
                    });
        }

        public synchronized boolean isEmptyPart(int partIndex) {
            return emptyParts.contains(partIndex);
        }
    }
}
