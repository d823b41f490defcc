package nl.solleria.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A helper class for a view that an end-user can fling (swipe) to the left or right to get rid off. This view really does not do anything, other
 * than providing an OnTouchListener that checks for the fling event, and can hide the view. Adding it to a container, and hiding the view from
 * that container on fling event, should be done from within an OnTouchListener.
 * 
 */
public class DismissableView extends FrameLayout {

  public static final String TAG = "HintView";
  private static final int SWIPE_MIN_DISTANCE = 120;
  private static final int SWIPE_THRESHOLD_VELOCITY = 200;

  protected boolean dismissed;

  public DismissableView(Context context) {
    super(context);
    init(context);
  }

  public DismissableView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public DismissableView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public DismissableView(Context context, AttributeSet attributes, int defStyle, int defStyleRes) {
    super(context, attributes, defStyle, defStyleRes);
    init(context);
  }

  protected void init(Context context) {
    dismissed = false;
  }

  /**
   * Gives an OnTouchListener, for which you can inflate the "hint" layout view and let it listen to touch events.
   */
  public View.OnTouchListener getTapAndFlingListener() {
    final GestureDetector gestureDectector = new GestureDetector(this.getContext(), new GestureListener());
    View.OnTouchListener tapAndFlingListener = new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return gestureDectector.onTouchEvent(event);
      }
    };
    return tapAndFlingListener;
  }

  /**
   * Alpha is set to 0 as well as GONE so that a later animated show starts from fully transparent.
   */
  protected void hide() {
    this.setVisibility(View.GONE);
    this.setAlpha(0);
    dismissed = true;
  }

  protected void show() {
    this.setVisibility(View.VISIBLE);
    this.setAlpha(1);
    dismissed = false;
  }

  public void dismiss(boolean animated) {
    // View.animate().withEndAction needs API 16; older devices hide at once without a fade.
    if (animated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      this.animate().alpha(0f).setDuration(500).withEndAction(new Runnable() {

        @Override
        public void run() {
          hide();
        }

      }).start();
    } else {
      // This branch leaves alpha unchanged, unlike hide(), so a later animated show sees dismissed
      // true and resets alpha to 0 first.
      this.setVisibility(GONE);
      dismissed = true;
    }
  }

  public void show(boolean animated) {
    if (animated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      // A dismissed view is invisible, so it is made visible at alpha 0 before the fade-in;
      // without this the animation would run unseen.
      if (dismissed) {
        this.setAlpha(0);
        this.setVisibility(View.VISIBLE);
      }
      this.animate().alpha(1f).setDuration(500).withEndAction(new Runnable() {

        @Override
        public void run() {
          show();
        }

      }).start();
    } else {
      show();
    }
  }

  private class GestureListener extends GestureDetector.SimpleOnGestureListener {

    // Detect a single-click and dismiss the view
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      Log.d(TAG, "Tap confirmed: " + e);
      dismiss(true);
      return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      Log.d(TAG, "Fling event: " + e1 + ", " + e2 + ", " + velocityX + ", " + velocityY);
      boolean swiped = false;
      // Both rules must hold: the horizontal travel must exceed 120 px and the horizontal speed
      // must exceed 200 px/s. Vertical movement is ignored.
      if (Math.abs(e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
        swiped = true;
        dismiss(true);
      }
      return swiped;
    }
  }
}
