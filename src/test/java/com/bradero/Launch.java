package com.bradero;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The start: GameActivity starts as on a device with OpenGL ES 2, the engine reports its game loaded, and the
 *  screen's view tree and the app's log lines are printed. Run by the README's start command; asserts nothing. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        // Routing ShadowLog to System.out makes the app's Log lines appear in the printed output.
        ShadowLog.stream = System.out;
        Game.reset();
        GameActivity activity = Game.start().get();
        activity.ndkGameInitialized();
        System.out.println("View tree:");
        print(activity.getWindow().getDecorView(), "  ");
        System.out.println("Engine calls: " + Engine.calls);
    }

    /**
     * Prints one line per view, indented two more spaces per level, and marks every view that is
     * not VISIBLE.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + (view.getVisibility() == View.VISIBLE ? "" : " (not visible)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
