/*
 * Builds a row of dots, one for each pager page, and keeps the current page's dot selected by
 * listening for page changes. setViewPager needs the pager's adapter already set, since it reads
 * the page count from it.
 */
package com.my.osplugin.idx;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.fenvilin.keyboard.plugin.theme.oste.R;

/**
 * Page indicator: one dot a page of the pager, the current page's dot selected.
 */
public class NNIdx extends LinearLayout {

	public NNIdx(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setViewPager(ViewPager viewPager) {
		removeAllViews();
		// Eight dp in pixels, e.g. 16 px at density 2; each dot gets half that as left and right
		// margin.
		int size = (int) (8 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
			View dot = new View(getContext());
			dot.setBackgroundResource(R.drawable.white_radius);
			LayoutParams lp = new LayoutParams(size, size);
			lp.leftMargin = lp.rightMargin = size / 2;
			addView(dot, lp);
		}
		select(viewPager.getCurrentItem());
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				select(position);
			}
		});
	}

	/**
	 * Only the dot at position ends up selected; a position out of range leaves none selected.
	 */
	void select(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
	}
}
