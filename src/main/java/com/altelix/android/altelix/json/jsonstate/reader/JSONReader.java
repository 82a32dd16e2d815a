/*
 * Parses JSON text, plain or Base64-encoded, into a JSONValue tree and remembers the outcome so
 * getJSON can return it later; any parse exception yields the shared JSONInvalid.INVALID node
 * instead of propagating.
 */
package com.altelix.android.altelix.json.jsonstate.reader;

import com.altelix.android.altelix.json.AltelixBase64;
import com.altelix.android.altelix.json.jsonstate.interfaces.JSONValue;
import com.altelix.android.altelix.json.jsonstate.nodes.JSONInvalid;
import com.altelix.android.altelix.json.jsonstate.nodes.JSONValid;

import org.json.simple.parser.JSONParser;

public class JSONReader {
    /**
     * Holds INVALID until a parse succeeds, so getJSON before any parse never returns null.
     */
    private JSONValue parent = JSONInvalid.INVALID;

    public JSONValue parse(final String string) {
        JSONParser parser = new JSONParser();

        try {
            parent = new JSONValid(parser.parse(string));

            return parent;
        } catch (Exception e) {
            parent = JSONInvalid.INVALID;
            // fail safe
            return parent;
        }
    }

    /**
     * parses a Base64 Encoded String
     * @param string
     * @return
     */
    public JSONValue parse64(final String string) {
        return parse(AltelixBase64.decode(string));
    }

    public JSONValue getJSON() {
        return parent;
    }
}
