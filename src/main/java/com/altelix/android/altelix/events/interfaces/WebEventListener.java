/*
 * Callback that receives a dispatched web event together with its JSON payload.
 */
package com.altelix.android.altelix.events.interfaces;

import com.altelix.android.altelix.events.AltelixWebEvent;
import com.altelix.android.altelix.json.jsonstate.interfaces.JSONValue;

public interface WebEventListener
{
    void onEvent(AltelixWebEvent.WebEvent event, JSONValue value);
}
