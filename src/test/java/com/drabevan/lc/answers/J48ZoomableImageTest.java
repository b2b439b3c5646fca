package com.drabevan.lc.answers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J48: an image XmlObject (38) shows its picture resource, and spreading two fingers zooms it in. */
@RunWith(RobolectricTestRunner.class)
public class J48ZoomableImageTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void pinchZoomsThePicture() throws Exception {
		app = Jobs.start("zoom", "Show map");
		app.tap("Show map");
		assertTrue(AppHarness.waitFor(() -> !Jobs.views(app, ImageView.class,
				v -> v.getDrawable() instanceof BitmapDrawable && v.getDrawable().getIntrinsicWidth() == 40).isEmpty(), 10000));
		ImageView iv = Jobs.views(app, ImageView.class, v -> v.getDrawable() instanceof BitmapDrawable
				&& v.getDrawable().getIntrinsicWidth() == 40).get(0);
		float before = scale(iv);
		long t = SystemClock.uptimeMillis();
		iv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		iv.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 90, 110));
		iv.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, 60, 140));
		iv.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 140));
		assertEquals(before * 4, scale(iv), before * 0.5f);
	}

	private static float scale(ImageView iv) {
		float[] v = new float[9];
		iv.getImageMatrix().getValues(v);
		return v[Matrix.MSCALE_X];
	}

	/** Two fingers on one line at x = a and x = b. */
	private static MotionEvent twoFingers(long t, int action, float a, float b) {
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		p[1].id = 1;
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		c[0].x = a;
		c[0].y = 100;
		c[1].x = b;
		c[1].y = 100;
		return MotionEvent.obtain(t, t + 10, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
