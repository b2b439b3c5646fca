/*
 * Runs one respondent's pass through a tree of survey items and keeps everything that pass needs
 * to be resumed. gotoItem walks folders, enters looping and randomized folders and evaluates item
 * conditions and preconditions, pushing a QuestionInstance for each visited item onto
 * questionStack; activeQuestionStackIndex marks where forward and backward navigation currently
 * sits. Answers live in each QuestionInstance's AnswerList and in surveyPropertyAnswers, and
 * lookups search the stack downward from the active index. checkpoint and resume write and read
 * the whole state to a file in the static dataDirectory named by survey id and the static
 * respondentId, retaining and releasing media answer files in step. Condition actions, menu
 * states, barcode extraction and answer recording are routed through the section, its current UI,
 * the hook manager and the GlobalVariables plugin.
 */
package com.dorvovik.survey;

import android.net.Uri;

import com.drabevan.lclib.LumiCompassLibPlugin;
import com.evbevia.reactor.clientloglib.ClientLog;
import com.dorvovik.Console;
import com.dorvovik.Re4ctorLocationManager;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.Storable;
import com.dorvovik.SurveyFileStore;
import com.dorvovik.bxml.BinaryXmlElement;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DateInput;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.GridQuestion;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.MultiChoiceInput;
import com.dorvovik.content.TargetedMenuItem;
import com.dorvovik.content.TextInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.MediaAnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.plugin.SectionListener;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.MenuViewController;
import com.dorvovik.ui.controller.MultiLineTextInputController;
import com.dorvovik.ui.controller.Re4ctorViewController;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance is both the state that is serialized into checkpoints (Storable) and the controller
 * that views call back into for next, previous, saving answers and menu state (SurveyController).
 */
public class SurveyInstance implements Storable, SurveyController {
	public static final String ORDER_RANDOMIZED = "randomized";

	public static final String XML_ELEMENT_POSTCONDITION = "postcondition";
	public static final String XML_ELEMENT_PRECONDITION = "precondition";
	public static final String XML_ELEMENT_AUTOCONDITION = "autocondition";

	private static final String TAG = "SurveyInstance";

	/**
	 * Filled once by checkpoint from the static respondentId and survey id at that moment; later
	 * changes to respondentId do not change the file this instance writes to.
	 */
	private String cachedFilename = null;
	/**
	 * Set by evaluateAutoCondition and handed out once through removeAutoConditionBean, which
	 * clears it; getAutoConditionBean reads it without clearing.
	 */
	private AutoConditionBean autoConditionBean;
	/**
	 * gotoItem records folder, index and loop state of the item it is processing before running
	 * that item's preconditions, so that a walk interrupted by a precondition returning null can
	 * be continued from the same place.
	 */
	public CompassSurveyItem pausedCurrentFolder = null;

	/**
	 * An answer whose inputAnswer equals this marker hides every older answer with the same id:
	 * getAnswer and getAnswerIgnoringLoop return null when they meet it, and getSurveyAnswerPacket
	 * strips such packets before the answers are stored.
	 */
	public static final String ANSWER_PACKET_RESET_VALUE = "[__resetAnswer:1]";

	/**
	 * Paused positions inside evaluateConditions; -1 means nothing paused. evaluateConditions
	 * copies and clears them on entry, skips conditions and actions up to the stored positions,
	 * and sets the postcondition pair again when a gotolink action stops evaluation.
	 */
	public int preConditionIndex = -1;
	public int preConditionMultiIndex = -1;
	public int postConditionIndex = -1;
	public int postConditionMultiIndex = -1;
	/**
	 * When non-null, the next gotoItem call treats the item at its start index as already entered:
	 * it neither descends into folders nor pushes a new instance, and reuses this instance
	 * instead.
	 */
	public QuestionInstance pausedQuestionInstance = null;
	public int pausedItemIndex = -1;
	public LoopState pausedLoopState = null;

	/**
	 * Survey property answer that holds a JSON object with the paused and resumed timestamp arrays
	 * and the latest checkpoint time, maintained by addSurveyTimeStamp and
	 * resetSurveyPauseResumeTimeStamps.
	 */
	public static final String PROPERTY_ANSWER_SURVEY_TIMESTAMPS = "ls_survey_timestamps";
	public static final String JSON_ARRAY_RESUMED_TIMESTAMPS = "resumed_timestamps";
	public static final String JSON_ARRAY_PAUSED_TIMESTAMPS = "paused_timestamps";
	public static final String JSON_OBJECT_LATEST_CHECKPOINT_TIMESTAMP = "checkpoint_timestamp";

	public ReactorSection reactorSection;

	/**
	 * One entry per visited item in visiting order. Entries above activeQuestionStackIndex are
	 * questions the user backed away from; they stay until gotoNext moves into them again or
	 * setting an answer truncates the stack.
	 */
	public ArrayList<QuestionInstance> questionStack = new ArrayList<SurveyInstance.QuestionInstance>();
	public boolean surveyFinished = false;
	public boolean surveyRunning = false;

	/**
	 * Index into questionStack of the question being shown; -1 means no active question.
	 * getActiveQuestion returns null for any value outside 0..size-1.
	 */
	private int activeQuestionStackIndex = -1;
	/**
	 * -1 until startSurvey stamps the first start; restarted after each completed menu round and
	 * restored by fetchObject from a checkpoint.
	 */
	public long surveyStartTime = -1;
	public int surveyDuration = -1;

	/** Survey property answers */
	AnswerList surveyPropertyAnswers = new AnswerList(); 

	/**
	 * Holds a reference back to this instance, so expressions resolve variables and answers
	 * through this instance's stack.
	 */
	public SurveyExpressionEvaluator expressionEvaluator = new SurveyExpressionEvaluator(this);

	/** Contains items and folder elements */
	CompassSurveyObject surveyObject;
	/**
	 * storeObject always writes an empty string in this slot and fetchObject reads it back here,
	 * so the slot has to stay in both methods for checkpoint files to keep their layout.
	 */
	@Deprecated
	private String surveyState = "";

	/**
	 * Written into every answer set as EntryType and persisted in checkpoints; gotoItem switches
	 * it to "complete" only while saving a finished menu round and then restores the previous
	 * value.
	 */
	private String entryType = "";

	private QuestionInstance currentlyShowingQuestion = null;

	private SurveyHandler surveyHandler;

	/**
	 * runConditionAction matches these names with startsWith in a fixed order, so names that share
	 * a prefix (goto, gotonext, gotoprevious, gotopreviousmenu, gotolink; invoke,
	 * invoke_and_continue) depend on that order.
	 */
	public static final String CONDITION_ACTION_GOTONEXT = "gotonext";
	public static final String CONDITION_ACTION_CONTINUE = "continue";
	public static final String CONDITION_ACTION_SKIP = "skip";
	public static final String CONDITION_ACTION_GOTO = "goto";
	public static final String CONDITION_ACTION_GOTOPREVIOUS = "gotoprevious";
	public static final String CONDITION_ACTION_GOTO_PREVIOUS_MENU = "gotopreviousmenu";
	public static final String CONDITION_ACTION_SHOW = "show";
	public static final String CONDITION_ACTION_GOTO_LINK = "gotolink";
	public static final String CONDITION_ACTION_ENDSURVEY = "endsurvey";
	public static final String CONDITION_ACTION_SETVAR = "setvar";
	public static final String CONDITION_ACTION_SETANS = "setans";
	public static final String CONDITION_ACTION_APPENDANS = "appendans";
	public static final String CONDITION_ACTION_RESETANS = "resetans";
	public static final String CONDITION_ACTION_ASSIGN_TO_GROUP = "assigntogroup";
	public static final String CONDITION_ACTION_REMOVE_FROM_GROUP = "removefromgroup";
	public static final String CONDITION_ACTION_INVOKE = "invoke";
	public static final String CONDITION_ACTION_INVOKE_AND_CONTINUE = "invoke_and_continue";
	public static final String CONDITION_ACTION_GET_MENUSTATE = "getmenustate";
	public static final String CONDITION_ACTION_SET_MENUSTATE = "setmenustate";
	public static final String CONDITION_ACTION_SET_ALL_MENUSTATES = "setallmenustates";
	public static final String CONDITION_ACTION_SET_DEVICE_ID_SHARED = "setdeviceidshared";
	public static final String CONDITION_ACTION_EXTRACT_BARCODE = "extractbarcode";
	public static final String CONDITION_ACTION_HARD_DISPLAY = "harddisplay";
	public static final String CONDITION_ACTION_BARCODE_INFO = "barcode_info";
	public static final String CONDITION_ACTION_RECORDANSWERS = "recordanswers";
	public static final String CONDITION_ACTION_PLAYANSWERS = "playanswers";
	public static final String CONDITION_ACTION_DELETEANSWERS = "deleteanswers";
	public static final String CONDITION_ACTION_NULL = "null";

	/**
	 * checkCompatibility accepts only files whose stored version equals this value, so a
	 * checkpoint written with a different layout is deleted by resume instead of being read.
	 */
	public static final int CHECKPOINT_FORMAT_VERSION = 2;
	/**
	 * Every checkpoint file name starts with this prefix; clearCheckpoints and listCheckpoints
	 * find checkpoint files by it.
	 */
	public static final String CHEKCPOINT_PREFIX = "cpoint-";
	public static final String VAR_HAS_VIEWED_IMAGE = "var-has-viewed-image-";

	/**
	 * The section is assigned before include processing so the IncludeProcessor receives a fully
	 * set instance. Include processing runs only once per survey object: the flag is checked and
	 * set while holding the survey object's lock, so instances built concurrently for the same
	 * object do not both run it.
	 */
	public SurveyInstance(CompassSurveyObject surveyObject,
			ReactorSection reactorSection, SurveyHandler surveyHandler) {
		this.setSurveyHandler(surveyHandler);
		this.surveyObject = surveyObject;

		this.reactorSection = reactorSection;
		if (surveyObject != null) {
			synchronized(surveyObject){
				// Handle all include statements
				if (this.surveyObject.includeProcessed == false) {
					IncludeProcessor includeProcessor = new IncludeProcessor(this);
					includeProcessor.recurseIncludes();
				}
				this.surveyObject.includeProcessed = true;
			}
		}
	}

	/**
	 * Leaves reactorSection null and performs no include processing, so anything that reads the
	 * section needs it set some other way first.
	 */
	public SurveyInstance(
			CompassSurveyObject surveyObject,
			SurveyHandler surveyHandler) {
		this.surveyObject = surveyObject;

		this.setSurveyHandler(surveyHandler);
	}

	/**
	 * Clears the run state and deletes this survey's checkpoint (releasing its media).
	 * activeQuestionStackIndex and surveyPropertyAnswers keep their values; startSurvey resets the
	 * index when it finds the stack empty.
	 */
	public void resetSurvey(ReactorSection reactorSection) {
		Console
				.println("Resetting survey " + surveyObject.getObjectId());
		surveyStartTime = -1;
		surveyFinished = false;
		surveyRunning = false;
		questionStack.clear();
		invalidateCheckpoint(surveyObject, reactorSection, surveyHandler);
	}

	/**
	 * Returns null when the survey has no items. With an empty stack it stamps the start time only
	 * if none is set yet and walks from the first root item with a fresh LoopState; with a
	 * non-empty stack, as after resume, it makes the newest stack entry active and returns it.
	 */
	public QuestionInstance startSurvey() {
		if (surveyObject.surveyItemsRoot == null || surveyObject.surveyItemsRoot.getSubItemCount() == 0)
			return null;
		surveyRunning = true;
		if (questionStack.size() == 0) {
			if (this.surveyStartTime == -1)
				this.surveyStartTime = System.currentTimeMillis();
			activeQuestionStackIndex = -1;
			QuestionInstance question = gotoItem(
					surveyObject.surveyItemsRoot, 0, new LoopState());
			return question;
		} else {
			activeQuestionStackIndex = questionStack.size() - 1;
			return getActiveQuestion();
		}
	}

	/**
	 * The message names the older method getCurrentItem; the method returns null rather than
	 * throwing when no question is active.
	 */
	public QuestionInstance getActiveQuestion() {
		if (activeQuestionStackIndex < 0 || activeQuestionStackIndex >= questionStack.size()) {
			Console.println("getCurrentItem(): Question index out of range "
					+ activeQuestionStackIndex);
			return null;
		}
		QuestionInstance currentQuestion = questionStack
				.get(activeQuestionStackIndex);
		return currentQuestion;
	}

	/**
	 * Bottom of the stack; throws IndexOutOfBoundsException when the stack is empty.
	 */
	public QuestionInstance getFirstQuestion() {
		QuestionInstance currentQuestion = questionStack.get(0);
		return currentQuestion;
	}

	/**
	 * Starts at the active index, clamped to the stack top, so instances the user backed away from
	 * are ignored. Example: stack [A, B, A] with active index 1 returns the A at index 0, not the
	 * one at index 2.
	 */
	public QuestionInstance getLastQuestionInstance(String itemId) {
		int i = Math.min(
				activeQuestionStackIndex, questionStack.size() - 1);
		for (; i >= 0; i--) {
			if (questionStack.get(i).itemId.equals(itemId))
				return questionStack.get(i);
		}
		return null;
	}

	/**
	 * Two sources of the next question. If entries exist above the active index (left after going
	 * back), it steps into them, recursing past entries whose preconditions never validated.
	 * Otherwise it continues the walk from the sibling after the active item in its parent folder,
	 * carrying the active loop state.
	 */
	public QuestionInstance gotoNext() {
		if (activeQuestionStackIndex < questionStack.size() - 1) {
			Console.println("Going to next question in stack");
			QuestionInstance questionInstance = questionStack.get(++activeQuestionStackIndex);
			if (!questionInstance.isValidated()) {// questions must have been
				// pre conditioned before moving up stack
				return gotoNext();
			}//if
			return questionInstance;
		} //if
		QuestionInstance activeQuestion = getActiveQuestion();
		if (activeQuestion == null || activeQuestion.getSurveyItem() == null)
			return null;
		
		// Example: the active item is the third child of its folder (indexOf returns 2), so the
		// walk resumes at index 3; an index equal to the child count makes gotoItem treat the
		// folder as finished.
		int nextIndex =
			activeQuestion.getSurveyItem().parentFolder.indexOf(activeQuestion.getSurveyItem()) + 1;
		return gotoItem(activeQuestion.getSurveyItem().parentFolder, nextIndex, getActiveLoopState());
	}

