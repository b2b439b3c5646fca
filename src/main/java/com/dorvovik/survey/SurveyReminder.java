/*
 * Wraps one BinaryXmlElement that describes a reminder and reads or writes its attributes by name,
 * with fixed fallbacks for some missing ones. That element is the only state, and every getter and
 * setter goes through it, so changes show up for anyone else holding the same element. Child
 * elements named "interval" and "singular" are wrapped by the inner classes ReminderInterval and
 * SingularReminder, which share the SubReminder view and report TYPE_INTERVAL or TYPE_SINGULAR.
 * fromJSONString and createSubReminder turn JSON text into a BinaryXmlElement first and then wrap
 * it. Both inner classes are non-static, so they can only be built through an existing
 * SurveyReminder, and the sub-reminder factories are instance methods.
 */
package com.dorvovik.survey;

import com.dorvovik.bxml.BinaryXmlElement;

import org.json.JSONException;
import org.json.JSONObject;

public class SurveyReminder {

    public static final String ELEMENT_NAME = "reminder";

    /**
     * Values of the type attribute; getType returns the notification value when the attribute is
     * missing.
     */
    public static final String REMINDER_TYPE_NOTIFICATION = "notification";
    public static final String REMINDER_TYPE_REMINDER = "reminder";

    /**
     * Attribute names used as exact keys by the accessors below; changing a string changes which
     * stored attribute is read or written.
     */
    public static final String ATTRIBUTE_ID = "id";
    public static final String ATTRIBUTE_COMPASS_SURVEY_ID = "compass_survey_id";
    public static final String ATTRIBUTE_START_DATE = "start_date";
    public static final String ATTRIBUTE_END_DATE = "end_date";
    public static final String ATTRIBUTE_TITLE = "title";
    public static final String ATTRIBUTE_TEXT = "text";
    public static final String ATTRIBUTE_VIBRATE = "vibrate";
    public static final String ATTRIBUTE_SOUND = "sound";
    public static final String ATTRIBUTE_SURVEY_OBJECT_ID = "survey_object_id";
    public static final String ATTRIBUTE_TYPE = "type";
    public static final String ATTRIBUTE_OK_CMD = "ok_cmd";
    public static final String ATTRIBUTE_OK_TARGET = "ok_target";
    public static final String ATTRIBUTE_CANCEL_CMD = "cancel_cmd";
    public static final String ATTRIBUTE_CANCEL_TARGET = "cancel_target";
    public static final String ATTRIBUTE_IF = "if";
    public static final String ATTRIBUTE_THEN = "then";
    public static final String ATTRIBUTE_ELSE = "else";

    /**
     * Codes returned by SubReminder.getReminderType: 0 from ReminderInterval, 1 from
     * SingularReminder.
     */
    public static final int TYPE_INTERVAL = 0;
    public static final int TYPE_SINGULAR = 1;

    /**
     * Holds all of this reminder's data; the constructor keeps the given reference rather than
     * copying it.
     */
    BinaryXmlElement binaryXmlElement;

    public SurveyReminder(BinaryXmlElement binaryXmlElement)
    {
        this.binaryXmlElement = binaryXmlElement;
    }


    /**
     * No fallback is passed here, so a missing id comes back however the one-argument getAttribute
     * reports an absent attribute.
     */
    public String getId() {
        return binaryXmlElement.getAttribute(ATTRIBUTE_ID);
    }

    public String getType() {
        return binaryXmlElement.getAttribute(ATTRIBUTE_TYPE, REMINDER_TYPE_NOTIFICATION);
    }

    public String getCompassSurveyId() {
        return binaryXmlElement.getAttribute(ATTRIBUTE_COMPASS_SURVEY_ID);
    }

    public void setCompassSurveyId(String id) {
        binaryXmlElement.addAttribute(ATTRIBUTE_COMPASS_SURVEY_ID, id);
    }

    public String getSurveyObjectId() {
        return binaryXmlElement.getAttribute(ATTRIBUTE_SURVEY_OBJECT_ID);
    }

    public void setSurveyObjectId(String id) {
        binaryXmlElement.addAttribute(ATTRIBUTE_SURVEY_OBJECT_ID, id);
    }

    public String getStartDate() {
        return binaryXmlElement.getAttribute(ATTRIBUTE_START_DATE);
    }

    public void setStartDate(String date) {
        binaryXmlElement.setAttribute(ATTRIBUTE_START_DATE, date);
    }

    public String getEndDate() {
        return binaryXmlElement.getAttribute(ATTRIBUTE_END_DATE);
    }

    public void setEndDate(String date) {
        binaryXmlElement.setAttribute(ATTRIBUTE_END_DATE, date);
    }

    /**
     * Title and text fall back to fixed English strings when their attributes are absent.
     */
    public String getTitle() {
        return binaryXmlElement.getAttribute(ATTRIBUTE_TITLE, "Reminder");
    }

