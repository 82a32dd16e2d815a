/*
 * Hooks for surface creation, viewport size in pixels and each frame render.
 */
package com.altelix.android.cvengine.managers.renderer.interfaces;

public interface CameraRendererCallback {
    void onCreated();
    void onViewport(final int width, final int height);
    void onRender();
}
