/*
 * Town-type switch, evaluated once when the class loads; only "false" in any case turns it off,
 * and a missing property keeps it on.
 */
package de.calsator.stadtbild.plan;

/** Stadttypen (Dorf, Kleinstadt, Stadt) nach Größe der Siedlung. */
public final class StadtTyp
{

    /** {@code -Db7.stadtbild.stadttyp=false} schaltet das Stück ab. */
    private static final boolean AN =
            !"false".equalsIgnoreCase(System.getProperty("b7.stadtbild.stadttyp"));

    private StadtTyp()
    {
    }

    public static boolean an()
    {
        return AN;
    }
}
