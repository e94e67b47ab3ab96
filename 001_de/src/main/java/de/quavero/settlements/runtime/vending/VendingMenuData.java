/*
 * Holds an immutable snapshot of a vending node that travels between server and client on the
 * network buffer. It carries the node's key, dimension, interaction position, stock epoch and
 * tier, up to 12 buy offers and up to 4096 sell quotes. The compact constructor validates every
 * field, so a snapshot built on the server and one decoded by read face the same checks, and it
 * fixes the sell quotes in sorted key order. write and read use the same field order and the same
 * 256-character string limit, so the two must change together.
 */
package de.quavero.settlements.runtime.vending;

import de.quavero.settlements.runtime.economy.TraderMenuData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.network.RegistryFriendlyByteBuf;

public record VendingMenuData(String stableNodeKey, String dimension, int interactionX, int interactionY, int interactionZ,
        long stockEpoch, int effectiveTier, List<OfferView> offers, Map<String, TraderMenuData.SellQuoteView> sellQuotes) {
    public static final int MAXIMUM_SELL_QUOTES = 4096;

    public VendingMenuData(final String stableNodeKey, final String dimension, final int x, final int y, final int z,
            final long stockEpoch, final int effectiveTier, final List<OfferView> offers) {
        // Convenience form that carries no sell quotes.
        this(stableNodeKey, dimension, x, y, z, stockEpoch, effectiveTier, offers, Map.of());
    }

    public VendingMenuData {
        // A null map, or one with more than 4096 quotes, fails before any entry is inspected.
        if (sellQuotes == null || sellQuotes.size() > MAXIMUM_SELL_QUOTES) {
            throw new IllegalArgumentException("invalid vending sell quote count");
        }
        // Copying through a TreeMap sorts the quotes by key, and the unmodifiable LinkedHashMap
        // keeps that order, so write emits the same sequence whatever map was passed in.
        final Map<String, TraderMenuData.SellQuoteView> ordered = new TreeMap<>();
        for (final var entry : sellQuotes.entrySet()) {
            final var quote = entry.getValue();
            // Each quote must sit under its own item id, which must look like namespace:path. It
            // must also not be the currency item and must have selling enabled.
            if (quote == null || entry.getKey() == null || !entry.getKey().equals(quote.itemId())
                    || !quote.itemId().matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
                    || "b7_core:dollars".equals(quote.itemId()) || !quote.terms().saleEnabled()) {
                throw new IllegalArgumentException("invalid vending sell quote");
            }
            ordered.put(entry.getKey(), quote);
        }
        sellQuotes = Collections.unmodifiableMap(new LinkedHashMap<>(ordered));
        // The 256 limits match the readUtf(256) and writeUtf(..., 256) bounds used on the wire.
        if (stableNodeKey == null || stableNodeKey.isBlank() || stableNodeKey.length() > 256) {
            throw new IllegalArgumentException("invalid stable vending node key");
        }
        if (dimension == null || dimension.isBlank() || dimension.length() > 256) {
            throw new IllegalArgumentException("invalid vending dimension");
        }
        if (stockEpoch < 0 || effectiveTier < 1 || effectiveTier > 6) {
            throw new IllegalArgumentException("invalid vending epoch or tier");
        }
        // List.copyOf makes the list immutable and throws on a null list or a null element.
        offers = List.copyOf(offers);
        // The cap of 12 matches the 12 remaining-stock data slots in VendingMenu.
        if (offers.size() > 12) {
            throw new IllegalArgumentException("vending offer count must be 0..12");
        }
        final Set<String> unique = new HashSet<>();
        int waters = 0;
        for (final OfferView offer : offers) {
            if (!unique.add(offer.itemId())) {
                throw new IllegalArgumentException("duplicate vending offer " + offer.itemId());
            }
            if (offer.basicWater()) {
                waters++;
            }
        }
        // A non-empty list must contain exactly one basic water offer, and an empty list must
        // contain none; for example, three offers with no water, or with two, are rejected.
        final var expectedWater = offers.isEmpty() ? 0 : 1;
        if (waters != expectedWater) {
            throw new IllegalArgumentException("vending menu requires " + expectedWater + " featured offer(s)");
        }
    }

    public static VendingMenuData read(final RegistryFriendlyByteBuf buffer) {
        final var key = buffer.readUtf(256);
        final var dimension = buffer.readUtf(256);
        final var x = buffer.readInt();
        final var y = buffer.readInt();
        final var z = buffer.readInt();
        final var epoch = buffer.readVarLong();
        final var tier = buffer.readVarInt();
        final var size = buffer.readVarInt();
        // The count is checked before the list is allocated, so a bad length cannot size it.
        if (size < 0 || size > 12) {
            throw new IllegalArgumentException("invalid vending offer count " + size);
        }
        final List<OfferView> offers = new ArrayList<>(size);
        for (var index = 0; index < size; index++) {
            // Java evaluates arguments left to right, so these reads follow write's order: id,
            // cycle quantity, remaining, unit price, water flag.
            offers.add(new OfferView(buffer.readUtf(256), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readBoolean()));
        }
        final var sellCount = buffer.readVarInt();
        if (sellCount < 0 || sellCount > MAXIMUM_SELL_QUOTES) {
            throw new IllegalArgumentException("invalid vending sell quote count");
        }
        final Map<String, TraderMenuData.SellQuoteView> sells = new LinkedHashMap<>();
        for (var index = 0; index < sellCount; index++) {
            final var quote = new TraderMenuData.SellQuoteView(buffer.readUtf(256), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
            // Without this check a repeated item id would silently replace the earlier quote, so
            // it is rejected instead.
            if (sells.put(quote.itemId(), quote) != null) {
                throw new IllegalArgumentException("duplicate vending sell quote");
            }
        }
        return new VendingMenuData(key, dimension, x, y, z, epoch, tier, offers, sells);
    }

    public void write(final RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(stableNodeKey, 256);
        buffer.writeUtf(dimension, 256);
        buffer.writeInt(interactionX);
        buffer.writeInt(interactionY);
        buffer.writeInt(interactionZ);
        buffer.writeVarLong(stockEpoch);
        buffer.writeVarInt(effectiveTier);
        buffer.writeVarInt(offers.size());
        for (final OfferView offer : offers) {
            buffer.writeUtf(offer.itemId(), 256);
            buffer.writeVarInt(offer.cycleQuantity());
            buffer.writeVarInt(offer.remaining());
            buffer.writeVarInt(offer.unitPrice());
            buffer.writeBoolean(offer.basicWater());
        }
        buffer.writeVarInt(sellQuotes.size());
        // Quotes are written in the sorted order the constructor fixed.
        for (final var quote : sellQuotes.values()) {
            buffer.writeUtf(quote.itemId(), 256);
            buffer.writeVarInt(quote.buyBasePrice());
            buffer.writeVarInt(quote.sellBasisPoints());
            buffer.writeVarInt(quote.packageSize());
            buffer.writeVarInt(quote.packagePrice());
        }
    }

    public record OfferView(String itemId, int cycleQuantity, int remaining, int unitPrice, boolean basicWater) {
        public OfferView {
            // Item ids must be lowercase namespace:path strings within the 256-character limit.
            if (itemId == null || itemId.length() > 256 || !itemId.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
                throw new IllegalArgumentException("invalid vending item ID");
            }
            if ("b7_core:dollars".equals(itemId)) {
                throw new IllegalArgumentException("currency cannot be vending merchandise");
            }
            // Cycle quantity runs from 1 to 8, remaining runs from 0 to the cycle quantity, and
            // unit price is at least 1.
            if (cycleQuantity < 1 || cycleQuantity > 8 || remaining < 0
                    || remaining > cycleQuantity || unitPrice < 1) {
                throw new IllegalArgumentException("invalid vending offer values for " + itemId);
            }
        }
    }
}
