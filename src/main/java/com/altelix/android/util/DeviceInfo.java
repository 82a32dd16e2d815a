/*
 * Captures the app version name and the build brand, model, hardware and incremental OS string
 * once, at construction. isValid records whether the capture finished without an exception, and
 * toString lists every value, one per line.
 */
package com.altelix.android.util;

import android.content.Context;
import android.os.Build;

import com.altelix.android.AltelixMain;

public final class DeviceInfo
{
    private String version;
    private String device;
    private String model;
    private String hardware;
    private String os;

    private boolean isValid;

    public DeviceInfo()
    {
        // Any exception, for example a null context or a missing package, leaves isValid false;
        // fields assigned before the failure keep their values, and the rest stay null.
        try
        {
            final Context context = AltelixMain.getContext();
            this.version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            this.device = Build.BRAND;
            this.model = Build.MODEL;
            this.hardware = Build.HARDWARE;
            this.os = Build.VERSION.INCREMENTAL;

            this.isValid = true;
        }
        catch (Exception ex)
        {
            this.isValid = false;
        }
    }

    public final boolean isValid()
    {
        return this.isValid;
    }

    public final String getVersion()
    {
        return this.version;
    }

    public final String getDevice()
    {
        return this.device;
    }

    public final String getModel()
    {
        return this.model;
    }

    public final String getHardware()
    {
        return this.hardware;
    }

    public final String getOS()
    {
        return this.os;
    }

    @Override
    public String toString()
    {
        // Starts with a newline so the block begins on its own line when appended to a log
        // message.
        String data = "\n";
        data += "IsValid: " + this.isValid() + "\n";
        data += "Version: " + this.getVersion() + "\n";
        data += "Device: " + this.getDevice() + "\n";
        data += "Model: " + this.getModel() + "\n";
        data += "Hardware: " + this.getHardware() + "\n";
        data += "OS: " + this.getOS() + "\n";

        return data;
    }
}
