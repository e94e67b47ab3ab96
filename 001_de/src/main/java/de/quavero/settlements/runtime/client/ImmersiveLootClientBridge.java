/*
 * Finds an optional client API class by name at class load without initialising it, and keeps its
 * public static no-argument boolean method. If the class or a matching method is missing, the
 * stored method is null and calls do nothing. The first call that throws clears the stored method,
 * so every later call is a no-op. The method's boolean result is ignored.
 */
package de.quavero.settlements.runtime.client;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Reflective handoff to the optional Immersive Loot client API. */
final class ImmersiveLootClientBridge {
	private static final String API = "com.ixnovik.immersiveloot.client.LootOpenClientApi";
	private static volatile Method entryPoint = resolve();

	private ImmersiveLootClientBridge() {}

	/** Calls the optional client API; any failure disables further calls. */
	static void anticipateCurrentTarget() {
		Method method = entryPoint;
		if (method == null) return;
		try { method.invoke(null); }
		catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) { entryPoint = null; }
	}

	private static Method resolve() {
		try { return entryPoint(Class.forName(API, false, ImmersiveLootClientBridge.class.getClassLoader())); }
		catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) { return null; }
	}

	/**
	 * getMethod finds only public methods. The extra checks reject a method with the right name
	 * but the wrong shape as if it were missing.
	 */
	static Method entryPoint(Class<?> api) throws NoSuchMethodException {
		Method method = api.getMethod("anticipateCurrentTarget");
		if (method.getReturnType() != boolean.class || !Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0)
			throw new NoSuchMethodException("Expected public static boolean anticipateCurrentTarget()");
		return method;
	}
}
