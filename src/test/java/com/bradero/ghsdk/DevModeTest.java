/*
 * Checks DevMode's hidden gesture, where five quick two-finger taps call the engine's
 * DevModeOnGestureRecognized with the value given at init. setUp clears DevMode's static _mainView
 * and gesture detector so that _initializeFromJni installs a fresh detector for this activity. It
 * passes 31 as that value and takes the GL view as the touch target. tap() advances the clock 100
 * ms before each gesture, so taps are evenly spaced and a longer wait can be added between them.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bradero.Engine;
import com.bradero.Game;
import com.bradero.GameActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class DevModeTest {
    private GameActivity activity;
    private View glView;

    @Before
    public void setUp() throws Exception {
        Game.reset();
        activity = Game.start().get();
        BradeRoSdk.sdkInitialize(activity, "");
        Game.setStatic(DevMode.class, "_mainView", null);
        DevMode._gestureDetector = null;
        // 31 is passed to the init entry point and must come back as the argument of
        // DevModeOnGestureRecognized.
        Jni.call(DevMode.class, null, "_initializeFromJni", 31L);
        // The looper is drained so that work posted by the init call has run before child 1 of the
        // main frame, the GL view, is taken.
        ShadowLooper.idleMainLooper();
        ViewGroup main = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        glView = main.getChildAt(1);
    }

    private static MotionEvent.PointerProperties[] pointers(int count) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
        }
        return properties;
    }

    private static MotionEvent.PointerCoords[] coords(int count, float x) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            // Each extra finger sits 40 px to the right of the one before, all at y 100. For
            // example, two fingers at x 100 land at 100 and 140.
            coords[i].x = x + i * 40;
            coords[i].y = 100;
        }
        return coords;
    }

    private void touch(int action, int count, float x) {
        long now = SystemClock.uptimeMillis();
        glView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, pointers(count), coords(count, x), 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A tap with that many fingers, moving them by the distance given, a tenth of a second after the last. */
    private void tap(int fingers, float move) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        touch(MotionEvent.ACTION_DOWN, 1, 100);
        if (fingers > 1) {
            // Pointer index 1 is shifted into the action bits, so the second finger goes down
            // while the first is held.
            touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, 100);
        }
        // The fingers move by the given distance. tap(2, 300) moves them 300 px, which the series
        // treats as a swipe rather than a tap.
        touch(MotionEvent.ACTION_MOVE, fingers, 100 + move);
        touch(MotionEvent.ACTION_UP, 1, 100 + move);
    }

    private static int recognized() {
        return Engine.named("DevModeOnGestureRecognized").size();
    }

    @Test
    public void fiveMultiFingerTapsReachTheEngineWithTheCallback() {
        for (int i = 0; i < 4; i++) {
            tap(2, 0);
        }
        assertEquals(0, recognized());
        tap(2, 0);
        // Four taps give nothing, and the fifth gives exactly one call carrying the 31 from setUp.
        assertEquals("[DevModeOnGestureRecognized(31)]", Engine.named("DevModeOnGestureRecognized").toString());
    }

    @Test
    public void singleFingerTapSwipeOrPauseBreaksTheSeries() {
        for (int i = 0; i < 4; i++) {
            tap(2, 0);
        }
        // Each break comes after four good taps, at the point where a fifth would have fired. The
        // breaks are a one-finger tap, a 300 px swipe, and an extra 700 ms pause that makes an 800
        // ms gap. Zero calls at the end shows that each break restarted the count.
        tap(1, 0);
        for (int i = 0; i < 4; i++) {
            tap(2, 0);
        }
        tap(2, 300);
        for (int i = 0; i < 4; i++) {
            tap(2, 0);
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(700));
        tap(2, 0);
        assertEquals(0, recognized());
        assertTrue(glView instanceof android.opengl.GLSurfaceView);
    }
}
