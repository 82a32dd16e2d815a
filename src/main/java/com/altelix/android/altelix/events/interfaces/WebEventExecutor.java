/*
 * Contract for routing web events: register listeners per event, dispatch an event with its JSON
 * payload to them, and drop all registrations.
 */
package com.altelix.android.altelix.events.interfaces;

import com.altelix.android.altelix.events.AltelixWebEvent;
import com.altelix.android.altelix.json.jsonstate.interfaces.JSONValue;

public interface WebEventExecutor
{
    void registerForEvent(AltelixWebEvent.WebEvent event, WebEventListener listener);
    void onWebEvent(final AltelixWebEvent.WebEvent event, final JSONValue value);
    void clear();
}
