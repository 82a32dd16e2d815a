/*
 * Names every message the web layer can raise as a fixed enum and converts between those names and
 * the constants. Any text that matches no constant exactly falls back to onUndefinedEvent.
 */
package com.altelix.android.altelix.events;

public final class AltelixWebEvent
{
    public enum WebEvent
    {
        onUndefinedEvent,
        onRequestSDKDeviceInfo,
        onRequestMVMatrix,
        onWebGLReady,
        onStartAREngine,
        onStopAREngine,
        onPauseAREngine,
        onResumeAREngine,
        onOpenExternalUrl,
        onExtendedTracking,
        onRequestApplication,
        onEnableTriggers,
        onForceLoseTracking,
        onStartMarkerless,
        onStartMarkerlessPlacement,
        onCaptureScreenshot,
        onRefreshWebview,
        onSendAnalytics,
        onScanMarker,
        onChangeApp,
        onScanTriggerSnap,
        onScanTriggerText,
        onVibrate,
        onCaptureScreenshotShare,
    }

    /**
     * Counts every constant, onUndefinedEvent included, which gives 24; it is computed once at
     * class load.
     */
    private static final int WEB_EVENT_COUNT = WebEvent.values().length;

    public static int getEventCount()
    {
        return WEB_EVENT_COUNT;
    }

    public static WebEvent stringToEvent(String message)
    {
        try
        {
            // valueOf matches the exact, case-sensitive constant name; an unknown name or null
            // throws and lands in the catch below.
            return WebEvent.valueOf(message);
        }
        catch (Throwable e)
        {
            return WebEvent.onUndefinedEvent;
        }
    }

    public static String eventToString(WebEvent e)
    {
        return e.name();
    }
}
