/*
 * Runs an ordered survey whose items are read from a data stream; each item may carry a condition
 * that is checked against the answers collected so far, and navigation moves currentItem forward
 * or back past items whose condition rejects them. getFirstObjectId (or resetSurvey) has to run
 * first because it stores the ReactorSection that every object lookup needs. getNextObjectId then
 * pushes visited indices onto invocationHistory, and getPreviousObjectId pops them. Answers live
 * in answerPackets, indexed like surveyItems; questionAnswered fills them, and the condition
 * evaluator, the summary text and getSurveyAnswerPacket (which bundles them for upload) read them.
 * Items named "__groupinput(...)" are resolved at display time to a shared input question that is
 * relabelled for each item, and such items can be generated from an earlier multi-choice answer,
 * while saveState and restoreState persist position, answers and the one-shot end target.
 */
package com.dorvovik.content;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.plugin.SectionListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.Vector;

public class SurveyObject extends ContentObject {

	/**
	 * Set when navigation runs past the last item. While it is set, getFirstObjectId returns
	 * answerOnceTarget, if that is non-empty, instead of restarting. resetSurvey clears it, and
	 * saveState and restoreState carry it.
	 */
	public boolean surveyFinished;
	/**
	 * Ordered items shown by the survey. The constructor and generateItemsFromAnswer keep
	 * answerPackets at the same length so that both arrays share one index.
	 */
	public SurveyItem surveyItems[];
	/**
	 * Index of the item being shown. It is -1 after getPreviousObjectId backs out before the first
	 * visited item, and surveyItems.length once navigation has run past the end.
	 */
	public int currentItem;
	/**
	 * Returned by getCurrentObjectId at the end of the survey when no one-shot nextEndTarget is
	 * pending.
	 */
	public String endTarget;
	public String scheduleId;
	public String sectionId;
	public int roundNumber;
	public ReactorSection reactorSection;
	/**
	 * Returned by getFirstObjectId instead of the first item when the survey is already finished;
	 * null or empty disables this.
	 */
	public String answerOnceTarget;

	/**
	 * Milliseconds since the epoch. It stays -1 until getFirstObjectId first runs, and only that
	 * first call sets it, so coming back to the survey keeps the original start.
	 */
	public long surveyStartTime;
	/**
	 * While this is -1, getSurveyAnswerPacket reports the moment the packet is built as the client
	 * end time.
	 */
	public long surveyEndTime = -1;

	public static final String POSTCONDITION_PREFIX = "postcondition";

	public static final String PROPERTY_POSTCONDITION_QUIZNEXT = POSTCONDITION_PREFIX
			+ "_quiznext";

	/**
	 * Answer for each item by index, null while unanswered; resetAnswer, resetAnswersBetween and
	 * resetSurvey clear entries.
	 */
	public AnswerPacket answerPackets[];
	public String uploadSuccessTarget, uploadFailTarget;
	/**
	 * One-shot override for the end target, set through setField("nextendtarget").
	 * getCurrentObjectId returns it once at the end and then nulls it, and saveState persists it.
	 */
	public String nextEndTarget = null;

	public static final String TARGET_SUFFIX = "-target";

	/**
	 * Comma-separated ids of the input questions through which "__groupinput" items are shown.
	 */
	public static final String PROPERTY_INPUT_OBJECT = "input-obj";
	/**
	 * Set on the resolved input question (or its Form) to the id built by getGroupAnswerQuestionId
	 * for the item being shown.
	 */
	public static final String PROPERTY_ANSWER_QUESTION_ID = "answer_qid";
	public static final String PROPERTY_MANDATORY_ANSWERS = "mandatory-answers";

  public static final String PROPERTY_PREVIOUS_TARGET = "previous-target";

	public static final String TARGET_MACRO_SET_QUIZ_ANSWER = "setquizanswer";
	public static final String TARGET_MACRO_SAVE_SURVEY = "savesurvey";
	public static final String TARGET_MACRO_UPLOAD_SAVED_SURVEY = "uploadsavedsurvey";
	public static final String TARGET_MACRO_CLEAR_SAVED_SURVEY = "clearsavedsurvey";
	public static final String TARGET_MACRO_HAS_SAVED_ENTRIES = "hassavedentries";

	public static final String TARGET_MACRO_QUIZ_SAVE = "quizsave";
	public static final String TARGET_MACRO_QUIZ_UPLOAD_SAVED = "quizuploadsaved";
	public static final String TARGET_MACRO_QUIZ_UPLOAD = "quizupload";
	public static final String TARGET_MACRO_QUIZ_HAS_SAVED = "quizhassaved";
	public static final String TARGET_MACRO_QUIZ_CLEAR_SAVED = "quizclearsaved";
	public static final String TARGET_MACRO_QUIZ_NEXT = "quiznext";
	public static final String TARGET_MACRO_QUIZ_PREVIOUS = "quizprevious";
	public static final String TARGET_MACRO_QUIZ_JUMP = "quizjump";
	public static final String TARGET_MACRO_QUIZ_ANSWER = "quizanswer";
	public static final String TARGET_MACRO_QUIZ_RESET = "quizreset";

	/**
	 * Stack of visited item indices held as decimal strings. getNextObjectId and jumpToItemId push
	 * onto it, getPreviousObjectId pops, and setSurveyDebugging and getPreviousObjId peek at the
	 * top.
	 */
	public Vector invocationHistory;

	/**
	 * Property on an item's content object that replaces its title in getAnswerSummaryString.
	 */
	public static final String PROPERTY_SUMMARY_LABEL = "summary-label";
	/**
	 * Comma-separated name=value list that getSurveyAnswerPacket adds as extra answers.
	 */
	public static final String PROPERTY_ADDITIONAL_ANSWERS = "additional-answers";
	/**
	 * Comma-separated ids of multi-choice questions whose selected choices generateItemsFromAnswer
	 * turns into items; if the property is present, getFirstObjectId runs that generation.
	 */
	public static final String PROPERTY_GENERATE_FROM_QUESTION_ANSWER = "generate-from-answer";
	/**
	 * Comma-separated ids of questions whose selected choice ids are left out of generation.
	 */
	public static final String PROPERTY_EXCLUDE_FROM_QUESTION_ANSWER = "exclude-from-answer";

	/**
	 * Comma-separated ids of choice questions; when set, only choice ids occurring in those
	 * questions are generated.
	 */
	public static final String PROPERTY_GENERATE_IF_EXISTS_IN_CONTENT_ITEM = "generate-if-exists-in-content-item";

	/**
	 * Raw id of the current item, without the "__groupinput" resolution that getCurrentObjectId
	 * performs; null when the index lies before the start or past the end.
	 */
	public String getCurrentItemId() {
		if (currentItem < 0 || currentItem >= surveyItems.length)
			return null;

		return surveyItems[currentItem].objId;
	}

