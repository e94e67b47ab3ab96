/*
 * Reads the loot catalog JSON and the loot class profile JSON into typed documents with one shared
 * Gson instance, and reports any parse problem inside the try block as a JsonParseException.
 */
package de.quavero.settlements.runtime.loot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.Reader;
import java.util.Objects;

public final class LootDataParser {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private LootDataParser() {
    }

    public static Documents parse(Reader catalogReader, Reader profilesReader) {
        Objects.requireNonNull(catalogReader, "catalogReader");
        Objects.requireNonNull(profilesReader, "profilesReader");
        try {
            LootCatalogDocument catalog =
                GSON.fromJson(catalogReader, LootCatalogDocument.class);
            LootProfilesDocument profiles =
                GSON.fromJson(profilesReader, LootProfilesDocument.class);
            // Gson returns null rather than throwing when a reader holds no JSON value, so empty
            // input is rejected here; both documents are read before either check runs.
            if (catalog == null) {
                throw new JsonParseException("empty verified loot catalog");
            }
            if (profiles == null) {
                throw new JsonParseException("empty loot class profiles");
            }
            return new Documents(catalog, profiles);
        } catch (RuntimeException exception) {
            // Gson's own parse errors and the empty-input errors above pass through unchanged;
            // other runtime failures are wrapped with the cause kept.
            if (exception instanceof JsonParseException jsonParseException) {
                throw jsonParseException;
            }
            throw new JsonParseException("cannot parse DTC loot data", exception);
        }
    }

    public record Documents(
        LootCatalogDocument catalog,
        LootProfilesDocument profiles
    ) {
        /**
         * The compact constructor ensures a Documents value always holds both documents.
         */
        public Documents {
            Objects.requireNonNull(catalog, "catalog");
            Objects.requireNonNull(profiles, "profiles");
        }
    }
}
