/*
 * Shows a list of images in a ViewPager with a page indicator and advances to the next page every
 * ten seconds, wrapping to the first. setImages waits for the pager's next layout to learn its
 * size, builds one ImageView per URI resized to that size, and hands them to the adapter. Drags
 * restart the countdown, and confirmed single taps go to an OnSingleTapListener with the current
 * page index. Detach cancels the timer; attach restarts it once images were set.
 */
package nl.solleria.android.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ImageSlideView extends RelativeLayout {

	private static final int AUTO_SCROLL_TIME = 10000;
	private static String TAG = "imageSlideView";
	private ImagePagerAdapter adapter;
	private CirclePageIndicator indicator;
	/**
	 * Filled inside the layout callback of setImages; the auto-scroll tick uses its size as the
	 * page count.
	 */
	private ArrayList<ImageView> imagesViews;
	private View indicatorBackground;
	private OnSingleTapListener onSingleTapListener;
	private Timer timer;
	private ViewPager viewPager;

	public ImageSlideView(Context context) {
		this(context, null);
	}

	public ImageSlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Inflation must come first, because initBinds looks up the pager and indicator in the
	 * inflated layout.
	 */
	protected void init() {
		initContainer();
		initBinds();
	}

	protected void initContainer() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.image_slide_view, this, true);
	}

	protected void initBinds() {
		viewPager = findViewById(R.id.imagePager);

		imagesViews = new ArrayList<ImageView>();
		adapter = new ImagePagerAdapter(getContext());
		viewPager.setAdapter(adapter);
		indicator = findViewById(R.id.pageIndicator);

	}

	public void setOnSingleTapListener(OnSingleTapListener onSingleTapListener) {
		this.onSingleTapListener = onSingleTapListener;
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

	protected void onImageSingleTap(int imageNumber) {
		if (onSingleTapListener != null) {
			onSingleTapListener.onSingeTap(imageNumber);
		}
	}
	
	public void setImages(final List<String> imageUris) {
		// A null or empty list leaves the current images, indicator and timer unchanged.
		if (imageUris == null || imageUris.size() <= 0) {
			return;
		}

		ViewTreeObserver viewTreeObserver = viewPager.getViewTreeObserver();
		// If the observer is no longer alive, no listener is added and no images load, though the
		// indicator and timer below are still set.
		if (viewTreeObserver.isAlive()) {
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// Removing the listener at once makes this callback run only for the first
					// layout after this call.
					viewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);

					// Pager size in pixels, so Picasso resizes each image to exactly one page
					// before center cropping.
					int w = viewPager.getWidth();
					int h = viewPager.getHeight();

					imagesViews.clear();
					for (String imageUri : imageUris) {
						ImageView teaserImageView = new ImageView(getContext());
						loadImage(Picasso.with(getContext()), imageUri).resize(w, h).centerCrop().into(teaserImageView);
						// imagesViews is cleared above, so calling setImages again replaces the pages.
						imagesViews.add(teaserImageView);
					}
					adapter.setImageViews(imagesViews);

					indicator.setViewPager(viewPager, 0);
					viewPager.setCurrentItem(0);

				}
			});

		}
		// With a single image the indicator is hidden, and INVISIBLE keeps its space in the
		// layout.
		int indicatorVisibility = imageUris.size() > 1 ? View.VISIBLE : View.INVISIBLE;
		indicator.setVisibility(indicatorVisibility);
		addAutoScrollTimer();
		
		
		GestureDetector.OnGestureListener tapListener = new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				//cancel the default auto-scroll timer, let's start from scratch!
				Log.d(TAG, "onScroll; reset autoscroll timer");
				addAutoScrollTimer();
				return super.onScroll(e1, e2, distanceX, distanceY);
			}

			
			// Single taps are reported but not consumed
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				Log.d(TAG, "onSingleTapConfirmed; lets see if this visual has a target");
				int currentItem = viewPager.getCurrentItem();
				onImageSingleTap(currentItem);
				return false;

			}
		};
		
		final GestureDetector gestureDetector = new GestureDetector(getContext(), tapListener);
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning the detector's result lets the ViewPager handle any event the detector
				// does not consume, so swiping between pages keeps working.
				return gestureDetector.onTouchEvent(event);
			}
		});
	
	}

	protected void addAutoScrollTimer() {
		if (timer != null) {
			timer.cancel();
		}

		timer = new Timer();

		Date startDate = new Date(System.currentTimeMillis() + AUTO_SCROLL_TIME);
		timer.schedule(new TimerTask() {

			@Override
			public void run() {

				// The tick runs on the Timer's thread, so the page change is posted to the UI
				// thread.
				post(new Runnable() {

					@Override
					public void run() {
						ViewPager viewPager = findViewById(R.id.imagePager);

						// Until the layout callback fills imagesViews the count is 0, and the tick
						// does nothing.
						final int amountOfPages = imagesViews.size();
						if (amountOfPages > 0) {
							// Wraps around: with 3 pages and page 2 shown, (2 + 1) % 3 = 0 goes
							// back to the first page, animated.
							int nextPage = (viewPager.getCurrentItem() + 1) % amountOfPages;
							viewPager.setCurrentItem(nextPage, true);
						}
					}

				});
			}
		}, startDate, AUTO_SCROLL_TIME);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The auto-scroll stopped on detach starts again once images were set.
		if (timer != null) {
			addAutoScrollTimer();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDetachedFromWindow();
	}

	public interface OnSingleTapListener {
		/**
		 * Receives the zero-based index of the page shown when the tap was confirmed.
		 */
		public void onSingeTap(int imageNumber);
	}
}
