/*
 * Draws a month as a 7 by 7 grid, with weekday initials in the first row and day numbers in the
 * six rows below, and lets a finger pick a day. The two Calendar objects passed to setCalendars
 * are held and changed in place. showingCalendar decides which month is drawn and takes the
 * touched day. selectedCalendar is overwritten with that day when the finger lifts, which moves
 * the highlight. setCalendars must be called before any touch, and before anything except the
 * background can be drawn. onDraw recomputes the cell size that selectDayAt uses to find the
 * touched cell.
 */
package com.dorvovik.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.dorvovik.Console;
import com.dorvovik.ui.TextProperties;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Abstraction for a calendar with a selected month and selected day date.
 */
public class CalendarView extends View {

	/**
	 * Colors are ARGB ints; this one is fully opaque black.
	 */
	int textColor = 0xFF000000;

	int backgroundColor = 0xFFEEDDFF;

	int selectorColor = 0xFFAA99FF;

	Paint textPaint = new Paint();

	Paint boldTextPaint = new Paint();

	Paint linePaint = new Paint();

	Paint selectorPaint = new Paint();

	/**
	 * One header row plus six week rows.
	 */
	int rowCount = 7;

	int columnCount = 7;

	/**
	 * These defaults apply only until the first onDraw replaces them with sizes derived from the
	 * view.
	 */
	int cellWidth = 34;

	int cellHeight = 22;

	Calendar selectedCalendar;

	Calendar showingCalendar;

	DateFormatSymbols dateFormatSymbols;

