/*
 * Signals a .dtcasset archive that breaks the bundle format. As an IOException it passes through
 * the same throws clauses as ordinary read failures.
 */
package de.quavero.settlements.common.bundle;

import java.io.IOException;

/** A {@code .dtcasset} archive that breaks the bundle format (layout, checksums, limits). */
public final class BundleFormatException extends IOException {
    public BundleFormatException(String message) {
        super(message);
    }

    public BundleFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