	/**
	 * Core walker. Starting at startIndex in startItem it loops forever over one position at a
	 * time: descends into folders (starting loops and shuffling randomized folders), validates
	 * each item's condition, pushes a QuestionInstance, runs preconditions and returns the first
	 * item that is to be shown. At the end of a folder it handles a completed menu round, ends or
	 * repeats loops, climbs to the parent, and returns null at the end of the root or when a
	 * precondition hands control to the UI.
	 */
	public QuestionInstance gotoItem(CompassSurveyItem startItem, int startIndex, LoopState loopState) {
		Console.println("gotoItem(" + startItem.itemId + "," + startIndex
			+ ")");
		CompassSurveyItem currentFolder = startItem;
		int currentIndex = startIndex;
		LoopState currentLoopState = loopState;
		// A paused instance means the walk is being continued for the item at startIndex; this
		// flag bypasses both the end-of-folder test and folder descent for that first step only.
		boolean ignorePreconditions = pausedQuestionInstance != null;

		for (;;) {
			// Check if we have reached end of this folder
			if (currentIndex < currentFolder.getSubItemCount() || ignorePreconditions) {
				// Not end of folder
				CompassSurveyItem currentItem = currentFolder.getSubItem(currentIndex);
				// Folders are never returned themselves; the walk moves inside them and restarts
				// at index 0.
				if (currentItem.isFolder() && ignorePreconditions == false) {
					if (currentItem.isLoopingFolder(this)) {
						Console.println("Entering looping folder " + currentItem.alias);
						// startLoop returns the same LoopState object when the loop is not entered
						// (its expression does not validate or its count is exhausted); the
						// identity comparison is how that case is detected, and the folder is then
						// skipped.
						LoopState startedLoopState = currentLoopState.startLoop(this, currentItem);
						if (startedLoopState == currentLoopState) {
							// Loop should not be entered, either expression
							// could not be validated or loop count is exhausted
							currentIndex++;
							continue;
						}
						currentLoopState = startedLoopState;
					} else {
						Console.println("Entering folder " + currentItem.alias);
					}
					// Randomizing reorders the folder's children in place and records the order,
					// so the children are visited in the new order starting from index 0.
					if (currentItem.getOrder().equals(ORDER_RANDOMIZED))
						currentFolder = randomizeItemOrder(currentItem, currentLoopState);
					else 
						currentFolder = currentItem;
					currentIndex = 0;
					Console.println("restarting gotoItem(" + currentFolder.itemId
							+ "," + currentIndex + ")");
					continue;
				} //if

				// An item whose condition fails is skipped without being pushed onto the stack.
				boolean itemConditionIsValid = ExpressionEvaluator.validateItemCondition(
					this, currentItem);
				Console.println("Validating " + currentItem.getCondition()
					+ " = " + itemConditionIsValid);

				if (itemConditionIsValid) {
					// Item with expression had a valid expression, proceeding
					QuestionInstance questionInstance = pausedQuestionInstance;
					// New instances get an answer id prefixed by the loop state, so the same item
					// answered in different loop iterations keeps separate answers; the pushed
					// instance becomes active immediately.
					if (ignorePreconditions == false) {
						questionInstance = new QuestionInstance(currentItem.itemId,
							currentLoopState.getPrefixedAnswerId(currentItem.itemId),
							currentLoopState);
						questionStack.add(questionInstance);
						activeQuestionStackIndex = questionStack.size() - 1;
					} //if

					// Clearing the pause state here makes the rest of this walk behave normally
					// even if this item is skipped by its preconditions.
					pausedQuestionInstance = null;
					ignorePreconditions = false;

					// Saved before preconditions run because evaluatePreConditions may return null
					// after opening a dialog, and the walk is later continued from this folder,
					// index and loop state.
					pausedCurrentFolder = currentFolder;
					pausedItemIndex = currentIndex;
					pausedLoopState = currentLoopState;

					// null means the UI or a hook took over (a dialog, a goto or an end of
					// survey); the walk stops and the caller gets null.
					String preConditionAction = evaluatePreConditions(currentItem);
					if (preConditionAction == null) {
						// action == null means the UI/broadcast receiver has opened a popup dialog
						return null;
					}
					// A gotonext or skip leaves the instance on the stack without the validated
					// flag, so gotoNext and gotoPrevious step over it later.
					if (preConditionAction.equals(CONDITION_ACTION_GOTONEXT)) { 
						// Precondition skips question, continue to next in item list
					} else {
						if (!preConditionAction.equals(CONDITION_ACTION_SHOW)) {
							Console.println("Warning: Action unknown " + preConditionAction
								+ ", showing question anyway");
						}
						// Marking the instance validated makes it a stop for later stack
						// navigation; any action other than gotonext, including unknown ones,
						// shows the question.
						questionInstance.setValidated(true);
						return questionInstance;
					} //if
				} //if
				// Reached for a failed item condition or a precondition that skips the item.
				currentIndex++;
				continue;
			} //if

			// End of folder: look back in the stack for the menu question whose
			// selected menu item targets this folder
			ArrayList<QuestionInstance> questionsAfterMenu = new ArrayList<QuestionInstance>();
			// Reached only at the end of a folder. The following scan looks for the newest Menu
			// question on the stack to decide whether this folder was the target of the chosen
			// menu item.
			boolean menuFound = false;
			boolean menuTargetsFolder = false;
			boolean useSilentUpload = false;
			QuestionInstance menuQuestion = null;
			// Scans from the stack top down and stops at the first question whose invoke target is
			// a Menu; the questions passed on the way are collected newest first in
			// questionsAfterMenu. If no menu is on the stack, all questions are collected but not
			// used.
			for (int i = questionStack.size() - 1; i >= 0; i--) {
				QuestionInstance questionInstance = questionStack.get(i);
				String itemTarget = getInvokeTarget(questionInstance.getSurveyItem());
				ContentObject itemObject = reactorSection.getObject(itemTarget);
				AnswerPacket menuAnswer = questionInstance.getAnswer(questionInstance.mainAnswerId);
				if (itemObject instanceof Menu) {
					Menu menu = (Menu) itemObject;
					// Taken from the menu that was found, it picks which upload target is invoked
					// after the round is saved.
					useSilentUpload = menu.getBooleanProperty("use_silent_upload", false);
					for (TargetedMenuItem targetedItem : menu.menuItems) {
						MenuItem menuItem = (MenuItem) reactorSection.getObject(targetedItem.itemId);
						String menuId = menu.getProperty("ls-menu-id");
						String menuItemId = menuItem.getProperty("ls-item-id");
						String stateId = menuItem.getProperty("ls-state-id");
						if (stateId == null)
							stateId = "1";
						// The menu answer is matched case-insensitively against
						// "menuId.itemId.stateId" built from the item's properties, with a missing
						// state id counting as "1". Example: menu ls-menu-id "m1", item ls-item-id
						// "3" and no ls-state-id give "m1.3.1".
						if ((menuId + "." + menuItemId + "." + stateId).equalsIgnoreCase(menuAnswer.inputAnswer)) {
							String targetFolder = menuItem.getProperty("ls-target-folder");
							String targetFolderId = resolveItemReference(expressionEvaluator.resolveFunction(targetFolder,
									false, null).valueStr);
							if (currentFolder.itemId.equalsIgnoreCase(targetFolderId)) {
								menuTargetsFolder = true;
								break;
							}
						}
					}
					menuQuestion = questionInstance;
					menuFound = true;
				}
				if (menuFound)
					break;
				questionsAfterMenu.add(questionInstance);
			}

			// A finished folder that the chosen menu item points to completes one menu round: its
			// answers are saved as a complete survey and control returns to the menu instead of
			// continuing past the folder.
			if (menuFound && menuTargetsFolder) {
				// Store the answers of this menu round as a complete survey and
				// return to the menu question
				String previousEntryType = entryType;
				entryType = "complete";
				// The answer set is built before the GLOBAL answers are copied to the menu
				// question, so the saved round contains the answers as they were on the round's
				// own questions.
				AnswerPacket surveyAnswerPacket = getSurveyAnswerPacket(true);
				// Reversed to oldest first, so when several questions in the round set the same
				// GLOBAL answer, the newest one is applied last. Copies in the "cvar" section
				// become "var", so they remain visible after the round's questions are removed.
				Collections.reverse(questionsAfterMenu);
				for (QuestionInstance questionInstance : questionsAfterMenu) {
					for (AnswerPacket packet : questionInstance.answerList.answerPackets) {
						if (packet.answerId.startsWith("GLOBAL:")) {
							AnswerPacket globalPacket = new AnswerPacket(packet);
							if (globalPacket.answerSection.equals("cvar"))
								globalPacket.answerSection = "var";
							menuQuestion.setAnswer(globalPacket);
						}
					}
				}
				SurveyFileStore.saveSurvey(surveyAnswerPacket, surveyStartTime, surveyObject.getObjectId());
				if (useSilentUpload)
					reactorSection.invokeTarget("try_upload_survey_survey_menu_silent");
				else
					reactorSection.invokeTarget("try_upload_survey_survey_menu");
				// The handler is told the survey finished while entryType is still "complete"; the
				// previous entry type is restored afterwards.
				surveyHandler.surveyFinished(reactorSection, this);
				entryType = previousEntryType;
				resetSurveyPauseResumeTimeStamps();
				// Every question above the menu is removed, so the stack top is the menu question
				// itself; it becomes active and the start time restarts for the next round.
				for (int i = 0; i < questionsAfterMenu.size(); i++)
					questionStack.remove(questionsAfterMenu.get(i));
				activeQuestionStackIndex = questionStack.size() - 1;
				QuestionInstance menuInstance = questionStack.get(questionStack.size() - 1);
				surveyStartTime = System.currentTimeMillis();
				return menuInstance;
			}

			// Check if current folder is a looping folder that
			// needs to be repeated
			if (currentFolder == this.surveyObject.surveyItemsRoot) {
				// Root folder reached, end of survey
				Console.println("Reached end of survey");
				// End of the root folder ends the survey and deletes its checkpoint.
				surveyFinished = true;
				surveyRunning = false;
				invalidateCheckpoint(surveyObject, getSection(), surveyHandler);
				return null;
			}

			// Drop out of current folder			
			Console.println("Exiting folder " + currentFolder.alias);
			// For a looping folder, endLoopIteration decides whether another iteration follows; if
			// the loop still exists in the returned state, the folder is reshuffled when
			// randomized and walked again from index 0.
			if (currentFolder.isLoopingFolder(this)) {
				Console.println("Reached end of looping folder " + currentFolder.alias);
				currentLoopState = currentLoopState.endLoopIteration(this, currentFolder);
				if (currentLoopState.loopExists(currentFolder)) {
					Console.println("New loop iteration started for " + currentFolder.alias);
					if (currentFolder.getOrder().equals(ORDER_RANDOMIZED))
						currentFolder = randomizeItemOrder(currentFolder, currentLoopState);
					currentIndex = 0;
					Console.println("restarting gotoItem(" + currentFolder.itemId
						+ "," + currentIndex + ")");
					continue;
				} // if
				Console.println("Ended loop " + currentFolder.alias);
			} //if
			// Climbing to the parent continues at the sibling after this folder; -1 means the
			// folder is not among its parent's children, and the walk gives up with null.
			currentIndex = currentFolder.parentFolder.indexOf(currentFolder);
			if (currentIndex == -1) {
				Console.println("ERROR: Could not find index in parent");
				return null;
			} //if
			currentIndex++;
			currentFolder = currentFolder.parentFolder;
		} //for (;;)
	}

	/**
	 * Shuffles the folder's subItems array in place, in the shared item tree of surveyObject
	 * rather than a copy, then stores the resulting order as a comma-separated list under
	 * "randorder." plus the loop-prefixed folder id in surveyPropertyAnswers. restoreRandomization
	 * reads these entries back after resume. Example: children a, b, c shuffled to c, a, b store
	 * "c,a,b".
	 */
	public CompassSurveyItem randomizeItemOrder(CompassSurveyItem itemToRandomize, LoopState loopState) {
		Random random = new Random();
		CompassSurveyItem[] subItems = itemToRandomize.subItems;
		if (itemToRandomize.isFolder() == false)
			return itemToRandomize;

		for (int i = 0; i < itemToRandomize.getSubItemCount(); i++) {
			// For each position a swap partner is drawn from 0..count-1 by rounding a float.
			// Example with four children: nextFloat 0.9 gives round(2.7) = 3.
			int swapIndex = Math.round(random.nextFloat()
					* (itemToRandomize.getSubItemCount() - 1));
			if (swapIndex != i) {
				CompassSurveyItem item = subItems[i];
				subItems[i] = subItems[swapIndex];
				subItems[swapIndex] = item;
			}
		}

		String randomOrder = "";
		for (int i = 0; i < itemToRandomize.getSubItemCount(); i++) {
			if (i == itemToRandomize.getSubItemCount() - 1) {
				randomOrder += subItems[i].itemId;
			} else {
				randomOrder += subItems[i].itemId + ",";
			}
		}

		final String ANSWER_SECTION_ID = surveyObject.getAnswerSectionId();
		String answerId = "randorder." + loopState.getPrefixedAnswerId(itemToRandomize.itemId);
		AnswerPacket atp = new AnswerPacket(ANSWER_SECTION_ID, answerId, randomOrder);
		surveyPropertyAnswers.setAnswerPacket(atp);
		return itemToRandomize;
	}

	/**
	 * Used before a jump to newItem: walks up from the active question's parent folder until it
	 * reaches newItem's parent or a folder without a parent, ending the iteration of every looping
	 * folder passed, so the jump does not keep the loop state of folders it leaves. With a null
	 * newItem it returns the active loop state unchanged; otherwise an active question is needed.
	 */
	public LoopState checkAndEndLoop(CompassSurveyItem newItem) {
		LoopState loopState = getActiveLoopState();
		if (newItem == null)
			return loopState;

		CompassSurveyItem oldItem = getActiveQuestion().getSurveyItem().parentFolder;
		while (oldItem.parentFolder != null && !oldItem.equals(newItem.parentFolder)) {  
			if (oldItem.isLoopingFolder(this)) {
				loopState = loopState.endLoopIteration(
					this, oldItem, true);
				Console.println("Ended loop " + oldItem.alias);
			}
			oldItem = oldItem.parentFolder;
		}
		return loopState;
	}

	/**
	 * Moves back without removing the current stack entry.
	 */
	public QuestionInstance gotoPrevious() {
		return gotoPrevious(false);
	}

	/**
	 * With removeCurrentQuestion the stack top is popped and its media released, and the previous
	 * entry becomes active; without it only the index moves down. Running past the beginning
	 * returns null: anonymous surveys keep their position, others stop running and lose their
	 * checkpoint. Unvalidated entries are skipped by recursion. Example: stack [A valid, B
	 * unvalidated, C], active 2, no removal: index 1 is B, so the call recurses and returns A.
	 */
	public QuestionInstance gotoPrevious(boolean removeCurrentQuestion) {
		if (removeCurrentQuestion) {
			// An anonymous survey refuses to pop its only question, so its first question is never
			// removed this way.
			if (questionStack.size() == 1 && getSurveyHandler().isAnonymousSurvey) {
				Console.println("gotoPrevious(): Reached beginning of survey");
				return null;
			}
			if (questionStack.size() > 0) {
				QuestionInstance removedInstance = questionStack
						.remove(questionStack.size() - 1);
				if (removedInstance != null)
					removedInstance.releaseAnswerPackets();
				// Kept so an anonymous survey can be put back on the question it was on when the
				// stack became empty.
				int itemNumber = activeQuestionStackIndex;
				activeQuestionStackIndex = questionStack.size() - 1;
				if (activeQuestionStackIndex == -1) {
					Console.println("gotoPrevious(): Reached beginning of survey");
					if (getSurveyHandler().isAnonymousSurvey) {
						activeQuestionStackIndex = itemNumber;
						return null;
					}
					surveyRunning = false;
					invalidateCheckpoint(surveyObject, getSection(), surveyHandler);
					return null;
				}
				Console.println("gotoPrevious(): Popping stack to previous question");
			} else {
				Console
				.println("gotoPrevious(): Already at the beginning, cannot go back");
				return null;
			}
		} else {
			activeQuestionStackIndex--;
			if (activeQuestionStackIndex < 0) {
				Console.println("gotoPrevious(): Reached beginning of survey");
				if (getSurveyHandler().isAnonymousSurvey) {
					activeQuestionStackIndex++;
					return null;
				}
				surveyRunning = false;
				invalidateCheckpoint(surveyObject, getSection(), surveyHandler);
				activeQuestionStackIndex = -1;
				return null;
			} //if
			Console.println("gotoPrevious(): Going back to stack position "
					+ activeQuestionStackIndex);
		} // if
		QuestionInstance question = questionStack
				.get(activeQuestionStackIndex);
		if (question.isValidated() == false) {
			// questions must be pre conditioned before moving up stack
			return gotoPrevious(removeCurrentQuestion);
		}
		return question;
	}

	/**
	 * With no active question an empty LoopState is returned, so a walk can start at the top
	 * level.
	 */
	public LoopState getActiveLoopState() {
		if (activeQuestionStackIndex < 0 || activeQuestionStackIndex > questionStack.size() - 1)
			return new LoopState(); 
		QuestionInstance activeQuestion = questionStack.get(activeQuestionStackIndex);
		return activeQuestion.loopState;
	}

	/**
	 * Searches from the active index down for the newest instance whose innermost loop is loopId;
	 * null when none.
	 */
	public LoopState getLastLoopState(String loopId) {
		for (int i = activeQuestionStackIndex; i >= 0; i--)
		{
			if (questionStack.get(i).loopState.getInnermostLoopId().equals(loopId))
				return questionStack.get(i).loopState;
		}
		return null;
	}

	/**
	 * Looks the item up by id anywhere in the tree; an unknown id reaches the null check of the
	 * next overload.
	 */
	public QuestionInstance gotoItem(String itemId) {
		return gotoItem(surveyObject.surveyItemsRoot.findQuestion(itemId));
	}

	/**
	 * Ends the loops being left, then starts the walk at the item's own position in its parent, so
	 * the item is the first candidate but still passes through its condition and preconditions; if
	 * it is skipped the walk continues after it.
	 */
	public QuestionInstance gotoItem(CompassSurveyItem item) {
		if (item == null) {
			Console.println("Goto error, could not find item.");
			return null;
		}
		LoopState loopState = checkAndEndLoop(item);
		return gotoItem(item.parentFolder, item.parentFolder.indexOf(item), loopState);
	}

	/**
	 * Setting an answer while backed up first drops every stack entry above the active one and
	 * releases their media, then clears the active question's cvars so post conditions recompute
	 * them. If no question is active, a message is logged before the calls that follow.
	 */
	public void setActiveQuestionMainAnswer(AnswerPacket answerPacket) {
		// If you back up in the stack and then try to set an answer
		// this prevents the remaining stack from interacting with
		// current stack
		truncateQuestionStack(activeQuestionStackIndex);
		if (getActiveQuestion() == null) {
			Console.println("Cannot set answer, no active question");
		}
		// If an answer is changed, clear cvars
		clearPostAnswerVariables();
		if (answerPacket != null) {
			// setMainAnswer returns what the answer list returned; a packet different from the new
			// one is treated as the replaced answer, and its media file, or the media files among
			// its sub-packets when it is of type 37, are released so storage does not keep them
			// referenced.
			AnswerPacket returnedPacket = getActiveQuestion().setMainAnswer(answerPacket);
			if (returnedPacket instanceof MediaAnswerPacket && returnedPacket != answerPacket) {
				// setMainAnswer returned a packet other than the new one,
				// release its media
				MediaAnswerPacket packet = (MediaAnswerPacket) returnedPacket;
				getSection().getReactorController().getAnswerStorage().releaseAnswer(packet.getFilePath());
			}
			else if (returnedPacket != null && returnedPacket.getType() == 37 && returnedPacket != answerPacket)
			{
				// setMainAnswer returned a packet other than the new one,
				// release the media answers it contains
				for (int i = 0; i < returnedPacket.ansPackets.length; i++) {
					AnswerPacket subPacket = (AnswerPacket) returnedPacket.ansPackets[i];
					if(subPacket instanceof MediaAnswerPacket) {
						MediaAnswerPacket packet = (MediaAnswerPacket) subPacket;
						getSection().getReactorController().getAnswerStorage().releaseAnswer(packet.getFilePath());
					}
				}

			}
		}
	}

