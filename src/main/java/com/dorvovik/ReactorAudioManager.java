/*
 * Plays audio resources by writing their bytes to one private temporary file, reopening that file,
 * and handing its descriptor to a MediaPlayer. Only one player exists at a time: each play
 * releases the previous one. pause, resume and stop act on the current player and print any
 * exception instead of throwing it. Stopping also deletes the temporary file.
 */
package com.dorvovik;

import android.media.MediaPlayer;

import com.dorvovik.content.ResourceObject;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ReactorAudioManager {
  /**
   * One fixed name, so each play overwrites the data of the previous one.
   */
  public final static String PLAY_DATA_FILENAME = "play_audio_tmp.3gp";

  private MediaPlayer mediaPlayer = null;
  
  private ReactorController reactorController;
	
  /**
   * Holds the stream opened for the current playback; it is replaced on each play.
   */
  private FileInputStream mediaPlayerFileInputStream;

  public ReactorAudioManager(ReactorController reactorController) {
    this.reactorController = reactorController;
  }
  
  /**
   * Does nothing when the resource or its buffer is null; the resource must be a MidpResource.
   */
  public void playAudio(ResourceObject aobj) {
    String name = aobj.resourceId;
    byte[] buf = null;
    MidpResource dr = (MidpResource) aobj.getResource();
    if (dr != null) buf = dr.getResourceBuffer();
    if (buf != null)
      playAudio(buf, aobj.contentType, name);
  }
  
  /**
   * The file is written and closed before it is reopened for reading, so the player sees complete
   * data. Failures are printed and not rethrown.
   */
  public void playAudio(byte[] buf, String contentType, String resourceName) {
    try {
      FileOutputStream fos = getTempFileOutputStream();
      fos.write(buf);
      fos.close();
      FileInputStream fis = getTempFileInputStream();
      mediaPlayerFileInputStream = fis;

      startMediaPlayer(fis.getFD());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public static FileInputStream getTempFileInputStream() throws FileNotFoundException {
    return Re4ctorApplication.currentApp.openFileInput(PLAY_DATA_FILENAME);
  }

  public static FileOutputStream getTempFileOutputStream() throws FileNotFoundException {
    // Mode 0 is Context.MODE_PRIVATE, which truncates any existing file of that name.
    return Re4ctorApplication.currentApp.openFileOutput(PLAY_DATA_FILENAME, 0);
  }
  
  /**
   * Each call releases the previous player and makes a new one.
   */
  private void startMediaPlayer(FileDescriptor fd) {
    try {
      if (mediaPlayer != null) {
        mediaPlayer.release();
      }
      mediaPlayer = new MediaPlayer();
      mediaPlayer.reset();
      mediaPlayer.setDataSource(fd);
      mediaPlayer.prepare();
      mediaPlayer.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Before the first play, mediaPlayer is null; the resulting exception is caught and printed.
   */
  public void pauseAudioPlayer() {
    try {
      mediaPlayer.pause();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reports paused if nothing has been played yet, since mediaPlayer is still null.
   */
  public boolean isPaused() {
    return mediaPlayer == null || !mediaPlayer.isPlaying();
  }

  public void resumeAudioPlayer() {
    try {
      mediaPlayer.start();
    } catch (Exception ede) {
      ede.printStackTrace();
    }
  }

  /**
   * The temporary file is deleted even when stop throws.
   */
  public void stopAudioPlayer() {
    try {
      mediaPlayer.stop();
    } catch (Exception ede) {
      ede.printStackTrace();
    }
    deleteTempFiles();
  }
  
  /**
   * Any failure to delete is ignored.
   */
  public static void deleteTempFiles() {
    try {
      Re4ctorApplication.currentApp.deleteFile(PLAY_DATA_FILENAME);
    } catch (Exception e) { }
  }
}
