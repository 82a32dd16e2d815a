/*
 * Builds one json-simple JSONObject from name/value pairs and renders it as JSON text or as Base64
 * of that text.
 */
package com.altelix.android.altelix.json.jsonstate.writer;

import com.altelix.android.altelix.json.AltelixBase64;

import org.json.simple.JSONObject;

public final class JSONWriter {
    private final JSONObject json;

    public JSONWriter() {
        json = new JSONObject();
    }

    /**
     * A repeated name replaces the earlier value stored for that name.
     */
    public void put(String name, Object data) {
        json.put(name, data);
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
