/*
 * Adjusts forms and menus before they are shown. Consent forms flagged checkbox_form get the
 * initial selection of their GPS and notification choices from plugin data. Forms of type
 * multitype are built as a MultiTypeInputViewController and returned. Settings menus get checked
 * or unchecked right-hand images from plugin consent data and persistent properties, and the
 * changed items are written back to the section. Every other path returns null. Two private
 * helpers decide which survey menu entries to keep, based on paused styles, one-time survey
 * answers and publish dates.
 */
package com.drabevan.lclib;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.TargetedMenuItem;
import com.dorvovik.survey.CompassSurveyObject;
import com.dorvovik.survey.MultiTypeInputViewController;
import com.dorvovik.ui.AndroidUIFactory;
import com.dorvovik.ui.UserInterface;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LumiCompassLibUIFactory extends AndroidUIFactory
{
    public static final String CHECKBOX_PROPERTY_GOOGLE_ANALYTICS = "google-analytics";
    public static final String CHECKBOX_PROPERTY_SHARE_DEVICE_ID = "shared-device-id";
    public static final String CHECKBOX_PROPERTY_WIFI_ONLY = "wifi-only";

    private static final String LIST_SURVEYS_PREFIX = "list_surveys_prefix";
    private static final String LIST_MINIPOLLS_PREFIX = "list_minipolls_prefix";
    private static final String LIST_MINIPOLL_MAX = "list_minipolls_max";

    private LumiCompassLibPlugin lumiCompassPlugin;

    public LumiCompassLibUIFactory( LumiCompassLibPlugin lumiCompassLibPlugin )
    {
        super();
        this.lumiCompassPlugin = lumiCompassLibPlugin;
    }

    @Override
    public UserInterface createUserInterface(DisplayableObject displayableObject, ReactorSection reactorSection)
    {
        // Object type 9 is a form, 1 is a menu.
        if (displayableObject.getObjectType() == 9 && displayableObject.getProperty("checkbox_form") != null)
        {
            Form compoundForm = (Form) displayableObject;

            for (FormItem formItem :  compoundForm.formItems)
            {
                ContentObject object = reactorSection.getObject(formItem.objectId);
                if (object instanceof ChoiceInput)
                {
                    ChoiceInput choiceInput = (ChoiceInput) object;
                    if (object.getProperty("gps_choice") != null)
                    {
                        Boolean gpsAccepted = LumiCompassLibPlugin.getDataAsBoolean("gps_accepted");
                        // Null and true both pick option 0; only a stored false picks option 1.
                        if (gpsAccepted == null)
                            choiceInput.initialSelection = 0;
                        else if (gpsAccepted)
                            choiceInput.initialSelection = 0;
                        else
                            choiceInput.initialSelection = 1;
                    }
                    // Not an else: a choice flagged both ways ends with the notification value.
                    if (object.getProperty("notification_choice") != null)
                    {
                        Boolean notificationsAccepted = LumiCompassLibPlugin.getDataAsBoolean("notification_accepted");
                        if (notificationsAccepted == null)
                            choiceInput.initialSelection = 0;
                        else if (notificationsAccepted)
                            choiceInput.initialSelection = 0;
                        else
                            choiceInput.initialSelection = 1;
                    }
                }
            }
        }
        else if (displayableObject.getObjectType() == 9 && displayableObject.getProperty("type") != null)
        {
            // Any other type value falls through and null is returned.
            if (displayableObject.getProperty("type").equals("multitype"))
            {
                UserInterface multiTypeView = new MultiTypeInputViewController();
                multiTypeView.create(displayableObject, reactorSection, null);
                return multiTypeView;
            }
        }
        else if (displayableObject.getObjectType() == 1 && displayableObject.getProperty("settings_menu") != null)
        {
            Menu menu = (Menu) displayableObject;
            String checkedImage = menu.getProperty("checkbox_on_img");
            String uncheckedImage = menu.getProperty("checkbox_off_img");

            for (TargetedMenuItem menuItem : menu.menuItems)
            {
                ContentObject object = reactorSection.getObject(menuItem.itemId);
                if (object instanceof MenuItem)
                {
                    MenuItem miObj = (MenuItem) object;

                    // Substring match, so any item id containing settings_gps is treated as the
                    // GPS toggle.
                    if (miObj.objectId.indexOf("settings_gps") >= 0)
                    {
                        Integer gpsAccepted = LumiCompassLibPlugin.getData("gps_accepted");
                        if (gpsAccepted == LumiCompassLibPlugin.ACCEPTED_YES || gpsAccepted == LumiCompassLibPlugin.ACCEPTED_YES_PENDING)
                        {
                            miObj.itemRightImage = checkedImage;
                        }
                        else
                        {
                            miObj.itemRightImage = uncheckedImage;
                        }
                        // The changed item is stored back into the section so the menu is built
                        // with the new image.
                        reactorSection.addReplaceObject(miObj);
                    }

                    if (miObj.objectId.indexOf("settings_notification") >= 0)
                    {
                        Integer notificationsAccepted = LumiCompassLibPlugin.getData("notification_accepted");
                        if (notificationsAccepted == LumiCompassLibPlugin.ACCEPTED_YES || notificationsAccepted == LumiCompassLibPlugin.ACCEPTED_YES_PENDING)
                        {
                            miObj.itemRightImage = checkedImage;
                        }
                        else
                        {
                            miObj.itemRightImage = uncheckedImage;
                        }
                        reactorSection.addReplaceObject(miObj);
                    }

                    final String CHECKBOX_PROPERTY_KEY_NAME = "lc-checkbox-property-key";
                    String checkboxPropertyKey = miObj.getProperty( CHECKBOX_PROPERTY_KEY_NAME );
                    if (checkboxPropertyKey != null)
                    {
                        // The menu entry, not the item, gets the action; for the key wifi-only,
                        // the target becomes "__lc_checkbox_property(wifi-only) __revalidate".
                        String itemTarget = "__lc_checkbox_property(" + checkboxPropertyKey + ") __revalidate";
                        menuItem.itemTarget = itemTarget;
                        // Specified property key. Let's get value...

                        String propertyValue = Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty( checkboxPropertyKey );

                        // Only "1" means checked; "0", "true" or any other set value shows
                        // unchecked. With no value set, wifi-only follows the app config and every
                        // other key shows unchecked.
                        if (propertyValue == null) {
                            // A null value has no set value before.
                            // Special case for wifi-only.
                            if (checkboxPropertyKey.equals(CHECKBOX_PROPERTY_WIFI_ONLY)) {
                                if (Re4ctorApplication.currentApp.getRe4ctorConfig().wifiOnlyEnabled)
                                    miObj.itemRightImage = checkedImage;
                                else
                                    miObj.itemRightImage = uncheckedImage;
                            }
                            else {
                                miObj.itemRightImage = uncheckedImage;
                            }
                        }
                        else if ("1".equals(propertyValue)) {
                            miObj.itemRightImage = checkedImage;
                        }
                        else {
                            miObj.itemRightImage = uncheckedImage;
                        }
                        reactorSection.addReplaceObject(miObj);
                    }
                }
            }
        }
        // Null on every path except multitype, even after the images and selections above were
        // changed.
        return null;
    }

    /**
     * Keeps, in their original order, the menu entries whose target passes showThisMenuItem or
     * whose item style contains the paused style.
     */
    private TargetedMenuItem[] checkIfSurveysValid(ReactorSection currentSection, Menu currentMenu) {
        TargetedMenuItem[] menuItemArray = currentMenu.menuItems;
        List<TargetedMenuItem> finalItems = new ArrayList<TargetedMenuItem>();
        for (TargetedMenuItem targetedItem : menuItemArray) {
            ContentObject targetItem = currentSection.getObject(targetedItem.getItemTarget());

            // Check if we're an object that should be shown even if it appears to be no longer valid.
            boolean isPausedElement = false;
            ContentObject menuItem = currentSection.getObject(targetedItem.itemId);
            if (menuItem instanceof MenuItem) {
                // Looked up for the menu's style with null as the default; when no paused style is
                // set, no entry counts as paused.
                String pausedStyle = currentSection.getStyleString("paused-survey-style", currentMenu.getStyle(), null );

                MenuItem mi = (MenuItem) menuItem;
                if (pausedStyle != null && mi.itemStyle.indexOf(pausedStyle) >= 0) {
                    isPausedElement = true;
                }
            }

            boolean validSurvey = showThisMenuItem(targetItem);

            if (validSurvey || isPausedElement)
                finalItems.add(targetedItem);
        }
        TargetedMenuItem[] finalItemArray = finalItems.toArray(new TargetedMenuItem[0]);
        return finalItemArray;
    }

    /**
     * Anything that is not a CompassSurveyObject, including a null target, is shown.
     */
    private boolean showThisMenuItem(ContentObject item) {

        if (item instanceof CompassSurveyObject) {
            CompassSurveyObject targetItemSurvey = (CompassSurveyObject) item;

            // Must always show demo surveys.
            int demoSurvey = targetItemSurvey.xmlElement.getPropertyInt("demo-survey", 0);
            // demo-survey=1 overrides every check below.
            if (demoSurvey == 1)
                return true;

            if (!targetItemSurvey.isDiary()) {
                // Diaries skip this step; for other surveys, a null answer leaves the decision to
                // the publish dates.
                Boolean isOneTimeSurveySent = lumiCompassPlugin.showMenuItemForOneTimeSurveyWithObjectId(targetItemSurvey.getObjectId());

                // For one-time surveys, a non-null answer from the plugin decides.
                if (isOneTimeSurveySent != null) {
                    return isOneTimeSurveySent;
                }
            }

            Date startPublish = targetItemSurvey.getStartPublish();
            Date stopPublish = targetItemSurvey.getStopPublish();

            // A survey with neither bound set is always shown.
            if (startPublish == null && stopPublish == null) {
                return true;
            }

            Date now = new Date();

            if (startPublish != null) {
                // Both bounds are inclusive: at exactly startPublish, before is false, and at
                // exactly stopPublish, after is false, so the survey shows. Example: with a start
                // at 10:00 and a stop at 12:00, the survey is hidden at 9:59 and at 12:01.
                if (now.before(startPublish)) {
                    return false;
                }
            }
            if (stopPublish != null) {
                if (now.after(stopPublish)) {
                    return false;
                }
            }
        }

        return true;
    }
}
