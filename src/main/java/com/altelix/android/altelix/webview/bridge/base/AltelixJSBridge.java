package com.altelix.android.altelix.webview.bridge.base;

import com.altelix.android.altelix.events.AltelixWebEvent;
import com.altelix.android.altelix.events.AltelixWebEventExecutor;
import com.altelix.android.altelix.json.AltelixBase64;
import com.altelix.android.altelix.json.jsonstate.JSON;
import com.altelix.android.altelix.json.jsonstate.interfaces.JSONValue;
import com.altelix.android.altelix.json.jsonstate.reader.JSONReader;
import com.altelix.android.altelix.webview.jsonstack.interfaces.JSONStackDeployer;

// this is a AltelixJavaScript Bridge that can be used to send / receive messages from a WebView
// all implementations of a JS bridge have to extend this class, and the implementing classes
// must have the JavascriptInterface annotations
public abstract class AltelixJSBridge {
    // event executor - used to process web-based events internally
    protected final AltelixWebEventExecutor executor;

    // produces the outgoing message returned to JavaScript
    protected final JSONStackDeployer stack;

    // base constructor
    public AltelixJSBridge(AltelixWebEventExecutor executor, JSONStackDeployer stack) {
        this.executor = executor;
        this.stack = stack;
    }

    /**
     * Base Function that processes the incoming web messages
     * @param msg incoming JS Message
     * @return outgoing JS Message
     */
    protected final String update(final String msg) {
        // parse the provided JSON string
        JSONReader reader = JSON.getNewReader();
        // Decoding and parsing happen in one step; a parse failure yields the invalid node rather
        // than an exception.
        JSONValue root = reader.parse(AltelixBase64.decode(msg));

        // Length 0 is treated as one event whose "eventName" sits at the top level; otherwise each
        // element is a separate event.
        int size = root.length();

        if(size == 0) {
            executor.onWebEvent(AltelixWebEvent.stringToEvent(root.getNode("eventName").getString()), root);
        } else {
            for(int i = 0; i < size; ++i) {
                // Events are dispatched in array order, each with its own element as payload.
                executor.onWebEvent(AltelixWebEvent.stringToEvent(root.getNode(i).getNode("eventName").getString()), root.getNode(i));
            }
        }

        // The outgoing message is built only after every event in this message has been
        // dispatched.
        return stack.update();
    }

    // no-op
    protected final void onLockEngine() {}

    // no-op
    protected final void onFreeEngine() {}

    // no-op
    public final void directDisable() {}

    // no-op
    protected final void onGLFlush() {}
}
