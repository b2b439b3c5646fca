package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

/**
 * This class represents a platform request object in the Re4ctor dialog model.
 * Platform requests open a url in the devices default browser.<b>Note:</b> It
 * can be implemented and handled in different ways depending on the device: If
 * the platform does not support opening web pages in a separate browser while
 * keeping the running application alive, it will exit the running application.
 * It may also exit the running application if the device re4ctor is running on
 * has problems with succesive invocations. For more information, please see the
 * documentation for your particular device.
 * 
 */
public class PlatformRequest extends ContentObject {

  /**
   * The url that should be opened in a web browser
   */
  public String requestUrl;

  /**
   * Read straight from the stream; no setter exists.
   */
  private boolean alwaysExit;

  /**
   * Create a new PlatformRequest from a serialized object.
   * 
   * @param in
   *          the in stream to read from
   */
  public PlatformRequest(DataInputWrapper in) {
    super(in);
    requestUrl = in.readUTF();
    // This boolean must follow the URL in the stream.
    alwaysExit = in.readBoolean();
  }

  /**
   * returns true if this platformrequest should always (if supported by the
   * device) exit running application.
   */
  public boolean alwaysExit() {
    return alwaysExit;
  }

  public int getObjectType() {
    return 12;
  }
}
