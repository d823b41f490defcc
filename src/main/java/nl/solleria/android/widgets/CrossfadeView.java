/*
 * Stacks its children in one frame and crossfades from one child to the next on a repeating timer,
 * wrapping after the last child. The timer starts in the constructor and again on each attach. It
 * ticks on a Timer thread and posts each step to the UI thread. setImageURIs replaces all children
 * with ImageViews loaded through Picasso, and the next layout then restarts the fade at the first
 * child.
 */
package nl.solleria.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CrossfadeView extends FrameLayout {

  protected static final int AUTO_FADE_TIME = 5000;
  protected static final int FADE_ANIMATION_TIME = 1000;

  protected int autoFadeTime;
  protected int fadeAnimationTime;
  protected Timer timer;
  /**
   * Index of the child faded in last; onLayout sets it to -1 so that the next step lands on 0.
   */
  protected int viewIndex;
  protected View currentView = null;

  public CrossfadeView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);

  }

  public CrossfadeView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.CrossfadeView);
    autoFadeTime = styledAttrs.getInteger(R.styleable.CrossfadeView_autoFadeTime, AUTO_FADE_TIME);
    fadeAnimationTime = styledAttrs.getInteger(R.styleable.CrossfadeView_fadeAnimationTime, FADE_ANIMATION_TIME);

    styledAttrs.recycle();

  	// This must run after autoFadeTime is read, because the schedule uses it as both delay and
  	// period.
  	addAutoScrollTimer();
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      
      
      // A layout pass with new children (none shown yet) restarts the fade on child 0.
      if (currentView == null || indexOfChild(currentView) < 0) {
        viewIndex = -1;
        fadeToNext();
      }
  }
  
  protected void fadeTo(View next) {
    // The outgoing child fades to alpha 0 while the incoming one fades to 1 over the same
    // fadeAnimationTime, which gives the crossfade.
    if (currentView != null) {
      currentView.animate().alpha(0f).setDuration(fadeAnimationTime);
    }
    if (next != null) {
      next.animate().alpha(1f).setDuration(fadeAnimationTime);
    }
    currentView = next;
  }

  protected void fadeToNext() {
    if (getChildCount() > 0) {
      // Wraps around: with 3 children and viewIndex 2, the next index is (2 + 1) % 3 = 0. From -1
      // it is 0. With no children nothing happens.
      viewIndex = (viewIndex + 1) % getChildCount();
      fadeTo(getChildAt(viewIndex));
    }
  }

  protected void addAutoScrollTimer() {
    // Cancelling first keeps a single schedule running when this is called again, as on each
    // attach.
    if (timer != null) {
      timer.cancel();
    }

    timer = new Timer();

    final Date startDate = new Date(System.currentTimeMillis() + autoFadeTime);

    timer.schedule(new TimerTask() {

      @Override
      public void run() {

        // The TimerTask runs on the Timer's own thread, so post moves fadeToNext onto the UI
        // thread.
        post(new Runnable() {

          @Override
          public void run() {
            fadeToNext();
          }

        });
      }
    }, startDate, autoFadeTime);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The timer stopped on detach starts again.
    addAutoScrollTimer();
  }

  @Override
  protected void onDetachedFromWindow() {
    timer.cancel();
    super.onDetachedFromWindow();
  }

  protected RequestCreator loadImage(Picasso picasso, String uriStr) {
    RequestCreator creator;
    if (uriStr.startsWith("asset://")) {
      String assetsUri = uriStr.replace("asset://", "file:///android_asset/");
      creator = picasso.load(assetsUri);
      
      
    } else if (uriStr.startsWith("res://")) {
      String resourceIdStr = uriStr.substring(6); // string length --> 6
      try {
        int resourceId = Integer.parseInt(resourceIdStr);
        creator = picasso.load(resourceId);
      } catch (NumberFormatException nfe) {
        throw new RuntimeException(nfe);
      }

    } else {
      creator = picasso.load(uriStr);
    }
    
    return creator;
  } 


  public void setImageURIs(List<String> imageUris) {
    
    removeAllViews();
    
    for (String imageUri : imageUris) {
      ImageView imageView = new ImageView(getContext());
      // fit() waits until the ImageView is measured and scales the image to that size. The image
      // arrives asynchronously.
      loadImage(Picasso.with(getContext()), imageUri).fit().centerCrop().into(imageView);
      addView(imageView);
    }
    
  }
}