	public String getCurrentObjectId() {
		// A negative index means navigation has backed out before the first item.
		if (currentItem < 0)
			return null;

		// Past the last item the survey counts as finished. A pending nextEndTarget is handed out
		// once and cleared; otherwise quiz macros are enabled on the section and endTarget is
		// returned.
		if (currentItem >= surveyItems.length) {

			surveyFinished = true;

			String nSrc = nextEndTarget;
			if (nSrc != null) {
				nextEndTarget = null;

				return nSrc;
			}

			reactorSection.quizMacrosEnabled = true;
			return endTarget;

		}

		String curObjId = surveyItems[currentItem].objId;

		ContentObject cObj = reactorSection.getObject(curObjId);

		// Sub-surveys get this survey as their parent so that getRootSurveyObject can climb to the
		// top; other objects may get a debugging title from setSurveyDebugging.
		if (cObj instanceof SurveyObject) {
			((SurveyObject) cObj).parentSurvey = this;
		} else {
			setSurveyDebugging(curObjId, cObj);			
		}

		// Group input items look like "__groupinput(base,choice)" or
		// "__groupinput(base,choice,input)". The object shown is an input question from
		// PROPERTY_INPUT_OBJECT, relabelled for the choice and given the group answer id, and the
		// id of that question is returned instead of the item id.
		if (curObjId.startsWith("__groupinput(")) {

			String inputQuestions[] = ReactorController.splitString(
					getProperty(PROPERTY_INPUT_OBJECT), ",");

			innerloop: for (int i = 0; i < inputQuestions.length; i++) {
				// With several input questions the item's third parameter names which one it
				// belongs to; other input questions are skipped. The id may have only two
				// parameters, in which case the first input question is used.
				if (inputQuestions.length > 1) {

					// Strips the prefix and closing parenthesis and splits on commas. For
					// "__groupinput(q.a,c3,in2)" ids becomes {q.a, c3, in2}, so only the input
					// question "in2" is used.
					String ids[] = ReactorController.splitString(
							ReactorController.replaceStr(ReactorController
									.replaceStr(curObjId, "__groupinput(", ""),
									")", ""), ",");

					String item = ids.length > 2 ? ids[2] : inputQuestions[i];

					if (!item.equals(inputQuestions[i])) {
						continue innerloop;
					}

				}

				ContentObject inputQuestionObj = reactorSection
						.getObject(inputQuestions[i]);

					// A Form is used only when it has exactly two form items, the first a
					// StringItem label and the second a TextInput; the new label goes on both of
					// them.
					if (inputQuestionObj instanceof Form) {

					Form inputQuestionForm = (Form) inputQuestionObj;

						if	(inputQuestionForm.formItems.length == 2) {

						ContentObject inputQuestion = reactorSection.getObject(inputQuestionForm.formItems[1].objectId);

						ContentObject items = reactorSection.getObject(inputQuestionForm.formItems[0].objectId);


						if((items instanceof StringItem) && (inputQuestion instanceof TextInput))
						{



							StringItem i1 = (StringItem) items;

							String newItemLabel;
							// The untouched text is cached in "original-txt" on first use. Each
							// later item then builds its label from the original rather than from
							// the label left by the previous item.
							String orgLabel = i1.getProperty("original-txt");

							if(orgLabel==null)
							{
								i1.setProperty("original-txt", i1.itemText);
								orgLabel = i1.itemText;
							} 

							// A "$altlabel" placeholder is replaced by the choice label; otherwise
							// the label goes on a new line, so "How often?" with the choice label
							// "Coffee" becomes "How often?\nCoffee".
							if(orgLabel.indexOf("$altlabel")!=-1)
							{
								newItemLabel = ReactorController.replaceStr(orgLabel,
										"$altlabel", getAutogenItemLabel(curObjId)); 

							} else {
								newItemLabel = orgLabel+"\n"+getAutogenItemLabel(curObjId);
							}

							i1.itemText = newItemLabel;

							((TextInput) inputQuestion).objectTitle = newItemLabel;

							// The redirect is stored on the Form itself, not on the TextInput
							// inside it.
							inputQuestionForm.setProperty(PROPERTY_ANSWER_QUESTION_ID,
									getGroupAnswerQuestionId(curObjId));

							Console.println("set qid redirect property on "
									+ inputQuestionForm.objectId + " to "
									+ inputQuestionForm
									.getProperty(PROPERTY_ANSWER_QUESTION_ID));

						}
					}


				} else if (inputQuestionObj instanceof TextInput) {

					((TextInput) inputQuestionObj).objectTitle = getAutogenItemLabel(curObjId);

					// A plain TextInput keeps no "original-txt": its title has just been replaced
					// by the choice label alone, and the redirect goes on the input itself.
					inputQuestionObj.setProperty(PROPERTY_ANSWER_QUESTION_ID,
							getGroupAnswerQuestionId(curObjId));

					Console.println("set qid redirect property on "
							+ "TextInput " + inputQuestionObj.objectId
							+ " to "
							+ inputQuestionObj.getProperty(PROPERTY_ANSWER_QUESTION_ID));

				} else if (inputQuestionObj instanceof ChoiceInput) {

					// ChoiceInput and MultiChoiceInput titles follow the same "original-txt"
					// caching and "$altlabel" rule as the Form label.
					ChoiceInput ci = (ChoiceInput) inputQuestionObj;

					String newItemLabel;
					String orgLabel = ci.getProperty("original-txt");

					if(orgLabel==null)
					{
						ci.setProperty("original-txt", ci.getTitle());
						orgLabel = ci.getTitle();
					}

					if(orgLabel.indexOf("$altlabel")!=-1)
					{
						newItemLabel = ReactorController.replaceStr(orgLabel,
								"$altlabel", getAutogenItemLabel(curObjId)); 
					} else {
						newItemLabel = orgLabel+"\n"+getAutogenItemLabel(curObjId);
					}

					ci.setTitle(newItemLabel);

					inputQuestionObj.setProperty(PROPERTY_ANSWER_QUESTION_ID,
							getGroupAnswerQuestionId(curObjId));

				} else if (inputQuestionObj instanceof MultiChoiceInput) {

					MultiChoiceInput mci = (MultiChoiceInput) inputQuestionObj;

					String newItemLabel;
					String orgLabel = mci.getProperty("original-txt");

					if(orgLabel==null)
					{
						mci.setProperty("original-txt", mci.getTitle());
						orgLabel = mci.getTitle();
					}

					if(orgLabel.indexOf("$altlabel")!=-1)
					{
						newItemLabel = ReactorController.replaceStr(orgLabel,
								"$altlabel", getAutogenItemLabel(curObjId)); 
					} else {
						newItemLabel = orgLabel+"\n"+getAutogenItemLabel(curObjId);
					}

					mci.setTitle(newItemLabel);

					inputQuestionObj.setProperty(PROPERTY_ANSWER_QUESTION_ID,
							getGroupAnswerQuestionId(curObjId));

				} else {
					// Unsupported types are only logged; their id is still returned below.
					Console.println("groupinput cannot be used for object "
							+ inputQuestions[i]);
				}

				// The first input question that matches ends the loop, whatever its type; if none
				// matches, the raw item id is returned.
				return inputQuestions[i];
			}
		}

		return curObjId;

	}

	public static String getShortItemId(String itemId)
	/* shorten a full id like ques.text2.foo to foo */
	{
		// An id without a dot is returned whole, and one that ends in a dot gives an empty string.
		int e = itemId.lastIndexOf('.');
		if (e == -1)
			return itemId;

		return itemId.substring(e + 1);
	}

	public static String getPreFixItemId(String itemId)
	/* shorten a full id like ques.text2.foo to ques.text2 */
	{
		// Without a dot the whole id is returned, so "foo" is its own prefix;
		// generateItemsFromAnswer builds sibling question ids from this prefix.
		int e = itemId.lastIndexOf('.');

		if (e == -1)
			return itemId;

		return itemId.substring(0, e);
	}

	/**
	 * Builds "<own short id>.<short question id>.<answer group id>.<answer group item id>" from
	 * this survey's id and the first three parameters of a group input id; resetAnswer matches
	 * answer ids against the same string.
	 */
	public String getGroupAnswerQuestionId(String curObjId) {
		return getShortItemId(objectId)	+ "."	/* the parent item unique id */
				+ getShortItemId(Script.getFirstParameter(curObjId)) + "." /* question id */
				+ Script.getSecondParameter(curObjId) + "." /* answer group id */
				+ Script.getThirdParameter(curObjId); /* answer group item id */
	}

	public SurveyObject getCurrentItemSubSurvey() {
		return getItemSubSurvey(currentItem);
	}

	/**
	 * Returns null when the section is not yet known, the index is out of range, or the item is
	 * not a SurveyObject.
	 */
	public SurveyObject getItemSubSurvey(int itemNr) {
		if (reactorSection == null)
			return null;

		if (itemNr < 0 || itemNr >= surveyItems.length)
			return null;

		String surveyId = surveyItems[itemNr].objId;

		ContentObject obj = reactorSection.getObject(surveyId);
		if (obj instanceof SurveyObject)
			return (SurveyObject) obj;
		else
			return null;

	}

