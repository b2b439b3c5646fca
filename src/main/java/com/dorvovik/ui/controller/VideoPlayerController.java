/*
 * Drives a video playback screen and, when the content object names a recorder, a video recording
 * view beside it. createContentView builds the ReactorVideoView, applies the player's control and
 * autostart settings, then lets hook listeners override them. Once the view reports it is
 * initialized, setupVideoObject resolves the video locator to a URL, a protocol-loaded resource
 * id, a file descriptor or a temporary file copy. Download callbacks feed loading progress to the
 * view and apply the source once the matching resource arrives. Playback and upload commands
 * arrive as targets, and recorded data leaves as answer packets.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.Button;

import com.dorvovik.Console;
import com.dorvovik.MidpResource;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.ResourceObject;
import com.dorvovik.content.VideoInput;
import com.dorvovik.content.VideoPlayer;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.ui.view.ReactorVideoRecorderView;
import com.dorvovik.ui.view.ReactorVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class VideoPlayerController extends Re4ctorViewController
        implements ReactorVideoView.VideoViewCallback {

    /**
     * Name of the private app file used when a resource exists only as an in-memory buffer; each
     * such load overwrites it, and deleteTempFiles removes it when the view disappears.
     */
    public static final String TEMP_DATA_FILENAME = "videodata.tmp";

    private ReactorVideoView videoView;
    /**
     * Starts from the player's setting in createContentView, may be overridden by hook flags, and
     * is pushed to the view on every revalidate.
     */
    private boolean autoStart = false;
    /**
     * Stays null when the locator is treated as a URL or cannot be resolved; resourceLoaded and
     * resourceDownloadProgress compare resource ids against it, so it decides which downloads
     * affect this view.
     */
    ResourceObject videoObject;
    /**
     * Created only when the content object names a VideoInput through its videorecorder property;
     * while null, upload does nothing, no answer packet is produced and validation always passes.
     */
    private ReactorVideoRecorderView videoRecorderView;


    public View createContentView() {
        videoView = new ReactorVideoView(ReactorController.reactorController.rootActivity, this);
        // anchor the media controller to the controller view if there is one, otherwise to the video view
        videoView.setMediaControllerAnchorView(controllerView != null ? controllerView : videoView);
        videoView.setMediaControllerEnabled(getVideoPlayer().isMediaControlsEnabled());        
        autoStart = getVideoPlayer().isAutostartEnabled();
        // Commands listed as show-after-finish start hidden and disabled; onVideoFinished or the
        // show_finish_commands hook flag reveals them.
        setupCommandVisibility(getVideoPlayer(), false);

        //Show the media controller upon clicking on the video
        videoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                videoView.popupMediaController();
            }
        });
        

        // video recorder
        VideoInput videoInput = getVideoInput();
        if (videoInput != null) {
            videoRecorderView = new ReactorVideoRecorderView(ReactorController.reactorController.rootActivity, videoInput.useFrontFacingCamera());
            videoView.setVideoRecorderView(videoRecorderView);
        }

        // throw hook to allow plugins to customize the video view
        HashMap<String, Object> hookArguments = new HashMap<String, Object>();
        hookArguments.put("view_controller", this);
        // Listeners receive this controller and may write string flags back into the same map,
        // read below; only "0" and "1" are acted on, so an absent or other value keeps the current
        // setting.
        reactorSection.getReactorController().getHookManager().throwHook("onVideoPlayerControllerCreateContentView", hookArguments);
        String videoAutoStart = (String)hookArguments.get("video_auto_start");
        String allowPlay = (String)hookArguments.get("allow_play");
        String notAllowedEvent = (String)hookArguments.get("not_allowed_target");
        String hideControls = (String)hookArguments.get("hide_controls");
        String showFinishCmds = (String)hookArguments.get("show_finish_commands");
        if ("0".equals(videoAutoStart)) {
            autoStart = false;
        } else if ("1".equals(videoAutoStart)) {
            autoStart = true;
        }
        // This check runs after video_auto_start, so a "0" here turns autostart off even when that
        // flag was "1", and it also fires the not_allowed_target.
        if ("0".equals(allowPlay)) {
            videoView.setMediaControllerEnabled(false);
            autoStart = false;
            reactorSection.invokeTarget(notAllowedEvent);
        }
        if ("1".equals(hideControls)) {
            videoView.setMediaControllerEnabled(false);
        }
        if ("1".equals(showFinishCmds)) {
            setupCommandVisibility(getVideoPlayer(), true);
        }
        
        return videoView;
    }


    public VideoPlayer getVideoPlayer() {
        return (VideoPlayer)contentObject;
    }

    public VideoInput getVideoInput() {
        // Returns null when the videorecorder property is missing or names an object that is
        // absent or is not a VideoInput.
        String videoInputId = contentObject.getPropertyString("videorecorder", null);
        if (videoInputId == null) {
            return null;
        }

        ContentObject videoInput = reactorSection.getObject(videoInputId);
        if (videoInput != null && videoInput instanceof VideoInput) {
            return (VideoInput)videoInput;
        } else {
            return null;
        }
    }

    public void revalidate() {
        super.revalidate();
        videoView.setAutostart(autoStart);

        updateCommandVisiblity();
    }
    
    public void updateCommandVisiblity() {
        // With the player's own media controls on, the section's start, stop and pause commands
        // are hidden so they do not duplicate them; the audio volume command is hidden in every
        // case.
        if (getVideoPlayer().isMediaControlsEnabled()) {
            setCommandVisibleContainingTarget("__start", false);        
            setCommandVisibleContainingTarget("__stop", false);
            setCommandVisibleContainingTarget("__pause", false);
        }
        
        setCommandVisibleContainingTarget("adjustaudiovol", false);
    }

    public void setupVideoObject() {
        // setup video object
        String videoLocator = getVideoPlayer().playerVideo;
        // Any locator containing "://" is passed straight to the view as an address; anything else
        // is looked up as a video object of the section.
        if (videoLocator.indexOf("://") != -1) {
            videoObject = null;
            videoView.setVideo(videoLocator);
        } else {
            videoObject = reactorSection.getVideo(videoLocator);
            if (videoObject == null) {
                Console.w("Could not find video object for "
                        + getVideoPlayer().getObjectId());
            } else {
                // A resource with a loading protocol is handed to the view by its id, without
                // going through the resource store.
                if (videoObject.isLoadingProtocolSpecified()) {
                    videoView.setVideo(videoObject.resourceId);
                } else {
                    MidpResource resource = reactorSection
                            .getResourceStore(videoObject);
                    // A resource that exists but is not yet available sets nothing here;
                    // resourceLoaded calls setVideoResource once the download completes.
                    if (resource == null) {
                        Console
                                .w("Could not find resource for video object "
                                        + videoObject.objectId);
                    } else if (resource.isAvailable()) {
                        setVideoResource(resource);
                    }
                }
            }
        }
    }

    public void setVideoResource(MidpResource resource) {
        if (resource.isAvailable()) {
            // A locator means the data sits in a file or asset; without one the bytes are only in
            // memory and are first written to TEMP_DATA_FILENAME so the player can read them
            // through a file descriptor.
            if (resource.getResourceLocator() != null) {
                try {
                    File f = new File(resource.getResourceLocator());

                    FileInputStream fis = null;
                    // An existing file at the locator is passed by its descriptor; otherwise the
                    // resource is opened as an asset descriptor. The stream or descriptor is
                    // closed as soon as setVideo returns.
                    if (f.exists()) {

                        fis = new FileInputStream(f);

                        Console.println("Setting data source using file descriptor " + fis.toString());
                        videoView.setVideo(fis.getFD());
                                       
                        fis.close();
                        
                    } else {
                        AssetFileDescriptor afd = resource.openAssetFileDescriptor();
                        Console.println("Setting data source using assets file descriptor");
                        videoView.setVideo(afd);
                        afd.close();
                    }                  
                } catch (Exception e) {
                    // Any failure is only printed, leaving the view without a video source.
                    e.printStackTrace();
                }
            } else {
                try {
                    FileOutputStream fos = Re4ctorApplication.currentApp
                            .openFileOutput(TEMP_DATA_FILENAME, Context.MODE_PRIVATE);
                    // Only the first getResourceSize bytes of the buffer are written, so a buffer
                    // larger than the resource adds no trailing data.
                    fos.write(resource.getResourceBuffer(), 0,
                            resource.getResourceSize());
                    fos.close();

                    FileInputStream fis = Re4ctorApplication.currentApp
                            .openFileInput(TEMP_DATA_FILENAME);
                    videoView.setVideo(fis.getFD());                 
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void deleteTempFiles() {
        try {
            // Exceptions are swallowed, so this may be called whether or not a temporary file was
            // ever written.
            Re4ctorApplication.currentApp.deleteFile(TEMP_DATA_FILENAME);
        } catch (Exception e) {
        }
    }

    public void invokeTarget(String target) {
        // Targets are matched by prefix, so any target beginning with "__start" starts playback;
        // targets matching none of the four prefixes go to the base controller.
        if (target.startsWith("__start")) {
            videoView.startVideoPlayer();
        } else if (target.startsWith("__pause")) {
            videoView.pauseVideoPlayer();
        } else if (target.startsWith("__stop")) {
            videoView.stopVideoPlayer();
        } else if (target.startsWith("__upload")) {
            // Without a recorder an upload target is ignored; with one, recording is stopped
            // before the data is uploaded.
            if (videoRecorderView != null) {
                videoRecorderView.stopRecording();
                uploadData();
            }
        } else {
            super.invokeTarget(target);
        }
    }

    public void resourceLoaded(MidpResource resource) {
        Console.println("Resource has been loaded: "
                + resource.getResourceId() + ", size="
                + resource.getResourceSize() + ", locator="
                + resource.getResourceLocator());
        // Only the resource whose id matches the current video object is applied here, but the
        // base class is notified of every loaded resource.
        if (videoObject != null
                && videoObject.resourceId.equals(resource.getResourceId())) {
            setVideoResource(resource);
        }
        super.resourceLoaded(resource);
    }

    public void resourceDownloadProgress(MidpResource resource, int total,
            int loaded) {
        if (videoObject != null
                && videoObject.resourceId.equals(resource.getResourceId())) {
            // The view takes loaded first and total second, the reverse of this method's parameter
            // order.
            videoView.updateLoadingMessage(loaded, total);
        }
    }
    
    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        if (videoRecorderView != null) {
            // While a recorder is shown, orientation is locked according to whether its front
            // camera is enabled; viewWillDisappear restores the activity's initial orientation.
            VideoInputController.setOrientationLock(videoRecorderView.isFrontFacingCameraEnabled());
        }
    }
    
    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();
        // Removing the temporary copy here means a buffered video is rewritten from memory the
        // next time its source is set.
        deleteTempFiles();
        if (videoRecorderView != null) {
            ReactorController.reactorController.getRootActivity().resetToInitialRequestedOrientation();
        }
    }


    // VideoViewCallback methods

    public void onVideoPlayerInitialized(ReactorVideoView view) {
        setupVideoObject();
    }

    public void onVideoPlayError(ReactorVideoView view) {
        // Runs whatever target the player's on-error property names.
        reactorSection.invokeTarget(getVideoPlayer().getProperty("on-error"));
    }

    public void onVideoFinished(ReactorVideoView view) {
        // get event execution targets
        HashMap<String, Object> hookArguments = new HashMap<String, Object>();
        // On finish the after-finish commands are shown, the hook may disable the controls with
        // "1", and the finished target then goes through this controller's invokeTarget, so
        // playback prefixes such as "__start" are handled locally.
        String onFinishTarget = getVideoPlayer().getOnFinsihedTarget();
        setupCommandVisibility(getVideoPlayer(), true);
        hookArguments.put("view_controller", this);
        reactorSection.getReactorController().getHookManager().throwHook("onVideoFinished", hookArguments);

        if (hookArguments.get("hide_controls") != null) {
            String hideControls = (String)hookArguments.get("hide_controls");
            if (hideControls.equals("1")) {
                videoView.setMediaControllerEnabled(false);
            }
        }
        if (onFinishTarget != null) {
            invokeTarget(onFinishTarget);
        }
    }

    public void uploadData() {
        if (videoRecorderView == null) {
            return;
        }
        VideoInputController.uploadData(videoRecorderView, getContext(), reactorSection, getVideoInput());
    }

    /**
     * True shows and enables each listed command button, false disables it and sets it GONE; ids
     * with no button are skipped, and a null id list leaves everything unchanged.
     */
    public void setupCommandVisibility(VideoPlayer video, boolean AfterCompleted) {
        String[] ShowAfter = video.getShowAfterFinishCommandIds();
        if (null == ShowAfter) {
            return;
        }
        
        for (String s : ShowAfter) {
            Button button = getCommandButton(s);
            if (AfterCompleted) {
                if (button != null) {
                    button.setEnabled(true);
                    button.setVisibility(View.VISIBLE);
                }
            } else {
                if (button != null) {
                    button.setEnabled(false);
                    button.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns null without a recorder, when reading the recording throws IOException, or when it
     * yields no data; otherwise the bytes are wrapped with the section id, object id and the
     * recorder's output format.
     */
    public AnswerPacket getAnswerPacket() {
        if (videoRecorderView == null) {
            return null;
        }

        byte[] data = null;
        try {
            data = videoRecorderView.getRecordedData();
        } catch (IOException _e) {
        }
        if (data == null) {
            return null;
        }

        return new AnswerPacket(35, getSection()
                .getId(), getObject().getObjectId(), data,
                ReactorVideoRecorderView.getOutputFormat());
    }

    /**
     * Renames the media packet to answerId and bundles it with rotation, height and width packets
     * keyed by answerId plus a suffix, for example "clip" gives "clip.rotation", and a "type"
     * packet of "video", all under the object id.
     */
    public AnswerPacket getAnswerPacketWithVideoInfo(String answerId) {
        AnswerPacket answerPacket = getAnswerPacket();
        if (answerPacket == null) {
            return null;
        }
        answerPacket.answerId = answerId;

        String sectionId = getSection().getId();
        ReactorPacket[] packets = new ReactorPacket[] {
            answerPacket,
            new AnswerPacket(sectionId, answerId + ".rotation",
                    String.valueOf(videoRecorderView.getVideoRotation())),
            new AnswerPacket(sectionId, answerId + ".height",
                    String.valueOf(videoRecorderView.getVideoHeight())),
            new AnswerPacket(sectionId, answerId + ".width",
                    String.valueOf(videoRecorderView.getVideoWidth())),
            new AnswerPacket(sectionId, "type", "video")
        };
        return new AnswerPacket(sectionId,
                getObject().getObjectId(),
                packets);
    }

    /**
     * Without a recorder the answer always passes; with one it passes only once recording has
     * finished, whatever enforceStrict is.
     */
    public boolean validateAnswer(boolean enforceStrict) {
        // validate answer for video recorder
        if (videoRecorderView == null) {
            return true;
        }

        if (videoRecorderView.isRecordingFinished()) {
            return true;
        } else {
            return false;
        }
    }
    
    public ReactorVideoView getVideoView() {
        return videoView;
    }
    
    public boolean hasVideoInputView() {
        return videoRecorderView != null;
    }

}
