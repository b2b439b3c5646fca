/*
 * Backs one choice question screen, either single or multi choice: it reads the question's
 * properties, prepares the list of choices and tracks which choices are checked, in the order they
 * were checked. The constructor builds the list once, in a fixed order: it generates items from
 * answers to other questions, marks excluded items, records the original item order, shuffles,
 * sorts, and then seeds the checked set from preselected items. Callers then use getItemList to
 * build display rows, filtered by the search text. They use onItemSelected or selectChoice for
 * taps, validateAnswer before leaving, and getAnswer to turn the checked set into an AnswerPacket.
 * Hooks on the reactor controller supply the random seed, results of item conditions, and notices
 * that the answer command's state changed.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.drabevan.say.ui.interfaces.SayUIChoiceInputInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.items.SayUIAlphabetHelper;
import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.MultiChoiceInput;
import com.dorvovik.content.SurveyObject;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.survey.SurveyController;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.util.HtmlHelper;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class SayUIChoiceInputReactorModel extends SayUIReactorModel implements SayUIChoiceInputInterface, SayUIReactorInterface {
    private static final String TAG = "SUICIRM";

    /**
     * Keys read from the content object's properties. The keys that hold ID lists (single_choice,
     * always_shown, anchor) are split on commas and compared to item IDs exactly, with no
     * trimming, so the list "3, 4" matches item "3" but not item "4".
     */
    public static final String PROPERTY_CHOICE_OTHER = "choice-other-id";
    public static final String PROPERTY_RANDOMIZE = "randomize";
    public static final String PROPERTY_CHOICE_SORT = "choice-sort";
    public static final String PROPERTY_EXCLUSIVE = "single_choice";
    /**
     * Specifies items that are always shown.  This is important in conjunction
     * with the hide on lookup functions, for answers that are not an alternate list
     * but something like "Other".  Example: "258,259,260"
     */
    public static final String PROPERTY_ALWAYS_SHOWN = "always_shown";
    public static final String PROPERTY_ANCHOR = "anchor";
    public static final String PROPERTY_ORDERED_NUMERIC_TICK = "ordered-numeric-tick";
    public static final String PROPERTY_TYPE = "type";  // e.g. "ordered"
    public static final String PROPERTY_SEARCH_BAR = "search-bar";
    public static final String PROPERTY_SEARCH_BAR_HIDE_ITEMS = "search-bar-hide-items";

    /**
     * Values of the choice-sort property. "none" is handled like a missing property. Any value
     * other than asc or desc leaves the order as it is, because sortMenuItems then finds no
     * comparator.
     */
    public static final String CHOICE_SORT_NONE = "none";
    public static final String CHOICE_SORT_ASC = "asc";
    public static final String CHOICE_SORT_DESC = "desc";

    /**
     * Set by the constructor. In onItemSelected it decides whether a tap toggles one item or
     * replaces the whole selection; it also switches off auto-advance and drives the choice of
     * validation messages.
     */
    protected boolean isMultiChoice = false;
    protected boolean isOrdered = false;  // multi choice question of type "ordered"
    protected boolean orderedNumericTick = false;  // ordered question shown as ranking with numeric ticks
    /**
     * When false, onItemSelected rejects every tap and returns false.
     */
    boolean selectionEnabled = true;
    /**
     * Display height for choice icons. It stays 80 unless choice_icon_height is exactly 80 or 160.
     */
    int iconDisplayHeight = 80;
    SayUIAlphabetHelper alphabetHelper;
    /**
     * Captured once at construction. Its language picks the Korean, Chinese or plain substring
     * path in searchBarFilteredItem.
     */
    Locale currentLocale;

    /**
     * Cache for hasChoiceIcons. Null means it has not been computed yet; once set, it is never
     * computed again.
     */
    private Boolean hasChoiceIcons;

    /**
     * used to link multiple items together as one answer.
     */
    public static final String GEN_ANSWER_QID_PROPERTY = "genansqid";
    public static final String GEN_ANSWER_CHOICEID_PROPERTY = "genanscid";
    /**
     * Cached answer-command lookups. answerCmd comes from the choice-answer-cmd style and
     * answerCmd2 from the first command that targets __answer. Only checkAnswerCommand(true) fills
     * them.
     */
    protected String answerCmd = null;
    protected String answerCmd2 = null;
    /**
     * Null when the must-scroll-down style flag does not apply. It is true while the respondent
     * still has to scroll, and false after removeMustScrollDown. validateAnswer fails while it is
     * true.
     */
    public Boolean mustScrollDown;

    /**
     * IDs of the checked choices, in the order they were checked. No ID appears twice, because
     * setCheckedState skips duplicates. The position in this list is the rank for ordered
     * questions and also the order of IDs in text answers.
     */
    private ArrayList<String> checkedItems = new ArrayList<>();

    /**
     * Current search text. Null or empty means no filtering. A new value only takes effect the
     * next time getItemList runs.
     */
    public String searchFilterString = "";

    /**
     * Selection bounds set by parseMinMaxSelect. When max_select is not given, maxSelect becomes
     * Short.MAX_VALUE (32767).
     */
    int minSelect = 0;
    int maxSelect = 1;

    // Current visible choice items
    MenuItem[] choiceItems = null;

    /**
     * Message from the last failed validateAnswer. A later successful validation does not reset
     * it.
     */
    String validationErrorString = "";

    /**
     * Each step uses the one before it. Generated items must replace choiceItems before the
     * original order is recorded. That order must exist before shuffling, so every shuffle starts
     * from the same sequence. Sorting runs after the shuffle, so for sorted questions the label
     * order decides the final order.
     */
    public SayUIChoiceInputReactorModel(ContentObject contentObject, ReactorSection reactorSection, SurveyController srvController, boolean isMultiChoice){
        this.contentObject = contentObject;
        this.reactorSection = reactorSection;
        this.srvController = srvController;
        this.isMultiChoice = isMultiChoice;
        this.alphabetHelper = new SayUIAlphabetHelper();
        // The locale is read once from the root activity's configuration. A later change of
        // language does not affect this model's search.
        this.currentLocale = ReactorController.reactorController.rootActivity.getResources().getConfiguration().locale;

        // parseMinMaxSelect reads isMultiChoice, so it has to run after that field is assigned
        // above.
        this.parseMinMaxSelect();
        this.calculateIconDisplayHeight();

        // The scroll requirement is set only while the currently shown question has no main
        // answer. For a question that already has one, mustScrollDown stays null and
        // mustScrollDown() returns false.
        if (getStyleFlag("must-scroll-down-flag", false)) {
            if (srvController.getCurrentlyShowingQuestion().getMainAnswer() == null) {
                this.mustScrollDown = true;
            }
        }

        ChoiceInput choiceInput = getChoiceInput();
        MultiChoiceInput multiChoiceInput = getMultiChoiceInput();

        // Only multi-choice questions whose type property is "ordered" keep the selection order as
        // a rank. orderedNumericTick defaults to true when its property is missing, and that makes
        // isRankingQuestion true.
        if ((isMultiChoice) && (contentObject.getPropertyString(PROPERTY_TYPE, "").equals("ordered"))) {
            isOrdered = true;
            orderedNumericTick = contentObject.getBooleanProperty(PROPERTY_ORDERED_NUMERIC_TICK, true);
        }

        this.createItemsGeneratedQuestion(multiChoiceInput);

        // The hook may put a numeric string into randomSeed and may add reset_choice_order. If
        // reset_choice_order is missing or not set, it counts as false, so an already shuffled
        // input keeps its current order.
        HashMap params = new HashMap();

        // Ask the hooks for a random seed and whether the choice order should be reset
        params.put("randomSeed", null);
        params.put("content_object", contentObject);
        this.reactorSection.getReactorController().getHookManager().throwHook("getChoiceItemRandomSeed", params);
        String randomSeed = (String) params.get("randomSeed");

        Boolean reset_choice_order_tmp = (Boolean) params.get("reset_choice_order");
        boolean resetRandomizedItems = reset_choice_order_tmp != null ? reset_choice_order_tmp : false;

        // getOriginalItemOrder returns the stored order whenever one exists, so only the first
        // construction for a content object records it. Later constructions reuse that order, and
        // each shuffle starts again from it.
        if (choiceInput != null) {
            choiceInput.originalItemOrder = getOriginalItemOrder(choiceInput.getItems(), choiceInput.originalItemOrder);
        } else if (multiChoiceInput != null) {
            multiChoiceInput.originalItemOrder = getOriginalItemOrder(multiChoiceInput.getItems(), multiChoiceInput.originalItemOrder);
        }

        this.randomizeChoiceInput(contentObject, randomSeed, resetRandomizedItems);

        // Ranking questions skip label sorting and keep their given or shuffled order.
        if (!this.isRankingQuestion()) {
            this.sortChoiceInput(contentObject);
        }

        // init checked items
        choiceItems = this.getChoiceItems();
        for (MenuItem menuItem : this.choiceItems) {
            if (!menuItem.isExcluded) {
                if ((getChoiceInput() != null) &&
                        (getChoiceInput().getObjectType() == 6)) {
                    int initialSelection = getChoiceInput().initialSelection;
                    if (initialSelection > 0) {
                        setCheckedState(Integer.toString(initialSelection), true);
                    }
                } else {
                    setCheckedState(menuItem.getObjectId(), menuItem.isSelected);
                }
            }
        }
    }

    @Override
    public boolean mustScrollDown() {
        // A null flag means no scroll requirement, so it reports false.
        if (mustScrollDown == null) {
            return false;
        } else {
            return mustScrollDown;
        }
    }

    @Override
    public void removeMustScrollDown() {
        // Clears the scroll requirement and re-sends the answer-command notice using the cached
        // commands. If checkAnswerCommand(true) has not run yet, both caches are still null and no
        // hook is thrown.
        this.mustScrollDown = false;
        checkAnswerCommand(false);
    }

    /**
     * Returns the content object as a ChoiceInput, or null if it is another type. Many methods
     * branch on this and on getMultiChoiceInput to choose how to read or write items.
     */
    public ChoiceInput getChoiceInput() {
        ChoiceInput choiceInput = null;
        if (this.contentObject instanceof ChoiceInput) {
            choiceInput = (ChoiceInput)this.contentObject;
        }
        return choiceInput;
    }

    public MultiChoiceInput getMultiChoiceInput() {
        MultiChoiceInput multiChoiceInput = null;
        if (this.contentObject instanceof MultiChoiceInput) {
            multiChoiceInput = (MultiChoiceInput)this.contentObject;
        }
        return multiChoiceInput;
    }

    /**
     * Reads the array stored on the content object on every call, so it sees the results of
     * generation, shuffling and sorting. Returns null when the object is neither input type.
     */
    public MenuItem[] getChoiceItems() {
        if (getChoiceInput() != null) {
            return getChoiceInput().choiceItems;
        } else if (getMultiChoiceInput() != null) {
            return getMultiChoiceInput().choiceItems;
        }
        return null;
    }

    @Override
    public boolean getCheckedState(String id) {
        // A linear search of the ordered checked list.
        return this.checkedItems.contains(id);
    }

    public boolean isExclusiveSelected() {
        // True only when exactly one item is checked and that item is exclusive. For example, with
        // single_choice "99", a checked set of ["99"] gives true and ["99","3"] gives false.
        if (this.getCheckedCount() == 1) {
            String id = checkedItems.get(0);
            return this.isItemExclusive(id);
        }
        return false;
    }

    public boolean isItemExclusive(String itemID) {
        // Splits the property again on every call. A missing property means no item is exclusive.
        if (this.contentObject.getProperty(PROPERTY_EXCLUSIVE) == null) {
            return false;
        }

        String []exclusiveIDs = this.contentObject.getProperty(PROPERTY_EXCLUSIVE).split(",");
        for (String id : exclusiveIDs) {
            if (id.equals(itemID)) {
                return true;
            }
        }
        return false;
    }

    public boolean isItemAlwaysShown(String itemID) {
        // Same lookup as isItemExclusive, using the always_shown list. getItemList uses it to keep
        // such items visible through exclusion and search filtering.
        if (this.contentObject.getProperty(PROPERTY_ALWAYS_SHOWN) == null) {
            return false;
        }

        String []alwaysShownIDs = this.contentObject.getProperty(PROPERTY_ALWAYS_SHOWN).split(",");
        for (String id : alwaysShownIDs) {
            if (id.equals(itemID)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCheckedCount() {
        return this.checkedItems.size();
    }

    public void setCheckedState(String id, boolean checked){
        // Checking appends the ID at the end, so it takes the last rank. Unchecking removes it and
        // moves the later IDs up one rank. For example, unchecking "7" in ["4","7","2"] leaves
        // ["4","2"], and the order number of "2" drops from 3 to 2.
        if (checked)
        {
            // if not already selected
            if (!this.getCheckedState(id))
            {
                this.checkedItems.add(id);
            }
        }
        else
        {
            // if selected
            if (this.getCheckedState(id))
            {
                this.checkedItems.remove(id);
            }
        }
    }

    @Override
    public int getOrderNumber(String id) {
        // Ranks start at 1. An unchecked ID gives indexOf -1, so the result is 0.
        int index = this.checkedItems.indexOf(id);
        return index + 1;
    }

    public boolean[] getCheckedStateArray() {
        // The array is aligned with getChoiceItems by index, so entry i tells whether item i is
        // checked. getAnswer passes it to the multi-choice input for questions that are not
        // ordered.
        MenuItem[] items = getChoiceItems();
        boolean ret[] = new boolean[items.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = this.getCheckedState(items[i].getObjectId());
        }
        return ret;
    }

    @Override
    public boolean selectChoice(String itemID) {
        boolean itemSelected = this.isItemSelected(itemID);
        boolean itemExclusive = this.isItemExclusive(itemID);
        // no further selection once the maximum is reached, unless deselecting or picking an exclusive item
        if (this.getMaxSelect() <= this.getCheckedCount() && !itemSelected && !itemExclusive) {
            return false;
        }
        this.onItemSelected(itemID);
        return true;
    }

    @Override
    public boolean isGridView() {
        return "grid".equals(contentObject.getProperty("view_type"));
    }

    @Override
    public Bitmap getQuestionImage(Context context) {
        String questionImageName = contentObject.getPropertyString("qimg", null);
        Bitmap bitmap = null;
        if (questionImageName != null) {
            bitmap = reactorSection.getBitmapImage(questionImageName);
        }

        return bitmap;
    }

    @Override
    public String getQuestionText() {
        String questionText = "";
        if (this.contentObject instanceof DisplayableObject){
            DisplayableObject contentItem = (DisplayableObject)this.contentObject;
            questionText = reactorSection.getCompiledText(contentItem.objectTitle).toString();
        }

        return questionText;
    }

    @Override
    public CharSequence getHtmlQuestionText() {
        CharSequence questionText = "";

        if (this.contentObject instanceof DisplayableObject){
            DisplayableObject contentItem = (DisplayableObject)this.contentObject;
            questionText = HtmlHelper.removeAllHtmlExceptDefaults(contentItem.objectTitle);
            questionText = reactorSection.getCompiledText(questionText.toString());
        }

        return questionText;
    }

    @Override
    public CharSequence getSubtitle() {
        // The subtitle-text style is compiled when present; otherwise the subtitle is empty.
        String sub = this.getStyleValue("subtitle-text");
        if (sub != null) {
            return reactorSection.getCompiledText(sub);
        } else {
            return "";
        }
    }

    @Override
    public CharSequence getNoLookupFoundText() {
        // A custom no-lookup-found-text style is run through the text compiler, but the built-in
        // English message is returned as it is.
        String errorMsg = "No results were found for your search. Check your spelling or try another term.";
        String text = this.getStyleValue("no-lookup-found-text");
        if (text != null) {
            errorMsg = text;
            CharSequence parsedText = reactorSection.getCompiledText(errorMsg);
            return parsedText;
        } else {
            return errorMsg;
        }
    }

    @Override
    public CharSequence getHideOnLookupInfoText() {
        // Same pattern as getNoLookupFoundText: the hideonlookup-text style is compiled, and the
        // default message is returned as it is.
        String message = "Please use the search to see possible choices.";
        String text = this.getStyleValue("hideonlookup-text");
        if (text != null) {
            message = text;
            return reactorSection.getCompiledText(message);
        } else {
            return message;
        }
    }

    @Override
    public List<JSONObject> getItemList(boolean showHeaderIconRow) {
        ArrayList<JSONObject> itemList = new ArrayList<JSONObject>();
        try {
            if (showHeaderIconRow) {
                JSONObject obj = new JSONObject();
                obj.put("type", "inline");

                String questionImageName = contentObject.getPropertyString("qimg", null);
                if (questionImageName != null && questionImageName.length() > 0) {
                    obj.put("hasQuestionImage", true);
                }

                if (this.shouldShowHideOnLookupInfo()) {
                    obj.put("showHideOnLookupInfo", true);
                }

                itemList.add(obj);

                if (isGridView()) {
                    JSONObject gridRow = new JSONObject();
                    gridRow.put("type", "empty_grid");
                    itemList.add(gridRow);
                }
            }

            // Refreshing the cache keeps getChoiceItemIndex, which indexes this.choiceItems, in
            // step with the array now stored on the content object.
            this.choiceItems = this.getChoiceItems();

            // With hide-on-lookup on and no search text, only checked items, preselected items and
            // always-shown items appear, and the isExcluded flag is not consulted. Always-shown
            // items appear only once something is checked, because shouldShowHideOnLookupInfo
            // differs from this condition only by requiring zero checked items.
            if (this.hasSearchBar() && this.isHideOnLookupEnabled() &&
                (searchFilterString == null || (searchFilterString != null && searchFilterString.equals("")))) {
                for (MenuItem item : this.choiceItems) {
                    if (checkedItems.contains(item.getObjectId()) || item.isSelected ||
                        (isItemAlwaysShown(item.getObjectId()) && !this.shouldShowHideOnLookupInfo())) {
                        JSONObject obj = new JSONObject();
                        obj.put("type", "input");
                        obj.put("id", item.getObjectId());
                        obj.put("itemLabel", item.itemLabel);

                        Drawable image = this.reactorSection.getDrawable(item.itemImage);
                        if ((image != null) && image instanceof BitmapDrawable) {
                            obj.put("itemImage", image);
                        }
                        itemList.add(obj);
                    }
                }
            } else {
                for (MenuItem item : this.choiceItems) {
                    // An always-shown item is added even when it is excluded or does not match the
                    // search. Every other item needs to be both not excluded and matching the
                    // search.
                    if ((!item.isExcluded && !this.searchBarFilteredItem(item))
                            ||
                        isItemAlwaysShown(item.getObjectId()))
                    {
                        JSONObject obj = new JSONObject();
                        obj.put("type", "input");
                        obj.put("id", item.getObjectId());
                        obj.put("itemLabel", item.itemLabel);

                        Drawable image = this.reactorSection.getDrawable(item.itemImage);
                        if ((image != null) && image instanceof BitmapDrawable) {
                            obj.put("itemImage", image);
                        }
                        itemList.add(obj);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return itemList;
    }

    private boolean shouldShowHideOnLookupInfo() {
        // True only when the search bar hides items, the search text is empty, and nothing is
        // checked yet. The header row then gets the info flag, and always-shown items are held
        // back.
        return
            this.hasSearchBar() &&
            this.isHideOnLookupEnabled() &&
            (
                searchFilterString == null ||
                (searchFilterString != null && searchFilterString.equals(""))
            ) &&
            this.getCheckedCount() == 0;
    }

    /**
     * Returns true when the item should be hidden. Without a search bar, or with no search text,
     * nothing is hidden. Item labels are matched after getHtmlText turns them into plain text.
     */
    protected boolean searchBarFilteredItem(MenuItem menuItem) {
        if (!this.hasSearchBar()) {
            return false;
        }

        if (this.searchFilterString != null && !this.searchFilterString.isEmpty()) {
            String itemText = getHtmlText(menuItem.itemLabel).toString();
            String filterString = this.searchFilterString;

            // Korean uses lowercasing with the current locale and jamo matching, with no removal
            // of marks. Other languages lowercase with the default locale and drop combining marks
            // from both sides, so the search "cafe" finds "Café".
            if (currentLocale.getLanguage().equals((new Locale("ko")).getLanguage())) {
                return doKoreanSearch(filterString.toLowerCase(currentLocale), itemText.toLowerCase(currentLocale));
            } else {
                // remove marks
                itemText = removeDiacriticalMarks(itemText.toLowerCase());
                filterString = removeDiacriticalMarks(filterString.toLowerCase());

                if (currentLocale.getLanguage().equals((new Locale("zh")).getLanguage())) {
                    return doChineseSearch(filterString, itemText);
                } else {
                    return !itemText.contains(filterString);
                }
            }
        } else {
            return false;
        }
    }

    /**
     * NFD splits an accented letter into its base letter and combining marks, and the regex then
     * deletes the marks. For example, "é" becomes "e", while letters that have no canonical
     * decomposition pass through unchanged.
     */
    public static String removeDiacriticalMarks(String string) {
        return Normalizer.normalize(string, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    private boolean doChineseSearch(String filterString, String itemText) {
        SayUIAlphabetHelper.PinyinString pinyinItemText;
        // Item text is converted to pinyin only when it contains Chinese characters and the filter
        // contains other characters, so typing Latin letters can match Chinese labels. In every
        // other case a plain substring test is used. The method returns true to hide the item.
        if (alphabetHelper.containsChinese(itemText) && alphabetHelper.containsNonChinese(filterString)) {
            pinyinItemText = SayUIAlphabetHelper.PinyinString.convertToPinyinString(itemText);
            return !pinyinItemText.search(filterString);
        } else {
            return !itemText.contains(filterString);
        }
    }

    private boolean doKoreanSearch(String filterString, String itemText) {
        // The filter and every suffix of the item text are converted to jamo. The item matches,
        // and is kept, when the converted filter is a prefix of any suffix, so the search can
        // begin at any character of the label. The return value is true when no suffix matches.
        filterString = alphabetHelper.hangulToJamo(filterString);

        for (int i = 0; i < itemText.length(); i++) {
            String itemTextJamo = alphabetHelper.hangulToJamo(itemText.substring(i));

            if (itemTextJamo.startsWith(filterString)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void invokePreviousButton() {
        // Passes false as the second argument to the controller's previous step.
        srvController.previous(this.contentObject, false);
    }

    /**
     * Guards against repeated next presses. Once it is set, invokeNextButton does nothing until
     * setNextInvoked(false) is called.
     */
    private boolean nextInvoked = false;

    @Override
    public void invokeNextButton(Object vc, String actionAnswer) {
        Log.i(TAG, "invokeNextButton: nextInvoked: " + this.nextInvoked);
        if (!nextInvoked) {
            nextInvoked = true;
            // vc must be an AnswerPacket, or the cast throws ClassCastException. The answer is
            // saved before next() so that the following step sees it.
            AnswerPacket ansPkt = (AnswerPacket)vc;
            srvController.saveAnswer(ansPkt);

            // store action answer in a system variable
            if (actionAnswer != null) {
                // The variable name uses the object ID after its first dot. For example, ID "1.12"
                // gives "actionanswer12". An ID with no dot gives indexOf -1 + 1 = 0, so the whole
                // ID is used.
                String itemID = this.contentObject.getObjectId().substring(this.contentObject.getObjectId().indexOf(".") + 1).trim();
                getSurveyInstance().setVariable("actionanswer" + itemID, actionAnswer, true);
            }

            srvController.next(this.contentObject);
        }
    }

    @Override
    public void setNextInvoked(boolean nextInvoked) {
        this.nextInvoked = nextInvoked;
    }

    @Override
    public void invokeMenuButton() {
        this.openSurveyOptionsMenu();
    }
    @Override
    public String setInitialValueFromAnswerPacket(){
        // Requires srvController to be a SurveyInstance, or the cast throws. It looks up the saved
        // answer for the current question's main answer ID, applies it when found, and always
        // returns an empty string.
        if(this.srvController!= null){
            AnswerPacket ansPkt = ((SurveyInstance)this.srvController).getAnswer(this.srvController.getCurrentlyShowingQuestion().getMainAnswerId());
            if (ansPkt != null) {
                setInitialValueFromAnswerPacket(ansPkt);
            }
        }
        return "";
    }
    public void setInitialValueFromAnswerPacket(AnswerPacket ansPkt) {
        Console.w("ChoiceInputViewController.setInitialValueFromAnswerPacket() - AnswerPacket is " + ansPkt);
        if (ansPkt == null) {
            // something wrong
            Console.w("AnswerPacket is null");
        } else {
            // The checked set is rebuilt from the packet. Because setCheckedState appends, the
            // restored rank follows the order in which each branch below visits items or IDs.
            this.checkedItems.clear();
            ChoiceInput choiceInput = getChoiceInput();
            MultiChoiceInput multiChoiceInput = getMultiChoiceInput();
            // check answer packet type
            if ((choiceInput != null) && ((ansPkt.getType() == 10) || (ansPkt.getType() == 9))) {
                if (!choiceInput.hasProperty("has-include")) {
                    for (int i = 0; i < choiceInput.choiceItems.length; i++) {
                        setCheckedState(choiceInput.choiceItems[i].getObjectId(), ansPkt.isSelected(choiceInput.choiceItems[i].getNumericId()));
                    }
                } else {
                    if (ansPkt.inputAnswer != null) {
                        for (int i = 0; i < choiceInput.choiceItems.length; i++) {
                            if (choiceInput.choiceItems[i].getObjectId().equals(ansPkt.inputAnswer)) {
                                setCheckedState(choiceInput.choiceItems[i].getObjectId(), true);
                            }
                        }
                    }
                }
            }
            else if (multiChoiceInput != null) {
                // set current selection
                if ((ansPkt.getType() == 45) || (ansPkt.getType() == 9)) {
                    if (!multiChoiceInput.hasProperty("has-include")) {
                        // For each answer ID in packet order, the first item with that numeric ID
                        // gets the packet's selected state. For example, answerIds [5,2] with both
                        // selected restore the ranks as item 5 then item 2.
                        for (int j = 0; j < ansPkt.answerIds.length; j++)
                        {
                            int answerId = ansPkt.answerIds[j];
                            for (int i = 0; i < multiChoiceInput.choiceItems.length; i++) {
                                if (multiChoiceInput.choiceItems[i].getNumericId() == answerId) {
                                    setCheckedState(multiChoiceInput.choiceItems[i].getObjectId(), ansPkt.isSelected(multiChoiceInput.choiceItems[i].getNumericId()));
                                    break;
                                }
                            }
                        }
                        // the last entry of the input answer is the free answer, which is not shown here
                        if (ansPkt.inputAnswer != null) {
                            String []ansArr = ansPkt.inputAnswer.split(",");
                            ansArr[ansArr.length - 1].trim();
                        }
                    } else {
                        // just use the input field to set the state of selected item
                        if (ansPkt.inputAnswer != null) {
                            // inputAnswer is a comma list of object IDs, checked in list order.
                            // For example, "3,7" ranks item 3 first. Parts are not trimmed, so "
                            // 7" would match no item.
                            String []itemIds = ansPkt.inputAnswer.split(",");
                            for (int i = 0; i < itemIds.length; i++) {
                                String selectedItemId = itemIds[i];
                                for (int j = 0; j < multiChoiceInput.choiceItems.length; j++) {
                                    if (multiChoiceInput.choiceItems[j].getObjectId().equals(selectedItemId)) {
                                        setCheckedState(multiChoiceInput.choiceItems[j].getObjectId(), true);
                                    }
                                }
                            }
                        }
                    }
                } else if (ansPkt.getType() == 37) {
                    // Each item is matched to the nested packet whose answerId equals its
                    // genansqid. Its state comes from that packet's isSelected for the integer in
                    // genanscid. Any exception, such as a non-numeric genanscid, stops the
                    // remaining items and is only printed.
                    try {
                        // grouped answers of choice items generated from other answers
                        for (int i = 0; i < multiChoiceInput.choiceItems.length; i++) {
                            MenuItem tmp = multiChoiceInput.choiceItems[i];
                            String id = tmp.getProperty("genansqid");
                            for (int j = 0; j < ansPkt.ansPackets.length; j++) {
                                AnswerPacket tmpAnsPkt = (AnswerPacket)ansPkt.ansPackets[j];
                                if (tmpAnsPkt.answerId.equals(id)) {
                                    setCheckedState(
                                        multiChoiceInput.choiceItems[i].getObjectId(),
                                        tmpAnsPkt.isSelected(
                                            Integer.parseInt(multiChoiceInput.choiceItems[i].getProperty("genanscid")))
                                    );
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Console.w("AnswerPacket type and input type does not match. AnswerPacket type = " + ansPkt.getType() + ", input class = " + contentObject.getClass().getName());
            }
        }
    }

    @Override
    public String getModelObjectId() {
        return this.contentObject.getObjectId();
    }

    @Override
    public Object getAnswer() {
        Object ans = null;
        String questionID = this.reactorSection.getId();
        if (contentObject.hasProperty("has-include")) {
            AnswerPacket answer =  this.getTextAnswerPacket(questionID);
            if (answer != null) {
                return answer;
            }
        }
        ChoiceInput choiceInput = getChoiceInput();
        if (choiceInput != null) {
            return choiceInput.getAnswer(questionID, this.getSingleChoiceAnswer(), null);
        }
        MultiChoiceInput multiChoiceInput = getMultiChoiceInput();
        if (multiChoiceInput == null) {
            return ans;
        }

        // set when the choice items are generated from answers to other questions
        String generateFrom = multiChoiceInput.getProperty("generate-from-answer");
        // Items are grouped by genansqid, and each group becomes one nested packet. For example,
        // items tagged "1.2" (choices 4, 5) and "1.3" (choice 1) give two substitute packets,
        // wrapped in one packet whose answer ID is the input's object ID.
        if (generateFrom != null) {
            ArrayList<Object[]> groupedAnswers = new ArrayList<Object[]>();
            for (int i = 0; i < multiChoiceInput.choiceItems.length; i++) {
                addToGroupAnswer(groupedAnswers,
                    multiChoiceInput.choiceItems[i].getProperty("genansqid"),
                    multiChoiceInput.choiceItems[i].getProperty("genanscid"),
                    this.getCheckedState(multiChoiceInput.choiceItems[i].getObjectId())
                );
            }
            ReactorPacket substituteAnswers[] = new ReactorPacket[groupedAnswers.size()];
            for (int ii = 0; ii < substituteAnswers.length; ii++) {
                substituteAnswers[ii] = this.getGroupedAnswerPacket(groupedAnswers.get(ii), questionID);
            }
            // wrap the grouped answers in one answer packet
            ans = new AnswerPacket(questionID, multiChoiceInput.getObjectId(), substituteAnswers);
        } else {
            if (isOrdered) {
                // With ranking-multichoiceanswer, every checked ID is sent as selected, in rank
                // order. An ID that is not numeric is sent as -1. For example, checked ["4","x"]
                // gives answerIds [4,-1] and answerSelects [true,true].
                if (contentObject.getBooleanProperty("ranking-multichoiceanswer", false)) {
                    // ordered multi-choice items are sent back as an answer array
                    int []answerIds = new int[checkedItems.size()];
                    boolean []answerSelects = new boolean[checkedItems.size()];
                    for (int i = 0; i < answerSelects.length; i++) {
                        answerSelects[i] = true;
                        try {
                            answerIds[i] = Integer.parseInt(checkedItems.get(i));
                        } catch (NumberFormatException e) {
                            Console.w("non-numeric choice id in " + contentObject.getObjectId() + " " + checkedItems.get(i));
                            answerIds[i] = -1;
                        }
                    }
                    return new AnswerPacket(questionID, this.getMultiChoiceInput().getObjectId(), answerIds, answerSelects);
                }
                else {
                    return getTextAnswerPacket(questionID);
                }
            }
            else {
                // Unordered multi-choice answers are position-based. The boolean array follows the
                // current choiceItems order, not the click order.
                ans = multiChoiceInput.getAnswer(questionID, this.getCheckedStateArray(), null, null);
            }
        }
        return ans;
    }

    public AnswerPacket getTextAnswerPacket(String questionID){
        // A ChoiceInput sends its single checked ID as text. For a multi-choice input the checked
        // IDs are joined with commas in click order. For example, ["5","2","9"] becomes "5,2,9",
        // and nothing checked gives an empty string.
        if (this.getChoiceInput() != null) {
            return new AnswerPacket(questionID, this.getChoiceInput().getObjectId(), this.getSingleChoiceAnswerText());
        }else {
            String ans = "";
            for (int i = 0; i < checkedItems.size(); i++) {
                if (ans.equals("")) {
                    ans = this.checkedItems.get(i);
                } else {
                    ans = ans + "," + this.checkedItems.get(i);
                }
            }
            return new AnswerPacket(questionID, this.getMultiChoiceInput().getObjectId(), ans);
        }
    }

    /**
     * Returns the checked choice of a ChoiceInput as a number.
     * @return The checked choice id as an int, or -1 if there is none or it is not numeric.
     */
    public int getSingleChoiceAnswer() {
        String answer = getSingleChoiceAnswerText();
        if (answer == null) {
            return -1;
        }
        try {
            return Integer.parseInt(answer);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Returns the checked choice of a ChoiceInput.
     * @return The checked choice id, an empty string if nothing is checked,
     *         or null if the content object is not a ChoiceInput.
     */
    public String getSingleChoiceAnswerText() {
        ChoiceInput choiceInput = getChoiceInput();
        if (choiceInput == null) {
            return null;
        }

        // Returns the first checked item in choiceItems order, not in click order. onItemSelected
        // keeps at most one item checked for single-choice questions.
        for (int i = 0; i < choiceInput.choiceItems.length; i++)
        {
            if (getCheckedState(choiceInput.choiceItems[i].getObjectId()))
            {
                return choiceInput.choiceItems[i].getObjectId();
            }
        }

        return "";
    }

    /**
     * helper method for getting an answer out of a question generated from an other question.
     * @param groupedAnswers the collection that aggregates potential substitute answers in
     *        storable format.
     * @param gqid the question id of the piped in question. Example 2.3 which equals q2 choice
     *        id 3 when pre-pending question id. Example: 1.1.2.3.
     * @param gaid the choice id of the piped in question.
     * @param isSelected if the current underlying choice item is selected or not.
     */
    @SuppressWarnings("unchecked")
    void addToGroupAnswer(ArrayList<Object[]> groupedAnswers, String gqid, String gaid, boolean isSelected) {
        // Finds the group by a linear search on gqid and creates one when none matches. A group is
        // Object[3]: [0] the gqid, [1] a Vector of choice IDs, [2] a Vector of Booleans that is
        // aligned with [1] by index. For example, calls for "a", "b", "a" give two groups, and
        // group "a" holds two entries.
        Object[] currentGroup = null;
        for (int i = 0; i < groupedAnswers.size(); i++) {
            currentGroup = groupedAnswers.get(i);
            if (currentGroup[0].equals(gqid)) {
                break;
            }
            currentGroup = null;
        }
        if (currentGroup == null) {
            currentGroup = new Object[3];
            currentGroup[0] = gqid;
            currentGroup[1] = new Vector<String>();
            currentGroup[2] = new Vector<Boolean>();
            groupedAnswers.add(currentGroup);
        }
        ((Vector<String>)currentGroup[1]).addElement(gaid);
        ((Vector<Boolean>)currentGroup[2]).addElement(new Boolean(isSelected));
    }


    /**
     * helper method for getting the grouped answer packet out.
     * @param group an Objects array containing the necessary data to return
     *        an answerpacket.
     * @return AnswerPacket the completed answerpacket.
     */
    @SuppressWarnings("unchecked")
    AnswerPacket getGroupedAnswerPacket(Object[] group, String mq) {
        // Every choice ID in the group must be an integer string. A NumberFormatException here
        // passes up through getAnswer. The group's gqid becomes the answer ID of the packet, and
        // mq becomes its question ID.
        Vector<String> tempChoiceIds = (Vector<String>)group[1];
        Vector<Boolean> tempSelectStates = (Vector<Boolean>)group[2];
        int[] choiceIds = new int[tempChoiceIds.size()];
        boolean[] selectStates = new boolean[choiceIds.length];

        for (int i = 0; i < choiceIds.length; i++) {
            choiceIds[i] = Integer.parseInt(tempChoiceIds.elementAt(i));
            selectStates[i] = (boolean)tempSelectStates.elementAt(i);
        }

        AnswerPacket substitute = new AnswerPacket(mq, (String)group[0], choiceIds, selectStates);

        return substitute;
    }

    private void checkExclusiveItem(int index, boolean checked) {
        // Does nothing when unchecking or when no exclusive list exists. Checking an exclusive
        // item unchecks all other items. Checking an ordinary item unchecks every checked
        // exclusive item. For example, with exclusive "99" and ["1","2"] checked, tapping 99
        // leaves ["99"]; tapping 3 after that leaves ["3"].
        if ((contentObject.getProperty(PROPERTY_EXCLUSIVE) == null) || (!checked)) {
            return;
        }
        String []exclusiveIDs = this.contentObject.getProperty(PROPERTY_EXCLUSIVE).split(",");
        MenuItem []items = getChoiceItems();
        if (items == null) {
            return;
        }

        // check if the clicked item is an exclusive item
        MenuItem curItem = this.choiceItems[index];
        for (int i = 0; i < exclusiveIDs.length; i++) {
            if (exclusiveIDs[i].equals(curItem.getObjectId())) {
                for (int j = 0; j < items.length; j++) {
                    if (!items[j].objectId.equals(curItem.objectId))
                    {
                        setCheckedState(items[j].getObjectId(), false);
                    }
                }
            }
            else {
                for (int j = 0; j < items.length; j++) {
                    if (items[j].objectId.equals(exclusiveIDs[i])) {
                        if (this.getCheckedState(items[j].getObjectId())) {
                            setCheckedState(items[j].getObjectId(), false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the answer command (the "choice-answer-cmd" style or a command
     * targeting "__answer") and notifies the hooks that its state changed.
     */
    public void checkAnswerCommand(boolean firstTime) {
        // Passing true reloads both cached commands from the style and the command list. Passing
        // false reuses the cached values. In both branches the same hook is thrown with an empty
        // parameter map, so listeners must read the state themselves.
        if (firstTime) {
            this.answerCmd = this.getStyleValue("choice-answer-cmd");
        }

        // check for choice-answer-cmd first
        if (this.answerCmd != null) {
            HashMap params = new HashMap();
            this.reactorSection.getReactorController().getHookManager().throwHook("answerCommandStateChanged", params);
        }
        // else check for __answer command
        else {
            if (firstTime) {
                this.answerCmd2 = this.getCommandIdContainingTarget("__answer");
            }
            if (this.answerCmd2 != null) {
                HashMap params = new HashMap();
                this.reactorSection.getReactorController().getHookManager().throwHook("answerCommandStateChanged", params);
            }
        }
    }

    @Override
    public String getCommandIdContainingTarget(String targ) {
        // The content object must be a DisplayableObject. commandIds and commandTargets are
        // parallel arrays, and the first ID whose target contains targ is returned. Null means
        // there is no match.
        DisplayableObject contentItem = (DisplayableObject)this.contentObject;
        for (int i = 0; i < contentItem.commandIds.length; i++) {
            if (this.doesTargetContainTarget(contentItem.commandTargets[i], targ, true)) {
                return contentItem.commandIds[i];
            }
        }
        return null;
    }

    private String[] getOriginalItemOrder(MenuItem[] items, String[] originalItemOrder) {
        // Builds the ID list from the current items only when no list is stored, or when the
        // stored list is empty. Otherwise the stored list is returned as it is, so the first
        // recorded order stays the reference.
        if ((originalItemOrder == null) || (originalItemOrder.length == 0)) {
            originalItemOrder = new String[items.length];
            for (int i = 0; i < items.length; ++i) {
                originalItemOrder[i] = items[i].getObjectId();
            }
        }

        return originalItemOrder;
    }

    public static void sortChoiceInput(ContentObject contentObject) {
        // Sorts at most once per content object, because the itemsSorted flag is set after the
        // first pass even when sortMenuItems returns the items unchanged. A null object or a
        // missing or "none" sort leaves the items alone.
        if (contentObject == null) {
            return;
        }

        // sort
        String sort = contentObject.getProperty(PROPERTY_CHOICE_SORT);
        if (CHOICE_SORT_NONE.equals(sort)) {
            sort = null;
        }

        if (sort == null) {
            return;
        }

        // parse props
        String number_last_str = contentObject.getProperty("numbers-last");
        // Only the exact value "1" turns on numbers-last.
        boolean put_numbers_last = (number_last_str != null && number_last_str.equals("1"));
        String anchors_str = contentObject.getProperty(PROPERTY_ANCHOR);
        // Icon-only lists and grid views are passed along so that sortMenuItems leaves them
        // unsorted.
        boolean hasIcons = contentObject.getProperty("choice_icon_height") != null;
        boolean gridView = "grid".equals(contentObject.getProperty("view_type"));

        String[] anchors;
        if (anchors_str != null) {
            anchors = anchors_str.split(",");
        } else {
            anchors = new String[0];
        }

        if (contentObject instanceof ChoiceInput) {
            ChoiceInput choiceInput = (ChoiceInput)contentObject;
            if (!choiceInput.itemsSorted) {
                choiceInput.choiceItems = SayUIChoiceInputReactorModel.sortMenuItems(sort, choiceInput.choiceItems, anchors, put_numbers_last, hasIcons, gridView);
                choiceInput.itemsSorted = true;
            }
        } else if (contentObject instanceof MultiChoiceInput) {
            MultiChoiceInput multiChoiceInput = (MultiChoiceInput)contentObject;
            if (!multiChoiceInput.itemsSorted) {
                multiChoiceInput.choiceItems = SayUIChoiceInputReactorModel.sortMenuItems(sort, multiChoiceInput.choiceItems, anchors, put_numbers_last, hasIcons, gridView);
                multiChoiceInput.itemsSorted = true;
            }
        }
    }

    /**
     * Sorts by label while anchored items keep their original positions. For example, items with
     * IDs 1–4 labelled "d","c","b","a" and anchor "2" give: anchor 2 set aside at index 1, then
     * [1,3,4] sorted ascending to [4,3,1], then 2 put back at index 1, giving [4,2,3,1].
     */
    public static MenuItem[] sortMenuItems(String sort, MenuItem[] choiceItems,
                                            String[] anchors, final boolean put_numbers_last, boolean hasIcons, boolean gridView) {
        Comparator comp = null;
        // The collator uses the default locale with canonical decomposition, so precomposed and
        // decomposed forms of the same accented letter compare equal.
        final Collator col = Collator.getInstance();
        col.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        if (!gridView) {
            if ((CHOICE_SORT_ASC.equals(sort)) && (!hasIcons)) {
                comp = new Comparator<MenuItem>() {
                    @Override
                    public int compare(MenuItem o1, MenuItem o2) {
                        // With numbers-last, an empty label sorts after everything, and labels
                        // starting with a letter come before labels that don't. For example,
                        // "Apple", "10 kg" and "" sort as "Apple", "10 kg", "". Labels in the same
                        // class compare by collator.
                        if (put_numbers_last) {
                            if (o1.itemLabel.length() == 0) {
                                return (1);
                            }
                            if (o2.itemLabel.length() == 0) {
                                return (-1);
                            }
                            boolean a = Character.isLetter(o1.itemLabel.charAt(0));
                            boolean b = Character.isLetter(o2.itemLabel.charAt(0));
                            if ((a && b) || (!a && !b)) {
                                return (col.compare(o1.itemLabel, o2.itemLabel));
                            } else if (a) {
                                return (-1);
                            } else {
                                return (1);
                            }
                        } else {
                            return (col.compare(o1.itemLabel, o2.itemLabel));
                        }
                    }
                };
            } else if ((CHOICE_SORT_DESC.equals(sort)) && (!hasIcons)) {
                // Descending order swaps the operands of the collator and does not use
                // numbers-last.
                comp = new Comparator<MenuItem>() {
                    @Override
                    public int compare(MenuItem o1, MenuItem o2) {
                        return (col.compare(o2.itemLabel, o1.itemLabel));
                    }
                };
            }
        }

        if (comp == null) {
            return choiceItems;
        }

        MenuItem[] tempItems = new MenuItem[choiceItems.length];
        List<MenuItem> list = new ArrayList<MenuItem>();
        // Without anchors, the list is never filled, so a plain sort reaches the final else
        // branch. That branch sorts the caller's array in place and returns that same array.
        boolean hasAnchors = anchors.length > 0;

        if (hasAnchors) {
            // Sorting the anchors reorders the caller's array. Matching below only tests equality,
            // so the order of anchors has no effect on the result.
            Arrays.sort(anchors);
            list.addAll(Arrays.asList(choiceItems));

            for (int j = 0; j < anchors.length; j++) {
                for (int i = 0; i < choiceItems.length; i++) {
                    if (choiceItems[i].objectId.equals(anchors[j])) {
                        tempItems[i] = choiceItems[i];
                    }
                }
            }

            // Removing from the highest index down keeps the lower indices valid in the list while
            // the anchored items are taken out.
            for(int i = tempItems.length - 1; i >= 0; --i) {
                if(tempItems[i] != null) {
                    list.remove(i);
                }
            }
        }

        // if the remaining list of items is not empty
        if (list.size() > 0) {

            // if we have something to sort
            Collections.sort(list, comp);

            // put back the anchored items in the list
            for(int i = 0; i < tempItems.length; ++i) {
                // Inserting in ascending index order puts each anchor back at its original index,
                // because every earlier slot is already filled by then.
                if(tempItems[i] != null) {
                    list.add(i, tempItems[i]);
                }
            }

            // return the list
            MenuItem[] sortedItems = new MenuItem[list.size()];
            return (MenuItem[])list.toArray(sortedItems);
        } else {
            // no items left apart from anchors: sort the choice items in place
            Arrays.sort(choiceItems, comp);
            return choiceItems;
        }
    }

    /**
     * Shuffles only when randomize is "1" and the content object is a ChoiceInput or
     * MultiChoiceInput. Each input is shuffled once, unless resetRandomizedItems forces another
     * shuffle. The anchors stay in their slots.
     */
    public static void randomizeChoiceInput(ContentObject contentObject, String randomSeed, boolean resetRandomizedItems) {
        ChoiceInput choiceInput = null;
        MultiChoiceInput multiChoiceInput = null;

        if (contentObject instanceof ChoiceInput) {
            choiceInput = (ChoiceInput)contentObject;
        } else if (contentObject instanceof MultiChoiceInput) {
            multiChoiceInput = (MultiChoiceInput)contentObject;
        } else {
            return;
        }

        if ((contentObject.getProperty(PROPERTY_RANDOMIZE) != null) && (contentObject.getProperty(PROPERTY_RANDOMIZE).equals("1"))) {
            String[] anchors;
            if (contentObject.getProperty(PROPERTY_ANCHOR) != null) {
                anchors = contentObject.getProperty(PROPERTY_ANCHOR).split(",");
            } else {
                anchors = new String[0];
            }

            if (choiceInput != null && (!choiceInput.itemsRandomized || resetRandomizedItems)) {
                randomizeItems(choiceInput.choiceItems, anchors, randomSeed, choiceInput.originalItemOrder);
                choiceInput.itemsRandomized = true;
            }

            if (multiChoiceInput != null && (!multiChoiceInput.itemsRandomized || resetRandomizedItems)) {
                randomizeItems(multiChoiceInput.choiceItems, anchors, randomSeed, multiChoiceInput.originalItemOrder);
                multiChoiceInput.itemsRandomized = true;
            }
        }
    }

    /**
     * Restores the recorded original order first and then swaps each non-anchored position with a
     * random non-anchored position. With the same seed and original order, the result is the same
     * on every call. For example, with 5 items and an anchor at index 4, positions 0–3 are mixed
     * and index 4 keeps its item.
     */
    public static void randomizeItems(MenuItem[] items, String[] anchors, String randomSeed, String[] originalItemOrder) {
        boolean found_anchor = false;
        int len = items.length;

        // originalItemOrder needs at least as many IDs as there are items. The items are
        // rearranged to match it inside the same array.
        if (originalItemOrder != null) {
            MenuItem[] orderedItems = new MenuItem[len];
            for (int i = 0; i < len; ++i) {
                String itemId = originalItemOrder[i];
                for (int j = 0; j < len; ++j) {
                    if (itemId.equals(items[j].getObjectId())) {
                        orderedItems[i] = items[j];
                        break;
                    }
                }
            }

            // Replace existing items with ordered items
            for (int i = 0; i < len; ++i) {
                items[i] = orderedItems[i];
            }
        }

        Random rand;
        // A seed has to be a decimal long string, or Long.valueOf throws NumberFormatException. A
        // null seed gives an unseeded generator, and then the order varies from one call to the
        // next.
        if (randomSeed != null) {
            rand = new Random(Long.valueOf(randomSeed));
        } else {
            rand = new Random();
        }

        int num_anchor = anchors.length;
        int[] temp_anchor = new int[num_anchor];

        // fill the temp anchors
        for(int i = 0; i < num_anchor; ++i) {
            // Anchor positions are taken after the original order has been restored, so they point
            // into the rebuilt sequence.
            for (int j = 0; j < items.length; ++j) {
                if (items[j].objectId.equals(anchors[i])) {
                    temp_anchor[i] = j;
                }
            }
        }

        // swap every non-anchored item with a random non-anchored position
        for (int i = 0; i < items.length; ++i) {
            // Anchored positions are skipped entirely, so their items never move.
            found_anchor = false;

            for (int j = 0; j < num_anchor; ++j) {
                if (i == temp_anchor[j]) {
                    found_anchor = true;
                }
            }

            if (!found_anchor) {
                boolean conflict = false;
                int k = 0;

                // The draw is repeated until it lands on a position that is not anchored. This
                // ends because position i itself is one such position.
                do {
                    conflict = false;
                    k = rand.nextInt(len);

                    for (int j = 0; j < num_anchor; ++j) {
                        if (temp_anchor[j] == k) {
                            conflict = true;
                        }
                    }
                } while (conflict);

                MenuItem tempItem = items[i];
                items[i] = items[k];
                items[k] = tempItem;
            }
        }
    }

    /**
     * Method for generating content items based on answers to previous questions.
     * How the content item creation works:
     * 1. Check if we are generating content.
     * 2. Check the type of the last answer of each source question (grouped answer or multi choice).
     * 3. Check if we have answered the gen. from question.
     * 4. Get items to exclude and check if they are intersecting with a given item.
     * 5. Generate content items.
     */
    @SuppressWarnings("unchecked")
    private void createItemsGeneratedQuestion(MultiChoiceInput multiChoiceInput) {
        String generateFromIds = contentObject.getProperty("generate-from-answer");
        String excludeFromRaw = contentObject.getProperty("exclude-from-answer");

        // The exclusion list is built before anything else. It is used twice: to skip generated
        // items taken from grouped answers, and to flag matching items as excluded at the end.
        Vector grouped_answer_exclusion_list = getExclusionItems(excludeFromRaw != null ? ReactorController.splitString(excludeFromRaw, ",") : null);
        if ((multiChoiceInput != null) && (generateFromIds != null)) {
            Console.println("generate_from: " + generateFromIds);

            String []genIDList = generateFromIds.split(",");
            ArrayList<MenuItem> allVisibleItems = new ArrayList<MenuItem>();
            // The index j of the source question feeds the ID offset in the plain-answer branch
            // below, which keeps item IDs from different sources apart.
            for (int j = 0; j < genIDList.length; j++) {
                ContentObject genObj = reactorSection.getObject(genIDList[j]);
                // Generate from content obj not found.
                if (genObj == null) {
                    Console.println("generate_from object not found");
                    continue;
                }

                if (genObj instanceof MultiChoiceInput) {
                    MultiChoiceInput multiChoice = (MultiChoiceInput)genObj;
                    if (multiChoice.lastAnswer != null) {
                        // Packets of type 37 hold nested packets. Only nested packets of type 45
                        // are expanded, and each selected choice in them becomes one new item.
                        if (multiChoice.lastAnswer.getType() == 37) {
                            for (int k = 0; k < multiChoice.lastAnswer.ansPackets.length; k++) {
                                AnswerPacket ap = (AnswerPacket)multiChoice.lastAnswer.ansPackets[k];
                                if (ap.getType() == 45) {
                                    for (int answerId = 0; answerId < ap.answerIds.length; answerId++) {
                                        int choiceId = ap.answerIds[answerId];
                                        if (ap.answerSelects[answerId]) {
                                            String refId = ap.answerId;
                                            System.out.println("refid: " + ap.answerId);
                                            if ((refId == null) || (refId.length() == 0)) {
                                                Console.println("createItems refid is null or empty! for answer id: " + ap.answerId);
                                                continue;
                                            }
                                            // The source question is found from the last
                                            // dot-separated segment of the nested packet's answer
                                            // ID, prefixed with this object's prefix ID. A missing
                                            // source is logged and skipped.
                                            String []base_q_array = ReactorController.splitString(refId, ".");
                                            String baseQuestionID = base_q_array[base_q_array.length - 1];
                                            String base_qid = SurveyObject.getPreFixItemId(contentObject.getObjectId()) + "." + baseQuestionID;
                                            Console.println("Retrieving multichoiceinput contentitem from base_qid: " + base_qid);
                                            MultiChoiceInput mci = (MultiChoiceInput)reactorSection.getObject(base_qid);
                                            if (mci == null) {
                                                Console.println("createItems mci is null! for base_qid: " + base_qid);
                                                continue;
                                            }
                                            MenuItem tmpItem = mci.getMenuItemWithId(choiceId);
                                            String genansqid = tmpItem.getProperty("genansqid");
                                            tmpItem.getProperty("genanscid");
                                            if ((genansqid != null) && (genansqid.length() > 0)) {
                                                Console.println("TODO! Implement recursive method for finding out the base question id and choice.");
                                            }

                                            // The new item's ID is the count of items added so
                                            // far. Skipped or excluded items use up no number, so
                                            // these IDs stay consecutive.
                                            MenuItem newMenuItem = new MenuItem((short)allVisibleItems.size());
                                            newMenuItem.itemLabel = tmpItem.itemLabel;
                                            newMenuItem.itemImage = tmpItem.itemImage;
                                            newMenuItem.itemShortcuts = tmpItem.itemShortcuts;
                                            newMenuItem.itemStyle = tmpItem.itemStyle;
                                            newMenuItem.itemText = tmpItem.itemText;
                                            newMenuItem.setSelectable(tmpItem.isSelectable());

                                            // genansqid and genanscid record where the item came
                                            // from: this question's short ID plus the nested
                                            // answer ID, and the source choice ID. getAnswer
                                            // groups by them, and the restore code matches by
                                            // them.
                                            String list_item_id = SurveyObject.getShortItemId(contentObject.getObjectId()) + "." + refId;
                                            newMenuItem.setProperty(GEN_ANSWER_QID_PROPERTY, list_item_id);
                                            newMenuItem.setProperty(GEN_ANSWER_CHOICEID_PROPERTY, tmpItem.objectId);

                                            // skip the item if it is on the exclusion list
                                            boolean excludeItem = false;
                                            // An item is dropped when an exclusion entry has the
                                            // same genansqid and genanscid as the new item.
                                            for (int m = 0; m < grouped_answer_exclusion_list.size(); m++) {
                                                MenuItem tempItem = (MenuItem)grouped_answer_exclusion_list.elementAt(m);
                                                String exQuestion = tempItem.getProperty(GEN_ANSWER_QID_PROPERTY);
                                                String exChoiceId = tempItem.getProperty(GEN_ANSWER_CHOICEID_PROPERTY);
                                                String matchQuestion2 = tmpItem.objectId;
                                                if (exQuestion.equals(list_item_id) && exChoiceId.equals(matchQuestion2)) {
                                                    Console.println("Skipping item with matchQuestion: " + list_item_id + ", matchChoiceId: " + matchQuestion2 + " Text: " + tmpItem.itemText);
                                                    excludeItem = true;
                                                    break;
                                                }
                                            }
                                            if (!excludeItem) {
                                                allVisibleItems.add(newMenuItem);
                                            }
                                        }
                                    }
                                }
                                else {
                                    Console.println("Unsupported packet! in content item generation logic.");
                                }
                            }
                        } else {
                            // For other packet types, each choice the source answer selected is
                            // copied, unless that choice has autogen-exclude set.
                            for (int i = 0; i < multiChoice.choiceItems.length; i++) {
                                // Only add choices, where "autogen-exclude" is not set.
                                boolean autogenExcluded = multiChoice.choiceItems[i].getBooleanProperty("autogen-exclude", false);
                                if (multiChoice.lastAnswer.isSelected(multiChoice.choiceItems[i].getNumericId()) && !autogenExcluded) {
                                    // ID = source choice ID + j * 1000. For example, choice 4 from
                                    // the second source (j = 1) gives 1004.
                                    MenuItem newMenuItem = new MenuItem((short)(multiChoice.choiceItems[i].getNumericId() + (j * 1000)));
                                    newMenuItem.itemLabel = multiChoice.choiceItems[i].itemLabel;
                                    newMenuItem.itemImage = multiChoice.choiceItems[i].itemImage;
                                    newMenuItem.itemShortcuts = multiChoice.choiceItems[i].itemShortcuts;
                                    newMenuItem.itemStyle = multiChoice.choiceItems[i].itemStyle;
                                    newMenuItem.itemText = multiChoice.choiceItems[i].itemText;
                                    newMenuItem.setSelectable(multiChoice.choiceItems[i].isSelectable());

                                    // genansqid is this question's short ID joined to the source's
                                    // short ID. getAnswer puts all items from one source into one
                                    // group.
                                    String list_item_id = SurveyObject.getShortItemId(multiChoiceInput.objectId) + "." + SurveyObject.getShortItemId(genObj.objectId);
                                    newMenuItem.setProperty(GEN_ANSWER_QID_PROPERTY, list_item_id);
                                    newMenuItem.setProperty(GEN_ANSWER_CHOICEID_PROPERTY, multiChoice.choiceItems[i].objectId);

                                    Console.println("setting id of item " + allVisibleItems.size() + " to " + newMenuItem.objectId);
                                    allVisibleItems.add(newMenuItem);
                                }
                            }
                        }
                    }
                }
                else {
                    Console.println("generate_from obj is of unsupported type");
                }
            }

            // Now we have the full list. Time to add the items from the original choice items back into the list.
            for (int i = 0; i < multiChoiceInput.originalChoiceItems.length; i++) {
                // The question's own original choices are appended after the generated ones and
                // keep their IDs. Their genansqid repeats the question's short ID twice, so they
                // form their own group in getAnswer.
                String qid = SurveyObject.getShortItemId(multiChoiceInput.objectId) + "." + SurveyObject.getShortItemId(multiChoiceInput.objectId);
                String choiceId = multiChoiceInput.originalChoiceItems[i].objectId;
                MenuItem tmpItem = multiChoiceInput.originalChoiceItems[i];
                tmpItem.setProperty(GEN_ANSWER_QID_PROPERTY, qid);
                tmpItem.setProperty(GEN_ANSWER_CHOICEID_PROPERTY, choiceId);
                allVisibleItems.add(tmpItem);
            }

            // Replace choice items
            multiChoiceInput.choiceItems = allVisibleItems.toArray(new MenuItem[allVisibleItems.size()]);
        }

        // mark the choice items that are on the exclusion list
        if (multiChoiceInput != null) {
            // Runs even when nothing was generated. Any item whose numeric ID matches an exclusion
            // entry is flagged as excluded, whatever question that entry came from.
            for (int i = 0; i < multiChoiceInput.choiceItems.length; i++) {
                MenuItem tmpItem = multiChoiceInput.choiceItems[i];

                for (int m = 0; m < grouped_answer_exclusion_list.size(); m++) {
                    MenuItem tempItem = (MenuItem)grouped_answer_exclusion_list.elementAt(m);
                    if (tmpItem.getNumericId() == tempItem.getNumericId()) {
                        tmpItem.isExcluded = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Get an exclusion item selected list from a given array of exclusion item
     * source IDs.
     */
    @SuppressWarnings("unchecked")
    public Vector getExclusionItems(String[] base_ex_id_array) {
        // Collects the menu items selected in the last answers of the given source questions. A
        // null array gives an empty Vector. Sources that are missing or are not MultiChoiceInput
        // are skipped.
        Vector out = new Vector();
        if (base_ex_id_array == null) {
            return out;
        }
        for (int i = 0; i < base_ex_id_array.length; i++) {
            ContentObject base_ex_obj = reactorSection.getObject(base_ex_id_array[i]);
            if (base_ex_obj == null) {
                Console.println("Exclude base_ex_obj not found!");
                continue;
            } else {
                if (base_ex_obj instanceof MultiChoiceInput) {
                    MultiChoiceInput mci = (MultiChoiceInput)base_ex_obj;
                    if (mci == null) {
                        Console.println("The Source exclusion ContentObject with id: " + base_ex_id_array[i] + ", is null!!!");
                    }
                    if (mci.lastAnswer != null) {
                        // Grouped answers are resolved in the same way as in
                        // createItemsGeneratedQuestion: through the last segment of each nested
                        // packet's answer ID.
                        if (mci.lastAnswer.getType() == 37) {
                            for (int j = 0; j < mci.lastAnswer.ansPackets.length; j++) {
                                AnswerPacket ap = (AnswerPacket)mci.lastAnswer.ansPackets[j];
                                if (ap.getType() == 45) {
                                    for (int k = 0; k < ap.answerIds.length; k++) {
                                        int choiceId = ap.answerIds[k];
                                        if (ap.answerSelects[k]) {
                                            String refId = ap.answerId;
                                            Console.println("refid: " + ap.answerId);
                                            if ((refId == null) || (refId.length() == 0)) {
                                                Console.println("Exclude createItems refid is null or empty! for answer id: " + ap.answerId);
                                                continue;
                                            }
                                            String []base_q_array = ReactorController.splitString(refId, ".");
                                            String baseQuestionID = base_q_array[base_q_array.length - 1];
                                            String base_qid = SurveyObject.getPreFixItemId(contentObject.getObjectId()) + "." + baseQuestionID;
                                            MultiChoiceInput mci2 = (MultiChoiceInput)reactorSection.getObject(base_qid);
                                            if (mci2 == null) {
                                                Console.println("Exclude createItems mci is null! for base_qid: " + base_qid);
                                                continue;
                                            }

                                            out.addElement(mci2.getMenuItemWithId(choiceId));
                                        }
                                    }
                                }
                                else {
                                    Console.println("Unsupported packet! in content item generation logic.");
                                }
                            }
                        } else if (mci.lastAnswer.getType() == 45) {
                            // Only selected IDs that exist among the source's own choice items are
                            // added.
                            int[] selectedChoiceIds = mci.lastAnswer.getSelectedAnswers();
                            for (int k = 0; k < selectedChoiceIds.length; k++) {
                                for (int l = 0; l < mci.choiceItems.length; l++) {
                                    if (mci.choiceItems[l].getNumericId() == selectedChoiceIds[k]) {
                                        MenuItem menuItem = mci.getMenuItemWithId(selectedChoiceIds[k]);
                                        out.addElement(menuItem);
                                        Console.println("SvengMultiChoiceList adding exclusion item: " + menuItem.getNumericId() +
                                                ", from input: " + mci.getObjectId());
                                    }
                                }
                            }
                        } else {
                            Console.println("Unsupported packet! in content item exclusion logic. Packet is of type: " + mci.lastAnswer.getType());
                            continue;
                        }
                    }
                }
            }
        }

        return out;
    }

    /**
     * Check any alternative input visibility.
     * Sets each choice item's isExcluded flag, or its selectable state.
     * @param svgObject The survey object used to evaluate the item conditions.
     */
    @Override
    public void checkAlternativeVisibility(Object svgObject){
        // Applies each item's if or condition property. Items that have neither are left
        // unchanged. Depending on item-inactive-style, a failed condition hides the item or makes
        // it unselectable.
        MenuItem []choiceItems = null;
        ChoiceInput choiceInput = getChoiceInput();
        MultiChoiceInput multiChoiceInput = getMultiChoiceInput();
        if(choiceInput != null){
            choiceItems = choiceInput.choiceItems;
        }
        if(multiChoiceInput != null){
            choiceItems = multiChoiceInput.choiceItems;
        }

        // Single-choice inputs always use "hide". Multi-choice inputs read item-inactive-style,
        // which defaults to "hide".
        String styleType = "hide";
        if (multiChoiceInput != null) {
            styleType = this.reactorSection.getStyleString("item-inactive-style",
                                                           multiChoiceInput.getStyle(), "hide");
        }
        for (MenuItem choiceItem : choiceItems) {
            String ifCmd = choiceItem.getProperty("if");
            String ifCond = choiceItem.getProperty("condition");
            if (choiceItem != null) {
                if ((ifCmd != null) || (ifCond != null)) {
                    boolean eval = false;
                    HashMap params = new HashMap();
                    params.put("survey_object", svgObject);
                    params.put("condition_property", ifCond);
                    params.put("if_property", ifCmd);
                    // The hook may return a Boolean in "eval". Any other value, or none, leaves
                    // the result false.
                    this.reactorSection.getReactorController().getHookManager().throwHook("checkAlternativeVisibility", params);

                    if (params.get("eval") instanceof Boolean) {
                        eval = (Boolean)params.get("eval");
                    }

                    // When svgObject is a SurveyObject, its evaluation of the if property replaces
                    // the result from the hook.
                    if (svgObject instanceof SurveyObject) {
                        eval = ((SurveyObject)svgObject).evaluateAndOrExpression(ifCmd);
                    }
                    // "hide" sets isExcluded to the opposite of the result, and "greyout" sets
                    // selectable to the result. Any other style leaves the item unchanged.
                    if ((styleType != null) && styleType.equals("hide")) {
                        choiceItem.isExcluded = !eval;
                    }
                    else if ((styleType != null) && (styleType.equals("greyout"))) {
                        choiceItem.setSelectable(eval);
                    }
                }
            }
        }
    }

    public boolean validateMaxSelect(boolean strict) {
        // Fails only when more items are checked than maxSelect allows.
        if (getCheckedCount() > this.getMaxSelect()) {
            return false;
        }
        return true;
    }

    public boolean validateMinSelect(boolean strict) {
        // A checked exclusive item satisfies the minimum by itself. For example, with min 3,
        // ["99"] checked and 99 exclusive, the check passes.
        if (getCheckedCount() < this.getMinSelect() && !this.isExclusiveSelected()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean hasSearchBar() {
        // A search bar is offered only when the property is set and the list is not icon-only.
        return (this.contentObject.getBooleanProperty(PROPERTY_SEARCH_BAR, false) && !this.displayChoiceIconsOnly());
    }

    @Override
    public boolean isHideOnLookupEnabled() {
        // Hide-on-lookup requires its own property and also a search bar.
        return (this.contentObject.getBooleanProperty(PROPERTY_SEARCH_BAR_HIDE_ITEMS, false) && this.hasSearchBar());
    }

    @Override
    public void setSearchFilterString(String searchFilterString) {
        this.searchFilterString = searchFilterString;
    }

    @Override
    public boolean hasAlphabeticalScroll() {
        // The alphabetical scroller appears only for asc or desc sorting of a list that is not
        // icon-only.
        String sort = this.contentObject.getProperty(PROPERTY_CHOICE_SORT);
        return (!this.displayChoiceIconsOnly() && sort != null && (sort.equals(CHOICE_SORT_ASC) || sort.equals(CHOICE_SORT_DESC)));
    }

    private int getChoiceItemIndex(String itemID) {
        // Searches the cached this.choiceItems, so the result is an index into that array. The
        // cache is set by the constructor, getItemList and hasChoiceIcons. -1 means the ID was not
        // found.
        for (int i = 0; i < this.choiceItems.length; i++) {
            if (this.choiceItems[i].objectId.equals(itemID)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onItemSelected(String itemID) {
        if (!selectionEnabled) {
            return false;
        }

        int position = this.getChoiceItemIndex(itemID);
        if (position == -1) {
            return false;
        }

        Console.println("itemSelected position = " + position);
        if ((position < 0) || (position >= choiceItems.length)) {
            return false;
        }
        String itemId = this.choiceItems[position].objectId;

        if (!this.choiceItems[position].isSelectable()) {
            return false;
        }

        // Multi choice toggles the tapped item and then applies the exclusive rules.
        if (isMultiChoice) {
            boolean newState = !this.getCheckedState(itemId);
            setCheckedState(itemId, newState);

            // check if any exclusive items is selected and uncheck all others
            checkExclusiveItem(position, newState);

            // item click
            if (newState) {
                // handle max select
                if (this.getCheckedCount() > this.getMaxSelect() + 1) {
                    // uncheck the last checked item
                    setCheckedState(itemId, false);
                    // reject the selection
                    return false;
                }
            }

            // Passing true reloads the answer commands before the hook is thrown.
            this.checkAnswerCommand(true);
        }
        else {
            // toggle checked state for clicked item
            boolean newState = !this.getCheckedState(itemId);
            // clear all other
            checkedItems.clear();
            // Single choice clears everything and then sets the toggled state. Tapping another
            // item moves the check to it, and tapping the checked item leaves nothing checked.
            setCheckedState(this.choiceItems[position].objectId, newState);
            this.checkAnswerCommand(true);
        }

        return this.getCheckedState(itemId);
    }

    private boolean isItemSelected(String itemID) {
        // Reports false for unknown or unselectable items even when they are checked. selectChoice
        // therefore applies the max-select limit to a tap on them.
        int position = this.getChoiceItemIndex(itemID);
        if (position == -1) {
            return false;
        }

        Console.println("itemSelected position = " + position);
        if ((position < 0) || (position >= this.choiceItems.length)) {
            return false;
        }
        String itemId = this.choiceItems[position].objectId;

        if (!this.choiceItems[position].isSelectable()) {
            return false;
        }

        // checked state of the item
        return this.getCheckedState(itemId);
    }

    @Override
    public boolean validateAnswer() {

        // all options must have been scrolled into view first
        if ((this.mustScrollDown != null) && (mustScrollDown)) {
            String errorText = this.getStyleString("sayui-toolbar-validate-scroll-down", "Please see all options before selecting");
            this.validationErrorString = this.reactorSection.getCompiledText(errorText).toString();
            return false;
        }

        // Picks the message by case. A single-choice question with nothing checked uses
        // subtitle-text or "Please select one option only". For example, with min 2, no max and
        // one item checked, the result is "Please select at least 2 options".
        if (!validateMinSelect(false) && !isExclusiveSelected()) {
            String errorText = "";
            if ((this.getCheckedCount() == 0) && !isMultiChoice) {
                errorText = this.getStyleString("subtitle-text", "Please select one option only");
            } else if ((this.getCheckedCount() == 1) && (this.getCheckedCount() >= this.getMinSelect()) && isMultiChoice) {
                errorText = this.getStyleString("subtitle-text", "Please select one option only");
            } else if (this.getCheckedCount() < this.getMinSelect() && this.getMaxSelect() == 32767) {
                errorText = this.getStyleString("sayui-toolbar-validate-min", "Please select at least $min options").replace("$min", Integer.toString(this.getMinSelect()));
                if (this.isRankingQuestion()) {
                    errorText = this.getStyleString("sayui-ranking-validate-min", "Please select at least $min options in order").replace("$min", Integer.toString(this.getMinSelect()));
                }
            } else {
                errorText = this.getStyleString("sayui-toolbar-validate-min-max", "Please select between $min and $max options").replace("$min", Integer.toString(this.getMinSelect())).replace("$max", Integer.toString(this.getMaxSelect()));
                if (this.isRankingQuestion()) {
                    errorText = this.getStyleString("sayui-ranking-validate-min-max", "Please select between $min and $max options in order").replace("$min", Integer.toString(this.getMinSelect())).replace("$max", Integer.toString(this.getMaxSelect()));
                }
            }

            this.validationErrorString = this.reactorSection.getCompiledText(errorText).toString();
            return false;
        }

        // The min-max wording is used when a minimum above 0 exists. Otherwise the message names
        // only the maximum. Ranking questions get the "in order" variants.
        if (!validateMaxSelect(false)) {
            String errorText = "";
            if (this.getMinSelect() > 0) {
                errorText = this.getStyleString("sayui-toolbar-validate-min-max", "Please select between $min and $max options").replace("$min", Integer.toString(this.getMinSelect())).replace("$max", Integer.toString(this.getMaxSelect()));
                if (this.isRankingQuestion()) {
                    errorText = this.getStyleString("sayui-ranking-validate-min-max", "Please select between $min and $max options in order").replace("$min", Integer.toString(this.getMinSelect())).replace("$max", Integer.toString(this.getMaxSelect()));
                }
            } else {
                errorText = this.getStyleString("sayui-toolbar-validate-max", "Please select max $max options").replace("$max", Integer.toString(this.getMaxSelect()));
                if (this.isRankingQuestion()) {
                    errorText = this.getStyleString("sayui-ranking-validate-max", "Please select max $max options in order").replace("$max", Integer.toString(this.getMaxSelect()));
                }
            }
            this.validationErrorString = this.reactorSection.getCompiledText(errorText).toString();
            return false;
        }

        return true;
    }

    protected void parseMinMaxSelect() {
        // Defaults: a single-choice question requires 1 unless optional_response is set, multi
        // choice requires 0, and the maximum is Short.MAX_VALUE. A missing property makes
        // parseInt(null) throw NumberFormatException, which is ignored, so the default stays, and
        // a non-numeric value is handled the same way.
        this.minSelect = 0;
        if (!isMultiChoice && !contentObject.getBooleanProperty("optional_response", false)) {
            this.minSelect = 1;
        }
        try { this.minSelect = Integer.parseInt(this.contentObject.getProperty("min_select")); } catch (Exception e) { }

        this.maxSelect = Short.MAX_VALUE;
        try { this.maxSelect = Integer.parseInt(this.contentObject.getProperty("max_select")); } catch (Exception e) { }
    }

    public int getMinSelect() {
        return this.minSelect;
    }

    public int getMaxSelect() {
        return this.maxSelect;
    }

    @Override
    public boolean isOptionalResponse() {
        boolean oRes = false;
        // True only when no minimum is required and nothing is checked.
        if (this.getMinSelect() <= 0 && this.getCheckedCount() == 0) {
            oRes = true;
        }
        return oRes;
    }

    @Override
    public boolean isBackButtonDisabled() {
        if (this.contentObject.getBooleanProperty("disable_back_button", false)) {
            return true;
        } else {
            return this.srvController.isBackButtonDisabled();
        }
    }

    @Override
    public boolean isAutoAdvance() {
        if (!this.isMultiChoice) {
            return this.srvController.isAutoAdvance();
        } else {
            return false;
        }
    }

    @Override
    public boolean hasChoiceIcons() {
        // Computed on the first call and cached. It is true when any item that is not excluded has
        // an image resolving to a BitmapDrawable. Later changes to exclusion do not update it.
        if (this.hasChoiceIcons == null) {
            this.hasChoiceIcons = false;
            this.choiceItems = this.getChoiceItems();
            for (MenuItem menuItem : this.choiceItems) {
                if (!menuItem.isExcluded) {
                    Drawable drawable = this.reactorSection.getDrawable(menuItem.itemImage);
                    if ((drawable != null) && drawable instanceof BitmapDrawable) {
                        this.hasChoiceIcons = true;
                    }
                }
            }
            return this.hasChoiceIcons;
        }
        else {
            return this.hasChoiceIcons;
        }
    }

    @Override
    public boolean isOptionButtonDisabled() {
        // mini polls have no option button
        String minPoll = this.contentObject.getPropertyString("mini-poll", "0");
        // Mini polls, marked by the property value "1", have no option button. Every other
        // question defers to the base class.
        if (minPoll.equals("1")) {
            return true;
        }
        else {
            return super.isOptionButtonDisabled();
        }
    }

    @Override
    public boolean isShowMoreOptionsEnabled() {
        // Enabled unless the style flag turns it off.
        return this.getStyleFlag("sayui-show-more-options-below-enabled", true);
    }

    @Override
    public boolean displayChoiceIconsOnly() {
        // Any choice_icon_height value makes the list icon-only, which also turns off the search
        // bar and the alphabetical scroll.
        return (this.contentObject.getProperty("choice_icon_height") != null);
    }

    @Override
    public boolean showFullImage() {
        return false;
    }

    @Override
    public void setImageViewed(boolean imageViewed) {

    }

    @Override
    public boolean isRankingQuestion() {
        // True only for ordered multi-choice questions with numeric ticks; all other questions
        // return false.
        return this.orderedNumericTick;
    }

    public void calculateIconDisplayHeight() {
        String choiceIconHeight = this.contentObject.getProperty("choice_icon_height");
        // only the small (80) and big (160) icon sizes are accepted
        if (choiceIconHeight != null) {
            // A value that is not numeric throws NumberFormatException out of the constructor.
            // Numeric values other than 80 or 160 keep the default of 80.
            int tmpIconDisplayHeight = Integer.parseInt(choiceIconHeight);
            if (tmpIconDisplayHeight == 80 || tmpIconDisplayHeight == 160) {
                this.iconDisplayHeight = tmpIconDisplayHeight;
            }
        }
    }

    @Override
    public int getIconDisplayHeight() {
        return this.iconDisplayHeight;
    }

    @Override
    public String getValidationErrorString() {
        return this.validationErrorString;
    }
}
