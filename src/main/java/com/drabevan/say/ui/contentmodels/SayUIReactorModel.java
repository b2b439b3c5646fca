/*
 * Adapts one content object of a reactor section to the SayUI plugin's SayUIInterface. Theme
 * images, colours and texts, style strings and flags, compiled text and toolbar labels are all
 * looked up through the public reactorSection and contentObject fields, so a caller must assign
 * both before using these methods. Activity launches go through the root activity, with the
 * current SayUI view controller as the listener, while a map keyed by request code holds each
 * SayUI callback until onActivityResult removes it and runs it. Target matching walks
 * space-separated lists, "ct" macro parameters and composite targets recursively, and the survey
 * options menu builds pause and stop confirmation dialogs that invoke section targets.
 */
package com.drabevan.say.ui.contentmodels;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.drabevan.lclib.LumiCompassLibPlugin;
import com.drabevan.say.ui.SayUIRe4ctorViewController;
import com.drabevan.say.ui.interfaces.SayUIActivityResultListener;
import com.drabevan.say.ui.interfaces.SayUIInterface;
import com.drabevan.say.ui.items.SayUIActionButton;
import com.dorvovik.ActivityResultListener;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.content.CompositeTarget;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.survey.SurveyController;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.ui.controller.Re4ctorViewController;
import com.dorvovik.util.HtmlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to give access to the SayUI plugin for a given contentObject.
 */
public class SayUIReactorModel implements SayUIInterface
{

	/**
	 * Section that resolves every style, drawable, compiled text and object lookup made here; it
	 * is public and never set by this class, so it stays null until assigned from outside.
	 */
	public ReactorSection reactorSection;
	/**
	 * Object whose style and properties drive the lookups; several methods cast it to
	 * DisplayableObject or Form, so those methods throw ClassCastException when it is another kind
	 * of content object.
	 */
	public ContentObject contentObject;
	/**
	 * Held as a SurveyController, but getSurveyInstance hands it out only when it is actually a
	 * SurveyInstance.
	 */
	public SurveyController srvController;

