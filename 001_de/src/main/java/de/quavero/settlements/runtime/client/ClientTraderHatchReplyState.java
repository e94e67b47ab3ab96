/*
 * Holds at most one trader-hatch reply for the client. A payload is kept only if it is for the
 * player's current dimension and the player is within 16 blocks of the hatch center. Each read
 * checks the entry again: it is dropped after 5 seconds, or when the level object, the dimension
 * or the player's range no longer match. tick just runs that check so stale replies are cleared
 * even when nothing reads them.
 */
package de.quavero.settlements.runtime.client;

import de.calsator.neofab.neoforge.network.handling.IPayloadContext;
import de.quavero.settlements.runtime.network.TraderHatchReplyPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/** Dimension-scoped reply anchored at a trader hatch. */
public final class ClientTraderHatchReplyState {
	/**
	 * Five seconds, in System.nanoTime units.
	 */
	static final long DURATION_NANOS = 5_000_000_000L;
	/**
	 * Squared so it can be compared with distanceToSqr without a square root.
	 */
	static final double MAX_DISTANCE_SQUARED = 16D * 16D;
	private static final ClientTraderHatchReplyState LIVE = new ClientTraderHatchReplyState();

	private Entry active;

	public static void handle(TraderHatchReplyPayload payload, IPayloadContext context) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null || minecraft.player == null) return;
		LIVE.accept(minecraft.level, minecraft.level.dimension().identifier(), minecraft.player.position(), payload, System.nanoTime());
	}
	public static void reset() { LIVE.clear(); }
	public static void tick() { current(); }

	static Entry current() {
		Minecraft minecraft = Minecraft.getInstance();
		return LIVE.current(minecraft.level, minecraft.level == null ? null : minecraft.level.dimension().identifier(),
				minecraft.player == null ? null : minecraft.player.position(), System.nanoTime());
	}

	/**
	 * A new accepted reply replaces any earlier one. A rejected reply leaves the current entry as
	 * it was.
	 */
	boolean accept(Object world, Identifier dimension, Vec3 player, TraderHatchReplyPayload payload, long startedNanos) {
		if (world == null || player == null || !payload.dimension().equals(dimension) || !inRange(player, Vec3.atCenterOf(payload.hatchPos()))) return false;
		active = new Entry(world, payload, startedNanos);
		return true;
	}

	Entry current(Object world, Identifier dimension, Vec3 player, long now) {
		if (active == null) return null;
		long age = now - active.startedNanos;
		// The world is compared by reference, so a new level object, or none, drops the entry. A
		// negative age, meaning the clock is earlier than the start, is also treated as expired.
		if (world != active.world || !active.payload.dimension().equals(dimension)
				|| player == null || age < 0 || age >= DURATION_NANOS
				|| !inRange(player, Vec3.atCenterOf(active.payload.hatchPos()))) clear();
		// Returns null after a clear, since clear has just nulled active.
		return active;
	}
	void clear() { active = null; }
	static boolean inRange(Vec3 player, Vec3 hatch) {
		double squared = player.distanceToSqr(hatch);
		// NaN or infinite distances count as out of range.
		return Double.isFinite(squared) && squared <= MAX_DISTANCE_SQUARED;
	}

	static final class Entry {
		final Object world;
		final TraderHatchReplyPayload payload;
		final long startedNanos;
		Entry(Object world, TraderHatchReplyPayload payload, long startedNanos) { this.world = world; this.payload = payload; this.startedNanos = startedNanos; }
	}
}
