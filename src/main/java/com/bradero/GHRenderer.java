/*
 * Passes the GL thread's surface-created callback on to the activity it was built with; surface
 * size changes and frame draws do nothing here.
 */
package com.bradero;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GHRenderer implements GLSurfaceView.Renderer {
    private final GHActivity mActivity;

    public GHRenderer(GHActivity activity) {
        mActivity = activity;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // GLSurfaceView calls this on its render thread, not the UI thread, and again whenever the
        // EGL context is recreated.
        mActivity.onGLSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
