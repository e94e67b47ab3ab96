/*
 * Lets callers test, set and read an item's loot quality through an optional Survival mod API
 * reached by reflection, with no compile-time dependency. The first use resolves the API's three
 * static methods once, under the class lock. After that, methods() returns them unless the bridge
 * has been disabled. If the API class is absent, the bridge has no methods. An incompatible
 * signature, or any later invocation failure, disables the bridge for good and logs an error.
 * Whenever no methods are usable, the public calls return false or empty.
 */
package de.quavero.settlements.runtime.api;

import com.mojang.logging.LogUtils;

import de.calsator.neofab.fml.ModList;

import java.lang.reflect.Method;
import java.util.OptionalInt;

import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

public final class SurvivalLootQualityBridge {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String API = "com.ixnovik.survival.api.LootEquipmentQualityApi";
    /**
     * resolved is set when the attempt ends, whatever its outcome; all three fields are volatile
     * so methods() can read them without taking the lock.
     */
    private static volatile boolean resolved;
    private static volatile boolean disabled;
    private static volatile Methods methods;
    private SurvivalLootQualityBridge() {}

    /** True when Survival is not loaded or its loot-quality API was resolved and is still enabled. */
    public static boolean integrationReady() {
        // When the mod is loaded but its API class is absent, methods() is null and this returns
        // false.
        return !ModList.get().isLoaded("b7_survival") || methods() != null;
    }
    public static boolean supports(ItemStack stack) {
        Methods m = methods();
        if (m == null) return false;
        // The API methods are static, so the target is null; a null or non-Boolean result counts
        // as false.
        try { return Boolean.TRUE.equals(m.supports().invoke(null, stack)); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            disable(e); return false;
        }
    }
    public static boolean apply(ItemStack stack, int quality) {
        // The 1..6 range is checked before any reflection, so a bad quality throws even while the
        // bridge is disabled.
        if (quality < 1 || quality > 6) {
            throw new IllegalArgumentException("loot quality must be between 1 and 6");
        }
        Methods m = methods();
        if (m == null) return false;
        try { return Boolean.TRUE.equals(m.apply().invoke(null, stack, quality)); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            disable(e); return false;
        }
    }
    public static OptionalInt read(ItemStack stack) {
        Methods m = methods();
        if (m == null) return OptionalInt.empty();
        try {
            Object value = m.read().invoke(null, stack);
            if (!(value instanceof Number number)) {
                disable(new IllegalStateException("readLootQuality did not return a number"));
                return OptionalInt.empty();
            }
            int quality = number.intValue();
            // Reading accepts 0, unlike apply; any value outside 0..6 is treated as misbehaviour
            // and disables the bridge.
            if (quality < 0 || quality > 6) {
                disable(new IllegalStateException("readLootQuality returned " + quality));
                return OptionalInt.empty();
            }
            return OptionalInt.of(quality);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            disable(e); return OptionalInt.empty();
        }
    }
    private static Methods methods() {
        if (!resolved) resolve();
        // disable sets disabled before clearing methods, and this checks disabled first, so a
        // disabled bridge yields null.
        return disabled ? null : methods;
    }
    private static void resolve() {
        if (resolved) return;
        synchronized (SurvivalLootQualityBridge.class) {
            if (resolved) return;
            try {
                // Passing false loads the class without running its static initializer at this
                // point.
                Class<?> api = Class.forName(API, false, SurvivalLootQualityBridge.class.getClassLoader());
                Method supports = api.getMethod("supportsLootQuality", ItemStack.class);
                Method apply = api.getMethod("applyLootQuality", ItemStack.class, int.class);
                Method read = api.getMethod("readLootQuality", ItemStack.class);
                // The return types are checked so that later invoke results match what supports,
                // apply and read expect.
                if (supports.getReturnType() != boolean.class || apply.getReturnType() != boolean.class
                        || read.getReturnType() != int.class) {
                    throw new NoSuchMethodException("unexpected DTC Survival loot-quality return type");
                }
                methods = new Methods(supports, apply, read);
                LOGGER.info("Connected DTC Settlements to DTC Survival loot equipment quality");
            } catch (ClassNotFoundException absent) {
                LOGGER.info("DTC Survival loot-quality API is absent; Core equipment tiers remain active");
            } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
                disabled = true;
                LOGGER.error("Incompatible DTC Survival loot-quality API; integration disabled", incompatible);
            } finally { resolved = true; }
        }
    }
    private static synchronized void disable(Throwable failure) {
        // Synchronized and guarded, so only the first failure is logged and later ones return
        // quietly.
        if (disabled) return;
        disabled = true; methods = null;
        LOGGER.error("DTC Survival loot-quality bridge failed and was disabled", failure);
    }
    private record Methods(Method supports, Method apply, Method read) {}
}
