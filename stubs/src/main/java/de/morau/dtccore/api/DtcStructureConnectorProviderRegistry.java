// Stand-in for the core mod b7_core (see README: stubs/): the registry of connector providers. The
// global registry takes registrations; freeze() hands out an immutable copy whose fingerprint is a
// SHA-256 over the sorted providers and definitions.
package de.morau.dtccore.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DtcStructureConnectorProviderRegistry {
    private static final DtcStructureConnectorProviderRegistry GLOBAL = new DtcStructureConnectorProviderRegistry(false, Map.of());

    private final boolean frozen;
    private final Map<String, DtcStructureConnectorProviderDefinition> providers;

    private DtcStructureConnectorProviderRegistry(boolean frozen,
            Map<String, DtcStructureConnectorProviderDefinition> providers) {
        this.frozen = frozen;
        this.providers = frozen ? Map.copyOf(providers) : new LinkedHashMap<>(providers);
    }

    public static DtcStructureConnectorProviderRegistry global() {
        return GLOBAL;
    }

    public synchronized DtcStructureConnectorProviderRegistry freeze() {
        return frozen ? this : new DtcStructureConnectorProviderRegistry(true, providers);
    }

    public boolean isFrozen() {
        return frozen;
    }

    /** Providers sorted by id. */
    public synchronized List<DtcStructureConnectorProviderDefinition> providerDefinitions() {
        return providers.values().stream()
                .sorted(Comparator.comparing(DtcStructureConnectorProviderDefinition::providerId)).toList();
    }

    public String fingerprint() {
        StringBuilder canonical = new StringBuilder("DTC_CONNECTOR_PROVIDERS_V1\n");
        for (DtcStructureConnectorProviderDefinition provider : providerDefinitions()) {
            canonical.append(provider.providerId()).append('\n');
            provider.connectorDefinitions().stream()
                    .sorted(Comparator.comparing(DtcStructureConnectorDefinition::definitionId))
                    .forEach(definition -> canonical.append(' ').append(definition).append('\n'));
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
