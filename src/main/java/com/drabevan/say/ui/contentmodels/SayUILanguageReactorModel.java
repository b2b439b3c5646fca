/*
 * Backs a single-choice language picker built from a Form. The first form item that resolves to a
 * ChoiceInput supplies the MenuItems, and checkedItems holds the ids of the checked ones. The
 * constructor caches those items and pre-checks the initial selection. onItemSelected then
 * replaces the selection with the tapped item and shows the title bar's custom button once a bar
 * is attached through setTopTitleBar. The OK listener looks up the "ok_cmd" target on
 * contentObject and passes it to invokeTarget, which sends an AnswerPacket with the chosen
 * language code for each subanswer macro and forwards the remaining words to the section.
 */
package com.drabevan.say.ui.contentmodels;

import android.view.View;

import com.drabevan.lclib.LumiCompassLibPlugin;
import com.drabevan.say.ui.interfaces.SayUILanguageInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.drabevan.say.ui.items.SayUITopTitlebar;
import com.dorvovik.Console;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.MenuItem;
import com.dorvovik.net.AnswerPacket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LanguageReactorModel model
 */

public class SayUILanguageReactorModel extends SayUIReactorModel implements SayUILanguageInterface, SayUIReactorInterface {

    public Form form;
    /**
     * onItemSelected clears this list before adding to it, so after any tap it holds at most one
     * id.
     */
    private ArrayList<String> checkedItems = new ArrayList<>();
    private SayUITopTitlebar topTitleBar;
    /**
     * Filled once in the constructor and stays null when no form item resolves to a ChoiceInput.
     * getItemIndex and getAnswerPacket iterate it directly, so both need a form that has one.
     */
    private MenuItem[] choiceItems = null;

