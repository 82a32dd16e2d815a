/*
 * Collects strings into a json-simple array and renders it as JSON text or as Base64 of that text.
 */
package com.altelix.android.altelix.json.jsonstate.writer;

import com.altelix.android.altelix.json.AltelixBase64;

import java.util.Collection;

import org.json.simple.JSONArray;

public final class JSONArrayWriter {
    private final JSONArray json;

    public JSONArrayWriter() {
        json = new JSONArray();
    }

    /**
     * Appends in the collection's iteration order and returns whether the array changed, so an
     * empty collection gives false.
     */
    public boolean put(Collection<String> data) {
        return json.addAll(data);
    }

    public String getJsonString() {
        return json.toString();
    }

    public String getJsonStringBase64() {
        return AltelixBase64.encode(json.toString());
    }

    public void clear() {
        json.clear();
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