	/**
	 * Style attribute keys for the texts and options shown by the SayUI views; within this class
	 * only the three toolbar keys further down are read by constant, in getToolbarText, while the
	 * menu code passes its own literal keys.
	 */
	public static final String ATTRIBUTE_IMAGE_INPUT_LIBRARY_ONLY_TXT = "sayui-image-input-library-only-txt";
	public static final String ATTRIBUTE_IMAGE_INPUT_LIBRARY_ONLY_WITH_MAX_TXT = "sayui-image-input-library-only-with-max-txt";
	public static final String ATTRIBUTE_IMAGE_INPUT_CAMERA_ONLY_TXT = "sayui-image-input-camera-only-txt";
	public static final String ATTRIBUTE_IMAGE_INPUT_CAMERA_ONLY_WITH_MAX_TXT = "sayui-image-input-camera-only-with-max-txt";
	public static final String ATTRIBUTE_IMAGE_INPUT_TAKE_PHOTO_TXT = "sayui-image-input-take-photo-txt";
	public static final String ATTRIBUTE_IMAGE_INPUT_TAKE_PHOTO_WITH_MAX_TXT = "sayui-image-input-take-photo-with-max-txt";
	public static final String ATTRIBUTE_IMAGE_INPUT_COMPRESSION_RATIO = "image-compression-ratio";
    public static final String ATTRIBUTE_IMAGE_INPUT_LIBRARY_LABEL = "sayui-image-input-library-label";
	public static final String ATTRIBUTE_IMAGE_INPUT_CAMERA_LABEL = "sayui-image-input-camera-label";
	public static final String ATTRIBUTE_IMAGE_INPUT_TAP_TO_CHANGE_TXT = "image-input-tap-to-change-txt";
	public static final String ATTRIBUTE_IMAGE_RETAKE = "sayui-image-retake";
	public static final String ATTRIBUTE_TOOLBAR_VALIDATE_RATING = "sayui-toolbar-validate-rating";
	public static final String ATTRIBUTE_TOOLBAR_VALIDATE_CHARACTER_MIN_MAX = "sayui-toolbar-validate-character-min-max";
	public static final String ATTRIBUTE_TOOLBAR_VALIDATE_CHARACTER_MAX = "sayui-toolbar-validate-character-max";
	public static final String ATTRIBUTE_TOOLBAR_VALIDATE_CHARACTER_MIN = "sayui-toolbar-validate-character-min";
	public static final String ATTRIBUTE_TOOLBAR_ADD_IMAGE_MIN_MAX_TXT = "sayui-toolbar-validate-add-image-min-max";
	public static final String ATTRIBUTE_TOOLBAR_ADD_IMAGE_MIN_TXT = "sayui-toolbar-validate-add-image-min";
	public static final String ATTRIBUTE_TOOLBAR_ADD_IMAGE_MAX_TXT = "sayui-toolbar-validate-add-image-max";
	public static final String ATTRIBUTE_TOOLBAR_ADD_IMAGE_TXT = "sayui-toolbar-validate-add-image";
	public static final String ATTRIBUTE_CHOICE_INPUT_ANSWER_COMMAND = "choice-answer-cmd";
	public static final String ATTRIBUTE_MIN_AND_MAX_SELECT_TEXT = "sayui-toolbar-validate-min-max";
	public static final String ATTRIBUTE_MAX_SELECT_TEXT = "sayui-toolbar-validate-max";
	public static final String ATTRIBUTE_MIN_SELECT_TEXT = "sayui-toolbar-validate-min";
	public static final String ATTRIBUTE_RANKING_MIN_AND_MAX_SELECT_TEXT = "sayui-ranking-validate-min-max";
	public static final String ATTRIBUTE_RANKING_MAX_SELECT_TEXT = "sayui-ranking-validate-max";
	public static final String ATTRIBUTE_RANKING_MIN_SELECT_TEXT = "sayui-ranking-validate-min";
	public static final String ATTRIBUTE_FILL_IN_ALL_FIELDS_TEXT = "sayui-toolbar-fill-in-all-fields-txt";
	public static final String ATTRIBUTE_SCANDIT_DISABLED_TXT = "sayui-scandit-txt-disabled";
	public static final String ATTRIBUTE_TOOLBAR_ADD_VIDEO_TXT = "sayui-toolbar-validate-add-video";
	public static final String ATTRIBUTE_MAX_VIDEO_DURATION_TXT = "sayui-max-video-duration-txt";
	public static final String ATTRIBUTE_VIDEO_INPUT_CAPTURE_TXT = "sayui-video-input-capture-txt";
	public static final String ATTRIBUTE_VIDEO_RETAKE = "sayui-video-retake";
	public static final String ATTRIBUTE_VIDEO_PLAY_LABEL = "video-play-label";
	public static final String ATTRIBUTE_VIDEO_INPUT_STOP_BUTTON_ICON = "video-input-stop-button-icon";
	public static final String ATTRIBUTE_VIDEO_INPUT_SWITCH_BUTTON_ICON = "video-input-switch-button-icon";
	public static final String ATTRIBUTE_VIDEO_INPUT_RECORD_BUTTON_ICON = "video-input-record-button-icon";
	public static final String ATTRIBUTE_VIDEO_INPUT_RECORD_VIDEO_IMAGE = "video-input-record-video-img";
	public static final String ATTRIBUTE_VIDEO_INPUT_CAMERA_LABEL = "video-input-camera-label";
	public static final String ATTRIBUTE_VIDEO_INPUT_RECORDING_FINISHED_TXT = "video-input-recording-finished-txt";
	public static final String ATTRIBUTE_VIDEO_INPUT_TAP_TO_CHANGE_TXT = "video-input-tap-to-change-txt";
    public static final String ATTRIBUTE_VIDEO_INPUT_USE_COUNT_DOWN_TIMER = "video-input-use-count-down-timer";
	public static final String ATTRIBUTE_MUST_WATCH_VIDEO = "sayui-toolbar-validate-must-watch-video-txt";
    public static final String ATTRIBUTE_AUDIO_RECORDING_LABEL = "sayui-audio-recording-txt";
	public static final String ATTRIBUTE_AUDIO_RETAKE = "sayui-audio-recorded-txt";
	public static final String ATTRIBUTE_AUDIO_STOP_RECORDING = "sayui-audio-stop-recording-txt";
	public static final String ATTRIBUTE_TOOLBAR_ADD_AUDIO_TXT = "sayui-toolbar-validate-add-audio";
	public static final String ATTRIBUTE_MAX_AUDIO_DURATION_TXT = "sayui-max-audio-duration-txt";
	public static final String ATTRIBUTE_AUDIO_INPUT_CAPTURE_TXT = "sayui-audio-input-capture-txt";
	public static final String ATTRIBUTE_AUDIO_PLAY_LABEL = "audio-play-label";
	public static final String ATTRIBUTE_AUDIO_INPUT_LABEL = "audio-input-label";
	public static final String ATTRIBUTE_TEXT_INPUT_EMAIL_ADDRESS_INVALID = "sayui-toolbar-validate-valid-email";
	public static final String ATTRIBUTE_TEXT_INPUT_PHONE_NUMBER_INVALID = "sayui-toolbar-validate-valid-phonenumber";
    public final static String ATTRIBUTE_HIDE_ON_LOOKUP_INFO_TEXT = "hideonlookup-text";
    public final static String ATTRIBUTE_NO_LOOKUP_FOUND_TEXT = "no-lookup-found-text";
    public static final String ATTRIBUTE_DATE_TIME_TXT = "sayui-toolbar-date-time-txt";
    public static final String ATTRIBUTE_TIME_TXT = "sayui-toolbar-time-txt";
    public static final String ATTRIBUTE_DATE_TXT = "sayui-toolbar-date-txt";
    public static final String ATTRIBUTE_ARCHIVED_TXT = "sayui-archived-txt";
    public static final String ATTRIBUTE_UPLOAD_PENDING_TXT = "sayui-upload-pending-txt";
    public static final String ATTRIBUTE_COMMAND_OK_TEXT = "cmd-ok-txt";
    public static final String ATTRIBUTE_COMMAND_CLOSE_TEXT = "cmd-close-txt";

