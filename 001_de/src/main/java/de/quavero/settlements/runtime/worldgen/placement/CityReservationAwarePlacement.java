package de.quavero.settlements.runtime.worldgen.placement;

/**
 * Marks a structure placement that drops candidate chunks conflicting with a city reservation.
 * The compatibility audit counts structure sets by this marker.
 */
public interface CityReservationAwarePlacement {
}
