// Part of a plain stand-in for Google ARCore (the device's AR runtime), used because no registry serves it.
package com.google.ar.core.exceptions;

public class UnavailableArcoreNotInstalledException extends Exception {
    public UnavailableArcoreNotInstalledException() {
    }
}
