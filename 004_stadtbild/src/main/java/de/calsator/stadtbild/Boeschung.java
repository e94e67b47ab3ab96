/*
 * Reads its switch once at class load; an() reports it, and it stays on unless the property is
 * "false" in any letter case.
 */
package de.calsator.stadtbild;

/** Böschungen zwischen Stadtfläche und Gelände. */
public final class Boeschung
{

    /** {@code -Db7.stadtbild.boeschung=false} schaltet das Stück ab. */
    private static final boolean AN =
            !"false".equalsIgnoreCase(System.getProperty("b7.stadtbild.boeschung"));

    private Boeschung()
    {
    }

    public static boolean an()
    {
        return AN;
    }
}
