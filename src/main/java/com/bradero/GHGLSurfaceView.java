/*
 * A GLSurfaceView that keeps package-visible references to its renderer and a text field;
 * setGHRenderer both stores the renderer and installs it.
 */
package com.bradero;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class GHGLSurfaceView extends GLSurfaceView {
    GHRenderer mRenderer;
    GHEditText mTextField;

    public GHGLSurfaceView(Context context) {
        super(context);
    }

    /**
     * GLSurfaceView accepts setRenderer only once per view, so calling this a second time throws
     * IllegalStateException.
     */
    public void setGHRenderer(GHRenderer renderer) {
        mRenderer = renderer;
        setRenderer(renderer);
    }

    public void setTextField(GHEditText textField) {
        mTextField = textField;
    }
}
