package com.altelix.android.http;

import java.util.Map;

/**
 * Request types that collect extra key-value parameters and can drop their state once they are
 * done.
 */
public interface HttpBaseMethod {
    /**
     * Clear all the properties to prepare this
     * method for garbage collects
     */
    void recycle();

    /**
     * Adds a custom key and value pair to the HTTP request
     * @param key Name of the Parameter
     * @param value Parameter Value
     */
    void addParam(String key, String value);

    /**
     * Adds a set of custom key and value pairs to the HTTP request.
     * Any matching keys will be overwritten
     * @param params Map of Strings (Key Value) Pairs
     */
    void addParam(Map<String, String> params);
}
