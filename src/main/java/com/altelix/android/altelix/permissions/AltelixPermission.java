package com.altelix.android.altelix.permissions;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one AltelixPermissionManager per name for the whole process.
 */
public final class AltelixPermission {

    // Instances and their respective names
    private static final Map<String, AltelixPermissionManager> _instances = new HashMap<>();

    public static AltelixPermissionManager getInstance(final String name) {
        if (_instances.containsKey(name)) {
            return _instances.get(name);
        }

        // A new manager starts with a stack of the same name already selected, so pushPermission
        // and ask work straight away.
        AltelixPermissionManager mgr = new AltelixPermissionManager();
        mgr.pushStack(name);

        _instances.put(name, mgr);
        return mgr;
    }

    /**
     * called by the Activity when permissions are returned
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Every manager receives every result; each stack ignores request codes other than its own
        // key.
        for (Map.Entry<String, AltelixPermissionManager> item : _instances.entrySet()) {
            AltelixPermissionManager manager = item.getValue();
            if (manager == null)
                continue;

            manager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
