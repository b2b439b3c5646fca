/*
 * Extends SayUIInterface with a survey list built from JSON objects, folder navigation by int
 * folder id, and a folder path given as a list of ids. It can also find a list position by survey
 * id, optionally for removal, and update an item in place. The remaining calls open targets,
 * surveys or the geo and no-network targets, and fire appear events.
 */
package com.drabevan.say.ui.interfaces;

import android.graphics.drawable.Drawable;

import com.dorvovik.ReactorSection;

import java.util.List;

import org.json.JSONObject;

public interface SayUISurveyListInterface extends SayUIInterface {

    /**
     * Fields in an interface are implicitly public static final, so this array is one shared
     * constant that stays null and that no implementation can assign.
     */
    JSONObject[] surveyList = null;

    void generateSurveyList();
    void refreshSurveyList();
    int getSurveyCount();
    JSONObject getFoldersJSON();
    int getCurrentFolderID();
    void setCurrentFolderID(int folderID);
    void folderBack(int folderID);
    List<Integer> getFolderPath(int folderID);
    CharSequence getFolderName(int folderID);
    Drawable getTopBarBackground();
    boolean hasGeoSurveys();
    boolean hasAddedPlaceholder();
    int getPositionToUpdateBySurveyId(String surveyId, boolean removeItem);
    void updateItemInSurveyList(String surveyId);

    ReactorSection getReactorSection();
    List<JSONObject> getLandingPageItemListForAdapter(boolean syncNow);
    List<JSONObject> getSurveyList();
    boolean isCreatingSurveyList();
    void invokeTarget(String targetID);
    void invokeSurvey(JSONObject surveyDef);
    boolean hasSavedSurveysToUpload();
    void invokeNoNetworkTarget();

    void invokeGeoTarget();

    void invokeOnAppear();

    void invokeOnAppeared();
}
