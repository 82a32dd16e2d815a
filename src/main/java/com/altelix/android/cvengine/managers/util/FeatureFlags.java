/*
 * Fetches a list of feature flag strings for an application from a server, keeps it in one shared
 * instance, and answers case-insensitive membership tests. sync resets the list and the ready
 * state, and its response handler fills the list and then runs any callback that syncCallback
 * parked while the list was not ready. toString and toJson expose the current list.
 */
package com.altelix.android.cvengine.managers.util;

import androidx.annotation.NonNull;

import com.altelix.android.altelix.debug.Debug;
import com.altelix.android.altelix.json.jsonstate.JSON;
import com.altelix.android.altelix.json.jsonstate.interfaces.JSONValue;
import com.altelix.android.altelix.json.jsonstate.writer.JSONArrayWriter;

import java.util.ArrayList;
import java.util.List;

public final class FeatureFlags
{
    private final static String nl = System.getProperty("line.separator");
    private static FeatureFlags _instance;

    /**
     * Volatile because sync's response handler sets it while syncCallback reads it on the UI
     * thread. It is false from the start of sync until the response is handled, including a failed
     * one.
     */
    private volatile boolean isReady = false;
    /**
     * Holds at most one waiting callback, so a second syncCallback made before the list is ready
     * replaces the first.
     */
    private Runnable backupCallback = null;

    private final List<String> flags = new ArrayList<>();

    private FeatureFlags() {
    }

    public static FeatureFlags getInstance() {
        if (_instance == null)
        {
            _instance = new FeatureFlags();
        }

        return _instance;
    }

    public boolean contains(String flag) {
        for (int i = 0; i < flags.size(); i++)
        {
            // The comparison ignores case, so a check for "Local" matches a stored "local".
            if (flag.compareToIgnoreCase(flags.get(i)) == 0)
            {
                return true;
            }
        }

        return false;
    }

    public void sync(final String baseUrl, final String appID)
    {
        isReady = false;
        // Because the list is cleared first, contains returns false for every flag until the new
        // response has been parsed.
        flags.clear();

        String featureURL = baseUrl + "/api/v2/application/" + appID;
        Debug.Log("FeatureFlags - Sync Feature List from " + featureURL);

        JSON.getFromURL(featureURL, json -> {
            // A missing response still marks the list ready with no flags, so a parked callback is
            // not left waiting.
            if (json == null || json.isNull())
            {
                isReady = true;
                Debug.LogError("FeatureFlags - Sync failed, no data");
                syncCallback(backupCallback);
                return;
            }

            // The flags arrive as a string inside data.attributes.feature_flags, which is parsed
            // again as its own JSON array and appended to the cleared list.
            JSONValue featureListString = json.getNode("data").getNode("attributes").getNode("feature_flags");
            // parse the feature list string as a JSON Array of Strings
            JSON.getNewReader().parse(featureListString.getString()).getStringList(flags);

            isReady = true;
            print();

            syncCallback(backupCallback);
        });

    }

    public void syncCallback(Runnable callback) {
        ThreadManager.runOnUiThread(() -> {
            if (callback == null)
            {
                return;
            }

            if (isReady)
            {
                Debug.Log("FeatureFlags - Sync complete, performing callback.");
                backupCallback = null;
                callback.run();
                return;
            }

            // The list is not ready yet, so the callback is kept and sync's handler runs it once
            // the response arrives.
            backupCallback = callback;
        });
    }

    private void print() {
        ThreadManager.runOnUiThread(() -> {
            Debug.Log("FeatureFlags - Synced feature list, these values can be changed via the CMS.");

            for(String value : flags)
            {
                Debug.Log(value);
            }
        });
    }

    @NonNull
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Count = ");
        builder.append(flags.size());
        builder.append(nl);

        for (int i = 0; i < flags.size(); i++)
        {
            builder.append("[ ");
            builder.append(flags.get(i));
            builder.append(" ]");
            builder.append(nl);
        }

        return builder.toString();
    }

    public String toJson() {
        JSONArrayWriter arrayWriter = JSON.getNewArrayWriter();
        arrayWriter.put(flags);
        return arrayWriter.getJsonStringBase64();
    }

}
