/*
 * Extends the base UI plugin with panel features: it keeps rewards and profile JSON that arrive as
 * binary packets, saves each to its own file in the folder returned by createLCFolder, and reloads
 * both when constructed. Hook handling swaps in new data, counts open mini-polls and other surveys
 * from each arriving survey list, and then tells the matching view controllers on the UI stack
 * through revalidateUI. invokeTarget handles script macros that open the next unfinished mini-poll
 * and mark it completed on save, branch on form answers, open web surveys from a template, and
 * throttle profile and rewards reloads. Text variables come from the survey counts first, then
 * profile data, then rewards data, then a panel text box's properties.
 */
package com.drabevan.say.ui;

import android.graphics.drawable.Drawable;

import com.drabevan.lclib.LumiCompassLibPlugin;
import com.drabevan.say.ui.interfaces.SayUIHomeInterface;
import com.drabevan.say.ui.panel.controllers.SayUIPanelProfileMenuViewController;
import com.drabevan.say.ui.panel.controllers.SayUIPanelRewardViewController;
import com.dorvovik.Console;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.TextBox;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.BinaryPacket;
import com.dorvovik.survey.GlobalVariables;
import com.dorvovik.survey.SurveyInstance;
import com.dorvovik.survey.SurveyListController;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.FormViewController;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SayUIPanelPlugin extends SayUILibPlugin  {

	private static final String MACRO_TARGET_LS_OPEN_MINIPOLLS = "ls_open_minipolls";
	public static final String PANEL_TEXTBOX = "panel_property_textbox";
	public static final String DATA_TYPE_REWARDS = "rewards";
	public static final String DATA_TYPE_PROFILE = "profile";
	public static final String DATA_TYPE_SURVEY_LIST = "surveylist";
	public static final String DATA_TYPE_MINIPOLL_INDICATOR = "minipoll_indicator";
	private static final String DATA_FILE_REWARDS = "rewards.json";
	private static final String DATA_FILE_PROFILE = "profile.json";
	private JSONObject rewardsData = new JSONObject();
	private JSONObject profileData = new JSONObject();
	/**
	 * Id of the mini-poll opened by ls_open_minipolls; it stays set until a later savesurvey with
	 * a parameter clears it, and savesurvey only marks a poll completed while it is non-null.
	 */
	private String minipoll_started_id = null;
	/**
	 * Minimum time, in milliseconds, between two reload requests. It is shared by profile and
	 * rewards and replaced by the section's panel-refresh-interval property whenever that property
	 * is present.
	 */
	private long refreshInterval = 60000;
	/**
	 * Starting at 0 means the first reload request always fires, because the current time minus 0
	 * is far above any normal interval.
	 */
	private long profileRefreshedAt = 0;
	private long rewardsRefreshedAt = 0;
	private int nrOfSurveys = 0;
	private int nrOfMinipolls = 0;
	
	public SayUIPanelPlugin(Drawable icon) {
		super(icon);
		// Restores data saved earlier. If a file is missing or cannot be parsed, loadData only
		// logs, and the field keeps its empty JSONObject.
		loadData(DATA_TYPE_REWARDS);
		loadData(DATA_TYPE_PROFILE);
	}
	
	public SayUIPanelPlugin(Drawable menuIcon, Drawable closeMenuIcon) {
		super(menuIcon, closeMenuIcon);
		loadData(DATA_TYPE_REWARDS);
		loadData(DATA_TYPE_PROFILE);
	}

	@Override
	public void handleHook(String name, Map<String, Object> parameters) {
			
		// A reset replaces both objects with empty ones and overwrites both files with "{}", so
		// the cleared state also holds after a restart.
		if (name.equals("compassResetApplication")) {
			rewardsData = new JSONObject();
			profileData = new JSONObject();
			saveData(DATA_TYPE_REWARDS);
			saveData(DATA_TYPE_PROFILE);
		}
		
		// Packets are routed by binary type, and only these three types are handled here. A JSON
		// parse failure is printed, and the data held before it stays in place.
		if (name.equals("binaryPacketArrived")) {
			BinaryPacket packet = (BinaryPacket) parameters.get("packet");
			if("gtmlsr-panel-rewards".equals(packet.getBinaryType())) {						    	
		    	try {
					handleIncomingDataPacket(packet, DATA_TYPE_REWARDS);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    }	
			
			if("gtmlsr-panel-profile".equals(packet.getBinaryType())) {						    	
		    	try {
					handleIncomingDataPacket(packet, DATA_TYPE_PROFILE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    }	
			
			if("gtmlsr-panel-perks-url".equals(packet.getBinaryType())) {					    	
		    	try {
					handleIncomingPerksUrl(packet);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    }
		}
		
		// The counts must be set before the menu is told to refresh, so that views reading the
		// surveys or minipolls variables get the new numbers.
		if (name.equals("compassSurveyListArrived")) {
			setNrOfSurveyAndMiniPolls((JSONObject) parameters.get("survey_list"));
			revalidateUI(DATA_TYPE_SURVEY_LIST);
		}
		
		// Mini-polls are left out of the normal survey menu, since ls_open_minipolls opens them
		// one at a time.
		if (name.equals("compassSkipMenuItemForSurvey")) {
			JSONObject surveyObj = (JSONObject) parameters.get("survey");
			if (surveyObj.optString("type").equals("mini-poll")) {
				parameters.put("should_skip", true);
			}
		}
		
		// Copies each key of the started survey's panel_background_variables into the global
		// variables of this survey instance. A value that is not a string makes getString throw,
		// which stops the copy at that point.
		if (name.equals("compassSurveyStarted")) {
			SurveyInstance instance = (SurveyInstance) parameters.get("survey_instance");
			JSONObject surveyListObj = (JSONObject) parameters.get("survey_list");
			String surveyId = (String) parameters.get("survey_id");
			if (surveyListObj != null && surveyListObj.has("surveys")) {
				try {
					GlobalVariables globalVariables = (GlobalVariables) reactorController.getRegisteredPlugin(GlobalVariables.class);
					JSONArray surveyList = surveyListObj.getJSONArray("surveys");
					for (int i=0; i < surveyList.length(); i++) {
						JSONObject survey = (JSONObject) surveyList.get(i);
						if (survey.optString("id").equals(surveyId)) {
							JSONObject variables = survey.optJSONObject("panel_background_variables");
							if (variables != null) {
								Iterator<String> iterator = variables.keys();
								while (iterator.hasNext()) {
									String variableName = iterator.next();
									globalVariables.setGlobalVar(variableName, variables.getString(variableName), instance, false);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Replaces survey_name with the name from the survey list for the same id. If several
		// entries match, the last one wins. If none match, the name passed in is kept. A matching
		// entry without a "name" field throws, and the catch below leaves the parameter as it was.
		if (name.equals("compassGetSurveyName")) {
			SurveyInstance instance = (SurveyInstance) parameters.get("survey_instance");
			String surveyId = instance.getSurveyObject().getSurveyId();
			
			String surveyName = (String) parameters.get("survey_name");		    					
			SurveyListController surveyListController = (SurveyListController) reactorController.getRegisteredPlugin(SurveyListController.class);
			try {
				JSONArray surveyList = surveyListController.getSurveyList().optJSONArray("surveys");
				if (surveyList != null) {
					for (int i=0; i < surveyList.length(); i++) {
						JSONObject survey = (JSONObject) surveyList.get(i);
						if (survey.optString("id").equals(surveyId)) {
							parameters.put("survey_name", (String) survey.get("name"));
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Every hook, handled here or not, is also passed to the base class.
		super.handleHook(name, parameters);
	}
	
	//save and load
	public void handleIncomingDataPacket(BinaryPacket packet,String key) throws JSONException {
		// The payload is decoded with the platform default charset and parsed as one JSON object.
		// With a key other than rewards or profile, the data is dropped and saveData does nothing.
		JSONObject data = new JSONObject(new String(packet.getBinaryData()));
		System.out.println("DATA ARRIVED: " + data );
		if (key.equals(DATA_TYPE_REWARDS))
			rewardsData = data;
		else if (key.equals(DATA_TYPE_PROFILE)) {
			profileData = data;
		}
		
		saveData(key);
		revalidateUI(key);
	}
	
	/**
	 * Walks the whole UI stack, not only the top, so view controllers hidden under others are
	 * updated too. Only SayUIRe4ctorViewController wrappers whose inner controller has the type
	 * the key calls for are notified.
	 */
	public void revalidateUI(String key) {
		if (key.equals(DATA_TYPE_REWARDS)) {
			for (int j=0; j<reactorController.uiController.getStackSize(); j++) {
				if (reactorController.uiController.getViewController(j) instanceof SayUIRe4ctorViewController) {
					SayUIRe4ctorViewController vc = (SayUIRe4ctorViewController) reactorController.uiController.getViewController(j);
					if (vc.viewController != null && vc.viewController instanceof SayUIPanelRewardViewController) {
						((SayUIPanelRewardViewController) vc.viewController).rewardsUpdated();
					}
				}
			}
		} else if (key.equals(DATA_TYPE_PROFILE)) {
			for (int j=0; j<reactorController.uiController.getStackSize(); j++) {
				if (reactorController.uiController.getViewController(j) instanceof SayUIRe4ctorViewController) {
					SayUIRe4ctorViewController vc = (SayUIRe4ctorViewController) reactorController.uiController.getViewController(j);
					if (vc.viewController != null && vc.viewController instanceof SayUIPanelProfileMenuViewController) {
						((SayUIPanelProfileMenuViewController) vc.viewController).profileUpdated();
					}
				}
			}
		}
		else if (key.equals(DATA_TYPE_SURVEY_LIST) || key.equals(DATA_TYPE_MINIPOLL_INDICATOR)) {
			for (int j=0; j<reactorController.uiController.getStackSize(); j++) {
				if (reactorController.uiController.getViewController(j) instanceof SayUIRe4ctorViewController) {
					SayUIRe4ctorViewController vc = (SayUIRe4ctorViewController) reactorController.uiController.getViewController(j);
					if (vc.viewController != null && vc.viewController instanceof SayUIHomeInterface) {
						if (key.equals(DATA_TYPE_SURVEY_LIST)){
							((SayUIHomeInterface) vc.viewController).menuListUpdated();
						} else if (key.equals(DATA_TYPE_MINIPOLL_INDICATOR)) {
							// The indicator is on when at least one unfinished mini-poll was
							// counted, for example nrOfMinipolls 2 gives true and 0 gives false.
							if (nrOfMinipolls > 0)
								((SayUIHomeInterface) vc.viewController).menuIndicatorUpdated(true);
							else
								((SayUIHomeInterface) vc.viewController).menuIndicatorUpdated(false);
						}
					}
				}
			}
		}
	}
	
	public File getFile(String key) {
		// Any key other than rewards or profile maps to temp.json, but neither saveData nor
		// loadData opens a file for such a key.
		File dir = LumiCompassLibPlugin.createLCFolder();
		if(key.equals(DATA_TYPE_REWARDS)) {
			return new File(dir, DATA_FILE_REWARDS);
		}
		else if(key.equals(DATA_TYPE_PROFILE)) {
			return new File(dir, DATA_FILE_PROFILE);
		}
		else {
			return new File(dir, "temp.json");
		}
	}
	
	public void saveData(String key) {
		DataOutputStream s = null;
		try {
			if(key.equals(DATA_TYPE_REWARDS)) {
				s = new DataOutputStream(new FileOutputStream(getFile(key)));
				// writeUTF stores a two-byte length and then modified UTF-8, so loadData has to
				// read with readUTF. A string whose encoded form passes 65535 bytes throws, and
				// the catch below prints it.
				s.writeUTF(rewardsData.toString());
			}
			else if (key.equals(DATA_TYPE_PROFILE)) {
				s = new DataOutputStream(new FileOutputStream(getFile(key)));
				s.writeUTF(profileData.toString());
			}
			
			if(s != null) s.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void loadData(String key) {
		DataInputStream s = null;
		
		try {
			if(key.equals(DATA_TYPE_REWARDS)) {
				s = new DataInputStream(new FileInputStream(getFile(key)));
				rewardsData = new JSONObject(s.readUTF());	
			}
			else if(key.equals(DATA_TYPE_PROFILE)) {
				s = new DataInputStream(new FileInputStream(getFile(key)));
				profileData = new JSONObject(s.readUTF());
			}

			if(s != null) s.close();
		} catch (Exception e) {
			// Every failure, including a file that exists but fails to parse, ends up in this
			// message, and the data held before is kept.
			Console.println("Data file of type " + key + " doesn't exist!");
		}
	}
	
	/**
	 * Any other key, null included, gets a new empty object, so callers never receive null.
	 */
	public JSONObject getData(String key) {
		if (DATA_TYPE_REWARDS.equals(key)) 
			return rewardsData;
		else if (DATA_TYPE_PROFILE.equals(key)) 
			return profileData;
		else return new JSONObject();
	}
	
	public void handleIncomingPerksUrl(BinaryPacket packet) throws JSONException {
		JSONObject data = new JSONObject(new String(packet.getBinaryData()));
		System.out.println("PERKS URL ARRIVED: " + data );
		String failTarget = data.optString("fail_target");
		// A missing or empty perks_url goes to the packet's fail_target, or to the built-in unload
		// target when fail_target is also empty.
		if(data.optString("perks_url").equals("")) {	
			if(!failTarget.equals(""))
				reactorController.getCurrentSection().invokeTarget(failTarget);
			else
				reactorController.getCurrentSection().invokeTarget("__ct(__unload,myreward_no_perks_url)");
		}
		else {
			// Clones the perks web template so the template itself stays unchanged. The copy is
			// stored under the id perks_login with the received URL, replacing any earlier copy,
			// and is then opened through its id.
			ContentObject obj = reactorController.getCurrentSection().getObject("$lsr_web_template_perks");
			obj = obj.cloneObject();
			if (obj instanceof TextBox) {
		    	TextBox tb = (TextBox) obj;
		    	tb.setObjectId("perks_login");	    	
		    	tb.setProperty("content-web-url", data.getString("perks_url"));
		    	reactorController.getCurrentSection().addReplaceObject(tb);
		    	reactorController.getCurrentSection().invokeTarget(tb.objectId);
			}
		}
    }
	
	@Override
	public boolean invokeTarget(ReactorSection section, UserInterface ui, String target) {

		// overwrite default min polls handling
		Console.println("PanelAppPlugin.invokeTarget(): " + target +  " ui = " + ui);
		// Opens the first survey-list entry that has an id, has the type mini-poll and is not
		// marked completed with "1". It records that id and returns at once. When no such entry
		// exists, the macro's first parameter is invoked as the fallback.
		if (Script.isMacro(target, MACRO_TARGET_LS_OPEN_MINIPOLLS)) {
			String fallbackTarget = Script.getFirstParameter(target); 
			SurveyListController surveyListController = (SurveyListController) reactorController.getRegisteredPlugin(SurveyListController.class);
			try {
				JSONArray surveys = surveyListController.getSurveyList().optJSONArray("surveys");
				if (surveys != null) {
					for (int i=0; i < surveys.length(); i++) {
						JSONObject surveyConfiguration = (JSONObject) surveys.get(i);
						if (surveyConfiguration.has("id") && surveyConfiguration.optString("type").equals("mini-poll")) {
							if (!surveyConfiguration.optString("mini-poll-completed").equals("1")) {
								section.invokeTarget("__lc_open_survey(" + surveyConfiguration.getString("id") + ")");
								minipoll_started_id = surveyConfiguration.getString("id");
								return true;
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			section.invokeTarget(fallbackTarget);
			return true;
		}
		
		// Returns false even after handling, so savesurvey goes on to the other handlers as well.
		if (Script.isMacro(target, "savesurvey")) {
			if (minipoll_started_id != null) {
				String value = Script.getFirstParameter(target); 
				if(value != null) {
					// The first character of the parameter is dropped before it is compared with
					// survey ids, and only the first entry that matches is marked completed and
					// saved. The started id is cleared whether or not a match is found.
					value = value.substring(1);
					SurveyListController surveyListController = (SurveyListController) reactorController.getRegisteredPlugin(SurveyListController.class);
					try {
						JSONArray surveys = surveyListController.getSurveyList().optJSONArray("surveys");
						if (surveys != null) {
							for (int i=0; i < surveys.length(); i++) {
								JSONObject surveyConfiguration = (JSONObject) surveys.get(i);
								if (surveyConfiguration.optString("id").equals(value)) {
									surveyConfiguration.put("mini-poll-completed", "1");
									surveyListController.saveSurveyList();
									break;
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					minipoll_started_id = null;
				}
			}
			return false;
		}
		
		// Takes the first parameter as a task id, invokes the second target when the current form
		// holds an answer for it, and otherwise the third. Any UI that is not a form always goes
		// to the false target.
		if (Script.isMacro(target, "hasans")) {
			String taskname = Script.getFirstParameter(target);
			String true_target = Script.getSecondParameter(target);
			String false_target = Script.getThirdParameter(target);
			if (ui instanceof FormViewController) {
				FormViewController form = (FormViewController) ui;
				AnswerPacket ansobject = form.getAnswerPacket().getAnswerPacketWithObjectId(taskname);
				if(ansobject != null) {
					ui.invokeTarget(true_target);
					return true;
				}
			}
			ui.invokeTarget(false_target);
			return true;
		}
		
		// The answer for the named task must be non-empty and match the whole pattern, ignoring
		// case. That is local part, "@", then dotted domain labels or a bracketed numeric prefix,
		// then a letter or one-to-three-digit ending. A missing answer, an empty answer or a UI
		// that is not a form gives the false target.
		if (Script.isMacro(target, "isvalidemail")) {
			String taskname = Script.getFirstParameter(target);
			String true_target = Script.getSecondParameter(target);
			String false_target = Script.getThirdParameter(target);
			if (ui instanceof FormViewController) {
				FormViewController form = (FormViewController) ui;
				AnswerPacket ansobject = form.getAnswerPacket().getAnswerPacketWithObjectId(taskname);
				if(ansobject != null) {
					String value = ansobject.asString();
					if (value != null && value.length() != 0) {
						
						String expression = "^[a-zA-Z0-9_\\-\\$!#%&'*+\\\\/=?^`{|}~]+(\\.[a-zA-Z0-9_\\-\\$!#%&'*+\\\\/=?^`{|}~]+)*@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]+|[0-9]{1,3})(\\]?)$";
						CharSequence inputStr = value;
						Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
						Matcher matcher = pattern.matcher(inputStr);
						if(matcher.matches()) {
							ui.invokeTarget(true_target);
							return true;
						}
					}
				}
			}
			ui.invokeTarget(false_target);
			return true;
		}	
		
		// For every entry whose lsrid equals the parameter, clones the web template and stores the
		// copy under that lsrid with the entry's label and target URL, then opens it. The macro
		// counts as handled even when nothing matches.
		if (Script.isMacro(target, "lc_lsr_web_survey")) {
			String lsr_id = Script.getFirstParameter(target);
			SurveyListController surveyListController = (SurveyListController) reactorController.getRegisteredPlugin(SurveyListController.class);
			try {
				JSONArray surveys = surveyListController.getSurveyList().optJSONArray("surveys");
				if (surveys != null) {
					for (int i=0; i < surveys.length(); i++) {
						JSONObject surveyConfiguration = (JSONObject) surveys.get(i);
						if (surveyConfiguration.optString("lsrid").equals(lsr_id)) {
							String target_lsr = surveyConfiguration.getString("target");
							ContentObject obj = section.getObject("$lsr_web_template");
							obj = obj.cloneObject();
							if (obj instanceof TextBox) {
						    	TextBox tb = (TextBox) obj;
						    	tb.setObjectId(lsr_id);	    	
						    	tb.setTitle(surveyConfiguration.getString("label"));
						    	tb.setProperty("content-web-url", target_lsr);
						    	section.addReplaceObject(tb);
						    	section.invokeTarget(tb.objectId);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
		
		if (Script.isMacro(target, "lc_lsr_reload_profile")) {
			String interval = section.getPropertyValue("panel-refresh-interval");
			if (interval != null)
				refreshInterval = Integer.valueOf(interval);
			
			// Throttles reloads. With a 60000 ms interval and a last refresh at 100000, a request
			// at 130000 gives a difference of 30000 and is skipped, while one at 160001 gives
			// 60001 and sends the update message.
			if ((System.currentTimeMillis() - profileRefreshedAt) > refreshInterval) {
				profileRefreshedAt = System.currentTimeMillis();
				section.invokeTarget("__msg(__lc_lsr_update_profile)");
			}
			return true;
		}
		
		if (Script.isMacro(target, "lc_lsr_profile_interval_reset")) {
			// Setting the time back to 0 makes the next lc_lsr_reload_profile go through whatever
			// the interval.
			profileRefreshedAt = 0;
			return true;
		}
		
		if (Script.isMacro(target, "lc_lsr_reload_rewards")) {
			String interval = section.getPropertyValue("panel-refresh-interval");
			if (interval != null)
				refreshInterval = Integer.valueOf(interval);
			
			if ((System.currentTimeMillis() - rewardsRefreshedAt) > refreshInterval) {
				rewardsRefreshedAt = System.currentTimeMillis();
				section.invokeTarget("__msg(__lc_lsr_update_rewards)");
			}
			return true;
		}
		
		if (Script.isMacro(target, "lc_lsr_rewards_interval_reset")) {
			// Like the profile reset, this lets the next rewards reload go through at once.
			rewardsRefreshedAt = 0;
			return true;
		}
		
		if (Script.isMacro(target, "lc_lsr_get_perks_url")) {
			section.invokeTarget("__msg(__lc_lsr_get_perks_url(" + Script.getFirstParameter(target) + "))");
			return true;
		}
		
		// Acts only when the top view controller wraps the profile menu. The edit-profile JSON is
		// sent with writeUTF framing, a two-byte length followed by modified UTF-8.
		if (Script.isMacro(target, "lc_send_edit_profile")) {
			if (reactorController.uiController.getCurrentViewController() instanceof SayUIRe4ctorViewController) {
				SayUIRe4ctorViewController vc = (SayUIRe4ctorViewController) reactorController.uiController.getCurrentViewController();
				if (vc.viewController instanceof SayUIPanelProfileMenuViewController) {
					JSONObject obj = ((SayUIPanelProfileMenuViewController) vc.viewController).menuAdapter.getEditProfileJson(); 
					
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
			        DataOutputStream dos = new DataOutputStream(baos);
			        
			        try {
			            dos.writeUTF(obj.toString());
			            section.sendPacket(new BinaryPacket("edit-profile-message", baos.toByteArray()));
			        } catch (IOException e) {
			            Console.println("Could not send edit profile message.", e);
			        }
				}
			}
			
			return true;
		}
		
		return super.invokeTarget(section, ui, target);
	}
	
	/**
	 * Classifies each entry in the list. For example, with [{id:a,type:mini-poll},
	 * {id:b,type:mini-poll,mini-poll-completed:"1"}, {id:c}, {lsrid:x}], a counts as 1 mini-poll
	 * and c and x as 2 surveys. The completed poll b and any entry with neither id nor lsrid are
	 * not counted.
	 */
	public void setNrOfSurveyAndMiniPolls(JSONObject surveyConfigurations) {
		try {
			int surveys = 0;
			int minipolls = 0;
			JSONArray surveyList = surveyConfigurations.optJSONArray("surveys");
			if (surveyList != null) {
				for (int i=0; i < surveyList.length(); i++) {
					JSONObject surveyConfiguration = (JSONObject) surveyList.get(i);
					if (surveyConfiguration.has("id") && surveyConfiguration.optString("type").equals("mini-poll")) {
						if (!surveyConfiguration.optString("mini-poll-completed").equals("1"))
							minipolls++;
					} else if ( (surveyConfiguration.has("id") && !surveyConfiguration.optString("type").equals("mini-poll")) || surveyConfiguration.has("lsrid")) {
						surveys++;
					}
				}
			}
			// Only the mini-poll count triggers a UI update here; the survey count is shown when
			// the caller then revalidates the survey list.
			setNrOfSurvey(surveys);
			setNrOfMinipolls(minipolls);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public void setNrOfMinipolls(int number) {
		nrOfMinipolls = number;
		revalidateUI(DATA_TYPE_MINIPOLL_INDICATOR);
	}
	
	/**
	 * Lookups run in a fixed order, so a profile key hides a rewards key with the same name. An
	 * empty value counts as absent and falls through to the next source.
	 */
	@Override
	public String getTextVariable(String var, ReactorSection section) {
		if(ReactorSection.isVariable(var, "surveys")) {
			return Integer.toString(nrOfSurveys);
		} else if(ReactorSection.isVariable(var, "minipolls")) {
			return Integer.toString(nrOfMinipolls);
		}
		
		String ret = getVarFromProfileJSON(var,section);
		
		if(ret != null) return ret;
		
		ret = getVarFromRewardsJSON(var, section);
		
		if(ret != null) return ret;
		
		ret = getVarFromPanelTBProperty(var, section);
		
		if(ret != null) return ret;
		
		return null;
	}
	
	private String getVarFromRewardsJSON(String var, ReactorSection section) {
		// Every "$" is removed, not only a leading one, so "$points" looks up "points".
		String varWithoutDollar = var.replace("$", "");
		String res = rewardsData.optString(varWithoutDollar);
		
		if(!res.equals("")) {
			return res;
		}
		return null;
	}
	
	private String getVarFromProfileJSON(String var, ReactorSection section) {
		String varWithoutDollar = var.replace("$", "");
		String res = profileData.optString(varWithoutDollar);
		
		if(!res.equals("")) {
			return res;
		}
		else return null;
	}
	
	/**
	 * Reads the property from the section's panel_property_textbox object. It returns null when
	 * that object is absent, and otherwise whatever getProperty gives for the key without "$".
	 */
	public String getVarFromPanelTBProperty(String var, ReactorSection section) {
		String varWithoutDollar = var.replace("$", "");
		ContentObject obj = section.getObject(PANEL_TEXTBOX);
		if(obj == null)
			return null;
		String newVar = obj.getProperty(varWithoutDollar);
		return newVar;
	}

	public int getNrOfMinipolls() {
		return nrOfMinipolls;
	}

	public int getNrOfSurveys() {
		return nrOfSurveys;
	}
	
	/**
	 * Unlike setNrOfMinipolls, this only stores the number and does not refresh any view.
	 */
	public void setNrOfSurvey(int number) {
		nrOfSurveys = number;
	}
}
