/*
 * Runs one batched Android runtime-permission request and reports a single pass or fail.
 * Permissions are pushed and checked against the current grant state. Ask sends the whole batch
 * under this stack's key only if any permission is denied. onRequestPermissionsResult merges the
 * returned grants, calls back on the UI thread, and then empties the stack for reuse.
 */
package com.altelix.android.altelix.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.altelix.android.AltelixMain;
import com.altelix.android.cvengine.managers.util.ThreadManager;
import com.altelix.android.altelix.debug.Debug;
import com.altelix.android.altelix.permissions.interfaces.PermissionCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Internal Class for a Permission Request and Stack
 */
public final class PermissionStack {
    // holds a map of all the permissions so we don't constantly ask for them
    private final Map<String, Integer> map = new HashMap<>();

    // permissions that have not been cleared
    private final List<String> toAsk = new ArrayList<>();

    // internal permission check key
    private final int key;

    // internal callback object which decides if this succeeded or not
    private PermissionCallback callback;

    public PermissionStack(final int key) {
        this.key = key;
    }

    /**
     * Ignored while a callback is pending, so the batch cannot change between ask and its result.
     */
    public void push(final AltelixPermissionManager.Permission permission) {
        if (callback != null)
            return;

        if (ContextCompat.checkSelfPermission(AltelixMain.getContext(), permission.toString()) == PackageManager.PERMISSION_GRANTED) {
            map.put(permission.toString(), PackageManager.PERMISSION_GRANTED);
        } else {
            map.put(permission.toString(), PackageManager.PERMISSION_DENIED);
        }

        // Granted permissions are still queued, so a request repeats them alongside the denied
        // ones.
        toAsk.add(permission.toString());
    }

    public void ask(final PermissionCallback callback) {
        if (this.callback != null)
            return;

        this.callback = callback;

        // execute now
        if (toAsk.size() == 0) {
            sendSuccess();
            return;
        }

        // Example: with CAMERA granted and WRITE_EXTERNAL_STORAGE denied, the loop finds one
        // DENIED, so both strings are requested with this key; with only CAMERA granted, success
        // is sent with no system dialog.
        final Activity activity = AltelixMain.getActivity();
        boolean needed = false;

        for (Integer integer : map.values()) {
            if (integer == PackageManager.PERMISSION_DENIED) {
                needed = true;
                break;
            }
        }

        if (needed) {
            Debug.Log("Altelix Permissions - Sending Permission Request. Stack Key = " + key);
            // we only need to ask if at least 1 permission is not granted
            ActivityCompat.requestPermissions(activity, toAsk.toArray(new String[0]), key);
        } else {
            sendSuccess();
        }
    }

    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grants) {
        // Results reach the selected stack of every manager, so codes belonging to other stacks
        // are skipped here.
        if (requestCode != this.key)
            return;

        Debug.Log("Altelix Permissions - Checking Permission Request. Stack Key = " + requestCode);

        // Treats grants as parallel to permissions; each entry overwrites the state recorded at
        // push time.
        for (int i = 0; i < permissions.length; ++i)
        {
            map.put(permissions[i], grants[i]);
        }

        // Passes only if no permission in the whole batch remains denied, including ones absent
        // from the returned arrays.
        boolean passed = true;
        for (Integer integer : map.values()) {
            if (integer == PackageManager.PERMISSION_DENIED) {
                passed = false;
                break;
            }
        }

        if (passed) {
            sendSuccess();
        } else {
            sendFailure();
        }
    }

    private final void sendSuccess() {
        // The callback is cleared inside the posted task, so push and ask stay blocked until that
        // task has run on the UI thread.
        ThreadManager.runOnUiThread(() -> {
            if (callback != null) {
                callback.onComplete(true);
                callback = null;
            }

            map.clear();
            toAsk.clear();
        });
    }

    private final void sendFailure() {
        ThreadManager.runOnUiThread(() -> {
            if (callback != null) {
                callback.onComplete(false);
                callback = null;
            }

            map.clear();
            toAsk.clear();
        });
    }
}
