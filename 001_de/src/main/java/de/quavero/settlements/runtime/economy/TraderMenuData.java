/*
 * Carries a snapshot of one trader's menu (unlocked tier offers, sell quotes, mission, progression
 * and route state) and encodes it to and from a network buffer. The outer read and write fix the
 * field order and call each nested record's private read and write in the same sequence, so both
 * sides must change together. Each canonical constructor checks bounds and cross-field rules, and
 * read builds every record through those constructors. Decoded data therefore passes the same
 * checks as data built in code. Lists and maps are copied into unmodifiable forms, and sell quotes
 * are re-ordered by item ID.
 */
package de.quavero.settlements.runtime.economy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * activeMission, routeOffer and activeRoute may be null; write sends a boolean presence flag
 * before each one, and read restores null when the flag is false.
 */
public record TraderMenuData(
        UUID traderUuid,
        UUID settlementUuid,
        String traderName,
        String specialization,
        long worldDay,
        long stockEpoch,
        int highestUnlockedTier,
        List<TierOfferView> tierOffers,
        Map<String, SellQuoteView> sellQuotes,
        ActiveMissionView activeMission,
        boolean progressionActive,
        int progressionValue,
        int progressionThreshold,
        RouteOfferView routeOffer,
        ActiveRouteView activeRoute,
        boolean finalTierUnlocked) {
    /**
     * Written first and compared on read, where any other value throws. A change to the layout of
     * any nested record needs this bumped on both ends.
     */
    public static final int WIRE_VERSION = 2;

    /**
     * Caps the sell quote map both here and in read's count check, so a built object and a decoded
     * one share one limit.
     */
    private static final int MAXIMUM_SELL_QUOTE_PAYLOAD = 4096;

    /**
     * Replaces tierOffers and sellQuotes with immutable copies, so later changes to the caller's
     * collections cannot reach this record.
     */
    public TraderMenuData {
        if (highestUnlockedTier < 1 || highestUnlockedTier > 6)
            throw new IllegalArgumentException("highest unlocked tier must be 1..6");
        // List.copyOf throws on a null list or null element, and the copy is made before the size
        // checks so they test exactly what is stored.
        tierOffers = List.copyOf(tierOffers);
        if (tierOffers.size() != highestUnlockedTier)
            throw new IllegalArgumentException("one offer set is required for every unlocked tier");
        // With highestUnlockedTier 3, the tiers must read 1, 2, 3; a list such as [1, 3, 2] fails
        // at index 1.
        for (int index = 0; index < tierOffers.size(); ++index)
            if (tierOffers.get(index).tier() != index + 1)
                throw new IllegalArgumentException("tier offer sets must be ordered T1..highest");
        if (sellQuotes == null || sellQuotes.size() > MAXIMUM_SELL_QUOTE_PAYLOAD)
            throw new IllegalArgumentException("sell quote payload exceeds bounded menu size");
        // Sorting by key gives the encoded quote order no matter how the caller's map was ordered.
        // The null-key check below runs before put, so the TreeMap never receives a null key.
        Map<String, SellQuoteView> orderedQuotes = new TreeMap<>();
        for (Map.Entry<String, SellQuoteView> entry : sellQuotes.entrySet()) {
            SellQuoteView quote = entry.getValue();
            // A key "a" whose quote has itemId "b" is rejected, which keeps map lookup and the
            // encoded itemId in agreement.
            if (entry.getKey() == null || quote == null || !entry.getKey().equals(quote.itemId()))
                throw new IllegalArgumentException("sell quote map key must match its item ID");
            orderedQuotes.put(entry.getKey(), quote);
        }
        // Copying into a LinkedHashMap keeps the sorted order for values() iteration in write.
        sellQuotes = Collections.unmodifiableMap(new LinkedHashMap<>(orderedQuotes));
        // The threshold must be at least 1, but the value has no upper bound and may exceed the
        // threshold.
        if (progressionValue < 0 || progressionThreshold < 1) throw new IllegalArgumentException("invalid progression display values");
    }

    /**
     * Tiers are 1-based: tier(2) returns index 1, and any tier above the unlocked count throws.
     */
    public TierOfferView tier(int tier) {
        if (tier < 1 || tier > tierOffers.size()) throw new IllegalArgumentException("tier is not unlocked: " + tier);
        return tierOffers.get(tier - 1);
    }

    /**
     * Each read below must mirror the matching write in order and type, or every later field is
     * misread.
     */
    public static TraderMenuData read(RegistryFriendlyByteBuf buffer) {
        if (buffer.readVarInt() != WIRE_VERSION) throw new IllegalArgumentException("unsupported trader menu quote version");
        UUID trader = buffer.readUUID();
        UUID settlement = buffer.readUUID();
        String name = buffer.readUtf(128);
        String specialization = buffer.readUtf(32);
        long day = buffer.readVarLong();
        long epoch = buffer.readVarLong();
        // highest and tiers are sent separately; the constructor then rejects them unless they are
        // equal.
        int highest = buffer.readVarInt();
        int tiers = buffer.readVarInt();
        // Bounds the count before it sizes the list, matching the 1..6 range the constructor
        // enforces.
        if (tiers < 1 || tiers > 6) throw new IllegalArgumentException("invalid trader tier set count " + tiers);
        List<TierOfferView> tierOffers = new ArrayList<>(tiers);
        for (int index = 0; index < tiers; ++index) tierOffers.add(TierOfferView.read(buffer));
        int sellQuoteCount = buffer.readVarInt();
        // Checked before the count sizes the map, so a large or negative value fails here.
        if (sellQuoteCount < 0 || sellQuoteCount > MAXIMUM_SELL_QUOTE_PAYLOAD)
            throw new IllegalArgumentException("invalid trader sell quote count " + sellQuoteCount);
        Map<String, SellQuoteView> sellQuotes = new LinkedHashMap<>(sellQuoteCount);
        for (int index = 0; index < sellQuoteCount; ++index) {
            SellQuoteView quote = SellQuoteView.read(buffer);
            // put returns the previous value, so a second quote for the same item throws instead
            // of replacing the first.
            if (sellQuotes.put(quote.itemId(), quote) != null)
                throw new IllegalArgumentException("duplicate trader sell quote " + quote.itemId());
        }
        // A false flag means no body follows in the buffer.
        ActiveMissionView active = buffer.readBoolean() ? ActiveMissionView.read(buffer) : null;
        boolean progressionActive = buffer.readBoolean();
        int progress = buffer.readVarInt();
        int threshold = buffer.readVarInt();
        RouteOfferView offer = buffer.readBoolean() ? RouteOfferView.read(buffer) : null;
        ActiveRouteView route = buffer.readBoolean() ? ActiveRouteView.read(buffer) : null;
        boolean finalTier = buffer.readBoolean();
        return new TraderMenuData(trader, settlement, name, specialization, day, epoch, highest, tierOffers, sellQuotes,
                active, progressionActive, progress, threshold, offer, route, finalTier);
    }

    /**
     * Writes fields in the exact order read consumes them, starting with the version.
     */
    public void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(WIRE_VERSION);
        buffer.writeUUID(traderUuid);
        buffer.writeUUID(settlementUuid);
        buffer.writeUtf(traderName, 128);
        buffer.writeUtf(specialization, 32);
        buffer.writeVarLong(worldDay);
        buffer.writeVarLong(stockEpoch);
        buffer.writeVarInt(highestUnlockedTier);
        buffer.writeVarInt(tierOffers.size());
        tierOffers.forEach(offer -> offer.write(buffer));
        buffer.writeVarInt(sellQuotes.size());
        // Values come out in item ID order because the constructor stored them that way.
        sellQuotes.values().forEach(quote -> quote.write(buffer));
        buffer.writeBoolean(activeMission != null);
        if (activeMission != null) activeMission.write(buffer);
        buffer.writeBoolean(progressionActive);
        buffer.writeVarInt(progressionValue);
        buffer.writeVarInt(progressionThreshold);
        buffer.writeBoolean(routeOffer != null);
        if (routeOffer != null) routeOffer.write(buffer);
        buffer.writeBoolean(activeRoute != null);
        if (activeRoute != null) activeRoute.write(buffer);
        buffer.writeBoolean(finalTierUnlocked);
    }

    /**
     * Holds the offers and missions shown for one tier; the outer record keeps one per unlocked
     * tier.
     */
    public record TierOfferView(int tier, List<OfferView> offers, List<MissionOfferView> missions) {
        public TierOfferView {
            if (tier < 1 || tier > 6) throw new IllegalArgumentException("tier must be 1..6");
            offers = List.copyOf(offers);
            missions = List.copyOf(missions);
            // These caps of 45 offers and 5 missions match the counts read accepts.
            if (offers.size() > 45 || missions.size() > 5)
                throw new IllegalArgumentException("tier offer payload exceeds bounded menu size");
            Set<String> itemIds = new HashSet<>();
            // A tier 2 set holding an offer with minimumTier 3 is rejected, as is a second offer
            // with the same itemId.
            for (OfferView offer : offers)
                if (offer.minimumTier() > tier || !itemIds.add(offer.itemId()))
                    throw new IllegalArgumentException("tier offers contain a locked or duplicate item");
            Set<UUID> missionIds = new HashSet<>();
            // Every mission must carry this set's own tier, and no mission UUID may repeat.
            for (MissionOfferView mission : missions)
                if (mission.tier() != tier || !missionIds.add(mission.missionUuid()))
                    throw new IllegalArgumentException("mission offers contain a mixed or duplicate tier");
        }

        /**
         * Private because only the outer read calls it, at the position where write placed it.
         */
        private static TierOfferView read(RegistryFriendlyByteBuf buffer) {
            int tier = buffer.readVarInt();
            int offerCount = buffer.readVarInt();
            // Range checked before the list is sized from the count.
            if (offerCount < 0 || offerCount > 45)
                throw new IllegalArgumentException("invalid trader offer count " + offerCount);
            List<OfferView> offers = new ArrayList<>(offerCount);
            for (int index = 0; index < offerCount; ++index) offers.add(OfferView.read(buffer));
            int missionCount = buffer.readVarInt();
            if (missionCount < 0 || missionCount > 5)
                throw new IllegalArgumentException("invalid mission count " + missionCount);
            List<MissionOfferView> missions = new ArrayList<>(missionCount);
            for (int index = 0; index < missionCount; ++index) missions.add(MissionOfferView.read(buffer));
            return new TierOfferView(tier, offers, missions);
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeVarInt(tier);
            buffer.writeVarInt(offers.size());
            offers.forEach(offer -> offer.write(buffer));
            buffer.writeVarInt(missions.size());
            missions.forEach(mission -> mission.write(buffer));
        }
    }

    public record OfferView(
            String itemId,
            String category,
            int minimumTier,
            int cycleQuantity,
            int remaining,
            int unitBuyPrice,
            boolean guaranteed,
            String rarity,
            String stats) {
        /**
         * The quantity check below keeps remaining within 0..cycleQuantity.
         */
        public OfferView {
            // Called only to validate the unit buy price; the result is not used.
            TraderQuoteRules.buy(unitBuyPrice, 1, 0);
            // With cycleQuantity 8, remaining may be 0 through 8; 9 or a cycleQuantity of 0
            // throws.
            if (cycleQuantity < 1 || remaining < 0 || remaining > cycleQuantity)
                throw new IllegalArgumentException("invalid offer quantity");
        }

        private static OfferView read(RegistryFriendlyByteBuf buffer) {
            // Java evaluates arguments left to right, so the reads happen in component order,
            // which is also the order write uses.
            return new OfferView(
                    buffer.readUtf(256),
                    buffer.readUtf(32),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readBoolean(),
                    buffer.readUtf(32),
                    buffer.readUtf(256));
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUtf(itemId, 256);
            buffer.writeUtf(category, 32);
            buffer.writeVarInt(minimumTier);
            buffer.writeVarInt(cycleQuantity);
            buffer.writeVarInt(remaining);
            buffer.writeVarInt(unitBuyPrice);
            buffer.writeBoolean(guaranteed);
            buffer.writeUtf(rarity, 32);
            buffer.writeUtf(stats, 256);
        }
    }

    public record SellQuoteView(
            String itemId,
            int buyBasePrice,
            int sellBasisPoints,
            int packageSize,
            int packagePrice) {
        /**
         * The itemId check runs first, so a blank ID fails before the Terms constructor sees the
         * prices.
         */
        public SellQuoteView {
            if (itemId == null || itemId.isBlank()) throw new IllegalArgumentException("invalid item ID");
            // Constructed only to validate the quote terms.
            new TraderQuoteRules.Terms(buyBasePrice, sellBasisPoints, packageSize, packagePrice);
        }

        /**
         * Copies a catalog entry's item and quote terms into the flat form sent to the client.
         */
        public static SellQuoteView from(TraderCatalogEntry entry) {
            TraderQuoteRules.Terms terms = entry.quoteTerms();
            return new SellQuoteView(
                    entry.item(),
                    terms.buyUnitPrice(),
                    terms.legacySellBasisPoints(),
                    terms.salePackageSize(),
                    terms.salePackagePrice());
        }

        /**
         * Builds a new Terms from the four stored numbers on each call; the constructor has
         * already shown these values are accepted.
         */
        public TraderQuoteRules.Terms terms() {
            return new TraderQuoteRules.Terms(buyBasePrice, sellBasisPoints, packageSize, packagePrice);
        }

        private static SellQuoteView read(RegistryFriendlyByteBuf buffer) {
            // Argument order matches the field order written below.
            return new SellQuoteView(buffer.readUtf(256), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readVarInt());
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUtf(itemId, 256);
            buffer.writeVarInt(buyBasePrice);
            buffer.writeVarInt(sellBasisPoints);
            buffer.writeVarInt(packageSize);
            buffer.writeVarInt(packagePrice);
        }
    }

    /**
     * Has no validation of its own; its tier is checked only by the enclosing TierOfferView.
     */
    public record MissionOfferView(UUID missionUuid, UUID poiUuid, String type, int tier, int distance,
            String poiName, int moneyReward, String targetDimension, int targetX, int targetY, int targetZ,
            double activationRadius) {
        private static MissionOfferView read(RegistryFriendlyByteBuf buffer) {
            // Coordinates use fixed four-byte ints, which encode negative values at the same size
            // as positive ones, while counts and rewards use varints.
            return new MissionOfferView(buffer.readUUID(), buffer.readUUID(), buffer.readUtf(48), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readUtf(256), buffer.readVarInt(), buffer.readUtf(256),
                    buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readDouble());
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUUID(missionUuid);
            buffer.writeUUID(poiUuid);
            buffer.writeUtf(type, 48);
            buffer.writeVarInt(tier);
            buffer.writeVarInt(distance);
            buffer.writeUtf(poiName, 256);
            buffer.writeVarInt(moneyReward);
            buffer.writeUtf(targetDimension, 256);
            buffer.writeInt(targetX);
            buffer.writeInt(targetY);
            buffer.writeInt(targetZ);
            buffer.writeDouble(activationRadius);
        }
    }

    public record ActiveMissionView(UUID missionUuid, String type, int tier, String phase, String poiName,
            int moneyReward, List<String> itemChoices, int baseMoneyReward, int rewardChoiceCount) {
        /**
         * Builds a view with no bonus: the base reward equals moneyReward and one reward choice is
         * allowed.
         */
        public ActiveMissionView(UUID missionUuid, String type, int tier, String phase, String poiName,
                int moneyReward, List<String> itemChoices) {
            this(missionUuid, type, tier, phase, poiName, moneyReward, itemChoices, moneyReward, 1);
        }

        public ActiveMissionView {
            itemChoices = List.copyOf(itemChoices);
            // moneyReward must lie between the base and 125% of it; with base 100, values 100..125
            // pass and 126 fails. Multiplying as long keeps large rewards from overflowing int.
            if (baseMoneyReward < 1 || moneyReward < baseMoneyReward || moneyReward * 100L > baseMoneyReward * 125L
                    || rewardChoiceCount < 1 || rewardChoiceCount > 2)
                throw new IllegalArgumentException("Invalid frozen reward view");
        }

        private static ActiveMissionView read(RegistryFriendlyByteBuf buffer) {
            UUID mission = buffer.readUUID();
            String type = buffer.readUtf(48);
            int tier = buffer.readVarInt();
            String phase = buffer.readUtf(48);
            String poiName = buffer.readUtf(256);
            int money = buffer.readVarInt();
            int size = buffer.readVarInt();
            // Caps the item choice list at 5 before the list is sized; its length is not compared
            // with rewardChoiceCount.
            if (size < 0 || size > 5) throw new IllegalArgumentException("invalid reward choice count");
            List<String> items = new ArrayList<>(size);
            for (int index = 0; index < size; ++index) items.add(buffer.readUtf(256));
            // The base reward and choice count come after the item list, so they reach the
            // constructor's reward check last.
            int base = buffer.readVarInt();
            int choices = buffer.readVarInt();
            return new ActiveMissionView(mission, type, tier, phase, poiName, money, items, base, choices);
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUUID(missionUuid);
            buffer.writeUtf(type, 48);
            buffer.writeVarInt(tier);
            buffer.writeUtf(phase, 48);
            buffer.writeUtf(poiName, 256);
            buffer.writeVarInt(moneyReward);
            buffer.writeVarInt(itemChoices.size());
            itemChoices.forEach(item -> buffer.writeUtf(item, 256));
            buffer.writeVarInt(baseMoneyReward);
            buffer.writeVarInt(rewardChoiceCount);
        }
    }

    /**
     * Describes a trader location target, sent inside route offers and active routes.
     */
    public record TraderMarkerView(String targetKey, String name, String symbol, int tier, String dimension,
            int x, int y, int z) {
        private static TraderMarkerView read(RegistryFriendlyByteBuf buffer) {
            // Read order matches the write order below, including the three fixed-width
            // coordinates.
            return new TraderMarkerView(buffer.readUtf(128), buffer.readUtf(256), buffer.readUtf(48),
                    buffer.readVarInt(), buffer.readUtf(256), buffer.readInt(), buffer.readInt(), buffer.readInt());
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUtf(targetKey, 128);
            buffer.writeUtf(name, 256);
            buffer.writeUtf(symbol, 48);
            buffer.writeVarInt(tier);
            buffer.writeUtf(dimension, 256);
            buffer.writeInt(x); buffer.writeInt(y); buffer.writeInt(z);
        }
    }

    public record RouteOfferView(String claimId, int sourceTier, int unlockedTier, int threshold,
            TraderMarkerView target) {
        /**
         * The target marker is optional here, marked by a presence flag.
         */
        private static RouteOfferView read(RegistryFriendlyByteBuf buffer) {
            String claim = buffer.readUtf(256);
            int source = buffer.readVarInt();
            int unlocked = buffer.readVarInt();
            int threshold = buffer.readVarInt();
            TraderMarkerView target = buffer.readBoolean() ? TraderMarkerView.read(buffer) : null;
            return new RouteOfferView(claim, source, unlocked, threshold, target);
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeUtf(claimId, 256);
            buffer.writeVarInt(sourceTier);
            buffer.writeVarInt(unlockedTier);
            buffer.writeVarInt(threshold);
            buffer.writeBoolean(target != null);
            if (target != null) target.write(buffer);
        }
    }

    /**
     * Unlike RouteOfferView, the target has no presence flag on the wire, so a marker body always
     * follows the two tiers.
     */
    public record ActiveRouteView(int sourceTier, int targetTier, TraderMarkerView target) {
        private static ActiveRouteView read(RegistryFriendlyByteBuf buffer) {
            // Reads the two tiers, then the marker, in the order write emits them.
            return new ActiveRouteView(buffer.readVarInt(), buffer.readVarInt(), TraderMarkerView.read(buffer));
        }

        private void write(RegistryFriendlyByteBuf buffer) {
            buffer.writeVarInt(sourceTier);
            buffer.writeVarInt(targetTier);
            target.write(buffer);
        }
    }
}
