/*
 * Checks whether optional frontend textures and fonts exist in the active resource manager. Fonts
 * are applied only when both the definition and the font file are present; otherwise body and
 * heading return the component unchanged. Results are cached in two bit masks, one for checked
 * assets and one for found ones. Both masks reset whenever Minecraft returns a different
 * ResourceManager instance, so each asset is queried at most once per manager.
 */
package de.quavero.settlements.runtime.client;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/** Verifies optional frontend assets against the currently active resource chain. */
final class TraderFrontendAssets {
    static final Identifier WEATHERED_STEEL = Identifier.fromNamespaceAndPath(
            "b7_survival",
            "textures/gui/materials/weathered_steel_v2.png");
    static final int MATERIAL_SIZE = 1254;
    private static final Identifier BODY_DEFINITION = Identifier.fromNamespaceAndPath(
            "b7_survival",
            "font/frontend_body.json");
    private static final Identifier HEADING_DEFINITION = Identifier.fromNamespaceAndPath(
            "b7_survival",
            "font/frontend_heading.json");
    private static final Identifier BODY_BINARY = Identifier.fromNamespaceAndPath(
            "b7_survival",
            "font/barlow_medium.ttf");
    private static final Identifier HEADING_BINARY = Identifier.fromNamespaceAndPath(
            "b7_survival",
            "font/barlow_condensed_semibold.ttf");
    private static final FontDescription.Resource BODY_FONT = new FontDescription.Resource(
            Identifier.fromNamespaceAndPath("b7_survival", "frontend_body"));
    private static final FontDescription.Resource HEADING_FONT = new FontDescription.Resource(
            Identifier.fromNamespaceAndPath("b7_survival", "frontend_heading"));
    /**
     * These are distinct bits in inspectedMask and availableMask, so a new asset needs its own
     * unused power of two.
     */
    private static final int MATERIAL = 1;
    private static final int BODY = 2;
    private static final int HEADING = 4;
    private static ResourceManager inspectedResources;
    private static int inspectedMask;
    private static int availableMask;

    private TraderFrontendAssets() {
    }

    static boolean hasWeatheredSteel() {
        return available(MATERIAL, WEATHERED_STEEL, null);
    }

    static Component body(Component component) {
        return available(BODY, BODY_DEFINITION, BODY_BINARY)
                ? withFont(component, BODY_FONT)
                : component;
    }

    static Component heading(Component component) {
        return available(HEADING, HEADING_DEFINITION, HEADING_BINARY)
                ? withFont(component, HEADING_FONT)
                : component;
    }

    private static boolean available(int bit, Identifier primary, Identifier companion) {
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        if (resources != inspectedResources) {
            inspectedResources = resources;
            inspectedMask = 0;
            availableMask = 0;
        }
        // Missing assets are cached too. Once a bit is in inspectedMask, the asset is not looked
        // up again until the manager instance changes.
        if ((inspectedMask & bit) == 0) {
            inspectedMask |= bit;
            boolean present = resources.getResource(primary).isPresent()
                    && (companion == null || resources.getResource(companion).isPresent());
            if (present) {
                availableMask |= bit;
            }
        }
        return (availableMask & bit) != 0;
    }

    private static Component withFont(Component component, FontDescription.Resource font) {
        // Text that already names a non-default font keeps it; otherwise a styled copy is returned
        // and the caller's component is left as is.
        if (!FontDescription.DEFAULT.equals(component.getStyle().getFont())) {
            return component;
        }
        return component.copy().withStyle(style -> style.withFont(font));
    }
}
