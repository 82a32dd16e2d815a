/*
 * Receives a stack's outcome: true only when every queued permission ended up granted.
 */
package com.altelix.android.altelix.permissions.interfaces;

public interface PermissionCallback {
    void onComplete(boolean success);
}
