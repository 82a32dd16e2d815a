/*
 * Converts loosely typed values, such as JSON elements, to Java scalars by parsing their
 * String.valueOf text, and converts whole Object arrays element by element. A null array gives an
 * empty array. Any element that fails to convert makes the whole result empty rather than partly
 * filled.
 */
package com.altelix.android.altelix.json.jsonstate;

public final class ArrayUtil
{
    public static Integer toInt(Object object) throws NumberFormatException
    {
        // Parsing goes through text, so a String "7" gives 7, but a Double 3.0 prints as "3.0" and
        // throws NumberFormatException; null becomes "null" and throws too.
        return Integer.parseInt(String.valueOf(object));
    }

    public static Float toFloat(Object object) throws NumberFormatException
    {
        return Float.parseFloat(String.valueOf(object));
    }

    public static Double toDouble(Object object) throws NumberFormatException
    {
        return Double.parseDouble(String.valueOf(object));
    }

    public static Boolean toBoolean(Object object)
    {
        // Never throws: it yields true only for "true" in any letter case, so "yes", 1 or null all
        // give false.
        return Boolean.parseBoolean(String.valueOf(object));
    }

    public static String toString(Object object)
    {
        // A null object becomes the four-letter text "null", not a null reference.
        return String.valueOf(object);
    }

    public static int[] toIntArray(final Object[] objects) {
        if (objects == null)
            return new int[0];

        final int[] intArray = new int[objects.length];

        try
        {
            for (int i=0;i<objects.length;i++)
                intArray[i] = toInt(objects[i]);
        }
        catch(Exception e)
        {
            // All or nothing: for {"1", "x"} the second parse throws and the caller gets an empty
            // array, not {1, 0}.
            return new int[0];
        }

        return intArray;
    }

    public static float[] toFloatArray(final Object[] objects) {
        if (objects == null)
            return new float[0];

        final float[] floatArray = new float[objects.length];

        try
        {
            for (int i=0;i<objects.length;i++)
                floatArray[i] = toFloat(objects[i]);
        }
        catch(Exception e)
        {
            // The same rule applies to floats: one unparsable element discards every element
            // already converted.
            return new float[0];
        }

        return floatArray;
    }

    public static double[] toDoubleArray(final Object[] objects) {
        if (objects == null)
            return new double[0];

        final double[] doubleArray = new double[objects.length];

        try
        {
            for (int i=0;i<objects.length;i++)
                doubleArray[i] = toDouble(objects[i]);
        }
        catch(Exception e)
        {
            return new double[0];
        }

        return doubleArray;
    }

    public static boolean[] toBooleanArray(final Object[] objects) {
        if (objects == null)
            return new boolean[0];

        final boolean[] booleanArray = new boolean[objects.length];

        try
        {
            for (int i=0;i<objects.length;i++)
                booleanArray[i] = toBoolean(objects[i]);
        }
        catch(Exception e)
        {
            return new boolean[0];
        }

        return booleanArray;
    }

    public static String[] toStringArray(final Object[] objects) {
        if (objects == null)
            return new String[0];

        final String[] stringArray = new String[objects.length];

        try
        {
            for (int i=0;i<objects.length;i++)
                stringArray[i] = toString(objects[i]);
        }
        catch(Exception e)
        {
            return new String[0];
        }

        return stringArray;
    }
}
