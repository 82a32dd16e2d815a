/*
 * Keeps an ordered list of listeners for each event and hands each incoming event, with its JSON
 * payload, to every listener registered for it. Listeners are added with registerForEvent, called
 * in registration order by onWebEvent, and all dropped by clear. An event that has no registered
 * list is ignored.
 */
package com.altelix.android.altelix.events;

import com.altelix.android.altelix.debug.Debug;
import com.altelix.android.altelix.events.interfaces.WebEventExecutor;
import com.altelix.android.altelix.events.interfaces.WebEventListener;
import com.altelix.android.altelix.json.jsonstate.interfaces.JSONValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AltelixWebEventExecutor implements WebEventExecutor
{
    /**
     * Each event's list is created on its first registration, and entries are removed only by
     * clear.
     */
    private final Map<AltelixWebEvent.WebEvent, List<WebEventListener>> singleListeners = new HashMap<>();

    public AltelixWebEventExecutor()
    {
    }

    @Override
    public void registerForEvent(AltelixWebEvent.WebEvent event, WebEventListener listener)
    {
        if (!singleListeners.containsKey(event))
        {
            singleListeners.put(event, new ArrayList<WebEventListener>());
        }

        List<WebEventListener> eventListenerList = singleListeners.get(event);
        // There is no duplicate check, so a listener registered twice for an event is called
        // twice.
        eventListenerList.add(listener);
    }

    @Override
    public void onWebEvent(final AltelixWebEvent.WebEvent event, final JSONValue value)
    {
        if (singleListeners.containsKey(event))
        {
            List<WebEventListener> eventListenerList = singleListeners.get(event);
            try
            {
                WebEventListener listener;
                // size() is read on every pass, so a listener registered for the same event during
                // dispatch is also called in this same dispatch.
                for (int i = 0;i < eventListenerList.size(); i++)
                {
                    listener = eventListenerList.get(i);
                    // registerForEvent does not reject null listeners, so null entries can exist
                    // and are skipped here.
                    if (listener == null)
                        continue;

                    try
                    {
                        listener.onEvent(event, value);
                    }
                    catch (Exception e)
                    {
                        // If callback fails we still finish all so host can handle their events
                        Debug.LogError("AltelixWebEventExecutor::onWebEvent::Failure during callback for Event: " + AltelixWebEvent.eventToString(event) + " At Index: " + i + " Exception: " + e.getMessage());
                    }
                }
            }
            catch(Exception e)
            {
                Debug.LogError("AltelixWebEventExecutor::onWebEvent::Failure during callback for Event: " + AltelixWebEvent.eventToString(event) + " Exception: " + e.getMessage());
            }
        }
    }

    @Override
    public void clear()
    {
        singleListeners.clear();
    }
}
