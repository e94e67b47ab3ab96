/*
 * Integer price formulas for trader buying and selling, where discounts, bonuses and sell
 * multipliers are expressed in basis points out of 10,000. Products are built with BigInteger, and
 * every price passes through money, which rejects values that are negative or above
 * Integer.MAX_VALUE. Terms holds one offer's validated buy price, legacy sell basis points and
 * sale package, and terms() builds it from a decimal multiplier and optional package fields. buy
 * rounds up and sell rounds down, and vendingUnitPrice combines both so the vending price per item
 * stays above what one item sells for.
 */
package de.quavero.settlements.runtime.economy;

import java.math.BigDecimal;
import java.math.BigInteger;

/** Pure trade price formulas. */
public final class TraderQuoteRules {

    /**
     * 10,000 basis points is 100 percent; buy subtracts a discount from this base and sell adds a
     * bonus to it.
     */
    public static final int BASIS_POINTS = 10_000;
    public static final int MAX_BUY_DISCOUNT_BPS = 2_500;
    public static final int MAX_SELL_BONUS_BPS = 2_500;
    public static final int CURRENT_BUY_DISCOUNT_BPS = 0;
    public static final int CURRENT_SELL_BONUS_BPS = 0;
    public static final int MAX_PHYSICAL_QUANTITY = 64;
    /**
     * Sentinel package price meaning "sell per unit with the legacy multiplier"; Terms allows it
     * only with a package size of 1.
     */
    public static final int LEGACY_PACKAGE_PRICE = -1;
    private static final BigInteger BP = BigInteger.valueOf(BASIS_POINTS);
    private static final BigInteger MAX_MONEY = BigInteger.valueOf(Integer.MAX_VALUE);

    private TraderQuoteRules() {}

    /** Largest whole-package quantity within both the stock and the physical limit. */
    public static int completeQuantity(int stock, int salePackageSize, int maxPhysicalCount) {
        if (stock < 0 || salePackageSize < 1 || salePackageSize > MAX_PHYSICAL_QUANTITY
                || maxPhysicalCount < 0 || maxPhysicalCount > MAX_PHYSICAL_QUANTITY) {
            throw new IllegalArgumentException("invalid package quantity");
        }
        // Example: stock 50, physical limit 64, package 16 gives physical 50, 50 % 16 = 2, result
        // 48; stock 10 with package 16 gives 0.
        int physical = Math.min(stock, maxPhysicalCount);
        return physical - physical % salePackageSize;
    }

    public static int vendingUnitPrice(Terms terms) {
        // With quantity 1 and no discount, buy returns ceil(unitPrice * 10000 / 10000), which is
        // the unit price itself.
        int source = buy(terms.buyUnitPrice(), 1, CURRENT_BUY_DISCOUNT_BPS);
        // A full package in perfect condition (durability 0 means no durability) at the highest
        // allowed sell bonus.
        int packageSale = sell(
                terms, terms.salePackageSize(), 0, 0, MAX_SELL_BONUS_BPS);
        // Keep the vending price above the per-item value of a package sold at the maximum bonus.
        long sellerTotal = packageSale;
        // Ceiling division: a package of 16 selling for 125 gives (125 + 15) / 16 = 8, so the
        // result is at least 9.
        long perItemSellFloor = (sellerTotal + terms.salePackageSize() - 1)
                / terms.salePackageSize();
        return money(BigInteger.valueOf(Math.max(source, perItemSellFloor + 1)));
    }

    /** Buy price, legacy sell multiplier and sale package of one trader offer. */
    public record Terms(int buyUnitPrice, int legacySellBasisPoints,
            int salePackageSize, int salePackagePrice) {
        public Terms {
            // 2000 basis points is the 0.20 upper bound that sellBasisPoints enforces.
            if (buyUnitPrice <= 0 || legacySellBasisPoints < 0
                    || legacySellBasisPoints > 2000
                    || salePackageSize < 1 || salePackageSize > MAX_PHYSICAL_QUANTITY
                    || salePackagePrice < LEGACY_PACKAGE_PRICE
                    || salePackagePrice == LEGACY_PACKAGE_PRICE && salePackageSize != 1) {
                throw new IllegalArgumentException("invalid trader quote terms");
            }
            /* An explicit package price may be at most a fifth of the package's buy price. */
            if (salePackagePrice >= 0 && ((long) salePackagePrice) * 5L
                    > (long) buyUnitPrice * salePackageSize) {
                throw new IllegalArgumentException("sale package exceeds base sell ceiling");
            }
        }

        /**
         * A legacy offer sells only with a nonzero multiplier; an explicit package price of 0
         * disables selling.
         */
        public boolean saleEnabled() {
            return salePackagePrice == LEGACY_PACKAGE_PRICE
                    ? legacySellBasisPoints > 0 : salePackagePrice > 0;
        }
    }

    public static Terms terms(int buyUnitPrice, double sellMultiplier,
            Integer packageSize, Integer packagePrice) {
        // The two sale package arguments must both be null or both be present.
        if (packageSize == null != (packagePrice == null)) {
            throw new IllegalArgumentException("both sale package fields are required together");
        }
        // A negative value is refused so callers cannot pass the -1 legacy sentinel as an explicit
        // price.
        if (packagePrice != null && packagePrice < 0) {
            throw new IllegalArgumentException("explicit package price must not be negative");
        }
        return new Terms(buyUnitPrice, sellBasisPoints(sellMultiplier),
                packageSize == null ? 1 : packageSize,
                packagePrice == null ? LEGACY_PACKAGE_PRICE : packagePrice);
    }

