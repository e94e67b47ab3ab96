/*
 * Plain enum of building categories; the constants carry no fields or behaviour of their own.
 */
package de.quavero.settlements.common.model;

/** Building categories; BuildingCatalogPolicy maps each one to a placement band. */
public enum BuildingCategory {
    TRADER,
    RESIDENTIAL_SMALL,
    RESIDENTIAL_LARGE,
    COMMERCIAL,
    MEDICAL,
    INDUSTRIAL,
    MILITARY,
    WAREHOUSE,
    FARM,
    LANDMARK
}