	/**
	 * Same truncation as for the main answer, but cvars are kept and the packet keeps its own
	 * section and id.
	 */
	public void setActiveQuestionSubAnswer(AnswerPacket answerPacket) {
		// If you back up in the stack and then try to set an answer
		// this prevents the remaining stack from interacting with
		// current stack
		truncateQuestionStack(activeQuestionStackIndex);
		if (getActiveQuestion() == null) {
			Console.println("Cannot set answer, no active question");
		}
		getActiveQuestion().setAnswer(answerPacket);
	}

	/**
	 * Clears only the active question's cvars; with no active question it does nothing.
	 */
	private void clearPostAnswerVariables() {
		QuestionInstance currentInstance = getActiveQuestion();
		if (currentInstance == null)
			return;

		// Clear all previous cvars
		QuestionInstance questionInstance = getActiveQuestion();
		questionInstance.answerList.clearCVars();
	}

	/**
	 * Set a variable answer on the active question
	 */
	public void setVariable(String name, String value, boolean cvar) {
		// Goes through setActiveQuestionSubAnswer, so setting a variable also truncates the stack
		// above the active question; cvar selects the "cvar" section, otherwise "var".
		Console.println("Setting variable " + name + "=" + value);
		setActiveQuestionSubAnswer(new AnswerPacket(cvar ? "cvar" : "var", name, value));

	}

	/**
	 * Removes every entry with an index greater than index, newest first, releasing top-level
	 * media answers; an index of -1 empties the stack.
	 */
	public void truncateQuestionStack(int index) {
		for (int i = questionStack.size() - 1; i > index; i--) {
			Console.println("Truncating stack, removing index "
					+ i);
			QuestionInstance questionInstance = questionStack.remove(i);
			if (questionInstance != null)
				questionInstance.releaseAnswerPackets();
		}
	}

	/**
	 * Matches by id suffix, so a plain item id finds answers whose ids carry a loop prefix.
	 * Example: "q5" becomes ".q5" and matches an answer id ending in ".q5" in any iteration. The
	 * newest match from the active index down wins, a reset marker returns null, and otherwise
	 * getAnswer is tried with the dotted id.
	 */
	public AnswerPacket getAnswerIgnoringLoop(String answerIdPostFix) {
		AnswerPacket returnAnswerPacket = null;
		if (!answerIdPostFix.startsWith(".")) {
			answerIdPostFix = "." + answerIdPostFix;
		}
		int questionInstancePos = Math.min(questionStack.size() - 1, activeQuestionStackIndex);
		for (int i = questionInstancePos; i >= 0; i--) {
			QuestionInstance questionInstance = questionStack.get(i);
			returnAnswerPacket = questionInstance
					.getAnswerEndingWith(answerIdPostFix);
			if (isResetAnswerPacket(returnAnswerPacket)) {
				return null;
			} else if (returnAnswerPacket != null) {
				return returnAnswerPacket;
			}
		}
		returnAnswerPacket = getAnswer(answerIdPostFix);
		if (returnAnswerPacket != null) {
			return returnAnswerPacket;
		}
		return null;
	}

	// Gets the answer, loop state is not taken into account
	public AnswerPacket getAnswer(String answerId) {
		AnswerPacket returnAnswerPacket = null;
		int i = getQuestionStackStartSearchPos();
		for (; i >= 0; i--) {
			QuestionInstance questionInstance = questionStack
					.get(i);
			returnAnswerPacket = questionInstance.getAnswer(answerId);
			if (isResetAnswerPacket(returnAnswerPacket))
				return null;

			if (returnAnswerPacket != null)
				return returnAnswerPacket;
		}
		returnAnswerPacket = surveyPropertyAnswers.getAnswer(answerId);

		if (isResetAnswerPacket(returnAnswerPacket))
			return null;

		if (returnAnswerPacket != null)
			return returnAnswerPacket;

		// as a backup, look up the main answer of the last question
		// instance with this item id
		QuestionInstance questionInstance = getLastQuestionInstance(answerId);
		if (questionInstance != null) {
			returnAnswerPacket = questionInstance.getMainAnswer();
			if (isResetAnswerPacket(returnAnswerPacket))
				return null;

			if (returnAnswerPacket != null)
				return returnAnswerPacket;
		}

		Console.println("Answer " + answerId
				+ " not found");
		return null;
	}

	/**
	 * @return the index in the question stack to start the search for a specific answer
	 */
	public int getQuestionStackStartSearchPos() {
		// -1 when the stack is empty or no question is active, which makes callers' downward loops
		// run zero times.
		return Math.min(
			questionStack.size() - 1, activeQuestionStackIndex);
	}

	/**
	 * Builds the complete answer set for storing: metadata packets first, then additional answers,
	 * survey property answers and every stack entry in stack order, including entries above the
	 * active index. A hook can then change the list, reset markers are removed, and everything is
	 * wrapped in one packet whose id is the survey id.
	 */
	public AnswerPacket getSurveyAnswerPacket(boolean deleteGps) {
		final String ANSWER_SECTION_ID = surveyObject.getAnswerSectionId();
		AnswerList answerList = new AnswerList();
		answerList.setAnswerPacket(new AnswerPacket(
				ANSWER_SECTION_ID, "ClientStartTime",
				Long.toString(surveyStartTime)));
		answerList.setAnswerPacket(new AnswerPacket(
				ANSWER_SECTION_ID, "ClientEndTime", Long
				.toString(System.currentTimeMillis())));

		// respondentId is static; filling it here from the library user id also changes the
		// checkpoint file name used from then on.
		if (respondentId == null) {
			String lumiAppId = LumiCompassLibPlugin.getUserId();
			if (lumiAppId != null)
				setRespondentId(lumiAppId);
		}
		if (respondentId != null)
			answerList.setAnswerPacket(new AnswerPacket(
					ANSWER_SECTION_ID, "RespondentId",
					respondentId));

		answerList.setAnswerPacket(new AnswerPacket(
				ANSWER_SECTION_ID, "ClientTz", TimeZone
				.getDefault().getID()));
		// getOffset(long) gives the zone offset in milliseconds at the current moment, daylight
		// saving included. Example: a zone one hour ahead of UTC in summer time gives "7200000".
		answerList.setAnswerPacket(new AnswerPacket(
				ANSWER_SECTION_ID, "ClientTzOfs", Integer
				.toString(TimeZone.getDefault().getOffset(
						System.currentTimeMillis()))));
		answerList.setAnswerPacket(new AnswerPacket(
				ANSWER_SECTION_ID, "SurveyRevision",
				String.valueOf(surveyObject.getRevision())));
		answerList.setAnswerPacket(new AnswerPacket(
				ANSWER_SECTION_ID, "SurveyWave", String
				.valueOf(surveyObject.getWave())));

		answerList.setAnswerPacket(new AnswerPacket(
				ANSWER_SECTION_ID, "EntryType", getEntryType()));

		// The survey property wins; the XML element property is only read when the survey property
		// is missing.
		String answerProp = surveyObject.getProperty("additional-answers");

		if (answerProp == null)
			answerProp = surveyObject.xmlElement
					.getPropertyValue("additional-answers");

		// Additional answers are given as name=value pairs
		if (answerProp != null) {
			// The value is a comma-separated list of name=value pairs; entries without '=' are
			// skipped.
			String[] answerProps = ReactorController.splitString(
					answerProp, ",");
			for (int a = 0; a < answerProps.length; a++) {
				int index = answerProps[a].indexOf('=');
				if (index == -1) {
					continue;
				}
				String nameString = answerProps[a].substring(0, index);
				String valueString = answerProps[a].substring(index + 1);

				// A value starting with '$' is a variable: the first section listener returning
				// non-null wins, otherwise the section property named without the '$' is used.
				// Example: "site=$siteId" falls back to the section property "siteId". A variable
				// that resolves to null drops the entry.
				if (valueString.startsWith("$")) {
					String value = null;
					for (SectionListener listener : reactorSection.getReactorController().sectionListeners) {
						value = listener.getTextVariable(valueString, reactorSection);
						if (value != null)
							break;
					}
					if (value == null) {
						// fallback to resolving $-variables as properties
						value = reactorSection.getPropertyValue(valueString.substring(1));
					}
					valueString = value;
				}
				if (valueString != null)
					answerList.setAnswerPacket(new AnswerPacket(
							ANSWER_SECTION_ID, nameString, valueString));
			}
		}

		answerList.setAnswers(surveyPropertyAnswers);

		for (Iterator<QuestionInstance> i = questionStack.iterator(); i
		.hasNext();) {
			QuestionInstance questionInstance = i.next();
			answerList.setAnswers(questionInstance.answerList);
		}

		// Plugins receive the instance and the list and can add or change answers before reset
		// markers are filtered out.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("survey_instance", this);
		params.put("answers", answerList);
		reactorSection.getReactorController().getHookManager().throwHook("compassGetSurveyAnswerPacket", params);

		// Make sure no reset answer packets are in the list (they should not be stored)
		for (ListIterator<AnswerPacket> i = answerList.answerPackets.listIterator(); i.hasNext(); ) {
			// Removal goes through the ListIterator so the list can shrink while it is being
			// walked.
			if (isResetAnswerPacket(i.next()))
				i.remove();
		}

		// Delete the stored GPS position if requested
		if (deleteGps) {
			// Only done when the caller asks; gotoItem asks for it when saving a menu round.
			Re4ctorLocationManager.deleteGPSLocation();
		}

		// Every answer gathered above is wrapped as sub-packets of one packet in the survey's
		// answer section.
		return new AnswerPacket(ANSWER_SECTION_ID, surveyObject.getSurveyId(),
				answerList.getAnswerArray());
	}

	/**
	 * Newest value wins, searching from the active index down. A cvar on the active question
	 * counts only while its post conditions are running; otherwise the search continues below it.
	 * Example: the active question has cvar x = 2 and an earlier question has var x = 1; outside
	 * post conditions the result is "1", during them "2".
	 */
	public String getVariable(String name, String defaultValue) {
		int i = getQuestionStackStartSearchPos();
		int startDepth = i;
		for (; i >= 0; i--) {
			QuestionInstance questionInstance = questionStack.get(i);
			AnswerPacket currentAnswer = questionInstance.getAnswer(name);
			if (currentAnswer != null) {
				// cvars of the question in front of the stack are only
				// used while its post conditions are evaluated
				if (i != startDepth 
						|| !currentAnswer.answerSection.equals("cvar")
						|| questionInstance.isDoingPostconditions) 
				{
					return currentAnswer.asString();
				}
			}
		}
		return defaultValue;
	}

	// returns the latest variable value found in the stack,
	// or the default value if none is found
	public String getVariableLatestValue(String name, String defaultValue) {

		// Unlike getVariable, cvars on the active question are always visible here.
		for (int i = getQuestionStackStartSearchPos(); i >= 0; i--) {
			QuestionInstance questionInstance = questionStack.get(i);
			AnswerPacket currentAnswer = questionInstance.getAnswer(name);
			if (currentAnswer != null) {
				return currentAnswer.asString();
			}
		}
		return defaultValue;
	}

	/**
	 * Collects every answer whose id starts with prefix, applying the same cvar rule as
	 * getVariable. Entries are visited from the active index down and later puts replace earlier
	 * ones, so for a duplicated key the value from the deepest entry is the one returned.
	 */
	public Map<String, String> getVariablesWithPrefix(String prefix, boolean removePrefix) {
		Map<String, String> variableMap = new HashMap<String, String>();
		int startDepth = getQuestionStackStartSearchPos(); 
		for (int i = startDepth; i >= 0; i--) {
			QuestionInstance questionInstance = questionStack.get(i);
			AnswerPacket[] answerPackets = questionInstance.getAnswerArray();
			for (AnswerPacket answerPacket : answerPackets) {
				// cvars of the question in front of the stack are only
				// used while its post conditions are evaluated
				if (i != startDepth 
						|| !answerPacket.answerSection.equals("cvar")
						|| questionInstance.isDoingPostconditions) 
				{
					if (answerPacket.answerId.startsWith(prefix)) {
						String key = answerPacket.answerId;
						if (removePrefix)
							key = key.substring(prefix.length());
						variableMap.put(key, answerPacket.asString());
					}//if
				}//if
			}//for
		}//for
		return variableMap;
	}

	/**
	 * Returns a count as a string for an item reference, optionally with ".sub" after the first
	 * dot. No answer gives "0". Grid rows count their comma-separated values, sub-answers of the
	 * listed type-37 kinds count characters, type 45 counts selections, type-37 containers count
	 * their real sub-answers, type 9 on a multi-choice input counts comma-separated values, type
	 * 10 with answerNumber -1 gives "0", and anything else answered gives "1".
	 */
	public String getAnswerCount(String itemReference) {
		String questionReference = itemReference;
		String subReference = null;
		// Splits at the first dot only. Example: "q3.r2" gives question reference "q3" and
		// sub-reference "r2".
		int dotIndex = itemReference.indexOf(".");
		if (dotIndex != -1) {
			subReference = itemReference.substring(dotIndex + 1);
			questionReference = itemReference.substring(0, dotIndex);
		}
		String questionId = resolveItemReference(questionReference);
		AnswerPacket answerPacket = getAnswer(questionId);
		if (answerPacket == null)
			return "0";

		// Example: a grid whose row packet for "r2" holds "1,4,5" gives "3".
		if (subReference != null && GridQuestion.isGridAnswerPacket(answerPacket)) {
			ContentObject targetObject = reactorSection.getObject(getInvokeTarget(questionId));
			String rowReference = targetObject instanceof GridQuestion
					? ((GridQuestion) targetObject).resolveRowReference(subReference) : subReference;
			AnswerPacket rowPacket = answerPacket.getAnswerPacketWithObjectId(questionId + "." + rowReference);
			if (rowPacket != null && rowPacket.inputAnswer != null)
				return String.valueOf(rowPacket.inputAnswer.split(",").length);
			return "0";
		}
		// With a sub-reference the length of that sub-answer's text is returned. Example: "abc"
		// gives "3".
		if (subReference != null && answerPacket.getType() == 37) {
			AnswerPacket typePacket = answerPacket.getAnswerPacketWithObjectId("type");
			if (typePacket != null) {
				String typeString = typePacket.asString();
				if (typeString.equals("multiple_text") || typeString.equals("multiple_numeric")
						|| typeString.equals("multitype") || typeString.equals("feedback")) {
					AnswerPacket subPacket = answerPacket.getAnswerPacketWithObjectId(questionId + "." + subReference);
					if (subPacket != null && subPacket.inputAnswer != null)
						return String.valueOf(subPacket.inputAnswer.length());
					return "0";
				}
			}
		}
		if (answerPacket.getType() == 45)
			return String.valueOf(answerPacket.getAmountOfAnsweredSelections());
		if (answerPacket.getType() == 37) {
			AnswerPacket typePacket = answerPacket.getAnswerPacketWithObjectId("type");
			// A type-37 packet without a "type" sub-packet counts all its sub-packets.
			if (typePacket == null)
				return String.valueOf(answerPacket.ansPackets != null ? answerPacket.ansPackets.length : 0);
			String typeString = typePacket.asString();
			// Only sub-answers with non-empty text are counted; the "type" marker, ids ending in
			// "sumtotarget" and the input method values "nobarcode", "camera", "clicker" and
			// "manual" are not.
			if (typeString.equals("multiple_text") || typeString.equals("multiple_numeric")
					|| typeString.equals("multitype_barcode") || typeString.equals("multitype")
					|| typeString.equals("feedback")) {
				int count = 0;
				for (ReactorPacket packet : answerPacket.ansPackets) {
					if (packet instanceof AnswerPacket) {
						AnswerPacket subPacket = (AnswerPacket) packet;
						// count only real answers, not type markers or barcode input methods
						if (!subPacket.answerId.equals("type") && !subPacket.answerId.endsWith("sumtotarget")
								&& subPacket.inputAnswer != null && subPacket.inputAnswer.length() > 0
								&& !subPacket.inputAnswer.equals("nobarcode") && !subPacket.inputAnswer.equals("camera")
								&& !subPacket.inputAnswer.equals("clicker") && !subPacket.inputAnswer.equals("manual")) {
							count++;
						}
					}
				}
				return String.valueOf(count);
			}
		}
		// Empty text counts as "0"; non-empty text on anything but a multi-choice input falls
		// through and counts as "1".
		if (answerPacket.getType() == 9) {
			if (answerPacket.inputAnswer.length() <= 0)
				return "0";
			ContentObject targetObject = reactorSection.getObject(getInvokeTarget(questionId));
			if (targetObject instanceof MultiChoiceInput && answerPacket.inputAnswer != null)
				return String.valueOf(answerPacket.inputAnswer.split(",").length);
		}
		if (answerPacket.getType() == 10 && answerPacket.answerNumber == -1)
			return "0";
		return "1";
	}

	public void dumpSurveyStatus() {
		Console.println("Survey instance " + surveyObject.getObjectId() + " status:");
		for (QuestionInstance questionInstance : questionStack) {
			Console.println(questionInstance.getSurveyItem().alias + " (id: " + questionInstance.itemId
					+ ") Answer: " + questionInstance.answerList.getAnswerInfoString());
		}
	}

	/**
	 * "#id" is taken as an item id directly; anything else is looked up as an alias, and an
	 * unknown alias gives the empty string. Example: "#123" gives "123".
	 */
	public String resolveItemReference(String itemReference) {
		if (itemReference.startsWith("#")) {
			return itemReference.substring(1);
		} else {
			CompassSurveyItem item = surveyObject.surveyItemsRoot.findByAlias(itemReference);
			if (item != null)
				return item.itemId;
			return "";
		}
	}

