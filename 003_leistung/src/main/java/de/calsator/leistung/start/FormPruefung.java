/*
 * Goes through every block state in the registry and computes its outline and collision shape once
 * with Formen.umgehen true and once with it false. It compares the resulting box lists and returns
 * a summary line with Formen.bericht appended. All shapes are queried with an empty block getter
 * at the origin, so both runs see the same context.
 */
package de.calsator.leistung.start;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Prueft, dass die Formen-Zwischenspeicher nichts veraendern: jede Form und Kollisionsform aller
 * Blockzustaende wird einmal an den Speichern vorbei und einmal mit ihnen berechnet und verglichen.
 */
public final class FormPruefung {

    private FormPruefung() {
    }

    /** Ergebnis als Zeile fuers Log: geprueft, abweichend und die erste Abweichung. */
    public static synchronized String pruefe() {
        // The previous value is saved so the flag returns to the caller's setting afterwards.
        // synchronized keeps two checks from flipping it against each other.
        boolean vorher = Formen.umgehen;
        int zustaende = 0;
        int abweichend = 0;
        String erste = null;
        try {
            for (Block block : BuiltInRegistries.BLOCK) {
                for (BlockState zustand : block.getStateDefinition().getPossibleStates()) {
                    zustaende++;
                    Formen.umgehen = true;
                    List<AABB> formOhne = zustand.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).toAabbs();
                    List<AABB> kollisionOhne = zustand.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).toAabbs();
                    Formen.umgehen = false;
                    // Asked twice with the caches on: the first call may fill them, the second reads them.
                    zustand.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                    zustand.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                    List<AABB> formMit = zustand.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).toAabbs();
                    List<AABB> kollisionMit = zustand.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).toAabbs();
                    // The comparison is on toAabbs lists, so equal geometry split into boxes
                    // differently also counts as a deviation.
                    if (!formOhne.equals(formMit) || !kollisionOhne.equals(kollisionMit)) {
                        abweichend++;
                        if (erste == null) {
                            // Only the first deviating state is named; later ones only raise the
                            // count.
                            erste = zustand.toString();
                        }
                    }
                }
            }
        } finally {
            // The flag is restored in finally, so an exception from a shape call does not leave it
            // set to true.
            Formen.umgehen = vorher;
        }
        return zustaende + " Zust\u00e4nde gepr\u00fcft, " + abweichend + " abweichend"
                + (erste == null ? "" : " (erste: " + erste + ")") + "; " + Formen.bericht();
    }
}
