/*
 * Shows a countdown for string form items that carry a "compass_timer" property giving minutes.
 * The timer counts down what remains of those minutes since the survey started. createItemView
 * computes the remaining time, builds a large styled text view and starts a one-second
 * CountDownTimer; its ticks reformat the remaining milliseconds as HH:mm:ss, and disposeItem
 * cancels it. The two-argument constructor leaves surveyStartTime at 0, so elapsed time is then
 * measured from the epoch and the countdown starts at zero.
 */
package com.dorvovik.survey;

import android.os.CountDownTimer;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorvovik.content.ContentObject;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.controller.FormViewController;
import com.dorvovik.ui.controller.form.FormItemController;
import com.dorvovik.ui.view.ReactorTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimerItemController extends FormItemController {
	private ReactorTextView timerTextView = null;
	private Timer timer = null;
	/**
	 * Survey start in epoch milliseconds, copied from the survey instance.
	 */
	private long surveyStartTime;

	public class Timer extends CountDownTimer {
		public Timer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Writes the final zero display, which onTick does not necessarily reach.
			timerTextView.setText("00:00:00");
			cancel();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			timerTextView.setText(getTimeString(millisUntilFinished));
		}

	}

	public TimerItemController(FormViewController formViewController,
			FormItem item) {
		super(formViewController, item);
	}

	public TimerItemController(FormViewController formViewController,
			FormItem item, SurveyInstance surveyInstance) {
		super(formViewController, item);
		surveyStartTime = surveyInstance.surveyStartTime;
	}

	@Override
	public View createItemView() {
		ContentObject contentObject = getItemObject();
		if (contentObject instanceof StringItem) {
			StringItem stringItem = (StringItem) contentObject;
			if (stringItem.hasProperty("compass_timer")) {
				// Minutes to milliseconds, e.g. "5" gives 300000; a non-numeric property throws
				// NumberFormatException.
				long timerTotalMS = Long.parseLong(stringItem
						.getProperty("compass_timer")) * 60 * 1000;
				long now = new Date().getTime();
				long timeElapsed = now - surveyStartTime;
				// Example: a 5-minute timer with 2 minutes elapsed starts at 180000 ms. Once
				// elapsed time reaches the total, the start is clamped to 0 so it is never
				// negative.
				if (timeElapsed < timerTotalMS) {
					timerTotalMS = timerTotalMS - timeElapsed;
				} else {
					timerTotalMS = 0;
				}
				timer = new Timer(timerTotalMS, 1000);

				timerTextView = new ReactorTextView(getContext());
				timerTextView.setMovementMethod(LinkMovementMethod
						.getInstance());
				int txtColor = getSection().getStyleColor(
						"txt-clr", getItemStyleClass(), 0);
				TextProperties textProperties = getSection().getStyleFont(
						"txt-font", getItemStyleClass());
				textProperties.setTextColor(txtColor);

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				layoutParams.weight = 1.0f;
				layoutParams.gravity = Gravity.CENTER;
				timerTextView.setTextProperties(textProperties);
				// Set after setTextProperties, so this 60sp size overrides any size from the style
				// font.
				timerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 60);
				timerTextView.setLayoutParams(layoutParams);
				setupTextView(timerTextView, contentObject);

				RelativeLayout r = new RelativeLayout(getContext());
				// The same layout params object serves both the wrapper and the text view.
				r.setLayoutParams(layoutParams);
				r.addView(timerTextView, layoutParams);
				// Started only after timerTextView exists, because onTick writes to it.
				timer.start();
				return r;
			}
		}
		// Items that are not strings, or lack the property, produce no view.
		return null;
	}

	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Formats a duration as a UTC time of day so the local offset cannot shift it. For example,
	 * 3725000 ms gives 01:02:05. HH is hour of day, so durations of 24 hours or more wrap.
	 */
	private String getTimeString(long millisUntilFinished) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss",
				Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(millisUntilFinished);
	}

	@Override
	public void disposeItem() {
		// Stops further ticks from writing to a view that is no longer used.
		cancelTimer();
	}

}