	/**
	 * Same reference rules as resolveItemReference, but returns the item, or null when it cannot
	 * be found.
	 */
	public CompassSurveyItem getItemByReference(String itemReference) {
		if (itemReference.startsWith("#")) {
			return surveyObject.surveyItemsRoot.findQuestion(itemReference.substring(1));
		} else {
			return surveyObject.surveyItemsRoot.findByAlias(itemReference);
		}
	}

	/**
	 * An item's explicit invoke target attribute wins; otherwise the target is the survey object
	 * id, a dot and the item id. A null item gives null.
	 */
	public String getInvokeTarget(CompassSurveyItem item)
	{
		if (item == null)
			return null;
		String invokeTarget = item.getInvokeTargetAttribute();
		if (invokeTarget != null)
			return invokeTarget;
		return surveyObject.objectId + "." + item.itemId;
	}

	public String getInvokeTarget(String itemId)
	{
		return getInvokeTarget(surveyObject.surveyItemsRoot.findQuestion(itemId));
	}

	public String resolveChoiceReference(String currentQuestionReference, String choiceReference) {
		return resolveChoiceReference(currentQuestionReference, choiceReference, true);
	}

	/**
	 * "question:choice" splits at the first colon. If the question differs from
	 * currentQuestionReference, the result is that question's item id, a colon and its resolved
	 * choice (unresolved when resolveReference is false); for the same question only the choice
	 * part is kept. A leading '#' returns the id after it. Finally the choice alias is looked up
	 * among the choice items of the question's ChoiceInput or MultiChoiceInput and their object id
	 * returned; unresolved references come back unchanged.
	 */
	public String resolveChoiceReference(String currentQuestionReference, String choiceReference, boolean resolveReference) {
		// Check if we need to resolve a question reference
		if (choiceReference.contains(":")) {
			String[] parts = choiceReference.split(":", 2);
			// The question part is tried as a reference first and then as a plain item id.
			CompassSurveyItem referencedItem = surveyObject.surveyItemsRoot.findQuestionByReference(parts[0]);
			
			if (referencedItem == null) {
				/* If no reference is found, use the alias as id */
				referencedItem = surveyObject.surveyItemsRoot.findQuestion(parts[0]);
			}
			
			// If referenced item could not be found, return the original choice reference
			if(referencedItem == null){
				return choiceReference;
			}
			
			if (!currentQuestionReference.equals(referencedItem.itemId)) {
				// We point to a menu item in another question,
				// resolve its item choice answerID
				if (resolveReference == false)
					return referencedItem.itemId + ":" + parts[1];
				// The two-argument overload resolves aliases, so the choice part is resolved
				// against the referenced question's own choice items.
				String answerId = resolveChoiceReference(referencedItem.itemId, parts[1]);
				return referencedItem.itemId + ":" + answerId;
			}
			else {
				choiceReference = parts[1];
			}
		} 
		else if (choiceReference.startsWith("#")) {
			// Checking legacy ID
			return choiceReference.substring(1);
		}
		if (resolveReference == false)
			return choiceReference;
		
		ContentObject targetObject = reactorSection.getObject(getInvokeTarget(currentQuestionReference));
		MenuItem[] choiceMenuItems = null;
		if (targetObject != null) {
			if (targetObject instanceof ChoiceInput)
				choiceMenuItems = ((ChoiceInput) targetObject).choiceItems;
			else if (targetObject instanceof MultiChoiceInput)
				choiceMenuItems = ((MultiChoiceInput) targetObject).choiceItems;
			if (choiceMenuItems != null) {
				for (MenuItem item : choiceMenuItems) {
					String itemAlias = item.getProperty("alias");
					if (itemAlias != null && itemAlias.equals(choiceReference))
						return item.getObjectId();
				}
			}
		}
		return choiceReference;
	}
	
	/**
	 * Returns the alias of the choice item with the given numeric id, or null when none matches.
	 */
	public String getChoiceItemAlias(MenuItem[] choiceItems, int choiceItemIndex) {
		for (int i = 0; i < choiceItems.length; i++) {
			if (choiceItems[i].getNumericId() == choiceItemIndex)
				return (String) choiceItems[i].getProperty("alias");
		}
		return null;
	}

	/**
	 * Same lookup by object id instead of numeric id.
	 */
	public String getChoiceItemAlias(MenuItem[] choiceItems, String choiceItemId) {
		for (int i = 0; i < choiceItems.length; i++) {
			if (choiceItems[i].getObjectId().equals(choiceItemId))
				return (String) choiceItems[i].getProperty("alias");
		}
		return null;
	}
	
	/**
	 * With a reference the loop id is that item's id; without one it is the innermost loop of the
	 * active loop state, and -1 is returned when there is no loop. The offset is added to the loop
	 * count. Example: a count of 2 with offset 1 gives 3.
	 */
	public int getLoopCount(String loopReference, int countFromOffset) {
		LoopState loopState = getActiveLoopState();
		String loopId = null;
		if(loopReference != null)
		{
			loopId = resolveItemReference(loopReference);
		} else 
		{
			loopId = loopState.getInnermostLoopId();
			if (loopId == null)
				return -1;
		}
		return loopState.getLoopCount(loopId) + countFromOffset;
	}
	
	/**
	 * Returns the action decided by the item's precondition elements, or null when control went to
	 * the UI.
	 */
	public String evaluatePreConditions(CompassSurveyItem item) {
		Console.println("Evaluating pre-conditions for " + item.alias);
		return evaluateConditions(item.xmlElement
				.getSubElements(XML_ELEMENT_PRECONDITION));
	}

	public void evaluateAutoCondition(CompassSurveyItem item, String direction) {
		Console.println("Evaluating audo-conditions for " + item.alias);
		evaluateAutoCondition(item.xmlElement
				.getSubElements(XML_ELEMENT_AUTOCONDITION), direction);
	}

	/**
	 * isDoingPostconditions is raised only for this evaluation, so getVariable and
	 * getVariablesWithPrefix can see the active question's cvars while post conditions run; with
	 * no active question the result is gotonext.
	 */
	public String evaluatePostConditions() {
		QuestionInstance questionInstance = getActiveQuestion();
		if (questionInstance == null)
			return CONDITION_ACTION_GOTONEXT;
		Console.println("Evaluating post-conditions for "
				+ questionInstance.getSurveyItem().alias);
		questionInstance.isDoingPostconditions = true;
		String conditionAction = evaluateConditions(questionInstance.getSurveyItem().xmlElement.getSubElements(XML_ELEMENT_POSTCONDITION));
		questionInstance.isDoingPostconditions = false;
		return conditionAction;
	}

	/**
	 * Evaluates with the expression resolver and no extra context.
	 */
	public boolean evaluateCondition(String condition) {
		return expressionEvaluator.expressionResolver.evaluateExpression(condition, null);
	}

	/**
	 * Only the first autocondition element counts, and only when its then attribute starts with
	 * "goto(". Nothing is evaluated or scheduled here: the condition, action, delay (default 50)
	 * and the controller's Timer are stored in a bean for whoever calls removeAutoConditionBean.
	 */
	public void evaluateAutoCondition(
			BinaryXmlElement[] xmlAutoConditions, String direction) {
		// Only the first auto condition is used
		if (xmlAutoConditions == null || xmlAutoConditions.length < 1) {
			return;
		}
		BinaryXmlElement xmlAutoCondition = xmlAutoConditions[0];
		String ifAttribute = xmlAutoCondition.getAttribute("if", null);
		String thenAttribute = xmlAutoCondition.getAttribute("then", null);
		// only goto actions are supported by the auto condition mechanism
		if (thenAttribute == null || thenAttribute.startsWith("goto(") == false) {
			return;
		}
		// When coming from going back, the action becomes gotoprevious
		if ("previous".equals(direction)) {
			// Arriving by going back replaces the goto action with gotoprevious, so the automatic
			// jump continues in the same direction.
			thenAttribute = SurveyInstance.CONDITION_ACTION_GOTOPREVIOUS;
		}

		int delay = xmlAutoCondition.getIntAttribute("delay", 50);
		Timer timer = reactorSection.getReactorController().getTimer();
		autoConditionBean = new AutoConditionBean(ifAttribute,
				thenAttribute, delay, timer, reactorSection);
	}

	/**
	 * Runs condition elements in order and returns the first action that is not continue, or show
	 * when all finish. Skipping an element uses 1-based counters of preconditions and
	 * postconditions seen so far; an element is skipped while the paused index is at or above its
	 * counter. Example: a paused postcondition index of 2 skips the first two postconditions and
	 * resumes at the third.
	 */
	public String evaluateConditions(BinaryXmlElement[] xmlConditions) {
		// Remember the paused condition state, then clear it and start
		// evaluating from the first condition
		int preConditionIndex = this.preConditionIndex;
		// The paused positions are copied and the fields cleared first, so a new pause recorded
		// during this run is not mixed up with the one being resumed.
		if (preConditionIndex != -1)
			this.preConditionIndex = -1;
		int preConditionMultiIndex = this.preConditionMultiIndex;
		if (preConditionMultiIndex != -1)
			this.preConditionMultiIndex = -1;
		int postConditionIndex = this.postConditionIndex;
		if (postConditionIndex != -1)
			this.postConditionIndex = -1;
		int postConditionMultiIndex = this.postConditionMultiIndex;
		if (postConditionMultiIndex != -1)
			this.postConditionMultiIndex = -1;
		int preConditionCounter = 0;
		int postConditionCounter = 0;
		for (int i = 0; i < xmlConditions.length; i++) {
			BinaryXmlElement xmlCondition = xmlConditions[i];
			boolean conditionIsTrue;
			String ifAttribute = xmlCondition.getAttribute("if");
			boolean isPostCondition = xmlCondition.getName().equals("postcondition");
			boolean isPreCondition = xmlCondition.getName().equals("precondition");

			if (isPreCondition)
				preConditionCounter++;

			if (preConditionIndex != -1 && preConditionIndex >= preConditionCounter) {
				continue;
			}


			if (isPostCondition)
				postConditionCounter++;

			if (postConditionIndex != -1 && postConditionIndex >= postConditionCounter) {
				continue;
			}

			// Default action when the condition is true and has no then attribute: show for
			// preconditions, gotonext for postconditions, continue for any other element.
			String thenAttributeDefualt = CONDITION_ACTION_SHOW;

			if (!xmlCondition.getName().equals(XML_ELEMENT_PRECONDITION)) {
				if (isPostCondition) {
					thenAttributeDefualt = CONDITION_ACTION_GOTONEXT;
				} else {
					thenAttributeDefualt = CONDITION_ACTION_CONTINUE;
				}
			}

			// If there is no [ifAttrib] statement the value
			// is set to true
			if (ifAttribute != null && ifAttribute.length() > 0) {
				// A hook may answer "null" in return_value to say it opened a dialog; evaluation
				// then stops and the caller gets null. Otherwise the condition is evaluated
				// normally.
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("survey_instance", this);
				params.put("if_attrib", ifAttribute);
				params.put("postcondition", isPostCondition);
				params.put("precondition", isPreCondition);
				params.put("condition_index", i);
				reactorSection.getReactorController().getHookManager().throwHook("compassEvaluateConditions", params);
				String returnValue = (String) params.get("return_value");
				if (returnValue != null) {
					if ("null".equals(returnValue)) {
						// a popup dialog was shown, return to let the user interact
						return null;
					}
				}
				conditionIsTrue = evaluateCondition(ifAttribute);
			} else {
				conditionIsTrue = true;
			}
			Console.println("Evaluated " + ifAttribute + ": "
					+ conditionIsTrue);

			String action;
			String defaultAction;
			// A false condition runs only its else attribute and has no default; a missing else
			// attribute means nothing runs for this element.
			if (conditionIsTrue) {
				defaultAction = thenAttributeDefualt;
				action = xmlCondition.getAttribute("then", null);
				if (action == null)
					action = thenAttributeDefualt;
			} else {
				action = xmlCondition.getAttribute("else", null);
				defaultAction = null;
			}

			// Ignore blank else statements
			if (action != null) {
				// Several actions can be separated by ';'; the split ignores separators inside
				// quotes and parentheses.
				String[] actions = Script.splitWithQuotesAndParentheses(
					action, ';');
				for (int k = 0; k < actions.length; k++) {
					// Multi-action positions apply only to the first condition run after a resume;
					// they are reset to -1 once an action returns continue.
					if (preConditionMultiIndex != -1 && preConditionMultiIndex >= k) {
						// skip actions we already performed
						continue;
					}
					if (postConditionMultiIndex != -1 && postConditionMultiIndex >= k) {
						// skip actions we already performed
						preConditionMultiIndex = -1;
						continue;
					}
					action = runConditionAction(actions[k], defaultAction, isPostCondition, isPreCondition, i);
					if (isPostCondition)
					{
						// A gotolink that stops evaluation inside a postcondition records where to
						// continue. With several actions the same postcondition is re-run with
						// actions up to k skipped; with one action the whole condition is skipped.
						// Example: third postcondition "setvar(a,1);gotolink(x,1)" stopping at k =
						// 1 stores index 2 and multi-index 1.
						if (actions[k].startsWith(CONDITION_ACTION_GOTO_LINK) && action == null) {
							// gotolink may jump into a loop, so the current post condition
							// is paused and resumed from here later
							if (actions.length > 1) {
								this.postConditionIndex = postConditionCounter - 1;
								this.postConditionMultiIndex = k;
							} else {
								this.postConditionIndex = postConditionCounter;
							}
						}
					}
					// null (UI took over) and every action other than continue end evaluation
					// immediately.
					if (action == null || action.equals(CONDITION_ACTION_CONTINUE) == false)
						return action;
					preConditionMultiIndex = -1;
					postConditionMultiIndex = -1;
				}
			}
		}
		return CONDITION_ACTION_SHOW;
	}

