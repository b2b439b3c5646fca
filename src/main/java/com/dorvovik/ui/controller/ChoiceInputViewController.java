/*
 * Drives a single- or multiple-choice question screen. It builds list rows from the content
 * object's choice items, tracks which choice ids are checked, restyles rows as checks change, and
 * turns the checks into an AnswerPacket. On each build, createItems may generate rows from earlier
 * answers, then shuffles and sorts them with anchored ids held in place, before wrapping them as
 * ChoiceMenuViewItems. Clicks go through itemClicked or onMenuItemClick to itemSelected, which
 * updates checkedItems, applies the exclusive and max-select rules, refreshes visible rows and
 * re-evaluates the answer command. Answer building, validation, ranking numbers and restoring from
 * a saved packet all share the ordered checkedItems list.
 */
package com.dorvovik.ui.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.dorvovik.Console;
import com.dorvovik.FormFileStore;
import com.dorvovik.ReactorController;
import com.dorvovik.Script;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.CommandObject;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.MultiChoiceInput;
import com.dorvovik.content.SurveyObject;
import com.dorvovik.content.TargetedMenuItem;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.ui.ReactorUIController;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.view.MenuItemView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

/**
 * Adds choice handling on top of the menu list controller. It can send, save or check its answer
 * through script macros, and exposes its selection limits and answer building so other code can
 * call them.
 */
public class ChoiceInputViewController extends MenuViewController implements InputViewController {
    public static final String PROPERTY_TYPE = "type";
    /**
     * Holds a comma-separated list of choice ids. isExclusiveSelected and checkExclusiveItem read
     * it to let one of these ids stand alone against all other choices.
     */
    public static final String PROPERTY_EXCLUSIVE = "single_choice";
    public static final String PROPERTY_RANDOMIZE = "randomize";
    /**
     * Comma-separated choice ids that randomizeItems and sortMenuItems leave at their original
     * index.
     */
    public static final String PROPERTY_ANCHOR = "anchor";
    /**
     * Takes CHOICE_SORT_ASC or CHOICE_SORT_DESC. CHOICE_SORT_NONE or a missing value leaves the
     * order as it is.
     */
    public static final String PROPERTY_CHOICE_SORT = "choice-sort";
    public static final String PROPERTY_CHOICE_OTHER = "choice-other-id";
    public static final String CHOICE_SORT_NONE = "none";
    public static final String CHOICE_SORT_ASC = "asc";
    public static final String CHOICE_SORT_DESC = "desc";
    /**
     * Generated items store in this property the question id their choice came from, and in the
     * next one the source choice id. getAnswerPacket groups answers by these two values.
     */
    public static final String GEN_ANSWER_QID_PROPERTY = "genansqid";
    public static final String GEN_ANSWER_CHOICEID_PROPERTY = "genanscid";
    public static final String PROPERTY_ORDERED_NUMERIC_TICK = "ordered-numeric-tick";

    /**
     * Set only by the constructor. It decides the list choice mode, whether a click toggles or
     * replaces, and which answer packet shape is built.
     */
    protected boolean isMultiChoice=false;
    /**
     * Set by createItems when a multi-choice object has type "ordered". getAnswerPacket then
     * answers as a ranking or as text instead of a selection array.
     */
    protected boolean isOrdered =false;
    /**
     * When true, each row's button is cast to OrderedChoiceItemButton to show the 1-based rank of
     * the choice. This also replaces the background, font and other-text styling in updateItemUI.
     */
    protected boolean orderedNumericTick =false;

    /**
     * Checked choice ids in the order they were checked, with no duplicates. The order supplies
     * rank numbers (getOrderNumber) and the id order of ranking answers.
     */
    private ArrayList<String> checkedItems = new ArrayList<String>();

    /**
     * Switched on by revalidate only when the style defines "checked-item-bkg-clr".
     * checkedBkgColor then paints checked rows.
     */
    protected boolean setBkgColorOnCheck = false;
    protected int checkedBkgColor = 0xFFEECCAA;

    /**
     * Switched on by revalidate only when "checked-item-font" is styled. The two TextProperties
     * below are filled at the same time, so they are only read while this is true.
     */
    protected boolean setFontOnCheck = false;
    protected TextProperties checkedFont;
    protected TextProperties uncheckedFont;

    /**
     * Set by revalidate when either disabled alpha style exists. updateItemUI then fades rows that
     * are neither selectable nor checked, using these two 0–255 alpha values.
     */
    protected boolean setAlphaDisabled = false;
    protected int disabledBkgAlpha = 255;
    protected int disabledTxtAlpha = 255;

    /**
     * Id of the command whose enabled state follows validateAnswer. It comes from the
     * "choice-answer-cmd" style, and answerCmd2 is the fallback found by target "__answer".
     */
    protected String answerCmd=null;
    protected String answerCmd2=null;
    /**
     * Selection bounds checked by validateMinSelect and validateMaxSelect. parseMinMaxSelect
     * resets them from the content properties on each revalidate.
     */
    int minSelect = 0;
    int maxSelect = 1;
    /**
     * Cleared while the screen fades out and set again once it has appeared. Every click handler
     * returns early while it is false.
     */
    boolean selectionEnabled = true;
    /**
     * Set after an "answer" macro sends a valid answer, or directly by "setanswered". "ifanswered"
     * branches on it.
     */
    private boolean isAnswered = false;
    private boolean checkboxVisible = true;
    /**
     * Free text for the "other" choice. It is captured from the row's text field when an answer
     * packet is built, or from a restored packet, and written back into the field when rows are
     * restyled.
     */
    private String choiceOtherText;
    /**
     * Null means no scroll requirement. createRootView sets it to true when
     * "must-scroll-down-flag" is styled, and updateMustScrollDown clears it once the list bottom
     * is reached. While it is true, validateAnswer fails.
     */
    private Boolean mustScrollDown;

    /**
     * isMulti fixes the controller's mode for its whole life, because no other code here changes
     * isMultiChoice.
     */
    public ChoiceInputViewController(boolean isMulti) {
    	super();
        isMultiChoice=isMulti;
    }
    
    public ChoiceInputViewController() {
        this(false);
    }

    /**
     * Blocks selection before the fade-out starts, so a late tap cannot change the answer of a
     * screen that is leaving.
     */
    public void viewScheduledToDisappear() {
        // disable selection since the screen is fading out
        super.viewScheduledToDisappear();
        setSelectionEnabled(false);
    }

    public void viewDidAppear() {
        // enable selection when the screen has faded in
        super.viewDidAppear();
        setSelectionEnabled(true);
    }

    /**
     * Reads the fading-edge flag from the style (default on) and matches the list's choice mode to
     * isMultiChoice. revalidate sets the same mode again on an existing list.
     */
    public ListView createListView() {
        boolean isFadingEdge = getSection().getStyleFlag("enable-list-view-fading-edge", getStyleClass(), true);
        ListView lv = super.createListView(isFadingEdge);
        if(isMultiChoice)
            lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        else
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return lv;
    }

    /**
     * The default command gets 0 for multi-choice, or when "choice-show-default-command" is off.
     * It gets 1 only for single choice with that flag on. Every other command is decided by the
     * superclass.
     */
    public int getCommandDisplayMethod(CommandObject command,String placement) {
        DisplayableObject displayObject=(DisplayableObject)contentObject;
        if (command.objectId.equals(displayObject.defaultCommand))
            if ((isMultiChoice)||(!getSection().getStyleFlag("choice-show-default-command",getStyleClass(),false)))
                return 0;
            else
                return 1;
        else
          return super.getCommandDisplayMethod(command,placement)  ;
    }

    /**
     * Returns null unless the content object is a ChoiceInput. getMultiChoiceInput does the same
     * for MultiChoiceInput, and callers test both to tell which mode the content uses.
     */
    public ChoiceInput getChoiceInput() {
        if ((contentObject instanceof ChoiceInput))
            return (ChoiceInput)contentObject;
        else
            return null;
    }
    public MultiChoiceInput getMultiChoiceInput() {
        if ((contentObject instanceof MultiChoiceInput))
            return (MultiChoiceInput)contentObject;
        else
            return null;
    }


    /**
     * Returns the choice array of whichever input type the content is, or null for neither.
     * Callers that read its length, such as setSelectionEnabled and getCheckedStateArray, rely on
     * the content being one of the two.
     */
    public MenuItem [] getChoiceItems() {
        if (getChoiceInput()!=null)
            return ((MenuItem [])getChoiceInput().choiceItems);
        else
            if (getMultiChoiceInput()!=null)
                     return ((MenuItem [])getMultiChoiceInput().choiceItems);
        return null;
    }
    
    /**
     * Only visible row views are searched, and the first one that has an "other" text field
     * supplies the text. If no such row is on screen, the result is null.
     */
    public String getChoiceOtherTextFromView() {
        int nItems = getChoiceItems().length;
        for (int i = 0; i < nItems; i++) {
        	ChoiceItemView civ = (ChoiceItemView) getVisibleMenuItemViewAtIndex(i);
        	if (civ != null && civ.choiceOtherText != null)
        		return civ.choiceOtherText.getText().toString();
        }
        return null;
    }

    /**
     * Dispatches script macros in turn: "answer", "setanswered", "ifanswered", "saveform" and
     * "checkanswer". Anything else goes to the superclass.
     */
    public void invokeTarget(String target) {
        if (Script.isMacro(target,"answer")) {
            // With displayNotice true, a failed min or max check shows a toast, and nothing is
            // sent or marked answered.
            if (validateAnswer(true)) {
                getSection().getReactorController().sendPacket(getAnswerPacket());
                isAnswered=true;
            }
        }
        else
            if (Script.isMacro(target,"setanswered")) {
                // The first macro parameter is parsed as a boolean, so a script can reset the
                // answered state, for example before the question is shown again.
                isAnswered=Script.parseBoolean(Script.getFirstParameter(target));
            }
            else
                if (Script.isMacro(target,"ifanswered")) {
                    // Runs the first parameter target when answered and the second otherwise. Each
                    // branch calls invokeTarget again, so a branch may be any macro, including
                    // another "ifanswered".
                    if (isAnswered) {
                        String firstTarget=Script.getFirstParameter(target);
                        if (firstTarget!=null) {
                            invokeTarget(firstTarget);
                        }
                    } else {
                        String secondTarget=Script.getSecondParameter(target);
                        if (secondTarget!=null) {
                            invokeTarget(secondTarget);
                        }
                    }
                }
                else
                    if (Script.isMacro(target,"saveform")) {
                        // The current time is recorded both as the "ClientStartTime" packet value
                        // and as the time passed to saveForm, so the two always match.
                        long answerStartTime=System.currentTimeMillis();
                        AnswerPacket answer=getAnswerPacket();

                        ReactorPacket [] toSave;
                        // A FormSaveId packet is added only when FormViewController holds a
                        // positive id. The saved list is then start time, save id and answer, or
                        // just start time and answer.
                        if (FormViewController.formSaveId>0)
                            toSave=new ReactorPacket[]{new AnswerPacket(getSection().getId(),"ClientStartTime", Long.toString(answerStartTime)),new AnswerPacket(getSection().getId(),"FormSaveId",Long.toString(FormViewController.formSaveId)), answer};
                        else
                            toSave=new ReactorPacket[]{new AnswerPacket(getSection().getId(),"ClientStartTime", Long.toString(answerStartTime)), answer};

                        // All the packets are wrapped in one AnswerPacket keyed by the section id
                        // and the answer's id before being saved.
                        FormFileStore.saveForm(new AnswerPacket(getSection().getId(),answer.answerId, toSave),answerStartTime);
                    } else
                        if (Script.isMacro(target, "checkanswer")) {
                            // Three target parameters in order: correct, wrong, and no
                            // "correct-answer" property set.
                            String correctTarget=Script.getParameter(target,0)  ;
                            String wrongTarget=Script.getParameter(target, 1);
                            String emptyTarget=Script.getParameter(target,2);
                            
                            String correctAnswer = contentObject.getProperty("correct-answer");
                            if (correctAnswer == null || correctAnswer.length() == 0)
                            	invokeTarget(emptyTarget);
                            else
                            	if (correctAnswer.equals("" + getAnswerPacket().getChoiceAnswerId()))
                            		invokeTarget(correctTarget);
                            	else
                            		invokeTarget(wrongTarget);
                    
                        } else
                            super.invokeTarget(target);
    }

