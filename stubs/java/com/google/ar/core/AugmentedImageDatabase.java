// Part of a plain stand-in for Google ARCore (the device's AR runtime), used because no registry serves it.
package com.google.ar.core;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public final class AugmentedImageDatabase {
    private final List<String> names = new ArrayList<>();

    public AugmentedImageDatabase(Session session) {
    }

    public synchronized int addImage(String name, Bitmap bitmap) {
        if (name == null || bitmap == null) {
            throw new IllegalArgumentException("an image needs a name and a bitmap");
        }

        names.add(name);
        return names.size() - 1;
    }

    public synchronized int getNumImages() {
        return names.size();
    }

    synchronized boolean contains(String name) {
        return names.contains(name);
    }
}
