/*
 * Declares two calls that each return a string, one for ordinary updates and one for critical
 * updates.
 */
package com.altelix.android.altelix.webview.jsonstack.interfaces;

public interface JSONStackDeployer
{
    String update();

    String updateCritical();
}
