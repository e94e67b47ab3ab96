/*
 * Immutable template reference with an integer offset; only the template id must be non-null.
 */
package de.quavero.settlements.runtime.asset;

import java.util.Objects;

/** One structure template of an asset and its offset from the asset origin. */
public record TemplatePart(String templateId, int offsetX, int offsetY, int offsetZ) {
    public TemplatePart {
        Objects.requireNonNull(templateId, "templateId");
    }
}
