/*
 * Converts world positions to compass bearings and strip offsets for HUD markers.
 */
package de.quavero.settlements.runtime.client;

/** Pure compass geometry for the HUD. */
final class CompassMath {
	private CompassMath() {}

	static double relativeDegrees(double playerX, double playerZ, float playerYaw,
			double targetX, double targetZ) {
		// atan2 measures from +X; subtracting 90 makes a target straight toward +Z read 0,
		// matching yaw 0.
		double azimuth = Math.toDegrees(Math.atan2(targetZ - playerZ, targetX - playerX)) - 90.0;
		return wrapDegrees(azimuth - playerYaw);
	}

	/**
	 * Wraps into (-180, 180]: 190 becomes -170, and -180 becomes 180.
	 */
	static double wrapDegrees(double degrees) {
		double wrapped = degrees % 360.0;
		if (wrapped <= -180.0) wrapped += 360.0;
		if (wrapped > 180.0) wrapped -= 360.0;
		return wrapped;
	}

	static double smoothDegrees(double previous, double target, double alpha) {
		// Moves along the shorter arc. From 170 toward -170 with alpha 0.5 it goes through +20 and
		// ends at 180, not at 0.
		return wrapDegrees(previous + wrapDegrees(target - previous) * clamp(alpha, 0.0, 1.0));
	}

	static int compassOffset(double relativeDegrees, int halfWidth) {
		// ±90 degrees maps to the strip edges and anything wider is pinned there. With 45 degrees
		// and halfWidth 40 the offset is 20.
		double normalized = clamp(relativeDegrees / 90.0, -1.0, 1.0);
		return (int) Math.round(normalized * halfWidth);
	}

	static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}
}
