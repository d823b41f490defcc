/*
 * Serves a ViewPager pages that are the given ImageView objects themselves. instantiateItem adds
 * the view at a position to the container and returns it as the page key, and isViewFromObject
 * matches by identity. After setImageViews, getItemPosition keeps any page whose view is still in
 * the list, at its new index.
 */
package nl.solleria.android.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the image views given to setImageViews, one image a page.
 */
public class ImagePagerAdapter extends PagerAdapter {

	private Context context;
	private List<ImageView> imageViews = new ArrayList<ImageView>();

	public ImagePagerAdapter(Context context) {
		this.context = context;
	}

	public void setImageViews(List<ImageView> imageViews) {
		this.imageViews = imageViews;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return imageViews.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// Pages whose image view was replaced by setImageViews are dropped.
		int position = imageViews.indexOf(object);
		return position >= 0 ? position : POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = imageViews.get(position);
		// destroyItem removes this same view again, which lets it be added back when the page
		// returns.
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
