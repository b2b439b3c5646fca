/*
 * Reads a content item followed by an image and a style; if reading fails, the image stays null
 * and the style stays empty. Its object type is 26.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

public class ImageItem extends ContentObject {
  
  public String itemImage;
  public String itemStyle = "";
  
  public ImageItem(DataInputWrapper input) {
    super(input);
    try {
      itemImage = input.readUTF();
      itemStyle = input.readUTF();
    } catch (Exception e) {
      // Image and style are optional in the input
    }
  }
  
  public int getObjectType() {
    return 26;
  }
}
