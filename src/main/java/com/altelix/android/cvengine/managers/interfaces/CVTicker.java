/*
 * Single-method interface; onTick takes no arguments and returns nothing.
 */
package com.altelix.android.cvengine.managers.interfaces;

public interface CVTicker {
    void onTick();
}
