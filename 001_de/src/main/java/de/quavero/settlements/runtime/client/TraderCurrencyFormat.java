/*
 * Wraps an integer in one of two translation keys, so the wording and number placement come from
 * language files; text resolves the amount form to a plain string.
 */
package de.quavero.settlements.runtime.client;

import net.minecraft.network.chat.Component;

/** Formats currency values as translatable text. */
final class TraderCurrencyFormat {
    private TraderCurrencyFormat() {
    }

    static Component amount(int value) {
        return Component.translatable("gui.b7_settlements.currency.amount", value);
    }

    static Component value(int value) {
        return Component.translatable("gui.b7_settlements.currency.value", value);
    }

    static String text(int value) {
        return amount(value).getString();
    }
}
