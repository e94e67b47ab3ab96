/*
 * Handles the interaction key for tagged settlement entities. A 6-block view ray picks a pickable
 * non-spectator entity, and a hit on a matching one is used like a main-hand right-click. The use
 * is subject to reach and a 5-tick per-player cooldown.
 */
package de.quavero.settlements.runtime.interaction;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Uses settlement entities with the interaction key: an entity carrying a "b7_settlements." tag
 * (traders excepted, they have their own service) is interacted with as by a right-click.
 */
public final class EntityInteractionService {
    private static final double RAY_DISTANCE = 6.0D;
    private static final String TAG_PREFIX = "b7_settlements.";
    private static final String TRADER_TAG = "b7_settlements.trader";
    private static final long COOLDOWN_TICKS = 5L;
    private final Map<UUID, Long> lastUse = new HashMap<>();

    public boolean onInteractionKey(ServerPlayer player) {
        if (InteractionRay.unavailable(player)) return false;
        HitResult target = ProjectileUtil.getHitResultOnViewVector(player,
                entity -> !entity.isSpectator() && entity.isPickable(), RAY_DISTANCE);
        // Misses and untagged entities return false so other key handlers can try.
        if (!(target instanceof EntityHitResult entityHit) || !settlementEntity(entityHit.getEntity())) return false;
        Entity entity = entityHit.getEntity();
        // A zero margin means the player's normal entity reach; an entity out of reach still
        // counts as handled.
        if (!player.isWithinEntityInteractionRange(entity.getBoundingBox(), 0.0D)) return true;
        long now = player.level().getGameTime();
        Long previous = lastUse.get(player.getUUID());
        if (previous != null && now - previous < COOLDOWN_TICKS) return true;
        lastUse.put(player.getUUID(), now);
        entity.interact(player, InteractionHand.MAIN_HAND);
        return true;
    }

    public void clear() {
        lastUse.clear();
    }

    static boolean settlementEntity(Entity entity) {
        // The trader tag itself starts with the prefix, so without the first test every trader
        // would match.
        return !entity.entityTags().contains(TRADER_TAG)
                && entity.entityTags().stream().anyMatch(tag -> tag.startsWith(TAG_PREFIX));
    }
}
