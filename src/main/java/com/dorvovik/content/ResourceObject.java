package com.dorvovik.content;

import android.graphics.Bitmap;

import com.dorvovik.Console;
import com.dorvovik.io.DataInputWrapper;

/**
 * This class represents a resource object in the re4ctor dialog
 * model. Resources are used to hold additional data needed for the
 * dialog. For instance, if an image is used, the ImageInput component
 * can be used to display the image on the screen. The image will be
 * fetched and loaded by the client application according to dialog
 * design.
 *
 */
public class ResourceObject extends ContentObject {

  public static final String AUDIO_SOURCE_ALERT_INFO = "__info";
  public static final String AUDIO_SOURCE_ALERT_CONFIRMATION = "__confirmation";
  public static final String AUDIO_SOURCE_ALERT_ALARM = "__alarm";
  public static final String AUDIO_SOURCE_ALERT_WARNING = "__warning";
  public static final String AUDIO_SOURCE_ALERT_ERROR = "__error";
  
  /**
   * the resource id
   */
  public String resourceId;

  /**
   * the resource type specifier
   */
  public String contentType;

  /**
   * true if resource should be preloaded
   */
  public boolean shouldPreload;

  /**
   * true if resource may be cached
   */
  public boolean mayCache;

  /**
   * Alt text used by ImageInput
   */
  public String altText;

  /**
   * width of the image
   */
  public int imageWidth;

  /** Height of the image */
  public int imageHeight;

  /** The width of each frame, identical frames if 0*/
  public int frameWidth;

  /** The height of each frame, identical frames if 0 */
  public int frameHeight;

  /** the display time of each frame, in millis */
  public int frameTime;
  
  /** Length of audio */
  public long resourceDuration = -1;

  private Object loadedResource = null;

  public boolean useFileSystem = false;

  public boolean directFilesystem = false;

  public int cachePriority = 0;
  
  public int resourceType;
  
  /**
   * Create a new Resource Object from serialized object.
   *
   * @param in		the in stream to read from
   * @param rt		the resource type
   */
  public ResourceObject(DataInputWrapper in, int rt) {
    super(in);
    resourceType = rt;
    try {
      // The type value picks the field layout: 10, 11 and 17 each read a different sequence; any
      // other type reads nothing beyond the base object.
      if (resourceType == 10) {
	resourceId = in.readUTF();
	altText = in.readUTF();
	imageWidth = in.readInt();
	imageHeight = in.readInt();
        frameWidth = in.readInt();
        frameHeight = in.readInt();
        frameTime = in.readInt();
	shouldPreload = in.readBoolean();
	mayCache = in.readBoolean();
        useFileSystem = in.readBoolean();
        directFilesystem = in.readBoolean();
        cachePriority = in.readShort();
	readPropertiesSafe(in);
      } else if (resourceType == 11) {
	resourceId = in.readUTF();
	contentType = in.readUTF();
	shouldPreload = in.readBoolean();
	mayCache = in.readBoolean();
        // Names starting with the alert prefixes are never cached, whatever the stream says.
        if (this.isSpecialAudio()) {
          mayCache = false;
        }
	// Duration keeps -1 when it is not read.
	resourceDuration = in.readLong();
        useFileSystem = in.readBoolean();
        directFilesystem = in.readBoolean();
        cachePriority = in.readShort();
	readPropertiesSafe(in);
      } else if (resourceType == 17) {
	resourceId = in.readUTF();
	contentType = in.readUTF();
	shouldPreload = in.readBoolean();
	mayCache = in.readBoolean();
	imageWidth = in.readInt();
	imageHeight = in.readInt();
	resourceDuration = in.readLong();
        useFileSystem = in.readBoolean();
        directFilesystem = in.readBoolean();
        cachePriority = in.readShort();
	readPropertiesSafe(in);
      }
    } catch (Throwable t) {
      // A failed read is logged and construction still finishes, so fields not reached keep their
      // defaults.
      Console.println("Running towards old server", t);
    }
  }

  /**
   * Returns the framecount, computed from the image and frame
   * dimensions.
   */
  public int getFrameCount() {
    // Any zero or negative dimension means one frame, which also avoids division by zero below.
    if (imageWidth <= 0 ||
	imageHeight <= 0 ||
	frameWidth <= 0 ||
	frameHeight <= 0) {
      return 1;
    }

    // Whole frames per row times whole frames per column; for example 100x40 with 20x20 frames
    // gives 5 * 2 = 10.
    return imageWidth / frameWidth * (imageHeight / frameHeight);
  }

  /**
   * Get the framebitmap for the frame given.
   */
  public Bitmap getFrameFromBitmap(int frame, Bitmap image) {

    // Frames are numbered row by row; with 5 columns, frame 7 is at x 2, y 1. frameWidth and
    // frameHeight must be positive here.
    int columns = imageWidth / frameWidth;
    int y = frame / columns;
    int x = frame % columns;
    
    return Bitmap.createBitmap(image, x * frameWidth, y * frameHeight, frameWidth, frameHeight);
  }
  
  /**
   * Get the framedelay for the frame given.
   * @return the framedelay given
   */
  public int getFrameDuration(int frame) {
    // Every frame uses the same delay; the frame index is not used.
    return frameTime;
  }
  
  private boolean isSpecialAudio() {
    // Needs resourceId to be set, which holds once the type 11 branch has read it.
    if (resourceId.startsWith(AUDIO_SOURCE_ALERT_ALARM)) {
      return true;
    }
    if (resourceId.startsWith(AUDIO_SOURCE_ALERT_CONFIRMATION)) {
      return true;
    }
    if (resourceId.startsWith(AUDIO_SOURCE_ALERT_ERROR)) {
      return true;
    }
    if (resourceId.startsWith(AUDIO_SOURCE_ALERT_INFO)) {
      return true;
    }
    if (resourceId.startsWith(AUDIO_SOURCE_ALERT_WARNING)) {
      return true;
    }
    return false;
  }

  public boolean isLoadingProtocolSpecified() {
    return resourceId.indexOf("://") != -1;
  }
  
  /**
   * Return object type represented by this object.
   *
   * @return object type
   */
  public int getObjectType() {
    return resourceType;
  }
  
  public Object getResource() {
    return loadedResource;
  }
  
  public void setResource(Object res) {
    loadedResource = res;
  }
}
