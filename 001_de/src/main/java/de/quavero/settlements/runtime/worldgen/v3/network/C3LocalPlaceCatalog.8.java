/*
 * Declares a final class holding one private enum with seven constants, STRUCTURE through MEMO.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.Objects;

public final class C3LocalPlaceCatalog {

    private enum V8CoverageExactWorkKind {
        STRUCTURE,
        WITNESS,
        UNION,
        EXPANSION,
        PROPAGATION,
        GEOMETRY,
        MEMO
    }
}
