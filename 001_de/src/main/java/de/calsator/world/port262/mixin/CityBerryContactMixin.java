/*
 * Redirects the damage call inside SweetBerryBushBlock.entityInside, so entities in protected city
 * columns take no bush damage while the rest of entityInside runs unchanged.
 */
package de.calsator.world.port262.mixin;

import de.calsator.world.port262.city.CityBerrySafety;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(SweetBerryBushBlock.class)
abstract class CityBerryContactMixin {
    /**
     * Only the hurtServer call is replaced; when protected it returns false as if no damage
     * landed, and hurtServer is never invoked. The trailing parameters capture entityInside's own
     * arguments so the bush position, feet, reaches the check.
     */
    @Redirect(
            method = "entityInside",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z"))
    private boolean b7$avoidCityContactDamage(Entity entity, ServerLevel level, DamageSource source, float amount,
            BlockState state, Level world, BlockPos feet, Entity collider, InsideBlockEffectApplier applier,
            boolean pastEdges) {
        return !CityBerrySafety.preventsContactDamage(level, feet) && entity.hurtServer(level, source, amount);
    }
}
