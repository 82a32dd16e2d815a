/*
 * Factory for fresh JSON readers and writers, plus a URL download helper that forwards the
 * WebService result to a JsonDownload callback. Each getNew call returns a new instance, so
 * nothing is shared between callers.
 */
package com.altelix.android.altelix.json.jsonstate;

import com.altelix.android.altelix.debug.Debug;
import com.altelix.android.altelix.json.jsonstate.interfaces.JSONValue;
import com.altelix.android.altelix.json.jsonstate.reader.JSONReader;
import com.altelix.android.altelix.json.jsonstate.writer.JSONArrayWriter;
import com.altelix.android.altelix.json.jsonstate.writer.JSONWriter;
import com.altelix.android.altelix.webview.web.WebService;

public class JSON
{
    public static JSONReader getNewReader()
    {
        return new JSONReader();
    }

    public static JSONWriter getNewWriter()
    {
        return new JSONWriter();
    }

    public static JSONArrayWriter getNewArrayWriter()
    {
        return new JSONArrayWriter();
    }

    public static void getFromURL(final String url, final JsonDownload download)
    {
        // execute the WebService command
        WebService.execute(url, new WebService.WebServiceListener() {
            @Override
            public void onComplete(JSONValue node) {
                Debug.Log("JSON WebService - getFromURL() - complete");
                download.onFinished(node);
            }

            @Override
            public void onError() {
                Debug.Log("JSON WebService - getFromURL() - error");
                // Errors reach the callback as a plain null, not JSONInvalid.INVALID, so
                // onFinished must check for null before reading the node.
                download.onFinished(null);
            }
        });
    }

    public interface JsonDownload {
        void onFinished(JSONValue node);
    }
}