	/**
	 * A hook gets the first chance: a return_action of "null" means null, any other value is
	 * returned as is. Otherwise the action is dispatched by prefix. Returned values mean: show the
	 * question, gotonext (skip it), null (navigation handed to the UI, evaluation stops) or
	 * continue (run the next action). Most actions are forwarded to the current UI as "__" plus
	 * the action text.
	 */
	public String runConditionAction(String action, String defaultAction, boolean isPostCondition, boolean isPreCondition, int conditionIndex) {
		Console.println("Now performing action " + action);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", action);
		params.put("survey_instance", this);
		params.put("is_postcondition", isPostCondition);
		params.put("condition_index", conditionIndex);
		reactorSection.getReactorController().getHookManager().throwHook("compassRunConditionAction", params);
		String returnAction = (String) params.get("return_action");
		if (returnAction != null)
		{
			if (returnAction.equals(CONDITION_ACTION_NULL))
				return null;
			else
				return returnAction;
		}
		else if (action.startsWith(CONDITION_ACTION_SHOW)) {
			// Any action beginning with "show" counts as show.
			return CONDITION_ACTION_SHOW;
		} else if (action.startsWith(CONDITION_ACTION_SKIP) || action.startsWith(CONDITION_ACTION_GOTONEXT)) {
			return CONDITION_ACTION_GOTONEXT;
		} else if (action.startsWith(CONDITION_ACTION_GOTOPREVIOUS)) {
			// Also catches "gotopreviousmenu" because of the prefix match. The appended flag is 1
			// inside a precondition and 0 otherwise; evaluation stops.
			reactorSection.getCurrentUI().invokeTarget("__" + action + "(" + (isPreCondition ? 1 : 0) + ")");
			return null;
		} else if (action.startsWith(CONDITION_ACTION_GOTO_LINK)) {
			// In a precondition gotolink does nothing and evaluation continues; elsewhere it is
			// forwarded, and a second parameter of "1" stops evaluation.
			if (isPreCondition)
				return CONDITION_ACTION_CONTINUE;
			reactorSection.getCurrentUI().invokeTarget("__" + action);
			String flag = Script.getSecondParameter(action);
			if (flag != null && flag.equals("1"))
				return null;
			else
				return CONDITION_ACTION_CONTINUE;
		} else if (action.startsWith(CONDITION_ACTION_GOTO)) {
			// The target is resolved through the expression evaluator and then as an item
			// reference; the jump is forwarded only when the item exists, otherwise evaluation
			// continues.
			String itemParameter = Script.getFirstParameter(action);
			itemParameter = expressionEvaluator.resolveFunctionString(itemParameter, false);
			CompassSurveyItem targetItem = getItemByReference(itemParameter);
			if (targetItem != null) {				
				reactorSection.getCurrentUI().invokeTarget("__" + action);
				return null;
			} else {
				return CONDITION_ACTION_CONTINUE;
			}
		} else if (action.startsWith(CONDITION_ACTION_ENDSURVEY)) {
			reactorSection.getCurrentUI().invokeTarget("__" + action);
			return null;
		} else if (action.startsWith(CONDITION_ACTION_SETVAR)) {

			String variableParameter = Script.getFirstParameter(action);
			String valueParameter = Script.getSecondParameter(action);
			// Goes to the section instead of the current UI; the trailing flag is 1 inside a
			// postcondition. Example: "setvar(x,5)" in a postcondition has parameters "x" and "5"
			// and a flag of 1.
			reactorSection.invokeTarget("__setvar(" + variableParameter + "," + valueParameter  + "," + (isPostCondition ? 1 : 0) + ")", null);
			return CONDITION_ACTION_CONTINUE;
		} else if (action.startsWith(CONDITION_ACTION_SETANS)) {
			reactorSection.getCurrentUI().invokeTarget("__" + action);
			return CONDITION_ACTION_CONTINUE;

		} else if (action.startsWith(CONDITION_ACTION_APPENDANS)) {
			reactorSection.getCurrentUI().invokeTarget("__" + action);
			return CONDITION_ACTION_CONTINUE;

		} else if (action.startsWith(CONDITION_ACTION_RESETANS)) {
			reactorSection.getCurrentUI().invokeTarget("__" + action);
			return CONDITION_ACTION_CONTINUE;

		} else if (action.startsWith(CONDITION_ACTION_INVOKE_AND_CONTINUE)) {
			// Must be tested before the plain invoke prefix, which would also match; this one
			// continues, plain invoke stops evaluation.
			reactorSection.getCurrentUI().invokeTarget(
					Script.getFirstParameter(action));
			return CONDITION_ACTION_CONTINUE;

		} else if (action.startsWith(CONDITION_ACTION_INVOKE)) {
			reactorSection.getCurrentUI().invokeTarget(
					Script.getFirstParameter(action));
			return null;

		} else if (action.startsWith(CONDITION_ACTION_RECORDANSWERS)) {
			// The recording, playback and deletion helpers work on a JSON global variable named by
			// the action's first parameter.
			recordAnswers(action);
			return CONDITION_ACTION_CONTINUE;

		} else if (action.startsWith(CONDITION_ACTION_PLAYANSWERS)) {
			playAnswers(action);
			return CONDITION_ACTION_CONTINUE;

		} else if (action.startsWith(CONDITION_ACTION_DELETEANSWERS)) {
			deleteAnswers(action);
			return CONDITION_ACTION_CONTINUE;

		} else if (action.startsWith(CONDITION_ACTION_GET_MENUSTATE)) {
			// Forwarded with the parsed variable and menu parameters and the precondition flag.
			String varIdParameter = Script.getFirstParameter(action);
			String menuIdParameter = Script.getSecondParameter(action);
  
			reactorSection.getCurrentUI().invokeTarget(
					"__" + action + "(" + varIdParameter + ","
					+ menuIdParameter + "," + (isPreCondition ? 1 : 0) + ")");
			return CONDITION_ACTION_CONTINUE;

		} else if (action.startsWith(CONDITION_ACTION_SET_MENUSTATE)) {
			String menuIdParameter = Script.getFirstParameter(action);
			String itemIdParameter = Script.getSecondParameter(action);
			String stateIdParameter = Script.getThirdParameter(action);
			reactorSection.getCurrentUI().invokeTarget(
					"__" + action + "(" + menuIdParameter + ","
					+ itemIdParameter + "," + stateIdParameter + ","
					+ (isPreCondition ? 1 : 0) + ")");
			return CONDITION_ACTION_CONTINUE;

		} else if (action.startsWith(CONDITION_ACTION_SET_ALL_MENUSTATES)) {
			String menuIdParameter = Script.getFirstParameter(action);
			String stateIdParameter = Script.getSecondParameter(action);
			// A missing state defaults to "1", as in setAllMenuStates.
			if (stateIdParameter == null) {
				stateIdParameter = "1";
			}
			reactorSection.getCurrentUI().invokeTarget(
					"__" + action + "(" + menuIdParameter + ","
					+ stateIdParameter + "," + (isPreCondition ? 1 : 0) + ")");
			return CONDITION_ACTION_CONTINUE;
		} else if (action.startsWith(CONDITION_ACTION_BARCODE_INFO)) {
			setBarcodeInfoVariables(action);
			return CONDITION_ACTION_CONTINUE;
		} else if (action.startsWith(CONDITION_ACTION_HARD_DISPLAY)) {
			// The current UI is cast to Re4ctorViewController, so this action expects that
			// controller type on screen.
			Re4ctorViewController currentUI = (Re4ctorViewController)reactorSection.getCurrentUI();
			currentUI.checkInputMethod();
			return CONDITION_ACTION_CONTINUE;

		} else if (action.startsWith(CONDITION_ACTION_SET_DEVICE_ID_SHARED)) {
			String passwordParameter = Script.getFirstParameter(action);

			reactorSection.getCurrentUI().invokeTarget("__" + action + "(" + passwordParameter + ")");
			return CONDITION_ACTION_CONTINUE;
		} else if (action.startsWith(CONDITION_ACTION_EXTRACT_BARCODE)) {
			extractBarcodeFromAnswer(action);
			return CONDITION_ACTION_CONTINUE;
		} else if (action.startsWith(CONDITION_ACTION_ASSIGN_TO_GROUP)) {
			// The group id is resolved as a variable and sent as a GROUP: variable with ADD, or
			// REMOVE below, plus the postcondition flag.
			String groupIDParameter = expressionEvaluator
					.resolveVariable(Script.getFirstParameter(action));
			String cmd = "__setvar(GROUP:" + groupIDParameter + ":,ADD,"
					+ (isPostCondition ? 1 : 0) + ")";
			reactorSection.invokeTarget(cmd, null);
			return CONDITION_ACTION_CONTINUE;
		} else if (action.startsWith(CONDITION_ACTION_REMOVE_FROM_GROUP)) {
			String groupIDParameter = expressionEvaluator
					.resolveVariable(Script.getFirstParameter(action));
			String cmd = "__setvar(GROUP:" + groupIDParameter + ":,REMOVE,"
					+ (isPostCondition ? 1 : 0) + ")";
			reactorSection.invokeTarget(cmd, null);
			return CONDITION_ACTION_CONTINUE;
		} else {
			Console.println("Action unknown: " + action);
			return CONDITION_ACTION_CONTINUE;
		}
	}

	/**
	 * Parameters are a question reference (empty means the active question), a JSON array of
	 * numeric prefixes and an optional length. An unparsable array or non-integer length sets
	 * extracted_barcode to "-1" and stops. The answer is found through the main answer id of the
	 * newest instance of that question, and text is taken only for a target object of type 39:
	 * from the sub-packet named after the question in a type-37 packet, or directly from a type-9
	 * packet.
	 */
	private void extractBarcodeFromAnswer(String action)
	{
		String questionTarget = Script.getFirstParameter(action);
		String secondParameter = Script.getSecondParameter(action);
		String lengthStr = Script.getThirdParameter(action);
		JSONArray tab;
		try {
			tab = new JSONArray(secondParameter);
		} catch (JSONException e) {
			Console.println("Could not parse match array. Cannot extract barcode.");
			setVariable("extracted_barcode", "-1", false);
			return;
		}
		if (lengthStr != null) {
			try {
				Integer.parseInt(lengthStr);
			} catch (NumberFormatException e) {
				setVariable("extracted_barcode", "-1", false);
				return;
			}
		}
		if (questionTarget == null || questionTarget.length() == 0) {
			questionTarget = "#" + getActiveQuestion().itemId;
		}

		String questionId = resolveItemReference(questionTarget);
		QuestionInstance qi = getLastQuestionInstance(questionId);
		String answerId = questionId;
		if (qi != null) {
			answerId = qi.mainAnswerId;
		}

		// Check which kind of input was supplied (if any)
		ContentObject targetObject = reactorSection.getObject(getInvokeTarget(questionId));
		AnswerPacket answerPacket = getAnswer(answerId);

		// For other object types, or when no answer exists, nothing is set at all, so
		// extracted_barcode keeps any earlier value.
		if (answerPacket != null && targetObject.getObjectType() == 39)
		{
			// Get the actual text answer
			if (answerPacket.getType() == 37)
				answerPacket = answerPacket.getAnswerPacketWithObjectId(questionId);
			else if (answerPacket.getType() == 9)
				;
			else
				answerPacket = null;

			if (answerPacket != null && answerPacket.inputAnswer != null
					&& !answerPacket.inputAnswer.trim().equals(""))
				extractBarcode(answerPacket.inputAnswer, tab, lengthStr);
		}//if
	}//extractBarcodeFromAnswer

	/**
	 * Sets extracted_barcode to "-1" first, URI-decodes the text and tries each prefix in array
	 * order. A non-numeric prefix is skipped; the first occurrence of a numeric one is located,
	 * and a digit right before it ends the search with "-1". The result starts at the prefix and
	 * has the given length, or 13 characters by default; if that runs past the text the next
	 * prefix is tried. Example: "X5901234123457Y" with prefix "590" gives "5901234123457".
	 */
	private void extractBarcode(String text, JSONArray tab, String lengthStr) {

		setVariable("extracted_barcode", "-1", false);

		Boolean correctBarcode;
		String ChunkLen1;
		String decoded1 = Uri.decode(text);

		for(int i=0; i<tab.length(); i++){
			correctBarcode = true;
			ChunkLen1 = tab.optString(i);
			//check if 'tab.optString(i)' contains only numbers:
			try
			{
				Long.parseLong(ChunkLen1);
			}
			catch(NumberFormatException e)
			{
				correctBarcode = false;
				setVariable("extracted_barcode", "-1", false);
			}

			// optString returns an empty string for a missing entry, which fails the numeric check
			// above.
			if (correctBarcode && ChunkLen1 != null && decoded1.contains(ChunkLen1)) {
				int prefIndex1 = decoded1.indexOf(ChunkLen1);
				int i1;
				if (prefIndex1 > 0){
					if (Character.isDigit(decoded1.charAt(prefIndex1 - 1))){
						setVariable("extracted_barcode", "-1", false);
						break;
					}
				}
				if (lengthStr == null){
					if (prefIndex1 + 13 > decoded1.length())	{ //if extracted barcode is out of range, try another one
						setVariable("extracted_barcode", "-1", false);
						continue;
					}
					i1 =  prefIndex1 + 13;
				}
				else {
					int length = Integer.parseInt(lengthStr);
					if (prefIndex1 + length > decoded1.length()) { //if extracted barcode is out of range, try another one
						setVariable("extracted_barcode", "-1", false);
						continue ;
					}
					i1 = prefIndex1 + length;
				}

				String checkedSuffix = decoded1.substring(prefIndex1,i1);
				setVariable("extracted_barcode", checkedSuffix, false);
				break;
			}
		}

	}

	/**
	 * Parameters from index 1 upward, until getParameter returns null, name the variables to set.
	 * The values, in order, are the content type (or "0"), the text length, the first two
	 * characters and the first character, with "-1" where the text is too short. Example: "5901"
	 * with content type "ct" gives ct, 4, 59, 5. Nothing is set unless the target object is of
	 * type 39.
	 */
	public void setBarcodeInfoVariables(String action) {
		String questionTarget = Script.getFirstParameter(action);

		List<String> var_names = new ArrayList<String>();
		List<String> values = new ArrayList<String>();

		// Parse var_order
		int i=1;
		String var_name;
		while ((var_name = Script.getParameter(action,i++)) != null) {
			var_names.add(var_name.trim());
		}

		if (questionTarget == null || questionTarget.length() == 0) {
			questionTarget = "#" + getActiveQuestion().itemId;
		}

		String questionId = resolveItemReference(questionTarget);
		QuestionInstance qi = getLastQuestionInstance(questionId);
		String answerId = questionId;
		if (qi != null) {
			answerId = qi.mainAnswerId;
		}

		// Check which kind of input was supplied (if any)
		ContentObject targetObject = reactorSection.getObject(getInvokeTarget(questionId));
		AnswerPacket answerPacket = getAnswer(answerId);

		if (answerPacket != null && targetObject.getObjectType() == 39)
		{
			// Get the actual text answer
			if (answerPacket.getType() == 37)
				answerPacket = answerPacket.getAnswerPacketWithObjectId(questionId);
			else if (answerPacket.getType() == 9)
				;
			else
				answerPacket = null;

			if (answerPacket != null)
			{
				if (answerPacket.getContentType() != null && !answerPacket.getContentType().trim().equals(""))
				{
					values.add(answerPacket.getContentType());
				}
				else
				{
					values.add(String.valueOf(0));
				}
				if (answerPacket.inputAnswer != null && !answerPacket.inputAnswer.trim().equals(""))
				{
					String text = answerPacket.inputAnswer;
					int len = text.length();
					values.add(String.valueOf(len));
					// Example: text "7" gives length 1, "-1" for the two-character prefix and "7"
					// for the first character.
					if (len >= 2)
					{
						values.add(text.substring(0, 2));
						values.add(text.substring(0, 1));
					}
					else if (len == 1)
					{
						values.add(String.valueOf(-1));
						values.add(text.substring(0, 1));
					}
					else
					{
						values.add(String.valueOf(-1));
						values.add(String.valueOf(-1));
					}
				}
				else
				{
					values.add(String.valueOf(0));
					values.add(String.valueOf(-1));
					values.add(String.valueOf(-1));
				}
			}
			else //no barcode found
			{
				// An answer that is neither of type 37 nor 9, or lacks the sub-packet, gives 0, 0,
				// -1, -1.
				values.add(String.valueOf(0));
				values.add(String.valueOf(0));
				values.add(String.valueOf(-1));
				values.add(String.valueOf(-1));
			}
			if (var_names.size() > 0)
			{
				// Names are matched to values by position and set last to first; a name beyond the
				// available values hits the caught exception and is set to "-1".
				for (int j = var_names.size(); j > 0; j--)
				{
					try
					{
						setVariable(var_names.get(j-1), values.get(j-1), false);
					}
					catch (Exception e)
					{
						setVariable(var_names.get(j-1), "-1", false);
					}
				}
			}

		}//if
	}//setBarcodeInfoVariables