    /**
     * Example: 0.125 becomes 1250; 0.12345 becomes 1234.5, so intValueExact throws and the
     * multiplier is rejected.
     */
    public static int sellBasisPoints(double multiplier) {
        /* Multipliers carry at most four decimal places; the exact decimal conversion rejects more. */
        if (!Double.isFinite(multiplier) || multiplier < 0d || multiplier > 0.2) {
            throw new IllegalArgumentException("sell multiplier must be finite and in [0, 0.20]");
        }
        try {
            return BigDecimal.valueOf(multiplier).movePointRight(4).intValueExact();
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException(
                    "sell multiplier requires at most four decimal places", exception);
        }
    }

    /**
     * Result is ceil(unitPrice * quantity * (10000 - discount) / 10000). Example: price 7,
     * quantity 3, discount 2500 gives 157,500, then (157,500 + 9,999) / 10,000 = 16, so 15.75
     * rounds up.
     */
    public static int buy(int unitPrice, int quantity, int discountBasisPoints) {
        quantity(quantity);
        modifier(discountBasisPoints, MAX_BUY_DISCOUNT_BPS);
        if (unitPrice <= 0) {
            throw new IllegalArgumentException("invalid unit price");
        }
        BigInteger numerator = BigInteger.valueOf(unitPrice)
                .multiply(BigInteger.valueOf(quantity))
                .multiply(BigInteger.valueOf(BASIS_POINTS - discountBasisPoints));
        return money(numerator.add(BP.subtract(BigInteger.ONE)).divide(BP));
    }

    /**
     * Sell price for a whole number of packages, scaled by item condition and by (10000 + bonus) /
     * 10000, rounded down.
     */
    public static int sell(Terms terms, int physicalQuantity,
            int maximumDurability, int damage, int skillBonusBasisPoints) {
        quantity(physicalQuantity);
        modifier(skillBonusBasisPoints, MAX_SELL_BONUS_BPS);
        if (physicalQuantity % terms.salePackageSize() != 0) {
            throw new IllegalArgumentException("incomplete sale package");
        }
        // Durability 0 means the item has no durability, so it must also have no damage.
        if (maximumDurability < 0 || damage < 0 || maximumDurability == 0 && damage != 0
                || maximumDurability > 0 && damage > maximumDurability) {
            throw new IllegalArgumentException("invalid item condition");
        }
        if (!terms.saleEnabled()) {
            return 0;
        }
        long numerator = 1;
        long denominator = 1;
        // Condition factor is remaining / maximum, replaced by a flat 1/10 when less than a tenth
        // remains. Example: maximum 100 and damage 50 gives 50/100; damage 95 gives remaining 5,
        // and 50 < 100, so the factor is 1/10.
        if (maximumDurability > 0) {
            long remaining = (long) maximumDurability - damage;
            if (remaining * 10 < maximumDurability) {
                denominator = 10;
            } else {
                numerator = remaining;
                denominator = maximumDurability;
            }
        }
        BigInteger base;
        BigInteger divisor;
        if (terms.salePackagePrice() == LEGACY_PACKAGE_PRICE) {
            // Legacy unit sale is floor(buy * bps * condition / 10000), at least 1. Example: buy
            // 100, 1000 bps, full condition gives 10; 4 units give 40; a 2500 bonus gives 40 *
            // 12500 / 10000 = 50.
            BigInteger unitSale = BigInteger.valueOf(terms.buyUnitPrice())
                    .multiply(BigInteger.valueOf(terms.legacySellBasisPoints()))
                    .multiply(BigInteger.valueOf(numerator))
                    .divide(BP.multiply(BigInteger.valueOf(denominator)))
                    .max(BigInteger.ONE);
            base = unitSale.multiply(BigInteger.valueOf(physicalQuantity));
            divisor = BP;
        } else {
            // The package price is scaled by package count and condition numerator, and the
            // condition denominator moves into the divisor, so rounding happens only once.
            // Example: price 20, 2 packages, condition 50/100 with no bonus gives 2000 * 10000 /
            // 1,000,000 = 20.
            base = BigInteger.valueOf(terms.salePackagePrice())
                    .multiply(BigInteger.valueOf(physicalQuantity / terms.salePackageSize()))
                    .multiply(BigInteger.valueOf(numerator));
            divisor = BP.multiply(BigInteger.valueOf(denominator));
        }
        BigInteger total = base.multiply(BigInteger.valueOf(BASIS_POINTS + skillBonusBasisPoints))
                .divide(divisor);
        return money(total);
    }

    private static void quantity(int quantity) {
        if (quantity < 1 || quantity > MAX_PHYSICAL_QUANTITY) {
            throw new IllegalArgumentException("physical quantity must be 1..64");
        }
    }

    private static void modifier(int value, int maximum) {
        if (value < 0 || value > maximum) {
            throw new IllegalArgumentException("modifier outside fixed envelope");
        }
    }

    /**
     * After the range check, intValueExact can no longer fail.
     */
    private static int money(BigInteger value) {
        if (value.signum() < 0 || value.compareTo(MAX_MONEY) > 0) {
            throw new IllegalArgumentException("price overflow");
        }
        return value.intValueExact();
    }
}
