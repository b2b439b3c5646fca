package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

/**
 * This class represents a section link in the Re4ctor dialog model.
 * Section links can be used to navigate from one section in the
 * application to another, e.g. using <code>Menu</code> pages.
 *
 */
public class SectionLink extends ContentObject {

  /**
   * The section this link should navigate to
   */
  public String linkedSection;

  /**
   * Entry point to the linked section
   */
  public String entryPoint;

  /**
   * Whether this section should be persistent, i.e. whether exiting
   * the section should being back into the linked section.
   */
  public boolean persistentSection;

  /**
   * Create a new SectionLink from serialized object.
   *
   * @param in		the in stream to read from
   */
  public SectionLink(DataInputWrapper in) {
    super(in);
    linkedSection = in.readUTF();
    entryPoint = in.readUTF();

    // An empty entry point is stored as null, so callers check for null, not the empty string.
    if (entryPoint.length() == 0) {
      entryPoint = null;
    }

    // The flag follows the entry point in the stream.
    persistentSection = in.readBoolean();
  }

  public int getObjectType() {
    return 8;
  }
}
