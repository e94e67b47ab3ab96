/*
 * Keeps one frozen stock period per player and trader pair: its settlement, its epoch, at most one
 * skill-rank snapshot used as the paid basis, and six generated tiers of offers. select returns
 * the stored period when the epoch matches. Otherwise it generates a new period from the
 * contract-sense rank and stores it, checking between steps that the context and the stored period
 * have not changed. The preparing map marks a generation in progress for each key, so a nested
 * select for the same key fails. entries exports the periods in sorted order for saving, and the
 * constructor restores them.
 */
package de.quavero.settlements.runtime.economy;

import de.morau.dtccore.api.skill.CharacterSkillRanks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;
import java.util.function.Supplier;

/** Frozen stock periods keyed by player and trader. */
final class TraderStockPeriods {

    /**
     * The committed periods; a key is replaced only by a successful select.
     */
    private final Map<Key, Period> periods = new HashMap<>();
    /**
     * Generations in progress, one Attempt per key, used to detect re-entrant select calls.
     */
    private final Map<Key, Attempt> preparing = new HashMap<>();

    TraderStockPeriods(List<Entry> saved) {
        for (Entry entry : List.copyOf(saved)) {
            // A saved list with the same key twice is rejected instead of letting the second entry
            // overwrite the first.
            if (periods.putIfAbsent(entry.key(), entry.period()) != null) {
                throw new IllegalArgumentException("Duplicate stock period owner");
            }
        }
    }

    Period select(Key key, UUID settlement, long epoch, BooleanSupplier current,
            Supplier<Optional<CharacterSkillRanks.Snapshot>> paid, IntFunction<List<Tier>> generate) {
        if (epoch < 0) {
            throw new IllegalArgumentException("Negative stock epoch");
        }
        Attempt active = preparing.get(key);
        // A select for the same key from inside paid or generate marks the outer attempt invalid,
        // so both calls fail.
        if (active != null) {
            active.invalid = true;
            throw new IllegalStateException("Nested stock period");
        }
        Period previous = periods.get(key);
        // A stored period is bound to its settlement; a different settlement throws instead of
        // regenerating.
        if (previous != null && !previous.settlementUuid().equals(settlement)) {
            throw new IllegalStateException("Trader settlement changed");
        }
        if (previous != null && epoch < previous.epoch()) {
            /* An older epoch is not rejected; a new period is generated for it. */
        }
        if (previous != null && epoch == previous.epoch()) {
            // For the same epoch the stored period is returned unchanged, but only while the
            // context is current.
            if (!current.getAsBoolean()) {
                throw new IllegalStateException("Stock context changed");
            }
            return previous;
        }

        Attempt attempt = new Attempt();
        preparing.put(key, attempt);
        try {
            requireCurrent(key, previous, current, attempt);
            // A key's first period uses no paid basis, so its rank is 0; later periods ask paid
            // for a snapshot.
            Optional<CharacterSkillRanks.Snapshot> basis =
                    previous == null ? Optional.empty() : paid.get();
            requireCurrent(key, previous, current, attempt);
            int rank = basis.map(value -> value
                    .rank(CharacterSkillRanks.Role.CONTRACT_SENSE)).orElse(0);
            // basis.stream().toList() holds zero or one snapshot, which matches Period's check.
            Period next = new Period(settlement, epoch, basis.stream().toList(), generate.apply(rank));
            // The final check confirms that no nested call replaced this key's period before next
            // is stored.
            requireCurrent(key, previous, current, attempt);
            periods.put(key, next);
            return next;
        } finally {
            // The two-argument remove clears only this attempt's marker.
            preparing.remove(key, attempt);
        }
    }

    private void requireCurrent(Key key, Period previous, BooleanSupplier current,
            Attempt attempt) {
        // The flag and the map are checked again after current() because current() may run code
        // that changes either one.
        if (attempt.invalid || periods.get(key) != previous || !current.getAsBoolean()
                || attempt.invalid || periods.get(key) != previous) {
            throw new IllegalStateException("Stock period admission changed");
        }
    }

    Period current(Key key) {
        return periods.get(key);
    }

    List<Entry> entries() {
        ArrayList<Entry> result = new ArrayList<>();
        periods.forEach((key, value) -> result.add(new Entry(key, value)));
        // Sorting by player UUID and then trader UUID gives an order that does not depend on
        // HashMap iteration.
        result.sort(Comparator.comparing((Entry entry) -> entry.key().playerUuid())
                .thenComparing(entry -> entry.key().traderUuid()));
        return List.copyOf(result);
    }

    record Key(UUID playerUuid, UUID traderUuid) {
        Key {
            Objects.requireNonNull(playerUuid);
            Objects.requireNonNull(traderUuid);
        }
    }

    record Entry(Key key, Period period) {
        Entry {
            Objects.requireNonNull(key);
            Objects.requireNonNull(period);
        }
    }

    /**
     * Validates and copies its lists: a non-negative epoch, at most one basis snapshot, and
     * exactly six tiers numbered 1 to 6 in order.
     */
    record Period(UUID settlementUuid, long epoch,
            List<CharacterSkillRanks.Snapshot> paidBasis, List<Tier> tiers) {
        Period {
            Objects.requireNonNull(settlementUuid);
            if (epoch < 0) {
                throw new IllegalArgumentException("Negative stock epoch");
            }
            paidBasis = List.copyOf(paidBasis);
            if (paidBasis.size() > 1) {
                throw new IllegalArgumentException("Ambiguous stock rank basis");
            }
            tiers = List.copyOf(tiers);
            if (tiers.size() != 6) {
                throw new IllegalArgumentException("Six stock tiers required");
            }
            for (int i = 0; i < 6; i++) {
                if (tiers.get(i).tier() != i + 1) {
                    throw new IllegalArgumentException("Stock tier order");
                }
            }
        }

        List<TraderStockService.StockOffer> offers(int sourceTier) {
            if (sourceTier < 1 || sourceTier > 6) {
                throw new IllegalArgumentException("Stock tier range");
            }
            // Tier n is stored at index n - 1.
            return tiers.get(sourceTier - 1).offers();
        }
    }

    /**
     * A tier holds up to 512 offers. Each must be non-null, with a unique item id of at most 256
     * characters in namespace:path form, a category, a minimum tier between 1 and this tier, and a
     * positive quantity and price.
     */
    record Tier(int tier, List<TraderStockService.StockOffer> offers) {
        Tier {
            if (tier < 1 || tier > 6) {
                throw new IllegalArgumentException("Stock tier range");
            }
            offers = List.copyOf(offers);
            if (offers.size() > 512) {
                throw new IllegalArgumentException("Stock exceeds catalog budget");
            }
            HashSet<String> seen = new HashSet<>();
            for (TraderStockService.StockOffer offer : offers) {
                if (offer == null || offer.item() == null || offer.item().length() > 256
                        || !offer.item().matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
                        || !seen.add(offer.item()) || offer.category() == null
                        || offer.minimumTier() < 1 || offer.minimumTier() > tier
                        || offer.quantity() < 1 || offer.unitBuyPrice() < 1) {
                    throw new IllegalArgumentException("Invalid frozen stock offer");
                }
            }
        }
    }

    /**
     * Mutable flag shared between select and requireCurrent for one generation attempt.
     */
    private static final class Attempt {
        boolean invalid;
    }
}