    // OK button in the top title bar
    private View.OnClickListener onTopTitleBarOKButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The lookup reads contentObject, not form, so contentObject must be set before the
            // button is tapped. When no "ok_cmd" command exists the tap does nothing.
            String ok = findCommandTarget("ok_cmd");
            if (ok != null) {
                invokeTarget(ok);
            }
        }
    };

    /**
     * The assignment order matters. getChoiceItems resolves form items through reactorSection, so
     * both fields must be set first, and setInitialValue runs last so the initial selection lands
     * in checkedItems.
     */
    public SayUILanguageReactorModel(Form _form, ReactorSection _reactorSection) {
        form = _form;
        reactorSection = _reactorSection;
        choiceItems = getChoiceItems();
        setInitialValue();
    }

    //SayUIReactorInterface
    @Override
    public String getModelObjectId()
    {
        return  this.contentObject.objectId;
    }


    @Override
    public String getTitleText() {
        // A non-empty objectTitle takes precedence; otherwise the "top-title" property is compiled
        // instead. A form that is not a DisplayableObject yields "".
        if (form instanceof DisplayableObject) {
            if (((DisplayableObject) form).objectTitle != null
                    && !((DisplayableObject) form).objectTitle.equals("")) {
                return reactorSection.getCompiledText(form.objectTitle).toString();
            }
            return reactorSection.getCompiledText(form.getProperty("top-title")).toString();
        }
        return "";
    }

    /**
     * Linear search by objectId that returns -1 when nothing matches, which onItemSelected reports
     * as false.
     */
    private int getItemIndex(String itemId) {
        for (int i = 0; i < choiceItems.length; i++) {
            if (choiceItems[i].objectId.equals(itemId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onItemSelected(String itemId) {
        int itemIndex = getItemIndex(itemId);
        if (itemIndex == -1) {
            return false;
        }

        Console.println("itemSelected position = " + itemIndex);
        if ((itemIndex >= 0) && (itemIndex < choiceItems.length)) {
            String _objectId = choiceItems[itemIndex].objectId;

            // The custom button is shown only when the tapped item was not already checked, so
            // re-tapping the current selection leaves the bar untouched.
            if (!checkedItems.contains(itemId)) {
                if (topTitleBar != null) {
                    // enable ok button list item selected
                    topTitleBar.setCustomButtonVisibility(true);
                }
            }

            // Clearing first makes the picker single-select: tapping item B while item A is
            // checked leaves only B in the list.
            checkedItems.clear();

            setCheckedState(choiceItems[itemIndex].objectId, true);
            return getCheckedState(_objectId);
        }
        return false;
    }

    // set selected state in itemList
    public void setCheckedState(String itemId, boolean value) {
        // The list changes only when the state actually changes, so an id is never added twice and
        // removing an absent id is a no-op.
        if (value) {
            if (!getCheckedState(itemId)) {
                checkedItems.add(itemId);
            }
        } else {
            if (getCheckedState(itemId)) {
                checkedItems.remove(itemId);
            }
        }
    }

    @Override
    public boolean getCheckedState(String itemId) {
        return checkedItems.contains(itemId);
    }

    public MenuItem[] getChoiceItems() {
        // Stops at the first form item whose object is a ChoiceInput, so any later choice inputs
        // are ignored. Returns null when there is none.
        for (int i = 0; i < form.formItems.length; i++) {
            FormItem item = form.formItems[i];
            ContentObject contentObjectTarget = reactorSection.getObject(item.objectId);
            if (contentObjectTarget instanceof ChoiceInput) {
                return ((ChoiceInput) contentObjectTarget).choiceItems;
            }
        }
        return null;
    }

    @Override
    public List<JSONObject> getItemList() {
        List<JSONObject> itemList = new ArrayList<>();
        JSONObject object;

        try {
            // Resolves the items again instead of using the cached choiceItems, and maps each one
            // to {"id", "itemLabel"}. A JSONException ends the loop, and the entries built so far
            // are still returned.
            MenuItem[] menuItems = getChoiceItems();

            for (int i = 0; i < menuItems.length; i++) {
                object = new JSONObject();
                object.put("id", menuItems[i].objectId);
                object.put("itemLabel", menuItems[i].itemLabel);
                itemList.add(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return itemList;
    }


    @Override
    public void setInitialValue() {

        // Unlike getChoiceItems, this visits every ChoiceInput. For each one it checks the id
        // formed from the decimal text of initialSelection: initialSelection 2 checks "2", which
        // matches an item only if that item's objectId is "2".
        for (int i = 0; i < form.formItems.length; i++) {
            FormItem item = form.formItems[i];
            ContentObject contentObjectTarget = reactorSection.getObject(item.objectId);

            if (contentObjectTarget instanceof ChoiceInput) {
                ChoiceInput choiceInput = (ChoiceInput) contentObjectTarget;
                setCheckedState(Integer.toString(choiceInput.initialSelection), true);
            }


        }
    }

    private String findCommandTarget(String targetCommandId) {
        if (this.contentObject instanceof DisplayableObject) {
            DisplayableObject dObject = (DisplayableObject) this.contentObject;
            // commandIds and commandTargets are parallel arrays, so the target at the index of the
            // first matching id is returned.
            for (int i = 0; i < dObject.commandIds.length; i++) {
                if (dObject.commandIds[i].equals(targetCommandId)) {
                    return ((DisplayableObject) this.contentObject).commandTargets[i];
                }
            }
        }
        return null;
    }

    public void invokeTarget(String targetExpr) {
        // Splits on whitespace. Each word recognised as a subanswer macro is consumed here: its
        // first parameter names the answer, its second the section, and its packet is sent at
        // once. The other words are rejoined with single spaces, so "next <macro> done" becomes
        // "next done".
        String[] targets = targetExpr.split("\\s+");
        StringBuffer newTargetExpr = new StringBuffer();

        for (int i = 0; i < targets.length; i++) {
            if (Script.isMacro(targets[i], "subanswer")) {
                String codenamePa = Script.getFirstParameter(targets[i]);
                String targetSection = Script.getSecondParameter(targets[i]);
                AnswerPacket answerPacket = getAnswerPacket(targetSection, codenamePa);
                if (answerPacket != null) {
                    if (targetSection != null) {
                        answerPacket.answerSection = targetSection;
                    }
                    reactorSection.getReactorController().sendPacket(answerPacket);
                }
            } else {
                if (newTargetExpr.length() > 0) {
                    newTargetExpr.append(" " + targets[i]);
                } else {
                    newTargetExpr.append(targets[i]);
                }
            }
        }
        // Runs after all packets are sent, and also when every word was a macro, in which case the
        // expression is "".
        reactorSection.invokeTarget(newTargetExpr.toString());
    }

    // get AnswerPacket
    public AnswerPacket getAnswerPacket(String answerSection, String answerId) {
        // Uses the first checked item in choiceItems order and converts its numeric id to a
        // language code through the plugin. Returns null when nothing is checked, and invokeTarget
        // then sends nothing for that macro.
        String value = "";

        for (int i = 0; i < choiceItems.length; i++) {

            if (getCheckedState(choiceItems[i].objectId)) {
                value = LumiCompassLibPlugin.getLanguageCodeFromChoiceInput(reactorSection,choiceItems[i].getNumericId());
                AnswerPacket mainAnswer = new AnswerPacket(answerSection, answerId, value);
                return mainAnswer;
            }
        }
        return null;
    }


    @Override
    public View.OnClickListener getOkButtonListener() {
        return onTopTitleBarOKButtonClickListener;
    }


    @Override
    public void setTopTitleBar(SayUITopTitlebar topTitleBar) {
        this.topTitleBar = topTitleBar;
    }
}