    public static final String ATTRIBUTE_NUM_INPUT_NO_MAX_TEXT = "sayui-toolbar-numinput-no-max-txt";
    public static final String ATTRIBUTE_NUM_INPUT_NO_MIN_TEXT = "sayui-toolbar-numinput-no-min-txt";
    public static final String ATTRIBUTE_NUM_INPUT_NO_MIN_MAX_TEXT = "sayui-toolbar-numinput-no-min-max-txt";
    public static final String ATTRIBUTE_NUM_INPUT_INVALID_NUMBER_TEXT = "sayui-toolbar-numinput-invalidnum-txt";

    public static final String ATTRIBUTE_SUBTITLE_TEXT = "subtitle-text";
    public static final String ATTRIBUTE_SUBTITLE_SELECT_TXT = "subtitle-text";
    public static final String ATTRIBUTE_SEARCH_BAR_CANCEL_BUTTON_TXT = "search-bar-cancel-button-txt";
    public static final String ATTRIBUTE_SEARCH_BAR_HINT_TXT = "search-bar-hint-txt";
    public static final String ATTRIBUTE_OPEN_ACTIVITY_TXT = "sayui-open-activity-txt";
    public static final String ATTRIBUTE_SURVEY_LIST_DOWNLOADING = "sayui-surveylist-downloading";
    public static final String ATTRIBUTE_SURVEY_LIST_UPLOADING = "sayui-surveylist-uploading";
    public static final String ATTRIBUTE_SURVEY_LIST_UPLOAD_PENDING = "sayui-surveylist-upload-pending";

    public static final String ATTRIBUTE_INSIDE_TXT = "sayui-toolbar-inside-txt";
    public static final String ATTRIBUTE_OUTSIDE_TXT = "sayui-toolbar-outside-txt";
    public static final String ATTRIBUTE_PROFILE_USERNAME_TXT = "sayui-profile-username-txt";
    public static final String ATTRIBUTE_PROFILE_PHONE_NR_TXT = "sayui-profile-phonenr-txt";
    public static final String ATTRIBUTE_PROFILE_EMAIL_TXT = "sayui-profile-email-txt";
    public static final String ATTRIBUTE_PROFILE_APP_LANGUAGE_TXT = "sayui-profile-applanguage-txt";
    public static final String ATTRIBUTE_PROFILE_GROUPS_TXT = "sayui-profile-groups-txt";
    public static final String ATTRIBUTE_PROFILE_DEVICE_TYPE_TXT = "sayui-profile-devicetype-txt";
    public static final String ATTRIBUTE_PROFILE_DEVICE_OS_NAME_TXT = "sayui-profile-deviceosname-txt";
    public static final String ATTRIBUTE_PROFILE_DEVICE_OS_VERSION_TXT = "sayui-profile-deviceosversion-txt";
    public static final String ATTRIBUTE_PROFILE_APP_VERSION_TXT = "sayui-profile-appversion-txt";
    public static final String ATTRIBUTE_PROFILE_SMS_LANGUAGE_TXT = "sayui-profile-smslanguage-txt";
    public static final String ATTRIBUTE_PROFILE_BROWSER_NAME_TXT = "sayui-profile-browsername-txt";
    public static final String ATTRIBUTE_PROFILE_BROWSER_VERSION_TXT = "sayui-profile-browserversion-txt";
    public static final String ATTRIBUTE_PROFILE_LASTENTRY_TXT = "sayui-profile-lastentry-txt";
    public static final String ATTRIBUTE_MUST_MEET_TOTAL_TEXT = "sayui-must-meet-total-txt";
    public static final String ATTRIBUTE_VALIDATE_SLIDER = "sayui-toolbar-validate-slider";
    public static final String ATTRIBUTE_SAYUI_TOOLBAR_VALIDATE_SCROLL_DOWN = "sayui-toolbar-validate-scroll-down";
    public static final String ATTRIBUTE_CURRENT_REMAINING = "sayui-toolbar-validate-current-remaining";

