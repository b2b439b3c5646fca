/*
 * Carries an event's source, a message and optional data. The shorter constructors default the
 * message to "" and the data to null. Fields are package-visible and otherwise exposed only
 * through getters, with no setters.
 */
package com.dorvovik;

public class ReactorEventObject {
       
    Object eventSource;
    String eventMessage;
    Object eventData;

    public ReactorEventObject(Object eventSource) {
      this.eventSource = eventSource;
      this.eventMessage = "";
      this.eventData = null;
    }

    public ReactorEventObject(Object eventSource, String eventMessage) {
        this.eventSource = eventSource;
        this.eventMessage = eventMessage;
        this.eventData = null;
    }
    
    public ReactorEventObject(Object eventSource, String eventMessage, Object data) {
        this.eventSource = eventSource;
        this.eventMessage = eventMessage;
        this.eventData = data;
    }
    
    @Override
    public String toString() {      
        // String.valueOf prints "null" for missing data or source instead of throwing.
        return "Event msg= " + eventMessage + " class=" + ReactorEventObject.class.getName() + " data=" + String.valueOf(eventData) + " source=" + String.valueOf(eventSource);
    }
    
    public Object getDataObject() {
      return eventData;
    }
    
    public String getMessage() {
      return eventMessage;
    }
    
    public Object getSource() {
      return eventSource;
    }
}