	/**
	 * Copies answers from the stack into a JSON global variable { "answers": [...] } named by the
	 * first parameter, merging with what is already stored: an entry with the same questionid is
	 * replaced in place, others are appended. The second and third parameters optionally name the
	 * first and last question to record.
	 */
	private void recordAnswers(String action) {
		String recFileName = Script.getFirstParameter(action);
		String startingAnswerId = Script.getSecondParameter(action);
		if (startingAnswerId != null) {
			startingAnswerId = resolveItemReference(startingAnswerId);
		}
		String endAnswerId = Script.getThirdParameter(action);
		if (endAnswerId != null) {
			endAnswerId = resolveItemReference(endAnswerId);
		}


		GlobalVariables globalVars = (GlobalVariables) getSection().getReactorController().getRegisteredPlugin(GlobalVariables.class);

		Vector<String> processedQuestionIds = new Vector<String>();
		try {
			String gv = globalVars.getGlobalVar(recFileName, this);
			JSONArray jAnswerArray;
			JSONObject newSavedData;

			// Any other keys already stored in the variable are kept because the existing object
			// is reused.
			if (gv != null) {
				newSavedData = new JSONObject(gv);
				jAnswerArray = newSavedData.optJSONArray("answers");
			} else {
				newSavedData = new JSONObject();
				jAnswerArray = new JSONArray();
			}

			// Without a start question recording starts at the bottom of the stack.
			boolean startingAnswerIdFound = false;
			if(startingAnswerId == null) {
				startingAnswerIdFound = true; //if startingAnswersId was not specified, then keep recording right from the very start
			}
			boolean recordingInLoop = false;
			
			for (Iterator<QuestionInstance> it = questionStack.iterator(); it.hasNext();) {

				QuestionInstance questionInstance = it.next();
				if (startingAnswerId != null && startingAnswerId.equals(questionInstance.itemId)) {
					startingAnswerIdFound = true;
				} else if(endAnswerId == null && recordingInLoop) {
					// After a start question inside a loop with no end question, each other
					// question switches recording off again, so only later instances of the start
					// question are recorded.
					startingAnswerIdFound = false;
				}
				
				// After the end question has been passed inside a loop, only item ids already
				// recorded are recorded again, which captures the same questions in later loop
				// iterations.
				if(endAnswerId != null && recordingInLoop)
				{
					// Within a loop, only questions recorded in an earlier iteration are recorded again
					boolean alreadyProcessed = false;

					for(int j=0; j<processedQuestionIds.size(); j++)
					{
						if (questionInstance.itemId.equals(processedQuestionIds.get(j)))
						{
							alreadyProcessed = true;
							break;
						}
					}
					
					startingAnswerIdFound = alreadyProcessed;
				}

				if (startingAnswerIdFound == true) {
					for (Iterator<AnswerPacket> qIter = questionInstance.answerList.answerPackets.iterator(); qIter.hasNext();) {
						AnswerPacket currentAnswer = qIter.next();
						// Answers shared through GLOBAL ids are never recorded.
						if(currentAnswer.answerId.contains("GLOBAL:")) {
							continue;
						}
						int type = currentAnswer.getType();
						String typeString = null;
						String idQuestion = currentAnswer.answerId;
						String idSection = currentAnswer.answerSection;
						JSONObject answerObject = new JSONObject();
						answerObject.put("questionid", idQuestion);
						answerObject.put("sectionid", idSection);
						// Types are labelled text (9), numeric (11), choice (10), multichoice (45)
						// and date (38); numeric and choice values are narrowed to int, and
						// multichoice stores only the selected ids.
						if (type == 9) {
							typeString = "text";
							answerObject.put("value", currentAnswer.inputAnswer);
						} else if (type == 11) {
							typeString = "numeric";
							answerObject.put("value", (int) currentAnswer.answerNumber);
						} else if (type == 10) {
							typeString = "choice";
							answerObject.put("value", (int) currentAnswer.answerNumber);
						} else if (type == 45) {
							typeString = "multichoice";
							JSONArray answerChoiceList = new JSONArray();
							int[] answerIds = currentAnswer.answerIds;
							boolean[] answerSelecs = currentAnswer.answerSelects;
							for (int i = 0; i < answerIds.length; i++) {
								if (answerSelecs[i] == true) {
									answerChoiceList.put(answerIds[i]);
								}
							}
							answerObject.put("value", answerChoiceList);
						} else if (type == 38) {
							typeString = "date";
							Date d = currentAnswer.dateAnswer;
							// Dates are written in the device's default time zone in this pattern,
							// for example "2020-01-31 14:05:00"; playAnswers passes that string
							// back unchanged.
							SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String dString = simpleDate.format(d);
							answerObject.put("value", dString);
						} else if (type == 37) {
							// For containers the "type" sub-packet decides the label; the three
							// supported kinds store every sub-answer that has text as an object
							// with value, questionid and sectionid.
							AnswerPacket keyAnsw = currentAnswer.getAnswerPacketWithObjectId("type");
							if (keyAnsw != null) {
								typeString = keyAnsw.asString();
								if (typeString.equals("multiple_text") || typeString.equals("multiple_numeric")) {
									JSONArray multipleList = new JSONArray();
									for (ReactorPacket sub : currentAnswer.ansPackets) {
										if (sub instanceof AnswerPacket) {
											AnswerPacket a = (AnswerPacket) sub;
											if (a.inputAnswer != null) {
												JSONObject subObject = new JSONObject();
												String innerValue = a.inputAnswer;
												String idInner = a.answerId;
												String sectionInner = a.answerSection;
												subObject.put("value", innerValue);
												subObject.put("questionid", idInner);
												subObject.put("sectionid", sectionInner);
												multipleList.put(subObject);
											}
										}
									}
									answerObject.put("value", multipleList);
								} else if (typeString.equals("multitype")) {
									JSONArray multipleList = new JSONArray();
									for (ReactorPacket sub : currentAnswer.ansPackets) {
										if (sub instanceof AnswerPacket) {
											AnswerPacket a = (AnswerPacket) sub;
											if (a.inputAnswer != null) {
												JSONObject subObject = new JSONObject();
												String innerValue = a.inputAnswer;
												String idInner = a.answerId;
												String sectionInner = a.answerSection;
												subObject.put("value", innerValue);
												subObject.put("questionid", idInner);
												subObject.put("sectionid", sectionInner);
												multipleList.put(subObject);
											}
										}
									}
									answerObject.put("value", multipleList);
								} else if (typeString.equals("feedback")) {
									JSONArray multipleList = new JSONArray();
									for (ReactorPacket sub : currentAnswer.ansPackets) {
										if (sub instanceof AnswerPacket) {
											AnswerPacket a = (AnswerPacket) sub;
											if (a.inputAnswer != null) {
												JSONObject subObject = new JSONObject();
												String innerValue = a.inputAnswer;
												String idInner = a.answerId;
												String sectionInner = a.answerSection;
												subObject.put("value", innerValue);
												subObject.put("questionid", idInner);
												subObject.put("sectionid", sectionInner);
												multipleList.put(subObject);
											}
										}
									}
									answerObject.put("value", multipleList);
								} else {
									// Unsupported container kinds and types are not recorded.
									typeString = null;
								}
							}
						} else {
							typeString = null;
						}

						if (typeString != null) {
							answerObject.put("type", typeString);
							// Matching is by questionid, which is the answer id and may carry a
							// loop prefix.
							int index = -1;
							for (int i = 0; i < jAnswerArray.length(); i++) {
								JSONObject o = jAnswerArray.optJSONObject(i);
								if (o != null && o.optString("questionid", "-1").equals(answerObject.optString("questionid", "-2"))) {
									index = i;
									break;
								}
							}
							if (index == -1) {
								jAnswerArray.put(answerObject);
							} else {
								jAnswerArray.put(index, answerObject);
							}
						}
					}
					
					// Recorded ids let later loop iterations record the same questions again.
					processedQuestionIds.add(questionInstance.itemId); //will not need to record this question ID again

					// With a start but no end question only the start question is recorded; the
					// walk continues only when it belongs to a loop.
					if (startingAnswerId != null && endAnswerId == null) {
						// Without an end question only the starting question is recorded
						if (questionInstance.getSurveyItem().isPartOfLoop(this)) {
							recordingInLoop = true;
						} else {
							break;
						}
					}
				}
				// Reaching the end question stops recording unless it is part of a loop.
				if (endAnswerId != null && endAnswerId.equals(questionInstance.itemId)) {
					if (questionInstance.getSurveyItem().isPartOfLoop(this)) {
						recordingInLoop = true;
					} else {
						break;
					}
				}
			}

			// Any JSON error skips the write, so the stored variable stays as it was.
			newSavedData.put("answers", jAnswerArray);
			globalVars.setGlobalVar(recFileName, newSavedData.toString(), this, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the recorded variable and hands each entry to the survey handler as a string value
	 * with its question id, section id and type label; array values are passed as JSON array text.
	 * Entries of unknown type or without a value are skipped, and one checkpoint is taken after
	 * all entries are applied.
	 */
	private void playAnswers(String action) {
		String recFileName = Script.getFirstParameter(action);

		GlobalVariables globalVars = (GlobalVariables) getSection().getReactorController().getRegisteredPlugin(GlobalVariables.class);

		String gv = null;
		try {
			gv = globalVars.getGlobalVar(recFileName, this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (gv == null) {
			return;
		}
		try {
			JSONObject root = new JSONObject(gv);
			JSONArray jAnswerList = root.optJSONArray("answers");
			if (jAnswerList != null) {
				for (int i = 0; i < jAnswerList.length(); i++) {
					JSONObject a = jAnswerList.optJSONObject(i);
					if (a != null) {
						String idQuestion = null;
						String idSection = null;
						String typeString = null;
						String value = null;
						idQuestion = a.optString("questionid");
						idSection = a.optString("sectionid");
						typeString = a.optString("type");
						if (typeString.equals("text")) {
							value = a.optString("value");
						} else if (typeString.equals("numeric")) {
							int number = a.optInt("value");
							value = String.valueOf(number);
						} else if (typeString.equals("choice")) {
							int number = a.optInt("value");
							value = String.valueOf(number);
						} else if (typeString.equals("multichoice")) {
							JSONArray list = a.optJSONArray("value");
							if (list != null) {
								value = list.toString();
							}
						} else if (typeString.equals("date")) {
							value = a.optString("value");
						} else if (typeString.equals("multiple_text") || typeString.equals("multiple_numeric")) {
							JSONArray list = a.optJSONArray("value");
							if (list != null) {
								value = list.toString();
							}
						} else if (typeString.equals("multitype")) {
							JSONArray list = a.optJSONArray("value");
							if (list != null) {
								value = list.toString();
							}
						} else if (typeString.equals("feedback")) {
							JSONArray list = a.optJSONArray("value");
							if (list != null) {
								value = list.toString();
							}
						}
						if(value != null) {
							getSurveyHandler().setAnswer(idQuestion, idSection, value, typeString, this);
						}
					}
				}
				this.checkpoint();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Without a second parameter the whole variable is cleared, and the read that follows finds
	 * nothing. With one, the stored list is rewritten without entries whose questionid equals the
	 * resolved item id exactly; the rewritten variable holds only the answers key.
	 */
	private void deleteAnswers(String action) {
		String recFileName = Script.getFirstParameter(action);
		String startingAnswerId = Script.getSecondParameter(action);

		String startingItemId = null;
		if (startingAnswerId != null) {
			startingItemId = resolveItemReference(startingAnswerId);
		}

		GlobalVariables globalVars = (GlobalVariables) getSection().getReactorController().getRegisteredPlugin(GlobalVariables.class);

		String gv = null;
		try {
			if (startingAnswerId == null) {
				gv = globalVars.getGlobalVar(recFileName, this);
				if (gv != null) {
					globalVars.setGlobalVar(recFileName, null, this, false);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			gv = globalVars.getGlobalVar(recFileName, this);
			if (gv != null) {
				JSONObject root = new JSONObject(gv);
				JSONArray alist = root.optJSONArray("answers");
				JSONArray list = new JSONArray();
				for (int i = 0; i < alist.length(); i++) {
					JSONObject a = alist.optJSONObject(i);
					if (a != null) {
						String idQuestion = a.optString("questionid");
						if (idQuestion != null && !idQuestion.equals(startingItemId)) {
							list.put(a);
						}
					}
				}

				JSONObject toSave = new JSONObject();
				toSave.put("answers", list);
				globalVars.setGlobalVar(recFileName, toSave.toString(), this, false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checkpoint layout after the header: property answers, finished flag, start time, stack size
	 * and each instance, active index, an empty string and entryType. fetchObject reads the same
	 * fields in the same order, so both change together. Running state, pause positions and
	 * condition indexes are not stored.
	 */
	@Override
	public void storeObject(DataOutputStream stream) throws IOException {
		surveyPropertyAnswers.storeObject(stream);

		stream.writeBoolean(surveyFinished);
		stream.writeLong(surveyStartTime);

		stream.writeInt(questionStack.size());
		for (Iterator<QuestionInstance> i = questionStack.iterator(); i.hasNext();)
			i.next().storeObject(stream);

		stream.writeInt(activeQuestionStackIndex);
		stream.writeUTF("");
		stream.writeUTF(entryType);
	}


	/**
	 * Replaces the property answers and the stack wholesale. Instances are created as inner
	 * objects of this instance, so their items are looked up in this instance's surveyObject.
	 */
	@Override
	public void fetchObject(DataInputStream stream) throws IOException {
		surveyPropertyAnswers = new AnswerList();
		surveyPropertyAnswers.fetchObject(stream);

		surveyFinished = stream.readBoolean();
		surveyStartTime = stream.readLong();

		int cnt = stream.readInt();
		questionStack.clear();
		for (int i = 0; i < cnt; i++) {
			QuestionInstance questionInstance = new QuestionInstance();
			questionInstance.fetchObject(stream);
			questionStack.add(questionInstance);
		}

		activeQuestionStackIndex = stream.readInt();
		// Reads the slot that storeObject fills with an empty string.
		surveyState = stream.readUTF();
		entryType = stream.readUTF();
	}

	/**
	 * Shared by every instance: checkpoint, resume and invalidateCheckpoint do nothing while
	 * dataDirectory is null, and invalidation and listing also do nothing while respondentId is
	 * null.
	 */
	private static String respondentId;
	private static File dataDirectory;

	/**
	 * Header written before storeObject: respondent presence flag and optional id, a marker
	 * string, the format version, survey id and revision.
	 */
	public void storeCompatibility(DataOutputStream stream)
	throws IOException {
		stream.writeBoolean(respondentId != null);
		if (respondentId != null)
			stream.writeUTF(respondentId);
		stream.writeUTF("CheckPointFormatVersion");
		stream.writeInt(CHECKPOINT_FORMAT_VERSION);
		stream.writeUTF(surveyObject.getSurveyId());
		stream.writeInt(surveyObject.getRevision());

	}

	/**
	 * Reads the header in the order storeCompatibility writes it and rejects the file on any
	 * mismatch. On success the stream is left at the start of the storeObject data.
	 */
	public static boolean checkCompatibility(DataInputStream stream, CompassSurveyObject surveyObject)
	throws IOException {
		String inputRespondentId = null;
		// Read respondent
		if (stream.readBoolean())
			inputRespondentId = stream.readUTF();

		// Read version
		if (stream.readUTF().equals("CheckPointFormatVersion") == false)
			return false;

		// Check format compatibility
		if (stream.readInt() != CHECKPOINT_FORMAT_VERSION)
			return false;

		// Read survey id
		String surveyId = stream.readUTF();

		// Read revision
		int revision = stream.readInt();

		// The reference check first lets two nulls count as equal; otherwise both must be non-null
		// and equal.
		if (respondentId != inputRespondentId) {
			if (respondentId == null || inputRespondentId == null || respondentId.equals(inputRespondentId) == false)
				return false;
		} // if

		if (surveyObject.getSurveyId().equals(surveyId) == false)
			return false;

		if (surveyObject.getRevision() != revision)
			return false;

		return true;
	}

	/**
	 * Checkpoints are on unless the current screen's style sets the disable-checkpoints-flag; no
	 * UI or no displayed object counts as enabled. The displayed object is cast to
	 * DisplayableObject.
	 */
	public boolean isCheckpointsEnabled() {
		if (reactorSection.getCurrentUI() == null)
			return true;
		DisplayableObject currentDisplayableObject = (DisplayableObject) reactorSection
				.getCurrentUI().getObject();
		if (currentDisplayableObject == null)
			return true;
		return !reactorSection.getStyleFlag("disable-checkpoints-flag", currentDisplayableObject.getStyle(), false);
	}

	// Releases the media answers held by the question stack
	public void releaseMediaAnswers()
	{	
		// Covers every stack entry, including those above the active index, and both top-level
		// media packets and media sub-packets of type-37 packets; the released paths are logged
		// together.
		StringBuilder released = new StringBuilder();
		for (Iterator<QuestionInstance> i = questionStack.iterator(); i.hasNext();) {
			QuestionInstance questionInstance = i.next();
			for (AnswerPacket packet : questionInstance.answerList.answerPackets) {
				if (packet instanceof MediaAnswerPacket) {
					releaseMediaAnswerPacket(released, (MediaAnswerPacket) packet);
				}
				else if (packet.getType() == 37) {
					for (int j = 0; j < packet.ansPackets.length; j++) {
						AnswerPacket subPacket = (AnswerPacket) packet.ansPackets[j];
						if (subPacket instanceof MediaAnswerPacket) {
							releaseMediaAnswerPacket(released, (MediaAnswerPacket) subPacket);
						}
					}
				}

			}

		}
		ClientLog.details(TAG, "releaseMediaAnswers: " + released.toString());
	}

	private void releaseMediaAnswerPacket(StringBuilder released,
			MediaAnswerPacket packet) {
		released.append(packet.getFilePath()).append(' ');
		getSection().getReactorController().getAnswerStorage().releaseAnswer(packet.getFilePath());
	}

	// Retains the media answers held by the question stack
	public void retainMediaAnswers()
	{
		// Counterpart of releaseMediaAnswers for taking references, walking the same packets.
		StringBuilder retained = new StringBuilder();
		for (Iterator<QuestionInstance> i = questionStack.iterator(); i.hasNext();) {
			QuestionInstance questionInstance = i.next();
			for (AnswerPacket packet : questionInstance.answerList.answerPackets) {
				if (packet instanceof MediaAnswerPacket) {
					retainMediaAnswerPacket(retained, (MediaAnswerPacket) packet);
				}
				else if (packet.getType() == 37) {
					for (int j = 0; j < packet.ansPackets.length; j++) {
						AnswerPacket subPacket = (AnswerPacket) packet.ansPackets[j];
						if (subPacket instanceof MediaAnswerPacket) {
							retainMediaAnswerPacket(retained, (MediaAnswerPacket) subPacket);
						}
					}
				}

			}

		}
		ClientLog.details(TAG, "retainMediaAnswers: " + retained.toString());
	}

	private void retainMediaAnswerPacket(StringBuilder released,
			MediaAnswerPacket packet) {
		released.append(packet.getFilePath()).append(' ');
		getSection().getReactorController().getAnswerStorage().retainAnswer(packet.getFilePath());
	}

	/**
	 * Order matters: the previous checkpoint is loaded without reordering items and its media
	 * released, the checkpoint time is added to the property answers so it is saved too, the old
	 * file is deleted and the new one written, and only then are the current media retained.
	 * Example: a photo in both checkpoints is released once and retained once, while one only in
	 * the old checkpoint is just released.
	 */
	public void checkpoint() {
		if (!isCheckpointsEnabled())
			return;

		if (dataDirectory == null)
			return;

		// Only filename creation is guarded; it is computed on the first checkpoint and reused
		// afterwards.
		synchronized (this) {
			if (this.cachedFilename == null) {
				// Init the filename
				cachedFilename = makeFilename(respondentId, this.surveyObject.getSurveyId());
			}
		}

		// Before we write the checkpoint we should remove media answers of the previous checkpoint, if it exists
		// (this does not affect the current non-checkpoint state of survey)
		// The purpose is to release the media that is not used by the new checkpoint
		{
			CompassSurveyObject surveyObject = this.surveyObject;
			ReactorSection reactorSection = getSection();
			SurveyHandler surveyHandler = this.surveyHandler;
			// invoke resume, but prevent it from randomizing the items. we
			// don't need the return value for anything than releasing the media
			// answers
			SurveyInstance dontWantRandomization = resume(surveyObject,
				reactorSection, surveyHandler, false);
			// null means no previous checkpoint, an incompatible one (deleted by resume) or a read
			// failure.
			if (dontWantRandomization != null) {
				ClientLog.details(TAG, "checkpoint: survey: "
						+ this.surveyObject.getSurveyId() + " releasing previous checkpoint media answers");
				dontWantRandomization.releaseMediaAnswers();
			}
		}

		{
			addSurveyTimeStamp(JSON_OBJECT_LATEST_CHECKPOINT_TIMESTAMP);
			// The old file is deleted before the new one is written.
			File storeFile = new File(dataDirectory, cachedFilename);
			// Note: 'delete' must be called before storing a new checkpoint 
			boolean deleted = storeFile.exists() ? storeFile.delete() : false;
			ClientLog.details(TAG, "checkpoint: checkpointing survey: "
					+ this.surveyObject.getSurveyId() + " into file: "
					+ storeFile.getAbsolutePath() + (deleted? " ,deleted old file" : ""));
			try {
				DataOutputStream stream = new DataOutputStream(
						new FileOutputStream(storeFile));
				storeCompatibility(stream);

				storeObject(stream);
				stream.close();
			} catch (IOException e) {
				ClientLog.warn(TAG,
						"checkpoint: failed for survey: " + this.surveyObject.getSurveyId()
						+ " file: " + storeFile.getAbsolutePath() 
						+ " exception: " + e.getMessage());
				Console.println("checkpointing failed: "
						+ storeFile.getName(), e);
				// A failed write leaves no partial file behind; the media are still retained
				// afterwards.
				if (storeFile.exists())
					storeFile.delete();
			} 
		}

		// Retain media answers as part of the new checkpoint
		retainMediaAnswers();
	}

	/**
	 * Restores randomized item orders as well.
	 */
	public static SurveyInstance resume(CompassSurveyObject surveyObject, ReactorSection reactorSection, SurveyHandler surveyHandler) {
		return resume(surveyObject, reactorSection, surveyHandler, true);
	}


	/**
	 * Builds a fresh instance (running include processing if still needed) and loads the
	 * checkpoint named from the current static respondentId. Returns null when there is no data
	 * directory, no file, an incompatible file or a read error; the last two also delete the file.
	 * With randomize the stored item orders are applied to the item tree of surveyObject. A loaded
	 * instance is marked running.
	 */
	public static SurveyInstance resume(CompassSurveyObject surveyObject, ReactorSection reactorSection,
			SurveyHandler surveyHandler, boolean randomize)
	{
		if (dataDirectory == null)
			return null;

		String cachedFilename = makeFilename(respondentId, surveyObject.getSurveyId());
		File storeFile = new File(dataDirectory, cachedFilename);

		SurveyInstance surveyInstance = new SurveyInstance(
				surveyObject, reactorSection, surveyHandler);
		DataInputStream stream = null;
		try {
			if (storeFile.exists() == false) {
				Console.println("No checkpoint file exists for survey "
						+ storeFile.getName());
				return null;
			}
			ClientLog.details(TAG, "resume: resuming survey: "
					+ surveyObject.getSurveyId() + " from file: "
					+ storeFile.getAbsolutePath());
			stream = new DataInputStream(new FileInputStream(
					storeFile));
			if (checkCompatibility(stream, surveyObject) == false) {
				ClientLog.warn(TAG, "resume: incompatible checkpoint, survey: "
						+ surveyObject.getSurveyId() + " from file: "
						+ storeFile.getAbsolutePath());
				Console.println("incompatible checkpoint: "
						+ storeFile.getName());
				if (storeFile.exists())
					storeFile.delete();
				return null;
			}

			// Reading starts right after the header that checkCompatibility consumed.
			surveyInstance.fetchObject(stream);
			if (randomize)
				surveyInstance.restoreRandomization(surveyInstance.getSurveyObject().surveyItemsRoot.subItems);
		} catch (IOException e) {
			ClientLog.warn(TAG, "resume: failed, survey: "
					+ surveyObject.getSurveyId() + " from file: "
					+ storeFile.getAbsolutePath() 
					+ " exception: " + e.getMessage());
			Console.println("resuming failed: " + storeFile.getName(), e);
			if (storeFile.exists())
				storeFile.delete();
			return null;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					Console.println("closing checkpoint failed: " + storeFile.getName(), e);
				}
			}
		}

		// The loaded stack is kept as it was; startSurvey then makes its top entry active.
		surveyInstance.surveyRunning = true;
		return surveyInstance;
	}

	/**
	 * Walks property answers from newest to oldest so for each folder only the newest "randorder."
	 * entry is applied; gotIt remembers folders already restored. The folder id is the text after
	 * the last dot. Example: "randorder.a.f7" gives "f7".
	 */
	private void restoreRandomization(CompassSurveyItem[] subItems) {
		if (surveyPropertyAnswers == null)
			return;
		if (surveyPropertyAnswers.answerPackets == null)
			return;
		HashSet<String> gotIt = new HashSet<String>();
		for (int i = surveyPropertyAnswers.answerPackets.size() -1; i >= 0 ; --i) {
			AnswerPacket ap = surveyPropertyAnswers.answerPackets.get(i);
			if (ap != null) { 
				if (ap.answerId.startsWith("randorder.") == false)
					continue;
				// TODO: we are assuming here that whatever follows after the last "." is an id of an item/question. 
				// as assumed also in randomizeItemOrder(..), but not guaranteed anywhere.
				String itemId = ap.answerId.substring(ap.answerId.lastIndexOf(".") + 1);
				restoreRandomization(subItems, itemId, gotIt, ap);
			}
		}
	}


	/**
	 * Depth-first search of the item tree for the folder with that id; its children are reordered
	 * from the stored comma-separated list and the search stops there.
	 */
	private void restoreRandomization(CompassSurveyItem[] subItems, String itemId,
			HashSet<String> gotIt, AnswerPacket ap) {
		if (gotIt.contains(itemId))
			return;
		for (int i = 0; i < subItems.length; i++) {
			if (subItems[i].isFolder() && subItems[i].itemId.equals(itemId)) {
				gotIt.add(itemId);
				setRandomizedOrderFromAnswer(subItems[i].subItems, ap.inputAnswer.split(","));
				return;
			}//if

			if (subItems[i].getSubItemCount() > 0) {
				restoreRandomization(subItems[i].subItems, itemId, gotIt,  ap);
			}//if
		}//for
	}//restoreRandomization


	/**
	 * Works from a copy so items are not lost while positions are overwritten: position i receives
	 * the item whose id is ids[i]. Empty or unknown ids leave that position as it was, as do
	 * positions beyond the id list. Example: children a, b, c with ids "c,a,b" become c, a, b.
	 */
	private void setRandomizedOrderFromAnswer(	CompassSurveyItem[] subItems, String[] ids) {
		int len = subItems.length;
		CompassSurveyItem[] copy = new CompassSurveyItem[len];
		System.arraycopy(subItems, 0, copy, 0, subItems.length);
		for (int i = 0; i < ids.length; ++i) {
			if (ids[i].equals("")) 
				continue;
			for (int j = 0; j < len; ++j) {
				if (ids[i].equals(copy[j].itemId)) {
					subItems[i] = copy[j];
					break;
				}
			}//for
		}//for
	}//setRandomizedOrderFromAnswer


	/**
	 * Name is the prefix, survey id, a dash and respondent id, with nulls left out. Example:
	 * survey "s12" and respondent "r9" give "cpoint-s12-r9".
	 */
	public static String makeFilename(String respondentId, String surveyId) {
		StringBuilder filenameBuffer = new StringBuilder(CHEKCPOINT_PREFIX);
		if (surveyId != null) filenameBuffer.append(surveyId);  
		filenameBuffer.append("-");
		if (respondentId != null) filenameBuffer.append(respondentId);  
		String filename = filenameBuffer.toString();
		return filename;
	}

	/**
	 * Loads the checkpoint only to release its media references, then deletes the file. The
	 * three-argument resume used here also reapplies the stored item orders to surveyObject's
	 * tree.
	 */
	public static void invalidateCheckpoint(CompassSurveyObject surveyObject,
			ReactorSection reactorSection, SurveyHandler surveyHandler) {
		
		if (dataDirectory == null)
			return;

		if (respondentId == null)
			return;

		String cachedFilename = makeFilename(respondentId, surveyObject.getSurveyId());
		File storeFile = new File(dataDirectory, cachedFilename);
		
		ClientLog.details(TAG, "invalidateCheckpoint: survey: "
				+ surveyObject.getSurveyId() + " file: " + storeFile.getAbsolutePath());	
		SurveyInstance checkpoint = resume(surveyObject, reactorSection, surveyHandler);
		if (checkpoint != null) {
			checkpoint.releaseMediaAnswers();
		}
		if (storeFile.exists())
			storeFile.delete();
	}
	
	/**
	 * Same as the overload above for callers that only have the survey id; a bare survey object is
	 * built from the id so the checkpoint can be read.
	 */
	public static void invalidateCheckpoint(String surveyId,
			ReactorSection reactorSection, SurveyHandler surveyHandler) {
		
		if (dataDirectory == null)
			return;

		if (respondentId == null)
			return;

		String cachedFilename = makeFilename(respondentId, surveyId);
		File storeFile = new File(dataDirectory, cachedFilename);
		
		ClientLog.details(TAG, "invalidateCheckpoint: survey: "
				+ surveyId + " file: " + storeFile.getAbsolutePath());	
		SurveyInstance checkpoint = resume(new CompassSurveyObject(surveyId), reactorSection, surveyHandler);
		if (checkpoint != null) {
			checkpoint.releaseMediaAnswers();
		}
		if (storeFile.exists())
			storeFile.delete();
	}
	
	/**
	 * Uses this instance's survey object, section and handler.
	 */
	public void invalidateCheckpoint() {
		invalidateCheckpoint(surveyObject, getSection(), surveyHandler);
	}

	/**
	 * Deletes every checkpoint file in the directory, whatever respondent it belongs to.
	 */
	public static void clearCheckpoints() {
		if (dataDirectory == null)
			return;
		File[] list = dataDirectory.listFiles(new FilenameFilter() {
			@Override 
			public boolean accept(File dir, String name) {
				return name.startsWith(CHEKCPOINT_PREFIX);
			}
		});

		StringBuilder deleted = new StringBuilder();
		for (File f : list) {
			if (f.exists()) {
				deleted.append(f.getAbsolutePath()).append(' ');
				f.delete();
			}
		}
		ClientLog.details(TAG, "clearCheckpoints: deleted: " + deleted.toString());
	}

	public static List<String> listCheckpoints() {
		final List<String> stored = new ArrayList<String>();
		if (dataDirectory == null)
			return stored;
		if (respondentId == null)
			return stored;
		// The filter collects the survey ids and accepts no file
		dataDirectory.listFiles(new FilenameFilter() {
			// The filter is used only to visit names: it records survey ids and always rejects, so
			// listFiles' result is not needed.
			@Override 
			public boolean accept(File dir, String name) {
				// Only this respondent's files count. Example: "cpoint-s12-r9" splits into
				// "cpoint", "s12" and "r9", giving "s12".
				if (name.startsWith(CHEKCPOINT_PREFIX) && name.endsWith("-" + respondentId)) {
					String[] parts = name.split("-", 3);
					if ( parts.length > 2) {
						String entry = parts[1];
						if (entry != null)
							stored.add(entry);
					}
				}
				return false;
			}
		});
		return stored;
	}

	/**
	 * Reads quotas.<key> from the survey's quota JSON, which lists answer ids under "questions"
	 * and limit objects under "limits". Only the answer of the first listed question is compared:
	 * for each of its selected answer ids the first limit whose first choice equals it is checked,
	 * and a limit of "0" returns "1". Example: selection "c2" with limit {choices: ["c2"], limit:
	 * "0"} gives "1". Missing parts or JSON errors give "0".
	 */
	public String isOverQuota(String key)
	{
		if(key == null || key.length() == 0)
			return "0";

		JSONObject json;

		try
		{

			json = surveyObject.getQuota();

			if (json == null)
				return "0";

			json = json.getJSONObject("quotas").optJSONObject(key);
			if (json == null)
				return "0";

			JSONArray array = json.optJSONArray("questions");
			if (array == null)
				return "0";

			AnswerPacket[] questions = new AnswerPacket[array.length()];
			for (int i = 0; i < array.length(); i++)
				questions[i] = getAnswer(array.getString(i));

			array = json.optJSONArray("limits");
			if (array == null)
				return "0";

			if (questions[0] == null)
				return "0";

			String[] answers = questions[0].getSelectedStringAnswerIds();
			for (int i = 0; i < answers.length; i++)
			{
				for (int j = 0; j < array.length(); j++)
				{
					JSONObject object = array.getJSONObject(j);
					if (answers[i].equals(object.getJSONArray("choices").getString(0)))
					{
						if ("0".equals(object.getString("limit")))
							return "1";
						break;
					}
				}
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return "0";
		}

		return "0";
	}

	/**
	 * Returns the object itself when it is a TextInput, otherwise the first TextInput among a
	 * form's items, or null.
	 */
	public TextInput getTextInputForContentObject(ContentObject targetObject)
	{
		// Textinput object, just return it
		if (targetObject instanceof TextInput)
			return (TextInput) targetObject;

		// Form object, scan for first child which is a text input
		if (targetObject instanceof Form)
		{
			Form form = (Form) targetObject;
			for (int i = 0; i < form.formItems.length; i++)
			{
				ContentObject child = reactorSection.getObject(form.formItems[i].objectId);
				if (child instanceof TextInput)
					return (TextInput) child;
			}
		}
		return null;
	}
	
	/**
	 * Same search as getTextInputForContentObject, for DateInput.
	 */
	public DateInput getDateInputForContentObject(ContentObject targetObject)
	{
		// DateInput object, just return it
		if (targetObject instanceof DateInput)
			return (DateInput) targetObject;

		// Form object, scan for first child which is a date input
		if (targetObject instanceof Form)
		{
			Form form = (Form) targetObject;
			for (int i = 0; i < form.formItems.length; i++)
			{
				ContentObject child = reactorSection.getObject(form.formItems[i].objectId);
				if (child instanceof DateInput)
					return (DateInput) child;
			}
		}
		return null;
	}

	/**
	 * Same search as getTextInputForContentObject, for ChoiceInput.
	 */
	public ChoiceInput getChoiceInputForContentObject(ContentObject targetObject)
	{
		// ChoiceInput object, just return it
		if (targetObject instanceof ChoiceInput)
			return (ChoiceInput) targetObject;

		// Form object, scan for first child which is a choice input
		if (targetObject instanceof Form)
		{
			Form form = (Form) targetObject;
			for (int i = 0; i < form.formItems.length; i++)
			{
				ContentObject child = reactorSection.getObject(form.formItems[i].objectId);
				if (child instanceof ChoiceInput)
					return (ChoiceInput) child;
			}
		}
		return null;
	}

	/**
	 * Same as getDateInputForContentObject, after resolving the item's invoke target to a content
	 * object.
	 */
	public DateInput getDateInputForItemId(String itemId) {
		ContentObject targetObject = reactorSection.getObject(getInvokeTarget(itemId));
		// DateInput object, just return it
		if (targetObject instanceof DateInput)
			return (DateInput) targetObject;

		// Form object, scan for first child which is a date input
		if (targetObject instanceof Form) {
			Form form = (Form) targetObject;
			for (int i = 0; i < form.formItems.length; i++) {
				ContentObject child = reactorSection.getObject(form.formItems[i].objectId);
				if (child instanceof DateInput) {
					return (DateInput) child;
				}
			}
		}
		return null;
	}

	/**
	 * An empty menu id means the newest Menu on the stack, and "" is returned when there is none.
	 * The state is read from the global variable "menustate:<menu>.<var>", falling back to
	 * "menustate:<menu>" when that is empty. Example: menu "m1" and var "3" read "menustate:m1.3"
	 * first.
	 */
	public String getMenuStateFromAnswer(String menuId, String varId, boolean ignoreLoops) {
		GlobalVariables globalVars = (GlobalVariables) getSection().getReactorController().getRegisteredPlugin(GlobalVariables.class);
		String answer = "";

		if (menuId == null || menuId.isEmpty()) {
			Menu parentMenu = findPreviousMenuOnQuestionstack();
			if (parentMenu == null) {
				return answer;
			}
			menuId = parentMenu.getProperty("ls-menu-id");
		}

		try {
			String globalMenuStateVar = "menustate:" + menuId + "." + varId ; 

			answer = globalVars.getGlobalVar(globalMenuStateVar, this);
			
			if (answer == null || answer.equals("")) {
			   // No state stored for this item, fall back to the state of the whole menu
			   answer = globalVars.getGlobalVar("menustate:" + menuId, this);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return answer;
	}

	/**
	 * Writes {"value": value} under "menustate:<menu>.<var>" into the respondent state for this
	 * survey, then reloads a visible menu so the new state shows at once. The current UI is cast
	 * to Re4ctorViewController.
	 */
	public void setMenuState(String menuId, String varId, String value, boolean ignoreLoops) {
		
		if (menuId == null || menuId.isEmpty()) {
			Menu parentMenu = findPreviousMenuOnQuestionstack();
			if (parentMenu == null) {
				return;
			}
			menuId = parentMenu.getProperty("ls-menu-id");
		}

		String globalMenuStateVar = "menustate:" + menuId + "." + varId ; 
		GlobalVariables globalVars = (GlobalVariables) getSection().getReactorController().getRegisteredPlugin(GlobalVariables.class);
		try {
			JSONObject jvalue = new JSONObject();
			jvalue.put("value", value);
			globalVars.applyGlobalVarToRespondentState(
					getSurveyObject().getSurveyId(),
					globalMenuStateVar, jvalue);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reload the items of the current menu
		Re4ctorViewController viewController = (Re4ctorViewController) reactorSection
				.getCurrentUI();
		if (viewController instanceof MenuViewController){
			((MenuViewController) viewController).reloadItems();
		}
	}

	/**
	 * Sets every existing item state of the menu, that is every global variable of this survey
	 * starting with "menustate:<menu>.", to stateId (default "1"). Items that never had a state
	 * are not created, and the menu-wide "menustate:<menu>" key is not touched.
	 */
	public void setAllMenuStates(String menuId, String stateId, boolean ignoreLoops) {
		GlobalVariables globalVars = (GlobalVariables) getSection().getReactorController().getRegisteredPlugin(GlobalVariables.class);
		if (stateId == null || stateId.equalsIgnoreCase("")) {
			stateId = "1"; // By default, we activate the items
		}

		if (menuId == null || menuId.isEmpty()) {
			Menu parentMenu = findPreviousMenuOnQuestionstack();
			if (parentMenu == null) {
				return;
			}
			menuId = parentMenu.getProperty("ls-menu-id");
		}

		String globalMenuStateVar = "menustate:" + menuId + ".";
		try {
			JSONObject dataJson = globalVars.globalVarsForSurveyWithId(getSurveyObject().getSurveyId());
			Iterator<String> dataItr = dataJson.keys();

			while (dataItr.hasNext()) {
				String dataStr = dataItr.next();
				if (dataStr.startsWith(globalMenuStateVar)) {
					JSONObject jvalue = new JSONObject();
					jvalue.put("value", stateId);
					globalVars.applyGlobalVarToRespondentState(
							getSurveyObject().getSurveyId(),
							dataStr, jvalue);
				} // if
			} // while
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reload the items of the current menu
		Re4ctorViewController viewController = (Re4ctorViewController) reactorSection
				.getCurrentUI();
		if (viewController instanceof MenuViewController) {
			((MenuViewController) viewController).reloadItems();
		}
	}

	/**
	 * Searches from the stack top, not from the active index, so menus above a backed-up position
	 * are found as well.
	 */
	public Menu findPreviousMenuOnQuestionstack() {
		for (int i = questionStack.size() - 1 ; i >= 0 ; --i) {
			String itemTarget = getInvokeTarget(questionStack.get(i).getSurveyItem());
			ContentObject itemObject = reactorSection.getObject(itemTarget);
			if (itemObject instanceof Menu) {
				return (Menu) itemObject;
			}
		}
		return null;
	}

	/**
	 * Adds to the bottom stack entry; throws when the stack is empty.
	 */
	public void setFirstQuestionSubAnswer(AnswerPacket answerPacket) {
		getFirstQuestion().setAnswer(answerPacket);
	}
	
	/**
	 * True only for a non-null packet whose text equals the reset marker.
	 */
	public static boolean isResetAnswerPacket(AnswerPacket answerPacket) {
		if (answerPacket != null && answerPacket.inputAnswer != null
				&& answerPacket.inputAnswer.equals(ANSWER_PACKET_RESET_VALUE))
			return true;
		return false;
	}

	/**
	 * Removes the paused and resumed arrays but keeps the checkpoint time; the packet is rewritten
	 * only when something was removed. It runs after each saved menu round so the next round
	 * starts without pause history.
	 */
	public void resetSurveyPauseResumeTimeStamps() {
		try {
			AnswerPacket timeStampPacket = surveyPropertyAnswers.getAnswer(PROPERTY_ANSWER_SURVEY_TIMESTAMPS);
			if (timeStampPacket == null)
				return;
			JSONObject timeStampObject = new JSONObject(timeStampPacket.inputAnswer);
			boolean changed = timeStampObject.has(JSON_ARRAY_PAUSED_TIMESTAMPS);
			if (changed)
				timeStampObject.remove(JSON_ARRAY_PAUSED_TIMESTAMPS);
			changed = timeStampObject.has(JSON_ARRAY_RESUMED_TIMESTAMPS)? true : changed;
			if (changed)
				timeStampObject.remove(JSON_ARRAY_RESUMED_TIMESTAMPS);
			if (!changed)
				return;
			timeStampPacket = new AnswerPacket(getSection().getId(), PROPERTY_ANSWER_SURVEY_TIMESTAMPS, timeStampObject.toString());
			surveyPropertyAnswers.setAnswerPacket(timeStampPacket);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The checkpoint key stores a single time that is overwritten. Other keys append the current
	 * time to their array. A resume is first paired with a pause: when the two arrays have equal
	 * length and a checkpoint time exists, that time is appended to the paused array, unless it
	 * already is the last pause, in which case the last resume is overwritten instead of appended.
	 */
	public void addSurveyTimeStamp(String action)
	{
		try {
			AnswerPacket timeStampPacket = surveyPropertyAnswers.getAnswer(PROPERTY_ANSWER_SURVEY_TIMESTAMPS);
			JSONObject timeStampObject = new JSONObject();
			if (timeStampPacket != null)
				timeStampObject = new JSONObject(timeStampPacket.inputAnswer);
			
			if (action.equals(JSON_OBJECT_LATEST_CHECKPOINT_TIMESTAMP)) {
				timeStampObject.put(action, System.currentTimeMillis());
			} else {
				JSONArray timeStamps;
				boolean equalsCheckpoint = false;			
				if (action.equals(JSON_ARRAY_RESUMED_TIMESTAMPS)) {
					JSONArray pausedJsonArray = timeStampObject.optJSONArray(JSON_ARRAY_PAUSED_TIMESTAMPS);
					JSONArray resumedJsonArray = timeStampObject.optJSONArray(JSON_ARRAY_RESUMED_TIMESTAMPS);
					long latestCheckpointTimeStamp = timeStampObject.optLong(JSON_OBJECT_LATEST_CHECKPOINT_TIMESTAMP);
					int pausedLength = 0;
					if(pausedJsonArray == null) {
						pausedJsonArray = new JSONArray();
					} else {
						pausedLength = pausedJsonArray.length();
					}
					int resumedLength = 0;
					if(resumedJsonArray == null) {
						resumedJsonArray = new JSONArray();
					} else {
						resumedLength = resumedJsonArray.length();
					}
					// Example: paused [100], resumed [150] and checkpoint 200; a resume at 300
					// gives paused [100, 200] and resumed [150, 300]. A further resume at 400 with
					// no new checkpoint finds the last pause equal to 200 and gives resumed [150,
					// 400].
					if( pausedLength == resumedLength && latestCheckpointTimeStamp != 0) {
						long lastPauseStamp = pausedLength != 0  ? pausedJsonArray.optLong(pausedJsonArray.length()-1 ) : 0;
						if ( lastPauseStamp == latestCheckpointTimeStamp) {
							equalsCheckpoint = true;
						} else {
							pausedJsonArray.put(latestCheckpointTimeStamp);
							timeStampObject.put(JSON_ARRAY_PAUSED_TIMESTAMPS, pausedJsonArray);
						}
					}
				}
				
				timeStamps = timeStampObject.optJSONArray(action);
				if(timeStamps == null) {
					timeStamps = new JSONArray();
				}
				
				long nowTimeStamp = System.currentTimeMillis();
				if (equalsCheckpoint && timeStamps.length() != 0) {
					timeStamps.put(timeStamps.length()-1, nowTimeStamp);
				} else {				
					timeStamps.put(nowTimeStamp);
				}			
				timeStampObject.put(action, timeStamps);
			}		
			
			timeStampPacket = new AnswerPacket(getSection().getId(), PROPERTY_ANSWER_SURVEY_TIMESTAMPS, timeStampObject.toString());
			surveyPropertyAnswers.setAnswerPacket(timeStampPacket);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Text inputs get a new MultiLineTextInputController for the handler; other objects pass null.
	 */
	@Override
	public boolean next(ContentObject object) {
		UserInterface currentUI = null; 
		if (object instanceof TextInput)
			currentUI = new MultiLineTextInputController();
		return surveyHandler.gotoNext(currentUI, reactorSection);
	}

	@Override
	public void saveAnswer(AnswerPacket ansPacket)
	{
		// Goes through the handler's current survey instance, which need not be this one, and logs
		// that instance's state.
		surveyHandler.getCurrentSurveyInstance().setActiveQuestionMainAnswer(ansPacket);
		surveyHandler.getCurrentSurveyInstance().dumpSurveyStatus();
	}

	/**
	 * The current UI is used unless the object is a text input, which gets a new
	 * MultiLineTextInputController.
	 */
	@Override
	public void previous(ContentObject object, boolean invalidate){
		UserInterface currentUI = null;
		currentUI = reactorSection.getCurrentUI();
		if(object instanceof TextInput){
			currentUI = new MultiLineTextInputController();
		}
		surveyHandler.gotoPrevious(currentUI, reactorSection, invalidate);
	}

	/**
	 * Returns the text of the active question's main answer, or null when it has none; a question
	 * must be active.
	 */
	@Override
	public String setInitialValueFromAnswerPacket(){
		AnswerPacket mainAnswerPacket = getAnswer(
				getActiveQuestion().getMainAnswerId());
		if (mainAnswerPacket != null) {
			return (String) mainAnswerPacket.inputAnswer;
		}
		return null;
	}

	/**
	 * The "__" prefix selects the internal command form that runConditionAction also forwards.
	 */
	@Override
	public void invokeTarget(String invokeParam, ContentObject object) {
		String invocationString = "__" + invokeParam;
		UserInterface currentUI = null;
		if (object instanceof TextInput)
			currentUI = new MultiLineTextInputController();
		reactorSection.invokeTarget(invocationString, currentUI);
	}

	@Override
	public boolean isBackButtonDisabled() {
		return surveyObject.isBackButtonDisabled();
	}

	@Override
	public boolean isAutoAdvance(){
		return surveyObject.isAutoAdvance();
	}

	@Override
	public String getSurveyMenuItemStateFromAnswer(String menuId, String varId, boolean ignoreLoops) {
		return getMenuStateFromAnswer(menuId, varId, ignoreLoops);
	}

	/**
	 * Same lookup as setInitialValueFromAnswerPacket, returning the packet itself.
	 */
	@Override
	public AnswerPacket getAnswerPacket() {
		AnswerPacket mainAnswerPacket = getAnswer(
				getActiveQuestion().getMainAnswerId());
		if (mainAnswerPacket != null) {
			return mainAnswerPacket;
		}
		return null;
	}

	/**
	 * @return the dataDirectory
	 */
	public static File getDataDirectory() {
		return dataDirectory;
	}

	public static String getRespondentId() {
		return respondentId;
	}

	/**
	 * @param dataDirectory the dataDirectory to set
	 */
	public static void setDataDirectory(File dataDirectory) {
		// A null directory turns checkpointing, resuming, invalidation and listing off.
		SurveyInstance.dataDirectory = dataDirectory;
	}

	/**
	 * @param respondentId the respondentId to set
	 */
	public static void setRespondentId(String respondentId) {
		// Changes the checkpoint file name for resume, invalidation, listing and instances that
		// have not yet checkpointed.
		SurveyInstance.respondentId = respondentId;
	}

	/**
	 * @return the activeQuestionStackIndex
	 */
	public int getActiveQuestionStackIndex() {
		return activeQuestionStackIndex;
	}

	@Override
	public AutoConditionBean getAutoConditionBean() {
		return autoConditionBean;
	}

	@Override
	public QuestionInstance getCurrentlyShowingQuestion() {
		return currentlyShowingQuestion;
	}

	/**
	 * @return the entryType
	 */
	public String getEntryType() {
		return entryType;
	}

	/**
	 * @return the expressionEvaluator
	 */
	public SurveyExpressionEvaluator getExpressionEvaluator() {
		return expressionEvaluator;
	}

	public ReactorSection getSection() {
		return reactorSection;
	}
	
	/**
	 * @return the surveyHandler
	 */
	public SurveyHandler getSurveyHandler() {
		return surveyHandler;
	}

	public CompassSurveyObject getSurveyObject() {
		return surveyObject;
	}

	public AnswerList getSurveyPropertyAnswers() {
		return surveyPropertyAnswers;
	}

	@Override
	public AutoConditionBean removeAutoConditionBean() {
		AutoConditionBean autoConditionBean2 = autoConditionBean;
		autoConditionBean = null;
		return autoConditionBean2;
	}
	/**
	 * @param activeQuestionStackIndex the activeQuestionStackIndex to set
	 */
	public void setActiveQuestionStackIndex(int activeQuestionStackIndex) {
		// No bounds check; out-of-range values make getActiveQuestion return null.
		this.activeQuestionStackIndex = activeQuestionStackIndex;
	}

	public void setCurrentlyShowingQuestion(
			QuestionInstance currentlyShowingQuestion) {
		this.currentlyShowingQuestion = currentlyShowingQuestion;
	}
	/**
	 * @param entryType the entryType to set
	 */
	public void setEntryType(String entryType) {
		this.entryType = entryType;
	}
	
	/**
	 * @param surveyHandler the surveyHandler to set
	 */
	public void setSurveyHandler(SurveyHandler surveyHandler) {
		this.surveyHandler = surveyHandler;
	}
	
	/**
	 * One visit of one survey item. It is an inner class, so item lookup, media release and
	 * setMainAnswer use the enclosing instance's survey object and section.
	 */
	public class QuestionInstance implements Storable
	{
		/**
		 * Answers set while this question was active, including the main answer and any var and
		 * cvar variables.
		 */
		AnswerList answerList = new AnswerList();
		/**
		 * Set when the question was actually shown; gotoNext and gotoPrevious skip instances where
		 * it is false.
		 */
		boolean preconditionValidated = false;
		/**
		 * Raised by evaluatePostConditions so the question's cvars become visible to variable
		 * lookups.
		 */
		boolean isDoingPostconditions = false;
		String itemId;
		/**
		 * The item id with the loop prefix of the iteration, kept apart from itemId so repeated
		 * iterations store separate answers.
		 */
		String mainAnswerId;
		LoopState loopState;

		/**
		 * Used by fetchObject, which fills every field from the stream.
		 */
		public QuestionInstance()
		{
		}

		public QuestionInstance(String itemId,
				String mainAnswerId, LoopState loopState) {
			this.itemId = itemId;
			this.mainAnswerId = mainAnswerId;
			this.loopState = loopState;
		}
		
		/**
		 * Releases the files of top-level media packets in this question's answers.
		 */
		public void releaseAnswerPackets()
		{
			for (AnswerPacket packet : answerList.answerPackets) {
				if(packet instanceof MediaAnswerPacket) {
					getSection().getReactorController().getAnswerStorage().releaseAnswer(((MediaAnswerPacket) packet).getFilePath());
				}
			}
		}

		/**
		 * Looks the item up by id on every call; null when the tree has no such item.
		 */
		public CompassSurveyItem getSurveyItem() {
			return surveyObject.surveyItemsRoot.findQuestion(itemId);
		}

		public AnswerPacket getMainAnswer() {
			return answerList.getAnswer(mainAnswerId);
		}

		/**
		 * Rewrites the packet's section and id to the survey answer section and this question's
		 * main answer id before storing it, so callers' packets are changed too.
		 */
		public AnswerPacket setMainAnswer(AnswerPacket att) {
			att.answerSection = surveyObject
					.getAnswerSectionId();
			att.answerId = mainAnswerId;
			return answerList.setAnswerPacket(att);
		}

		public AnswerPacket getAnswer(String answerId) {
			return answerList.getAnswer(answerId);
		}

		public AnswerPacket[] getAnswerArray() {
			return answerList.getAnswerArray();
		}

		public AnswerPacket getAnswerEndingWith(String answerId) {
			return answerList.getAnswerEndingWith(answerId);
		}

		public AnswerPacket getAnswerStartsWith(String answerId) {
			return answerList.getAnswerStartsWith(answerId);
		}

		public void setAnswer(AnswerPacket atp) {
			answerList.setAnswerPacket(atp);
		}

		/**
		 * loopState must be set; instances built with the no-argument constructor get it only from
		 * fetchObject.
		 */
		@Override
		public void storeObject(DataOutputStream stream) throws IOException {
			stream.writeUTF(itemId);
			stream.writeUTF(mainAnswerId);
			answerList.storeObject(stream);
			loopState.storeObject(stream);
			stream.writeBoolean(preconditionValidated);
		}

		/**
		 * Reads in the order storeObject writes; a new LoopState is made for each instance.
		 */
		@Override
		public void fetchObject(DataInputStream stream) throws IOException {
			itemId = stream.readUTF();
			mainAnswerId = stream.readUTF();
			answerList.fetchObject(stream);
			loopState = new LoopState();
			loopState.fetchObject(stream);
			preconditionValidated = stream.readBoolean();
		}

		public String getMainAnswerId() {
			return this.mainAnswerId;
		}

		public boolean isValidated() {
			return preconditionValidated;
		}
		
		public void setValidated(boolean validated) {
			preconditionValidated = validated;
		}
	}

	/**
	 * Plain holder for an autocondition's if and then attributes, delay, timer and section;
	 * nothing in this class schedules it.
	 */
	public class AutoConditionBean {
		private String ifAttribute;
		private String thenAttribute;
		private int delayAttribute;
		private Timer timer;
		
		private ReactorSection reactorSection;
		
		public AutoConditionBean(String ifAttribute, String thenAttribute, int delayAttribute, Timer timer, ReactorSection reactorSection) {
			this.ifAttribute = ifAttribute;
			this.thenAttribute = thenAttribute;
			this.delayAttribute = delayAttribute;
			this.timer = timer;
			this.reactorSection = reactorSection;
		}

		public int getDelayAttribute() {
			return delayAttribute;
		}

		public String getIfAttribute() {
			return ifAttribute;
		}

		public ReactorSection getReactorSection() {
			return reactorSection;
		}

		public String getThenAttribute() {
			return thenAttribute;
		}

		public Timer getTimer() {
			return timer;
		}
	}

}
