/*
 * Reads an image upload object from the stream: commands, title, initial locator, image type,
 * counted lists of alternative locators and types, style, default command and properties. The
 * placeholder and initial image come from properties and fall back to empty text when unset; its
 * object type is 15.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

public class ImageInput extends DisplayableObject {
  public static final String TARGET_MACRO_UPLOAD = "__upload";
  public static final String TARGET_MACRO_NEW = "__new";
  public static final String TARGET_MACRO_CAPTURE = "__capture";
  public static final String TARGET_MACRO_NEXT = "__gotonext";
  public static final String TARGET_MACRO_PREVIOUS = "__gotoprevious";
  
  /**
   * The (initial) image locator
   */
  public String mediaLocator;
  
  public String[] altLocators;
  public String[] altTypes;

  private String imageType;
  
  public ImageInput(final DataInputWrapper input) {
    super(input);
    
    super.readCommands(input);
    setTitle(input.readUTF());
    
    mediaLocator = input.readUTF();
    imageType = input.readUTF();
    // Each list is a short count followed by that many strings; the locator and type lists are
    // read separately, so their lengths come from the stream independently.
    altLocators = new String[(int)input.readShort()];
    for (int i = 0; i < altLocators.length; i ++) {
      altLocators[i] = input.readUTF();
    }

    altTypes = new String[(int)input.readShort()];
    for (int i = 0; i < altTypes.length; i ++) {
      altTypes[i] = input.readUTF();
    }
    setStyle(input.readUTF());
    defaultCommand = input.readUTF();
    
    // Read properties defensively
    readPropertiesSafe(input);
  }
  
  public String getImageType() {
    // An empty type string is returned as null.
    if (imageType.length() == 0) {
      return null;
    }
    return imageType;
  }
  
  /**
   * Get placeholder image for the uploader
   * @return
   */
  public String getPlaceholder() {
    return getPropertyString("placeholder", "");
  }
  
  /**
   * Get the initial image of the image uploader 
   * 
   * @return
   */
  public String getInitialImage() {
    return getPropertyString("initial-value", "");
  }

  public int getObjectType() {
    return 15;
  }
}