    public static final String ATTRIBUTE_SHOW_MORE_OPTIONS_BELOW = "sayui-show-more-options-below-enabled";

    public static final String ATTRIBUTE_BARCODE_RESCAN = "sayui-barcode-rescan";
    public static final String ATTRIBUTE_INVALID_DATETIME_TXT = "sayui-toolbar-validate-datetime-txt";

    public static final String ATTRIBUTE_SECTION_MY_PROJECTS_TXT = "sayui-section-my-projects-txt";
    public static final String ATTRIBUTE_SECTION_FOLDERS_TXT = "sayui-section-folders-txt";
    public static final String ATTRIBUTE_SECTION_REMINDER_TO_TAKE_SURVEY_TXT = "sayui-section-reminder-survey-txt";
    public static final String ATTRIBUTE_SECTION_HIGH_PRIORITY_TXT = "sayui-section-high-prio-txt";
    public static final String ATTRIBUTE_SECTION_IN_PROGRESS_TXT = "sayui-section-in-progress-txt";
    public static final String ATTRIBUTE_SECTION_NEW_ACTIVITY_TXT = "sayui-section-new-activity-txt";

    public static final String ATTRIBUTE_NO_ACTIVITIES_TXT = "sayui-no-activities-txt";
    public static final String ATTRIBUTE_NO_INTERNET_CONNECTION_TXT = "sayui-no-internet-connection-txt";

    /**
     * Keys for the toolbar button captions; getToolbarText reads them with the English caption as
     * the default, so a style that does not set them shows NEXT, SKIP or DONE.
     */
    public static final String ATTRIBUTE_TOOLBAR_NEXT = "sayui-toolbar-next";
    public static final String ATTRIBUTE_TOOLBAR_SKIP = "sayui-toolbar-skip";
    public static final String ATTRIBUTE_TOOLBAR_DONE = "sayui-toolbar-done";

    /**
     * Delegates to the static SayUIThemeReactorModel helper with only this section, so the result
     * does not depend on the content object.
     */
    @Override
    public Drawable getResourceImageFromId(String id)
    {
       Drawable drawable =  SayUIThemeReactorModel.getResourceImageFromId(id, this.reactorSection);
        return drawable;
    }

    /**
     * Colour lookup through the same static theme helper, scoped to the section alone.
     */
    @Override
    public int getColorForIdentifier(String id)
    {
        int color = SayUIThemeReactorModel.getColorFromId(id, this.reactorSection);
        return color;
    }

    /**
     * Unlike the image and colour lookups, text resolution also receives the content object, so
     * the result can depend on the object as well as on the section.
     */
    @Override
    public String getTextForIdentifier(String id)
    {
        String text = SayUIThemeReactorModel.getTextFromId(id, this.contentObject, this.reactorSection);
        return text;
    }

    /**
     * Convenience form that includes macro matches, the same as passing true for includeMacros.
     */
    public boolean doesTargetContainTarget(String target, String searchTarget)
    {
        return doesTargetContainTarget(target, searchTarget, true);
    }

