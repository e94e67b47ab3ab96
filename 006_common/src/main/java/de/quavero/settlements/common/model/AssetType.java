/*
 * directoryName lowercases the constant name under Locale.ROOT, so ROAD gives road whatever the
 * default locale is.
 */
package de.quavero.settlements.common.model;

import java.util.Locale;

/** Asset kinds; each has its own directory under data/b7_settlements. */
public enum AssetType {
    BUILDING,
    ROAD;

    /** Resource directory name, e.g. "building". */
    public String directoryName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
