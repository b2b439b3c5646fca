package com.drabevan.lc.answers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvovik.ui.view.AlphabeticalScrollView;
import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J36: a list menu styled with the alphabetical scroll: touching a letter of the index moves the list to that letter's first item. */
@RunWith(RobolectricTestRunner.class)
public class J36AlphabetScrollTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void touchedLetterMovesTheListToItsFirstItem() throws Exception {
		app = Jobs.start("alphabet", "Apricot");
		AlphabeticalScrollView index = Jobs.views(app, AlphabeticalScrollView.class, v -> true).get(0);
		View k = Jobs.views(app, TextView.class, v -> v.getParent() == index && "K".contentEquals(v.getText())).get(0);
		float y = (k.getTop() + k.getBottom()) / 2f;
		long t = SystemClock.uptimeMillis();
		index.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, k.getLeft() + 2, y, 0));
		index.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, k.getLeft() + 2, y, 0));
		AppHarness.idle();
		assertEquals(10, Jobs.views(app, ListView.class, v -> true).get(0).getFirstVisiblePosition());
		String screen = app.screenText();
		assertTrue(screen, screen.contains("Kiwi"));
		assertFalse(screen, screen.contains("Jackfruit") || screen.contains("Apricot"));
	}
}