    /**
     * Checks in order: each piece of a multi-piece target, plain equality, a macro match when
     * includeMacros is set, every parameter of a "ct" macro, and finally the targets of a
     * CompositeTarget registered in the section under that name. Each nested step recurses with
     * the same includeMacros value, so a match at any depth returns true at once.
     */
    public boolean doesTargetContainTarget(String target, String searchTarget, boolean includeMacros)
    {
        // A target that splits into more than one piece is treated as a list: for pieces "a" and
        // "b", searching "b" fails on "a" and succeeds on "b", and the method returns without
        // running the single-target checks on the whole string.
        String[] targetArr = ReactorController.splitString(target, " ");
        if(targetArr.length > 1)
        {
            for(int i = 0; i < targetArr.length; i++)
            {
                if(doesTargetContainTarget(targetArr[i],searchTarget, includeMacros))
                    return true;
            }
            return false;
        }
        // String.equals is case-sensitive, so "Next" does not match "next".
        if(target.equals(searchTarget))
        {
            return true;
        }
        // Skipped when includeMacros is false, so callers can require literal matches while the
        // "ct" parameters and composites below are still searched.
        if(includeMacros && Script.isMacro(target, searchTarget))
        {
            return true;
        }
        // This check runs regardless of includeMacros.
        if(Script.isMacro(target, "ct"))
        {
            // Parameters are read by index from 0 upward until getParameter returns null, so a
            // "ct" macro with three arguments is probed at indexes 0, 1 and 2 and the loop stops
            // at 3.
            int i = 0;
            String arg;
            do {
                arg = Script.getParameter(target, i);
                if(arg != null)
                {
                    if(doesTargetContainTarget(arg, searchTarget, includeMacros))
                    {
                        return true;
                    }
                }
                i++;
            } while(arg != null);
        }
        // Last step: the name is looked up as an object in the section, and only a CompositeTarget
        // contributes further targets; any other object, or none, ends in false.
        ContentObject co = reactorSection.getObject(target);
        if(co instanceof CompositeTarget)
        {
            String[] arr = ((CompositeTarget) co).getTargets();
            for(int i = 0; i < arr.length; i++)
            {
                if(doesTargetContainTarget(arr[i], searchTarget, includeMacros))
                    return true;
            }
        }
        return false;
    }

    /**
     * Method which returns the first command id for a command target, which contains the
     * target given by the target parameter.
     * @param target
     *              The target for which we want to determine the command id which contains this target.
     * @return
     *          The command id for which the command target contains the target given by the target parameter.
     */
    public String getCommandIdContainingTarget(String target)
    {
        // The cast requires a displayable content object; commandIds and commandTargets are read
        // at the same index, so they must be parallel arrays with commandTargets at least as long.
        // The first command in array order whose target contains the given one wins, and null
        // means that no command matched.
        DisplayableObject displayableObject = (DisplayableObject)contentObject;
        for(int i = 0; i < displayableObject.commandIds.length; i++)
        {
            String commandId = displayableObject.commandIds[i];
            String commandTarget = displayableObject.commandTargets[i];
            if(doesTargetContainTarget(commandTarget,target,true))
                return commandId;
        }
        return null;
    }

    /**
     * Returns the application held in a static field of Re4ctorApplication, not anything owned by
     * this model.
     */
    @Override
    public Application getCurrentApplication()
    {
        return Re4ctorApplication.currentApp;
    }

    /**
     * The root activity comes from the global ReactorController instance, so every model returns
     * the same one.
     */
    @Override
    public Activity getRootActivity()
    {
        return (Activity)ReactorController.reactorController.rootActivity;
    }

    @Override
    public void resetActivityToInitialRequestedOrientation()
    {
        ReactorController.reactorController.rootActivity.resetToInitialRequestedOrientation();
    }

    /**
     * Integer.MIN_VALUE is passed as the default for the "next_button_options" property, so
     * callers must treat that value as a marker and not as a set of option flags.
     */
    @Override
    public int getNextButtonOptions()
    {
        int nextButtonOptions = this.contentObject.getPropertyInt("next_button_options", Integer.MIN_VALUE);
        return nextButtonOptions;
    }

    /**
     * Style strings resolve against the content object's own style through the section, and
     * defaultValue is handed on to that lookup; getToolbarText relies on this fallback for its
     * English captions.
     */
    @Override
    public String getStyleString(String name, String defaultValue)
    {
        String value = reactorSection.getStyleString(name, ((DisplayableObject)this.contentObject).getStyle(), defaultValue);
        return value;
    }

    /**
     * Same resolution path as getStyleString, but with no default value.
     */
    @Override
    public String getStyleValue(String id)
    {
        String style = reactorSection.getStyleValue(id, ((DisplayableObject)this.contentObject).getStyle());
        return style;
    }

    /**
     * Boolean counterpart of getStyleString, resolved against the same content-object style.
     */
    @Override
    public boolean getStyleFlag(String name, boolean defaultValue)
    {
        boolean value = reactorSection.getStyleFlag(name, ((DisplayableObject)this.contentObject).getStyle(), defaultValue);
        return value;
    }

