/*
 * Null object standing in for a missing or unusable JSON node: every getter returns a fixed empty
 * value or the caller's default, and child lookups return this same instance. Lookups can
 * therefore be chained without null checks; for example, getNode("a").getNode(0).getInt(5) gives 5
 * when "a" is absent.
 */
package com.altelix.android.altelix.json.jsonstate.nodes;

import com.altelix.android.altelix.json.jsonstate.interfaces.JSONValue;

import java.util.ArrayList;
import java.util.List;

public class JSONInvalid implements JSONValue
{
    /**
     * Shared instance returned by JSONValid lookups; it holds no state, so one copy serves every
     * caller.
     */
    public static final JSONValue INVALID = new JSONInvalid();

    @Override
    public int getInt() {
        return 0;
    }

    @Override
    public int getInt(final int default_int) {
        return default_int;
    }

    @Override
    public float getFloat() {
        return 0;
    }

    @Override
    public float getFloat(final float default_float) {
        return default_float;
    }

    @Override
    public double getDouble() {
        return 0;
    }

    @Override
    public double getDouble(final double default_double) {
        return default_double;
    }

    @Override
    public boolean getBool() {
        return false;
    }

    @Override
    public boolean getBool(final boolean default_bool) {
        return default_bool;
    }

    @Override
    public String getString() {
        return "";
    }

    @Override
    public String getString(final String default_string) {
        return default_string;
    }

    @Override
    public int[] getIntArray() {
        return new int[0];
    }

    @Override
    public float[] getFloatArray() {
        return new float[0];
    }

    @Override
    public double[] getDoubleArray() {
        return new double[0];
    }

    @Override
    public String[] getStringArray() {
        return new String[0];
    }

    @Override
    public boolean[] getBoolArray() {
        return new boolean[0];
    }

    @Override
    public List<Integer> getIntList(final List<Integer> objs) {
        // The caller's list comes back untouched, so getIntList(existing) returns existing with
        // nothing added, and null yields a new empty list.
        return objs == null ? new ArrayList<Integer>(0) : objs;
    }

    @Override
    public List<String> getStringList(final List<String> objs) {
        return objs == null ? new ArrayList<String>(0) : objs;
    }

    @Override
    public List<Boolean> getBoolList(final List<Boolean> objs) {
        return objs == null ? new ArrayList<Boolean>(0) : objs;
    }

    @Override
    public List<Float> getFloatList(final List<Float> objs) {
        return objs == null ? new ArrayList<Float>(0) : objs;
    }

    @Override
    public List<Double> getDoubleList(final List<Double> objs) {
        return objs == null ? new ArrayList<Double>(0) : objs;
    }

    @Override
    public JSONValue getNode(final String key) {
        // Returning this keeps any chain of further lookups on the invalid node.
        return this;
    }

    @Override
    public JSONValue getNode(final int index) {
        return this;
    }

    @Override
    public int length() {
        return 0;
    }

    @Override
    public boolean isNull() {
        // JSONValid returns false even when it wraps a null, so true here is how a failed lookup
        // shows.
        return true;
    }

    @Override
    public String toString() {
        // Returns uppercase "NULL", unlike the lowercase "null" that JSONValid prints for a
        // wrapped JSON null.
        return "NULL";
    }
}
