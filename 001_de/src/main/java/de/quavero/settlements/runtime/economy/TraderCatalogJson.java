/*
 * Turns one catalog resource into a Document by reading the whole reader into a string and handing
 * it to DtcJson; the document's accessors supply defaults for the optional namespace settings.
 */
package de.quavero.settlements.runtime.economy;

import com.google.gson.JsonParseException;

import de.quavero.settlements.common.codec.DtcJson;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

/** Reads a trader catalog document (snake_case keys, see DtcJson). */
final class TraderCatalogJson {
    private TraderCatalogJson() {
    }

    static Document read(Reader reader) throws IOException {
        StringBuilder value = new StringBuilder();
        char[] buffer = new char[8192];
        int read;
        // Reads until read returns -1; the reader is opened and closed by the caller, not here.
        while ((read = reader.read(buffer)) >= 0) {
            value.append(buffer, 0, read);
        }
        Document document = DtcJson.fromJson(value.toString(), Document.class);
        // A null result is rejected here so replace never receives a null document.
        if (document == null) {
            throw new JsonParseException("empty trader catalog");
        }
        return document;
    }

    /**
     * Namespace settings are optional; absent values fall back to at least three namespaces per
     * stock and a namespace share of at most a quarter.
     */
    record Document(int schemaVersion, String currency, boolean currencyExclusive, String currencyFallback,
            Integer minimumNamespacesPerStock, Double maximumNamespaceShare, List<TraderCatalogEntry> entries) {
        /**
         * schemaVersion is a primitive, so a missing value cannot be null; replace rejects
         * anything other than 1.
         */
        Document {
            entries = entries == null ? List.of() : entries;
        }

        int namespacesPerStock() {
            return minimumNamespacesPerStock == null ? 3 : minimumNamespacesPerStock;
        }

        double namespaceShare() {
            return maximumNamespaceShare == null ? 0.25D : maximumNamespaceShare;
        }
    }
}
