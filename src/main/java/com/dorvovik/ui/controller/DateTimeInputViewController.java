package com.dorvovik.ui.controller;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.dorvovik.content.DateInput;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Time input for a DateInput; the picker is seeded from initialDateString and minutes are snapped
 * to the "minute-interval" style.
 */
public class DateTimeInputViewController extends Re4ctorViewController {

    private TimePicker timePicker = null;
    private MyTime initTime = null;

    public static final String PROPERTY_TIMELIMIT_MIN = "timelimit_min";
    public static final String PROPERTY_TIMELIMIT_MAX = "timelimit_max";

    @Override
    public View createContentView() {
        String target = ((DateInput)getObject()).initialDateString;

        setTimeInitials(target);
        timePicker = createTimePicker();
        // initTime is always set; a null initialDateString leaves it at 00:00.
        setClock(initTime.myHour,initTime.myMinute, timePicker);

        LinearLayout holder = new LinearLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        if(hasInlineTitle() && currentScreenSupportsInlineTitle()){
        	holder.addView(createInlineTitleView(),params);
        }

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.CENTER;
        holder.addView(timePicker, params2);

        holder.setOrientation(LinearLayout.VERTICAL);

        return holder;
    }

    public TimePicker createTimePicker(){
        final TimePicker timePicker = new TimePicker(getContext());
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){
            public void onTimeChanged (final TimePicker view, final int hourOfDay, final int minute){
                // swap in a no-op listener so adjusting the clock does not re-enter this method
                view.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){
                    public void onTimeChanged (TimePicker viewInner, int hourOfDayInner, int minuteInner){
                    }});
                    setClock(hourOfDay, minute, view);
                    view.setOnTimeChangedListener(this);
            }
        });
        return timePicker;
    }

    public int getHour(){
        return timePicker.getCurrentHour();
    }

    public int getMinute(){
        return timePicker.getCurrentMinute();
    }

    // rounds the minute to the nearest step of the "minute-interval" style
    private int forceMinute(int minStr){
        // An interval of 1 or less leaves the minute unchanged apart from 60 becoming 0.
        int interval = getSection().getStyleInteger("minute-interval", getStyleClass(), 1);
        if (interval > 1)
        {
        	int chunk = (int) (minStr / interval) * interval;
        	int remainder = minStr - chunk;
        	int rem = interval - remainder;

        	// Example with interval 15 and minute 38: chunk 30, remainder 8; 16 >= 15 rounds up to
        	// 45, while minute 31 (remainder 1) stays on 30. An exact multiple stays on chunk.
        	if (remainder * 2 >= interval)
        	{
        		if (rem != interval)
	        	{
	        		minStr = chunk + interval;
	        	}
        		else
	        	{
	        		minStr = chunk;
	        	}
        	}
        	else
        	{
        		minStr = chunk;
        	}
        }
        // Rounding 58 up with interval 15 gives 60, which is wrapped to 0; setClock advances the
        // hour.
        return (minStr == 60) ? 0 : minStr; //don't support 60
    }

    /**
     * Strips leading zeros but always keeps at least one character, so "00" becomes "0".
     */
    private String getPreZerosOff(String nString){
        while( nString.indexOf("0")== 0 && nString.length()>1) nString= nString.substring(1, nString.length());
        return nString;
    }

    private class MyTime{
        int myHour = 0;
        int myMinute = 0;

        public void assingMyTime(String target){
            // An empty string leaves the time at 00:00.
            if(target.compareTo("")!=0){
                parseTime(target);
            }
        }

        private void parseTime(String target){
            if(target.compareTo("__now") == 0){
                Calendar c= Calendar.getInstance();
                c.setTimeZone(TimeZone.getDefault());
                c.setTimeInMillis(System.currentTimeMillis());
                myHour=c.get(Calendar.HOUR_OF_DAY);
                myMinute=c.get(Calendar.MINUTE);
            }else{

                // Expects "H:M:..." with at least two colons; a string without a second colon
                // makes the minute substring throw.
                int posOne = target.indexOf(":");
                int posTwo = target.indexOf(":",posOne + 1);

                String hour = target.substring(0, posOne);
                hour = getPreZerosOff(hour);
                String minute = target.substring(posOne+1,posTwo);
                minute = getPreZerosOff(minute);
                myHour= Integer.parseInt(hour);
                myMinute= Integer.parseInt(minute);
            }
        }

        private int compareMyTime(int hour,int minute){
            //returns -1 if my time is lower, 1 if is up and 0 if are the same
            if(myHour<hour) return -1;
            if(myHour>hour) return 1;
            if(myMinute<minute) return -1;
            if(myMinute>minute) return 1;
            return 0;
        }
    }

    private void setTimeInitials(String target){
        initTime = new MyTime();
        if(target!=null){
            initTime.assingMyTime(target);
        }
    }

    private void setClock(int nHour, int nMinute, TimePicker tp){
        int minute = forceMinute(nMinute);
        if (minute == 0 && nMinute >= 30) nHour = (nHour + 1) % 24;
        // The minute goes first: setting the hour fires the listener with the minute shown, and
        // an old minute that rounds up would move the hour on.
        tp.setCurrentMinute(minute);
        tp.setCurrentHour(nHour);
    }

    @Override
    public boolean currentScreenSupportsInlineTitle(){
    	return true;
    }

}
