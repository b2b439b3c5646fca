package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

/**
 * This class represents a SMS object in the Re4ctor dialog model.
 * SMS objects send a SMS from the device to a specified number.
 *
 */
public class SMS extends ContentObject {

  /** SMS phone number */
  public String smsNumber;

  /** SMS text */
  public String smsText;

  /** Command to execute on success */
  public String successTarget;

  /** Command to execute on failure */
  public String failTarget;

  /**
   * Create a new SMS from serialized object.
   *
   * @param in		the in stream to read from
   */
  public SMS(DataInputWrapper in) {
    super(in);

    smsNumber = in.readUTF();
    smsText = in.readUTF();
    successTarget = in.readUTF();
    failTarget = in.readUTF();
  }

  /**
   * creates a <code>SMS</code> that is a copy of <code>p_sms</code>.
   *
   * @param p_sms	SMS to make copy of.
   */
  public SMS(SMS p_sms) {
    // Only the id and SMS fields are copied; other base object state is not.
    super(p_sms.getObjectId());
    smsNumber = p_sms.smsNumber; 
    smsText = p_sms.smsText; 
    successTarget = p_sms.successTarget; 
    failTarget = p_sms.failTarget; 
  }


  public int getObjectType() {
    return 13;
  }
}
