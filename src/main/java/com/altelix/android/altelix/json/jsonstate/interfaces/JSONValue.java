/*
 * Read-only view of one JSON node. It offers scalar getters in two forms, one with a fixed
 * fallback and one taking the caller's default, typed array and list extraction, child lookup by
 * key or index, a length and a null check. List getters take a list to fill, or null to get a new
 * one.
 */
package com.altelix.android.altelix.json.jsonstate.interfaces;

import java.util.List;

public interface JSONValue
{
    int getInt();
    int getInt(final int default_int);

    float getFloat();
    float getFloat(final float default_float);

    double getDouble();
    double getDouble(final double default_double);

    String getString();
    String getString(final String default_string);

    boolean getBool();
    boolean getBool(boolean default_bool);

    int[] getIntArray();
    float[] getFloatArray();
    double[] getDoubleArray();
    String[] getStringArray();
    boolean[] getBoolArray();

    List<Integer> getIntList(List<Integer> objs);
    List<String> getStringList(final List<String> objs);
    List<Boolean> getBoolList(final List<Boolean> objs);
    List<Float> getFloatList(final List<Float> objs);
    List<Double> getDoubleList(final List<Double> objs);

    JSONValue getNode(final String key);
    JSONValue getNode(final int index);
    int length();

    boolean isNull();

    @Override
    String toString();
}
