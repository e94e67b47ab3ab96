/*
 * Holds placement offsets, facing, mob selection, room and group links, tier range and activation
 * settings for one sleeper spawn point. Pose, activation values and sleeper type use boxed or
 * reference types, so an absent value can be told apart and replaced in the compact constructor.
 */
package de.quavero.settlements.runtime.api;

import de.quavero.settlements.common.model.SleeperType;

/** Typed sleeper anchor; missing pose, activation values and sleeper type fall back to defaults. */
public record WorldSleeperAnchor(String anchorId, WorldPoint blockPosition, double offsetX, double offsetY,
        double offsetZ, double bodyYaw, double headYaw, double pitch, String entityType, String mobPool,
        String roomId, String groupId, boolean mandatory, double weight, int minimumTier, int maximumTier,
        boolean exteriorAllowed, boolean roofAllowed, String pose, Double activationRadius,
        Integer activationDelayTicks, Double spawnProbability, SleeperType sleeperType) {
    public WorldSleeperAnchor {
        // A blank pose counts as missing, just as null does.
        if (pose == null || pose.isBlank()) {
            pose = "standing";
        }
        // Defaults: activation radius 8.0, delay 0 ticks and spawn probability 1.0.
        if (activationRadius == null) {
            activationRadius = 8.0;
        }
        if (activationDelayTicks == null) {
            activationDelayTicks = 0;
        }
        if (spawnProbability == null) {
            spawnProbability = 1.0;
        }
        // Records built before sleeper types existed, or given null, resolve to INDOOR_SLEEPER.
        if (sleeperType == null) {
            sleeperType = SleeperType.INDOOR_SLEEPER;
        }
    }

    /**
     * Overload for callers without a sleeper type; it still goes through the compact constructor,
     * so the pose and activation defaults apply.
     */
    public WorldSleeperAnchor(String anchorId, WorldPoint blockPosition, double offsetX, double offsetY,
            double offsetZ, double bodyYaw, double headYaw, double pitch, String entityType, String mobPool,
            String roomId, String groupId, boolean mandatory, double weight, int minimumTier, int maximumTier,
            boolean exteriorAllowed, boolean roofAllowed, String pose, Double activationRadius,
            Integer activationDelayTicks, Double spawnProbability) {
        this(anchorId, blockPosition, offsetX, offsetY, offsetZ, bodyYaw, headYaw, pitch, entityType, mobPool,
                roomId, groupId, mandatory, weight, minimumTier, maximumTier, exteriorAllowed, roofAllowed, pose,
                activationRadius, activationDelayTicks, spawnProbability, SleeperType.INDOOR_SLEEPER);
    }
}
