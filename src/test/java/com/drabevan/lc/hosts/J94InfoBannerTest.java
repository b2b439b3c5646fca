package com.drabevan.lc.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J94: with no ad view supplied, an info screen shows the built-in banner, which opens its link. */
@RunWith(RobolectricTestRunner.class)
public class J94InfoBannerTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void infoScreenShowsTheBuiltInBannerThatOpensItsLink() throws Exception {
		app = new AppHarness("src/test/resources/hosts/banner");
		app.start();
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser.standin";
		browser.activityInfo.name = "Browser";
		shadowOf(app.controller.get().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://ads.example/offer")), browser);
		app.show("Start info survey");
		assertTrue(AppHarness.waitFor(() -> app.server.received().stream().anyMatch(m -> "__ls(801,5)".equals(m.get("id"))), 5000));
		AppHarness.waitFor(() -> false, 500);
		app.tap("Start info survey");
		assertTrue("screen was:\n" + app.screenText(), AppHarness.waitFor(() -> app.screenText().contains("Thanks for joining"), 5000));
		View banner = bannerImage(app.controller.get().getWindow().getDecorView());
		assertNotNull("no 37x11 banner image on screen", banner);
		((View) banner.getParent()).performClick();
		Intent opened = shadowOf(app.controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://ads.example/offer", opened.getDataString());
	}

	private static View bannerImage(View v) {
		if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth() == 37) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = bannerImage(((ViewGroup) v).getChildAt(i));
				if (f != null) return f;
			}
		}
		return null;
	}
}
