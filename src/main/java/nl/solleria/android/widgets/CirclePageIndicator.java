/*
 * Draws a row of circles for a ViewPager, one per adapter page, with the current page's circle
 * filled and the rest outlined. The indicator registers itself as the pager's page change
 * listener. onPageSelected keeps currentPage in step and redraws. Scroll, selection and state
 * events are passed on to an optional listener set with setOnPageChangeListener. onDraw reads the
 * page count from the pager's adapter on every pass, so notifyDataSetChanged only needs to redraw.
 */
package nl.solleria.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows one dot per page of a ViewPager, the dot of the current page filled.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.WHITE);
		// Two density-independent pixels turned into screen pixels, so the outline looks the same
		// on any display.
		strokePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		fillPaint.setColor(Color.WHITE);
	}

	@Override
	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		viewPager.addOnPageChangeListener(this);
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		viewPager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// No pager, or a pager without an adapter, counts as zero pages and draws nothing.
		int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
		if (count == 0) {
			return;
		}
		// Sizes follow the view: height 40 gives radius 10 and centres 30 apart. With width 200
		// and three pages, left = (200 - 60) / 2 = 70, so the centres fall at 70, 100 and 130,
		// centred across the view.
		float radius = getHeight() / 4f;
		float spacing = radius * 3;
		float left = (getWidth() - spacing * (count - 1)) / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * spacing, y, radius, i == currentPage ? fillPaint : strokePaint);
		}
	}
}