    /**
     * Called for each row as it is bound. It sets up inline labels, enabled state and listeners,
     * then applies the checked style and rank number from checkedItems, so recycled views always
     * show the current selection.
     */
    @Override
    public void configureItemView(final MenuItemView itemView,final int position) {
    	super.configureItemView(itemView, position);
    	MenuViewItem mvi = menuViewItems[position];
    	// For rows with the "inline-alt-flag" style, the label is cleared and the compiled label
    	// text is put in the text view instead.
    	if (mvi instanceof ChoiceMenuViewItem && ((ChoiceMenuViewItem)mvi).inlineAlt) {
    		itemView.setLabel("");
    		CharSequence alt = getCompiledText(mvi.getItemLabel()); 
	        itemView.setText(alt);
		}
        final ChoiceItemView civ = (ChoiceItemView)itemView;
        // The button and the row are enabled or disabled together from the item's selectable flag.
        // That flag is also changed by setSelectionEnabled and by greyout in
        // checkAlternativeVisibility.
        if (menuViewItems[position].menuItem.isSelectable()) {
            civ.getButton().setEnabled(true);
            itemView.setEnabled(true);
        } else 
        {
            civ.getButton().setEnabled(false);
            itemView.setEnabled(false);
        }
        // The inner button sends its click and touch events to the row view, so tapping the radio
        // button or checkbox behaves the same as tapping the row.
        civ.getButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { civ.performClick();}
        }) ;
        civ.getButton().setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                return civ.onTouchEvent(event);
            }
        });
        
        // The row listener calls itemClicked with the bound position, which selects the item and
        // then runs the default command.
        itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                itemClicked(position);
            }
        });
        itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View view, boolean focus) {
                if(focus == true)
                    itemGotFocus(view, position);
                else
                    itemLostFocus(view, position);
            }
        });
        updateItemUI(civ, getCheckedState(menuViewItems[position].menuItem.objectId),menuViewItems[position].menuItem.isSelectable());
        updateItemOrderNumber(civ, getOrderNumber(menuViewItems[position].menuItem.objectId));
        // Sub-heading rows hide the button and drop the row click listener. Their button listeners
        // stay, but the button is gone from view.
        if (menuViewItems[position].isSubHeading) {
            civ.getButton().setVisibility(View.GONE);
            itemView.setOnClickListener(null);  
        } else {
            civ.getButton().setVisibility(View.VISIBLE);
        }
        itemView.requestLayout();
    }

    /**
     * On touch down only, the list becomes focusable in touch mode and moves its selection to the
     * touched position. This does not check the item.
     */
    public void onItemTouch(final int position,final View view,final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Console.println("Selecting" + position);
            menuListView.setFocusableInTouchMode(true);
            menuListView.setSelection(position);
        }
    }

    /**
     * A ChoiceInputView will create a ChoiceItemView for each MenuViewItem
     * If you want to implement your own ItemView's, override this function
     */
    @Override
    public MenuItemView createItemView(MenuViewItem menuViewItem) {
            // The last argument asks for an "other" text field on items that
            // createMenuViewItemsFromChoiceItems tagged with the "other" property.
            return new ChoiceItemView(getContext(), isMultiChoice, orderedNumericTick, checkboxVisible, menuViewItem.menuItem.hasProperty("other"));
    }

    /**
     * An empty defaultCommand id means no command runs after a click.
     */
    public void invokeDefaultCommand() {
        DisplayableObject displayObject=(DisplayableObject)contentObject;
        if (displayObject.defaultCommand.length()>0)
            invokeTarget(displayObject.getCommandTarget(displayObject.defaultCommand));
    }

    /**
     * Same flow as itemClicked, plus a log line. Selection is applied before the default command
     * runs, so that command sees the new checked state.
     */
    public void onMenuItemClick(int position) {
        if (!selectionEnabled) return;
        Console.println("On item click: " + position);
        itemSelected(position);
        invokeDefaultCommand();
    }

    public void itemClicked(int position) {
        if (!selectionEnabled) return;
        itemSelected(position);
        invokeDefaultCommand();
    }

    /**
     * Called after an item is unchecked in ranking mode. Each still-checked id gets rank i+1 from
     * its place in checkedItems, so the ranks close up. For example, unchecking the second of
     * ["4","2","7"] turns the third rank into 2.
     */
    private void renumberOrderedButtons() {
        if(!orderedNumericTick)
            return;
        // Renumber the checked items in the order they were checked
        for(int i = 0; i < checkedItems.size(); i++) {
            ChoiceItemView civ = null;
            // Find button with this choiceId
            for(int j = 0; j < menuViewItems.length; j++) {
                civ = (ChoiceItemView) getVisibleMenuItemViewAtIndex(j);
                if(menuViewItems[j].menuItem.objectId.equals((String)checkedItems.get(i)))
                    break;
                else
                    civ = null;
            }

            if( civ != null ) {
                ((OrderedChoiceItemButton)civ.getButton()).setChoiceOrderNumber(String.valueOf(i+1));
                // Applying the unchecked and then the checked state re-runs updateItemUI's ranking
                // style on the renumbered button.
                updateItemUI(civ, false, true);
                updateItemUI(civ, true, true);
            }
        }

    }


    /**
     * Applies a tap to checkedItems and the visible rows. Multi-choice toggles the item, single
     * choice replaces the selection. Positions out of range and unselectable items change nothing,
     * but the keyboard is still hidden when a search bar is present.
     */
    public void itemSelected(int position) {
        if (!selectionEnabled) return;
        Console.println("itemSelected position = " + position);
        if(position >= 0 && position < menuViewItems.length) {
            String choiceId = menuViewItems[position].menuItem.objectId;

            if (!menuViewItems[position].menuItem.isSelectable())
                return;

            if(isMultiChoice) {
                // A multi-choice toggle needs a visible row view. If the row is off screen, the
                // state is left unchanged and a warning is logged.
                ChoiceItemView civ = (ChoiceItemView)getVisibleMenuItemViewAtIndex(position);

                if (civ!=null) {
                    boolean newState = !getCheckedState(choiceId);
                    setCheckedState(choiceId, newState);
                    // Exclusive handling runs before the max check. Checking an exclusive id first
                    // clears the others, so it cannot push the count over the maximum.
                    checkExclusiveItem(position, newState);

                    // When the new check exceeds maxSelect, a toast is shown and the check is
                    // taken back. The row was not restyled yet, so it stays unchecked on screen.
                    if(newState && !validateMaxSelect(true)) {
                        setCheckedState(choiceId, false);
                        return;
                    }

                    if(orderedNumericTick) {
                        if(newState) {
                            // The id was just appended to checkedItems, so its rank equals the
                            // list size. For example, a third check shows "3".
                            updateItemOrderNumber(civ, checkedItems.size());
                        } else {
                            updateItemOrderNumber(civ, 0);
                            renumberOrderedButtons();
                        }
                    } else {
                        updateItemUI(civ, newState, menuViewItems[position].menuItem.isSelectable());
                    }
                    // Recomputes whether the answer command is enabled, reloading its id from the
                    // style because loadStyle is true.
                    checkAnswerCommand(true);
                } else {
                    Console.w("Cannot set state, checkbox is null " +menuViewItems[position].getItemLabel());
                }
            } else {
                // For single choice, the list is cleared and the tapped id added before the loop,
                // so updateItemUI reads exactly one checked id and every other visible row is
                // shown unchecked.
                checkedItems.clear();
                setCheckedState(menuViewItems[position].menuItem.objectId, true); // must come before updateItemUI
                for (int i=0;i<menuViewItems.length;i++) {
                    ChoiceItemView civ = (ChoiceItemView)getVisibleMenuItemViewAtIndex(i);

                    if (civ!=null) {
                        boolean newState = getCheckedState(menuViewItems[i].menuItem.objectId);
                        Console.println("Item "+i + " " +newState + " " +  civ.getButton() + " " + civ.getButton().isSelected() + " "  + civ.getButton().isChecked());
                        updateItemUI(civ, newState, menuViewItems[i].menuItem.isSelectable());
                    } else {
                        Console.w("Cannot set state, radioButton is null " +menuViewItems[i].getItemLabel());
                    }
                }
                checkAnswerCommand(true);
            }
        }

        // Hides the soft keyboard after a pick so the search field does not keep covering the
        // list.
        if(hasSearchBar()) {
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.controllerView.getWindowToken(), 0);
        }
    }

    /**
     * Fails when more ids are checked than maxSelect. The toast text comes from "max-select-txt",
     * with "$max" replaced by the limit.
     */
    public boolean validateMaxSelect(boolean displayNotice) {
        if (getCheckedCount() > getMaxSelect()) {
            if (displayNotice) {
                String toastTxt=reactorSection.getStyleString("max-select-txt",getStyleClass(),"You cannot select more than $max items");
                toastTxt=toastTxt.replace("$max", Integer.toString(getMaxSelect()));
                Toast.makeText(getContext(), toastTxt, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        return true;
    }

    public boolean validateMinSelect(boolean displayNotice) {
        // An exclusive choice on its own satisfies the minimum. For example, with min_select 2,
        // checking only the exclusive id still passes.
        if ((getCheckedCount() < getMinSelect())&&(!isExclusiveSelected())) {
            if (displayNotice) {
                String toastTxt=reactorSection.getStyleString("min-select-txt",getStyleClass(),"You must select at least $min item");
                toastTxt=toastTxt.replace("$min", Integer.toString(getMinSelect()));
                Toast.makeText(getContext(), toastTxt, Toast.LENGTH_SHORT).show();
            }
            return false;

        }
        return true;
    }

    /**
     * True only when exactly one id is checked and that id appears in the comma list of
     * PROPERTY_EXCLUSIVE. For example, the list "98,99" with checked ["99"] gives true.
     */
    public boolean isExclusiveSelected() {
        if (getCheckedCount()==1) {
            String checkedId=checkedItems.get(0);


            if (contentObject.getProperty(PROPERTY_EXCLUSIVE)==null)
                return false;
            String [] props=contentObject.getProperty(PROPERTY_EXCLUSIVE).split(",");
            for (int i=0;i<props.length;i++)
                if (props[i].equals(checkedId))
                    return true;
        }
        return false;
    }

    public int getCheckedCount() {
        return checkedItems.size();
    }

	/**
	 * Adding an id already present, or removing an id that is absent, does nothing. This keeps
	 * checkedItems free of duplicates and keeps the original check order.
	 */
	public void setCheckedState(String id, boolean state) {
		if (state) {
			if (getCheckedState(id)==false) {
	            checkedItems.add(id);
	        }
        } else {
        	if (getCheckedState(id)) {
        		checkedItems.remove(id);
        	}
        }
	}

	public void removeAllSelections() {
		removeAllSelections(getContentView());
	}

	/**
	 * Walks the view tree and unchecks every RadioButton and CheckBox it finds, recursing into
	 * other view groups. The checked id list is emptied as well.
	 */
	private void removeAllSelections(View container) {
		if(container instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) container;
			for(int i = 0; i < vg.getChildCount(); i++) {
				if(vg.getChildAt(i) instanceof RadioButton)
					((RadioButton)vg.getChildAt(i)).setChecked(false);
				else if(vg.getChildAt(i) instanceof CheckBox)
					((CheckBox)vg.getChildAt(i)).setChecked(false);
				else
					removeAllSelections(vg.getChildAt(i));
			}
		}

		checkedItems.clear();
	}

    public boolean getCheckedState(String choiceId) {
        return checkedItems.contains(choiceId);
    }

    /**
     * indexOf gives -1 for an unchecked id, so the result is 0 for unchecked and 1-based for
     * checked. updateItemOrderNumber turns 0 into a blank label.
     */
    public int getOrderNumber(String choiceId) {
        return checkedItems.indexOf(choiceId)+1;
    }

    /**
     * Lines up with getChoiceItems by index, one flag per choice, for the selection-array answer.
     */
    public boolean [] getCheckedStateArray() {
        MenuItem [] items = getChoiceItems();
        int nItems=items.length;
        boolean [] answer=new boolean[nItems];
        for (int i=0;i<nItems;i++)
            answer[i]=getCheckedState(items[i].objectId);
        return answer;
    }

    /**
     * Helper function for parsing min/max items attributes
     */
    protected void parseMinMaxSelect() {
        // Single choice needs one pick unless "optional_response" is set, and multi-choice needs
        // none. An explicit "min_select" overrides either. A missing or non-numeric value makes
        // parseInt throw, and the default stays.
        minSelect = 0;
        if (!isMultiChoice&&!getObject().getBooleanProperty("optional_response", false))
            minSelect=1;
        try {
            minSelect=Integer.parseInt(contentObject.getProperty("min_select"));
        } catch (Exception x) {}
        // No "max_select" means no upper bound. For example, min_select "1" and max_select "3"
        // allow one to three checks.
        maxSelect=Integer.MAX_VALUE;
        try {
            maxSelect=Integer.parseInt(contentObject.getProperty("max_select"));
        } catch (Exception x) {}
    }


    /**
     * Changes the visual state
     * label text color
     * label bgColor
     * label font style
     * @param civ
     * @param checked
     * @param selectable
     */
    private void updateItemUI(final ChoiceItemView civ, final boolean checked, final boolean selectable) {
        // Ranking mode only sets the button's number font and color, and skips the background,
        // font, alpha and other-text handling below.
        if(civ != null) {
            civ.getButton().setChecked(checked);
            if(orderedNumericTick) { // set order numeric styles!
                OrderedChoiceItemButton oicb = (OrderedChoiceItemButton) civ.getButton();
                TextProperties textProps = reactorSection.getStyleFont("ranking-number-font", getStyleClass());
                textProps.setTextColor(reactorSection.getStyleColor("ranking-number-clr", getStyleClass(), 0xFF000000));
                textProps.setOnTextView(oicb);
            } else {

                if (setBkgColorOnCheck) {
                    if(checked) {
                        civ.getContainerFrame().setBackgroundColor(checkedBkgColor);
                    } else {
                        // Unchecked rows go back to "item-bkg-clr", falling back to "bkg-clr" and
                        // then white.
                        civ.getContainerFrame().setBackgroundColor(reactorSection.getStyleColor("item-bkg-clr", getStyleClass(),reactorSection.getStyleColor("bkg-clr", getStyleClass(), 0xFFFFFFFF)));
                    }
                }
                if (setFontOnCheck) {
                    if (checked) {
                        civ.getLabelView().setTypeface(checkedFont.getFontFace());
                        civ.getLabelView().setTextSize(checkedFont.getPointSize());
                        civ.getLabelView().setTextColor(checkedFont.getTextColor());
                        civ.getDetailsLabelView().setTypeface(checkedFont.getFontFace());
                        civ.getDetailsLabelView().setTextSize(checkedFont.getPointSize());
                        civ.getDetailsLabelView().setTextColor(checkedFont.getTextColor());
                    } else {
                        civ.getLabelView().setTypeface(uncheckedFont.getFontFace());
                        civ.getLabelView().setTextSize(uncheckedFont.getPointSize());
                        civ.getLabelView().setTextColor(uncheckedFont.getTextColor());
                        civ.getDetailsLabelView().setTypeface(uncheckedFont.getFontFace());
                        civ.getDetailsLabelView().setTextSize(uncheckedFont.getPointSize());
                        civ.getDetailsLabelView().setTextColor(uncheckedFont.getTextColor());
                    }
                }

                // Fading applies only to rows that cannot be selected and are not checked. A
                // checked row keeps full color even when disabled.
                if (setAlphaDisabled && !selectable && !checked) {
                    Integer bkgColor = null;
                    if(setBkgColorOnCheck) { // Use styled bkg-clr
                        bkgColor = reactorSection.getStyleColor("item-bkg-clr", getStyleClass(),reactorSection.getStyleColor("bkg-clr", getStyleClass(), 0xFFFFFFFF));
                    }
                    else { // Read the current background color from the view
                        // The background is only known as a ColorDrawable, so it is drawn into a
                        // 1x1 bitmap and that pixel is read as its color. Other drawable types
                        // leave bkgColor null, and the fade is skipped.
                        if(civ.getContainerFrame().getBackground() instanceof ColorDrawable) {
                            ColorDrawable cd = (ColorDrawable) civ.getContainerFrame().getBackground();
                            Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
                            cd.draw(new Canvas(b));
                            bkgColor = b.getPixel(0, 0);
                            b.recycle();
                        }
                    }

                    if (bkgColor != null) {
                        int txtColor = civ.getLabelView().getTextColors().getDefaultColor();
                        // Only alpha changes, and the RGB is kept. For example, a 0xFFFFFFFF
                        // background with alpha 128 becomes 0x80FFFFFF.
                        int disabledBkgCl = Color.argb( disabledBkgAlpha, Color.red(bkgColor), Color.green(bkgColor), Color.blue(bkgColor));
                        int disabledTxtCl = Color.argb( disabledTxtAlpha, Color.red(txtColor), Color.green(txtColor), Color.blue(txtColor));

                        civ.getContainerFrame().setBackgroundColor(disabledBkgCl);
                        civ.getLabelView().setTextColor( disabledTxtCl );
                        civ.getDetailsLabelView().setTextColor( disabledTxtCl );
                    }
                }
                
                // The "other" text field is shown only while its own item is checked. Both
                // branches write back the stored choiceOtherText, so the text survives when the
                // row is rebound.
                if (checked && civ.choiceOtherText != null && civ.isOther()) {
                	civ.choiceOtherText.setVisibility(View.VISIBLE);
					if (choiceOtherText != null) {
						civ.choiceOtherText.setText(choiceOtherText);
                	}
                } else if (civ.choiceOtherText != null) {
                	civ.choiceOtherText.setVisibility(View.GONE);
                	if (choiceOtherText != null) {
                		civ.choiceOtherText.setText(choiceOtherText);
                	}
                }
           }
        }
    }

    /**
     * A no-op unless ranking mode is on, because only then is the button an
     * OrderedChoiceItemButton.
     */
    private void updateItemOrderNumber(ChoiceItemView civ, int orderNumber) {
        if(civ != null && orderedNumericTick) {
            String labelText = (orderNumber>0) ? String.valueOf(orderNumber) : "";
            ((OrderedChoiceItemButton) civ.getButton()).setChoiceOrderNumber(labelText);
        }
    }

    /**
     * Called only when an item is checked. If the item is in the exclusive list, every other item
     * is unchecked. If not, each exclusive item is unchecked. For example, with exclusive "9",
     * checking 9 clears 1–8, and checking 2 clears 9.
     */
    private void checkExclusiveItem(int position, boolean isChecked) {
        if (contentObject.getProperty(PROPERTY_EXCLUSIVE) != null) {
            if (isChecked) {
                String [] exclusives = contentObject.getProperty(PROPERTY_EXCLUSIVE).split(",");
                MenuItem [] items = getChoiceItems();
                if (items == null)
                    return;
                if (menuViewItems == null) {
                    return ;
                }
                MenuItem mi = menuViewItems[position].menuItem;
                for(int i = 0; i < exclusives.length; i++) {
                    if (exclusives[i].equals(mi.objectId)) {
                        // Visible rows are restyled and checked state is cleared in separate
                        // loops. Rows without a view get a null view, which updateItemOrderNumber
                        // and updateItemUI ignore.
                        for (int j=0;j<menuViewItems.length;j++) {
                            if (!menuViewItems[j].menuItem.objectId.equals(mi.objectId)) {
                                ChoiceItemView civ = (ChoiceItemView) getVisibleMenuItemViewAtIndex(j);
                                updateItemOrderNumber(civ, 0);
                                // The restyle passes the clicked item's selectable flag, not the
                                // cleared row's own flag.
                                updateItemUI(civ, false, mi.isSelectable());
                            }
                        }
                        for (int j=0;j<items.length;j++) {
                            if (!items[j].objectId.equals(mi.objectId)) {
                                setCheckedState(items[j].objectId,false);
                            }
                        }

                    } else {
                        // Only exclusive items that are checked at the moment are restyled and
                        // removed.
                        for (int j=0;j<menuViewItems.length;j++) {
                            if (menuViewItems[j].menuItem.objectId.equals(exclusives[i])) {
                                if (getCheckedState(menuViewItems[j].menuItem.objectId)) {
                                    ChoiceItemView civ = (ChoiceItemView) getVisibleMenuItemViewAtIndex(j);
                                    updateItemOrderNumber(civ, 0);
                                    updateItemUI(civ, false, mi.isSelectable());
                                }
                            }
                        }
                        for (int j=0;j<items.length;j++) {
                            if (items[j].objectId.equals(exclusives[i])) {
                                if (getCheckedState(items[j].objectId))
                                    setCheckedState(items[j].objectId,false);
                            }
                        }
                    }
                }
            }
        }
    }

    /** Load properties from classification/style element
     */
    @Override
    public void revalidate() {
        // Re-reads the style-driven settings each time the controller revalidates. Selection
        // limits and the answer command state are recomputed at the end, so they follow the
        // current properties.
        String classification=getStyleClass();
        super.revalidate();


        if (menuListView!=null) {
            if (isMultiChoice)
                menuListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            else
                menuListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }


        // Fading is enabled when either alpha is styled. A value that is not styled keeps its
        // previous number, which starts at 255, meaning opaque.
        if ((reactorSection.getStyleValue("disabled-item-bkg-alpha", classification) != null)
                || (reactorSection.getStyleValue("disabled-item-txt-alpha", classification) != null)) {
            setAlphaDisabled = true;
            disabledBkgAlpha = reactorSection.getStyleInteger("disabled-item-bkg-alpha", classification, disabledBkgAlpha);
            disabledTxtAlpha = reactorSection.getStyleInteger("disabled-item-txt-alpha", classification, disabledBkgAlpha);
        } else {
            setAlphaDisabled = false;
        }



        if (reactorSection.getStyleValue("checked-item-bkg-clr",classification)!=null) {
            setBkgColorOnCheck = true;
            checkedBkgColor = reactorSection.getStyleColor("checked-item-bkg-clr", classification, checkedBkgColor);
        } else {
            setBkgColorOnCheck =false;
        }
        // The checked font takes "checked-item-txt-clr", falling back to "txt-clr" and then black.
        // The unchecked font uses "txt-font" and "txt-clr", so unchecking restores the normal
        // look.
        if (reactorSection.getStyleValue("checked-item-font",classification)!=null) {
            setFontOnCheck = true;
            checkedFont = reactorSection.getStyleFont("checked-item-font", classification, new TextProperties());
            checkedFont.setTextColor(reactorSection.getStyleColor("checked-item-txt-clr", classification,reactorSection.getStyleColor("txt-clr", classification,0xFF000000)));
            uncheckedFont = reactorSection.getStyleFont("txt-font", classification, new TextProperties());
            uncheckedFont.setTextColor(reactorSection.getStyleColor("txt-clr", classification,0xFF000000));
        } else {
            setFontOnCheck =false;

        }

        parseMinMaxSelect();
        checkAnswerCommand(true);
        // Read here but used only when row views are created, so it affects views made after this
        // revalidate.
        checkboxVisible = reactorSection.getStyleFlag("choice-checkbox-flag", classification,true);
    }

    /**
     * Shuffles only when PROPERTY_RANDOMIZE is exactly "1". The itemsRandomized flag keeps the
     * order from changing on later builds unless resetChoiceOrder asks for a new shuffle.
     */
    public static void randomizeChoiceInput(ContentObject contentObject,String randomSeed,boolean resetChoiceOrder) {
        final ChoiceInput choiceInput;
        final MultiChoiceInput mChoiceInput;
        if ((contentObject instanceof ChoiceInput)) {
            choiceInput=(ChoiceInput)contentObject;
            mChoiceInput=null;
        }
        else
            if(contentObject instanceof MultiChoiceInput) {
                mChoiceInput=(MultiChoiceInput)contentObject;
                choiceInput=null;
            }
            else
                return ;

        if (contentObject.getProperty(PROPERTY_RANDOMIZE)!=null&&contentObject.getProperty(PROPERTY_RANDOMIZE).equals("1")) {
            String [] ids = new String[0];
            if (contentObject.getProperty(PROPERTY_ANCHOR)!=null)
                ids = contentObject.getProperty(PROPERTY_ANCHOR).split(",");
            if (choiceInput!=null&&(!choiceInput.itemsRandomized||resetChoiceOrder)) {
                ChoiceInputViewController.randomizeItems(choiceInput.choiceItems,ids,randomSeed,choiceInput.originalItemOrder);
                choiceInput.itemsRandomized=true;}
            if (mChoiceInput!=null&&(!mChoiceInput.itemsRandomized||resetChoiceOrder)) {
                ChoiceInputViewController.randomizeItems(mChoiceInput.choiceItems,ids,randomSeed,mChoiceInput.originalItemOrder);
                mChoiceInput.itemsRandomized=true;}
        }
    }


    /**
     * Builds the rows in a fixed order: detect ranking, generate items from earlier answers, get
     * the seed from hooks, record the original order, shuffle, sort, then wrap. Recording the
     * order before the shuffle lets randomizeItems restore it first, so a seed gives the same
     * result on each rebuild.
     */
    public MenuViewItem [] createItems() {
        ChoiceInput choiceInput = getChoiceInput();
        MultiChoiceInput mchoiceInput = getMultiChoiceInput();

        // Ranking needs both multi-choice and type "ordered". Numeric ranks default on, but the
        // object's PROPERTY_ORDERED_NUMERIC_TICK can turn them off.
        if(isMultiChoice && contentObject.getPropertyString(PROPERTY_TYPE, "").equals("ordered")) {
            isOrdered = true;
            orderedNumericTick = contentObject.getBooleanProperty(PROPERTY_ORDERED_NUMERIC_TICK, true);
        }

        //Multi select from answer need to generate the items which should exist in the following section(s)
        createItemsGeneratedQuestion(mchoiceInput);

        String randomSeed=null;
        boolean resetOrder = false;
        Map<String, Object> hookData=new HashMap<String, Object>();
        // Hooks receive a null seed and may put "randomSeed" or "reset_choice_order" into the map.
        // Without a seed, randomizeItems uses an unseeded Random.
        hookData.put("randomSeed",randomSeed);
        hookData.put("view_controller",this);
        hookData.put("content_object",contentObject);
        getSection().getReactorController().getHookManager().throwHook("getChoiceItemRandomSeed",hookData) ;
        randomSeed = (String)hookData.get("randomSeed") ;
        Boolean resetChoiceOrder = (Boolean) hookData.get("reset_choice_order");
        if (resetChoiceOrder != null)
            resetOrder = resetChoiceOrder.booleanValue();
        
        if (choiceInput != null) {
            choiceInput.originalItemOrder = getOriginalItemOrder(choiceInput.getItems(),choiceInput.originalItemOrder);
        } else if (mchoiceInput != null) {
            mchoiceInput.originalItemOrder = getOriginalItemOrder(mchoiceInput.getItems(),mchoiceInput.originalItemOrder);

        }
        
        // Sorting follows the shuffle. When both are configured, the sorted order is what the
        // first build shows, and later builds do not sort again.
        randomizeChoiceInput(contentObject, randomSeed,resetOrder);
        sortChoiceInput(contentObject);

        if (choiceInput!=null) {
                MenuViewItem [] ret=createSingleChoiceItems(choiceInput);
                return (MenuViewItem[])ret;
        }
        else
            if (mchoiceInput!=null) {
                MenuViewItem [] ret = createMultiChoiceItems(mchoiceInput);
                return (MenuViewItem[])ret;
            }
        return  (MenuViewItem[])new MenuViewItem[0];
    }
    
    /**
     * Only the first call with no stored order records the current ids. Later calls return the
     * stored array unchanged, so the recorded order stays the order before any shuffle.
     */
    private String[] getOriginalItemOrder(MenuItem [] choiceItems,String [] choiceItemOrder) {
      if (choiceItemOrder==null||choiceItemOrder.length==0) { // First time
          choiceItemOrder=new String[choiceItems.length];
          for (int i=0;i<choiceItemOrder.length;i++)
              choiceItemOrder[i]=choiceItems[i].objectId;
      }
      return choiceItemOrder;
    }
    
    /**
     * Sorts at most once per content object, guarded by itemsSorted. Anchored ids keep their
     * index, and "numbers-last" equal to "1" puts labels that do not start with a letter after the
     * rest in ascending order.
     */
    public static void sortChoiceInput(ContentObject contentObject) {
        if (contentObject == null)
            return;
        
        final ChoiceInput choiceInput;
        final MultiChoiceInput mChoiceInput;
        
        String sort = contentObject.getProperty(PROPERTY_CHOICE_SORT);
        if (CHOICE_SORT_NONE.equals(sort))
            sort=null;
        if (sort == null)
            return;
        String choiceNumbersLast =  contentObject.getProperty("numbers-last");
        boolean numbersLast = (choiceNumbersLast != null && choiceNumbersLast.equals("1")) ? true : false;
        
        // Make sure anchored items are not part of the sorting.
        String [] ids = new String[0];
        if (contentObject.getProperty(PROPERTY_ANCHOR)!=null)
            ids = contentObject.getProperty(PROPERTY_ANCHOR).split(",");
        
        if (contentObject instanceof ChoiceInput) {
            choiceInput = (ChoiceInput)contentObject;
            if (!choiceInput.itemsSorted) {
                choiceInput.choiceItems = ChoiceInputViewController.sortMenuItems(sort,choiceInput.choiceItems, ids,numbersLast);
                choiceInput.itemsSorted=true;
            }
        } else if (contentObject instanceof MultiChoiceInput) {
            mChoiceInput = (MultiChoiceInput)contentObject;
            if (!mChoiceInput.itemsSorted) {
                mChoiceInput.choiceItems = ChoiceInputViewController.sortMenuItems(sort, mChoiceInput.choiceItems, ids, numbersLast);
                mChoiceInput.itemsSorted = true;
            }
        }
    }
    
    /**
     * Returns items unchanged for any order other than asc or desc. Labels are compared with the
     * default-locale Collator. The descending comparator ignores numbersLast.
     */
    public static MenuItem[] sortMenuItems(String sortOrder, MenuItem[] items, String[] anchorIds, final boolean numbersLast) {
        Comparator<MenuItem> c = null;
        final Collator col = Collator.getInstance();
        col.setDecomposition(Collator.CANONICAL_DECOMPOSITION); // Transform ö -> o + combining umlaut
        if (CHOICE_SORT_ASC.equals(sortOrder)) {
            c = new Comparator<MenuItem>() {
                public int compare(MenuItem arg0, MenuItem arg1) {
                    if (numbersLast) {
                        // In the numbers-last comparator, empty labels sort to the end.
                        // Letter-first labels come before all others, and pairs of the same kind
                        // use the Collator. For example, "Banana", "10", "apple" become "apple",
                        // "Banana", "10".
                        if (arg0.itemLabel.length() == 0) return 1;
                        if (arg1.itemLabel.length() == 0) return -1;
                        boolean p0 = Character.isLetter(arg0.itemLabel.charAt(0));
                        boolean p1 = Character.isLetter(arg1.itemLabel.charAt(0));
                        if ((p0 && p1) || !(p0 || p1)) // both are letters or both are not
                            return col.compare(arg0.itemLabel,arg1.itemLabel);
                        else { // either p0 or p1
                            return p0 ? -1 : 1;
                        }
                     }
                     return col.compare(arg0.itemLabel, arg1.itemLabel);
                }
            };
        } else if (CHOICE_SORT_DESC.equals(sortOrder)) {
            c = new Comparator<MenuItem>() {
                public int compare(MenuItem arg0, MenuItem arg1) {
                    return col.compare(arg1.itemLabel, arg0.itemLabel);
                }
            };
        }
        if (c == null)
            return items;
        int nItems = items.length;
        // anchorItems keeps each anchored item at its original index and is null elsewhere.
        MenuItem [] anchorItems = new MenuItem[nItems];
        List<MenuItem> l = new ArrayList<MenuItem>();
        // The list is filled only when anchors exist. With no anchors, l stays empty and the else
        // branch sorts the whole array in place.
        if (anchorIds.length > 0) {
            Arrays.sort(anchorIds);
            l.addAll(Arrays.asList(items));
            
            for (int i=0;i<anchorIds.length;i++) {
                for (int j=0;j<items.length;j++) {
                    if (items[j].objectId.equals(anchorIds[i]))
                        anchorItems[j]=items[j];
                }
            }
            // Remove anchored items from list
            for (int i=nItems-1;i>=0;i--) {
                if (anchorItems[i]!=null)
                    l.remove(i);
            }
        }
        // Sort list with the remaining items (non-anchored)
        if (l.size() > 0) {
            Collections.sort(l, c); // Collections.sort is stable according to javadoc
            // Anchors are put back in rising index order, so each lands at its original position.
            // For example, [C, B, X, A] with X anchored at 2 sorts [C, B, A] to [A, B, C] and
            // becomes [A, B, X, C].
            for (int i=0;i<nItems;i++)
                if (anchorItems[i]!=null)
                    l.add(i, anchorItems[i]);
            return l.toArray(new MenuItem[l.size()]);
        }
        else {
            Arrays.sort(items,c);
            return items;
        }
    }

    /**
     * Replaces the choices of a multi-choice that has "generate-from-answer" with the selected
     * choices of the listed questions, followed by its own original choices. Afterwards, any
     * choice whose numeric id matches an exclusion item is marked excluded, whether or not
     * generation ran.
     */
    private void createItemsGeneratedQuestion(MultiChoiceInput mci) {
        // Builds the choice items from the last answers of the questions listed in 'generate-from-answer'
        // (denoted: base_qid). Each generated item records its source question and choice in the
        // properties 'genansqid' and 'genanscid'. Items found through 'exclude-from-answer' are left out.
        // Generated questions are only followed one level deep.

        String base_ans_qid = contentObject.getProperty("generate-from-answer");

        String exclude_base_ans_qid = contentObject.getProperty("exclude-from-answer");
        // Exclusion items are gathered once, before generation, and used both to skip generated
        // items and to mark excluded ones at the end.
        String [] exclude_base_ans_qid_arr = exclude_base_ans_qid != null ? ReactorController.splitString(exclude_base_ans_qid, ",") : null;
        Vector exclusionItems = getExclusionItems(exclude_base_ans_qid_arr);


        if (mci!=null&&base_ans_qid!=null) {

            if (base_ans_qid!=null) {
                Console.println("generate_from: " + base_ans_qid);
                String[] base_qids = base_ans_qid.split(",");
                ArrayList<MenuItem> list = new ArrayList<MenuItem>();

                for (int i = 0; i < base_qids.length; i++) {
                    ContentObject base_obj = (ContentObject) reactorSection.getObject(base_qids[i]);

                    if (base_obj == null) {
                        Console.println("generate_from object not found");
                    }
                    else {
                        if (base_obj instanceof MultiChoiceInput) {
                            MultiChoiceInput multichoiceinput = (MultiChoiceInput) base_obj;
                            if (multichoiceinput.lastAnswer != null) {
                                // A last answer of type 37 holds inner packets. Only inner packets
                                // of type 45 are expanded, and each selected id inside is looked
                                // up in the question named by the packet's answerId.
                                if (multichoiceinput.lastAnswer.getType() == 37) { // grouped answer
                                    ReactorPacket[] rps = multichoiceinput.lastAnswer.ansPackets;
                                    for (int j = 0; j < rps.length; j++) {
                                        AnswerPacket ap = (AnswerPacket) rps[j];
                                        if (ap.getType() == 45) {

                                            next_item:
                                            for (int y = 0; y < ap.answerIds.length; y++) {
                                                int cid = ap.answerIds[y];
                                                boolean selectVal = ap.answerSelects[y];
                                                if (selectVal == true) {
                                                    // Use answerId for retrieving ContentObject from base_qid (preFixed string).

                                                    String refid = ap.answerId;
                                                    Console.println("refid: " + ap.answerId);
                                                    if (refid == null || refid.length() == 0) {
                                                        Console.println("createItems refid is null or empty! for answer id: " + ap.answerId);
                                                    } else {
                                                        // Only the last dot-separated segment of the
                                                        // answerId is kept. It is joined to this object's id
                                                        // prefix to find the source question.
                                                        String[] arr = ReactorController.splitString(refid, ".");
                                                        refid = arr[arr.length - 1];

                                                        String preFix = SurveyObject.getPreFixItemId(contentObject.objectId);
                                                        Console.println("Retrieving multichoiceinput contentitem from base_qid: " + preFix + "." + refid);
                                                        ContentObject sqo = reactorSection.getObject(preFix + "." + refid);

                                                        MultiChoiceInput mci1 = (MultiChoiceInput) sqo;
                                                        if (mci1 == null) {Console.println("createItems mci is null! for base_qid: " + preFix + "." + refid); continue;}

                                                        // Get Choice Item with choiceId.
                                                        MenuItem ci_sel = mci1.getMenuItemWithId(cid);

                                                        String gen_ans_qid = ci_sel.getProperty(GEN_ANSWER_QID_PROPERTY);
                                                        String gen_ans_cid = ci_sel.getProperty(GEN_ANSWER_CHOICEID_PROPERTY);
                                                        // If gen_ans_qid is NOT null the selected choice was itself generated from another question.
                                                        if (gen_ans_qid != null && gen_ans_qid.length() > 0) {
                                                            Console.println("TODO! Implement recursive method for finding out the base question id and choice.");
                                                        }
                                                        // The value passed to the constructor is the current
                                                        // list size, so generated items are numbered in the
                                                        // order they are added.
                                                        MenuItem newItem = new MenuItem((short) list.size());

                                                        newItem.itemLabel = ci_sel.itemLabel;
                                                        newItem.itemImage = ci_sel.itemImage;
                                                        newItem.itemShortcuts = ci_sel.itemShortcuts;
                                                        newItem.itemStyle = ci_sel.itemStyle;
                                                        newItem.itemText = ci_sel.itemText;
                                                        newItem.setSelectable(ci_sel.isSelectable());

                                                        // The question reference is this object's short id,
                                                        // a dot, and the inner packet's answerId. An
                                                        // exclusion matches only when both this reference
                                                        // and the source choice id are equal.
                                                        String baseQid = SurveyObject.getShortItemId(contentObject.objectId) + "." + ap.answerId;
                                                        newItem.setProperty(GEN_ANSWER_QID_PROPERTY,baseQid);
                                                        newItem.setProperty(GEN_ANSWER_CHOICEID_PROPERTY, ci_sel.objectId);


                                                        // Check the exclusion logic
                                                        for(int ei=0; ei<exclusionItems.size(); ei++) {
                                                            MenuItem mi = (MenuItem) exclusionItems.elementAt(ei);

                                                            String matchQuestion = mi.getProperty(GEN_ANSWER_QID_PROPERTY);
                                                            String matchChoiceId = mi.getProperty(GEN_ANSWER_CHOICEID_PROPERTY);

                                                            String objectQuestionRef = baseQid;
                                                            String objectChoiceRef = ci_sel.objectId;

                                                            if(objectQuestionRef.equals(matchQuestion) && objectChoiceRef.equals(matchChoiceId)) {
                                                                Console.println("Skipping item with matchQuestion: " + matchQuestion + ", matchChoiceId: " + matchChoiceId + " Text: " + ci_sel.itemText);
                                                                // The labelled continue moves to the next answer id,
                                                                // so a matched exclusion leaves the item out of the
                                                                // list.
                                                                continue next_item;
                                                            }
                                                        }

                                                        list.add(newItem);
                                                    }
                                                }
                                            }

                                        } else {
                                            Console.println("Unsupported packet! in content item generation logic.");
                                        }

                                    }
                                } else {
                                    // For a plain last answer, each selected choice not marked
                                    // "autogen-exclude" is copied. Adding i*1000 to the numeric id
                                    // keeps ids from different base questions apart. For example,
                                    // choice 3 from the second listed question becomes 1003.
                                    for (int j = 0; j < multichoiceinput.choiceItems.length; j++) {

                                        boolean excludeAutogen = multichoiceinput.choiceItems[j].getBooleanProperty("autogen-exclude", false);

                                        if (multichoiceinput.lastAnswer.isSelected(multichoiceinput.choiceItems[j].getNumericId()) && excludeAutogen==false) {
                                            MenuItem child = new MenuItem((short) (multichoiceinput.choiceItems[j].getNumericId() + (i * 1000)));

                                            MenuItem newItem = child;

                                            newItem.itemLabel = multichoiceinput.choiceItems[j].itemLabel;
                                            newItem.itemImage = multichoiceinput.choiceItems[j].itemImage;
                                            newItem.itemShortcuts = multichoiceinput.choiceItems[j].itemShortcuts;
                                            newItem.itemStyle = multichoiceinput.choiceItems[j].itemStyle;
                                            newItem.itemText = multichoiceinput.choiceItems[j].itemText;
                                            newItem.setSelectable(multichoiceinput.choiceItems[j].isSelectable());

                                            String genAnsQId = SurveyObject.getShortItemId(mci.objectId) + "." + SurveyObject.getShortItemId(base_obj.objectId);
                                            newItem.setProperty(GEN_ANSWER_QID_PROPERTY,genAnsQId);
                                            String genAnsCId = multichoiceinput.choiceItems[j].objectId;
                                            newItem.setProperty(GEN_ANSWER_CHOICEID_PROPERTY,genAnsCId);


                                            Console.println( "setting id of item " + list.size() + " to " + newItem.objectId);

                                            list.add(newItem);
                                        }
                                    }
                                }

                            }
                        } else {
                            Console.println("generate_from obj is of unsupported type");
                        }
                    }
                }


                    // The original choices are appended after the generated ones and tagged with
                    // this question as their own source, so getAnswerPacket can group them like
                    // generated items.
                    for(int i = 0; i < mci.originalChoiceItems.length; i++) {
                        String genAnsQid = SurveyObject.getShortItemId(mci.objectId) + "." + SurveyObject.getShortItemId(mci.objectId);
                        MenuItem mi = mci.originalChoiceItems[i];
                        mi.setProperty(GEN_ANSWER_QID_PROPERTY, genAnsQid);
                        mi.setProperty(GEN_ANSWER_CHOICEID_PROPERTY, mi.objectId);
                        list.add(mi);
                    }


                    MenuItem[] res = new MenuItem[list.size()];
                    mci.choiceItems = list.toArray(res) ;

                }
            }

        if (mci!=null)
        {
            // Exclusion is matched by numeric id alone. Any choice sharing a numeric id with an
            // excluded item is hidden, and createMenuViewItemsFromChoiceItems then drops it.
            for (int i=0;i<mci.choiceItems.length;i++) {
                MenuItem m = mci.choiceItems[i];
                for(int si=0; si<exclusionItems.size(); si++) {
                    MenuItem _m = (MenuItem) exclusionItems.elementAt(si);

                    if(m.getNumericId() == _m.getNumericId()) {
                        m.isExcluded = true;
                        break;
                    }
                }
            }
        }

    }

    /**
     * Parses "mandatory-answers" as colon-separated groups in parentheses with comma-separated
     * ids. For example, "(1,2):(3)" gives ["1","2","3"]. A missing or empty property gives null.
     */
    public String [] getMandatoryItemIds() {
        String prop = contentObject.getProperty("mandatory-answers");
        Vector vec = new Vector();
        if(prop == null || prop.length() == 0)
            return null;

        String [] oBrackets = ReactorController.splitString(prop, ":");
        for(int i=0; i<oBrackets.length; i++) {
            oBrackets[i] = ReactorController.replaceStr(oBrackets[i], "(", "");
            oBrackets[i] = ReactorController.replaceStr(oBrackets[i], ")", "");
            String [] valuesInBracket = ReactorController.splitString(oBrackets[i], ",");
            for(int j=0; j < valuesInBracket.length; j++) {
                vec.addElement(valuesInBracket[j]);
            }
        }

        String [] mandatoryAnswers = null;
        if(vec.size() > 0) {
            mandatoryAnswers = new String [vec.size()];
            for(int i=0; i < vec.size(); i++) {
                mandatoryAnswers[i] = (String) vec.elementAt(i);
            }
        }
        return mandatoryAnswers;
    }

    /**
     * The original choices are always appended during generation, so equal lengths mean no item
     * was generated from earlier answers.
     */
    public boolean isGeneratedQuestionWithNoGeneratedChoices() {
            MultiChoiceInput mci = getMultiChoiceInput();
            return (mci != null && mci.getProperty("generate-from-answer") != null && mci.originalChoiceItems.length == mci.choiceItems.length);
        }

    /**
     * Shuffles items in place. A non-null choiceItemOrder first restores that order, so the same
     * seed gives the same result on every call. A non-numeric seed makes Long.valueOf throw.
     */
    public static void randomizeItems(MenuItem [] items,String [] anchors,String randomSeed,String [] choiceItemOrder) {
        int nItems = items.length;

        if(choiceItemOrder != null) {
            // First restore original order
            MenuItem [] cItemsCopy = new MenuItem[nItems];
            for(int i = 0; i < nItems; i++) {
                // Every id in choiceItemOrder must be present in items. An id that is missing
                // leaves a null slot in the restored array.
                String itemId = choiceItemOrder[i]; // should be the same as in items
                for(int j = 0; j < nItems; j++) {
                    if(itemId.equals(items[j].objectId)) {
                        cItemsCopy[i] = items[j];
                        break;
                    }
                }
            }
            for(int k = 0; k < nItems; k++) {
                items[k] = (MenuItem)cItemsCopy[k];
            }
        }
        Random xRand;
        if (randomSeed!=null)
            xRand=new Random(Long.valueOf(randomSeed).longValue());
        else
            xRand=new Random();
        
        int nAnchors=anchors.length;
        int [] anchorIds=new int[nAnchors];
        // Records the array index of each anchor id. The loop below neither moves from nor swaps
        // into those indexes.
        for (int i=0;i<nAnchors;i++)
            for (int j=0;j<nItems;j++) {
                if (items[j].objectId.equals(anchors[i]))
                    anchorIds[i]=j;
            }
        // Each position that is not an anchor is swapped with a random position that is not an
        // anchor either. For example, with four items and an anchor at index 1, index 0 draws from
        // {0, 2, 3} until it gets one.
        for (int i=0;i<nItems;i++) {
            boolean skip=false;
            for (int a=0;a<nAnchors;a++)
                if (i==anchorIds[a])
                    skip=true;
            if (!skip) {
                int new_position = 0;
                boolean valid_position = false;
                do {
                    new_position = xRand.nextInt(nItems);
                    valid_position = true;
                    for (int x=0; x<nAnchors; x++)
                       if (anchorIds[x]==new_position)
                           valid_position=false;

                } while (!valid_position);

                MenuItem swap=(MenuItem)items[i];
                items[i] = (MenuItem)items[new_position];
                items[new_position] = (MenuItem)swap;
            }
        }
    }


    /**
     * Collects the choice items selected in each question listed in "exclude-from-answer". Grouped
     * answers are resolved the same way as in generation, and plain type 45 answers through
     * getSelectedAnswers. Ids that are not found are logged and skipped.
     */
    public Vector getExclusionItems(String [] exclude_base_ans_qid_arr) {
        Vector excludeItems = new Vector();

        if(exclude_base_ans_qid_arr == null)
            return excludeItems;

        for(int i=0; i<exclude_base_ans_qid_arr.length; i++)
        {
            ContentObject exclude_base_obj = (ContentObject) reactorSection.getObject(exclude_base_ans_qid_arr[i]);

            if(exclude_base_obj == null)
                Console.println("Exclude base_ex_obj not found!");
            else {

                if (exclude_base_obj instanceof MultiChoiceInput) {

                    MultiChoiceInput sourceExclusionContentObject = (MultiChoiceInput) exclude_base_obj;

                    if(sourceExclusionContentObject == null) {
                        Console.println("The Source exclusion ContentObject with id: " + exclude_base_ans_qid_arr[i] + ", is null!!!" );
                    }

                    if(sourceExclusionContentObject.lastAnswer != null ) {
                        if(sourceExclusionContentObject.lastAnswer.getType() == 37) { // grouped answer
                            ReactorPacket[] rps = sourceExclusionContentObject.lastAnswer.ansPackets;
                            for (int j = 0; j < rps.length; j++) {
                                AnswerPacket ap = (AnswerPacket) rps[j];
                                if (ap.getType() == 45) {

                                    for (int y = 0; y < ap.answerIds.length; y++) {
                                        int cid = ap.answerIds[y];
                                        boolean selectVal = ap.answerSelects[y];
                                        if (selectVal == true) {
                                            // Use answerId for retrieving ContentObject from base_qid (preFixed string).

                                            String refid = ap.answerId;
                                            Console.println("refid: " + ap.answerId);
                                            if (refid == null || refid.length() == 0) {
                                                Console.println("Exclude createItems refid is null or empty! for answer id: " + ap.answerId);
                                            } else {
                                                String[] arr = ReactorController.splitString(refid, ".");
                                                refid = arr[arr.length - 1];

                                                String preFix = SurveyObject.getPreFixItemId(contentObject.objectId);
                                                ContentObject sqo = reactorSection.getObject(preFix + "." + refid);

                                                MultiChoiceInput mci1 = (MultiChoiceInput) sqo;
                                                if (mci1 == null) {
                                                    Console.println("Exclude createItems mci is null! for base_qid: " + preFix + "." + refid);
                                                    continue;
                                                }

                                                // Get Choice Item with choiceId.
                                                MenuItem ci_sel = mci1.getMenuItemWithId(cid);
                                                excludeItems.addElement(ci_sel);
                                            }
                                        }
                                    }

                                } else {
                                    Console.println("Unsupported packet! in content item generation logic.");
                                }
                            }
                        }
                        else {
                            // Each selected id is compared with every choice's numeric id, and the
                            // matching choice is added once for each match.
                            if(sourceExclusionContentObject.lastAnswer.getType() == 45) { // multi choice answer
                                int [] selectedIds = sourceExclusionContentObject.lastAnswer.getSelectedAnswers();
                                for(int c=0; c<selectedIds.length; c++) {
                                    for(int j=0; j<sourceExclusionContentObject.choiceItems.length; j++) {

                                        int itemId = sourceExclusionContentObject.choiceItems[j].getNumericId();
                                        if(itemId == selectedIds[c]) {
                                            MenuItem mi = (MenuItem) sourceExclusionContentObject.getMenuItemWithId(selectedIds[c]);
                                            excludeItems.addElement(mi);
                                            Console.println("SvengMultiChoiceList adding exclusion item: " + mi.getNumericId() + ", from input: " + sourceExclusionContentObject.getObjectId());
                                        }
                                    }
                                }
                            }
                            else {
                                Console.println("Unsupported packet! in content item exclusion logic. Packet is of type: " + sourceExclusionContentObject.lastAnswer.getType());
                            }
                        }
                    }
                }
            }
        }

        return excludeItems;
    }

    /**
     * Rebuilds checkedItems from the item data while wrapping the rows. Excluded items and items
     * filtered out by the search bar get no row and no checked state.
     */
    public MenuViewItem [] createMenuViewItemsFromChoiceItems(MenuItem [] items) {
        // Must filter items here ...
        ArrayList<MenuViewItem> filteredItems = new ArrayList<MenuViewItem>();
        // The current checks are copied before clearing, so they can be restored below when a
        // search bar is used.
        ArrayList<String> checked = new ArrayList<String>();
        for (int i = 0; i<checkedItems.size(); i++) {
            checked.add(checkedItems.get(i));
        }
        checkedItems.clear();
        for (MenuItem item : items) {
            if (!item.isExcluded && !searchBarFilteredItem(item)) {
                filteredItems.add(new ChoiceMenuViewItem(null, item));

                // For content whose object type is 6, the check comes from a positive
                // initialSelection id rather than from each item's isSelected flag. Because of the
                // de-duplication in setCheckedState, that id is added only once.
                if (getChoiceInput() != null && getChoiceInput().getObjectType()==6)  {
                    if(getChoiceInput().initialSelection > 0)
                        setCheckedState(Integer.toString(getChoiceInput().initialSelection), true);
                }
                else {
                    setCheckedState(item.objectId, item.isSelected); // Detects initially selected answers
                }


                // Marks the item whose id equals PROPERTY_CHOICE_OTHER with property "other",
                // which makes createItemView give it a text field. Ranking questions skip this.
                if(contentObject.hasProperty(PROPERTY_CHOICE_OTHER) && questionIsValidForTextInput()) {
                	String otherId = contentObject.getProperty(PROPERTY_CHOICE_OTHER);
                	if(item.objectId.equals(otherId))
                		item.setProperty("other", true);
                }
            }
        }
        // With a search bar, filtering would otherwise lose checks on rows that are hidden, so the
        // checks from before the rebuild are added back.
        if(hasSearchBar()) { // Setting the checked property - when searchbar is used and we have multichoice for example
            for(int i = 0; i<checked.size(); i++)
                setCheckedState(checked.get(i), true);
        }
        MenuViewItem [] ret=new MenuViewItem[filteredItems.size()];
        return (MenuViewItem[])filteredItems.toArray(ret);
    } 
    
    public MenuViewItem [] createSingleChoiceItems(ChoiceInput choiceInput) {
        return createMenuViewItemsFromChoiceItems(choiceInput.choiceItems);
    }

    public MenuViewItem [] createMultiChoiceItems(MultiChoiceInput mChoiceInput) {
        return createMenuViewItemsFromChoiceItems(mChoiceInput.choiceItems);
    }

    @Override
    public View createContentView() { 
        View contentView=super.createContentView();
        // A unique id is given to the content view each time it is created.
        contentView.setId(ReactorUIController.getNextUniqueViewId());
        return contentView;
    }

    public AnswerPacket getAnswerPacket() {
        return getAnswerPacket(reactorSection.getId());
    }
    
    /**
     * A "getAnswerPacket" hook may supply the packet itself. Otherwise the packet shape depends on
     * the mode: single choice, generated multi-choice, ranking, or a plain selection array.
     */
    public AnswerPacket getAnswerPacket(String sectionId) {
        Map<String, Object> hookData=new HashMap<String, Object>();
        hookData.put("view_controller",this);
        hookData.put("section_id",sectionId);
        getSection().getReactorController().getHookManager().throwHook("getAnswerPacket",hookData) ;
        if (hookData.get("answerpacket")!=null) {
            return (AnswerPacket)hookData.get("answerpacket");
        }

        
        String choiceOtherId = null;
        if (contentObject.hasProperty(PROPERTY_CHOICE_OTHER))
            choiceOtherId = contentObject.getProperty(PROPERTY_CHOICE_OTHER);

        ChoiceInput choiceInput=getChoiceInput();
        if (choiceInput!=null) {
            // Single choice records the other text only when the checked id is the other id.
            // Otherwise choiceOtherText is cleared, so stale text is not sent.
            if (choiceOtherId != null && choiceOtherId.equals(getSingleChoiceAnswerText())) {
                choiceOtherText = getChoiceOtherTextFromView();
            }
            else {
            	choiceOtherText = null;
            }
            return choiceInput.getAnswer(sectionId, getSingleChoiceAnswer(), choiceOtherText);
        } 
        else {
            MultiChoiceInput multiChoiceInput=getMultiChoiceInput();
            if (multiChoiceInput!=null) {
                String generate_from_answer = multiChoiceInput.getProperty("generate-from-answer");
                if (generate_from_answer!=null) {
                    // Choices are grouped by source question (genansqid), and each group becomes
                    // one inner packet with its source choice ids and checked flags. The outer
                    // packet carries this object's id.
                    ArrayList<Object []> groups=new ArrayList<Object []>();
                    for (int i = 0;i<multiChoiceInput.choiceItems.length;i++) {
                        addToGroupAnswer(groups, multiChoiceInput.choiceItems[i].getProperty(GEN_ANSWER_QID_PROPERTY),multiChoiceInput.choiceItems[i].getProperty(GEN_ANSWER_CHOICEID_PROPERTY),getCheckedState(multiChoiceInput.choiceItems[i].objectId));
                    }
                    int nGroups=groups.size();
                    ReactorPacket [] ap=new ReactorPacket[nGroups];
                    for (int i=0;i<nGroups;i++)
                        ap[i]=getGroupedAnswerPacket(groups.get(i), sectionId);
                    return new AnswerPacket( sectionId,  multiChoiceInput.objectId,ap);
                }
                // Logic when generate_from_answer is null
                else {
                    if(isOrdered) {
                        if(contentObject.getBooleanProperty("ranking-multichoiceanswer", false)) {
                            // Answer with the checked choice ids in the order they were checked
                            int nItems=checkedItems.size();
                            int [] answerIds=new int[nItems];
                            boolean [] answerSelects=new boolean[nItems];
                            for (int i=0;i<nItems;i++)
                            {
                                answerSelects[i]=true;
                                try {
                                answerIds[i] = Integer.parseInt(checkedItems.get(i));
                                }catch (NumberFormatException nx) {
                                    Console.w("non-numeric choice id in "+ contentObject.objectId + " "+checkedItems.get(i));
                                    answerIds[i] = -1;
                                }
                            }
                            // choiceOtherText is not refreshed from the view in this branch, so
                            // the value left by an earlier build or by setChoiceOtherText is sent.
                            if(choiceOtherText != null) {
                            	return new AnswerPacket(9, sectionId, getMultiChoiceInput().objectId, answerIds, answerSelects, choiceOtherText);
                            }
                            else
                                return new AnswerPacket( sectionId,  getMultiChoiceInput().objectId ,answerIds,answerSelects);
                        } else {
                            // Ordered questions without "ranking-multichoiceanswer" answer with
                            // the checked ids joined as text.
                            return getTextAnswerPacket(sectionId);
                        }
                    }
                    else {
                    	boolean [] selectedState = getCheckedStateArray();
                    	// Other text is read from the view only while the other choice is checked.
                    	// Otherwise it is cleared before the selection array is sent.
                    	if (choiceOtherId != null && getCheckedState(choiceOtherId)) {
                            choiceOtherText = getChoiceOtherTextFromView();
                    	} else {
                    		choiceOtherText = null;
                    	}
                        return multiChoiceInput.getAnswer(sectionId,selectedState,choiceOtherText, choiceOtherId);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Single choice sends the checked id as text. Multi-choice joins checkedItems with commas in
     * check order, for example ["3","1"] gives "3,1", and an empty selection gives "".
     */
    public AnswerPacket getTextAnswerPacket(String sectionId) {
        ChoiceInput choiceInput=getChoiceInput();
        if (choiceInput!=null)
            return new AnswerPacket( sectionId,  choiceInput.objectId ,getSingleChoiceAnswerText());
        else {
            String answerQuery = "";
            for(int i=0; i<checkedItems.size(); i++) {
                if(answerQuery.equals(""))
                    answerQuery = checkedItems.get(i);
                else
                    answerQuery = answerQuery + "," + checkedItems.get(i);
            }
            return new AnswerPacket( sectionId,  getMultiChoiceInput().objectId, answerQuery);
        }
    }
    /**
     * Each group is {qid, Vector of choice ids, Vector of Boolean states}, found by linear search
     * on qid. For example, items (A,1,true), (B,2,false), (A,3,false) give groups
     * A:[1,3]/[true,false] and B:[2]/[false].
     */
    void addToGroupAnswer(ArrayList<Object []> groups,String qid,String cid,boolean  selectState) {
        int nGroups=groups.size();
        Object [] group=null;
        for (int i=0;i<nGroups;i++) {
            if (((Object[])groups.get(i))[0].equals(qid)) {
                group=(Object[])groups.get(i);
                break;
            }
        }
        if (group==null) {
            group=new Object[]{qid,new Vector(),new Vector()};
            groups.add(group);
        }
        ((Vector)group[1]).addElement(cid);
        ((Vector)group[2]).addElement(new Boolean(selectState));
    }
    /**
     * Choice ids must be numeric strings, or parseInt throws. The two vectors are read in step, so
     * ids[i] pairs with selects[i].
     */
    AnswerPacket getGroupedAnswerPacket(Object [] group,String sectionId) {
        String qid=(String)group[0];
        Vector cids=(Vector)group[1];
        Vector states=(Vector)group[2];
        int nItems=cids.size();
        int [] ids=new int[nItems];
        boolean [] selects=new boolean[nItems];
       for(int i=0; i<nItems; i++)
       {
           ids[i] = Integer.parseInt((String) cids.elementAt(i));
           selects[i] = ((Boolean) states.elementAt(i)).booleanValue();
       }
        return new AnswerPacket( sectionId,  qid ,ids,selects);
    }
    
    /**
     * Gives -1 both when nothing is chosen and when the chosen id is not numeric. An empty text
     * also fails to parse and gives -1.
     */
    public int getSingleChoiceAnswer() {
        String text=getSingleChoiceAnswerText();
        if (text==null)
            return -1;
        else
            try
            {
                return Integer.parseInt(text);
            } catch (NumberFormatException nfe)
            {
                return -1;
            }
    }
    
    /**
     * The first checked choice wins. If none is checked, the list's selected row is used, and ""
     * means no selection at all. Null is returned only when the content is not a ChoiceInput.
     */
    public String getSingleChoiceAnswerText() {
        ChoiceInput choiceInput=getChoiceInput();
        if (choiceInput==null)
            return null;
        for (int i=0;i<choiceInput.choiceItems.length;i++) {
            if (getCheckedState(choiceInput.choiceItems[i].objectId))
                return choiceInput.choiceItems[i].objectId;
        }
        int n = menuListView.getSelectedItemPosition();
        if(n == -1){
            return "";
        } else {
            if(n>=0 && n<getItems().length) {
                return getItems()[n].getItemId();
            }
        }

        return "";
    }

    /**
     * Restores checkedItems from a saved packet, and it must run before rows are bound for the
     * checks to show. Packets whose type does not fit the input type are only logged.
     */
    public void setInitialValueFromAnswerPacket(AnswerPacket answerPacket) { 
        Console.w("ChoiceInputViewController.setInitialValueFromAnswerPacket() - AnswerPacket is "+answerPacket);
        if (answerPacket==null)
            Console.w("AnswerPacket is null");
        else {
            ChoiceInput choiceInput=getChoiceInput();
            MultiChoiceInput multiChoiceInput=getMultiChoiceInput();
            if ((choiceInput!=null)&&((answerPacket.getType()==10) || (answerPacket.getType()==9))) {
            	// Without "has-include", each choice's checked state comes from the packet's
            	// isSelected for its numeric id. A non-null inputAnswer is taken as the other
            	// text.
            	if(!choiceInput.hasProperty("has-include")) {
	                for (int i=0;i<choiceInput.choiceItems.length;i++) {
	                    setCheckedState(choiceInput.choiceItems[i].objectId,answerPacket.isSelected(choiceInput.choiceItems[i].getNumericId()));
	                }
	                if(answerPacket.inputAnswer != null) {
	                	choiceOtherText = answerPacket.inputAnswer;
	                }
            	}
            	else if (answerPacket.inputAnswer != null) { // Logic with include-items
		            	for (int i=0;i<choiceInput.choiceItems.length;i++) {
		            		if(choiceInput.choiceItems[i].objectId.equals(answerPacket.inputAnswer))
		            		{
			                    setCheckedState(choiceInput.choiceItems[i].objectId,true);
		            		}
		            	}
            	}
            }  else if (multiChoiceInput!=null) {
            	if ((answerPacket.getType()==45) || (answerPacket.getType()==9)) {
            		if(!multiChoiceInput.hasProperty("has-include")) {
	                    // Only choices whose numeric id appears in answerIds are set, and each
	                    // takes its flag from isSelected. Choices not in the packet keep their
	                    // current state.
	                    for (int i=0;i<answerPacket.answerIds.length;i++) {
	                        for (int j=0;j<multiChoiceInput.choiceItems.length;j++) {
	                            if (multiChoiceInput.choiceItems[j].getNumericId()==answerPacket.answerIds[i]) {
	                                setCheckedState(multiChoiceInput.choiceItems[j].objectId,answerPacket.isSelected(multiChoiceInput.choiceItems[j].getNumericId()));
	                                break;
	                            }
	                        }
	                    }
	                    if(answerPacket.inputAnswer != null) {
	                    	// The other text is the last comma-separated part of inputAnswer, with
	                    	// spaces trimmed. For example, "4, my text" gives "my text".
	                    	String[] temp=answerPacket.inputAnswer.split(",");
	                        choiceOtherText = temp[temp.length-1].trim();
	                	}
            		}
            		else if (answerPacket.inputAnswer != null) { // Logic with include-items
            			// With "has-include", inputAnswer is a comma list of choice ids, and each
            			// one found among the choices is checked.
            			String[] includedItemIds=answerPacket.inputAnswer.split(",");
		            	for (int i=0;i<includedItemIds.length; i++) {
		            		String id = includedItemIds[i];
			            	for (int j=0;j<multiChoiceInput.choiceItems.length; j++) {
			            		if(multiChoiceInput.choiceItems[j].objectId.equals(id))
			            			setCheckedState(multiChoiceInput.choiceItems[j].objectId,true);
			            	}
		            	}
            		}
            	} else if (answerPacket.getType() == 37) { // grouped answer
            		try {
	                    // For a grouped packet, each choice is matched to the inner packet whose
	                    // answerId equals its genansqid. Its checked state is then read using the
	                    // numeric genanscid, and parse or cast errors are caught and printed.
	                    for (int i=0;i<multiChoiceInput.choiceItems.length;i++) {
	                        String id = multiChoiceInput.choiceItems[i].getProperty(GEN_ANSWER_QID_PROPERTY);
	                        for (int j=0;j<answerPacket.ansPackets.length;j++) {
	                            AnswerPacket ap = (AnswerPacket)answerPacket.ansPackets[j];
	                            if (ap.answerId.equals(id)) {
	                                setCheckedState(multiChoiceInput.choiceItems[i].objectId,ap.isSelected(Integer.parseInt(multiChoiceInput.choiceItems[i].getProperty(GEN_ANSWER_CHOICEID_PROPERTY))));
	                            }
	                            
	                        }
	                    }
            		} catch (Exception ex) {
            			ex.printStackTrace();
            		}
            	}
            }else 
                Console.w("AnswerPacket type and input type does not match. AnswerPacket type = "+answerPacket.getType()+", input class = "+contentObject.getClass().getName());
        }

        }

    /**
     * Passes when the minimum is met or an exclusive id stands alone, the maximum is not exceeded,
     * and no scroll to the bottom is pending. With displayNotice true, a failing check shows its
     * toast.
     */
    public boolean validateAnswer(boolean displayNotice) {
        if (validateMinSelect(displayNotice)||isExclusiveSelected()) {
            
        } else
            return false;
        if (!validateMaxSelect(displayNotice))
            return false;
        
        if ((mustScrollDown!=null)&&(mustScrollDown.booleanValue()))
            return false;
        return true;
    }
    
    public boolean isSelectionEnabled() {
		return selectionEnabled;
	}

	/**
	 * Also writes the flag into every choice item's selectable state, replacing any per-item value
	 * set elsewhere, such as greyout.
	 */
	public void setSelectionEnabled(boolean selectionEnabled) {
		this.selectionEnabled = selectionEnabled;
        MenuItem [] items = getChoiceItems();
        for(int j=0; j<items.length; j++) {
            items[j].setSelectable(selectionEnabled);
        }
	}

	public int getQuizNextDelay() {
		// Reads "choice-quiznext-delay" from the style, with 0 when it is not styled.
		int delay=reactorSection.getStyleInteger("choice-quiznext-delay", getStyleClass(), 0);
		return delay;
	}


    /**
     * True when at least one choice is not excluded. An empty or fully excluded list returns false
     * after logging.
     */
    public boolean hasIncludedItems() {
        ChoiceInput choiceInput=getChoiceInput();
        MultiChoiceInput multiChoiceInput=getMultiChoiceInput();
        MenuItem [] items = null;
        if(choiceInput != null)
            items = choiceInput.choiceItems;
        if(multiChoiceInput != null)
            items = multiChoiceInput.choiceItems;

        for(int j=0; j<items.length; j++) {
            if(!items[j].isExcluded)
                return true;
        }
        Console.println("MultiChoice does not contain any visible items!!!!!!!!!!");
        return false;
    }

/*
  Checking visibility:
  Iterate through all alternatives that have an 'if' or 'condition' property and evaluate them
  through the 'checkAlternativeVisibility' hook, or with SurveyObject.evaluateAndOrExpression
  when a SurveyObject is given.
 */
    public void checkAlternativeVisibility(Object surveyObject) {
        ChoiceInput choiceInput=getChoiceInput();
        MultiChoiceInput multiChoiceInput=getMultiChoiceInput();
        // Items come from whichever input type the content has. Only multi-choice reads
        // "item-inactive-style", so single choice always hides items whose condition fails.
        MenuItem [] items = null;

        if(choiceInput != null)
            items = choiceInput.choiceItems;
        if(multiChoiceInput != null)
            items = multiChoiceInput.choiceItems;

        String style = "hide";
        if(multiChoiceInput != null)
            style = reactorSection.getStyleString("item-inactive-style",multiChoiceInput.getStyle(), "hide");

        for(int i=0; i < items.length; i++) {
            MenuItem m = items[i];
            String condition, _if;
            // The variable named condition holds the "if" property and _if holds the "condition"
            // property. Items with neither are skipped, and "if" is used first when both exist.
            condition = m.getProperty("if");
            _if = m.getProperty("condition");

            if(m == null || (condition == null && _if == null))
                continue;

            boolean val = false;

            Map<String, Object> hookData=new HashMap<String, Object>();
            hookData.put("view_controller",this);
            hookData.put("survey_object",surveyObject);
            hookData.put("condition_property",_if);
            hookData.put("if_property",condition);
            // The hook may set "eval". When a SurveyObject is given, its own evaluation replaces
            // the hook's result, and without either val stays false.
            getSection().getReactorController().getHookManager().throwHook("checkAlternativeVisibility",hookData) ;
            if (hookData.get("eval") instanceof Boolean) {
                val = ((Boolean)hookData.get("eval")).booleanValue();
            }

            if (surveyObject instanceof SurveyObject)
                val = ((SurveyObject)surveyObject).evaluateAndOrExpression(condition != null ? condition : _if);


            // "hide" excludes items whose condition is false, and "greyout" keeps them but makes
            // them unselectable. Any other style changes nothing.
            if(style != null && style.equals("hide")) {
                m.isExcluded = !val;
            } else if (style != null && style.equals("greyout")) {
                m.setSelectable(val);
            }
        }

        // Rebuild all items with the new visibility
        recreateItems();
    }

    /**
     * The bottom counts as reached when offset plus extent equals range, for example 700 + 300 =
     * 1000. Content shorter than the view also counts. Clearing the flag re-checks the answer
     * command with the cached command id.
     */
    public void updateMustScrollDown(){
        if (mustScrollDown==null)
            return;
        if ((verticalScrollOffset+verticalScrollExtent==verticalScrollRange)||(verticalScrollExtent>verticalScrollRange)) { //If extent > range the whole content fits, for instance with only a few rows
            mustScrollDown=null;
            checkAnswerCommand(false);
        }
    }
    
    @Override
    public View createRootView() {
        View rootView=super.createRootView();
        // The flag is set before the first check, so a list that already fits on screen clears it
        // at once.
        if(getSection().getStyleFlag("must-scroll-down-flag",getStyleClass(),false)) {
            mustScrollDown=true;
            updateMustScrollDown();
        }
        if(contentObject.hasProperty(PROPERTY_CHOICE_OTHER)) {
        	// Let the content view fill its parent
        	FrameLayout.LayoutParams ll = getContentViewLayoutParams();
        	ll.height = FrameLayout.LayoutParams.FILL_PARENT;
        	getContentView().setLayoutParams(ll);
        	getContentView().requestLayout();
        }
        return rootView;
    }

    /**
     * Scroll events re-check the bottom only while a scroll requirement is pending.
     */
    public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        if (mustScrollDown!=null)
            updateMustScrollDown();
    }

     /**
      * Enables the answer command only while validateAnswer(false) passes, without toasts, and
      * then fires "answerCommandStateChanged". With loadStyle false, the ids cached on an earlier
      * call are reused.
      */
     public void checkAnswerCommand(boolean loadStyle) { 
        if (loadStyle)
            answerCmd=reactorSection.getStyleValue("choice-answer-cmd",getStyleClass());
        
        if (answerCmd!=null) {
              setCommandEnabled(answerCmd, validateAnswer(false));	
              Map<String, Object> hookData=new HashMap<String, Object>();
              hookData.put("view_controller",this);
			  getSection().getReactorController().getHookManager().throwHook("answerCommandStateChanged",hookData) ;

        } else {
                if (loadStyle) {
                 // Without a styled command, the fallback is a command whose target contains
                 // "__answer". That command is looked up only when loadStyle is true.
                 answerCmd2=getCommandIdContainingTarget("__answer");
                }
                if (answerCmd2!=null) {
                      setCommandEnabled(answerCmd2, validateAnswer(false));
                      Map<String, Object> hookData=new HashMap<String, Object>();
 		              hookData.put("view_controller",this);
                      getSection().getReactorController().getHookManager().throwHook("answerCommandStateChanged",hookData) ;

                }
        }
    }
    
    /**
     * Ranking answers cannot carry other text, so the "other" field is never offered for them.
     */
    private boolean questionIsValidForTextInput() {
    	return !contentObject.getBooleanProperty("ranking-multichoiceanswer", false);
    }
 
    /**
     * These are empty here. configureItemView calls them on row focus changes, so subclasses can
     * override them.
     */
    public void itemGotFocus(View f, int pos) {}

    public void itemLostFocus(View f, int pos) {}
    
    public boolean currentScreenSupportsInlineTitle(){
       	return true;
    }

	public int getMaxSelect() {
		return maxSelect;
	}

	public int getMinSelect() {
		return minSelect;
	}
	
	/**
	 * The text is used the next time a row is restyled or a ranking answer is built.
	 */
	public void setChoiceOtherText(String choiceOtherText) {
		this.choiceOtherText = choiceOtherText;
	}
	
    /**
     * Row model for a choice. revalidate reads its style settings through the outer controller's
     * section, using the row's own style class.
     */
    public class ChoiceMenuViewItem extends MenuViewItem {
        boolean inlineAlt=false;
		public ChoiceMenuViewItem(TargetedMenuItem item, MenuItem menuItem) {
             super(item,menuItem);
        }
        
		@Override
		public void revalidate() {
			super.revalidate();
			String classification = getStyleClass();
	        // When set, configureItemView shows the label text in the row's text view and leaves
	        // the label empty.
	        inlineAlt= ChoiceInputViewController.this.getSection().getStyleFlag("inline-alt-flag",classification, false);
	        // The icon width comes from "choice-icon-width", and the current width is the fallback
	        // when it is not styled.
	        setIconWidth(ChoiceInputViewController.this.getSection().getStylePixels("choice-icon-width",classification, getIconWidth()));
		}
    }
    
}
