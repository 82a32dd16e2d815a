package com.altelix.android.cvengine.managers.renderer;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.altelix.android.R;
import com.altelix.android.cvengine.managers.renderer.interfaces.CameraRendererCallback;
import com.altelix.android.altelix.debug.Debug;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class CameraRenderer implements GLSurfaceView.Renderer {
    private final GLSurfaceView surface;
    private final CameraRendererCallback callback;
    private final CVScreenBuffer captureBuffer;

    /**
     * The view must contain a GLSurfaceView with id camera_view. The EGL settings must come before
     * setRenderer, which GLSurfaceView requires.
     */
    public CameraRenderer(final View view, final CameraRendererCallback callback) {
        // lets find the GLSurfaceView
        surface = view.findViewById(R.id.camera_view);

        // keep the EGL context across pause / resume events
        surface.setPreserveEGLContextOnPause(true);

        // use an OpenGL ES 2.0 context
        surface.setEGLContextClientVersion(2);

        // RGBA8888 colour with a 16-bit depth buffer and no stencil
        surface.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        // Every GL call is logged, and any GL error throws. This adds cost to every frame.
        surface.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR | GLSurfaceView.DEBUG_LOG_GL_CALLS);

        // this class receives the GL render callbacks
        surface.setRenderer(this);

        // render frames continuously
        surface.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        // callback
        this.callback = callback;

        // screen capture buffer
        this.captureBuffer = new CVScreenBuffer(surface);
    }

    /**
     * Forwards to the surface so the GL thread pauses and resumes with the host lifecycle.
     */
    public final void onResume() {
        surface.onResume();
        Debug.LogWarning("ARCore -> CameraRenderer -> onResume()");
    }

    public final void onPause() {
        surface.onPause();
        Debug.LogWarning("ARCore -> CameraRenderer -> onPause()");
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0.1f, 0.1f, 0.1f, 0.5f);
        callback.onCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // All three renderer callbacks run on the GL thread.
        GLES20.glViewport(0, 0, width, height);
        callback.onViewport(width, height);
    }

    /**
     * Only the colour buffer is cleared each frame, not the depth buffer.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // clear the screen
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // callback that we can render now
        callback.onRender();
    }

    public final View getRenderView() {
        return surface;
    }

    /**
     * queue a task to run on the GL thread. This can be used for loading textures etc.
     *
     * @param task a task to run on the GL thread.
     */
    public final void queueOnGL(final Runnable task) {
        // The task runs later on the GL thread, not before this returns.
        surface.queueEvent(task);
    }

    public final ViewGroup.LayoutParams getLayoutParams() {
        return new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
    }

    public final CVScreenBuffer getCaptureBuffer() {
        return captureBuffer;
    }
}
