/*
 * Builds the side menu as JSON objects. It first adds survey-list webitems and folders that are
 * flagged for the side menu, then the Menu's own items resolved through reactorSection. The
 * RespondentSamples and survey-list plugins are fetched once in the constructor. A rewards item is
 * dropped when its URL is empty; otherwise that URL is written to the target object's
 * "content-web-url" before the item is emitted. Every entry carries itemId, itemTitle, itemIcon
 * and itemTarget, and the landing-page entries also carry itemType.
 */
package com.drabevan.say.ui.contentmodels;

import android.util.Log;

import com.drabevan.lclib.LumiCompassLibPlugin;
import com.drabevan.say.ui.interfaces.SayUIMenuInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.TargetedMenuItem;
import com.dorvovik.survey.RespondentSamples;
import com.dorvovik.survey.SurveyListController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MenuReactorModel model
 */

public class SayUIMenuReactorModel extends SayUIReactorModel implements SayUIMenuInterface, SayUIReactorInterface {
    private static final String TAG = "SUIMenuModel";
    public Menu menu;
    private final RespondentSamples respondentSamples;
    private final SurveyListController surveyListController;

    public SayUIMenuReactorModel(ReactorSection _reactorSection, Menu _menu) {


        this.reactorSection = _reactorSection;
        this.menu = _menu;
        // respondentSamples may be null, which getRewardsURL handles. The LumiCompassLibPlugin
        // result is cast and dereferenced at once, so that plugin must be registered before
        // construction.
        this.respondentSamples = (RespondentSamples) this.reactorSection.getReactorController()
                .getRegisteredPlugin(RespondentSamples.class);
        this.surveyListController = ((LumiCompassLibPlugin) this.reactorSection.getReactorController()
                .getRegisteredPlugin(LumiCompassLibPlugin.class)).getSurveyListController();
    }

    // SayUIMenuInterface
    @Override
    public List<JSONObject> getMenuItemList() {
        List<JSONObject> menuItemList = new ArrayList<>();
        JSONObject object;

        menuItemList.addAll(createLandingPageSideMenuItems());

        for (TargetedMenuItem targetedMenuItem : menu.menuItems) {
            ContentObject contentObjectTarget;
            // This matches any item id that contains "rewards", not only an exact match.
            if (targetedMenuItem.itemId.contains("rewards")) {
                String url = getRewardsURL();

                if(url.equalsIgnoreCase("")) continue; //don't add item to menu if no rewards

                contentObjectTarget = reactorSection.getObject(targetedMenuItem.itemTarget);

                if (contentObjectTarget != null) {
                    url = url.trim();
                    // Trims, then strips one pair of surrounding single quotes: " 'abc' " becomes
                    // "abc".
                    if (url.startsWith("'") && url.endsWith("'")) url = url.substring(1, url.length() - 1);
                    contentObjectTarget.setProperty("content-web-url", url);
                }
            }

            object = new JSONObject();
            // Ids that resolve to no object are skipped, and the cast requires the object to be a
            // MenuItem. After a JSONException the partly filled object is still added.
            MenuItem menuItem = (MenuItem) reactorSection.getObject(targetedMenuItem.itemId);
            if(menuItem!=null) {
                try {
                    object.put("itemId", targetedMenuItem.itemId);
                    object.put("itemTitle", reactorSection.getCompiledText(menuItem.itemLabel));
                    object.put("itemIcon", menuItem.itemImage);
                    object.put("itemTarget", targetedMenuItem.itemTarget);
                } catch (JSONException e) {
                    Log.d(TAG, "Could not create menu list item.", e);
                }
                menuItemList.add(object);
            }
        }

        return menuItemList;
    }

    private List<JSONObject> createLandingPageSideMenuItems() {

        List<JSONObject> menuItemList = new ArrayList<>();

        try {
            // Surveys come before folders. An exception such as a missing "id", "name", "icon" or
            // "folderid" stops the loop, and the items added so far are returned.
            JSONArray jsonArray = getLandingPageJsonItems();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = new JSONObject();
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                // A webitem is added only when "web_item_show_on_side_menu" is exactly "1"; its
                // target is the compiled "web_item_url".
                if (jsonObject.has("type") && jsonObject.getString("type").equals("webitem")) {//means a webitem
                    if (jsonObject.optString("web_item_show_on_side_menu").equals("1")) {
                        object.put("itemId", jsonObject.getString("id"));
                        object.put("itemTitle", reactorSection.getCompiledText(jsonObject.getString("name")));
                        object.put("itemIcon", jsonObject.getString("icon"));
                        object.put("itemTarget", reactorSection.getCompiledText(jsonObject.optString("web_item_url")).toString());
                        object.put("itemType", jsonObject.getString("type"));
                        menuItemList.add(object);
                    }
                } else if (jsonObject.has("type") && jsonObject.getString("type").equals("folder")) {
                    if (jsonObject.optString("foldershowonsidemenu").equals("1")) {
                        String folderId = jsonObject.getString("folderid");
                        object.put("itemId", folderId);
                        object.put("itemTitle", reactorSection.getCompiledText(jsonObject.getString("foldername")));
                        object.put("itemIcon", jsonObject.optString("icon", ""));
                        // Folders become an open-folder target: folderid "7" gives
                        // "__openfolder(7)". The icon is optional and defaults to "".
                        String folderTarget = "__openfolder(" + folderId + ")";
                        object.put("itemTarget", folderTarget);
                        object.put("itemType", jsonObject.getString("type"));
                        menuItemList.add(object);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not add item to the side menu.", e);
        }
        return menuItemList;
    }

    /**
     * Merges the surveys and folders of the survey list into one array.
     *
     * @return JSONArray of survey and folder items
     * @throws JSONException
     */
    private JSONArray getLandingPageJsonItems() throws JSONException {
        JSONArray mergedItemArray = new JSONArray();
        // A missing "surveys" or "folders" array is skipped. A non-object element makes
        // getJSONObject throw, which reaches the caller's catch.
        JSONArray surveys = surveyListController.getSurveyList().optJSONArray("surveys");
        JSONArray folders = surveyListController.getSurveyList().optJSONArray("folders");
        if (surveys != null) {
            for (int i = 0; i < surveys.length(); i++) {
                mergedItemArray.put(surveys.getJSONObject(i));
            }
        }
        if (folders != null) {
            for (int i = 0; i < folders.length(); i++) {
                mergedItemArray.put(folders.getJSONObject(i));
            }
        }
        return mergedItemArray;
    }

    /**
     * Returns "" when the plugin is absent, so getMenuItemList then drops every rewards item.
     */
    private String getRewardsURL() {
        if (respondentSamples != null) {
            return respondentSamples.getRespondentData("rewards_url");
        } else {
            return "";
        }
    }

    @Override
    public void openNotificationCenter() {
        reactorSection.invokeTarget("notification_center");
    }

    @Override
    public ReactorSection getReactorSection() {
        return this.reactorSection;
    }

    //SayUIReactorInterface
    @Override
    public String getModelObjectId()
    {
        return null;
    }


}
