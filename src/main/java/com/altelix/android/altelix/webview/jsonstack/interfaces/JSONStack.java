/*
 * Declares how named AppEventStack events are created, how named variables are attached to them,
 * and how they are deployed, with a critical flag or as a raw string.
 */
package com.altelix.android.altelix.webview.jsonstack.interfaces;

import com.altelix.android.altelix.webview.jsonstack.AppEventStack;

public interface JSONStack
{
    AppEventStack push(String name);
    void pushVar(String name, Object data, AppEventStack event);

    void deploy(AppEventStack event, boolean critical);
    void deployDirect(String data);
}