	public CalendarView(Context context) {
		super(context);

		this.textPaint.setColor(textColor);
		this.textPaint.setAntiAlias(true);
		this.textPaint.setTextAlign(Paint.Align.RIGHT);

		this.boldTextPaint.setColor(textColor);
		this.boldTextPaint.setAntiAlias(true);
		this.boldTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		this.boldTextPaint.setTextAlign(Paint.Align.RIGHT);

		this.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent evt) {
				// Down, move and up each move the touched day in showingCalendar; only up copies
				// it into selectedCalendar. A cancelled gesture therefore changes the shown day
				// but not the selection. Any other action returns false.
				int action = evt.getAction();
				if (action == MotionEvent.ACTION_DOWN
						|| action == MotionEvent.ACTION_MOVE
						|| action == MotionEvent.ACTION_UP) {
					selectDayAt(evt.getX(), evt.getY());
					if (action == MotionEvent.ACTION_UP) {
						selectedCalendar.setTime(showingCalendar.getTime());
					}
					return true;
				}
				return false;
			}
		});

	}

	public void setTextColor(int color) {
		this.textColor = color;
		this.textPaint.setColor(color);
		this.boldTextPaint.setColor(color);
	}

	public void setCalendars(Calendar selectedCalendar, Calendar showingCalendar) {
		this.selectedCalendar = selectedCalendar;
		this.showingCalendar = showingCalendar;
		// The symbols use the default locale and supply the weekday names in the header row.
		this.dateFormatSymbols = new DateFormatSymbols();
	}

	public void setFont(TextProperties textFont, TextProperties boldFont) {
		this.textPaint.setTypeface(textFont.getFontFace());
		this.textPaint.setTextSize(textFont.getPointSize());
		this.setTextColor(textFont.getTextColor());

		this.boldTextPaint.setTypeface(boldFont.getFontFace());
		// Both paints take their size from textFont; boldFont supplies only the typeface.
		this.boldTextPaint.setTextSize(textFont.getPointSize());
	}

	protected void onMeasure(int widthSpec, int heightSpec) {
		setMeasuredDimension(measureWidth(widthSpec), measureHeight(heightSpec));
	}

	private int measureWidth(int measureSpec) {
		// 240 pixels is the preferred width whenever the parent does not fix it.
		return getMeasurement(measureSpec, 240);
	}
	
	private int measureHeight(int measureSpec) {
		float ascent = this.textPaint.ascent();
		float descent = this.textPaint.descent();
		// Each row gets one and a half line heights, truncated. For example, ascent -11 and
		// descent 3 give 21, so 147 plus the vertical padding.
		return getMeasurement(measureSpec, 
				(int) ((descent - ascent) * 1.5) * rowCount 
				+ getPaddingTop() + getPaddingBottom());
	}

	private int getMeasurement(int measureSpec, int preferred) {
		int specSize = MeasureSpec.getSize(measureSpec);
		int measurement = 0;
		switch(MeasureSpec.getMode(measureSpec)) {
			case MeasureSpec.EXACTLY:
				// This means the widget must be this size
				measurement = specSize;
				break;
			case MeasureSpec.AT_MOST:
				// The widget can be as large as it wants up to specSize
				measurement = Math.min(preferred, specSize);
				break;
			default:
				// UNSPECIFIED takes the preferred size unchanged.
				measurement = preferred;
				break;
		}
		Console.println("getting measuerement: "+measurement+" (preferred="+preferred+")");
		return measurement;
	}

	public int getDayOfMonthStartIndex() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(this.showingCalendar.getTime());
		cal.set(Calendar.DAY_OF_MONTH, 1);
		// The offset of day 1 from the first day of the week is 0 to 6, and the method returns 1
		// minus that offset. That is the day number of the top-left day cell; values of 0 or less
		// draw blank. With weeks starting on Sunday and the 1st on a Wednesday, the offset is 3
		// and the result is -2. The first three cells are blank and day 1 sits in column 3.
		int startDay = -((cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7);
		if (cal.getFirstDayOfWeek() == Calendar.MONDAY && startDay == 1) {
			startDay = startDay - 7;
		}
		return startDay + 1;
	}
	
	protected void onDraw(Canvas canvas) {
		// The background is painted even when the calendars are unset.
		canvas.drawColor(backgroundColor);
		
		if (this.selectedCalendar != null && this.dateFormatSymbols != null && this.showingCalendar != null) {

			linePaint.setColor(textColor);
			linePaint.setStyle(Paint.Style.STROKE);
			
			// Integer division leaves any leftover pixels unused at the right and bottom.
			cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / columnCount;
			cellHeight = (getHeight() - getPaddingTop() - getPaddingBottom()) / rowCount;
			
			// getWeekdays is indexed by Calendar.SUNDAY to Calendar.SATURDAY, 1 to 7, with an
			// empty entry at 0.
			String [] dayNames = this.dateFormatSymbols.getWeekdays();
			
			int firstDayIndex = this.showingCalendar.getFirstDayOfWeek();
			
			int day = getDayOfMonthStartIndex();
			
			int maxDays = this.showingCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			
			int selectedDay = -1;
			// The selected day is highlighted only when it lies in the shown month and year; -1
			// means none.
			if (this.selectedCalendar.get(Calendar.YEAR) 
					== this.showingCalendar.get(Calendar.YEAR)
					&& this.selectedCalendar.get(Calendar.MONTH) 
					== this.showingCalendar.get(Calendar.MONTH)) {
				selectedDay = this.selectedCalendar.get(Calendar.DAY_OF_MONTH);
			}
			
			int todayDay = -1;
			Calendar today = Calendar.getInstance();
			if (today.get(Calendar.YEAR) 
					== this.showingCalendar.get(Calendar.YEAR)
					&& today.get(Calendar.MONTH) 
					== this.showingCalendar.get(Calendar.MONTH)) {
				todayDay = today.get(Calendar.DAY_OF_MONTH);
			}

			String dayLabel;
			float x, y;
			for (int row = 0; row < this.rowCount; row++) {
				int top = getPaddingTop() + (row * cellHeight);
				int bottom = top + cellHeight;
				for (int column = 0; column < columnCount; column++) {
					int left = getPaddingLeft() + (column * cellWidth);
					int right = left + cellWidth;
					Paint activePaint = this.textPaint;
					canvas.drawRect(left, top, right, bottom, linePaint);
					// draw text
					dayLabel = null;
					if (row == 0) {
						dayLabel = "" + dayNames[firstDayIndex++].charAt(0);
						// Wraps from 8 back to 1 and skips the empty entry 0, so the header starts
						// at the first day of the week.
						if (firstDayIndex >= dayNames.length) {
							firstDayIndex = 1;
						}
						activePaint = this.boldTextPaint;
					} else {
						// day counts every cell after the header, blanks included, so it matches
						// each cell's label; selectDayAt repeats the same count.
						if (day <= 0 || day > maxDays) {
							dayLabel = "";
						} else {
							// draw highlight
							if (selectedDay != -1 && selectedDay == day) {
								this.selectorPaint.setColor(this.selectorColor);
								// Inset 2 pixels at the top left and 1 at the bottom right, with
								// corners of radius 4.
								canvas.drawRoundRect(new RectF(left + 2, top + 2, right - 1, bottom - 1), 4, 4, 
										this.selectorPaint);
							}
							dayLabel = "" + (day);
							// highlight today
							if (todayDay != -1 && todayDay == day) {
								activePaint = this.boldTextPaint;
							}
						}
						day++;
					}
					// Text is right aligned 5 pixels inside the cell. The baseline is raised by
					// the descent plus 2, so descenders stay inside the cell.
					x = right - 5;
					y = bottom - activePaint.descent() - 2;
					canvas.drawText(dayLabel, x, y, activePaint);
				}
			}
		}
	}

	public void selectDayAt(float x, float y) {
		Console.println("selecting day at "+x+","+y);
		int dayNo = getDayOfMonthStartIndex();
		int maxDays = showingCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Walks the same cells in the same order as onDraw, with row 0 skipped, so dayNo equals
		// the label of the cell being tested. A hit on a blank cell, on the header or outside the
		// grid selects nothing.
		for (int row = 1; row < rowCount; row++) {
			int top = getPaddingTop() + (row * cellHeight);
			int bottom = top + cellHeight;
			for (int column = 0; column < columnCount; column++) {
				int left = getPaddingLeft() + (column * cellWidth);
				int right = left + cellWidth;
				if (x >= left && x < right && y >= top && y < bottom
						&& dayNo > 0 && dayNo <= maxDays) {
					Console.println("SELECTED row:"+row+" col:"+column+" day:"+dayNo);
					// Only the day of the month changes. invalidate schedules a redraw, which runs
					// after the touch handler has copied the day into selectedCalendar on up.
					showingCalendar.set(Calendar.DAY_OF_MONTH, dayNo);
					invalidate();
					return;
				} else {
					dayNo++;
				}
			}
		}
	}

	public Calendar getSelectedCalendar() {
		return this.selectedCalendar;
	}

	public Calendar getShowingCalendar() {
		return this.showingCalendar;
	}
	
	/**
	 * Overrides the View method so it only stores the color that onDraw paints. The change shows
	 * at the next redraw.
	 */
	public void setBackgroundColor(int bgColor) {
		this.backgroundColor = bgColor;
	}
	
	public void setSelectorColor(int color) {
		this.selectorColor = color;
	}
	
}
