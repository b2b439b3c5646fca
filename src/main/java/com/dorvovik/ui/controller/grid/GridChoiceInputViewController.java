/*
 * Shows a grid question: each row is a sub-question taken from the content object's gridquestion
 * properties, and each column is one of the ChoiceInput's choice items, drawn as a radio button
 * per cell. Clicks go through itemSelected, which keeps at most one checked numeric id per row in
 * checkedItems and then redraws that row from that state. createContentView must run first,
 * because it builds rowInfo, allocates checkedItems and applies any initial answers stored earlier
 * by setInitialValueFromAnswerPacket. revalidate reapplies styling, reloads the per-row min and
 * max counts and enables the answer command only when every row passes them. getAnswerPacket wraps
 * one child answer per row, and invokeTarget handles the answer, save and check macros.
 */
package com.dorvovik.ui.controller.grid;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvovik.Console;
import com.dorvovik.FormFileStore;
import com.dorvovik.MidpResource;
import com.dorvovik.Script;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.CommandObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.MenuItem;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.controller.FormViewController;
import com.dorvovik.ui.controller.InputViewController;
import com.dorvovik.ui.controller.Re4ctorViewController;
import com.dorvovik.ui.view.VerticalTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

public class GridChoiceInputViewController extends Re4ctorViewController
        implements InputViewController {

    /**
     * Background used for grid rows when the style sheet defines no choice-style-grid-item-bkg-clr
     * color.
     */
    private static final int DEF_ITEM_BKG = 0x50FFFFFF;

    public static final String GEN_ANSWER_QID_PROPERTY = "genansqid";
    public static final String GEN_ANSWER_CHOICEID_PROPERTY = "genanscid";

    /**
     * Child answers from an earlier submission, read only by createContentView; null means every
     * row starts unselected.
     */
    private AnswerPacket[] initial_faps = null;

    /**
     * Id of the command whose target is the answer macro
     */
    protected String answerCmd = null;

    /**
     * One list per row, in rowInfo order, holding the checked choice ids as numeric-id strings;
     * stays null until createContentView runs, so every method that indexes it depends on that
     * call.
     */
    private ArrayList<String>[] checkedItems;

    private ArrayList<GridRow> rowInfo;
    private int minSelect = 0;
    /**
     * These defaults are replaced by parseMinMaxSelect during each revalidate.
     */
    private int maxSelect = 1;

    private boolean isEditable = true;

    /**
     * true if answer can contain multiple choices
     */
    private boolean isMultiChoice = false;

    /**
     * Set after a validated answer is sent or by the setanswered macro, and read by the ifanswered
     * macro.
     */
    private boolean isAnswered = false;

    /**
     * Index 0 is the heading row and question row i sits at index i + 1, an offset updateItemUI
     * relies on.
     */
    private ArrayList<TableRow> tableRows = new ArrayList<TableRow>();
    private int itemBkgClr = DEF_ITEM_BKG;

    public GridChoiceInputViewController(boolean isMultiChoice) {
        super();
        this.isMultiChoice = isMultiChoice;
    }

    public GridChoiceInputViewController() {
        this(false);
    }

    /**
     * Create GUI table for choice selection.
     */
    public View createContentView() {

        itemBkgClr = reactorSection.getStyleColor("choice-style-grid-item-bkg-clr",
                this.getStyleClass(), DEF_ITEM_BKG);

        rowInfo = getRowInfoFromContentObject();
        // Java cannot create an array of a generic type directly, so a wildcard array is made and
        // cast.
        checkedItems = (ArrayList<String>[]) (new ArrayList<?>[rowInfo.size()]);
        tableRows = new ArrayList<TableRow>();

        ViewGroup.LayoutParams vparams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);

        FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);

        TableLayout.LayoutParams oparams = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.FILL_PARENT,
                TableLayout.LayoutParams.FILL_PARENT);
        oparams.weight = (float) 1.0;

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(vparams);
        scrollView.setFillViewport(true);

        TableLayout tab = new TableLayout(getContext());
        tab.setLayoutParams(fparams);
        tab.setStretchAllColumns(true);
        tab.setShrinkAllColumns(true);
        tab.setScrollContainer(true);
        tab.setVerticalScrollBarEnabled(true);
        tab.setHorizontalScrollBarEnabled(true);

        // title row
        TableRow.LayoutParams orparams = new TableRow.LayoutParams(
                TableRow.LayoutParams.FILL_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT);
        orparams.weight = 1;
        orparams.span = rowInfo.size() + 1;
        tab.addView(createInlineTitleView(), orparams);

        // empty first cell
        TableRow.LayoutParams rparams = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);

        // The heading row begins with an empty vertical cell above the question titles, so heading
        // cell i + 1 lines up with choice item i.
        TableRow headingRow = new TableRow(getContext());
        VerticalTextView tvRowTitle = new VerticalTextView(getContext(), null);
        tvRowTitle.setLayoutParams(rparams);
        String tvRowTitleStyleGroup = getStyleClass();
        TextProperties titleFont =
                reactorSection.getStyleFont("txt-font", tvRowTitleStyleGroup,
                        new TextProperties());
        // The text color falls back to opaque black when the style gives none.
        titleFont.setTextColor(reactorSection.getStyleColor("txt-clr", tvRowTitleStyleGroup,
                0xFF000000));
        titleFont.setOnTextView(tvRowTitle);
        tvRowTitle.setGravity(Gravity.CENTER);
        tvRowTitle.setHorizontallyScrolling(false);
        headingRow.addView(tvRowTitle, rparams);

        // column headers
        for (int i = 0; i < this.getChoiceItems().length; ++i) {
            VerticalTextView tvColumnTitle = new VerticalTextView(getContext(), null);
            tvColumnTitle.setLayoutParams(rparams);
            titleFont.setOnTextView(tvColumnTitle);
            tvColumnTitle.setGravity(Gravity.CENTER);
            tvColumnTitle.setHorizontallyScrolling(false);
            tvColumnTitle.setText(getChoiceItems()[i].getLabel());
            tvColumnTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            tvColumnTitle.setMaxWidth(120);
            headingRow.addView(tvColumnTitle, rparams);
        }

        headingRow.setLayoutParams(oparams);
        headingRow.setBackgroundColor(itemBkgClr);

        tab.addView(headingRow, oparams);
        tableRows.add(headingRow);

        // index counts question rows and is the row number used for checkedItems and the click
        // handlers.
        int index = 0;
        for (GridRow row : rowInfo) {
            checkedItems[index] = new ArrayList<String>();
            TableRow r = new TableRow(getContext());
            r.setGravity(Gravity.LEFT);

            TextView tvTitle = new TextView(getContext());
            tvTitle.setLayoutParams(rparams);
            titleFont.setOnTextView(tvTitle);
            tvTitle.setGravity(Gravity.CENTER);
            tvTitle.setHorizontallyScrolling(false);
            tvTitle.setText(row.getName());
            tvTitle.setMaxWidth(50);
            r.addView(tvTitle, rparams);

            for (int i = 0; i < this.getChoiceItems().length; ++i) {
                final MenuItem item = getChoiceItems()[i];
                RadioButton cb = new RadioButton(getContext());
                cb.setClickable(true);
                cb.setGravity(Gravity.LEFT);
                // A final copy of index is captured, because the anonymous listener cannot use the
                // loop counter, which keeps changing.
                final int rowIndex = index;
                cb.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The buttons are not grouped, so Android would not uncheck the row's
                        // other buttons; itemSelected does that by rebuilding the row's state from
                        // this one id.
                        itemClicked(rowIndex, String.valueOf(item.getNumericId()));
                    }
                });
                r.addView(cb, rparams);
            }
            r.setLayoutParams(oparams);
            r.setBackgroundColor(itemBkgClr);

            tab.addView(r, oparams);
            tableRows.add(r);
            ++index;
        }

        // Set the initial selection for a RadioButton item.
        if (initial_faps != null) {
            // The answer ids are rebuilt the same way getAnswerPacket writes them, so a saved grid
            // is restored exactly; for example, object id "form.q7" with row id "3" gives "q7.3".
            String objectId = getContentObject().getObjectId();
            // The generated answer chars starts from the last period
            objectId = objectId.substring(objectId.lastIndexOf(".") + 1);

            for (int i = 0; i < rowInfo.size(); ++i) {
                GridRow row = rowInfo.get(i);
                String appended_id = objectId + "." + row.getId();
                // A row with no stored answer gets "0", which clears the row unless some choice
                // has numeric id 0.
                String ans = getAnswerFromAP(appended_id, initial_faps);
                itemSelected(i, ans);
            }
        }

        scrollView.addView(tab);
        return scrollView;
    }

    private String getAnswerFromAP(String appended_id, AnswerPacket[] faps) {
        // The first child packet whose id matches wins, and its number is passed on as a string.
        for (int k = 0; k < faps.length; k++) {
            if (faps[k].answerId.equals(appended_id)) {
                return String.valueOf(faps[k].answerNumber);
            }
        }
        return "0";
    }

    private ArrayList<GridRow> getRowInfoFromContentObject() {
        GridRow gridItem = null;
        ArrayList<GridRow> rowsInfo = new ArrayList<GridRow>();
        ChoiceInput obj = getContentObject();
        String[] plist = obj.getPropertyNames();
        // Only keys starting with gridquestion matter, and the text after that prefix becomes the
        // row id, for example "gridquestion2" gives row id "2".
        ArrayList<String> properties = new ArrayList<String>(Arrays.asList(plist));

        // start processing the properties of the content object
        Collections.sort(properties);
        String prevProperty = null;

        for (String key : properties) {
            if (!key.startsWith("gridquestion")) continue;
            if (!key.contains("-")) {
                // it is a main question
                if (gridItem != null) rowsInfo.add(gridItem);
                gridItem = new GridRow(obj.getProperty(key), key.replace("gridquestion", ""));
                prevProperty = key;
            } else if (key.startsWith(prevProperty) && key.endsWith("-if")
                    && !key.endsWith("-deny-if")) {
                gridItem.setIfClause(obj.getProperty(key));
            } else if (key.startsWith(prevProperty) && key.endsWith("-deny-if")) {
                gridItem.setDenyClause(obj.getProperty(key));
            }
        }
        if (gridItem != null) rowsInfo.add(gridItem);

        return rowsInfo;
    }

    public void revalidate() {
        super.revalidate();

        // The style is read again, so a changed style class or sheet takes effect on the existing
        // cells without rebuilding the table.
        TextProperties titleFont = reactorSection.getStyleFont("txt-font", getStyleClass(),
                new TextProperties());
        titleFont.setTextColor(reactorSection.getStyleColor("txt-clr", getStyleClass(),
                0xFF000000));

        // reapply the text style to all cells
        Iterator<TableRow> rowIter = tableRows.iterator();
        while (rowIter.hasNext()) {
            TableRow r = rowIter.next();
            // RadioButton is a TextView in Android, so the radio cells also receive the title font
            // through the second branch.
            for (int i = 0, n = r.getChildCount(); i < n; ++i) {
                if (r.getChildAt(i) instanceof VerticalTextView) {
                    titleFont.setOnTextView(((VerticalTextView) r.getChildAt(i)));
                } else if (r.getChildAt(i) instanceof TextView) {
                    titleFont.setOnTextView(((TextView) r.getChildAt(i)));
                }
            }
        }

        // subclasses may parse the min/max select differently
        this.parseMinMaxSelect();

        // The answer command is looked up again on each revalidate and enabled only when every row
        // passes the min and max checks; false suppresses the toasts while doing so.
        answerCmd = getCommandIdContainingTarget("__answer");
        if (answerCmd != null)
            setCommandEnabled(answerCmd, this.validateAnswer(false));
    }

    /**
     * This method is responsible for handling the selection of the given
     * <code>itemId</code>
     */
    public void itemClicked(int rowIndex, String itemId) {
        // All user clicks pass through here, so a non-editable grid ignores them before any state
        // changes.
        if (!isEditable) return;
        itemSelected(rowIndex, itemId);
    }

    public void invokeDefaultCommand() {
        DisplayableObject obj = (DisplayableObject) contentObject;

        // An empty default command does nothing; otherwise its target runs through this class's
        // invokeTarget, so the answer macros are handled here first.
        if (obj.defaultCommand.length() > 0) {
            String target = obj.getCommandTarget(obj.defaultCommand);
            invokeTarget(target);
        }
    }

    public void itemSelected(int rowIndex, String itemId) {
        if (!isEditable) return;

        Console.println("itemSelected id = " + itemId);

        // set our internal state
        for (int i = 0; i < this.getChoiceItems().length; ++i) {
            MenuItem mi = getChoiceItems()[i];
            // State is kept by numeric id, so the checked-state lookup by objectId in
            // getCheckedStateArray matches only where the two ids are equal.
            String chid = String.valueOf(mi.getNumericId());

            // Each choice in the row is set to checked only if its id equals itemId; for example,
            // choices 1, 2 and 3 with itemId "2" leave the row list as ["2"], and an id that
            // matches none clears the row.
            setCheckedState(rowIndex, chid, chid.equals(itemId));
        }

        // update ui
        updateItemUI(rowIndex);

        // enable/disable the answer command
        if (answerCmd != null) {
            // answerCmd is still null until the first revalidate, so selections made while the
            // table is built skip this step.
            this.setCommandEnabled(answerCmd, this.validateAnswer(false));
        }
    }

    public void resourceLoaded(MidpResource res) {
        super.resourceLoaded(res);
    }

    /**
     * Stores the initial answers, which are applied when the content view is created.
     */
    public void setInitialValueFromAnswerPacket(AnswerPacket xi) {
        // Only a packet of type 37 supplies per-row answers; any other type is ignored, and the
        // call only takes effect if it comes before createContentView.
        if (xi.getType() == 37)
            initial_faps = (AnswerPacket[]) xi.ansPackets;
    }

    public void setCheckedState(int rowIndex, String itemId, boolean state) {
        // The presence checks keep each row list free of duplicates, so getCheckedCount equals the
        // number of distinct checked choices.
        if (state) {
            if (!getCheckedState(rowIndex, itemId)) {
                checkedItems[rowIndex].add(itemId);
            }
        } else {
            if (getCheckedState(rowIndex, itemId)) {
                checkedItems[rowIndex].remove(itemId);
            }
        }
    }

    private void updateItemUI(int rowIndex) {
        // Radio button i of a row sits at child i, after the title cell, so its checked state is
        // looked up by the numeric id of choice item i - 1.
        TableRow r = tableRows.get(rowIndex + 1);
        for (int i = 1, n = r.getChildCount(); i < n; ++i) {
            if (!(r.getChildAt(i) instanceof RadioButton)) continue;
            RadioButton cb = ((RadioButton) r.getChildAt(i));

            if (checkedItems[rowIndex].contains(
                    String.valueOf(getChoiceItems()[i - 1].getNumericId()))) {
                cb.setChecked(true);
            } else {
                cb.setChecked(false);
            }
        }
    }

    public boolean getCheckedState(int rowIndex, String itemId) {
        // rowIndex must be a valid row of a built table, otherwise the array access throws.
        return checkedItems[rowIndex].contains(itemId);
    }

    public boolean[] getCheckedStateArray(int rowIndex) {
        MenuItem[] items = getChoiceItems();
        int n = items.length;
        boolean[] state = new boolean[n];
        for (int i = 0; i < n; i++) {
            state[i] = getCheckedState(rowIndex, items[i].objectId);
        }
        return state;
    }

    /**
     * @return ChoiceInput if it is a ChoiceInput object, null otherwise.
     */
    public ChoiceInput getContentObject() {
        if (contentObject instanceof ChoiceInput)
            return (ChoiceInput) contentObject;
        else
            return null;
    }

    public MenuItem[] getChoiceItems() {
        // Null is returned when the content object is not a ChoiceInput; the log line runs on
        // every call, including each pass of the table-building loops.
        if (getContentObject() != null) {
            MenuItem[] items = getContentObject().choiceItems;
            Console.println("Setting initial selection "
                    + getContentObject().getInitiallySelectedIndex());

            return items;
        } else
            return null;
    }

    /**
     * @return AnswerPacket that contains answer(s) for this question.
     */
    public AnswerPacket getAnswerPacket() {
        return getAnswerPacket(reactorSection.getId());
    }

    public AnswerPacket getAnswerPacket(String sectionId) {
        AnswerPacket answerPacket = null;
        // There is one child answer per row, created even for unanswered rows, which carry -1.
        AnswerPacket[] rowAnswers = new AnswerPacket[rowInfo.size()];
        ChoiceInput cin = getContentObject();
        String objectId = getContentObject().getObjectId();
        // The generated answer chars starts from the last period
        objectId = objectId.substring(objectId.lastIndexOf(".") + 1);
        if (cin != null) {
            for (int i = 0; i < rowInfo.size(); ++i) {
                GridRow rInfo = rowInfo.get(i);
                // Each child is keyed "lastIdSegment.rowId", the same form getAnswerFromAP
                // searches for on restore, and the parent packet below uses the full object id.
                rowAnswers[i] = new AnswerPacket(10,
                        sectionId,
                        objectId + "." + rInfo.getId(), getSingleChoiceAnswer(i));
            }
            answerPacket = new AnswerPacket(sectionId, cin.getObjectId(), rowAnswers);
        }

        return answerPacket;
    }

    /**
     * Get the numeric id of the selected single choice answer.
     *
     * @return numeric id of first checked item or <code>-1</code> if no items are checked.
     */
    public int getSingleChoiceAnswer(int rowIndex) {
        ChoiceInput ci = getContentObject();
        if (ci == null) {
            return -1;
        }

        // The scan runs in choice order, so the first checked item wins; itemSelected keeps at
        // most one per row.
        for (int i = 0; i < ci.choiceItems.length; i++) {
            if (getCheckedState(rowIndex, String.valueOf(ci.choiceItems[i].getNumericId()))) {
                return ci.choiceItems[i].getNumericId();
            }
        }
        return -1;
    }

    /**
     * If the current checked nodes aren't valid then this method will return false
     * and show an appropriate message.
     *
     * @param displayErrorMsg Flag to indicate whether we need to notify a user with
     *                        an error message
     */
    public boolean validateAnswer(boolean displayErrorMsg) {
        // Min is checked before max, so a row with too few choices shows only the min message;
        // both checks stop at the first failing row.
        if (!validateMinSelect(displayErrorMsg)) return false;
        if (!validateMaxSelect(displayErrorMsg)) return false;

        return true;
    }

    public boolean validateMaxSelect(boolean displayMsg) {
        for (int i = 0; i < checkedItems.length; ++i) {
            // maxSelect is Integer.MAX_VALUE unless max_select was set, so this check fails only
            // when a limit is configured.
            if (getCheckedCount(i) > getMaxSelect()) {
                if (displayMsg) {
                    String txt =
                            reactorSection.getStyleString("max-select-txt", getStyleClass(),
                                    "You cannot select more than $max items");

                    txt = txt.replace("$max", Integer.toString(getMaxSelect()));
                    Toast.makeText(getContext(), txt, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
        return true;

    }

    public boolean validateMinSelect(boolean displayMsg) {
        for (int i = 0; i < checkedItems.length; ++i) {
            // Example: with minSelect 1, a grid whose second row has nothing checked returns false
            // at i = 1.
            if (getCheckedCount(i) < getMinSelect()) {
                if (displayMsg) {
                    String txt =
                            reactorSection.getStyleString("min-select-txt", getStyleClass(),
                                    "You must select at least $min items per question");

                    txt = txt.replace("$min", Integer.toString(getMinSelect()));
                    Toast.makeText(getContext(), txt, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
        return true;
    }

    public int getCheckedCount(int rowIndex) {
        return checkedItems[rowIndex].size();
    }

    public void invokeTarget(String target) {
        if (Script.isMacro(target, "answer")) {
            // The answer is sent and the grid marked answered only after validation passes; on
            // failure the toast explains why and nothing is sent.
            if (validateAnswer(true)) {
                getSection().getReactorController()
                        .sendPacket(this.getAnswerPacket());
                isAnswered = true;
            }
        } else if (Script.isMacro(target, "setanswered")) {
            isAnswered = Script.parseBoolean(Script.getFirstParameter(target));
        } else if (Script.isMacro(target, "ifanswered")) {
            // ifanswered runs its first parameter when answered and its second otherwise, each as
            // a nested target that may itself be a macro.
            if (isAnswered) {
                String p1 = Script.getFirstParameter(target);
                if (p1 != null) invokeTarget(p1);
            } else {
                String p2 = Script.getSecondParameter(target);
                if (p2 != null) invokeTarget(p2);
            }
        } else if (Script.isMacro(target, "saveform")) {
            // The same timestamp is stored in the ClientStartTime packet and passed to saveForm,
            // so the saved file and its contents agree.
            long clientStartTime = System.currentTimeMillis();
            AnswerPacket rp = this.getAnswerPacket();
            ReactorPacket[] rps;
            // A FormSaveId packet is added only when a positive save id exists; the row answers
            // always come last.
            if (FormViewController.formSaveId > 0) {
                ReactorPacket rp1 = new AnswerPacket(this.getSection().getId(),
                        "ClientStartTime", Long.toString(clientStartTime));
                ReactorPacket rp2 = new AnswerPacket(this.getSection().getId(),
                        "FormSaveId", Long.toString(FormViewController.formSaveId));
                rps = new ReactorPacket[]{rp1, rp2, rp};
            } else {
                ReactorPacket rp1 = new AnswerPacket(this.getSection().getId(),
                        "ClientStartTime", Long.toString(clientStartTime));
                rps = new ReactorPacket[]{rp1, rp};
            }
            AnswerPacket ansp = new AnswerPacket(this.getSection().getId(),
                    rp.answerId, rps);

            FormFileStore.saveForm(ansp, clientStartTime);
        } else if (Script.isMacro(target, "checkanswer")) {
            String onTrueT = Script.getParameter(target, 0);
            String onFalseT = Script.getParameter(target, 1);
            String onMissingT = Script.getParameter(target, 2);

            String correctAnswer = this.contentObject.getProperty("correct-answer");
            // A missing or empty correct-answer property runs the third target rather than
            // counting as wrong.
            if (correctAnswer == null || correctAnswer.length() == 0) {
                invokeTarget(onMissingT);
            } else if (correctAnswer.equals(this.getAnswerPacket().getChoiceAnswerId() + "")) {
                invokeTarget(onTrueT);
            } else {
                invokeTarget(onFalseT);
            }
        } else {
            super.invokeTarget(target);
        }
    }

    public int getCommandDisplayMethod(CommandObject cmd, String ctx) {
        DisplayableObject obj = (DisplayableObject) contentObject;

        if (cmd.objectId.equals(obj.defaultCommand)) {
            // The default command is shown (1) only for single-choice grids whose style turns on
            // choice-show-default-command; otherwise it is hidden (0).
            if (!isMultiChoice
                    && getSection().getStyleFlag("choice-show-default-command",
                    getStyleClass(), false)) {
                return 1;
            } else {
                // hide the default command
                return 0;
            }
        } else {
            return super.getCommandDisplayMethod(cmd, ctx);
        }
    }

    protected void parseMinMaxSelect() {
        this.minSelect = 0;
        // Single-choice grids require one selection per row by default, and multi-choice grids
        // require none.
        if(!isMultiChoice) {
            this.minSelect = 1;
        }
        try {
            String mins = contentObject.getProperty("min_select");
            // A missing or non-numeric property makes parseInt throw, and the swallowed exception
            // leaves the default in place; "2" gives 2, while "abc" keeps 0 or 1.
            this.minSelect = Integer.parseInt(mins);
        } catch (Exception ne) {
        }

        // Without max_select there is effectively no upper limit.
        this.maxSelect = Integer.MAX_VALUE;

        try {
            String maxs = contentObject.getProperty("max_select");
            this.maxSelect = Integer.parseInt(maxs);
        } catch (Exception ne) {
        }
    }

    public boolean currentScreenSupportsInlineTitle() {
        // Returning true lets createContentView place the inline title as the table's first row.
        return true;
    }

    public int getMaxSelect() {
        return maxSelect;
    }

    public int getMinSelect() {
        return minSelect;
    }

}
