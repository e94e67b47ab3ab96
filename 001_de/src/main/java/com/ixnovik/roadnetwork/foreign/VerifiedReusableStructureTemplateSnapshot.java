/*
 * An immutable snapshot of templates keyed by id and tagged with a generation number. Looking up
 * an unknown id returns an empty Optional rather than null.
 */
package com.ixnovik.roadnetwork.foreign;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The reusable structure-connection templates of one reload: the joints that link a road to a
 * structure that is not the road's own (its width, its length and the block its surface uses).
 */
public record VerifiedReusableStructureTemplateSnapshot(
        long generation,
        Map<String, Template> templates
) {
    public VerifiedReusableStructureTemplateSnapshot {
        // Map.copyOf makes the map unmodifiable and throws on a null map, key or value, so a null
        // from get can only mean the id is absent.
        templates = Map.copyOf(templates);
    }

    public Optional<Template> template(String id) {
        return Optional.ofNullable(templates.get(id));
    }

    public record Template(String id, int width, int length, String surface) {
        public Template {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(surface, "surface");
            // The bounds are inclusive: width 16 and length 64 pass, while width 17 or length 0
            // throw.
            if (width < 1 || width > 16 || length < 1 || length > 64) {
                throw new IllegalArgumentException("Template " + id + " has width outside 1..16 or length outside 1..64");
            }
        }
    }
}
