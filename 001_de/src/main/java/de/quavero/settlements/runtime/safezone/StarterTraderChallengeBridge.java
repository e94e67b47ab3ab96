/*
 * Forwards a secured tier-1 trader contact to an optional static provider method found by
 * reflection. The provider class and its public static onSecuredContact(ServerPlayer) are looked
 * up once, on first use, through a lazy holder class. If the class is missing or the method isn't
 * static, every report does nothing. Any failure while calling is swallowed, and only the first
 * one is logged.
 */
package de.quavero.settlements.runtime.safezone;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Reports a secured contact with a tier-1 trader to the optional survival challenge provider,
 * without a hard compile or startup dependency. Without the provider nothing happens; a failing
 * provider is logged once and never affects the trader interaction.
 */
final class StarterTraderChallengeBridge {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String PROVIDER = "com.ixnovik.survival.challenge.StarterTraderChallenge";
    private static final AtomicBoolean REPORTED_FAILURE = new AtomicBoolean();

    private StarterTraderChallengeBridge() {
    }

    static void onSecuredContact(ServerPlayer player) {
        try {
            Method method = OptionalProvider.CONTACT;
            // The receiver is null because the method is static; an exception thrown inside the
            // provider arrives wrapped in InvocationTargetException, which the catch covers.
            if (method != null) method.invoke(null, player);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            if (REPORTED_FAILURE.compareAndSet(false, true)) {
                LOGGER.error("Starter trader challenge provider failed", exception);
            }
        }
    }

    /** Holder class, so the provider is resolved on first use. */
    private static final class OptionalProvider {
        private static final Method CONTACT = resolve();

        private static Method resolve() {
            try {
                // With initialize false the class is loaded without running its static initializer
                // here.
                Method method = Class.forName(PROVIDER, false, StarterTraderChallengeBridge.class.getClassLoader())
                        .getMethod("onSecuredContact", ServerPlayer.class);
                return Modifier.isStatic(method.getModifiers()) ? method : null;
            } catch (ClassNotFoundException | NoSuchMethodException optionalProviderAbsent) {
                return null;
            }
        }
    }
}
