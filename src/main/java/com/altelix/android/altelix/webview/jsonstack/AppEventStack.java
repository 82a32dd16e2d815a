package com.altelix.android.altelix.webview.jsonstack;

import com.altelix.android.altelix.json.jsonstate.JSON;
import com.altelix.android.altelix.json.jsonstate.writer.JSONWriter;

/**
 * One outgoing event being built: its name and the named values of its data.
 */
public final class AppEventStack
{
    private final String name;
    private final JSONWriter data = JSON.getNewWriter();

    AppEventStack(final String name)
    {
        this.name = name;
    }

    void put(final String key, final Object value)
    {
        data.put(key, value);
    }

    /**
     * The event as {"eventName": name, "data": {values}}.
     */
    @Override
    public String toString()
    {
        final JSONWriter event = JSON.getNewWriter();
        event.put("eventName", name);
        event.put("data", data);

        return event.getJsonString();
    }
}
