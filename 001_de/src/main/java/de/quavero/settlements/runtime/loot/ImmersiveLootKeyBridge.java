/*
 * Routes a server player's loot-key interaction to an optional external service found by
 * reflection, and returns false whenever that service is absent, malformed or failing. The service
 * method is looked up once, lazily, on the first tryOpen call. After that the cached Method is
 * invoked directly, and any invocation failure clears it so later calls return false without
 * retrying.
 */
package de.quavero.settlements.runtime.loot;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

final class ImmersiveLootKeyBridge {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String API =
        "com.ixnovik.immersiveloot.LootKeyInteractionService";
    private static volatile boolean resolved;
    private static volatile Method entryPoint;

    private ImmersiveLootKeyBridge() {
    }

    static boolean tryOpen(ServerPlayer player) {
        // Unsynchronized fast path; resolve re-checks the flag under its lock, so concurrent first
        // calls look up the class only once.
        if (!resolved) {
            resolve();
        }
        Method method = entryPoint;
        if (method == null) {
            return false;
        }
        try {
            // Only a Boolean TRUE result counts as handled; a null or false result both yield
            // false.
            return Boolean.TRUE.equals(method.invoke(null, player));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            // resolved stays true, so clearing the method disables the bridge for the rest of the
            // class's lifetime.
            entryPoint = null;
            LOGGER.error("DTC E-loot bridge failed and was disabled; no substitute interaction was performed",
                failure);
            return false;
        }
    }

    private static synchronized void resolve() {
        if (resolved) {
            return;
        }
        try {
            entryPoint = entryPoint(Class.forName(API, false,
                ImmersiveLootKeyBridge.class.getClassLoader()));
        } catch (ClassNotFoundException absent) {
            // DTC is optional. Absence of the service is not a runtime fault.
        } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
            LOGGER.warn("DTC E-loot bridge unavailable; no substitute interaction was performed",
                incompatible);
        } finally {
            resolved = true;
        }
    }

    static Method entryPoint(Class<?> api) throws NoSuchMethodException {
        Method method = api.getMethod("tryOpen", ServerPlayer.class);
        if (method.getReturnType() != boolean.class
            || !Modifier.isStatic(method.getModifiers())) {
            throw new NoSuchMethodException("Expected public static boolean tryOpen(ServerPlayer)");
        }
        return method;
    }
}
