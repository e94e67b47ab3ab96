/*
 * Turns parsed vehicle profile and spawn-palette documents into placement templates, one per
 * palette entry, in palette order. Both documents are validated first. Each entry's group is then
 * split into a primary (front) component and another (rear) component, and the front must sit at
 * the origin with normal facing. The rear's offsets are copied with the forward sign flipped. The
 * result is an unmodifiable list.
 */
package de.quavero.settlements.runtime.worldgen.vehicle;

import de.quavero.settlements.common.vehicle.VehicleProfileDocument;
import de.quavero.settlements.common.vehicle.VehicleProfileValidator;
import de.quavero.settlements.common.vehicle.VehicleSpawnPaletteDocument;
import de.quavero.settlements.common.vehicle.VehicleSpawnPaletteValidator;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.ArrayList;
import java.util.List;

/** Builds immutable placement templates from already-parsed profile and spawn documents. */
public final class VehicleTemplateAdapter {
    private VehicleTemplateAdapter() {}

    public static List<VehicleTemplate> adapt(VehicleProfileDocument profiles,
                                              VehicleSpawnPaletteDocument palette) {
        // The palette is validated against this catalog, and the groupsById lookup below relies on
        // that.
        VehicleProfileValidator.Catalog catalog = VehicleProfileValidator.validate(profiles);
        VehicleSpawnPaletteValidator.validate(palette, catalog);
        List<VehicleTemplate> templates = new ArrayList<>(palette.entries().size());
        for (VehicleSpawnPaletteDocument.Entry entry : palette.entries()) {
            VehicleProfileDocument.VehicleGroup group = catalog.groupsById().get(entry.groupId());
            if (group.components().size() != 2) {
                throw new IllegalArgumentException("Phase-4 vehicle is not a pair: " + entry.groupId());
            }
            // The front is the first component whose registry id equals the group's primary id,
            // and the rear is the first whose id differs. orElseThrow throws
            // NoSuchElementException if either is absent, for example when both components share
            // the primary id.
            VehicleProfileDocument.Component front = group.components().stream()
                    .filter(component -> component.registryId().equals(group.primaryRegistryId()))
                    .findFirst().orElseThrow();
            VehicleProfileDocument.Component rear = group.components().stream()
                    .filter(component -> !component.registryId().equals(group.primaryRegistryId()))
                    .findFirst().orElseThrow();
            if (front.forwardOffset() != 0 || front.rightOffset() != 0 || front.oppositeFacing()) {
                throw new IllegalArgumentException("invalid vehicle primary " + group.groupId());
            }
            // The profile's forward offset is negated, so a rear at forwardOffset 2 becomes
            // rearForwardOffset -2. Zones and contexts go through Enum.valueOf, which matches
            // constant names such as DESERT rather than serialized names like desert, and throws
            // IllegalArgumentException on any other string.
            templates.add(new VehicleTemplate(entry.id(), group.groupId(),
                    front.registryId(), rear.registryId(),
                    Math.negateExact(rear.forwardOffset()), rear.rightOffset(), rear.oppositeFacing(),
                    "facing",
                    entry.weight(), entry.maxPerChunk(), entry.maxPlacementRetries(),
                    entry.clearanceBlocks(),
                    entry.zones().stream().map(MacroZone::valueOf).toList(),
                    entry.allowedContexts().stream().map(VehicleTemplate.Context::valueOf).toList(),
                    entry.parked(),
                    VehicleTemplate.PlacementMode.INDEPENDENT_COMPONENTS));
        }
        // Copies the list so callers receive an unmodifiable result.
        return List.copyOf(templates);
    }
}
