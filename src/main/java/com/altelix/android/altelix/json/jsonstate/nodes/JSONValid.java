/*
 * Wraps one value parsed by json-simple (a JSONObject, JSONArray, string, number, boolean or null)
 * and answers JSONValue queries on it. Scalar getters convert through ArrayUtil's text parsing
 * and, on failure, fall back to zero, false, "" or the caller's default. The array and list
 * getters only produce elements when the value is a JSONArray. Child lookups wrap the found value
 * in a new JSONValid, or return JSONInvalid.INVALID when the lookup cannot succeed.
 */
package com.altelix.android.altelix.json.jsonstate.nodes;

import com.altelix.android.altelix.debug.Debug;
import com.altelix.android.altelix.json.jsonstate.ArrayUtil;
import com.altelix.android.altelix.json.jsonstate.interfaces.JSONValue;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JSONValid implements JSONValue
{
    /**
     * The parsed value is fixed at construction and may be null, since getNode(int) can wrap a
     * JSON null element.
     */
    private final Object jsonObject;

    public JSONValid(final Object objectToParse) {
        jsonObject = objectToParse;
    }

    @Override
    public int getInt() {
        try
        {
            // Works on the value's text: a Long 42 and a String "42" both give 42, but a Double
            // 4.2 or an object fails to parse and yields 0.
            return ArrayUtil.toInt(jsonObject);
        }
        catch(Exception e)
        {
            return 0;
        }
    }

    @Override
    public int getInt(final int default_int) {
        try
        {
            // Uses the same conversion but returns the caller's default instead of 0 when parsing
            // fails.
            return ArrayUtil.toInt(jsonObject);
        }
        catch(Exception e)
        {
            return default_int;
        }
    }

    @Override
    public float getFloat() {
        try
        {
            // Float parsing reads the text, so a Long 3 gives 3.0 and a Double 2.5 gives 2.5;
            // non-numeric text gives 0.
            return ArrayUtil.toFloat(jsonObject);
        }
        catch(Exception e)
        {
            return 0;
        }
    }

    @Override
    public float getFloat(final float default_float) {
        try
        {
            return ArrayUtil.toFloat(jsonObject);
        }
        catch(Exception e)
        {
            return default_float;
        }
    }

    @Override
    public double getDouble() {
        try
        {
            return ArrayUtil.toDouble(jsonObject);
        }
        catch(Exception e)
        {
            return 0;
        }
    }

    @Override
    public double getDouble(final double default_double) {
        try
        {
            return ArrayUtil.toDouble(jsonObject);
        }
        catch(Exception e)
        {
            return default_double;
        }
    }

    @Override
    public boolean getBool() {
        try
        {
            // Only the text "true" in any letter case gives true; a Boolean false, 1 or "yes" all
            // give false.
            return ArrayUtil.toBoolean(jsonObject);
        }
        catch(Exception e)
        {
            return false;
        }
    }

    @Override
    public boolean getBool(final boolean default_bool) {
        try
        {
            return ArrayUtil.toBoolean(jsonObject);
        }
        catch(Exception e)
        {
            return default_bool;
        }
    }

    @Override
    public String getString() {
        try
        {
            // A wrapped null gives the text "null" here, not the empty fallback.
            return ArrayUtil.toString(jsonObject);
        }
        catch(Exception e)
        {
            return "";
        }
    }

    @Override
    public String getString(final String default_string) {
        try
        {
            return ArrayUtil.toString(jsonObject);
        }
        catch(Exception e)
        {
            return default_string;
        }
    }

    @Override
    public int length() {
        // Only arrays have a length; an object with keys still reports 0, as does any scalar.
        if (jsonObject instanceof JSONArray)
        {
            JSONArray array = (JSONArray)jsonObject;
            return array.size();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public int[] getIntArray() {
        if (jsonObject instanceof JSONArray)
        {
            final JSONArray jsonArray = (JSONArray)jsonObject;
            // toArray puts the elements into a new Object[]; one element that fails to parse makes
            // the whole result empty, so ["1", "x"] gives an empty int[].
            return ArrayUtil.toIntArray(jsonArray.toArray());
        }
        else
        {
            return new int[0];
        }
    }

    @Override
    public float[] getFloatArray() {
        if (jsonObject instanceof JSONArray)
        {
            final JSONArray jsonArray = (JSONArray)jsonObject;
            return ArrayUtil.toFloatArray(jsonArray.toArray());
        }
        else
        {
            return new float[0];
        }
    }

    @Override
    public double[] getDoubleArray() {
        if (jsonObject instanceof JSONArray)
        {
            final JSONArray jsonArray = (JSONArray)jsonObject;
            return ArrayUtil.toDoubleArray(jsonArray.toArray());
        }
        else
        {
            return new double[0];
        }
    }

    @Override
    public String[] getStringArray() {
        if (jsonObject instanceof JSONArray)
        {
            final JSONArray jsonArray = (JSONArray)jsonObject;
            return ArrayUtil.toStringArray(jsonArray.toArray());
        }
        else
        {
            return new String[0];
        }
    }

    @Override
    public boolean[] getBoolArray() {
        if (jsonObject instanceof JSONArray)
        {
            final JSONArray jsonArray = (JSONArray)jsonObject;
            return ArrayUtil.toBooleanArray(jsonArray.toArray());
        }
        else
        {
            return new boolean[0];
        }
    }

    @Override
    public List<Integer> getIntList(final List<Integer> objs) {
        // Unlike getIntArray, each element converts on its own: ["1", "x"] appended to a new list
        // gives [1, 0], since a failed element falls back to 0.
        int len = length();
        // Elements are appended to the caller's list without clearing it, so passing [9] with the
        // array [1, 2] returns [9, 1, 2]; the same list object is returned.
        List<Integer> returnInt = objs;

        if (objs == null) {
            returnInt = new ArrayList<>(len);
        }

        if (jsonObject instanceof JSONArray) {
            try {
                for (int i = 0; i < len; i++) {
                    returnInt.add(getNode(i).getInt());
                }
            }
            catch(Exception e) {
                // Element conversion does not throw, so this catches failures of the list itself,
                // such as add on an unmodifiable list; elements added before the failure remain.
                Debug.LogError("JSONValue -> getIntList -> Message - " + e.getMessage());
            }
        }

        return returnInt;
    }

    @Override
    public List<String> getStringList(final List<String> objs) {
        int len = length();
        List<String> returnString = objs;

        if (objs == null) {
            returnString = new ArrayList<>(len);
        }

        if (jsonObject instanceof JSONArray) {

            try {
                for (int i = 0; i < len; i++) {
                    // Strings come from getString, so a nested object element becomes its JSON
                    // text and a JSON null element becomes "null".
                    returnString.add(getNode(i).getString());
                }
            }
            catch(Exception e) {
                Debug.LogError("JSONValue -> getStringList -> Message - " + e.getMessage());
            }
        }

        return returnString;
    }

    @Override
    public List<Boolean> getBoolList(final List<Boolean> objs) {
        int len = length();
        List<Boolean> returnBool = objs;

        if (objs == null) {
            returnBool = new ArrayList<>(len);
        }

        if (jsonObject instanceof JSONArray) {
            try {
                for (int i = 0; i < len; i++) {
                    // Booleans come from the same text test, so an element 1 is added as false.
                    returnBool.add(getNode(i).getBool());
                }
            }
            catch(Exception e) {
                Debug.LogError("JSONValue -> getBoolList -> Message - " + e.getMessage());
            }
        }

        return returnBool;
    }

    @Override
    public List<Float> getFloatList(final List<Float> objs) {
        int len = length();
        List<Float> returnFloat = objs;

        if (objs == null) {
            returnFloat = new ArrayList<>(len);
        }

        if (jsonObject instanceof JSONArray) {
            try {
                for (int i = 0; i < len; i++) {
                    returnFloat.add(getNode(i).getFloat());
                }
            }
            catch(Exception e) {
                Debug.LogError("JSONValue -> getFloatList -> Message - " + e.getMessage());
            }
        }

        return returnFloat;
    }

    @Override
    public List<Double> getDoubleList(final List<Double> objs) {
        int len = length();
        List<Double> returnDouble = objs;

        if (objs == null) {
            returnDouble = new ArrayList<>(len);
        }

        if (jsonObject instanceof JSONArray) {
            try {
                for (int i = 0; i < len; i++) {
                    returnDouble.add(getNode(i).getDouble());
                }
            }
            catch(Exception e) {
                Debug.LogError("JSONValue -> getDoubleList -> Message - " + e.getMessage());
            }
        }

        return returnDouble;
    }

    @Override
    public JSONValue getNode(final String key) {
        if (jsonObject instanceof JSONObject)
        {
            JSONObject object = (JSONObject)jsonObject;
            // json-simple's JSONObject is a HashMap, so get returns null both for an absent key
            // and for a key mapped to JSON null.
            Object value = object.get(key);
            if (value == null)
            {
                // Both cases map to INVALID, so callers cannot tell a missing key from an explicit
                // null.
                return JSONInvalid.INVALID;
            }
            else
            {
                // Each call creates a new wrapper around the same underlying value reference.
                return new JSONValid(value);
            }
        }
        else
        {
            return JSONInvalid.INVALID;
        }
    }

    @Override
    public JSONValue getNode(final int index) {
        if (jsonObject instanceof JSONArray)
        {
            try {
                JSONArray array = (JSONArray)jsonObject;
                // JSONArray is an ArrayList, so an index below 0 or at or past size() throws
                // IndexOutOfBoundsException, which returns INVALID below; a JSON null element is
                // wrapped as a JSONValid rather than INVALID.
                return new JSONValid(array.get(index));
            }
            catch(Exception e) {
                return JSONInvalid.INVALID;
            }
        }
        else
        {
            return JSONInvalid.INVALID;
        }
    }

    @Override
    public boolean isNull() {
        // Returns false even when the wrapped value is null; JSONInvalid is what reports true.
        return false;
    }

    @Override
    public String toString() {
        // Strings come back unquoted, while objects and arrays come back as JSON text, and a JSON
        // null as "null".
        return String.valueOf(jsonObject);
    }
}
