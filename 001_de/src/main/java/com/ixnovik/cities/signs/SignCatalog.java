/*
 * Lists the signs as fixed, unmodifiable data: shop entries with a width and a kind, plain nose
 * ids, and neon entries with a width. The records themselves check nothing. A width below one
 * would only be rejected later, when it reaches the create method of a sign block.
 */
package com.ixnovik.cities.signs;

import java.util.List;

/**
 * The sign catalogue: which shop, nose and neon signs exist. Ids become registry paths (with the
 * type prefix) and translation keys, so they stay lower-case; widths are in blocks.
 */
public final class SignCatalog {
    private SignCatalog() {
    }

    /** A shop fascia sign. */
    public record Shop(String id, int width, SignKind kind) {
    }

    /** A neon sign. */
    public record Neon(String id, int width) {
    }

    /** The first entry, baeckerei, is the icon of the signs tab. */
    public static final List<Shop> SHOPS = List.of(
            new Shop("baeckerei", 3, SignKind.FASCIA_BOARD),
            new Shop("metzgerei", 3, SignKind.FASCIA_BOARD),
            new Shop("apotheke", 2, SignKind.LIGHT_BOX),
            new Shop("friseur", 2, SignKind.LETTERS),
            new Shop("kiosk", 2, SignKind.FASCIA_BOARD),
            new Shop("supermarkt", 4, SignKind.LIGHT_BOX),
            new Shop("blumen", 2, SignKind.FASCIA_BOARD),
            new Shop("buchhandlung", 3, SignKind.LETTERS),
            new Shop("getraenke", 3, SignKind.LIGHT_BOX),
            new Shop("imbiss", 2, SignKind.FASCIA_BOARD));

    /** Nose signs stick out from the wall at right angles. */
    public static final List<String> NOSE = List.of("apotheke", "post", "bank", "cafe", "hotel", "arzt");

    /**
     * One id may appear in several lists: hotel is both a nose and a neon sign, and apotheke is
     * both a shop and a nose sign. The type prefix keeps their registry paths apart.
     */
    public static final List<Neon> NEON = List.of(
            new Neon("bar", 2),
            new Neon("offen", 1),
            new Neon("hotel", 3),
            new Neon("kino", 2),
            new Neon("spielhalle", 3));
}
