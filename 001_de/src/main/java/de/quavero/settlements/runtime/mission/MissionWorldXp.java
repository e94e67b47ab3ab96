/*
 * Quotes mission XP by calling, through reflection, a static scaleForWorld(MinecraftServer, long)
 * method on the provider class named by PROVIDER, if that class can be loaded. OptionalSurvival
 * resolves the method once, on the first read of SCALE. When it resolves to null, quote returns
 * the base amount unchanged. Any failure while quoting is logged only once and is always rethrown
 * as an IllegalStateException, so a provider error never quietly becomes unscaled XP.
 */
package de.quavero.settlements.runtime.mission;

import com.mojang.logging.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/** Scales mission XP through the optional world XP provider without a hard compile or startup dependency. */
final class MissionWorldXp {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Set by the first failed quote so that only that failure is logged; later failures still
     * throw but stay silent.
     */
    private static final AtomicBoolean REPORTED_FAILURE = new AtomicBoolean();
    private static final String PROVIDER = "com.ixnovik.survival.xp.WorldXpAwards";

    private MissionWorldXp() {}

    /** Returns the world-scaled XP quote, capped at one billion; unscaled when no provider is present. */
    static long quote(long baseAmount, ServerPlayer player) {
        try {
            // The first read of SCALE initialises OptionalSurvival; if resolve throws, this
            // surfaces as ExceptionInInitializerError and later as NoClassDefFoundError, both
            // LinkageErrors caught below.
            Method method = OptionalSurvival.SCALE;
            if (method == null) {
                return baseAmount;
            }

            // The cast unboxes the Long that invoke returns, which holds because resolve accepted
            // only a long return type.
            long quoted = (long) method.invoke(null, player.level().getServer(), baseAmount);
            if (quoted < 0L) {
                throw new IllegalStateException("The world XP provider returned a negative mission quote");
            }
            // A quote of 2,500,000,000 is returned as 1,000,000,000.
            return Math.min(quoted, 1_000_000_000L);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            // Unwraps the reflective wrapper so the log and the thrown exception carry the
            // provider's own exception.
            Throwable reason = exception instanceof InvocationTargetException invocation
                    ? invocation.getCause()
                    : exception;
            if (REPORTED_FAILURE.compareAndSet(false, true)) {
                LOGGER.error("Unable to freeze a mission XP quote from the world XP provider", reason);
            }
            throw new IllegalStateException("World XP quote unavailable", reason);
        }
    }

    private static final class OptionalSurvival {
        private static final Method SCALE = resolve();

        private static Method resolve() {
            try {
                // Passing false loads the class without running its static initialisers during
                // resolution.
                Method method = Class.forName(PROVIDER, false, MissionWorldXp.class.getClassLoader())
                        .getMethod("scaleForWorld", MinecraftServer.class, long.class);
                // A method that exists but is not static or does not return long counts as a
                // broken provider rather than an absent one, so quoting fails instead of falling
                // back to unscaled XP.
                if (!Modifier.isStatic(method.getModifiers()) || method.getReturnType() != long.class) {
                    throw new IllegalStateException("Incompatible world XP provider");
                }
                return method;
            } catch (ClassNotFoundException | NoSuchMethodException optionalProviderAbsent) {
                // The provider is optional; its absence leaves XP unscaled.
                return null;
            }
        }
    }
}
