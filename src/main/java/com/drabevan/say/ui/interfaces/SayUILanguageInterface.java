/*
 * Language picker contract: items are selected and checked by internal_ref, an initial value is
 * set up, a title bar is handed in, and an OK listener is handed out.
 */
package com.drabevan.say.ui.interfaces;

import android.view.View;

import com.drabevan.say.ui.items.SayUITopTitlebar;

import java.util.List;

import org.json.JSONObject;

public interface SayUILanguageInterface extends SayUIInterface{
    String getTitleText();
    List<JSONObject> getItemList();
    void setInitialValue();
    boolean getCheckedState(String internal_ref);
    boolean onItemSelected(String internal_ref);
    void setTopTitleBar(SayUITopTitlebar sayUITopTitlebar);
    View.OnClickListener getOkButtonListener();
}
