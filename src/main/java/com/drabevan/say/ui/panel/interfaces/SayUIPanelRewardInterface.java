/*
 * Model behind SayUIPanelRewardViewController: texts, points, reward rows as a JSONArray, a logo,
 * per-form-item visibility checks and the perks button action. The controller shows a loading view
 * until hasRewardsData returns true.
 */
package com.drabevan.say.ui.panel.interfaces;

import android.content.Context;
import android.graphics.Bitmap;

import com.drabevan.say.ui.interfaces.SayUIInterface;

import org.json.JSONArray;

public interface SayUIPanelRewardInterface extends SayUIInterface {

    String getTitleText(Context context);
    String getLoadingText();
    String getPrizeDrawText();
    boolean hasRewardsData();
    String getTotalPoints();
    boolean shouldShowPerksButton();
    JSONArray getRewardItems();
    Bitmap getLogo(Context context);
    boolean formContainsItem(String formId);

    void perksButtonPressed();
}
