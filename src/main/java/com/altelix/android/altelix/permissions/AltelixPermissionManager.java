/*
 * Groups Android permission requests into named PermissionStack objects: pushStack selects or
 * creates a stack, pushPermission adds permissions to the selected one, and ask starts its
 * request. Only the most recently selected stack receives permission results, so a stack must stay
 * selected until its callback fires.
 */
package com.altelix.android.altelix.permissions;

import android.Manifest;

import com.altelix.android.altelix.permissions.interfaces.PermissionCallback;

import java.util.HashMap;
import java.util.Map;

public final class AltelixPermissionManager{
    /**
     * Static, so request codes are unique across all managers; the first stack created gets 1, the
     * next 2.
     */
    private static int nextStackKey = 1;

    // list of names and their pushed stacks
    private final Map<String, PermissionStack> stack = new HashMap<>();

    // last pushed stack into the memory
    private PermissionStack pushedStack;

    public void pushStack(final String name) {
        if (stack.containsKey(name)) {
            pushedStack = stack.get(name);
        } else {
            pushedStack = new PermissionStack(nextStackKey++);
            stack.put(name, pushedStack);
        }
    }

    public void pushPermission(final Permission permission) {
        if (pushedStack == null) {
            return;
        }

        pushedStack.push(permission);
    }

    public void ask(final PermissionCallback callback) {
        if (callback == null) {
            return;
        }

        pushedStack.ask(callback);
    }

    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] results) {
        if(pushedStack != null)
            pushedStack.onRequestPermissionsResult(requestCode, permissions, results);
    }

    /**
     * Maps each supported permission to its Android manifest string, which toString returns for
     * the system calls.
     */
    public enum Permission {
        CAMERA(Manifest.permission.CAMERA),
        INTERNET(Manifest.permission.INTERNET),
        ACCESS_NETWORK_STATE(Manifest.permission.ACCESS_NETWORK_STATE),
        READ_EXTERNAL_STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE),
        WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        private String stringValue;

        Permission(String permission) {
            this.stringValue = permission;
        }

        @Override
        public String toString() {
            return stringValue;
        }

        /**
         * Overloads rather than overrides Enum.compareTo, and returns true only when the string
         * matches exactly.
         */
        public boolean compareTo(String permission) {
            return stringValue.compareTo(permission) == 0;
        }
    }
}