    @Override
    public void openUrl(String url)
    {
    }

    /**
     * Looks up the drawable by name in the section directly, without using the content object's
     * style.
     */
    @Override
    public Drawable getDrawable(String name)
    {
        return this.reactorSection.getDrawable(name);
    }

    @Override
    public void topTitleButtonClicked()
    {
    }

    /**
     * Compiles the identifier through the section; getHtmlText and getActionButton make the same
     * section call after stripping HTML.
     */
    @Override
    public CharSequence getCompiledText(String id)
    {
        return this.reactorSection.getCompiledText(id);
    }

    /**
     * This switch and the two below are fixed to false for every content object instead of being
     * read from styles or properties.
     */
    @Override
    public boolean isAutoAdvance()
    {
        return false;
    }

    @Override
    public boolean isBackButtonDisabled()
    {
        return false;
    }

    @Override
    public boolean isOptionButtonDisabled()
    {
        return false;
    }

    /**
     * Builds an "__ls(filename,surveyId)" expression, for example "__ls(logo.png,42)" from
     * "logo.png" and "42", and lets the section resolve it to a bitmap.
     */
    public Bitmap getSurveyResourceImage(String filename, String surveyId)
    {
        String viewContentPart = "__ls(" + filename + "," + surveyId + ")";
        if (viewContentPart != null)
        {
            return reactorSection.getBitmapImage(viewContentPart);
        }
        return null;
    }

    /**
     * Launching works only while the current view controller is a SayUIRe4ctorViewController; that
     * controller, cast to ActivityResultListener, is what the root activity reports to. With any
     * other current controller the method returns -1, and nothing is launched or stored.
     */
    @Override
    public int startActivityWithListener(Intent intent, SayUIActivityResultListener sayUIResultListener)
    {
        Re4ctorViewController current = (Re4ctorViewController)(ReactorController.reactorController.uiController).getCurrentViewController();
        if(current instanceof SayUIRe4ctorViewController)
        {
            ActivityResultListener listener = ( ActivityResultListener)current;
            int rc = ReactorController.reactorController.rootActivity.startActivityWithListener(intent, listener);
            // The request code returned by the root activity is the key onActivityResult later
            // uses to find this listener.
            resultListeners.put(rc, (SayUIActivityResultListener) sayUIResultListener);
            return rc;
        }
        return -1;
    }

    /**
     * Pending SayUI callbacks keyed by request code; only startActivityWithListener adds entries,
     * and onActivityResult removes each one on its first result.
     */
    private HashMap<Integer,SayUIActivityResultListener> resultListeners = new HashMap<>();
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Removing the entry instead of just reading it means each listener is called at most
        // once, and a result for an unknown or already handled code is ignored.
        SayUIActivityResultListener listener = resultListeners.remove(requestCode);