	/**
	 * Rebuilds surveyItems as "__groupinput" items, one per chosen choice (and per input question
	 * in the plain-answer case), from the last answers of the questions in
	 * PROPERTY_GENERATE_FROM_QUESTION_ANSWER. Excluded choices are dropped, and any answer whose
	 * item id survives is carried over.
	 */
	private void generateItemsFromAnswer() {

		Console.println("generating survey items");

		String genID = getProperty(PROPERTY_GENERATE_FROM_QUESTION_ANSWER);
		String [] generate_from = ReactorController.splitString(genID,	",");
		String exclude_ids = getProperty(PROPERTY_EXCLUDE_FROM_QUESTION_ANSWER);
		String base_ex_obj [];
		String generate_in_ids = getProperty(PROPERTY_GENERATE_IF_EXISTS_IN_CONTENT_ITEM);
		String supp_opts [];

	if (exclude_ids != null) {
			base_ex_obj = ReactorController.splitString(exclude_ids, ",");
		} else {
			base_ex_obj = null;
		}

		if (base_ex_obj != null) {
			Console.println("exclude_generated_from_list count: " + base_ex_obj.length);
		}

		if (generate_in_ids != null)
			supp_opts = ReactorController.splitString(generate_in_ids, ",");
		else
			supp_opts = new String[0];

		// Numeric ids of every choice in the listed choice questions. A non-empty list acts as an
		// allow-list during generation; an empty one allows every choice.
		Vector additional_allowed = new Vector();

		for (int n = 0; n < supp_opts.length; n++) {

			ContentObject supressCheckObj = reactorSection.getObject(supp_opts[n]);

			if (supressCheckObj instanceof MultiChoiceInput) {
				MultiChoiceInput mci = (MultiChoiceInput) supressCheckObj;

				for (int i = 0; i < mci.choiceItems.length; i++) {
					int id = mci.choiceItems[i].getNumericId();

					additional_allowed.addElement(new Integer(id));

				}

			} else if (supressCheckObj instanceof ChoiceInput) {

				ChoiceInput ci = (ChoiceInput) supressCheckObj;

				for (int i = 0; i < ci.choiceItems.length; i++) {

					int id = ci.choiceItems[i].getNumericId();

					additional_allowed.addElement(new Integer(id));

				}

			}
		}

		// Numeric ids selected in the exclude questions: every selected id of a multi-choice
		// answer, or the answerNumber of a single-choice answer.
		Vector excludeItems = new Vector();

		if (base_ex_obj != null) {

				for (int n = 0; n < base_ex_obj.length + 0; n++) {

					ContentObject base_ex_cObj = reactorSection
							.getObject(base_ex_obj[n]);

					if (base_ex_cObj == null) {
						Console.println("Exclude base_ex_obj not found!");

					} else if (base_ex_cObj instanceof MultiChoiceInput) {
						MultiChoiceInput mci = (MultiChoiceInput) base_ex_cObj;

						if (mci.lastAnswer != null)
							Console.println("Exclude Generating from input id: "
									+ mci.objectId + " with answers: "
									+ mci.getChoiceSelects().length
									+ ", last answer: " + mci.lastAnswer);

						if (mci.lastAnswer != null) {

							if (mci.lastAnswer.getType() == ReactorPacket.PACKET_TYPE_MULTI_CHOICE_ANSWER) {

								AnswerPacket ap = (AnswerPacket) mci.lastAnswer;

								for (int i = 0; i < ap.answerIds.length; i++) {

									int answerid = ap.answerIds[i];

									boolean isSelected = ap.answerSelects[i];

									if (isSelected) {

										excludeItems.addElement(new Integer(answerid));

									} 
								}

							} else if (mci.lastAnswer.getType() == ReactorPacket.PACKET_TYPE_FORM_ANSWER) {
								Console.println("Not supported. Implement if needed!");


							} else {
								Console.println("Packet type not supported!");
							}

						}

					} else if (base_ex_cObj instanceof ChoiceInput) {
						ChoiceInput ci = (ChoiceInput) base_ex_cObj;

						if (ci.lastAnswer != null) {
							Console.println("Exclude Generating from input id: " + ci.objectId + " with lastAnswerId: " + ci.lastAnswer.answerId + ", last answer: " + ci.lastAnswer);

							if (ci.lastAnswer.getType() == ReactorPacket.PACKET_TYPE_CHOICE_ANSWER) {

							AnswerPacket ap = (AnswerPacket) ci.lastAnswer;

							Console.println("Exclude createItems ap is PACKET_TYPE_CHOICE_ANSWER!");

							Integer AnswerInt = new Integer(ap.answerNumber); 

							excludeItems.addElement(AnswerInt);
							Console.println("excludeItems: Added element: " + AnswerInt.intValue());
						}
					}


				} else { 
					Console.println("Input type not supported! input is: " + base_ex_cObj.toString());
				}
			}
		}  

		if (excludeItems.size() == 0) {
			Console.println("ExcludeItems does not contain any items!");
		} 

		Vector createItems = new Vector();

		// Only MultiChoiceInput bases that have a last answer produce items; missing questions and
		// other types are logged and skipped.
		for (int n = 0; n < generate_from.length; n++) {
			ContentObject cObj = reactorSection.getObject(generate_from[n]);

			if (cObj == null) {
				Console.println("Base question object not found");
				continue;
			}

			if (cObj instanceof MultiChoiceInput) {
				MultiChoiceInput mci = (MultiChoiceInput) cObj;

				if (mci.lastAnswer == null) {
					Console.println("generate_from: input.lastAnswer is null!");
					continue;
				}

				Console.println("generate_from: input.choiceItems.length: " + mci.choiceItems.length);
				
				int selectedAnswers[] = mci.lastAnswer.getSelectedAnswers();

				for (int j = 0; j < selectedAnswers.length; j++) {
				}

				// A form answer holds one packet per sub-question. The selected, non-excluded
				// choices of each multi-choice packet become two-parameter items, which
				// getCurrentObjectId later shows through the first input question.
				if (mci.lastAnswer.getType() == ReactorPacket.PACKET_TYPE_FORM_ANSWER) {


					Console.println("if (input.lastAnswer.getType() == ReactorPacket.PACKET_TYPE_FORM_ANSWER)");

					ReactorPacket aps [];

					aps = mci.lastAnswer.ansPackets;

					for (int n2=0;n2<aps.length;n2++)
					{

						AnswerPacket ap = (AnswerPacket) aps[n2];

						if (ap.getType() == ReactorPacket.PACKET_TYPE_MULTI_CHOICE_ANSWER) {
							Console.println("createItems ap is PACKET_TYPE_MULTI_CHOICE_ANSWER!");

							for (int i1 = 0; i1 < ap.answerIds.length; i1++) {

								int choiceItemId = ap.answerIds[i1];

								boolean excluded = false;
								inner: for (int i = 0; i < excludeItems.size(); i++) {
									if (choiceItemId == ((Integer) excludeItems
											.elementAt(i)).intValue()) {
										Console.println("EXCLUDE MATCH choiceItemId: " + choiceItemId);
										excluded = true;
										break inner;
									}
								}

								if (excluded)
									continue;

								if(!ap.answerSelects[i1])
									continue;

								String refId = ap.answerId;
								Console.println("refid: " + ap.answerId);

								//need to retrieve the base question to know whether the choice demands additional input or not.
								if(refId==null || refId.length() == 0)
								{
									Console.println("createItems refid is null or empty! for answer id: " + ap.answerId);
									continue;
								}

								// The base question is this survey's id prefix plus the last
								// segment of the packet's answer id, so objectId "s.part2" with
								// answerId "x.q7" gives "s.q7".
								String refs[] = ReactorController.splitString(refId, ".");

								String ref = refs[refs.length-1];

								String base_qid = getPreFixItemId(objectId)+"."+ref;

								Console.println("Retrieving multichoiceinput contentitem from base_qid: "+base_qid);

								MultiChoiceInput mciq = (MultiChoiceInput) reactorSection.getObject(base_qid);

								if(mciq==null)
								{
									Console.println("createItems mci is null! for base_qid: "+base_qid);
									continue;
								}

								// Choices marked "autogen-exclude" on the base question are never
								// generated.
								MenuItem mi = mciq.getMenuItemWithId(choiceItemId);

								boolean agio = mi.getBooleanProperty("autogen-exclude",false);

								if (agio)
									continue;

								// only choices listed in the allowed content items are generated
								if (additional_allowed.size() > 0) {

									boolean allowed = false;
									inner2: for (int j = 0; j < additional_allowed.size(); j++) {
										if (choiceItemId == ((Integer) additional_allowed
												.elementAt(j)).intValue()) {
											allowed = true;
											break inner2;
										}
									}

									if (!allowed)
										continue;
								}

								SurveyItem surveyItem = new SurveyItem();

								surveyItem.objId = "__groupinput("
									+ base_qid
									+ ","
									+ mi.objectId + ")";

								surveyItem.condition = "";

								Console.println("Adding "+"__groupinput("
									+ base_qid
									+ ","
									+ mi.objectId + ")");

								createItems.addElement(surveyItem);

							} 
						} else {
							Console.println("Current packet type not supported!");
						}

						
						
					}
				} else  {

					// In the plain-answer case every selected choice of the base question is
					// considered. agio ends up true when the choice is marked "autogen-exclude",
					// is in excludeItems, or is missing from a non-empty allow-list.
					for (int j = 0; j < mci.choiceItems.length; j++) {

						boolean agio = mci.choiceItems[j].getBooleanProperty("autogen-exclude", false);
						int choiceItemId = mci.choiceItems[j].getNumericId();

						inner: for (int i = 0; i < excludeItems.size(); i++) {
							if (choiceItemId == ((Integer) excludeItems
									.elementAt(i)).intValue()) {
								Console.println("EXCLUDE MATCH choiceItemId: " + choiceItemId);
								agio = true;
								break inner;
							}
						}

						if (additional_allowed.size() > 0 && !agio) { //exclude some choice ids

							agio = true;
							inner2: for (int i = 0; i < additional_allowed.size(); i++) {
								if (choiceItemId == ((Integer) additional_allowed
										.elementAt(i)).intValue()) {
									agio = false;
									break inner2;
								}

							}

						}

						if (mci.lastAnswer.isSelected(mci.choiceItems[j]
								.getNumericId())) {

							// copy the question to answer survey object
							if (!agio) {

								// One three-parameter item is made per input question, so two
								// selected choices with input-obj "in1,in2" give four items.
								String inputQuestions[] = ReactorController
										.splitString(
												getProperty(PROPERTY_INPUT_OBJECT),
												",");

								for (int k = 0; k < inputQuestions.length; k++) {
									SurveyItem surveyItem = new SurveyItem();

									surveyItem.objId = "__groupinput("
											+ generate_from[n]
											+ ","
											+ mci.choiceItems[j].objectId
											+ "," + inputQuestions[k] + ")";

									surveyItem.condition = "";

									createItems.addElement(surveyItem);
								}
							}

						}

					}
				}
			} else {


				Console.println("Base question is of an unsupported type");

				continue;
			}

		}

		int seasons = createItems.size();

		SurveyItem newSurveyItems[] = new SurveyItem[seasons];

		for (int n = 0; n < createItems.size(); n++) {
			newSurveyItems[n] = (SurveyItem) createItems.elementAt(n);
		}

		AnswerPacket[] newAnswers = new AnswerPacket[seasons];

		// Answers move with their item ids: an answer stored for an id that is generated again
		// lands at the new index, while new ids start unanswered. The inner loop reads surveyItems
		// with the bound of answerPackets, so it relies on both having the same length.
		for (int i = 0; i < seasons; i++)
			for (int j = 0; j < answerPackets.length; j++) {
				if (newSurveyItems[i].objId.equals(surveyItems[j].objId))
					newAnswers[i] = answerPackets[j];
			}

		// Both arrays are replaced together so that they stay index-aligned.
		surveyItems = newSurveyItems;
		answerPackets = newAnswers;

		dumpItems();

	}

