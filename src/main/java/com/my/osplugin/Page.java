/*
 * Shows the preview images full screen in a ViewPager with a dot indicator, opening at the page
 * index passed in the NN_IDX extra. The adapter creates one ImageView for each page when the pager
 * asks for it and removes it when the pager discards it.
 */
package com.my.osplugin;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenvilin.keyboard.plugin.theme.oste.R;
import com.my.osplugin.idx.NNIdx;

/**
 * The previews full screen, opened at the page tapped on the front screen (extra NN_IDX).
 */
public class Page extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page);

		ViewPager viewPager = findViewById(R.id.previewvp);
		viewPager.setAdapter(new PagerAdapter() {
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			public int getCount() {
				return FrontActivity.P_COUNT;
			}

			public Object instantiateItem(ViewGroup container, int position) {
				ImageView view = new ImageView(Page.this);
				// The drawable for a page is np_01's id plus position, so the preview drawables
				// need consecutive ids in page order.
				view.setImageResource(R.drawable.np_01 + position);
				view.setScaleType(ImageView.ScaleType.FIT_CENTER);
				container.addView(view);
				return view;
			}

			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Jumps there without animation, and an absent extra opens page 0; the indicator is
		// attached after this so its first selected dot matches this page.
		viewPager.setCurrentItem(getIntent().getIntExtra("NN_IDX", 0), false);

		((NNIdx) findViewById(R.id.dot)).setViewPager(viewPager);
	}
}
