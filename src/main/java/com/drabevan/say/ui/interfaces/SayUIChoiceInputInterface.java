/*
 * Choice question contract. Items arrive as JSONObjects, and choices are addressed by an
 * internal_ref string that selection, checked state and order number all take. Display flags cover
 * icons, grid layout, search bar, alphabetical scroll and show-more.
 */
package com.drabevan.say.ui.interfaces;

import java.util.List;

import org.json.JSONObject;

public interface SayUIChoiceInputInterface extends SayUIQuestionInterface {

    public CharSequence getSubtitle();

    public int getIconDisplayHeight();

    public boolean hasAlphabeticalScroll();

    public CharSequence getNoLookupFoundText();

    public List<JSONObject> getItemList(boolean showmore_items);

    public boolean mustScrollDown();

    public void removeMustScrollDown();

    /**
     * Both selection calls take an internal_ref and return a boolean. getCheckedState and
     * getCheckedCount then read the resulting selection.
     */
    public boolean selectChoice(String internal_ref);

    public boolean onItemSelected(String internal_ref);

    public boolean isRankingQuestion();
    public boolean isShowMoreOptionsEnabled();
    public boolean hasChoiceIcons();
    public boolean displayChoiceIconsOnly();
    public boolean hasSearchBar();
    public boolean isGridView();
    public boolean getCheckedState(String internal_ref);
    public Object getAnswer();

    public int getCheckedCount();

    public int getOrderNumber(String internal_ref);
    public void setNextInvoked(boolean nextInvoked);

    /**
     * Takes the answer as a plain Object, the same type getAnswer returns.
     */
    public void checkAlternativeVisibility(Object answer);

    public void setSearchFilterString(String contentFilter);

    public String getValidationErrorString();
    public boolean validateAnswer();
    public boolean isHideOnLookupEnabled();
    public CharSequence getHideOnLookupInfoText();

    public boolean isOptionalResponse();
}