	/**
	 * Returns the label of the choice named by the second parameter of a group input id, looked up
	 * in the base question named by the first parameter; null if the base is not a
	 * MultiChoiceInput or no choice matches.
	 */
	public String getAutogenItemLabel(String ans_obj_id) {

		String titleStr = null;
		String ansId = Script.getSecondParameter(ans_obj_id);
		String baseId = Script.getFirstParameter(ans_obj_id);

		ContentObject cObj = reactorSection.getObject(baseId);

		if (cObj instanceof MultiChoiceInput) {
			MultiChoiceInput ci = (MultiChoiceInput) cObj;
			for (int i = 0; i < ci.choiceItems.length; i++) {

				MenuItem mi = ci.getMenuItemWithId(ci.choiceItems[i].getNumericId());

				String genanscid = mi.getProperty("genansqid");

				String genanscopt = mi.getProperty("genanscid");

				// Choices carrying "genansqid" are matched only through their "genanscid"
				// property, never through their object id.
				if (genanscid != null) {

					String segments [] = ReactorController.splitString(genanscid, ".");

					String questionId = segments[segments.length-1];

					String myId = getPreFixItemId(objectId);

					if (genanscopt != null && genanscopt.equals(ansId))
					{
						titleStr = mi.itemLabel;
						break;
					}

				} else if (ci.choiceItems[i].objectId.equals(ansId)) {

					titleStr = ci.choiceItems[i].itemLabel;
					break;
				}

			}	
		}
		return titleStr;
	}


	public void dumpItems() {


		for (int i = 0; i < surveyItems.length; i++) {

			SurveyItem item = surveyItems[i];

		}

	}

	public String getFirstObjectId(ReactorSection refToReactorSection) {

		// Every later object lookup goes through this section, so this call has to come before any
		// other navigation.
		this.reactorSection = refToReactorSection;

		// A finished survey with a non-empty answerOnceTarget returns that target at once, leaving
		// items, index and history unchanged.
		if (surveyFinished) {
			if (answerOnceTarget != null && answerOnceTarget.length() > 0)
				return answerOnceTarget;
		}

		// check if we have any questions that generate this part of the
		// survey
		if (getProperty(PROPERTY_GENERATE_FROM_QUESTION_ANSWER) != null)
			generateItemsFromAnswer();

		// Starts from the first item on every call; the history is not cleared here.
		currentItem = 0;

		if (surveyStartTime == -1) {
			surveyStartTime = System.currentTimeMillis();
		}

		// Skips items whose condition rejects them. validateItemCondition accepts any out-of-range
		// index, so the loop stops at surveyItems.length at the latest, and getCurrentObjectId
		// then returns the end target.
		while (!validateItemCondition(currentItem)) {
			currentItem++;
		}

		return getCurrentObjectId();
	}

	/**
	 * The index is pushed before moving so that getPreviousObjectId can come back here. For
	 * example, from item 2 with items 3 and 4 rejected, the history gains "2" and item 5 is shown.
	 */
	public String getNextObjectId() {

		invocationHistory.addElement(Integer.toString(currentItem));

		currentItem++;

		while (!validateItemCondition(currentItem)) {
			currentItem++;
		}

		return getCurrentObjectId();
	}

	/**
	 * Pops indices until one whose condition still holds. Popped entries are dropped even when
	 * rejected, and an empty history leaves currentItem at -1 and returns null.
	 */
	public String getPreviousObjectId() {

		while (true) {

			if (invocationHistory.size() == 0) {
				currentItem = -1;
				return null;
			}

			currentItem = Integer.parseInt((String) invocationHistory
					.lastElement());

			removeLastInvocationHistoryItem();

			if (!validateItemCondition(currentItem))
				continue;
			else
				break;

		}

		return getCurrentObjectId();
	}

	public void removeLastInvocationHistoryItem() {

		// Does nothing on an empty history.
		if (invocationHistory.size() > 0)
			invocationHistory.removeElementAt(invocationHistory.size() - 1);

	}

	/**
	 * Peeks at the top of the history without popping it and returns the raw item id, without
	 * group input resolution.
	 */
	public String getPreviousObjId() {

		if (invocationHistory.size() > 0) {

			int prev = Integer.parseInt((String) invocationHistory
					.elementAt(invocationHistory.size() - 1));

			return surveyItems[prev].objId;
		} else
			return null;
	}

	/**
	 * Group items are compared through their derived answer id, and every match is cleared. A
	 * plain item is matched by its own id, the section's resetLastAnswer is also called, and the
	 * search stops at the first match.
	 */
	public void resetAnswer(String objectId) {

		for (int i = 0; i < surveyItems.length; i++) {

			if (surveyItems[i].objId.startsWith("__groupinput")) {

				String anss = getGroupAnswerQuestionId(surveyItems[i].objId);

				if (anss.equals(objectId)) {
					answerPackets[i] = null;
				}
			} else if (surveyItems[i].objId.equals(objectId)) {
				reactorSection.resetLastAnswer(this, objectId);

				answerPackets[i] = null;
				break;
			}
		}
	}

