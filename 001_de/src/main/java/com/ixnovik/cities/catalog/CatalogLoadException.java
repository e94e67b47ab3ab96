/*
 * An unchecked exception for catalog loading failures. It carries a message and, when there is
 * one, the underlying cause.
 */
package com.ixnovik.cities.catalog;

/** A catalog file that cannot be read or fails validation; loading stops with its location. */
public class CatalogLoadException extends RuntimeException {
    public CatalogLoadException(String message) {
        super(message);
    }

    public CatalogLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
