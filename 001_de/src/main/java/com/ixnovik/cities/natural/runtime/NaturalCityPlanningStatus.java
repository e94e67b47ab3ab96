package com.ixnovik.cities.natural.runtime;

/** Where a server's natural-city planning stands. */
public enum NaturalCityPlanningStatus {
    /** No planning field is bound to the server. */
    UNBOUND,
    /** The field is bound and its roots are pinned. */
    READY
}
