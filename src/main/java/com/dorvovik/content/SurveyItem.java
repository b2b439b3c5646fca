package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

/**
 * The <code>SurveyItem</code> class represents an item in a <code>Survey</code>
 *
 * @see Survey
 */
public class SurveyItem {

  /** id of object */
  public String objId;

  /** condition of object */
  public String condition;

  /** Creates a new SurveyItem */
  public SurveyItem() {
  }

  /**
   * Create a new <code>SurveyItem</code> from a serialized object.
   *
   * @param in		the in stream to read from
   */
  public SurveyItem(DataInputWrapper in) {
    // Both fields are read in order, id first.
    objId = in.readUTF();
    condition = in.readUTF();
  }
}
