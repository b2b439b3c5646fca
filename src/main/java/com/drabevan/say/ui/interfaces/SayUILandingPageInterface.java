/*
 * Landing page contract: an item count, plus survey list updates either by index with a section
 * object or with a whole list.
 */
package com.drabevan.say.ui.interfaces;

import java.util.List;

import org.json.JSONObject;

public interface SayUILandingPageInterface {
	public int getItemCount();
    void updateSurveyListIndex(int suindex, JSONObject landing_section);
    public void updateSurveyList(List<JSONObject> itemlist);
}
