package com.drabevan.lc.answers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/** J36: a list menu with a search bar: typing filters its items, tapping an item opens its target. */
@RunWith(RobolectricTestRunner.class)
public class J36MenuTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void searchFiltersItemsAndAnItemOpensItsTarget() throws Exception {
		app = Jobs.start("menu", "Leek");
		List<EditText> search = Jobs.views(app, EditText.class, e -> "Search".contentEquals(e.getHint()));
		assertEquals(1, search.size());
		// the search row's field is covered by a view that takes the tap
		((ViewGroup) search.get(0).getParent()).getChildAt(1).performClick();
		AppHarness.idle();
		EditText bar = Jobs.views(app, EditText.class, e -> "Search".contentEquals(e.getHint()) && e != search.get(0)).get(0);
		bar.setText("ca");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		String screen = app.screenText();
		assertFalse(screen, screen.contains("Leek") || screen.contains("Apple"));
		app.tap("Carrot");
		Jobs.waitShown(app, "Carrots are orange");
	}
}