	/**
	 * Copies by index, so oldAnswers must not be longer than answerPackets; a shorter array leaves
	 * the remaining answers as they were.
	 */
	public void setAnswers(AnswerPacket oldAnswers[]) {
		for (int i = 0; i < oldAnswers.length; i++) {
			answerPackets[i] = oldAnswers[i];
		}
	}

	/**
	 * Clears the half-open range from fromInvocation up to but not including toInvocation; nothing
	 * happens when from is not below to.
	 */
	public void resetAnswersBetween(int fromInvocation, int toInvocation) {

		for (int i = fromInvocation; i < toInvocation; i++) {
			answerPackets[i] = null;
		}
	}

	/**
	 * The "quizreset" macro: puts the survey, and the sub-surveys among its items, back to the
	 * state the constructor leaves, clearing all answers and the section's last answers.
	 */
	public void resetSurvey(ReactorSection section) {

		this.reactorSection = section;

		surveyFinished = false;
		nextEndTarget = null;
		invocationHistory.removeAllElements();
		surveyStartTime = -1;
		surveyEndTime = -1;
		currentItem = 0;

		// Sub-surveys among the items are reset recursively with the same section.
		for (int i = 0; i < surveyItems.length; i++) {
			SurveyObject subSurvey = getItemSubSurvey(i);
			if (subSurvey != null)
				subSurvey.resetSurvey(section);
		}

		section.resetLastAnswers(this);
		resetAnswersBetween(0, answerPackets.length);
	}

	/**
	 * Moves to the first item with the given id without checking its condition and returns that
	 * raw id, or returns null and changes nothing if the id is absent. With resetAnswers, answers
	 * from the target up to but not including the current item are cleared, which only matters
	 * when jumping backwards. The current index is pushed so that going back returns here.
	 */
	public String jumpToItemId(String jumpItemId, boolean resetAnswers) {

		for (int i = 0; i < surveyItems.length; i++) {
			if (surveyItems[i].objId.equals(jumpItemId)) {

				if (resetAnswers)
					resetAnswersBetween(i, currentItem);

				invocationHistory.addElement(Integer.toString(currentItem));

				currentItem = i;

				return jumpItemId;
			}
		}

		return null;
	}

	/**
	 * Splits an expression that may contain ANDs and ORs into a vector where the
	 * ANDs and Ors are the seperators. Example: A != 2 AND [ B = 3 OR C <= 4 ]
	 * AND D >= 1 -> {A != 2, AND, [ B = 3 OR C <= 4 ], AND, D >= 1}
	 * 
	 * @param expression
	 * @return A Vector when all the ANDs and ORs (plus implicit ANDs from items
	 *         that do not have a AND or OR between them. The terms themselves
	 *         are not modified
	 */
	private Vector splitAndOrExpression(String expression) {

		expression = expression.trim();

		if (expression.length() == 0) {
			return new Vector();
		}

		StringBuffer term = new StringBuffer();
		Vector result = new Vector();
		int tree_level = 0;

		// Spaces are dropped wherever they occur, so "[ B = 3 OR C <= 4 ]" is stored as the single
		// term "B=3ORC<=4", which evaluateAndOrExpression later splits again on its OR.
		for (int c = 0; c < expression.length(); c++) {
			char ch = expression.charAt(c);

			// terms is the text gathered before the current character, trimmed of spaces and edge
			// commas.
			String terms = removeExcessSeparator(term.toString().trim());

			if (ch == '[') {
				if (terms.length() != 0 && tree_level == 0) {
					result.addElement(terms);
					term = new StringBuffer();
				} else if (tree_level != 0) {
					term.append(ch);
				}
				tree_level++;
			} else if (ch == ']') {
				tree_level--;
				if (terms.length() != 0 && tree_level == 0) {
					result.addElement(terms);
					term = new StringBuffer();
				} else if (tree_level != 0) {
					term.append(ch);
				}
			} else if ((ch == 'A' || ch == 'D')
					&& c == expression.length() - 1) {
				// An 'A' or 'D' that is the very last character is the action letter and becomes
				// its own element, so "x=1 AND y=2 A" gives {x=1, AND, y=2, A}.
				if (tree_level != 0) {
					Console.println("Invalid expression: " + expression);
					return new Vector();
				} else {
					if (terms.length() != 0) {
						result.addElement(terms);
						term = new StringBuffer();
						result.addElement(String.valueOf(ch));
					} else {
						result.addElement(String.valueOf(ch));
						term = new StringBuffer();
					}
				}
			} else if (expression.substring(c).startsWith("OR")) {
				if (tree_level == 0) {
					if (terms.length() != 0) {
						result.addElement(terms);
						term = new StringBuffer();
						result.addElement("OR");
					} else {
						result.addElement("OR");
						term = new StringBuffer();
					}
				} else {
					term.append("OR");
				}

				// Together with the loop increment this skips the whole "OR"; the AND branch does
				// the same with c += 2.
				c++;
			} else if (expression.substring(c).startsWith("AND")) {
				if (tree_level == 0) {
					if (terms.length() != 0) {
						result.addElement(terms);
						term = new StringBuffer();
						result.addElement("AND");
					} else {
						result.addElement("AND");
						term = new StringBuffer();
					}
				} else {
					term.append("AND");
				}
				c += 2;
			} else if (ch != ' ') {
				term.append(ch);
			}

		}

		if ((term.toString().trim()).length() != 0 && tree_level == 0)
			result.addElement(removeExcessSeparator(term.toString().trim()));

		// An unclosed '[' or a surplus ']' leaves tree_level non-zero, and the whole expression
		// then yields an empty vector.
		if (tree_level != 0) {
			Console.println("Invalid expression: " + expression);
			return new Vector();
		}

		return result;
	}

	/**
	 * Deletes any excess commas at the beginning or end of the string
	 */
	private String removeExcessSeparator(String terms) {

		String termsWithoutCommaAtEdges = terms.trim();

		while (termsWithoutCommaAtEdges.startsWith(","))
			termsWithoutCommaAtEdges = termsWithoutCommaAtEdges.substring(1);

		while (termsWithoutCommaAtEdges.endsWith(","))
			termsWithoutCommaAtEdges = termsWithoutCommaAtEdges.substring(0,
					termsWithoutCommaAtEdges.length() - 1);

		return termsWithoutCommaAtEdges;
	}

