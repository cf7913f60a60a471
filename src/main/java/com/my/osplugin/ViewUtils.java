package com.my.osplugin;

import android.view.View;
import android.view.ViewTreeObserver;

public class ViewUtils {

	/**
	 * Runs action once, just before view is next drawn (after layout), then stops listening.
	 * drawThisFrame is returned to the pre-draw pass: false skips this frame.
	 */
	public static void doOnPreDraw(final View view, final boolean drawThisFrame, final Runnable action) {
		view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				view.getViewTreeObserver().removeOnPreDrawListener(this);
				action.run();
				return drawThisFrame;
			}
		});
	}
}