    public void setTitle(String title) {
        binaryXmlElement.setAttribute(ATTRIBUTE_TITLE, title);
    }

    public String getText() {
        return binaryXmlElement.getAttribute(ATTRIBUTE_TEXT, "This is a reminder!");
    }

    public void setText(String text) {
        binaryXmlElement.setAttribute(ATTRIBUTE_TEXT, text);
    }

    /**
     * Both flags default to true, so a reminder vibrates and plays a sound unless the element says
     * otherwise.
     */
    public boolean isVibrate() {
        return binaryXmlElement.getBooleanAttribute(ATTRIBUTE_VIBRATE, true);
    }

    public boolean isPlaySound() {
        return binaryXmlElement.getBooleanAttribute(ATTRIBUTE_SOUND, true);
    }

    public String getOkCmd() {
        // With no ok_cmd attribute, the attribute name itself, "ok_cmd", is returned as the
        // command; getCancelCmd does the same with "cancel_cmd", while both targets fall back to
        // null.
        return binaryXmlElement.getAttribute(ATTRIBUTE_OK_CMD, ATTRIBUTE_OK_CMD);
    }

    public String getOkTarget() {
        return binaryXmlElement.getAttribute(ATTRIBUTE_OK_TARGET, null);
    }

    public String getCancelCmd() {
        return binaryXmlElement.getAttribute(ATTRIBUTE_CANCEL_CMD, ATTRIBUTE_CANCEL_CMD);
    }

    public String getCancelTarget() {
        return binaryXmlElement.getAttribute(ATTRIBUTE_CANCEL_TARGET, null);
    }

    /**
     * Makes one wrapper per child named "interval", in the order getSubElements returns them. Each
     * wrapper holds the child element itself, so setFrequency and the other setters write straight
     * into this reminder's tree.
     */
    public ReminderInterval[] getReminderIntervals() {
        BinaryXmlElement[] subElements = binaryXmlElement.getSubElements(ReminderInterval.ELEMENT_NAME);
        ReminderInterval[] intervals = new ReminderInterval[subElements.length];
        for (int i = 0; i < subElements.length; ++i) {
            intervals[i] = new ReminderInterval(subElements[i]);
        }
        return intervals;
    }

    /**
     * Same pattern as getReminderIntervals, but for children named "singular".
     */
    public SingularReminder[] getSingularReminders() {
        BinaryXmlElement[] subElements = binaryXmlElement.getSubElements(SingularReminder.ELEMENT_NAME);
        SingularReminder[] reminders = new SingularReminder[subElements.length];
        for (int i = 0; i < subElements.length; ++i) {
            reminders[i] = new SingularReminder(subElements[i]);
        }
        return reminders;
    }

