package de.quavero.settlements.runtime.loot;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Reflective, fail-closed invocation of the DTC mine-pickup service. It never substitutes
 * another interaction when the service is missing or fails.
 */
final class MinePickupBridge {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String API = "com.ixnovik.survival.compat.mines.MinePickupService";

    /**
     * The resolved flag and entryPoint are volatile, so other threads see a finished resolve()
     * without taking the lock.
     */
    private static volatile boolean resolved;
    private static volatile Method entryPoint;

    private MinePickupBridge() {
    }

    /** Returns true when DTC handled the key or the bridge failed; false when the service is unavailable. */
    static boolean tryOpen(ServerPlayer player) {
        if (!resolved) {
            resolve();
        }
        Method method = entryPoint;
        if (method == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(method.invoke(null, player));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            // Clearing the method makes every later call return false, as if the service were
            // missing.
            entryPoint = null;
            LOGGER.error(
                    "DTC mine-pickup E-key bridge failed and was disabled; no substitute interaction was performed",
                    failure
            );
            // Reports the key as handled so the caller performs no substitute interaction.
            return true;
        }
    }

    private static synchronized void resolve() {
        // Double-check under the lock, so concurrent first calls resolve only once.
        if (resolved) {
            return;
        }
        try {
            // Passing false for initialize means the lookup does not run the service's static
            // initializer.
            Class<?> owner = Class.forName(API, false, MinePickupBridge.class.getClassLoader());
            entryPoint = ImmersiveLootKeyBridge.entryPoint(owner);
        } catch (ClassNotFoundException ignored) {
            // The mine-pickup service is not installed; the bridge stays unavailable.
        } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
            LOGGER.warn("DTC mine-pickup E-key bridge unavailable", incompatible);
        } finally {
            // Set in finally, so resolution is attempted at most once per class load, even when it
            // fails.
            resolved = true;
        }
    }
}
