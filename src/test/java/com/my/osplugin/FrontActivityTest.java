/*
 * Robolectric tests of the front screen: the preview pager and its dots, the download tip and
 * button text depending on whether the keyboard app is installed, the top group's slide on short
 * screens, taps on a preview and on the phone frame, and the three outcomes of the button.
 * Installed apps are faked by registering a resolve entry for an intent with the shadow package
 * manager.
 */
package com.my.osplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvilin.keyboard.plugin.theme.oste.R;
import com.my.osplugin.idx.NNIdx;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FrontActivityTest {
	Application app;

	@Before
	public void noConfigServer() {
		app = RuntimeEnvironment.getApplication();
		// An empty url makes the app ask no server, so only built-in strings reach the screen.
		StubConfig.pointAt("");
	}

	static FrontActivity open() {
		// setup takes the activity through create, start and resume, so its views and listeners
		// exist when a test reads them.
		return Robolectric.buildActivity(FrontActivity.class).setup().get();
	}

	void install(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "installed.app";
		info.activityInfo.name = "installed.app.Main";
		// From here, queries for this intent resolve to one activity, which is how the screen sees
		// the keyboard app or the market as installed.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	static void assertSelectedDot(NNIdx dots, int page) {
		for (int i = 0; i < dots.getChildCount(); i++) {
			// Only the dot at page may be selected; the message names the dot that fails.
			assertEquals("dot " + i, i == page, dots.getChildAt(i).isSelected());
		}
	}

	static String text(FrontActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void frontScreenShowsPreviewsTipAndButton() {
		FrontActivity a = open();
		ViewPager pager = a.findViewById(R.id.previewvp);
		NNIdx dots = a.findViewById(R.id.dot);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(4, dots.getChildCount());
		assertSelectedDot(dots, 0);
		assertEquals(a.getString(R.string.downtips, a.getString(R.string.kb_app_name)), text(a, R.id.download_textview));
		assertEquals(View.VISIBLE, a.findViewById(R.id.download_textview).getVisibility());
		assertEquals(a.getString(R.string.downbtn), text(a, R.id.app_btn));

		// Reopening after faking the keyboard app's action changes the button to the enable text
		// and hides the tip.
		install(new Intent(app.getString(R.string.kb_app_action)));
		a = open();
		assertEquals(a.getString(R.string.enable), text(a, R.id.app_btn));
		assertEquals(View.GONE, a.findViewById(R.id.download_textview).getVisibility());
	}

	@Test
	@Config(qualifiers = "h400dp")
	public void topGroupSlidesUpOnlyWhenItReachesTheButtons() {
		View top = open().findViewById(R.id.main_top);
		// Runs posted layout work and animations for a second so the slide has ended before
		// translation is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View bottom = ((View) top.getParent()).findViewById(R.id.main_bottom);
		// At 400dp high the top group would overlap the buttons, so it must move up until its
		// drawn bottom meets main_bottom's top, within half a pixel.
		assertTrue(top.getTranslationY() < 0);
		assertEquals(bottom.getTop(), top.getBottom() + top.getTranslationY(), 0.5f);

		RuntimeEnvironment.setQualifiers("h800dp");
		top = open().findViewById(R.id.main_top);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// At 800dp there is room, so the top group stays in place.
		assertEquals(0f, top.getTranslationY(), 0f);
	}

	@Test
	public void swipeMovesTheSelectedDot() {
		FrontActivity a = open();
		((ViewPager) a.findViewById(R.id.previewvp)).setCurrentItem(2);
		assertSelectedDot(a.findViewById(R.id.dot), 2);
	}

	@Test
	public void tapOnPreviewOpensPageAtThatPreview() {
		FrontActivity a = open();
		ViewPager pager = a.findViewById(R.id.previewvp);
		pager.setCurrentItem(2, false);
		// Runs pending layout so the pager has placed its children and scrolled to page 2.
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The visible child is the one whose left edge equals the pager's scroll offset; only
			// it gets the click.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				pager.getChildAt(i).performClick();
			}
		}
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(Page.class.getName(), started.getComponent().getClassName());
		assertEquals(2, started.getIntExtra("NN_IDX", -1));

		// Page must open on the tapped index carried in NN_IDX, with the matching dot selected.
		Page page = Robolectric.buildActivity(Page.class, started).setup().get();
		assertEquals(2, ((ViewPager) page.findViewById(R.id.previewvp)).getCurrentItem());
		assertSelectedDot(page.findViewById(R.id.dot), 2);
	}

	@Test
	public void tapOnPhoneFrameGoesBackToFirstPreview() {
		FrontActivity a = open();
		ViewPager pager = a.findViewById(R.id.previewvp);
		pager.setCurrentItem(3, false);
		a.findViewById(R.id.phone_white).performClick();
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void buttonStartsKeyboardAppOrMarketOrShowsError() {
		FrontActivity a = open();
		a.findViewById(R.id.app_btn).performClick();
		// With nothing installed the click ends in an error toast, delivered once the looper
		// idles.
		ShadowLooper.idleMainLooper();
		assertEquals(a.getString(R.string.error), ShadowToast.getTextOfLatestToast());

		Uri market = Uri.parse("market://details?id=" + a.getString(R.string.kb_app_pack));
		// Once the market URI resolves, the same click opens the market details page for the
		// keyboard app's package.
		install(new Intent(Intent.ACTION_VIEW, market));
		a.findViewById(R.id.app_btn).performClick();
		assertEquals(market, shadowOf(a).getNextStartedActivity().getData());

		// With the keyboard app's action installed too, the click starts that action instead and
		// passes this app's package name in EXTRA_PACKAGE.
		install(new Intent(a.getString(R.string.kb_app_action)));
		a.findViewById(R.id.app_btn).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(a.getString(R.string.kb_app_action), started.getAction());
		assertEquals(a.getPackageName(), started.getStringExtra(FrontActivity.EXTRA_PACKAGE));
	}
}