	/**
	 * Evaluates an expression that contains the value "true", "false", "OR" and
	 * "AND" into "true" or "false". The input Vector is modified.
	 * 
	 * @param evaluateOrGroups
	 * @return True or false depending on the input
	 * */
	private boolean evaluateAndOrVector(Vector evaluateOrGroups) {

		// A vector holding one term plus an action letter, such as {x=1, A}, has no operator, so
		// its term is evaluated in place, giving {true, A}.
		if (evaluateOrGroups.indexOf("AND") == -1
				&& evaluateOrGroups.indexOf("OR") == -1
				&& evaluateOrGroups.size() == 2) {

			String condition = (String) evaluateOrGroups.elementAt(0);

			if (evaluateAndOrExpression(condition)) {
				evaluateOrGroups.setElementAt("true", 0);
			} else {
				evaluateOrGroups.setElementAt("false", 0);
			}
		}

		int andIndex = -1;

		// All ANDs are folded before any OR, so AND binds tighter: {a, OR, b, AND, c} becomes {a,
		// OR, r} and then a single result.
		do {
			/*
			 * This part evaluates the expression in the vector and replaces all
			 * elements with "true" or "false"
			 */

			andIndex = evaluateOrGroups.indexOf("AND");

			/* Until there are no more And's in the vector */
			if (andIndex == -1)
				break;

			if ("AND".equals((String) evaluateOrGroups.elementAt(andIndex))) {
				String c1 = (String) evaluateOrGroups.elementAt(andIndex - 1);
				String c2 = (String) evaluateOrGroups.elementAt(andIndex + 1);

				// Operands may be raw terms or "true"/"false" left by an earlier fold. Java's &&
				// skips the right operand when the left one is false.
				if (evaluateAndOrExpression(c1) && evaluateAndOrExpression(c2)) {
					evaluateOrGroups.setElementAt("true", andIndex);
				} else {
					evaluateOrGroups.setElementAt("false", andIndex);
				}

				// The right neighbour is removed first so that the left neighbour's index is still
				// valid; the operator's slot now holds the result.
				evaluateOrGroups.removeElementAt(andIndex + 1);
				evaluateOrGroups.removeElementAt(andIndex - 1);
			}

		} while (true);

		int orIndex = -1;

		do {

			/* Evaluate expression for ORs */
			orIndex = evaluateOrGroups.indexOf("OR");

			if (orIndex == -1)
				break;

			if ("OR".equals((String) evaluateOrGroups.elementAt(orIndex))) {
				String c1 = (String) evaluateOrGroups.elementAt(orIndex - 1);
				String c2 = (String) evaluateOrGroups.elementAt(orIndex + 1);

				if (evaluateAndOrExpression(c1) || evaluateAndOrExpression(c2)) {
					evaluateOrGroups.setElementAt("true", orIndex);
				} else {
					evaluateOrGroups.setElementAt("false", orIndex);
				}

				evaluateOrGroups.removeElementAt(orIndex + 1);
				evaluateOrGroups.removeElementAt(orIndex - 1);
			}

		} while (true);

		/* A vector should now only contain one element: "true" or "false" */
		String resultStr = (String) evaluateOrGroups.elementAt(0);

		// The folds leave the result at index 0. A trailing action letter stays after it, as in
		// {x, AND, y, A} becoming {true, A}, for validateItemCondition to read.
		if ("true".equals(resultStr))
			return true;
		else
			return false;
	}

	/**
	 * Evaluates one term. Bracketed or combined terms are split and folded, "true" and "false" are
	 * fold results, and anything else is read as a script call whose parameters are a command, an
	 * answer id, an operator and a value.
	 */
	public boolean evaluateAndOrExpression(String command) {

		if (	command.indexOf("[")   != -1 ||
				command.indexOf("]")   != -1 ||
				command.indexOf("AND") != -1 ||
				command.indexOf("OR")  != -1 ) {
			return evaluateAndOrVector(splitAndOrExpression(command));
		} else if (command.equals("true")) {
			return true;
		} else if (command.equals("false")) {
			return false;
		} else {

			// Removes every space before the term is wrapped and parsed.
			while (command.indexOf(" ") != -1) {
				command = command.substring(0, command.indexOf(" "))
						+ command.substring(command.indexOf(" ") + 1);
			}

			/*
			 * Adds parenteses since the script-language needs parenteses around
			 * expressions
			 */
			command = "(" + command + ")";

			String command_id = Script.getFirstParameter(command);

			// "ans" is true when some stored answer with that id satisfies the operator and value;
			// a form answer is also searched for a nested packet with that object id.
			if (command_id.equals("ans")) {

				String base_obj = Script.getSecondParameter(command);

				String expr = Script.getParameter(command, 2);

				String value = Script.getParameter(command, 3);

				if (base_obj == null || expr == null || value == null) {
					Console.println("Invalid expression: " + command);
				} else {
					for (int s = 0; s < answerPackets.length; s++) {

						if (answerPackets[s] == null)
							continue;

						if (answerPackets[s].answerId
								.equals(base_obj)
								&& validateExpression(expr, value,
										answerPackets[s])) {
							return true;
						}
						else if(answerPackets[s].getType()==ReactorPacket.PACKET_TYPE_FORM_ANSWER)
						{
							AnswerPacket ap = answerPackets[s].getAnswerPacketWithObjectId(base_obj);

							if(ap!=null)
								if(ap.answerId.equals(base_obj) && validateExpression(expr, value,ap))
									return true;


						}
					}

				}

			}

			// "hasans" is true when any stored answer carries the given id.
			if (command_id.equals("hasans")) {

				String hasans_obj_id = Script.getSecondParameter(command);

				if (hasans_obj_id == null) {
					Console.println("Invalid expression: " + command);
				} else {
					for (int s = 0; s < answerPackets.length; s++) {


						if (answerPackets[s] == null) {

							continue;
						}

						if (answerPackets[s].answerId != null && answerPackets[s].answerId
								.equals(hasans_obj_id)) {

							return true;
						}

					}

					return false;
				}
			}
		}

		// Unknown commands, malformed terms and an "ans" with no matching answer give false.
		return false;
	}

	/**
	 * Validates a condition of the item specified by the itemNum parameter.
	 * 
	 * @param itemNum
	 *            Which item in the survey to choose
	 * @return true/false
	 */
	private boolean validateItemCondition(int itemNum) {

		// Out-of-range indices count as shown, which stops the skip loops of the navigation
		// methods at either end.
		if (itemNum < 0 || itemNum >= surveyItems.length)
			return true;

		String validate_str = surveyItems[itemNum].condition;

		// no testing necessary if no commands

		if (validate_str == null || validate_str.length() == 0)
			return true;

		// Rules separated by '|' are tried in order, and the first one that decides wins: 'A'
		// shows the item and 'D' skips it. A condition whose rules all fail to decide hides the
		// item, and a final bare A makes showing the default.
		String validate_items[] = ReactorController.splitString(validate_str,
				"|");

		/*
		 * This part iterates through the items in validate_items (which are
		 * connected by |'s
		 */

		innerloop: for (int i = 0; i < validate_items.length; i++) {

			String command = validate_items[i];

			if (command.indexOf("[")   != -1 ||
				command.indexOf("]")   != -1 ||
				command.indexOf("AND") != -1 ||
				command.indexOf("OR")  != -1 ) {

				Vector evaluateOrGroups = splitAndOrExpression(command);

				// A combined rule decides only when it evaluates true and ends in an action
				// letter; otherwise the next rule is tried.
				boolean thisAnswer = evaluateAndOrVector(evaluateOrGroups);

				if (thisAnswer && "A".equals((String) evaluateOrGroups
						.lastElement())) {
					return true;
				} else if (thisAnswer && "D".equals((String) evaluateOrGroups
						.lastElement())) {
					return false;
				}

			} else {
				/*
				 * Adds parenteses since the script-language needs parenteses
				 * around expressions
				 */
				command = "(" + command + ")";

				String command_id = Script.getFirstParameter(command);

				if (command_id == null) {
					continue innerloop;
				}

				// A bare A or D always decides, so it works as the default at the end of the list.
				if (command_id.equals("A")) {
					return true;
				}

				if (command_id.equals("D")) {
					return false;
				}

				// The parameters are an answer id, an operator, a value and an action. The first
				// stored answer with that id that satisfies the operator decides, with "A" showing
				// the item and any other action hiding it.
				if (command_id.equals("ans")) {
					String base_obj = Script.getSecondParameter(command);
					String expr = Script.getParameter(command, 2);
					String value = Script.getParameter(command, 3);
					String cmd = Script.getParameter(command, 4);

					if (base_obj == null || expr == null || value == null
							|| cmd == null) {
						Console.println("Invalid expression: " + command);
					} else {
						for (int s = 0; s < answerPackets.length; s++) {

							if (answerPackets[s] == null) {
								continue;
							}

							if (answerPackets[s].answerId != null && 
									answerPackets[s].answerId
									.equals(base_obj)) {

								if (validateExpression(expr, value,
										answerPackets[s])) {

									if (cmd.equals("A")) {
										return true;
									} else {
										return false;
									}

								}

							}

						}

					}
				}

				// "hasans" takes an answer id and an action and decides on the first stored answer
				// with that id.
				if (command_id.equals("hasans")) {
					String base_obj = Script.getSecondParameter(command);
					String cmd = Script.getParameter(command, 2);

					if (base_obj == null || cmd == null) {
						Console.println("Invalid expression: " + command);
					} else {
						for (int s = 0; s < answerPackets.length; s++) {
							if (answerPackets[s] == null) {
								continue;

							}

							if (answerPackets[s].answerId != null && answerPackets[s].answerId
									.equals(base_obj)) {

								if (cmd.equals("A")) {
									return true;
								} else {
									return false;
								}

							}
						}

					}
				}
			}
		}

		return false;
	}

