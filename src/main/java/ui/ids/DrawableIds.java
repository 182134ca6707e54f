/*
 * Holds three fixed int constants named as drawable identifiers.
 */
package ui.ids;

public final class DrawableIds
{
    public static final int idFirst = 2131230842;
    public static final int idSecond = 2131230916;
    public static final int idThird = 2131230959;
}
