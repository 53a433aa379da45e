/*
 * Recognizes a developer-mode touch gesture. enable stores an optional view and calls into the
 * native library. When _initializeFromJni runs, it stores a native callback handle and, on the UI
 * thread, attaches a touch listener to that view or to the first GLSurfaceView in the window. The
 * listener feeds a shared GestureDetectorMulti, which classifies each touch sequence and passes
 * the handle back to native code when the last five entries are quick multi-finger taps. WebView
 * content debugging is also switched on.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

class DevMode
{
  private static View _mainView;
  /**
   * An opaque handle received from native code and returned unchanged to
   * DevModeOnGestureRecognized when the gesture matches.
   */
  private static long _callback;

  public static void enable(View view)
  {
    _mainView = view;
    BradeRoSdkLib.DevModeEnable();
  }

  private static void _initializeFromJni(long callback)
  {
    _callback = callback;

    final Activity activity = Util.getMainActivity();

    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        View view = _mainView;
        if(view == null)
        {
          View rootView = activity.getWindow().getDecorView().getRootView();

          // Search the view hierarchy for the first GLSurfaceView
          Deque<View> deque = new ArrayDeque<View>();
          // Depth-first search using the deque as a stack; children are pushed in order, so later
          // siblings are examined first. GLSurfaceView is not a ViewGroup, so it reaches the else
          // branch.
          deque.push(rootView);

          while(!deque.isEmpty() && view == null)
          {
            View currentView = deque.pop();
            if(currentView instanceof ViewGroup)
            {
              ViewGroup currentViewGroup = (ViewGroup)currentView;
              for(int pos = 0; pos < currentViewGroup.getChildCount(); pos++)
              {
                deque.push(currentViewGroup.getChildAt(pos));
              }
            }
            else if(currentView instanceof GLSurfaceView)
            {
              view = currentView;
            }
          }
        }

        if(view != null)
        {
          if(_gestureDetector == null)
          {
            _gestureDetector = new GestureDetectorMulti();
          }

          view.setOnTouchListener(new View.OnTouchListener()
          {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
              // The detector always returns false, so the touch is still delivered to the view
              // itself.
              return _gestureDetector.onTouchEvent(event);
            }
          });
        }

        // Enable Web View debugging.
        WebView.setWebContentsDebuggingEnabled(true);
      }
    });
  }

  static GestureDetectorMulti _gestureDetector;

  static class GestureDetectorMulti
  {
    /**
     * Minimum travel in pixels along the dominant axis, between the down and up events, for a
     * swipe.
     */
    private static long _minSwipeDistance = 100;

    private static long _timeBetweenActionsMs = 600;

    private long _lastTimeMs;
    private int _activePointerId;
    private double _totalDist;
    private MotionEvent _firstEvent;
    private MotionEvent _lastEvent;
    private int _pointerCount;

    private List<GestureType> _gestureHistory = new ArrayList<GestureType>();
    private List<GestureType> _gestureRef = Arrays.asList(
            GestureType.kSingleTapMulti,
            GestureType.kSingleTapMulti,
            GestureType.kSingleTapMulti,
            GestureType.kSingleTapMulti,
            GestureType.kSingleTapMulti
    );

    public enum GestureType
    {
      kUnknown(-1),
      kDoubleTap(0),
      kSwipeLeft(1),
      kSwipeRight(2),
      kSwipeUp(3),
      kSwipeDown(4),
      kSingleTap(5),
      kSingleTapMulti(6),
      kDoubleTapMulti(7);

      private int _type;
      GestureType(int type){
        _type = type;
      }
    }

    public boolean onTouchEvent(MotionEvent event)
    {
      int actionMasked = event.getActionMasked();
      if(actionMasked == MotionEvent.ACTION_DOWN)
      {
        _firstEvent = MotionEvent.obtain(event);
        _lastEvent = MotionEvent.obtain(event);
        _activePointerId = event.getPointerId(0);
        _totalDist = 0;
        _pointerCount = 0;
      }
      // The largest pointer count seen since the down event decides at the up event between a
      // single-finger and a multi-finger tap.
      _pointerCount = Math.max(_pointerCount, event.getPointerCount());
      switch(actionMasked)
      {
        case MotionEvent.ACTION_MOVE:
          // getX and getY read pointer index 0, and each step is measured from the previous event,
          // so the sum is the path length rather than the straight-line displacement.
          if(event.findPointerIndex(_activePointerId) >= 0)
          {
            double dx = event.getX() - _lastEvent.getX();
            double dy = event.getY() - _lastEvent.getY();
            _totalDist += Math.sqrt(dx*dx + dy*dy);
          }
        break;
        case MotionEvent.ACTION_UP:
          GestureType currentGesture = GestureType.kUnknown;
          // Under 50 pixels of total travel counts as a tap; otherwise the overall displacement
          // from the down event decides the swipe direction.
          if(_totalDist < 50.0f)
          {
            currentGesture = _pointerCount == 1 ? GestureType.kSingleTap : GestureType.kSingleTapMulti;
          }
          else
          {
            currentGesture = _evaluateSwipe(_firstEvent, event);
          }
          _addHistory(currentGesture);
        break;
      }
      _lastEvent = MotionEvent.obtain(event);
      return false;
    }

    private static GestureType _evaluateSwipe(MotionEvent p1, MotionEvent p2)
    {
      float dx = p2.getX() - p1.getX();
      float dy = p2.getY() - p1.getY();

      float absDx = Math.abs(dx);
      float absDy = Math.abs(dy);

      // A direction counts only if one axis is under half the other. With dx -200 and dy 40, the
      // ratio is 0.2 and 200 exceeds 100, giving a left swipe. With dx 150 and dy 100, both ratio
      // tests fail, giving kUnknown.
      if(absDy/absDx < 0.5 || absDx/absDy < 0.5)
      {
        if(absDx > absDy)
        {
          if(dx < -_minSwipeDistance)
          {
            return GestureType.kSwipeLeft;
          }
          else if(dx > _minSwipeDistance)
          {
            return GestureType.kSwipeRight;
          }
        }
        else if(absDy > absDx)
        {
          if(dy < -_minSwipeDistance)
          {
            return GestureType.kSwipeUp;
          }
          else if(dy > _minSwipeDistance)
          {
            return GestureType.kSwipeDown;
          }
        }
      }

      return GestureType.kUnknown;
    }

    private boolean _isActionOnTime()
    {
      long newTime = System.nanoTime();
      newTime = newTime / 1000000;
      boolean isOnTime = (newTime - _lastTimeMs) < _timeBetweenActionsMs;
      _lastTimeMs = newTime;
      return isOnTime;
    }

    private boolean _addHistory(GestureType gesture)
    {
      if(!_isActionOnTime())
      {
        _resetHistory();
      }

      // Every gesture is appended, including swipes and unknowns, so any non-matching entry breaks
      // a run of taps.
      _gestureHistory.add(gesture);
      if(_gestureDetected())
      {
        return true;
      }
      return false;
    }

    private void _resetHistory()
    {
      _gestureHistory.clear();
    }

    private boolean _gestureDetected()
    {
      if(_gestureHistory.size() < _gestureRef.size())
      {
        return false;
      }

      // Compares only the latest five entries, and the history is kept after a match. With
      // multi-finger taps at 0, 400, 800, 1200 and 1600 ms, the fifth tap fires the callback, and
      // a sixth tap within 600 ms fires it again.
      boolean matchingGesture = _gestureHistory.subList(_gestureHistory.size() - _gestureRef.size(), _gestureHistory.size()).equals(_gestureRef);
      if (matchingGesture)
      {
        BradeRoSdkLib.DevModeOnGestureRecognized(_callback);
      }

      return matchingGesture;
    }
  }
}