	public void questionAnswered(String objectId, String answerQuestionId, AnswerPacket answerPacket) {
		
		Console.println("questionAnswered " + objectId);
		Console.println("section_id=" + sectionId + " answer_qid=" + answerQuestionId);

		// A null packet clears the stored answer under answerQuestionId, which for group items is
		// the redirected id.
		if (answerPacket == null) {
			resetAnswer(answerQuestionId);
			return;
		}

		// The caller's packet itself is stamped with the section and answer id, then stored at the
		// first item whose id equals objectId; an unknown objectId stores nothing.
		answerPacket.answerSection = sectionId;
		answerPacket.answerId = answerQuestionId;

		for (int j = 0; j < surveyItems.length; j++) {
			if (surveyItems[j].objId.equals(objectId)) {
				answerPackets[j] = answerPacket;
				return;
			}
		}
	}

	/**
	 * Returns the answer of the first item with the id; null when that item is unanswered or
	 * absent.
	 */
	public AnswerPacket getAnswer(String objectId) {

		for (int i = 0; i < surveyItems.length; i++) {
			if (surveyItems[i].objId.equals(objectId)) {
				return answerPackets[i];
			}
		}

		return null;

	}

	/**
	 * Returns "" when the item is absent or unanswered. A ChoiceInput answer is shown by the
	 * choice label for its answerNumber, falling back to the packet's own string.
	 */
	public String getAnswerString(String objectId, ReactorSection section)
	{
		for (int i = 0; i < surveyItems.length; i++) {
			if (surveyItems[i].objId.equals(objectId)) {
				if (answerPackets[i] == null)
					return "";
				ContentObject obj = section.getObject(objectId);
				if (obj instanceof ChoiceInput) {
					ChoiceInput choice = (ChoiceInput) obj;
					String label = choice
							.getItemLabel(answerPackets[i].answerNumber);
					if (label != null)
						return label;
				}
				return answerPackets[i].asString();
			}
		}
		return "";
	}

	/**
	 * Wraps, under sectionId and scheduleId, four client packets (start time, end time, time zone
	 * id and its current offset in milliseconds), any additional answers, and then every non-null
	 * answer in item order.
	 */
	public AnswerPacket getSurveyAnswerPacket() 
	{
		ArrayList pkts = new ArrayList();
		// surveyStartTime is sent as "-1" if the survey was never started.
		pkts.add(new AnswerPacket(sectionId, "ClientStartTime", Long.toString(surveyStartTime)));
		pkts.add(new AnswerPacket(sectionId, "ClientEndTime", (surveyEndTime != -1) ? Long.toString(surveyEndTime) : Long.toString(System.currentTimeMillis())));
		pkts.add(new AnswerPacket(sectionId, "ClientTz", TimeZone.getDefault().getID()));
		pkts.add(new AnswerPacket(sectionId, "ClientTzOfs", Integer.toString(TimeZone.getDefault().getOffset(System
				.currentTimeMillis()))));

		String additional_props = getProperty(PROPERTY_ADDITIONAL_ANSWERS);

		Console.println("additional_props: " + additional_props);

		if (additional_props != null) {

			String additional_props_array[] = ReactorController.splitString(
					additional_props, ",");

			for (int i = 0; i < additional_props_array.length; i++) {

				// Each entry is split at its first '=', so "note=a=b" gives the name "note" and
				// the value "a=b"; entries without '=' are skipped.
				String def = additional_props_array[i];

				int seppos = def.indexOf('=');

				if (seppos == -1)
					continue;

				String varname = def.substring(0, seppos);
				String varvalexpr = def.substring(seppos + 1);

				String varval = varvalexpr;

				// A value starting with "$" is resolved: the first section listener that returns
				// non-null for the whole "$name" wins; otherwise the section property named
				// without the "$" is used. A value such as "mode=web" stays literal.
				if (varval.startsWith("$")) {
					// must be a variable we have
					String value = null;

					for (SectionListener sectionListener : reactorSection
							.getReactorController().sectionListeners) {

						value = sectionListener.getTextVariable(
								varval, reactorSection);
						if (value != null) {
							varval = value;
							break;
						}
					}

					if (value == null) {

						varval = reactorSection.getPropertyValue(varval
								.substring(1));
					}

				}

				// An unresolved variable gives null, and the entry is left out.
				if (varval != null)
					pkts.add(new AnswerPacket(sectionId, varname, varval));
			}
		}

		for (int i = 0; i < answerPackets.length; i++) {

			if (answerPackets[i] != null) {
				pkts.add(answerPackets[i]);
			}
		}

		return new AnswerPacket(sectionId, scheduleId,
				(AnswerPacket[]) pkts.toArray(new AnswerPacket[pkts.size()]));
	}

	/**
	 * Tests one answer packet against the operator and value taken from a condition.
	 */
	public boolean validateExpression(String type, String value, AnswerPacket ap) {

		// Only exactly "!=" is not-equal. Any other operator containing '=' counts as equality, so
		// ">=" and "<=" set both the equality flag and the ordering flag.
		boolean isNotEqualExpr = type.equals("!=");

		boolean isEqualityExpr = false;

		if (type.indexOf('=') != -1 && !isNotEqualExpr)
			isEqualityExpr = true;

		boolean isGreaterThanExpr = type.startsWith(">");
		boolean isLessThanExpr = type.startsWith("<");

		int ap_type = ap.getType();

		// Choice answers compare answerNumber as integers. With ">=" and value 3, answer 3 passes
		// the equality test, answer 4 passes the greater test and answer 2 fails both. A
		// non-numeric value throws NumberFormatException.
		if (ap_type == ReactorPacket.PACKET_TYPE_CHOICE_ANSWER) {

			int value_int = Integer.parseInt(value.trim());

			if (isEqualityExpr && ap.answerNumber == value_int)
				return true;
			if (isNotEqualExpr)
				return ap.answerNumber != value_int;
			if (isGreaterThanExpr)
				return ap.answerNumber > value_int;
			return isLessThanExpr && ap.answerNumber < value_int;
		} else if (ap_type == ReactorPacket.PACKET_TYPE_MULTI_CHOICE_ANSWER) {
			// For multi-choice answers the value is a choice id: "=" tests that it is selected and
			// "!=" that it is not; other operators fall through and end in the logged false.
			int value_int = Integer.parseInt(value);

			boolean isSelected = ap.isSelected(value_int);

			if (isEqualityExpr)
				return isSelected;
			if (isNotEqualExpr)
				return !isSelected;
		}

		// Type 11 packets are compared numerically on answerNumber; for type 9 packets ap_num is
		// replaced by the parsed inputAnswer.
		boolean isNum = ap_type == 11;
		int ap_num = ap.answerNumber;

		// text answers are compared as numbers when both sides parse as integers
		if (ap_type == 9) {
			try {
				ap_num = Integer.parseInt(ap.inputAnswer);
				Integer.parseInt(value);
				isNum = true;
			} catch (Exception ex) {
			}

			// Text comparison: equality and "!=" ignore case, while "contains" and "!contains" are
			// case-sensitive substring tests; ordering operators on text fall through to false.
			if (!isNum) {

				if (isEqualityExpr)
					return ap.inputAnswer.equalsIgnoreCase(value);
				if (isNotEqualExpr)
					return !ap.inputAnswer.equalsIgnoreCase(value);
				else if (type.startsWith("contains"))
					return ap.inputAnswer.indexOf(value) != -1;
				else if (type.startsWith("!contains"))
					return ap.inputAnswer.indexOf(value) == -1;
			}
		}

		// Numeric comparison follows the same operator rules as for choice answers.
		if (isNum) {
			int value_int = Integer.parseInt(value);

			if (isEqualityExpr && ap_num == value_int)
				return true;

			if (isNotEqualExpr)
				return ap_num != value_int;

			if (isGreaterThanExpr)
				return ap_num > value_int;

			if (isLessThanExpr)
				return ap_num < value_int;
		}

		Console.println("Invalid condition or not implemented for answer type "
				+ ap_type);

		return false;
	}

