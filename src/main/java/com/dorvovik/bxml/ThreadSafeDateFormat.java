/*
 * Wraps one SimpleDateFormat so that each use goes through a method synchronized on the wrapper.
 * SimpleDateFormat keeps changing internal state while it parses and formats. The wrapper lets one
 * static instance, like those in BinaryXmlElement, be shared across threads; setting the time zone
 * or calendar takes the same lock.
 */
package com.dorvovik.bxml;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
* use SimpleDateFormat safely in multithreaded environment
*/
public class ThreadSafeDateFormat {
  
  private SimpleDateFormat df;
  
  public ThreadSafeDateFormat(String pattern) {
    df = new SimpleDateFormat(pattern);
  }

  public ThreadSafeDateFormat(String pattern,Locale locale) {
    df = new SimpleDateFormat(pattern,locale);
  }


  public synchronized String format(Date sourceDate) {
    return df.format(sourceDate);
  }

  public synchronized Date parse(String source) throws ParseException {
    return df.parse(source);
  }

  public synchronized String toPattern(){
    return df.toPattern();
  }

  public synchronized void setCalendar(Calendar newCalendar) {
    this.df.setCalendar(newCalendar);
  }

  public synchronized Calendar getCalendar(){
    return this.df.getCalendar();
  }

  public synchronized void setTimeZone(TimeZone zone) {
    this.df.setTimeZone(zone);
  }

  public synchronized TimeZone getTimeZone(){
    return this.df.getTimeZone();
  }


}
