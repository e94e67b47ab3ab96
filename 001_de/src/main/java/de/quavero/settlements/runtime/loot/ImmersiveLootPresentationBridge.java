/*
 * Passes a player's open container menu, block hit and component positions to an optional external
 * presentation service found by reflection, and does nothing when that service is unavailable. The
 * lookup runs once during class initialization. A failure there, or in any later invocation,
 * leaves the entry point null with no log output, so the bridge silently stays off.
 */
package de.quavero.settlements.runtime.loot;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.BlockHitResult;

final class ImmersiveLootPresentationBridge {
    private static final String API = "com.ixnovik.immersiveloot.api.LootPresentationApi";

    private static volatile Method entryPoint = resolve();

    private ImmersiveLootPresentationBridge() {
    }

    static void attach(
        ServerPlayer player,
        AbstractContainerMenu menu,
        BlockHitResult serverHit,
        long[] componentPositions
    ) {
        Method method = entryPoint;
        if (method == null) {
            return;
        }
        // Null becomes an empty array and a non-null array is copied, so the external code cannot
        // change the caller's positions.
        long[] defensivePositions =
            componentPositions == null ? new long[0] : componentPositions.clone();
        try {
            method.invoke(null, player, menu, serverHit, defensivePositions);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            entryPoint = null;
        }
    }

    private static Method resolve() {
        try {
            return entryPoint(Class.forName(
                API, false, ImmersiveLootPresentationBridge.class.getClassLoader()));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError absent) {
            return null;
        }
    }

    static Method entryPoint(Class<?> api) throws NoSuchMethodException {
        Method method = api.getMethod(
            "attach",
            ServerPlayer.class,
            AbstractContainerMenu.class,
            BlockHitResult.class,
            long[].class);
        // A method with the right parameters but a non-boolean return type or an instance binding
        // is rejected as if it were absent.
        if (method.getReturnType() != boolean.class
            || !Modifier.isStatic(method.getModifiers())) {
            throw new NoSuchMethodException(
                "Expected public static boolean attach(ServerPlayer, AbstractContainerMenu, "
                    + "BlockHitResult, long[])");
        }
        return method;
    }
}
