/*
 * Classifies the device's network state into one ConnectionType, checking in this order: missing
 * context, airplane mode, no usable network, network not connected, and finally success.
 */
package com.altelix.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.altelix.android.AltelixMain;

public final class ConnectionChecker
{
    public static final ConnectionType checkConnection()
    {
        Context context = AltelixMain.getContext();

        if(context == null)
        {
            return ConnectionType.UNDEFINED;
        }

        if(isAirplaneModeOn(context))
        {
            return ConnectionType.FLIGHT_MODE_ENABLED;
        }

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // An active network that exists but is not available counts as no connection, while one
        // that is available but not connected is reported separately below.
        if(cm == null || cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isAvailable())
        {
            return ConnectionType.NO_CONNECTION_AVAILABLE;
        }

        if(!cm.getActiveNetworkInfo().isConnected())
        {
            return ConnectionType.NO_INTERNET_CONNECTION;
        }

        return ConnectionType.SUCCESS;
    }

    /**
     * method to check if flight mode is enabled or not
     */
    private static boolean isAirplaneModeOn(Context context)
    {
        // An absent setting defaults to 0, which counts as airplane mode being off.
        return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public enum ConnectionType
    {
        NO_CONNECTION_AVAILABLE,
        FLIGHT_MODE_ENABLED,
        NO_INTERNET_CONNECTION,
        SUCCESS,
        UNDEFINED
    }
}
