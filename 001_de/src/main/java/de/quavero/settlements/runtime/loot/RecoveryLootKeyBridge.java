/*
 * Calls an optional external recovery service by reflection when a player opens loot, if that
 * service's class can be loaded. The entry method is looked up once, lazily, and then cached.
 * tryOpen returns false whenever the method is unavailable or its call fails.
 */
package de.quavero.settlements.runtime.loot;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

final class RecoveryLootKeyBridge {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String API =
        "com.ixnovik.survival.recovery.RecoveryLootKeyService";

    /**
     * Both fields are volatile so that tryOpen's unlocked check sees what resolve wrote. resolve
     * checks again under the lock, so the lookup runs once.
     */
    private static volatile boolean resolved;
    private static volatile Method entryPoint;

    private RecoveryLootKeyBridge() {
    }

    static boolean tryOpen(ServerPlayer player) {
        if (!resolved) {
            resolve();
        }
        Method method = entryPoint;
        if (method == null) {
            return false;
        }
        try {
            // The method is invoked as static with the player, and only a Boolean.TRUE result
            // counts as handled.
            return Boolean.TRUE.equals(method.invoke(null, player));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            // A failed call turns the bridge off for the rest of the process, because resolved
            // stays true and no new lookup happens.
            entryPoint = null;
            LOGGER.error("DTC recovery E-loot bridge failed and was disabled; "
                + "no substitute interaction was performed", failure);
            return false;
        }
    }

    private static synchronized void resolve() {
        if (resolved) {
            return;
        }
        try {
            // Loads the class without initializing it, using this class's loader.
            Class<?> api = Class.forName(API, false, RecoveryLootKeyBridge.class.getClassLoader());
            entryPoint = ImmersiveLootKeyBridge.entryPoint(api);
        } catch (ClassNotFoundException missing) {
            // Recovery is optional; without it the bridge stays disabled.
        } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
            LOGGER.warn("DTC recovery E-loot bridge unavailable", incompatible);
        } finally {
            // Set in finally so that a missing or incompatible service is not looked up again on
            // later calls.
            resolved = true;
        }
    }
}