    /**
     * If parsing or conversion throws JSONException or NullPointerException, the trace is printed
     * and null is returned, so callers must check for null.
     */
    public static SurveyReminder fromJSONString(String jsonString) {
        SurveyReminder reminder = null;
        try {
            JSONObject json = new JSONObject(jsonString);
            BinaryXmlElement xml = new BinaryXmlElement(json);
            reminder = new SurveyReminder(xml);
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        return reminder;
    }

    /**
     * Uses the same error handling as fromJSONString. It also returns null when the parsed
     * element's name matches neither sub-reminder kind.
     */
    public SubReminder createSubReminder(String jsonString)
    {
        SubReminder subReminder = null;
        try {
            JSONObject json = new JSONObject(jsonString);
            BinaryXmlElement xml = new BinaryXmlElement(json);
            subReminder = createSubReminder(xml);
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        return subReminder;
    }

    /**
     * Chooses the wrapper by element name. For example, an element named "singular" becomes a
     * SingularReminder whose getReminderType is 1, and one named "reminder" gives null.
     */
    public SubReminder createSubReminder(BinaryXmlElement xml)
    {
        SubReminder subReminder = null;
        if(ReminderInterval.ELEMENT_NAME.equals(xml.getName()))
        {
            subReminder = new ReminderInterval(xml);
        }
        else if(SingularReminder.ELEMENT_NAME.equals(xml.getName()))
        {
            subReminder = new SingularReminder(xml);
        }
        return subReminder;
    }

    /**
     * Returns the raw if/then/else strings with no default; nothing here evaluates them.
     */
    public String getIf() {
        return binaryXmlElement.getAttribute(ATTRIBUTE_IF);
    }

    public String getThen() {
        return binaryXmlElement.getAttribute(ATTRIBUTE_THEN);
    }

    public String getElse() {
        return binaryXmlElement.getAttribute(ATTRIBUTE_ELSE);
    }

    /**
     * Returns the live element, not a copy, so a caller's edits change this reminder.
     */
    public BinaryXmlElement getBinaryXmlElement()
    {
        return binaryXmlElement;
    }


  /**
   * Lets callers handle either child kind through one type; getReminderType tells them apart, and
   * getBinaryXmlElement exposes the underlying child.
   */
  public interface SubReminder
  {
      public boolean getAlwaysShow();

      public int getReminderType();

      public BinaryXmlElement getBinaryXmlElement();
  }


    /**
     * Wraps one "interval" child; as a non-static inner class it needs an enclosing SurveyReminder
     * to be created.
     */
    public class ReminderInterval implements SubReminder
    {

        public static final String ELEMENT_NAME = "interval";

        public static final String ATTRIBUTE_ID = "id";
        public static final String ATTRIBUTE_FREQUENCY = "frequency";
        public static final String ATTRIBUTE_FROM = "from";
        public static final String ATTRIBUTE_TO = "to";
        public static final String ATTRIBUTE_ALWAYS_SHOW = "always_show";
        public static final String ATTRIBUTE_IF = "if";
        public static final String ATTRIBUTE_THEN = "then";
        public static final String ATTRIBUTE_ELSE = "else";

        private BinaryXmlElement intervalXml;

        public ReminderInterval(BinaryXmlElement intervalXml) {
            this.intervalXml = intervalXml;
        }

        public String getFrequency() {
            // Reads the attribute twice and maps a null result to "0". For example, with no
            // frequency attribute the result is "0", and with frequency="30" it is "30".
            return (intervalXml.getAttribute(ATTRIBUTE_FREQUENCY) == null) ? "0" : intervalXml.getAttribute(ATTRIBUTE_FREQUENCY);
        }

        public void setFrequency(String frequency) {
            intervalXml.setAttribute(ATTRIBUTE_FREQUENCY, frequency);
        }

        /**
         * The from and to hours are kept as plain strings, with no parsing or range check in this
         * class.
         */
        public String getFromHour() {
            return intervalXml.getAttribute(ATTRIBUTE_FROM);
        }

        public void setFromHour(String fromHour) {
            intervalXml.setAttribute(ATTRIBUTE_FROM, fromHour);
        }

        public String getToHour() {
            return intervalXml.getAttribute(ATTRIBUTE_TO);
        }

        public void setToHour(String toHour) {
            intervalXml.setAttribute(ATTRIBUTE_TO, toHour);
        }

        public String getIf() {
            return intervalXml.getAttribute(ATTRIBUTE_IF);
        }

        public String getThen() {
            return intervalXml.getAttribute(ATTRIBUTE_THEN);
        }

        public String getElse() {
            return intervalXml.getAttribute(ATTRIBUTE_ELSE);
        }


        /**
         * Defaults to false when absent, the opposite of the reminder-level vibrate and sound
         * defaults.
         */
        public boolean getAlwaysShow() {
            return intervalXml.getBooleanAttribute(ATTRIBUTE_ALWAYS_SHOW, false);
        }

        public int getReminderType() {
            return TYPE_INTERVAL;
        }

        public BinaryXmlElement getBinaryXmlElement() {
            return intervalXml;
        }
    }

    /**
     * Wraps one "singular" child, a reminder tied to a single date string instead of a repeating
     * frequency.
     */
    public class SingularReminder implements SubReminder
    {

        public static final String ELEMENT_NAME = "singular";

        public static final String ATTRIBUTE_ID = "id";
        public static final String ATTRIBUTE_DATE = "date";
        public static final String ATTRIBUTE_ALWAYS_SHOW = "always_show";
        public static final String ATTRIBUTE_IF = "if";
        public static final String ATTRIBUTE_THEN = "then";
        public static final String ATTRIBUTE_ELSE = "else";

        private BinaryXmlElement singularXml;

        public SingularReminder(BinaryXmlElement singularXml) {
            this.singularXml = singularXml;
        }

        /**
         * The date is returned and stored unparsed; its format is whatever the element holds.
         */
        public String getDate() {
            return singularXml.getAttribute(ATTRIBUTE_DATE);
        }

        public void setDate(String date) {
            singularXml.setAttribute(ATTRIBUTE_DATE, date);
        }

        public String getIf() {
            return singularXml.getAttribute(ATTRIBUTE_IF);
        }

        public String getThen() {
            return singularXml.getAttribute(ATTRIBUTE_THEN);
        }

        public String getElse() {
            return singularXml.getAttribute(ATTRIBUTE_ELSE);
        }

        /**
         * Like the interval form, this is false unless always_show is set on this child.
         */
        public boolean getAlwaysShow() {
            return singularXml.getBooleanAttribute(ATTRIBUTE_ALWAYS_SHOW, false);
        }

        public int getReminderType() {
            return TYPE_SINGULAR;
        }

        public BinaryXmlElement getBinaryXmlElement() {
            return singularXml;
        }
    }
}
