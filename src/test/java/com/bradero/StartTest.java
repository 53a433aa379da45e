/*
 * Checks the view tree GameActivity builds on start. Its gMainView frame holds, in order, a
 * GHEditText, a GHGLSurfaceView and a ProgressBar, and it is itself the first child of the content
 * view. DevModeTest relies on this order when it takes child 1 as the GL view.
 */
package com.bradero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        Game.reset();
    }

    @Test
    public void gameActivityStartsWithTextFieldGlViewAndSpinner() {
        GameActivity activity = Game.start().get();

        FrameLayout main = activity.gMainView;
        assertEquals(3, main.getChildCount());
        assertTrue(main.getChildAt(0) instanceof GHEditText);
        assertTrue(main.getChildAt(1) instanceof GHGLSurfaceView);
        assertTrue(main.getChildAt(2) instanceof ProgressBar);
        assertEquals(main, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }
}
