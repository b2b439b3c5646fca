/*
 * Hosts a SurfaceView as its only child and plays video on it through a MediaPlayer that lives
 * only as long as the surface. surfaceCreated builds the player and its MediaController;
 * surfaceDestroyed records whether playback was running and at what position, then releases the
 * player. A setVideo overload loads content and prepares it synchronously. Once both onPrepared
 * and onVideoSizeChanged have fired, the surface is laid out to the letterboxed video rect and the
 * recorded position and play state are restored. Boolean flags for prepared, running, completed,
 * focused and error state back the MediaPlayerControl methods, and lifecycle events go to the
 * VideoViewCallback.
 */
package com.drabevan.say.ui.controllers;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorActivity;
import com.dorvovik.ReactorController;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class SayUIReactorVideoView extends ViewGroup implements SurfaceHolder.Callback, MediaController.MediaPlayerControl,
										MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * Obtained from surfaceView and handed to each new MediaPlayer as its display.
	 */
	private SurfaceHolder         surfaceHolder;
	/**
	 * Null whenever no surface exists; it is created in surfaceCreated and released and nulled in
	 * destroyVideoPlayer.
	 */
	private MediaPlayer           mediaPlayer;
	private SurfaceView           surfaceView;
	private MediaController       mediaController;
	/**
	 * When null, createVideoPlayer anchors the controller to this view instead.
	 */
	private View                  mediaControllerAnhorView;
	private boolean               mediaControllerEnabled                                = true;
	private boolean               autoStartEnabled                                = true;
	/**
	 * Set by startVideoPlayer and cleared by stopVideoPlayer, so a start requested before the
	 * player exists is carried out as soon as surfaceCreated builds it.
	 */
	private boolean               hasTriedToStartPlayer = false;
	/**
	 * Set only in onPrepared; the position, duration and seek methods act on the player only while
	 * this is true.
	 */
	private boolean               isMediaPrepared                                 = false;
	private boolean               isVideoSizeKnown                                = false;
	private boolean               isPlayerRunning                                 = false;
	private boolean               isPlayerCompleted                               = false;
	/**
	 * Reset only in createVideoPlayer, so onError reports at most one error per player instance.
	 */
	private boolean               isPlayerError = false;
    /**
     * True after start or pause, false after stop or on a new player; isPlayerFocused() also
     * reports false once playback has completed.
     */
    private boolean               isPlayerFocused = false;
	private VideoViewCallback     videoViewCallback;
	            boolean           onDestroyVideoPlaying                           = false; //set when the surface is destroyed to remember media state
	            int               onDestroyMediaPosition                          = -1;    //set when the surface is destroyed to remember media state
	    /**
	     * Size and offset of the last rect computed by getVideoSurfacePosition, in the coordinates
	     * of the box it was given.
	     */
	    public int                destw                                           = 0;
	    public int                desth                                           = 0;
	    public int                posx                                            = 0;
	    public int                posy                                            = 0;

	
	/**
	 * Video view client for callback support
	 * @param c
	 * @param client
	 */
	public SayUIReactorVideoView(Context c, VideoViewCallback client)
	{ 
		super(c); 
		videoViewCallback = client;
		// The surface must exist and be registered for callbacks before it is added, since the
		// player is built only from surfaceCreated.
		createVideoSurface(c);
		addView(surfaceView);
	}
    public void createVideoSurface(Context c)
    {
        surfaceView = new SurfaceView(c);
        surfaceHolder = surfaceView.getHolder(); 
        surfaceHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
    	Console.println("surfaceCreated()");
    	try
        {
    		// Guards against building a second player if the surface is recreated while one still
    		// exists.
    		if(mediaPlayer == null)
    		{
	        	createVideoPlayer(); 
	        	// The client is told right after the player and controller exist, before any
	        	// pending start is honoured.
	        	videoViewCallback.onVideoPlayerInitialized(this);
	        	if(hasTriedToStartPlayer)
	        		startVideoPlayer();
    		}
        }
        catch(Exception e)
        {
        	// Any failure while building the player is only printed, leaving mediaPlayer as
        	// whatever was assigned before the exception.
        	e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    	Console.println("surfaceChanged(holder,"+format+","+width+","+height+")");
        // A new surface size triggers onLayout, which recomputes the video rect.
        requestLayout();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // State is captured before stopVideoPlayer clears the running flag, so
        // onPreparedAndVideoSizeKnown can resume on the next player.
        onDestroyVideoPlaying  = isPlaying();
        // A finished video is recorded as position 0, so it restarts from the beginning rather
        // than seeking to its end.
        if(isPlayerCompleted)
            onDestroyMediaPosition = 0;
        else
           onDestroyMediaPosition = getCurrentPosition();
        Console.println("setting onDestroyVideoPlaying="+onDestroyVideoPlaying+" onDestroyMediaPosition="+onDestroyMediaPosition);
        // stopVideoPlayer also clears hasTriedToStartPlayer, so resuming after recreation depends
        // on onDestroyVideoPlaying, not on the pending-start flag.
        stopVideoPlayer();
        destroyVideoPlayer();
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {		
    	for(int i=0;i<getChildCount();i++)
    	{
    		View child=getChildAt(i);
    		if(child == surfaceView)
    		{
	    		// The rect is computed in this view's own coordinates, so the box starts at 0,0
	    		// and spans the view's width and height.
	    		Rect videoRect=getVideoSurfacePosition(0,0,r-l,b-t);
	    		Console.println("Setting video surface rect: "+videoRect.toShortString());
	    		child.layout(videoRect.left, videoRect.top, videoRect.right, videoRect.bottom);
	    		// Notifies the client once for each layout pass in which the surface child is
	    		// positioned.
	    		videoViewCallback.onLayoutChanged();
    		}
    	}
    }
    
    /**
     * Returns the rect where the surface has to be placed in the 
     * bounding rectangle given.
     * 
     * @param l
     * @param t
     * @param r
     * @param b
     * @return
     */
    public Rect getVideoSurfacePosition(int l, int t, int r, int b)
    {
    	// Floats keep the scale ratio fractional; the pixel sizes are truncated to int only at the
    	// end.
    	float videoWidth;
    	float videoHeight;
        // getVideoWidth is 0 until the size is known, so the fallback is also used for a player
        // that has no video size yet.
        if (mediaPlayer != null && mediaPlayer.getVideoWidth()>0)
        {
        	videoWidth = mediaPlayer.getVideoWidth();
        	videoHeight = mediaPlayer.getVideoHeight();
        }
        else //no video player present; use default values to get rect for surface
        {
	    	Console.println("Mediaplayer not yet created - could not get actual video size");
        	videoWidth = 176;
            videoHeight= 144;
        }
        float screenWidth = (r-l);
        float screenHeight = (b-t);
    	// The smaller of the two scale factors fits the whole video inside the box while keeping
    	// its aspect ratio, then it is centred; for example a 1280x720 video in an 800x600 box
    	// gives ratios 0.625 and 0.833, so 0.625 is used, producing 800x450 at offset 0,75.
    	float ratio = Math.min(screenWidth/videoWidth, screenHeight/videoHeight);
        destw = (int) (videoWidth*ratio);
        desth = (int) (videoHeight*ratio);
        posx = l +(int)(screenWidth-destw)/2;
        posy = t +(int)(screenHeight-desth)/2;
        return new Rect(posx, posy, posx+destw, posy+desth);
    }
    
    /**
     * Create the video player. Must be called everytime the surface is created.
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    public void createVideoPlayer() throws IllegalArgumentException, IllegalStateException, IOException
    {
    	// Each player starts with all state flags reset, and it receives callbacks through this
    	// view.
    	mediaPlayer = new MediaPlayer();
        mediaPlayer.setDisplay(surfaceHolder);
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setOnVideoSizeChangedListener(this); 
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        isMediaPrepared=false;
        isVideoSizeKnown=false;
        isPlayerRunning=false;
        isPlayerCompleted=false;
        isPlayerFocused=false;
        isPlayerError=false;
        
        // The controller needs an Activity context, taken from the global reactor controller
        // rather than from this view's own context.
        Re4ctorActivity rootActivity=ReactorController.reactorController.rootActivity;
        createMediaController(rootActivity, 
        		mediaControllerAnhorView != null ? mediaControllerAnhorView : this );
        if( mediaControllerEnabled)
        	mediaController.setEnabled(true);
        else
        	mediaController.setEnabled(false);
    }

    public void createMediaController(Context c, View anchorView)
    {
        mediaController = new MediaController(c);
        mediaController.setAnchorView(anchorView); 
        // The controller drives playback through this view's MediaPlayerControl methods, not the
        // MediaPlayer directly, so the state flags stay consistent.
        mediaController.setMediaPlayer(this);
    }
    
    /**
     * Popup the media controller
     */
    public void popupMediaController()
    {
    	if(mediaController != null && !mediaController.isShowing())
    		mediaController.show();
    }
    /**
     * Hide the media controller
     */
    public void hideMediaController()
    {
    	if(mediaController != null && mediaController.isShowing())
    		mediaController.hide();
    }
    /**
     * Returns true if the mediacontroller is currently showing
     * @return boolean
     */
    public boolean isMediaControllerShowing()
    {
    	return mediaController !=null ? mediaController.isShowing() : false;
    }
    
    /**
     * Release the media player and hide the media controller.
     */
    public void destroyVideoPlayer()
    {
    	if(mediaPlayer!=null)
    	{
    		// After release the player cannot be reused; a new one is built only on the next
    		// surfaceCreated.
    		mediaPlayer.release();
    		mediaPlayer = null;
    		if(mediaController!=null)
    			mediaController.hide();
    	}
    }
    
    /**
     * Start video. Only works when the surface has been initialized
     */
    public void startVideoPlayer()
    {   this.hasTriedToStartPlayer=true;
    
    	if(mediaPlayer == null) 
    	{
    		Console.w("Cannot start media, mediaPlayer is null");
    		return;
    	}
    	
    	// Prevents calling start on a player that is already playing.
    	if(isPlayerRunning) //already running
    		return;
    	
    	mediaPlayer.start();
    	isPlayerRunning=true;
    	// Starting again after completion clears the completed state, so isPlaying reports true.
    	isPlayerCompleted=false;
        isPlayerFocused=true;
    }
    
    /**
     * Stop the video player but do not release the player. 
     * Use the destroyVideoPlayer() to release the player.
     */
    public void stopVideoPlayer()
    {   this.hasTriedToStartPlayer=false;
        
        if(mediaPlayer!=null)
    	    mediaPlayer.pause();
        isPlayerRunning=false;
        isPlayerFocused=false;
    }
    
    /**
     * Pauses the video player
     */
    public void pauseVideoPlayer()
    {
    	if(mediaPlayer!=null)
    	    mediaPlayer.pause();
    	// Unlike stopVideoPlayer, a pause keeps the view focused and leaves any pending-start
    	// request untouched.
    	isPlayerRunning=false;
    	isPlayerFocused=true;
    }
    
    
    /**
     * Set video by the video path.
     * @param videoPath
     */
    public void setVideo(String videoPath)
    {
    	if(mediaPlayer== null)
    	{
    		Console.println("Cannot set video to "+videoPath+" - no mediaPlayer");
    		return;
    	}
    	Console.println("Setting video to "+videoPath);
    	try
    	{
    		if(videoPath.startsWith("file://"))
    		{
    			FileInputStream inputStream=new FileInputStream(videoPath.substring(7));
    			Console.println("Setting data source using file descriptor "+inputStream.toString());
    			mediaPlayer.setDataSource(inputStream.getFD());
    			// The stream is closed right after setDataSource has been given its descriptor.
    			inputStream.close();
    		}
    		else
    		{
    			Re4ctorActivity rootActivity=ReactorController.reactorController.rootActivity;
    	        mediaPlayer.setDataSource(rootActivity, Uri.parse(videoPath));
    		}

            // prepare blocks until the media is ready; any failure here or in setDataSource is
            // printed and swallowed, leaving isMediaPrepared false.
            mediaPlayer.prepare();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    
    /**
     * Set  video by asset file. Follow this example:
     * 
     * AssetFileDescriptor afd=getAssets().openFd("videos/bunny/big_buck_bunny.3gp");
     * 
     * @param afd
     */
    public void setVideo(AssetFileDescriptor afd)
    {
    	try
    	{
    		Console.println("Setting data source using asset file descriptor");
    		// The offset and length restrict playback to the asset's slice of a shared file
    		// descriptor.
    		mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.prepare();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Set video by file descriptor.
     */
    public void setVideo(FileDescriptor fd)
    {
    	try
    	{
    		Console.println("Setting data source using file descriptor "+fd.toString());
    		mediaPlayer.setDataSource(fd);
            mediaPlayer.prepare();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	Console.println("onMeasure: "+widthMeasureSpec+"x"+heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    	super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    // implements MediaController.MediaPlayerControl
    public int getBufferPercentage()
    {
        if(mediaPlayer !=null && isMediaPrepared)
        {
        	if(mediaPlayer.getDuration() == 0)
        		return 0;
            // Derived from playback position over duration, so 30000 ms into a 120000 ms video
            // reports 25.
            return (getCurrentPosition() * 100) / mediaPlayer.getDuration();
        }
        return 0;
    }

    @Override
    // implements MediaController.MediaPlayerControl
    public int getCurrentPosition()
    {
    	if(mediaPlayer!=null && isMediaPrepared)
    	{
    		// After completion the full duration is reported, so the controller's progress stays
    		// at the end.
    		if(isPlayerCompleted)
    			return getDuration();
            return mediaPlayer.getCurrentPosition();
    	}
    	else
    	{
    		return 0;
    	}
    }

    @Override
    // implements MediaController.MediaPlayerControl
    public int getDuration()
    {
    	if(mediaPlayer!=null && isMediaPrepared)
            return mediaPlayer.getDuration();
        else
        	return 0;
    }

    @Override
    // implements MediaController.MediaPlayerControl
    public boolean isPlaying()
    {
        // A completed video counts as not playing.
        return this.isPlayerRunning && !isPlayerCompleted;
    }

    @Override
    // implements MediaController.MediaPlayerControl
    public void pause()
    {
    	pauseVideoPlayer();
    }

    @Override
    // implements MediaController.MediaPlayerControl
    /**
     * If msec is less than getDuration(), then isPlayerCompleted will be set to false.
     */
    public void seekTo(int msec)
    {
    	if(mediaPlayer != null && isMediaPrepared)
    	{
    		mediaPlayer.seekTo(msec);
    		// Seeking to any point before the end leaves the completed state, so a finished video
    		// can be replayed from there.
    		if(msec < getDuration())
    			isPlayerCompleted=false;
    	}
    }

    @Override
    // implements MediaController.MediaPlayerControl
    public void start()
    {
    	startVideoPlayer();
    }

    @Override
    // implements OnPreparedListener 
    public void onPrepared(MediaPlayer mp)
    {
    	System.out.println("onPrepared() onDestroyVideoPlaying="+onDestroyVideoPlaying+" onDestroyMediaPosition="+onDestroyMediaPosition);
    	isMediaPrepared=true;
    	// The two callbacks can arrive in either order, so each checks whether the other has
    	// already happened and only the later one proceeds.
    	if(isVideoSizeKnown) //manage the situation the onVideoSizeChanged is called before 
    		onPreparedAndVideoSizeKnown();
    }

    @Override
    // implements MediaController.MediaPlayerControl    
    public boolean canPause() { return true; }
    @Override
    // implements MediaController.MediaPlayerControl    
    public boolean canSeekBackward() { return true; }
    @Override
    // implements MediaController.MediaPlayerControl 
    public boolean canSeekForward() { return true; }

    @Override
    // implements MediaController.MediaPlayerControl
    public int getAudioSessionId() { return 0; }

    
    /**
     * Processing continues only once both the video size is known and the media is prepared.
     */
    @Override
    // implements OnVideoSizeChangedListener
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
    {
        Console.println("onVideoSizeChanged() "+width+"x"+height);
    	isVideoSizeKnown=true;
    	if(isMediaPrepared) 
    		onPreparedAndVideoSizeKnown();
    }

    public void onPreparedAndVideoSizeKnown()
    {	
	    requestLayout();
	    // A value of -1 means no state was saved; otherwise the saved position and play state are
	    // applied once, then cleared so a later size change does not reapply them.
	    if(onDestroyMediaPosition != -1)
	    {
	    	if(onDestroyMediaPosition <= getDuration()) //do not seek to a position that is beyond duration
	    	    seekTo(onDestroyMediaPosition);
	    	if(onDestroyVideoPlaying)
	    		startVideoPlayer();
	    	onDestroyVideoPlaying=false;
	    	onDestroyMediaPosition=-1;
	    }
    }
    
    // implements OnCompletionListener
    public void onCompletion(MediaPlayer mp)
    {   
    	// Ignores callbacks from a player that is no longer current, and reports each completion
    	// only once until playback is restarted or seeks back.
    	if(mp == mediaPlayer && !isPlayerCompleted)
    	{
    		isPlayerCompleted=true;
    		isPlayerRunning=false;
    		videoViewCallback.onVideoFinished(this);
    	}
    }
    
    // implements OnErrorListener
    @Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		//what = MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_SERVER_DIED
		//extra = MEDIA_ERROR_IO, MEDIA_ERROR_MALFORMED, MEDIA_ERROR_UNSUPPORTED, MEDIA_ERROR_TIMED_OUT
	    if(mp == mediaPlayer && !isPlayerError)
	    {   isPlayerError=true;
    		videoViewCallback.onVideoPlayError(this);
    		// Returning true marks the error as handled, so Android does not also call
    		// onCompletion; later errors from the same player return false.
    		return true;
	    }
	    return false;
	}
    
    
	/**
     * Returns the current media player. 
     * @return {@link MediaPlayer}
     */
    public MediaPlayer getMediaPlayer()
    {
    	return this.mediaPlayer;
    }

    /**
     * Check if this video player has completed its job.
     */
    public boolean isPlayerCompleted()
    {
    	return isPlayerCompleted;
    }
    public boolean isPlayerFocused()
    {
        // A completed video is not considered focused even if it was paused or started before
        // finishing.
        return isPlayerFocused && !isPlayerCompleted;
    }
      
    /**
     * Implemented by the owner to hear when the player is rebuilt, finishes, fails, or when the
     * surface is repositioned.
     */
    public interface VideoViewCallback
    {
    	public void onVideoPlayerInitialized(SayUIReactorVideoView videoview);
    	public void onVideoFinished(SayUIReactorVideoView videoview);
        public void onVideoPlayError(SayUIReactorVideoView videoview);
        public void onLayoutChanged();
    }
    
    
	public void setMediaControllerAnchorView(View anchorView)
	{
		// Takes effect only for the controller built by the next createVideoPlayer, since an
		// existing controller keeps its anchor.
		this.mediaControllerAnhorView = anchorView;
	}
	
	public void setMediaControllerEnabled(boolean enabled)
	{
		// Read only in createVideoPlayer, so the change applies when the next player is built.
		this.mediaControllerEnabled = enabled;
	}
}
