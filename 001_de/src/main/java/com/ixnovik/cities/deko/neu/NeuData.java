/*
 * Holds the container's registry path, its door part pattern and the list of concrete part ids.
 * The {open} placeholder in CONTAINER_DOOR takes the state's value, so true resolves to the
 * container_door_true id. PART_MODELS lists the ids for both values, so each resolved pattern has
 * a registered model.
 */
package com.ixnovik.cities.deko.neu;

import java.util.List;

/**
 * The data of the Neudeko pieces: the container's id and the part models its renderer draws.
 * Part patterns may hold {@code {property}} placeholders resolved against the block state.
 */
public final class NeuData {
    private NeuData() {
    }

    /** Registry path of the container block, its item and its block entity type. */
    public static final String CONTAINER_ID = "neu_container";

    /** Part pattern of the container's door, drawn by the container renderer. */
    public static final String CONTAINER_DOOR = "b7_cities:block/neu/container_door_{open}";

    /** Every part-model id that is registered as a standalone model; each a valid identifier. */
    public static final List<String> PART_MODELS = List.of(
            "b7_cities:block/neu/container_door_true",
            "b7_cities:block/neu/container_door_false");
}
