/*
 * Moves monsters that have strayed outside a property's horizontal block bounds back to the
 * nearest block centre inside, stopping their pathing and horizontal motion, and passes a 1 for
 * each moved monster and a 0 for each other to the snapshot's sum.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.BlockBox;

final class MissionPropertyGuard {

    /** Snaps monsters outside the property's horizontal bounds back inside and counts them. */
    int contain(final MissionObjectiveSnapshot snapshot, final BlockBox property) {
        return snapshot.sumLivingInProperty(monster -> {
            if (containsHorizontal(property, monster.getX(), monster.getZ())) {
                return 0;
            }
            // Clamps to block centres; e.g. minX 10, maxX 20 and a monster at x 25.3 is moved to
            // 20.5.
            final double x = clamp(monster.getX(), property.minX() + 0.5, property.maxX() + 0.5);
            final double z = clamp(monster.getZ(), property.minZ() + 0.5, property.maxZ() + 0.5);
            monster.getNavigation().stop();
            // Vertical velocity is kept so a falling monster keeps falling, while horizontal drift
            // and its path are cancelled.
            monster.setDeltaMovement(0.0, monster.getDeltaMovement().y, 0.0);
            monster.absSnapTo(x, monster.getY(), z, monster.getYRot(), monster.getXRot());
            return 1;
        });
    }

    static boolean containsHorizontal(final BlockBox property, final double x, final double z) {
        // Box bounds are inclusive block coordinates, so the upper limit is maxX + 1 exclusive;
        // e.g. with maxX 20, x 20.99 is inside and 21.0 is outside. Height is not checked.
        return x >= property.minX() && x < property.maxX() + 1.0
                && z >= property.minZ() && z < property.maxZ() + 1.0;
    }

    static double clamp(final double value, final double minimum, final double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
