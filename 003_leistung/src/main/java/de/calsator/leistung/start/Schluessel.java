package de.calsator.leistung.start;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Schluessel eines Formen-Zwischenspeichers: Blockzustand und Fach (Form-Art, z. B. Umriss oder
 * Kollision).
 */
public record Schluessel(BlockState zustand, int fach) {
}
