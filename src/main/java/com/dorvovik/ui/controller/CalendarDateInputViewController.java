/*
 * Shows a month grid with year and month stepping, lets the user pick a date and returns it as an
 * answer packet. Two Calendar objects are shared with CalendarView: selectedCalendar is the chosen
 * date and answer, and showingCalendar is the displayed month. Buttons change one of them and then
 * call updateCalendarUi to refresh the labels and redraw the grid. initController must run before
 * createContentView, because it creates both calendars and the optional date bounds. Validation
 * checks the future, minimum and maximum rules only when the style supplies an error text for
 * each. Mode 1 returns the date with the time of day removed.
 */
package com.dorvovik.ui.controller;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.content.DateInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.ReactorButton;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.CalendarView;
import com.dorvovik.ui.view.ReactorTextView;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CalendarDateInputViewController extends Re4ctorViewController implements InputViewController {
    
    /**
     * Opaque black in ARGB.
     */
    public static final int DEFAULT_TEXT_COLOR = 0xFF000000;
    /**
     * Given the same Calendar objects; updateCalendarUi invalidates it after they change, so it
     * redraws from their current values.
     */
    CalendarView calendar_view;
    Calendar selectedCalendar;
    /**
     * Only the month and year on display; moving it never changes the answer.
     */
    Calendar showingCalendar;
    TextView ytext;
    TextView mtext;
    ReactorTextView label_text;
    /**
     * Null means no bound. Values come from properties holding milliseconds since the epoch.
     */
    Date minimumDate = null;
    Date maximumDate = null;

    /**
     * Both calendars start at the input's initial date. For "min-date" and "max-date", for
     * example, "0" means the epoch instant; a value that is not an integer logs a warning and
     * leaves the bound null.
     */
    public void initController() {
        super.initController();
        
        DateInput di = getDateInput();
        selectedCalendar = Calendar.getInstance();
        selectedCalendar.setTime(di.getInitialDate());

        showingCalendar = Calendar.getInstance();
        showingCalendar.setTime(selectedCalendar.getTime());
        
        String minDateStr = contentObject.getProperty("min-date");
        if (minDateStr != null) {
        	
        	try {
        		minimumDate = new Date(Long.parseLong(minDateStr));
        		Console.println("Minumum date set to: "+minimumDate);
        	}
        	catch(Exception e) {
        		Console.w("Could not parse min date property: "+minDateStr);
        	}
        }
        
        String maxDateStr = contentObject.getProperty("max-date");
        if (maxDateStr != null) {
        	
        	try {
        		maximumDate = new Date(Long.parseLong(maxDateStr));
        		Console.println("Maximum date set to: "+maximumDate);
        	}
        	catch(Exception e) {
        		Console.w("Could not parse max date property: "+maxDateStr);
        	}
        }
                
    }
    
    /**
     * Case-insensitive English month name to a Calendar.MONTH index, for example "March" gives 2.
     * Any other text, including localized names, gives -1.
     */
    public int getMonth(String themonth) {
        if (themonth.toLowerCase().equals("january")) return 0;
        if (themonth.toLowerCase().equals("february")) return 1;
        if (themonth.toLowerCase().equals("march")) return 2;
        if (themonth.toLowerCase().equals("april")) return 3;
        if (themonth.toLowerCase().equals("may")) return 4;
        if (themonth.toLowerCase().equals("june")) return 5;
        if (themonth.toLowerCase().equals("july")) return 6;
        if (themonth.toLowerCase().equals("august")) return 7;
        if (themonth.toLowerCase().equals("september")) return 8;
        if (themonth.toLowerCase().equals("october")) return 9;
        if (themonth.toLowerCase().equals("november")) return 10;
        if (themonth.toLowerCase().equals("december")) return 11;
        return -1;
    }
    
    /**
     * When the "set-month" property compiles to a month name, the month is fixed: showingCalendar
     * is forced to that month and every arrow button is left out. Otherwise set_month stays -1 and
     * both arrow rows are built.
     */
    public View createContentView() {
  
        LinearLayout container = new LinearLayout(this.getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        int set_month = -1;
 
        String set_month_prop = this.getObject().getProperty("set-month");
        if (set_month_prop != null) {
            // The property text is resolved through the section first, so it may be built
            // dynamically rather than written literally.
            String month = this.getSection().getCompiledText(set_month_prop).toString();
            set_month = getMonth(month);
            
        }

        // Only modify the showingCalendar when a month was given.
        if (set_month > -1) {
            if (showingCalendar.get(Calendar.MONTH) != set_month) {
                // If we change the month set the day to the first day of the month 
                // (if we don't we can get something like set_month=1 day=31 when 
                // setting the month to February resulting in the 4 of March).
                showingCalendar.set(Calendar.DAY_OF_MONTH, 1);
            }
            showingCalendar.set(Calendar.MONTH, set_month);
        }
        
        
        this.label_text = new ReactorTextView(getContext());
        this.label_text.setPadding(4,4,4,4);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        container.addView(this.label_text, llp);
        
        ScrollView scroll = new ScrollView(getContext());
        LinearLayout inner_container = new LinearLayout(this.getContext());
        inner_container.setOrientation(LinearLayout.VERTICAL);
        
        // year controls
        TableRow trl1 = new TableRow(getContext()) ;
        if (set_month == -1) {
            trl1.addView(getButton("  <  ", getYearClickListener(-1)));
        }
        this.ytext = new TextView(getContext()) ;
        this.ytext.setTextColor(DEFAULT_TEXT_COLOR);
        this.ytext.setGravity(Gravity.CENTER_HORIZONTAL);
        trl1.addView(this.ytext);
        if (set_month == -1) {
            trl1.addView(getButton("  >  ", getYearClickListener(1)));
        }
        
        trl1.setGravity(Gravity.CENTER_HORIZONTAL);
        
        // month controls
        TableRow trl2 = new TableRow(getContext());
        
        if (set_month == -1) {
            trl2.addView(getButton("  <  ", getMonthClickListener(-1)));
        }
        
        this.mtext = new TextView(getContext());
        this.mtext.setTextColor(DEFAULT_TEXT_COLOR);
        this.mtext.setGravity(Gravity.CENTER_HORIZONTAL);
        
        
        trl2.addView(this.mtext);
        
        if (set_month == -1) {
            trl2.addView(getButton("  >  ", getMonthClickListener(1)));   
        }
        
        trl2.setGravity(Gravity.CENTER_HORIZONTAL );
        
        
        TableLayout tl = new TableLayout(getContext());
        // A style flag can drop the year row entirely; the month row is always added.
        if (!reactorSection.getStyleFlag("dateinput-disable-year-input", getStyleClass(), false)) {
        	tl.addView(trl1);
        }
        
        tl.addView(trl2);
        
        inner_container.addView(tl);
        
        calendar_view = new CalendarView(this.getContext());
        calendar_view.setCalendars(this.selectedCalendar, this.showingCalendar);
        calendar_view.setPadding(2, 2, 2, 2);
        LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        inner_container.addView(calendar_view, llp2);
        
        // The today button appears only if today lies inside the bounds, with a null bound treated
        // as open. A click moves both calendars to now, refreshes the view and then fires the
        // configured target.
        final String today_button_target = this.contentObject.getProperty(PROPERTY_TODAY_BUTTON_TARGET);
        if (today_button_target != null) {
        	if (minimumDate == null || !minimumDate.after(new Date())) {
        		if (maximumDate == null || !maximumDate.before(new Date())) {
        			Button todayButton = getButton("Today", new OnClickListener() {
		                
		                public void onClick(View v) {
		                    Calendar calNow = Calendar.getInstance();
		                    selectedCalendar.setTime(calNow.getTime());
		                    showingCalendar.setTime(calNow.getTime());
		                    updateCalendarUi();
		                    invokeTarget(today_button_target);
		                }
		            });
		            todayButton.setGravity(Gravity.CENTER_HORIZONTAL);
		            inner_container.addView(todayButton);
        			
        		}
        	}
        	
        }
        
        scroll.addView(inner_container);
        container.addView(scroll);
        
        updateCalendarUi();

        
        return container;
    }

    
    /**
     * Name of the content property that holds the today button's target.
     */
    public static String PROPERTY_TODAY_BUTTON_TARGET = "today-button-target";

    /**
     * The label is hidden when the title is null or empty. The month name comes from the default
     * locale's DateFormatSymbols, indexed by Calendar.MONTH, so index 0 is the locale's first
     * month.
     */
    public void updateCalendarUi() {
        String curtitle = getDateInput().objectTitle;
        label_text.setText(curtitle);
        if (curtitle == null || curtitle.length() == 0) {
            label_text.setVisibility(View.GONE);
        }
        else {
            label_text.setVisibility(View.VISIBLE);
        }
        
        DateFormatSymbols dfs = new DateFormatSymbols();
        String [] months = dfs.getMonths();
        mtext.setText(months[showingCalendar.get(Calendar.MONTH)]);
        ytext.setText(Integer.toString(showingCalendar.get(Calendar.YEAR)));
        calendar_view.invalidate();
    }
    
    
    public Button getButton(String text, OnClickListener listener) {
        Button button = new ReactorButton(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }
    
    /**
     * Calendar.add rolls over, so one step forward from the last month shows the first month of
     * the next year.
     */
    public OnClickListener getMonthClickListener(final int steps) {
        OnClickListener listener = new OnClickListener() {

            
            public void onClick(View v) {
                showingCalendar.add(Calendar.MONTH, steps);
                updateCalendarUi();            
            }
        };   
        
        return listener;
    }
    
    public OnClickListener getYearClickListener(final int steps) {
        OnClickListener listener = new OnClickListener() {

            
            public void onClick(View v) {
                // Stepping the year keeps the month; Calendar.add clamps the day if it does not
                // exist in the new year.
                showingCalendar.add(Calendar.YEAR, steps);
                updateCalendarUi();            
            }
        };   
        
        return listener;
    }
    
    public DateInput getDateInput() {
        return (DateInput)contentObject;
    }
    
    /**
     * Styles views only once createContentView has built them. The year, month and grid header use
     * a bold copy of the body font; the label uses "inline-title-txt-font" when that is styled,
     * else a copy of the body font.
     */
    public void revalidate() {
        super.revalidate();
        
        if (label_text != null) {
            TextProperties props = reactorSection.getStyleFont("txt-font", getStyleClass(), new TextProperties());
            props.setTextColor(reactorSection.getStyleColor("txt-clr", getStyleClass(), DEFAULT_TEXT_COLOR));
            // A clone, so making the header bold does not change the body properties passed
            // alongside it.
            TextProperties header = (TextProperties)props.clone();
            header.setFace(Typeface.defaultFromStyle(Typeface.BOLD));
            calendar_view.setFont(props, header);
            ytext.setTypeface(header.getFontFace());
            ytext.setTextSize(header.getPointSize());
            
            mtext.setTypeface(header.getFontFace());
            mtext.setTextSize(header.getPointSize());
            
            TextProperties label_text_props = getSection().getStyleFont("inline-title-txt-font", getStyleClass(), null);
            if (label_text_props == null) {
                this.label_text.setTextProperties((TextProperties)props.clone());
            }
            else {
                this.label_text.setTextProperties(label_text_props);
            }
        }
       
        
        
    }
    
    
    public AnswerPacket getAnswerPacket() {
        AnswerPacket ap = new AnswerPacket(reactorSection.getId(), contentObject.objectId, getDateAnswer());
        return ap;
    }
    
    /**
     * Mode 1 returns only the calendar day at midnight; any other mode returns the full selected
     * instant, including time of day.
     */
    public Date getDateAnswer(){ 
        if (getDateInput().getMode() == 1) {
            return getDateOnly(selectedCalendar);
        }
        return selectedCalendar.getTime();
    }
    
    /**
     * Builds a fresh calendar holding only year, month and day. It normally uses the default time
     * zone, but uses GMT when the config flag is set. For example, in a UTC+2 zone local midnight
     * is 22:00 GMT the day before, whereas with the flag it is 00:00 GMT.
     */
    public Date getDateOnly(Calendar calendar) {
        Calendar called = Calendar.getInstance(TimeZone.getDefault());
        if (Re4ctorApplication.currentApp.getRe4ctorConfig().disableDateInputTimeZoneBugfix) {
        	called = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        }
        
        // Clearing zeroes hour, minute, second and millisecond; otherwise getInstance would keep
        // the current time of day.
        called.clear();
        called.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                
        return called.getTime();
    }

    
    public void setInitialValueFromAnswerPacket(AnswerPacket initvalue) {
        // A packet without a date answer starts the picker at the current moment.
        if (initvalue.dateAnswer != null) {
        	Date date = initvalue.dateAnswer;
        	
        	// removes the GMT offset from the given time when the time zone bugfix is disabled
        	if (Re4ctorApplication.currentApp.getRe4ctorConfig().disableDateInputTimeZoneBugfix && getDateInput().getMode() == 1) {
        		// Example: a stored 00:00 GMT in a UTC+2 zone, minus 2 hours, is 22:00 GMT, which
        		// is 00:00 local on the same calendar day. In a UTC-5 zone the offset is negative,
        		// so 5 hours are added instead.
        		date = new Date(date.getTime() - (long)selectedCalendar.getTimeZone().getOffset(date.getTime()));
        	}
        	
        	
            selectedCalendar.setTime(date);
        }
        else {
            selectedCalendar.setTime(new Date());
        }
        
        // The grid opens on the month of the selection.
        showingCalendar.setTime(selectedCalendar.getTime());
    }
    
    
    /**
     * Checks run in the order future, too early, too late, and the first failure returns false.
     * Each check applies only when its error text is styled. The comparisons use the full selected
     * instant, including time of day.
     */
    public boolean validateAnswer(boolean displayAlertMessage) {
    	String errorText = null;
    	errorText = reactorSection.getStyleString("dateinput-future-date-txt", getStyleClass(), null);
    	if (errorText != null && selectedCalendar.getTime().after(new Date())) {
    		if (displayAlertMessage) {
    			Toast popup = Toast.makeText(this.getContext(), errorText, Toast.LENGTH_SHORT);
    			popup.show();
    		}
    		return false;
    	}

    	errorText = reactorSection.getStyleString("dateinput-too-early-txt", getStyleClass(), null);
    	if (errorText != null && minimumDate != null && selectedCalendar.getTime().before(minimumDate)) {
    		if (displayAlertMessage) {
    			Toast popup = Toast.makeText(this.getContext(), errorText, Toast.LENGTH_SHORT);
    			popup.show();
    		}
    		return false;
    	}
    	
    	
    	errorText = reactorSection.getStyleString("dateinput-too-late-txt", getStyleClass(), null);
    	if (errorText != null && maximumDate != null && selectedCalendar.getTime().after(maximumDate)) {
    		if (displayAlertMessage) {
    			Toast popup = Toast.makeText(this.getContext(), errorText, Toast.LENGTH_SHORT);
    			popup.show();
    		}
    		return false;
    	}
    	
    	return true;
    }
}
