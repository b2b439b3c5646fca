/*
 * Forwards screen, login and survey events from the host application to Firebase Analytics and
 * switches collection on or off from stored settings, section styles and settings hooks.
 * initPlugin registers the plugin for section and reactor events, reports its version, restores
 * the persisted survey map and then applies the stored enable setting. handleHook dispatches on
 * the hook name. Screen durations are summed in viewAppearTime and viewDuration across the appear,
 * resume, stop and disappear hooks. A map of survey id to survey type is filled when surveys
 * start, written to a private JSON file and read back when a survey view disappears.
 */
package com.evbevia.reactor.googleanalyticslib;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorEventListener;
import com.dorvovik.ReactorEventObject;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.plugin.SectionListener;
import com.dorvovik.ui.UserInterface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAnalyticsLibPlugin extends Re4ctorPlugin implements
        SectionListener, ReactorEventListener {
    /**
     * Reported to the host as the "Google-Analytics-Lib-Version" client info property.
     */
    private static final String GOOGLE_ANALYTICS_LIB_VERSION = "2.0";
    /**
     * Key of the persistent user setting; "1" enables collection and any other stored value
     * disables it.
     */
    private static final String PERSISTEN_PROPERTY_GOOGLE_ANALYTICS = "google-analytics";
    /**
     * Key of the persistent project setting, written from the "enable-google-analytics" style
     * flag; only the value "0" takes effect, and it overrides the user setting.
     */
    private static final String PERSISTENT_PROPERTY_GOOGLE_ANALYTICS_PROJECT_SETTING = "google-analytics-project-setting";
    public static final String PROPERTY_ANSWER_SURVEY_TIMESTAMPS = "ls_survey_timestamps";
    public static final String JSON_ARRAY_PAUSED_TIMESTAMPS = "paused_timestamps";
    public static final String JSON_ARRAY_RESUMED_TIMESTAMPS = "resumed_timestamps";
    public static final String JSON_OBJECT_LATEST_CHECKPOINT_TIMESTAMP = "checkpoint_timestamp";
    /**
     * Key in googleAnalyticsData under which listOfSurveys is stored as a serialized JSON string.
     */
    private static final String JSON_LIST_OF_SURVEYS = "list_of_surveys";

    private static final String TIMING_CATEGORY_SURVEY_DURATION = "Survey duration";
    private static final String TIMING_CATEGORY_SCREEN_VIEW_DURATION = "Screen view duration";

    private static final String GOOGLE_ANALYTICS_DIR = "googleanalytics";
    private static final String GOOGLE_ANALYTICS_JSON_FILE = "googleanalytics.json";

    /**
     * Root object written to the data file; loadGoogleAnalyticsData replaces it with the parsed
     * file contents.
     */
    private JSONObject googleAnalyticsData = new JSONObject();

    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Time of the last view appearance or activity resume, in epoch milliseconds.
     */
    private long viewAppearTime = 0;
    /**
     * Foreground time summed for the current view; it is reset to 0 after each view_duration
     * event.
     */
    private long viewDuration = 0;

    /**
     * Maps a survey id to its survey type; entries are added on compassSurveyStarted and persisted
     * on each change.
     */
    private JSONObject listOfSurveys = new JSONObject();
    private boolean surveyFinished = false;

    Re4ctorApplication reactorApplication;
    ReactorController reactorController;

    /**
     * Mirrors the last value passed to setAnalyticsCollectionEnabled, so the style-flag check only
     * acts on a change.
     */
    boolean analyticsEnabled = false;

    @Override
    public void initPlugin(Re4ctorApplication app) {
        reactorApplication = app;
        // The local variable shadows the field until it is copied into it below; destroyPlugin
        // relies on that field.
        ReactorController reactorController;
        reactorController = app.getController();
        reactorController.registerSectionListener(this);
        reactorController.addReactorEventListener(this);
        this.reactorController = reactorController;

        setCustomClientProperties();

        // loading data for google analytics library
        loadGoogleAnalyticsData();
        // Decides the enabled state only after the listeners are registered and the survey map has
        // been restored.
        initGoogleAnalytics();


    }

    /**
     * Method enables or disables the Google analytics library from the stored settings.
     * The stored setting decides, unless the project setting is "0", in which case analytics is disabled.
     * With no stored setting, analytics is enabled by default.
     */
    private void initGoogleAnalytics() {
        String googleAnalyticsSetting = Re4ctorApplication.currentApp
                .getStorageManager().getPersistentProperty(PERSISTEN_PROPERTY_GOOGLE_ANALYTICS);
        String googleAnalyticsProjectSetting = Re4ctorApplication.currentApp
                .getStorageManager().getPersistentProperty(PERSISTENT_PROPERTY_GOOGLE_ANALYTICS_PROJECT_SETTING);

        // A project setting of "0" replaces the user setting, so user "1" with project "0"
        // disables collection; project "1" leaves the user setting in charge.
        if (googleAnalyticsProjectSetting != null && googleAnalyticsProjectSetting.equals("0")) {
            googleAnalyticsSetting = googleAnalyticsProjectSetting;
        }

        // Any non-null value other than "1", such as "0" or "", disables collection.
        if (googleAnalyticsSetting != null) {
            if (googleAnalyticsSetting.equals("1")) {
                enableGoogleAnalytics();
            } else {
                disableGoogleAnalytics();
            }
        } else {
            // enabled by default
            Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty(PERSISTEN_PROPERTY_GOOGLE_ANALYTICS, "1");
            enableGoogleAnalytics();
        }
    }

    @Override
    public void destroyPlugin() {
        // Requires initPlugin to have run first, since the controller field is only set there.
        reactorController.removeSectionListener(this);
        reactorController.removeReactorEventListener(this);
    }

    private void setCustomClientProperties() {
        Re4ctorApplication.currentApp.setClientInfoProperty("Google-Analytics-Lib-Version", GOOGLE_ANALYTICS_LIB_VERSION);
    }

    public void enableGoogleAnalytics() {
        analyticsEnabled = true;
        getGoogleAnalytics().setAnalyticsCollectionEnabled(true);
    }

    public void disableGoogleAnalytics() {
        analyticsEnabled = false;
        getGoogleAnalytics().setAnalyticsCollectionEnabled(false);
    }

    public FirebaseAnalytics getGoogleAnalytics() {
        // Created lazily on first use with the application context; later calls return the same
        // instance.
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(getCurrentContext());
        }
        return firebaseAnalytics;
    }

    private Context currentContext = null;

    public Context getCurrentContext() {
        // Cached after the first call, so the application context is looked up once.
        if (currentContext == null) {
            currentContext = Re4ctorApplication.currentApp.getApplicationContext();
        }

        return currentContext;
    }

    @Override
    public boolean invokeTarget(ReactorSection section, UserInterface ui,
                                String target) {
        // enable google analytics mechanism
        if (Script.isMacro(target, "ga_actviate")) {
            enableGoogleAnalytics();
            return true;
        }

        // stop gathering data for google analytics
        if (Script.isMacro(target, "ga_deactivate")) {
            disableGoogleAnalytics();
            return true;
        }
        return false;
    }

    @Override
    public void onReactorEvent(ReactorEventObject event) {
    }

    @Override
    public void handleHook(String hookType, Map<String, Object> params) {
        // log screen view
        if (hookType.equals("viewWillAppear")) {
            // The content object must also be a DisplayableObject, because its style is read
            // through that cast.
            ContentObject childObject = (ContentObject) params
                    .get("content_object");
            ReactorSection section = (ReactorSection) params
                    .get("section");
            // A missing flag counts as true. The project setting is written only when the state
            // actually changes, and initGoogleAnalytics reads it on the next start.
            boolean enableGoogleAnalytics = section.getStyleFlag("enable-google-analytics",
                    ((DisplayableObject) childObject).getStyle(), true);
            if(!enableGoogleAnalytics){
                if(analyticsEnabled){
                    disableGoogleAnalytics();
                    Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty(PERSISTENT_PROPERTY_GOOGLE_ANALYTICS_PROJECT_SETTING, "0");
                }
            }else{
                if (!analyticsEnabled) {
                    enableGoogleAnalytics();
                    Re4ctorApplication.currentApp.getStorageManager().setPersistentProperty(PERSISTENT_PROPERTY_GOOGLE_ANALYTICS_PROJECT_SETTING, "1");
                }
            }
            // Starts timing a new view; the event below carries the content object's id as the
            // screen name.
            viewAppearTime = System.currentTimeMillis();
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, childObject.objectId);
            getGoogleAnalytics().logEvent("view_shown", bundle);
        }

        // log view duration
        if (hookType.equals("viewWillDisappear")) {
            Bundle bundle = new Bundle();
            ContentObject childObject = (ContentObject) params.get("content_object");
            // Adds the time since the last appear or resume. Example: appear at 1000, stop at 4000
            // adds 3000, resume at 10000 and disappear at 12000 add 2000, so 5000 is logged.
            viewDuration += System.currentTimeMillis() - viewAppearTime;

            String surveyType;
            String surveyId;

            // use the survey type as category if the view belongs to a known survey
            if (isSurvey(childObject.objectId)) {
                surveyId = getSurveyId(childObject.objectId);
                surveyType = getSurveyType(surveyId);
                if (!surveyType.equals("")) {
                    bundle.putString("category", surveyType + " " + surveyId);
                    if (surveyFinished) {
                        surveyFinished = false;
                        listOfSurveys.remove(surveyId);
                        saveGoogleAnalyticsData();
                    }
                } else {
                    bundle.putString("category", TIMING_CATEGORY_SCREEN_VIEW_DURATION);
                }
            } else {
                bundle.putString("category", TIMING_CATEGORY_SCREEN_VIEW_DURATION);
            }
            bundle.putString("content_object", childObject.objectId);
            // The duration is sent both as a string and as a long, under separate keys.
            bundle.putString("duration", String.valueOf(viewDuration));
            bundle.putLong("duration_long", viewDuration);
            getGoogleAnalytics().logEvent("view_duration", bundle);
            // Resets the sum so the next view starts from zero.
            viewDuration = 0;
        }

        // measure duration while app is in foreground
        if (hookType.equals("activityOnResume")) {
            // Time spent between activityOnStop and activityOnResume is not counted, because the
            // appear time restarts here.
            viewAppearTime = System.currentTimeMillis();
        }

        // measure duration while app is in foreground
        if (hookType.equals("activityOnStop")) {
            viewDuration += System.currentTimeMillis() - viewAppearTime;
        }

        // enable / disable google analytics library after user changes settings
        if (hookType.equals("compassSurveysSettingChanged")) {
            String settingName = (String) params.get("setting_name");
            String settingValue = (String) params.get("setting_value");
            // Only the analytics setting is acted on here; the new state is not written to storage
            // by this hook.
            if (settingName.equals(PERSISTEN_PROPERTY_GOOGLE_ANALYTICS)) {
                if (settingValue.equals("1")) {
                    enableGoogleAnalytics();
                } else {
                    disableGoogleAnalytics();
                }
            }
        }

        // log login event after logging in
        if (hookType.equals("compassSurveyUserLoggedIn")) {
            Bundle bundle = new Bundle();
            // The login method is always reported as "password".
            bundle.putString(FirebaseAnalytics.Param.METHOD, "password");
            getGoogleAnalytics().logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

            // set user property company name
            JSONObject userData = (JSONObject) params
                    .get("user_data");
            if (userData != null) {
                // optString returns "" for a missing key, so the length check skips setting an
                // empty company name.
                String companyName = userData.optString("company_name");
                if (companyName != null && companyName.length() > 0) {
                    getGoogleAnalytics().setUserProperty("company_name", companyName);
                }
            }

        }

        if (hookType.equals("compassSurveyStarted")) {
            String surveyType = (String) params
                    .get("survey_type");
            String surveyId = (String) params
                    .get("survey_id");
            try {
                // A repeated survey id overwrites its earlier type, and the map is saved at once.
                // A null id makes put throw JSONException, which is only logged.
                listOfSurveys.put(surveyId, surveyType);
                saveGoogleAnalyticsData();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (hookType.equals("compassSurveyFinished")) {
            AnswerPacket surveyAnswerPacket = (AnswerPacket) params.get("survey_ap");
            String surveyId = (String) params
                    .get("survey_id");
            String surveyType = (String) params
                    .get("survey_type");
            // The duration is -1 when the answer packet is null or lacks any of the required
            // timestamps.
            long duration = getDuration(surveyAnswerPacket);

            Bundle bundle = new Bundle();
            bundle.putString("survey_id", surveyId);
            bundle.putString("survey_type", surveyType);
            bundle.putString("duration", String.valueOf(duration));
            bundle.putLong("duration_long", duration);
            getGoogleAnalytics().logEvent("survey_duration", bundle);
        }

    }

    private String getSurveyId(String objectId) {
        // Takes the text between the first character and the first dot; callers check the format
        // with isSurvey first, so "S3.7" yields "3".
        return objectId.substring(1, objectId.indexOf("."));
    }

    private String getSurveyType(String surveyId) {
        return listOfSurveys.optString(surveyId);
    }

    private boolean isSurvey(String objectId) {
        //regex match if object id is id of a survey a.b. ID of survey could be in next format
        //s(integer).(integer)              (s2.9)
        String surveyRegex = "(s)(\\d+)(\\.)(\\d+)";
        Pattern pattern = Pattern.compile(surveyRegex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(objectId);

        if (matcher.matches()) { //if matcher matches the string then the string is valid
            return true;
        }

        return false;
    }

    public void saveGoogleAnalyticsData() {
        try {
            // The survey map is nested as a string, so the file holds a JSON object whose value is
            // itself serialized JSON.
            googleAnalyticsData.put(JSON_LIST_OF_SURVEYS, listOfSurveys.toString());
            DataOutputStream outStream = new DataOutputStream(
                    new FileOutputStream(getGoogleAnalyticsFile()));
            // writeUTF prefixes a two-byte length and rejects strings over 65535 encoded bytes;
            // that failure, like any other, is only logged.
            outStream.writeUTF(googleAnalyticsData.toString());
            outStream.close();
        } catch (Exception e) {
            Console.println("Google analytics data file could not be saved!");
            e.printStackTrace();
        }
    }

    public void loadGoogleAnalyticsData() {
        File googleAnalyticsFile = getGoogleAnalyticsFile();
        if (googleAnalyticsFile.exists()) {
            try {
                DataInputStream inStream = new DataInputStream(
                        new FileInputStream(googleAnalyticsFile));
                // readUTF reads the length-prefixed format written by saveGoogleAnalyticsData.
                JSONObject jsonObject = new JSONObject(inStream.readUTF());
                inStream.close();
                googleAnalyticsData = jsonObject;

                // get throws when the key is absent, and any failure is caught and logged.
                // listOfSurveys then keeps its current value, although googleAnalyticsData may
                // already have been replaced above.
                String listOfSurveysString = (String) googleAnalyticsData.get(JSON_LIST_OF_SURVEYS);
                if (listOfSurveysString != null && !listOfSurveysString.equals("")) {
                    listOfSurveys = new JSONObject(listOfSurveysString);
                }
            } catch (Exception e) {
                Console.println("Google analytics data file doesn't exist!");
                e.printStackTrace();
            }
        }
    }

    /**
     * Method returns file where data for our google analytics library is stored
     *
     * @return instance of file
     */
    public File getGoogleAnalyticsFile() {
        File googleAnalyticsFolder = getGoogleAnalyticsFolder();
        File f = new File(googleAnalyticsFolder, (GOOGLE_ANALYTICS_JSON_FILE));
        return f;
    }

    /**
     * Method returns dir where files for our google analytics library is stored
     *
     * @return instance of dir
     */
    public File getGoogleAnalyticsFolder() {
        File f;
        try {
            // getDir returns a directory private to the app, creating it if needed; if it throws,
            // a relative path with the same name is used instead.
            f = Re4ctorApplication.currentApp.getDir(GOOGLE_ANALYTICS_DIR,
                    Context.MODE_PRIVATE);
            if (f.exists() == false) {
                f.mkdirs();
            }
        } catch (Exception e) {
            f = new File(GOOGLE_ANALYTICS_DIR);
        }
        return f;
    }

    private long getDuration(AnswerPacket answerPacket) {
        // -1 marks a duration that could not be computed.
        long duration = -1;

        if (answerPacket != null) {
            AnswerPacket[] answerPackets = (AnswerPacket[]) answerPacket.ansPackets;
            long surveyStartTimestamp = -1;
            long surveyEndTimestamp = -1;
            String surveyTimestampJSONString = null;

            // Scans the nested answers for the start time, the end time and the JSON of
            // pause/resume timestamps; a later answer with the same id overwrites an earlier one.
            for (int i = 0; i < answerPackets.length; i++) {
                if (answerPackets[i].answerId.equals("ClientStartTime")) {
                    surveyStartTimestamp = Long.valueOf(answerPackets[i].inputAnswer);
                } else if (answerPackets[i].answerId.equals("ClientEndTime")) {
                    surveyEndTimestamp = Long.valueOf(answerPackets[i].inputAnswer);
                } else if (answerPackets[i].answerId.equals(PROPERTY_ANSWER_SURVEY_TIMESTAMPS)) {
                    surveyTimestampJSONString = answerPackets[i].inputAnswer;
                }
            }

            if (surveyStartTimestamp != -1 && surveyEndTimestamp != -1 && surveyTimestampJSONString != null) {
                try {
                    JSONObject surveyTimestampJSONObject = new JSONObject(surveyTimestampJSONString);
                    JSONArray pausedTimestampArray = surveyTimestampJSONObject.optJSONArray(JSON_ARRAY_PAUSED_TIMESTAMPS);
                    JSONArray resumedTimestampArray = surveyTimestampJSONObject.optJSONArray(JSON_ARRAY_RESUMED_TIMESTAMPS);

                    // Example: start 1000, end 61000, paused [20000] and resumed [30000] give
                    // 60000 minus 10000, which is 50000.
                    duration = (surveyEndTimestamp - surveyStartTimestamp);

                    if (pausedTimestampArray != null && resumedTimestampArray != null) {
                        // Pauses and resumes are paired by index over the paused array; a shorter
                        // resumed array makes getLong throw, and the duration then becomes -1.
                        for (int i = 0; i < pausedTimestampArray.length(); i++) {
                            long pausedDuration = resumedTimestampArray.getLong(i) - pausedTimestampArray.getLong(i);
                            duration -= pausedDuration;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    duration = -1;
                }
            }
        }
        return duration;
    }
}
