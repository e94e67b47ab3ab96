// Stand-in for the game's class (see README: stubs/): what an entity's line of sight hits. Only
// entities are traced; when none is hit the result is a miss at the end of the ray.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    public static HitResult getHitResultOnViewVector(Entity entity, Predicate<Entity> filter, double range) {
        Vec3 eye = entity.getEyePosition();
        Vec3 end = eye.add(entity.getViewVector(1.0F).scale(range));
        AABB search = new AABB(eye, end).inflate(1.0D);
        Entity nearest = null;
        Vec3 nearestHit = null;
        double nearestDistance = Double.MAX_VALUE;
        // Blocks never stop this search, so an entity behind a wall can be hit; the game clips the
        // ray against blocks first and only looks for entities nearer than that block hit.
        for (Entity candidate : entity.level().getEntities(entity, search, filter)) {
            Optional<Vec3> hit = candidate.getBoundingBox().clip(eye, end);
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < nearestDistance) {
                nearest = candidate;
                nearestHit = hit.get();
                nearestDistance = eye.distanceToSqr(nearestHit);
            }
        }
        if (nearest != null) {
            return new EntityHitResult(nearest, nearestHit);
        }
        return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end));
    }
}