        if(listener != null)
        {
            // Any Throwable from the listener is logged through Console and not rethrown to the
            // caller.
            try
            {
                listener.onActivityResult(requestCode, resultCode, intent);
            }
            catch (Throwable e)
            {
                Console.println("Could not perform onActivityResult", e);
            }
        }
    }

    /**
     * Finds the form item whose objectId equals id, ignoring case, and returns the target of its
     * "select_cmd" command, or "" when there is none. For an item "q1" with commandIds
     * ["next_cmd", "select_cmd"] and commandTargets ["t1", "t2"], findTargetFromId("Q1") returns
     * "t2".
     */
    public String findTargetFromId(String id)
    {
        Form form = (Form)contentObject;
        String septaTarget = "";
        boolean breakcmdId = false;
        for(int one = 0; one < form.formItems.length; one++)
        {
            FormItem formItem = form.formItems[one];
            if(formItem.objectId.equalsIgnoreCase(id))
            {

                String[] cmdIds = formItem.commandIds;
                for(int two = 0; two < cmdIds.length; two++)
                {
                    String command = cmdIds[two];
                    if (command.equalsIgnoreCase("select_cmd"))
                    {
                      // A select_cmd without a matching target slot is skipped, and the scan goes
                      // on through the item's remaining commands and then through later items.
                      if(formItem.commandTargets != null && formItem.commandTargets.length > two)
                      {
                          septaTarget = formItem.commandTargets[two];
                          breakcmdId = true;
                          break;
                      }
                    }
                }
            }

            // breakcmdId carries the inner break out of the outer loop, so the first item with a
            // usable select_cmd target wins over later items with the same id.
            if(breakcmdId)
            {
                break;
            }
        }
        return septaTarget;
    }

    @Override
    public String getToolbarText(String buttonLabel)
    {
        // Only the exact upper-case captions are recognised; any other label, including null or
        // "Next", yields an empty string.
        if("NEXT".equals(buttonLabel))
        {
            return getStyleString(ATTRIBUTE_TOOLBAR_NEXT, "NEXT");
        }
        else if("SKIP".equals(buttonLabel))
        {
            return getStyleString(ATTRIBUTE_TOOLBAR_SKIP, "SKIP");
        }
        else if("DONE".equals(buttonLabel))
        {
            return getStyleString(ATTRIBUTE_TOOLBAR_DONE, "DONE");
        }
        return "";
    }

    @Override
    public CharSequence getHtmlText(String text)
    {
        // Markup outside HtmlHelper's default set is stripped before the text is compiled through
        // the section.
        String cleanedText = HtmlHelper.removeAllHtmlExceptDefaults(text);
        return  reactorSection.getCompiledText(cleanedText);
    }

    /**
     * Parses the "actionbutton" property as a JSON array of button objects, compiling labels
     * through the section. It returns null when there is no content object or no such property;
     * otherwise it always returns a SayUIActionButton, even when its list is empty.
     */
    @Override
    public SayUIActionButton getActionButton()
    {
        if(this.contentObject != null)
        {
            String actionButtons = contentObject.getProperty("actionbutton");
            if(actionButtons != null)
            {
                SayUIActionButton actionButton = new SayUIActionButton();
                List<JSONObject> actionList = new ArrayList<JSONObject>();
                try
                {
                    JSONArray actionButtonsArr = new JSONArray(actionButtons);
                    for(int i = 0; i < actionButtonsArr.length(); i++)
                    {
                        JSONObject actionItem = actionButtonsArr.getJSONObject(i);

                        // Handle the fallback label
                        String defaultLabel = actionItem.optString("default_label", null);
                        // The compiled default label goes onto the whole SayUIActionButton, and
                        // the continue keeps this entry out of actionList, so a fallback entry
                        // never becomes a button of its own; when several entries carry
                        // default_label, the last one wins.
                        if(defaultLabel != null)
                        {
                            // Check if the fallback label is actually a style text-id
                            defaultLabel = reactorSection.getCompiledText(HtmlHelper.removeAllHtmlExceptDefaults(actionItem.getString("default_label"))).toString();
                            actionButton.setLabel(defaultLabel);
                            continue;
                        }

                        String label = actionItem.optString("label", null);
                        // The label is compiled in place inside the JSON object; an entry without
                        // a label is added unchanged.
                        if(label != null) // means we found a label
                        {
                            // Replace the actual label with the label that is a styleText-id
                            actionItem.put("label", reactorSection.getCompiledText(HtmlHelper.removeAllHtmlExceptDefaults(label)).toString());
                        }
                        actionList.add(actionItem);
                    }
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
                actionButton.setActionButtons(actionList);
                return actionButton;
            }
        }
        return null;
    }

    /**
     * Does nothing unless the reactor config enables the compass control menu. Labels and flags
     * come from the style of the object currently shown in the current section, which need not be
     * this.contentObject. The list dialog's rows depend on the pause/stop style flag and on
     * whether the compass plugin reports an anonymous user.
     */
    public void openSurveyOptionsMenu()
    {
        if(ReactorController.reactorController.getReactorConfig().isCompassControlMenuEnabled())
        {
            final ReactorSection currentSection = ReactorController.reactorController.getCurrentSection();
            Object obj = currentSection.getCurrentUI().getObject();
            DisplayableObject currentObj = (DisplayableObject) obj;
            boolean addPauseAndStopToMenu = currentSection.getStyleFlag("compass-enable-pause-stop-menu", currentObj.getStyle(), false);
            String pauselabel = currentSection.getStyleString("compass-pause-menu-label", currentObj.getStyle(), "Pause");
            String stoplabel = currentSection.getStyleString("compass-stop-menu-label", currentObj.getStyle(), "Stop");
            LumiCompassLibPlugin plugin = (LumiCompassLibPlugin) currentSection.getReactorController().getRegisteredPlugin(LumiCompassLibPlugin.class);
            final boolean is_anonymous = plugin.isAnonymous();

            AlertDialog.Builder builder = new AlertDialog.Builder((Activity) getRootActivity());
            List<String> menuItems = new ArrayList<String>();
            // Without the flag the list is empty and the dialog offers only the close button;
            // anonymous users never get the pause row, so their list holds just the stop label.
            if(addPauseAndStopToMenu)
            {
                if(!is_anonymous)
                {
                    menuItems.add(pauselabel);
                }
                menuItems.add(stoplabel);
            }
            CharSequence[] listItems = menuItems.toArray(new CharSequence[menuItems.size()] );
            // Texts are resolved once, here, and captured as finals by the click handlers, so
            // style changes made after the menu opens do not alter the confirmation dialogs.
            final String pause_title = currentSection.getStyleString("compass-pause-title-txt", currentObj.getStyle(), "Pause Survey");
            final String pause_txt = currentSection.getStyleString("compass-pause-msg", currentObj.getStyle(), "Are you sure you want to pause the survey?");
            final String stop_title = currentSection.getStyleString("compass-stop-title-txt", currentObj.getStyle(), "Stop Survey");
            final String stop_txt = currentSection.getStyleString("compass-stop-msg", currentObj.getStyle(), "Are you sure you want to stop the survey?");
            final String ok_txt = currentSection.getStyleString("compass-pause-stop-menu-ok", currentObj.getStyle(), "Yes");
            final String cancel_txt = currentSection.getStyleString("compass-pause-stop-menu-cancel", currentObj.getStyle(), "No");

            builder.setItems(listItems, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The index is the clicked row's position in listItems: 0 opens the pause
                        // confirmation and 1 opens the stop confirmation, except for anonymous
                        // users, whose only row 0 opens the stop confirmation. Which rows exist depends
                        // on addPauseAndStopToMenu and is_anonymous, so any change to how
                        // menuItems is built must keep these indexes in step.
                        if (which == 0 && !is_anonymous)
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder((Activity) getRootActivity());
                            builder.setIcon(android.R.drawable.ic_menu_compass);
                            builder.setTitle(pause_title);
                            builder.setMessage(pause_txt);
                            builder.setPositiveButton(ok_txt, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // The section is fetched again when the user confirms, so the
                                    // pause target goes to whatever section and UI are current at
                                    // that moment.
                                    ReactorSection currentSection = ReactorController.reactorController.getCurrentSection();
                                    currentSection.invokeTarget("__userpause", currentSection.getCurrentUI());
                                }
                            });
                            builder.setNegativeButton(cancel_txt, null);
                            AlertDialog dialog2 = builder.create();
                            dialog2.show();
                        }
                        if (which == (is_anonymous ? 0 : 1))
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder((Activity) getRootActivity());
                            builder.setIcon(android.R.drawable.ic_menu_compass);
                            builder.setTitle(stop_title);
                            builder.setMessage(stop_txt);
                            builder.setPositiveButton(ok_txt, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    ReactorSection currentSection = ReactorController.reactorController.getCurrentSection();
                                    // Anonymous users clear their data through a dedicated target;
                                    // for other users the target stops the survey whose id is
                                    // embedded in it, for example "__userstop(42)" for survey id
                                    // 42.
                                    if (is_anonymous)
                                    {
                                        currentSection.invokeTarget("anonymous_data_clear_onfinish", currentSection.getCurrentUI());
                                    }
                                    else
                                    {
                                        currentSection.invokeTarget("__userstop(" + getSurveyInstance().getSurveyObject().getSurveyId() + ")", currentSection.getCurrentUI());
                                    }
                                }
                            });
                            builder.setNegativeButton(cancel_txt, null);
                            AlertDialog dialog2 = builder.create();
                            dialog2.show();
                        }
                    }
                });

            // The close button label comes from the same style as the menu, defaults to "Cancel",
            // and the button only cancels the dialog.
            builder.setNegativeButton(currentSection.getStyleString("cmd-close-txt", currentObj.getStyle(), "Cancel"), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                });
            AlertDialog dialog = builder.create();


            dialog.show();

        }
    }


    /**
     * Narrows srvController by type; a controller that is not a SurveyInstance, or a null one,
     * yields null, and the stop action in openSurveyOptionsMenu calls through this result.
     */
    @Override
    public SurveyInstance getSurveyInstance()
    {
         if(this.srvController instanceof SurveyInstance)
         {
             return (SurveyInstance)this.srvController;
         }
        return null;
    }

    @Override
    public ContentObject getContentObject()
    {
        return this.contentObject;
    }
}
