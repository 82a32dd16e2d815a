/*
 * A single instance, made on first use, holds the trigger images. loadFromAPIForARCore fetches the
 * list, downloads and decodes each image on a worker thread, then swaps the results into images on
 * the UI thread. loadForARCore, also run on the UI thread, builds an ARCore image database from
 * images. When a fetch is under way it parks itself in waitingLoad instead, and the end of the
 * fetch runs it again. Neither method loads anything unless the triggers flag is set.
 */
package com.altelix.android.cvengine.managers.triggers;

import android.graphics.Bitmap;

import com.google.ar.core.AugmentedImageDatabase;
import com.google.ar.core.Session;
import com.altelix.android.altelix.debug.Debug;
import com.altelix.android.altelix.json.jsonstate.JSON;
import com.altelix.android.altelix.json.jsonstate.interfaces.JSONValue;
import com.altelix.android.cvengine.managers.util.FeatureFlags;
import com.altelix.android.cvengine.managers.util.ThreadManager;
import com.altelix.android.cvengine.managers.util.Tuple;
import com.altelix.android.util.ExternalImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's trigger images: the list is fetched from the API, each image is downloaded into the
 * image cache, and ARCore gets them as an image database named by trigger id.
 */
public final class AltelixTriggerList {
    /**
     * Receives the built database, or null when there is none to give.
     */
    public interface DatabaseCallback {
        void onLoaded(AugmentedImageDatabase database);
    }

    private static AltelixTriggerList _instance;

    // trigger id and image, filled once the downloads are done
    private final List<Tuple<String, Bitmap>> images = new ArrayList<>();

    // set from the start of loadFromAPIForARCore until its downloads are done
    private volatile boolean isLoading = false;
    private Runnable waitingLoad = null;

    private AltelixTriggerList() {
    }

    /**
     * The instance made here is kept and returned by every later call.
     */
    public static AltelixTriggerList getInstance() {
        if (_instance == null) {
            _instance = new AltelixTriggerList();
        }

        return _instance;
    }

    public boolean isSupported() {
        return FeatureFlags.getInstance().contains("triggers");
    }

    /**
     * Full marker tracking needs both the triggers and the triggerimage flags.
     */
    public boolean isFullMarkerTrackingSupported() {
        return isSupported() && FeatureFlags.getInstance().contains("triggerimage");
    }

    public void loadFromAPIForARCore(final String baseUrl, final String appID) {
        if (!isSupported()) {
            return;
        }

        // Set before the request starts, so a loadForARCore arriving meanwhile waits for this load
        // instead of using the previous images.
        isLoading = true;

        final String url = baseUrl + "/api/v2/application/" + appID + "/triggers";
        Debug.Log("AltelixTriggerList - loading triggers from " + url);

        JSON.getFromURL(url, json -> {
            final List<Tuple<String, String>> remote = new ArrayList<>();

            // A failed request leaves remote empty, but the flow goes on. images is then cleared
            // and isLoading reset, so waiting callers still get an answer.
            if (json == null) {
                Debug.LogError("AltelixTriggerList - failed loading the trigger list");
            } else {
                final JSONValue data = json.getNode("data");

                // Entries lacking either an id or an image URL are skipped.
                for (int i = 0; i < data.length(); i++) {
                    final String id = data.getNode(i).getNode("id").getString(null);
                    final String image = data.getNode(i).getNode("attributes").getNode("image").getString(null);

                    if (id != null && image != null) {
                        remote.add(new Tuple<>(id, image));
                    }
                }
            }

            // downloads stay off the UI thread
            ThreadManager.run(() -> {
                final ExternalImageLoader loader = new ExternalImageLoader();
                final List<Tuple<String, Bitmap>> loaded = new ArrayList<>();

                for (final Tuple<String, String> trigger : remote) {
                    // The Tuple takes the id as upper and the URL as lower. downloadAndSave gets
                    // the URL and the id, and a null return skips that trigger. The bitmap is then
                    // read back from the local copy stored under the id.
                    if (loader.downloadAndSave(trigger.getLower(), trigger.getUpper()) == null) {
                        continue;
                    }

                    final Bitmap bitmap = loader.loadFromLocal(trigger.getUpper());

                    if (bitmap != null) {
                        loaded.add(new Tuple<>(trigger.getUpper(), bitmap));
                    }
                }

                // The list is replaced and the flag cleared on the UI thread, the same thread
                // loadForARCore's task reads them on.
                ThreadManager.runOnUiThread(() -> {
                    images.clear();
                    images.addAll(loaded);
                    isLoading = false;

                    Debug.Log("AltelixTriggerList - loaded trigger images = " + images.size());

                    // waitingLoad holds a single request. Each loadForARCore made during a load
                    // overwrites it, so only the latest one is run here.
                    if (waitingLoad != null) {
                        // Cleared before running, because the rerun may find a new load started
                        // and store a fresh request.
                        final Runnable load = waitingLoad;
                        waitingLoad = null;
                        load.run();
                    }
                });
            });
        });
    }

    /**
     * The callback runs on the UI thread: with the database of the downloaded images once a load
     * under way is done, or with null when triggers aren't supported or there is nothing to load.
     */
    public void loadForARCore(final Session session, final DatabaseCallback callback) {
        ThreadManager.runOnUiThread(() -> {
            if (!isSupported()) {
                callback.onLoaded(null);
                return;
            }

            if (isLoading) {
                // Retries through loadForARCore itself, so the support and empty checks run again
                // against the new images.
                waitingLoad = () -> loadForARCore(session, callback);
                return;
            }

            // With no images, as after a failed list request, the callback gets null rather than
            // an empty database.
            if (images.isEmpty()) {
                callback.onLoaded(null);
                return;
            }

            final AugmentedImageDatabase database = new AugmentedImageDatabase(session);

            for (final Tuple<String, Bitmap> image : images) {
                // Each image is named by its trigger id, which is the name ARCore reports back on
                // a tracked image.
                database.addImage(image.getUpper(), image.getLower());
            }

            callback.onLoaded(database);
        });
    }
}
