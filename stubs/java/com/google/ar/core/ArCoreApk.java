// Part of a plain stand-in for Google ARCore (the device's AR runtime), used because no registry serves it.
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;

import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

public final class ArCoreApk {
    public enum Availability {
        UNKNOWN_ERROR,
        UNKNOWN_CHECKING,
        UNKNOWN_TIMED_OUT,
        UNSUPPORTED_DEVICE_NOT_CAPABLE,
        SUPPORTED_NOT_INSTALLED,
        SUPPORTED_APK_TOO_OLD,
        SUPPORTED_INSTALLED
    }

    public enum InstallStatus {
        INSTALLED,
        INSTALL_REQUESTED
    }

    /**
     * Device play: what the stand-in device answers about ARCore.
     */
    public static volatile Availability deviceAvailability = Availability.SUPPORTED_INSTALLED;

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    private ArCoreApk() {
    }

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    public Availability checkAvailability(Context context) {
        return deviceAvailability;
    }

    /**
     * Gives INSTALL_REQUESTED without starting any install flow, never throws
     * UnavailableUserDeclinedInstallationException and ignores userRequestedInstall, whereas
     * ARCore itself opens the install prompt.
     */
    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall)
            throws UnavailableDeviceNotCompatibleException, UnavailableUserDeclinedInstallationException {
        switch (deviceAvailability) {
            case SUPPORTED_INSTALLED:
                return InstallStatus.INSTALLED;
            case SUPPORTED_NOT_INSTALLED:
            case SUPPORTED_APK_TOO_OLD:
                return InstallStatus.INSTALL_REQUESTED;
            default:
                throw new UnavailableDeviceNotCompatibleException();
        }
    }
}
