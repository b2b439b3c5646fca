/*
 * Drives a form screen whose rows come from a Form's items. getItemList describes each typed
 * StringItem as JSON for the view. setInitialValueFromAnswerPacket fills initialDataMap from a
 * saved answer so rows can be prefilled through getInitialValue, and validateAnswer and
 * getAnswerPacket read entered values back out of the TableRow views. Each row is matched to its
 * item by looking up the row's tag with reactorSection.getObject. validateAnswer leaves its
 * message in validationErrorString for getValidationErrorString, so that text only describes the
 * latest false result. checkAlternativeVisibility sets each FormItem's isExcluded, which
 * getItemList copies out, so it has to run first for the flags to be current.
 */
package com.drabevan.say.ui.contentmodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.drabevan.say.ui.interfaces.SayUIMultitypeInputInterface;
import com.drabevan.say.ui.interfaces.SayUIReactorInterface;
import com.dorvovik.Console;
import com.dorvovik.ReactorSection;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.content.SurveyObject;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.survey.SurveyController;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SayUIMultitypeInputReactorModel extends SayUIReactorModel implements SayUIMultitypeInputInterface, SayUIReactorInterface {
		/**
		 * Starts empty and holds the last failure message; a validation that passes does not clear
		 * it.
		 */
		private String validationErrorString = "";
		
	/**
	 * Set in the constructor and refreshed by every getItemList call. It is null when the content
	 * object is not a Form.
	 */
	private FormItem[] formItems;
		
	/**
	 * Maps each item's full object id to its prefill text. An entry is overwritten by a later
	 * value for the same id, and no entry is ever removed.
	 */
	private final HashMap<String, String> initialDataMap;
	
		public SayUIMultitypeInputReactorModel(ContentObject contentObject, ReactorSection reactorSection, SurveyController srvController) {
			this.contentObject = contentObject;
			this.reactorSection = reactorSection;
			this.srvController = srvController;
			this.formItems = getFormItems();
			initialDataMap = new HashMap<String, String>();
		}

		/**
		 * Only items that resolve to a StringItem with a type property are emitted, and unknown
		 * types are dropped. Label, boolean and button entries carry just id, label, isExcluded
		 * and type. Numeric entries add their raw validation properties as strings, each
		 * defaulting to empty, and multibutton entries add action labels.
		 */
		@Override
		public List<JSONObject> getItemList() {
			List<JSONObject> formItemsList = new ArrayList<JSONObject>();
			try {
				// Re-reading here also updates the shared field that the prefill and exclusion
				// methods loop over.
				formItems = getFormItems();
				for (FormItem formItem: formItems) {
					ContentObject itemObject = this.reactorSection.getObject(formItem.getItemObjectId());
					
					if (itemObject instanceof StringItem) {
						if (itemObject.hasProperty("type")) {
							JSONObject formItemJSON = new JSONObject();
							formItemJSON.put("id", formItem.objectId);
							formItemJSON.put("label", ((StringItem)itemObject).itemText);
                            formItemJSON.put("isExcluded", formItem.isExcluded);
							
							if (itemObject.getProperty("type").equalsIgnoreCase("label")) {
								formItemJSON.put("type", "label");
								formItemsList.add(formItemJSON);
							} else if (itemObject.getProperty("type").equalsIgnoreCase("numeric")) {
								formItemJSON.put("type", "numeric");
								formItemJSON.put("default", itemObject.getPropertyString("default", ""));
								formItemJSON.put("input_type", itemObject.getPropertyString("input_type", ""));
								formItemJSON.put("decimal_places_allowed", itemObject.getPropertyString("decimal_places_allowed", ""));
								formItemJSON.put("max", itemObject.getPropertyString("max", ""));
								formItemJSON.put("min", itemObject.getPropertyString("min", ""));
								formItemJSON.put("optional_response", itemObject.getPropertyString("optional_response", ""));
								formItemsList.add(formItemJSON);
							} else if (itemObject.getProperty("type").equalsIgnoreCase("boolean")) {
								formItemJSON.put("type", "boolean");
								formItemsList.add(formItemJSON);
							} else if (itemObject.getProperty("type").equalsIgnoreCase("multibutton")) {
								formItemJSON.put("type", "multibutton");
								
								// Labels are collected by consecutive index: count advances only
								// when the property id_action_ plus the current count is met.
								// Names listed as id_action_0 then id_action_1 give two labels, at
								// 0 and 1. The result depends on the order getPropertyNames
								// returns; each label is label_action_N passed through
								// getCompiledText.
								JSONArray actionLabels = new JSONArray();
								String[] propertyList = ((StringItem) itemObject).getPropertyNames();
								int count = 0;
								for (String property: propertyList) {
									if (property.contains("_action_")) {
										if (property.equalsIgnoreCase("id_action_" + count)) {
											String actionLabel = itemObject.getPropertyString("label_action_" + count, "");
											actionLabels.put(count, this.reactorSection.getCompiledText(actionLabel));
											count++;
										}
									}
								}
								
								formItemJSON.put("action_labels", actionLabels);
								formItemsList.add(formItemJSON);
								
							} else if (itemObject.getProperty("type").equalsIgnoreCase("button")) {
								formItemJSON.put("type", "button");
								formItemsList.add(formItemJSON);
							}
							
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return formItemsList;
		}
		
		/**
		 * Returns the Form's own array, not a copy, so setting isExcluded on its entries changes
		 * the Form's items. Returns null when the content object is not a Form.
		 */
		public FormItem[] getFormItems() {
			FormItem[] itemList = null;
			if (contentObject instanceof Form) {
				Form form = (Form) this.contentObject;
				itemList = form.formItems;
			}
			return itemList;
		}
		
		public void setInitialValue(String id, String val) {
			initialDataMap.put(id, val);
		}
		
		/**
		 * Returns null for any id that has no entry; a stored null value also comes back as null.
		 */
		@Override
		public String getInitialValue(String id) {
			String initialValue = null;
			if (!initialDataMap.isEmpty() && initialDataMap.containsKey(id)) {
				initialValue = initialDataMap.get(id);
			}
			
			return initialValue;
		}
		
		/**
		 * Casts the controller to SurveyInstance, so the controller has to be one. The saved
		 * answer is looked up under the current question's main answer id. The result is an empty
		 * string when at least one item was prefilled and null otherwise, so callers test it for
		 * null rather than reading its content.
		 */
		@Override
		public String setInitialValueFromAnswerPacket() {
			if (this.srvController != null) {
				SurveyInstance surveyInstance = (SurveyInstance) this.srvController;
				AnswerPacket answerPacket = surveyInstance.getAnswer(this.srvController.getCurrentlyShowingQuestion().getMainAnswerId());
				if (answerPacket != null) {
					if (this.setInitialValueFromAnswerPacket(answerPacket)) {
						return "";
					}
				}
			}
			return null;
		}
		
		
		/**
		 * Check if there is initial value to be display		  
		 */
		public boolean setInitialValueFromAnswerPacket(AnswerPacket answerPacket) {
			// Each StringItem's sub-answer id is its object id after the first dot.
			boolean found = false;
			String mainAnswerId = this.srvController.getCurrentlyShowingQuestion().getMainAnswerId();
			
			if (answerPacket != null) {
				for (FormItem formItem: this.formItems) {
					ContentObject itemObject = this.reactorSection.getObject(formItem.getItemObjectId());
					if (itemObject instanceof StringItem) {
						String subAnswerId = itemObject.getObjectId().substring(itemObject.getObjectId().indexOf(".") + 1).trim();
						AnswerPacket subAnswerPacket = null;
						// When the main answer id starts with [, a prefixed id is tried first: the
						// main id up to its last dot, then a dot and the sub id. For example, main
						// [r1].ans with item x.age tries [r1].age. If that lookup returns null,
						// the bare sub id is tried.
						if (mainAnswerId.startsWith("[")) {
							String reactorAnswerId = mainAnswerId.substring(0, mainAnswerId.lastIndexOf("."));
							subAnswerPacket = answerPacket.getAnswerPacketWithObjectId(reactorAnswerId + "." + subAnswerId);
						}
						if (subAnswerPacket == null) {
							subAnswerPacket = answerPacket.getAnswerPacketWithObjectId(subAnswerId);
						}
						if (subAnswerPacket != null) {
							// An empty answer is skipped and does not count as found. Numeric
							// answers get grouping separators added back before they are stored
							// under the item's full object id.
							if (!"".equalsIgnoreCase(subAnswerPacket.inputAnswer)) {
								String itemAnswer = subAnswerPacket.inputAnswer;
								if (itemObject.getProperty("type").equalsIgnoreCase("numeric")) {
									itemAnswer = StringUtils.addGroupingSeparator(itemAnswer);
								}
								this.setInitialValue(itemObject.getObjectId(), itemAnswer);
								found = true;
							}
						}
					}
				}
			}
			return found;
		}
		
		/**
		 * Reads each row whose first child is a LinearLayout. An EditText child yields a packet
		 * only for numeric items, with grouping separators stripped. A nested LinearLayout whose
		 * first child is a CheckBox yields 1 or 0. Both kinds of packet are keyed by the row's
		 * tag. The action and a fixed type of multitype are appended last, and everything is
		 * wrapped under the content object's id.
		 */
		public AnswerPacket getAnswerPacket(ArrayList<TableRow> rowList, String btnActionVal) {

			List<AnswerPacket> itemAnswerPackets = new ArrayList<AnswerPacket>();
			
			for(TableRow row: rowList) {
				if (row.getChildAt(0) instanceof LinearLayout) {
					LinearLayout itemLayout = (LinearLayout) row.getChildAt(0);
					for (int i = 0; i < itemLayout.getChildCount(); i++) {
						if (itemLayout.getChildAt(i) instanceof EditText) {
							ContentObject itemObject = this.reactorSection.getObject(row.getTag().toString());
							
							if (itemObject instanceof StringItem) {
							
								if (itemObject.getProperty("type").equalsIgnoreCase("numeric")) {
									String answerVal = ((EditText) itemLayout.getChildAt(i)).getText().toString();
									answerVal = StringUtils.removeGroupingSeparator(answerVal);									
									AnswerPacket itemAnswer = new AnswerPacket(this.reactorSection.getId(), row.getTag().toString(), answerVal);
									itemAnswerPackets.add(itemAnswer);
								} 
							}
							
						} if (itemLayout.getChildAt(i) instanceof LinearLayout) {
							LinearLayout checkBoxLayout = (LinearLayout) itemLayout.getChildAt(i);
							if (checkBoxLayout.getChildAt(0) instanceof CheckBox) {
								CheckBox checkbox = (CheckBox) checkBoxLayout.getChildAt(0);
								AnswerPacket itemAnswer = new AnswerPacket(this.reactorSection.getId(), row.getTag().toString(), (checkbox.isChecked() ? "1" : "0"));
								itemAnswerPackets.add(itemAnswer);
							}
						}
					}
				}
				
			}
			
			
			AnswerPacket actionAnswerPacket = new AnswerPacket(this.reactorSection.getId(), "action", (btnActionVal != null ? btnActionVal : ""));
			itemAnswerPackets.add(actionAnswerPacket);
			
			AnswerPacket typeAnswerPacket = new AnswerPacket(this.reactorSection.getId(), "type", "multitype");
			itemAnswerPackets.add(typeAnswerPacket);
			
			// Each answerId is cut to the text after its first dot, so sec.age becomes age. An id
			// with no dot stays whole, because indexOf gives -1 and substring(0) is the whole
			// string.
			for (int i = 0; i < itemAnswerPackets.size(); i++) {
				itemAnswerPackets.get(i).answerId = itemAnswerPackets.get(i).answerId.substring(itemAnswerPackets.get(i).answerId.indexOf(".") + 1).trim();
			}
			
			return new AnswerPacket(this.reactorSection.getId(), this.contentObject.getObjectId(), itemAnswerPackets.toArray(new AnswerPacket[0]));
		}
		
		
		// checks the numeric inputs against their limits and sets the corresponding error message
		@Override
		public boolean validateAnswer(List<TableRow> rowList) {
			// Stops at the first numeric EditText that fails, sets validationErrorString and
			// returns false. Non-numeric items and checkboxes are never checked, so true means
			// every numeric input passed or was skipped.
			for(TableRow row: rowList) {
				if (row.getChildAt(0) instanceof LinearLayout) {
					LinearLayout itemLayout = (LinearLayout) row.getChildAt(0);
					for (int i = 0; i < itemLayout.getChildCount(); i++) {
						if (itemLayout.getChildAt(i) instanceof EditText) {
							ContentObject itemObject = this.reactorSection.getObject(row.getTag().toString());
							
							if (itemObject instanceof StringItem) {
								if (itemObject.getProperty("type").equalsIgnoreCase("numeric")) {
									String min = itemObject.getPropertyString("min", "").trim();
									String max = itemObject.getPropertyString("max", "").trim();
									EditText ansEditText = (EditText)itemLayout.getChildAt(i);
									// The label is taken from the layout's first child, and its
									// text fills $item_text in the message.
									TextView labelTxt = (TextView) itemLayout.getChildAt(0);
									
									String ans = ansEditText.getText().toString();
									ans = StringUtils.removeGroupingSeparator(ans);
									
									// Defaults to true here, while hasOnlyOptionalInputs defaults
									// the same property to false.
									boolean optional = itemObject.getBooleanProperty("optional_response", true);
									
									// A min or max that cannot be parsed is treated as absent
									// instead of failing validation.
									try {
										if (!"".equals(min)) {
											Double.parseDouble(min);
										}
									} catch (NumberFormatException nfe) {
										min = "";
									}
									
									try {
										if (!"".equals(max)) {
											Double.parseDouble(max);
										}
									} catch (NumberFormatException nfe) {
										max = "";
									}
									
									// Input that cannot be parsed is set to empty, so from here on
									// it is judged like a missing answer.
									if (!"".equals(ans)) {
										try {
										Double.parseDouble(ans);
										} catch (Exception e) {
											Console.println("Could not parse double " + ans + ", setting ans to empty value");
											ans = "";
										}
									}
									
									// Values outside the int range fail with the no-min-max text
									// even when no limits are set; e.g. 3000000000 exceeds
									// 2147483647.
									if (!"".equals(ans)) {
										// validate range for int and longs, for now using int rage for doubles
										Double ansNum = Double.parseDouble(ans);
										int upperLimitInt = Integer.MAX_VALUE;
										int lowerLimitInt = Integer.MIN_VALUE;
										if (ansNum > upperLimitInt || ansNum < lowerLimitInt) {
											// number too large
											validationErrorString = this.getStyleString("sayui-toolbar-numinput-no-min-max-txt", "Please enter a value");
											return false;
										}
									}
									
									// An empty optional answer skips every rule below. For integer
									// and decimal types, an empty required answer fails with a
									// limit message, or with the plain invalid text when no limits
									// exist. Other input types get no limit checks at all.
									if (optional) {
										if ("".equals(ans)) {
											// no input, dont apply other rules
											continue;
										}
									}

									// Answer and limits are all truncated to int before comparing.
									// With min 1.5, an answer of 1.2 passes, because both become
									// 1.
									if ("integer".equalsIgnoreCase(itemObject.getProperty("input_type"))) {

										if (!min.equals("") && !max.equals("")) {
											if (ans.trim().equals("") || (int) Double.parseDouble(ans) < (int) Double.parseDouble(min) || (int) Double.parseDouble(ans) > (int) Double.parseDouble(max)) {
												getValidateTextReplaceVariables("multitype-numinput-invalidnum-txt", labelTxt.getText().toString(), min, max);
												return false;
											}
										} else if (!min.equals("")) {
											if (ans.trim().equals("") || (int) Double.parseDouble(ans) < (int) Double.parseDouble(min)) {
												getValidateTextReplaceVariables("multitype-numinput-invalidnum-min-txt", labelTxt.getText().toString(), min, max);
												return false;
											}
										} else if (!max.equals("")) {
											if (ans.trim().equals("") || (int) Double.parseDouble(ans) > (int) Double.parseDouble(max)) {
												getValidateTextReplaceVariables("multitype-numinput-invalidnum-max-txt", labelTxt.getText().toString(), max, max);
												return false;
											}
										} else if (ans.trim().equals("")) {
											getValidateTextReplaceVariables("multitype-numinput-invalid-txt", labelTxt.getText().toString(), min, max);
											return false;
										}
									} else if ("decimal".equalsIgnoreCase(itemObject.getProperty("input_type"))) {
										if (!min.equals("") && !max.equals("")) {
											if (ans.trim().equals("") || Double.parseDouble(ans) < Double.parseDouble(min) || Double.parseDouble(ans) > Double.parseDouble(max)) {
												getValidateTextReplaceVariables("multitype-numinput-invalidnum-txt", labelTxt.getText().toString(), min, max);
												return false;
											}
										} else if (!min.equals("")) {
											if (ans.trim().equals("") || Double.parseDouble(ans) < Double.parseDouble(min)) {
												getValidateTextReplaceVariables("multitype-numinput-invalidnum-min-txt", labelTxt.getText().toString(), min, max);
												return false;
											}
										} else if (!max.equals("")) {
											if (ans.trim().equals("") || Double.parseDouble(ans) > Double.parseDouble(max)) {
												getValidateTextReplaceVariables("multitype-numinput-invalidnum-max-txt", labelTxt.getText().toString(), min, max);
												return false;
											}
										} else if (ans.trim().equals("")) {
											getValidateTextReplaceVariables("multitype-numinput-invalid-txt", labelTxt.getText().toString(), min, max);
											return false;
										}
									}
								}
							}
						}
					}
				}
			}
			return true;
		}
		
		/**
		 * Loads the template from the style key with an empty default and replaces every
		 * $item_text, $min and $max. A null argument leaves its placeholder in place. Nothing is
		 * returned; the text lands in validationErrorString.
		 */
		public void getValidateTextReplaceVariables(String stylePropertyKeyValuePair, String ansLabel, String min, String max) {
			this.validationErrorString = this.getStyleString(stylePropertyKeyValuePair, "");
			
			if (ansLabel != null) {
				this.validationErrorString = this.validationErrorString.replace("$item_text", ansLabel);
			}
			
			if (min != null) { 
				this.validationErrorString = this.validationErrorString.replace("$min", min);
			}
			
			if (max != null) { 
				this.validationErrorString = this.validationErrorString.replace("$max", max);
			}
		}

		/**
		 * Only integer, decimal and boolean items are examined, and a missing property counts as
		 * not optional. A form with no such items reports true.
		 */
		@Override
		public boolean hasOnlyOptionalInputs() {
			// Verify if there is only optional inputs.
			for (FormItem formItem: this.formItems) {
				ContentObject stringItem = this.reactorSection.getObject(formItem.objectId);
				if (stringItem != null) {
					if (("integer".equalsIgnoreCase(stringItem.getProperty("input_type")) ||
							"decimal".equalsIgnoreCase(stringItem.getProperty("input_type")) ||
							"boolean".equalsIgnoreCase(stringItem.getProperty("type")))) {
						
						if (!stringItem.getBooleanProperty("optional_response", false)) {
							// found an item which is not optional
							return false;
						}
					}
				}
			}
			return true;
		}
		
		@Override
		public String getModelObjectId() {
			return this.contentObject.objectId;
		}

		@Override
		public String getCompiledText(String text) {
			return this.reactorSection.getCompiledText(text).toString();
		}

		/**
		 * The text id is the Form's object id with si appended. The cast requires contentObject to
		 * be a Form.
		 */
		@Override
		public String getQuestionText() {
			return SayUIThemeReactorModel.getTextFromId(((Form) this.contentObject).objectId + "si", contentObject, this.reactorSection);
		}

		@Override
		public CharSequence getHtmlQuestionText() {
			return SayUIThemeReactorModel.getTextFromId(((Form) this.contentObject).objectId + "si", contentObject, this.reactorSection);
		}

		@Override
		public void invokePreviousButton() {
			this.srvController.previous(this.contentObject, false);
		}

		/**
		 * A non-null answerPackage must be an AnswerPacket. The answer is saved and the
		 * actionanswer variable, named with the id after its first dot, is set before next is
		 * called.
		 */
		@Override
		public void invokeNextButton(Object answerPackage, String action) {

			if (answerPackage != null) {
				AnswerPacket answerPacket = (AnswerPacket) answerPackage;
				this.srvController.saveAnswer(answerPacket);
			}

			if (action != null) {
				String tid = this.contentObject.objectId.substring(this.contentObject.objectId.indexOf(".") + 1).trim();
				this.getSurveyInstance().setVariable("actionanswer" + tid, action, true);
			}		
			this.srvController.next(this.contentObject);
		}

		@Override
		public void invokeMenuButton() {
			openSurveyOptionsMenu();
		}

		@Override
		public String getValidationErrorString() {
			return this.validationErrorString;
		}

		@Override
		public boolean isBackButtonDisabled() {
			if (this.contentObject.getBooleanProperty("disable_back_button", false)) {
				return true;
			} else {
				return this.srvController.isBackButtonDisabled();
			}
		}

		/**
		 * Always false for this screen, since optionality is handled per item in validateAnswer
		 * and hasOnlyOptionalInputs.
		 */
		@Override
		public boolean isOptionalResponse() {
			return false;
		}

		@Override
		public Bitmap getQuestionImage(Context c) {
			return null;
		}

		@Override
		public boolean showFullImage() {
			return false;
		}

		@Override
		public void setImageViewed(boolean flag) {
			
		}
		
		/**
		 * Items with neither an if nor a condition property keep their current isExcluded value.
		 */
		@Override
		public void checkAlternativeVisibility(Object obj) {
			FormItem[] formItems1 = ((Form) this.contentObject).formItems;
			
			for (FormItem formItem: formItems1) {
				ContentObject cobj = this.reactorSection.getObject(formItem.getItemObjectId());
				String ifCondition = cobj.getProperty("if");
				String condition = cobj.getProperty("condition");
				
				if (formItem != null && (ifCondition != null || condition != null)) {
					boolean eval = false;
					// The hook receives the survey object and both conditions; a Boolean stored
					// under eval by a listener becomes the result. Any other value leaves eval
					// false, which excludes the item.
					HashMap<String, Object> hookParams = new HashMap<String, Object>();
					hookParams.put("survey_object", obj);
					hookParams.put("if_property", ifCondition);
					hookParams.put("condition_property", condition);
					this.reactorSection.getReactorController().getHookManager().throwHook("checkAlternativeVisibility", hookParams);
					if (hookParams.get("eval") instanceof Boolean) {
						eval = (Boolean) hookParams.get("eval");
					}
					
					// When obj is a SurveyObject, its own evaluation of the if expression replaces
					// whatever the hook returned, and the condition property plays no part.
					if (obj instanceof SurveyObject) {
						SurveyObject survey = (SurveyObject) obj;
						eval = survey.evaluateAndOrExpression(ifCondition);
					}
					
                    // exclude the item when its condition evaluates to false
                    formItem.isExcluded = !eval;
				}
			}
		}
	
	}
