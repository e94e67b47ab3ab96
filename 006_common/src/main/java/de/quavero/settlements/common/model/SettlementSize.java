/*
 * Code comparing sizes depends on the declaration order, so keep it when adding constants.
 */
package de.quavero.settlements.common.model;

/** Settlement sizes, declared from smallest to largest (range checks use this order). */
public enum SettlementSize {
    OUTPOST,
    TOWN,
    CITY
}