	/**
	 * Returns the first item that its condition allows and that has no answer yet; returns 0 when
	 * there is none, which cannot be told apart from item 0.
	 */
	public int getStartItemIndex() {
		for (int i = 0; i < surveyItems.length; i++) {
			if (validateItemCondition(i) && answerPackets[i] == null)
				return i;
		}
		return 0;
	}

	public int getItemIndex(String target)
	// returns -1 if no such item in survey
	{
		for (int i = 0; i < surveyItems.length; i++)
			if (surveyItems[i].objId.equals(target))
				return i;
		return -1;
	}

	/**
	 * Compares positions. An unknown id gives -1, so an unknown prev counts as coming before any
	 * listed item.
	 */
	public boolean isItemPreviousTo(String prev, String item) {
		return getItemIndex(prev) < getItemIndex(item);
	}

	/**
	 * Only "nextendtarget" is recognised; other fields are ignored.
	 */
	@Override
	public void setField(String field, String value) {
		if (field.equals("nextendtarget")) {
			nextEndTarget = value;
		}
	}


	/**
	 * Reads, in this order: section id, schedule id, round number, then the end, answer-once,
	 * upload-success and upload-fail targets as UTF strings, a short item count, the items and
	 * finally the properties; the writer must use the same order. answerPackets starts with one
	 * empty slot per item.
	 */
	public SurveyObject(DataInputWrapper input) 
	{
		super(input);
		
		// Runtime state starts fresh: not finished, no history, start time -1.
		surveyFinished = false;
		nextEndTarget = null;
		invocationHistory = new Vector();
		surveyStartTime = -1;
		
		try 
		{
			sectionId = input.readUTF();

			scheduleId = input.readUTF();

			roundNumber = input.readInt();

			endTarget = input.readUTF();
			answerOnceTarget = input.readUTF();
			uploadSuccessTarget = input.readUTF();
			uploadFailTarget = input.readUTF();

			int surveyLen = input.readShort();

			surveyItems = new SurveyItem[surveyLen];
			answerPackets = new AnswerPacket[surveyLen];

			for (int i = 0; i < surveyLen; i++) 
			{
				surveyItems[i] = new SurveyItem(input);
			}

			super.readPropertiesSafe(input);

		} 
		catch (Exception e) 
		{
		}
	}

	/**
	 * Produces one line per answered item, "title: answer", in item order; reactorSection must
	 * already be set.
	 */
	public String getAnswerSummaryString() 
	{
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < answerPackets.length; i++) 
		{
			if (answerPackets[i]!=null) 
			{
				ContentObject object = reactorSection.getObject(surveyItems[i].objId);
				String answer = answerPackets[i].asString();
				String title = "";
				// TextInput and ChoiceInput titles are used, a ChoiceInput answer shows its choice
				// label, and a summary-label property overrides the title for any object.
				if (object instanceof TextInput) 					
				{
					title = ((TextInput) object).objectTitle;
				}
				if (object instanceof ChoiceInput) 
				{
					ChoiceInput choice = (ChoiceInput) object;
					title = choice.getTitle();
					String label = choice.getItemLabel(answerPackets[i].answerNumber);
					if (label != null)					
						answer = label;
				}
				
				
				if(object!=null)
				{
					String stl = object.getProperty(PROPERTY_SUMMARY_LABEL);
					
					if(stl!=null)
						title = stl;
				}
				
				// A colon is appended unless one is already there, so "Name" and "Name:" both give
				// "Name: ".
				if(!title.endsWith(":"))
					title += ":";
				
				if (title.length() > 0)
					str.append(title + " ");
				str.append(answer + "\n");
			}
		}

		return str.toString();
	}
	
	/**
	 * Writes currentItem, surveyFinished, a short answer count, a presence flag plus the packet
	 * for each answer, then a presence flag plus nextEndTarget; restoreState reads exactly this
	 * order. Items, history and times are not saved.
	 */
	public void saveState(DataOutputStream output) throws IOException 
	{
		output.writeInt(currentItem);
		output.writeBoolean(surveyFinished);

		output.writeShort(answerPackets.length);

		for (int i = 0; i < answerPackets.length; i++) 
		{
			if(answerPackets[i]==null)
			{
				output.writeBoolean(false);
			} 
			else 
			{
				output.writeBoolean(true);
				answerPackets[i].writePacket(output);
			}
		}

		if(nextEndTarget==null)
			output.writeBoolean(false);
		else {
			output.writeBoolean(true);
			output.writeUTF(nextEndTarget);
		}
	}

	/**
	 * Replaces answerPackets with an array of the stored length.
	 */
	public void restoreState(DataInputStream input) throws IOException {
		currentItem = input.readInt();
		surveyFinished = input.readBoolean();

		short ansLen = input.readShort();

		answerPackets = new AnswerPacket[ansLen];

		for (int i = 0; i < ansLen; i++) 
		{
			boolean hasAnswer = input.readBoolean();

			if(hasAnswer)
				answerPackets[i] = (AnswerPacket) ReactorPacket.readParsePacket(input);
			else
				answerPackets[i]=null;
		}

		// nextEndTarget is nulled first, so restoring a state saved without one clears any current
		// value.
		nextEndTarget=null;
		boolean hasNe = input.readBoolean();
		if(hasNe) 
		{
			nextEndTarget = input.readUTF();
		}
	}

	/**
	 * Returns the object of the item just before the first item with this id; null for the first
	 * item or an unknown id.
	 */
	public ContentObject getPreviousContentObject(String objId) {

		for (int n = 0; n < surveyItems.length; n++) {
			if (surveyItems[n].objId.equals(objId)) {

				if (n > 0) {

					SurveyItem surveyItem = surveyItems[--n];

					return reactorSection.getObject(surveyItem.objId);
				} 
			}
		}

		return null;
	}

	/**
	 * Builds the "top-right-title" of the object about to be shown: its id when the style flag
	 * "show-question-id" is on, followed, when "show-previous-answer" is on, by the answer of the
	 * item at the top of the history.
	 */
	private void setSurveyDebugging(String surveyDebugging, ContentObject cObj) {


		if(cObj == null)
			return;

		// With the id flag off, only the previous answer, if any, remains.
		if(reactorSection.getStyleFlag("show-question-id",null,false)==false)
			surveyDebugging="";

		if(reactorSection.getStyleFlag("show-previous-answer",null,false)==true)
			if (invocationHistory != null && invocationHistory.size() > 0
					&& invocationHistory.lastElement() != null
					&& invocationHistory.lastElement() instanceof String) {

				String lastElement = (String) invocationHistory.lastElement();

				// The top history entry is the index of the item shown before this one. A choice
				// answer of 3 there turns "q.a" into "q.a 3", and a multi-choice answer adds every
				// selected id.
				AnswerPacket ap = (AnswerPacket) answerPackets[Integer
				                                               .parseInt(lastElement)];

				if (ap != null
						&& ap.getType() == ReactorPacket.PACKET_TYPE_CHOICE_ANSWER) {

					surveyDebugging += (" " + ap.answerNumber);

				} else if (ap != null
						&& ap.getType() == ReactorPacket.PACKET_TYPE_MULTI_CHOICE_ANSWER) {
					for (int i = 0; i < ap.answerIds.length; i++) {
						if (ap.answerSelects[i])
							surveyDebugging += (" " + ap.answerIds[i]);
					}
				} else if (ap != null
						&& ap.getType() == 11) {

					surveyDebugging += (" " + ap.answerNumber);
				}

				else if (ap != null
						&& ap.getType() == 9) {
					surveyDebugging += (" " + ap.inputAnswer);
				}
			}

		Console.println("SurveyDebugging: " + surveyDebugging);

		// An empty text leaves the property untouched.
		if(!surveyDebugging.equals(""))
			cObj.setProperty("top-right-title", surveyDebugging);

	}

	/**
	 * Set by the enclosing survey's getCurrentObjectId when it shows this one; null for a
	 * top-level survey.
	 */
	public SurveyObject parentSurvey;

	/**
	 * Follows parentSurvey links up to the survey that has none.
	 */
	public SurveyObject getRootSurveyObject() {

		if(parentSurvey!=null)
			return parentSurvey.getRootSurveyObject();
		else
			return this;
	}

	@Override
	public int getObjectType() {
		return 35;
	}
	
}
