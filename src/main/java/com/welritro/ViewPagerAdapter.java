/*
 * Feeds a ViewPager from a fixed list of animation views. Each page adds the view at its position
 * to the container and returns the view itself as the page key. isViewFromObject matches that key
 * by identity, and destroyItem detaches the view again.
 */
package com.welritro;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;

import java.util.List;

/**
 * One page per animation view. A null list gives no pages.
 */
public class ViewPagerAdapter extends PagerAdapter {
	private List<LottieAnimationView> views;

	public ViewPagerAdapter(List<LottieAnimationView> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views == null ? 0 : views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A view can have only one parent, so it is added here and must be removed in destroyItem
		// before the same position is built again.
		View view = views.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
