/*
 * Keeps the newest radar snapshot together with its chosen HUD target, and lets concurrent callers
 * replace it without a lock.
 */
package de.quavero.settlements.runtime.client;

import de.quavero.settlements.runtime.network.RadarSnapshotPayload;

import java.util.concurrent.atomic.AtomicReference;

/** Client-local cache that only accepts snapshots with a newer revision. */
final class RadarSnapshotStore {
	private final AtomicReference<View> current = new AtomicReference<>();

	boolean accept(RadarSnapshotPayload incoming) {
		View incomingView = null;
		while (true) {
			View existing = current.get();
			// Only a strictly higher revision is accepted: with revision 5 stored, 5 is rejected
			// and 6 is accepted.
			if (existing != null && incoming.revision() <= existing.snapshot().revision()) return false;
			if (incomingView == null)
				incomingView = new View(incoming, RadarPresentationModel.select(incoming));
			// Fails if another thread stored a view in the meantime; the loop then compares
			// against that one.
			if (current.compareAndSet(existing, incomingView)) return true;
		}
	}

	RadarSnapshotPayload current() { View view = current.get(); return view == null ? null : view.snapshot(); }

	View currentView() { return current.get(); }

	void clear() { current.set(null); }

	record View(RadarSnapshotPayload snapshot, RadarPresentationModel.Target target) {}
}
