package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.api.WorldTraderArea;
import de.quavero.settlements.runtime.safezone.TraderSafezoneSavedData;

import java.util.Optional;

import net.minecraft.core.BlockPos;

/**
 * Placement rules for canonical trader records; a bound safezone trader may be moved into its bunker.
 */
final class TraderSafezonePlacement {
    /**
     * Static helpers only.
     */
    private TraderSafezonePlacement() {}

    /**
     * Resolves the persisted safezone phase to the position the trader should physically occupy.
     */
    static WorldTraderAnchor destination(WorldTraderAnchor canonical,
            Optional<TraderSafezoneSavedData.View> safezone, Optional<BlockPos> expectedDestination) {
        // Precondition: the canonical anchor must have an intended area that contains its own
        // position.
        if (canonical.intendedArea() == null || !canonical.intendedArea().contains(canonical.position())) {
            throw new IllegalArgumentException("invalid canonical trader area");
        }
        // Without a saved safezone the canonical anchor is used unchanged.
        if (safezone.isEmpty()) {
            // A destination without a saved safezone is an inconsistent state.
            if (expectedDestination.isPresent()) {
                throw new IllegalStateException("unbound safezone destination");
            }
            return canonical;
        }

        var state = safezone.orElseThrow();
        // The saved safezone must refer to the same dimension and block as the registered trader.
        if (!state.dimension().equals(canonical.position().dimension())
                || !state.canonicalTraderAnchor().equals(canonical.position().blockPos())) {
            throw new IllegalStateException("safezone canonical anchor differs from registered trader");
        }
        // The requested destination must match the saved phase: the canonical anchor once released,
        // the bunker hide anchor otherwise.
        BlockPos expected = state.releasedTrader()
                ? state.canonicalTraderAnchor() : state.geometry().bunkerHideAnchor();
        // An empty expected destination also fails here whenever a safezone is saved.
        if (!expectedDestination.filter(expected::equals).isPresent()) {
            throw new IllegalStateException("runtime safezone destination differs from saved phase");
        }
        if (state.releasedTrader()) return canonical;
        return bunker(canonical, state);
    }

    /**
     * Returns the trader record moved to the bunker hide anchor, with the bunker interior as its area.
     */
    static WorldTraderAnchor bunker(WorldTraderAnchor canonical, TraderSafezoneSavedData.View state) {
        // Repeats the anchor check because this method is also callable directly.
        if (!state.dimension().equals(canonical.position().dimension())
                || !state.canonicalTraderAnchor().equals(canonical.position().blockPos())) {
            throw new IllegalStateException("safezone canonical anchor differs from registered trader");
        }
        var hide = state.geometry().bunkerHideAnchor();
        var interior = state.geometry().bunkerInterior();
        // The interior box has exclusive maxima. Subtracting 1 gives inclusive block bounds, so
        // 10.0..15.0 becomes blocks 10..14.
        var area = new WorldTraderArea("dtc_safezone_bunker", state.dimension(),
                new BlockBox(
                        (int) interior.minX, (int) interior.minY, (int) interior.minZ,
                        (int) interior.maxX - 1, (int) interior.maxY - 1, (int) interior.maxZ - 1),
                "dtc_safezone_bunker");
        // Only the position and area change. The id, yaw, role, building and free-space
        // requirements are kept from the canonical record.
        return new WorldTraderAnchor(canonical.anchorId(),
                new WorldPoint(state.dimension(), hide.getX(), hide.getY(), hide.getZ()),
                canonical.bodyYaw(), canonical.headYaw(), canonical.traderRole(),
                canonical.buildingId(), canonical.requiredFreeWidth(), canonical.requiredFreeHeight(),
                canonical.requiredFreeDepth(), area);
    }
}
