/*
 * Holds constant int arrays of attribute identifiers, together with type indexes and three mode
 * values.
 */
package ui.ids;

public final class StyleableAttrs
{
    /**
     * Only the array references are final; callers can still overwrite elements, and every other
     * reader would then see the change.
     */
    public static final int[] attrsPrimary = new int[]{
            16843173,
            16843551,
            2130903081,
    };
    public static final int[] attrsSecondary = new int[]{
            2130903197,
            2130903198,
            2130903199,
            2130903200,
            2130903201,
            2130903202,
            2130903203,
    };
    public static final int[] attrsTertiary = new int[]{
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130903195,
            2130903204,
            2130903205,
            2130903206,
            2130903349,
    };
    public static final int[] attrsQuaternary = new int[]{
            16842755,
            16842960,
            16842961,
    };
    public static final int[] attrsShort = new int[]{
            16842755,
            16842961,
    };
    public static final int[] attrsLong = new int[]{
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051,
    };
    public static final int[] attrsPair = new int[]{
            16843173,
            16844052,
    };
    public final static int typeFirst;
    public final static int typeSecond;
    /**
     * The mode values 0, 1 and 2 equal the type indexes numerically, so the two sets cannot be
     * told apart by value.
     */
    public static final int modeOff = 0;
    public static final int modeOn = 1;
    public static final int modeAuto = 2;

    /**
     * The counter assigns types in declaration order, so typeFirst is 0 and typeSecond is 1; a
     * type added after them would get 2.
     */
    static
    {
        int index = 0;

        typeFirst = index++;
        typeSecond = index++;
    }

}
