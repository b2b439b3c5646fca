/*
 * Keeps the content objects of one section in an array sorted by object id and turns target
 * strings into actions. A target can be an object id, a space-separated list, a composite target
 * or a "__name(params)" macro, and invokeInternal resolves each one through a long chain of
 * isMacro tests. Incoming SectionPacket batches either rebuild the whole section or replace single
 * objects and refresh the view controllers that show them. Survey macros drive a SurveyObject,
 * store and upload answers, and track upload receipts through receiptWaitFiles,
 * onAllReceiptsReceived, onReceiptsNotReceived and targetId. Style values fall from an object's
 * style classes to the section style, the theme resource and the controller, with per-style caches
 * that are cleared whenever a StyleClass or a theme changes. Display text is compiled by
 * substituting $variables and turning the result into HTML spans.
 */
package com.dorvovik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvovik.content.AudioInput;
import com.dorvovik.content.BarcodeInput;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.CommandObject;
import com.dorvovik.content.CompositeTarget;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.DateInput;
import com.dorvovik.content.DisplayableObject;
import com.dorvovik.content.Form;
import com.dorvovik.content.FormItem;
import com.dorvovik.content.ImageInput;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.MultiChoiceInput;
import com.dorvovik.content.PlatformRequest;
import com.dorvovik.content.ResourceObject;
import com.dorvovik.content.SMS;
import com.dorvovik.content.SectionLink;
import com.dorvovik.content.StringItem;
import com.dorvovik.content.StyleClass;
import com.dorvovik.content.SurveyObject;
import com.dorvovik.content.TargetedMenuItem;
import com.dorvovik.content.TextBox;
import com.dorvovik.content.TextInput;
import com.dorvovik.content.VideoInput;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ContentObjectPacket;
import com.dorvovik.net.EventPacket;
import com.dorvovik.net.PropertyPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.net.SectionPacket;
import com.dorvovik.net.StringPacket;
import com.dorvovik.plugin.SectionListener;
import com.dorvovik.ui.Insets;
import com.dorvovik.ui.ReactorButton;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.ChoiceInputViewController;
import com.dorvovik.ui.controller.FormViewController;
import com.dorvovik.ui.controller.InputViewController;
import com.dorvovik.ui.controller.MultipleTextViewController;
import com.dorvovik.ui.controller.Re4ctorViewController;
import com.dorvovik.ui.controller.grid.GridChoiceInputViewController;
import com.dorvovik.ui.controller.grid.GridNumericInputViewController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReactorSection {
	
	public static final String PROPERTY_WIFI_ONLY = "wifi-only";

	/** Controller that this section belongs to */
	private ReactorController reactorController;

	/** Id of this section */
	private String sectionId;

	/**
	 * Lock for contentObjects and objectCount, taken by addReplaceObject, deleteObject,
	 * deleteAllObjects, getObject and resourceUnloaded. It is separate from the section's own
	 * monitor, which the synchronized methods use, so object lookups do not wait for a running
	 * invokeInternal.
	 */
	private Object syncObject = new Object();

	/**
	 * The first objectCount slots stay sorted ascending by getObjectId() under String.compareTo,
	 * which the binary search in objectSearch depends on. Slots past objectCount are null, and the
	 * array doubles when an insert finds it full.
	 */
	private ContentObject contentObjects[] = new ContentObject[64];
	/**
	 * Number of live entries at the front of contentObjects.
	 */
	private int objectCount = 0;

	/** Number of times objectSearch has been called */
	public int searchCount = 0;

	/**
	 * Default style of the section, set by the "style" property
	 */
	private String sectionStyle;

	/**
	 * Theme resource loaded by the "theme" section property. Style lookups consult it after the
	 * object's classes and the section style, and resourceLoaded clears the style caches once it
	 * finishes loading.
	 */
	private MidpResource themeStore = null;

	public boolean persistentSection = false;

	/**
	 * Set by the "connlosttarget" section property; connectionLost invokes it when it is
	 * non-empty.
	 */
	private String connLostTarget = null;
	/**
	 * Id of the section that getObject and getPropertyValue fall back to when a lookup here fails.
	 * The empty string means there is no parent. It is set by the "parent" property or by
	 * addParentSection.
	 */
	private String parentSection = "";
	/**
	 * resolveExpression maps this macro to a null value, so a condition such as "x!=__null" can
	 * compare against null.
	 */
	public static final String MACRO_TARGET_NAME_NULL = "null";
	/**
	 * Macro names compared against targets with isMacro; invokeInternal also matches several
	 * macros by string literals that are not listed here.
	 */
	public static final String MACRO_TARGET_NAME_EXIT = "exit";
	public static final String MACRO_TARGET_NAME_DYNAMIC_SERVER_LOGOUT = "dynamicserverlogout";
	public static final String MACRO_TARGET_NAME_CLOSE = "close";
	public static final String MACRO_TARGET_NAME_CLOSE_TO = "closeto";
	public static final String MACRO_TARGET_NAME_BACK = "back";
	public static final String MACRO_TARGET_NAME_BACK_TO = "backto";
	public static final String MACRO_TARGET_NAME_MESSAGE = "msg";
	public static final String MACRO_TARGET_NAME_CONSOLE = "console";
	public static final String MACRO_TARGET_NAME_SEND_RESOURCE_LIST = "sendreslist";
	public static final String MACRO_TARGET_NAME_GARBAGE_COLLECT = "gc";
	public static final String MACRO_TARGET_NAME_START_NETWORK_TIMEOUT = "startnetworktimeout";
	public static final String MACRO_TARGET_NAME_START_TIMEOUT = "starttimeout";
	public static final String MACRO_TARGET_NAME_STOP_TIMEOUT = "stoptimeout";
	public static final String MACRO_TARGET_NAME_IS_TIMEOUT_ACTIVE = "istimeoutactive";
	public static final String MACRO_TARGET_NAME_UPDATE_RESOURCES = "updateresources";
	public static final String MACRO_TARGET_SET_WAKEUP_IN = "wakeupin";
	public static final String MACRO_TARGET_SET_WAKEUP_AT = "wakeupat";
	public static final String MACRO_TARGET_NAME_SET_UPDATE_RESOURCES_TARGET = "setupdateresourcetarget";
	public static final String MACRO_TARGET_NAME_CLEAR_RESOURCES = "clrres";
	public static final String MACRO_TARGET_NAME_CLEAR_CACHE = "clrcache";
	public static final String MACRO_TARGET_NAME_CLEAN_RESOURCES = "cleanres";
	public static final String MACRO_TARGET_NAME_FREE_RESOURCE = "freeres";
	public static final String MACRO_TARGET_DELETE_RESOURCE = "delres";
	public static final String MACRO_TARGET_NAME_SET_CACHE_SIZE = "setcachesize";
	public static final String MACRO_TARGET_NAME_RESET_RMS = "resetrms";
	public static final String MACRO_TARGET_NAME_HIDE = "hide";
	public static final String MACRO_TARGET_NAME_HIDE_BACKGROUND = "hidebkg";
	public static final String MACRO_TARGET_NAME_HIDE_BACKGROUND_ALL = "hideall";
	public static final String MACRO_TARGET_NAME_INSERT_BEFORE = "insertbefore";
	public static final String MACRO_TARGET_NAME_INSERT_AFTER = "insertafter";
	public static final String MACRO_TARGET_NAME_CONNECT = "connect";
	public static final String MACRO_TARGET_NAME_DISCONNECT = "disconnect";
	public static final String MACRO_TARGET_NAME_DISCONNECT_WAIT = "disconnectwait";
	public static final String MACRO_TARGET_NAME_TRY_CONNECT = "tryconnect";
	public static final String MACRO_TARGET_NAME_CHECK_CONNECTION = "checkconnection";
	public static final String MACRO_TARGET_NAME_ON_DISCONNECT = "ondisconnect";
	public static final String MACRO_TARGET_NAME_RECONNECT = "reconnect";
	public static final String MACRO_TARGET_NAME_ALERT_WARNING = "alertwarning";
	public static final String MACRO_TARGET_NAME_ALERT_INFO = "alertinfo";
	public static final String MACRO_TARGET_NAME_ALERT_CONFIRMATION = "alertconfirmation";
	public static final String MACRO_TARGET_NAME_ALERT_ERROR = "alerterror";
	public static final String MACRO_TARGET_NAME_IS_SELECTED = "isselected";
	public static final String MACRO_TARGET_NAME_OBJECT_TARGET = "objtarget";
	public static final String MACRO_TARGET_NAME_INVOKE = "invoke";
	public static final String MACRO_TARGET_NAME_POLL_INTERVAL = "pollinterval";
	public static final String MACRO_TARGET_NAME_POLL_MAX = "pollmax";
	public static final String MACRO_TARGET_NAME_IF = "if";
	public static final String MACRO_TARGET_NAME_RMS_CLEAR = "rmsclear";
	public static final String MACRO_TARGET_NAME_RMS_SET = "rmsset";
	public static final String MACRO_TARGET_NAME_SET_OBJECT_STYLE = "setobjstyle";
	public static final String MACRO_TARGET_NAME_REVALIDATE = "revalidate";
	public static final String MACRO_TARGET_NAME_OBJECT_SET = "objset";
	public static final String MACRO_TARGET_NAME_DELETE_OBJECT = "delobj";
	public static final String MACRO_TARGET_NAME_ADD_PARENT = "addparent";
	public static final String MACRO_TARGET_RUN_TARGET = "runtarget";
	public static final String MACRO_TARGET_RUN_TARGET_SELF = "runtargetself";
	public static final String MACRO_TARGET_CHECK_MODIFICATION = "checkmod";
	public static final String MACRO_TARGET_CHECK_VERSION = "checkversion";
	public static final String MACRO_TARGET_RESOURCE_REQUEST = "resreq";
	public static final String MACRO_TARGET_WAIT_FOR_RESOURCE = "waitforres";
	public static final String MACRO_TARGET_SET_WAIT_FOR_RESOURCE_TARGET = "setwaitforrestarget";
	public static final String MACRO_TARGET_SET_PACKET_QUEUE_MODE = "setpacketqueuemode";
	public static final String MACRO_TARGET_CHECK_RES_CACHE = "checkcache";
	public static final String MACRO_TARGET_NAME_ALERT_ALARM = "alertalarm";
	public static final String MACRO_TARGET_TRANSITION = "transition";
	public static final String MACRO_TARGET_SET_WIFI_FAILED_TARGET = "setwififailedtarget";
	public static final String MACRO_TARGET_NAME_SET_TRY_CONNECT_ATTEMPTS = "settryconnectattempts";
	public static final String MACRO_TARGET_RUN_WITH_TARGET_ID = "runwithtargetid";
	public static final String MACRO_TARGET_NAME_ADJUST_AUDIO_VOLUME = "adjustaudiovol";
	public static final String MACRO_TARGET_NAME_SET_AUDIO_VOLUME = "setaudiovol";
	public static final String MACRO_TARGET_REFRESH_TEXTS = "refreshtexts";
	public static final String MACRO_TARGET_NAME_PAUSE_AUDIO = "pauseaudio";
	public static final String MACRO_TARGET_NAME_RESUME_AUDIO = "resumeaudio";
	public static final String MACRO_TARGET_NAME_STOP_AUDIO = "stopaudio";
	public static final String MACRO_TARGET_NAME_PAUSERESUME_AUDIO = "pauseresumeaudio";
	/**
	 * invokeTarget splits this macro's parameters and runs each one as a separate target, in
	 * order.
	 */
	public static final String MACRO_TARGET_COMPOSITE_TARGET = "ct";
	public static final String MACRO_TARGET_NAME_BACKLIGHT = "setbacklight";
	public static final String MACRO_TARGET_NAME_FLASH_BACKLIGHT = "backlight";
	public static final String MACRO_TARGET_NAME_VIBRATE = "vibrate";
	public static final String MACRO_TARGET_NAME_VALIDATE_FORM = "validateform";
	public static final String MACRO_TARGET_DYNAMIC_SECTION_LOAD = "dynsectionload";
	public static final String MACRO_TARGET_START_TIMED_PROGRESS = "starttimedprogress";
	public static final String MACRO_TARGET_SET_IDLE_DISCONNECT = "setidledisconnect";
	public static final String MACRO_TARGET_CLEAR_PACKET_QUEUE = "clearpacketqueue";
	public static final String MACRO_TARGET_SET_SMS_CONNECTION = "setwakeupconnection";
	public static final String MACRO_TARGET_START_GPS = "startgps";
	public static final String MACRO_TARGET_STOP_GPS = "stopgps";
	public static final String MACRO_TARGET_GET_LOCATION_OFFLINE = "getlocationoffline";
	public static final String MACRO_TARGET_TRUNCATE = "truncate";
	public static final String MACRO_TARGET_ORDER_ITEMS = "orderitems";
	public static final String MACRO_TARGET_FLUSH_ANSWER_STORAGE = "flushanswerstorage";
	public static final String MACRO_TARGET_ANSWER_RECEIPT = "answerreceipt";

	/** Random id checked by the runwithtargetid macro */
	public String targetId = null;

	/**
	 * Caps how many substitutions in getCompiledText may yield text that itself contains '$'. When
	 * a variable expands into another variable, this bounds the number of rounds instead of
	 * looping forever.
	 */
	public static final int SECTION_RESOLVE_COUNT_LIMIT = 20;

	/** Id of the object invoked when the section is shown */
	public String startObjectId;

	/**
	 * Set from StringPacket entries of type 6 in packetArrived; show() uses it when no
	 * startObjectId has been given.
	 */
	public String mainObjectId;

	/** Symbols after which we stop searching for locally defined variables */
	public static final String VARIABLE_DELIMITERS[] = { " ",
			"\t", "\n", "\r", ":", ";", ",", "?", "!", "(" };

	/**
	 * At most one delayed quiznext is pending across all sections. scheduleQuizNext cancels the
	 * previous task before storing a new one, and QuizNextTask.run clears this field when it
	 * finishes.
	 */
	public static QuizNextTask currentQuizNextTask = null;

	/** When true, the next back macro is skipped */
	public boolean disableNextBack = false;
	/**
	 * When true, the next transition animation is inverted. Set while
	 * displaying a survey item that comes before the current one.
	 */
	public boolean invertNextTransition = false;

	/**
	 * Target invoked once all receipts for uploaded surveys have arrived.
	 */
	public String onAllReceiptsReceived = null;
	/** Uploaded survey files still waiting for a receipt. */
	public List<File> receiptWaitFiles = new ArrayList<File>();
	/**
	 * One shot var storing which target should be invoked if the section is not
	 * able to receive all receipts.
	 */
	public String onReceiptsNotReceived = null;
	/**
	 * When false, __quiz macros are ignored (while a delayed quiznext is
	 * pending).
	 */
	public boolean quizMacrosEnabled = true;

	/**
	 * Root survey object of the most recently invoked survey. Object ids
	 * starting with "@surveyobj" are resolved against it.
	 */
	private SurveyObject currentSurveyObject = null;

	/**
	 * The style caches are keyed by style name ("" for null) and then by property name. Null
	 * results are cached as well, so a missing value is not looked up again until clearStyleCache
	 * runs.
	 */
	private HashMap<String, HashMap<String, String>> style_cache = new HashMap<String, HashMap<String, String>>();
	private HashMap<String, HashMap<String, TextProperties>> style_font_cache = new HashMap<String, HashMap<String, TextProperties>>();
	private HashMap<String, HashMap<String, Integer>> style_color_cache = new HashMap<String, HashMap<String, Integer>>();
	public static final String CURRENT_SURVEY_OBJECT = "@surveyobj";

	/** Targets run after the current target has finished */
	private List<TargetInvoke> targetsToRun = new ArrayList<TargetInvoke>();

	/**
	 * Entrance URL of the app at the time the section content was last rebuilt.
	 */
	private String sectionURL = "";

	/**
	 * PropertyPacket entries for properties that setProperty does not handle itself. There is one
	 * entry per name, found by linear search, and a later value overwrites the earlier one.
	 */
	private Vector sectionProperties = new Vector();

	/**
	 * Creates an empty section. sectionStyle stays null here, which getMultipleStyleValue treats
	 * as having no section style.
	 */
	public ReactorSection(ReactorController reactorController,
			String sectionId) {
		this.reactorController = reactorController;
		this.sectionId = sectionId;

	}

	/**
	 * Starts sectionStyle as "" and then applies the packet, so a section built from a packet
	 * holds its content and properties straight away.
	 */
	public ReactorSection(ReactorController reactorController,
			SectionPacket sectionPacket) {
		this(reactorController, sectionPacket.getSectionId());
		sectionStyle = "";
		packetArrived(sectionPacket);
	}

	/**
	 * Applies a batch of packets. Action 0 replaces the whole content, action 1 updates objects in
	 * place, and any other action is ignored. Every Throwable is caught and logged, so a malformed
	 * packet never reaches the network code that delivered it.
	 */
	public void packetArrived(SectionPacket packet) {
		try {
			if (packet.getAction() == 0) {
				// Recorded before the objects are replaced, so getSectionURL matches the content
				// that follows.
				sectionURL = Re4ctorApplication.currentApp.getCurrentEntranceURL();
				// deleteAllObjects runs objectDeleted on each old object, which releases their
				// preload reference counts before the new objects take their own.
				deleteAllObjects();

				for (ReactorPacket rp : packet.getPackets()) {
					// Packets of type 1 are cast to ContentObjectPacket, type 6 to StringPacket
					// and type 46 to PropertyPacket; other types in the batch are skipped.
					switch (rp.getType()) {

					case 1:
						ContentObjectPacket objectPacket =
								(ContentObjectPacket) rp;
						if (objectPacket.getContentObject() != null) {
							addReplaceObject(objectPacket.getContentObject());
						}
						break;
					case 6:
						mainObjectId =
								((StringPacket) rp).getString();
						break;
					case 46:
						PropertyPacket propPacket = (PropertyPacket) rp;
						setProperty(propPacket.propertyName, propPacket.propertyValue);
						break;
					}
				}
				// After a full rebuild, every view controller on the stack reloads, because the
				// objects it shows may have been replaced.
				reloadViewControllersInSection();
			} else if (packet.getAction() == 1) {
				// Set for any property packet, not only style ones, and it causes a single
				// uiAction(4) on the current UI after the batch.
				boolean styleChanged = false;
				// Collects the ids of updated objects that currently have a UI for this section,
				// so the controllers are refreshed once the whole batch has been applied. The same
				// id can appear more than once.
				ArrayList<String> updatedObjects = new ArrayList<String>();
				for (ReactorPacket rp : packet.getPackets()) {
					switch (rp.getType()) {
					case 1:
						ContentObjectPacket objectPacket = (ContentObjectPacket) rp;
						if (objectPacket.getContentObject() != null) {
							updateObject(objectPacket.getContentObject(), updatedObjects);
						}
						break;
					case 6:
						mainObjectId = ((StringPacket) rp).getString();
						break;
					case 21:
						// Type 21 names an object whose UI should be refreshed even though no new
						// object arrived with it.
						checkUIStack(((StringPacket) rp).getString(), updatedObjects);
						break;
					case 46:
						PropertyPacket pp = (PropertyPacket) rp;
						setProperty(pp.propertyName, pp.propertyValue);
						styleChanged = true;
						break;
					}
				}
				// Runs after the loop, so each controller sees the final state of every object in
				// the batch.
				updateUserInterfaces(updatedObjects);
				if (styleChanged) {
					UserInterface currentUI = getCurrentUI();
					if (currentUI != null) {
						// This is the same call the revalidate macro and revalidateCurrentUI make
						// on the current UI.
						currentUI.uiAction(4);
					}
				}
			}
		} catch (Throwable ex) {
			Console.println("Could not handle incoming packet", ex);
		}
	}

	/**
	 * Copies the "mod" value from the matching entry of MidpResource's active resource list onto
	 * each entry of resList's "resources" array, then adds "sectionid". For example, a resource
	 * {"id":"a"} next to an active entry {"id":"a","mod":"5"} becomes {"id":"a","mod":"5"}. The
	 * same resList object is changed in place and returned. On a JSONException, the changes made
	 * so far stay.
	 */
	public JSONObject getSectionResourcesJSON(JSONObject resList, String sectionId) {
		try {
			JSONArray resArray = resList.getJSONArray("resources");
			JSONArray activeResArray = MidpResource.getJSONResourceList();
			for (int i = 0; i < resArray.length(); i++) {
				JSONObject resource = resArray.getJSONObject(i);
				String id = resource.getString("id");
				for (int j = 0; j < activeResArray.length(); j++) {
					JSONObject activeRes = activeResArray.getJSONObject(j);
					if (activeRes.getString("id").equals(id)) {
						resource.put("mod", activeRes.getString("mod"));
						break;
					}

				}
			}
			resList.put("sectionid", sectionId);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return resList;
	}

	/**
	 * Reads the named section's "section_resources" property (searching that section's parent
	 * chain) and returns it enriched by getSectionResourcesJSON as a JSON string. It returns null
	 * when the section is unknown, the property is absent or the JSON does not parse.
	 */
	private String getSectionResources(String sectionId) {
		String sectionresources = null;
		ReactorSection section = reactorController.getSection(sectionId);
		if (section == null) {
			return null;
		}
		sectionresources = section.getPropertyValue("section_resources");
		if (sectionresources != null) {
			String returnString = null;
			try {
				JSONObject sectionResJSON = getSectionResourcesJSON(
						new JSONObject(sectionresources), sectionId);
				returnString = sectionResJSON.toString();
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
			return returnString;
		}
		return null;
	}


	/**
	 * Rounds with Math.round on value times 10^decimals and then formats the result. Results in
	 * scientific notation are returned unchanged. When decimals is 0 or less, the fraction is cut
	 * off; otherwise zeros are padded up to the requested count. For example, roundValue(2.5, 2)
	 * gives 250/100 = 2.5 and returns "2.50", while roundValue(2.5, 0) gives 3.0 and returns "3".
	 */
	public String roundValue(double value, int decimals) {
		String smod = Double.toString(Math.round(value * Math.pow(10, decimals)) / Math.pow(10, decimals));
		if (smod.indexOf('E') != -1)
			return smod;
		int p = smod.indexOf('.');
		if (decimals <= 0) {
			if (p != -1)
				smod = smod.substring(0, p);
		} else {
			for (int i = smod.length() - p - 1; i < decimals; i++)
				smod = smod + "0";
		}
		return smod;
	}

	public void destroyApp() {
	}

	public void pauseApp() {
	}

	/**
	 * Binary search over the sorted prefix. It returns the index of a match, or -(insertionPoint +
	 * 1) when there is none, which is the same convention as Arrays.binarySearch. For example,
	 * with ids [a, c], searching for b narrows to ob = 1 and returns -2, so the insertion point is
	 * 1. Every caller in this class holds syncObject.
	 */
	private int objectSearch(String objectId) {
		searchCount++;
		int ob = 0;
		int oe = objectCount - 1;
		while (ob <= oe) {
			int mid = (ob + oe) >>> 1;
			int c = contentObjects[mid].getObjectId().compareTo(objectId);
			if (c < 0) {
				ob = mid + 1;
			} else if (c > 0) {
				oe = mid - 1;
			} else {
				return (mid);
			}
		}
		return (-(ob + 1));
	}

	public void invokeTarget(String invokeTarget) {
		// Invokes with no source UI, so list items and composite parts are run through this
		// section rather than through a view controller.
		invokeTarget(invokeTarget, null);
	}

	/**
	 * Adds a target that is run after the current target has finished
	 * executing.
	 * 
	 * @param invokeTarget - The target to run.
	 * @param source - The ui from which the target will be run.
	 */
	public void addTargetsToRun(String invokeTarget, UserInterface source) {
		// The stored target runs near the end of an invokeTarget call, after the current target
		// has finished.
		targetsToRun.add(new TargetInvoke(invokeTarget, source));
	}

	/**
	 * Invokes the specified target.
	 * 
	 * @param source A UserInterface object associated to this invokeTarget
	 */
	public void invokeTarget(String invokeTarget, UserInterface source) {
		if (invokeTarget == null) {
			return;
		}
		// The prefix test covers every survey macro (quiznext, quizanswer, quizjump and the
		// others) while a delayed quiznext is pending.
		if (!quizMacrosEnabled && invokeTarget.startsWith("__quiz")) {
			return;
		}
		// The cheap indexOf test avoids the quote-aware split for the common single-target case.
		int singleSpaceInd = invokeTarget.indexOf(' ');
		if (singleSpaceInd != -1) {
			String targets[] = Script.splitWithQuotesAndParentheses(invokeTarget,
					' ');
			// When the split yields only one piece, for example because every space sits inside
			// quotes or parentheses, the string falls through and is handled as one target.
			if (targets.length > 1) {
				for (int i = 0; i < targets.length; i++) {
					// With a source, each piece goes through the UI's own invokeTarget, so
					// controller-level targets are resolved there first.
					if (source == null)
						invokeTarget(targets[i], source);
					else source.invokeTarget(targets[i]);
				}
				return;
			}
		}

		// Listeners get the first chance, and the first one that returns true consumes the target
		// completely, including the queued-target handling below.
		for (SectionListener listener : reactorController.sectionListeners) {
			if (listener.invokeTarget(this, source, invokeTarget))
				return;
		}
		// Invoke object from section
		ContentObject invoker = getObject(invokeTarget);
		if (invoker != null) {
			// Object type 21 is cast to CompositeTarget, and its stored targets run one after
			// another.
			if (invoker.getObjectType() == 21) {
				CompositeTarget targetObj = (CompositeTarget) invoker;
				String compositeTargets[] = targetObj.getTargets();
				for (int i = 0; i < compositeTargets.length; i++) {
					if (source == null)
						invokeTarget(compositeTargets[i]);
					else source.invokeTarget(compositeTargets[i]);
				}
			} else {
				invokeInternal(invokeTarget, source);
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_COMPOSITE_TARGET)) {
			// Script.getParameter returns null past the last parameter, which ends the loop. For
			// example, "__ct(a,b)" runs a and then b.
			for (int i = 0;; i++) {
				String target = Script.getParameter(invokeTarget, i);
				if (target == null) {
					break;
				}
				if (source == null)
					invokeTarget(target);
				else source.invokeTarget(target);
			}
		} else {
			invokeInternal(invokeTarget, source);
		}
		// Runs targets queued by macros such as checkconnection and checkversion, after the target
		// that queued them. Each entry is removed from the list before it is invoked with its
		// saved source, and nested calls may add more entries to the same list.
		for (int i = 0; i < targetsToRun.size(); i++) {
			Console.println("running stored target: "
					+ targetsToRun.get(i).target);
			String target = targetsToRun.get(i).target;
			UserInterface source2 = targetsToRun.get(i).source;
			targetsToRun.remove(i);
			invokeTarget(target, source2);
		}
	}
	
	/**
	 * Drops every waiting file whose name contains answerId anywhere as a substring. The i-- keeps
	 * the scan on the element that shifted into the removed slot. It holds the list's lock, which
	 * quizuploadsaved also takes while it fills the list.
	 */
	private void removeReceiptWaitFile(String answerId) {
		synchronized (receiptWaitFiles) {
			for (int i = 0; i < receiptWaitFiles.size(); i++) {
				File f = receiptWaitFiles.get(i);
				int fIndex = f.getName().indexOf(answerId);
				if (fIndex >= 0) {
					Console.println("Removing receipt waiting for "+f);
					receiptWaitFiles.remove(i);
					i--;
				}
			}
		}
	}

	/**
	 * Runs a single target: an object of this section or a macro.
	 */
	public synchronized void invokeInternal(String invokeTarget, UserInterface source) {
		Console.println("invoking " + invokeTarget);

		ContentObject invoker = getObject(invokeTarget);
		// The current UI is captured once at the start. Macros that close or push screens below
		// still use this earlier value.
		UserInterface ui = getCurrentUI();
		if (invoker != null) {
			invokeObject(invoker, source);
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_STOP_AUDIO)) {
			// Stop the current audio
			reactorController.getAudioManager().stopAudioPlayer();
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_PAUSE_AUDIO)) {
			reactorController.getAudioManager().pauseAudioPlayer();
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_RESUME_AUDIO)) {
			reactorController.getAudioManager().resumeAudioPlayer();
		} else if (isMacro(invokeTarget,
				MACRO_TARGET_NAME_PAUSERESUME_AUDIO)) {
			/*
			 * First check if the audio is paused. If it is, resume it. If not,
			 * pause it.
			 */
			if (reactorController.getAudioManager().isPaused()) {
				reactorController.getAudioManager().resumeAudioPlayer();
			} else {
				reactorController.getAudioManager().pauseAudioPlayer();
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_CHECK_RES_CACHE)) {
			// Parameters are a resource location, a target for when it is cached and a target for
			// when it is not.
			String loc = getFirstParameter(invokeTarget);
			String success = getSecondParameter(invokeTarget);
			String failure = Script.getThirdParameter(invokeTarget);
			// The resource object is built only to ask existsInCache.
			MidpResource mr = new MidpResource(loc, true);
			boolean inCache = mr.existsInCache();
			if (inCache) {
				invokeTarget(success);
			} else {
				invokeTarget(failure);
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_CLEAR_PACKET_QUEUE)) {
			reactorController.clearPacketQueue();
		} else if (isMacro(invokeTarget, MACRO_TARGET_SET_PACKET_QUEUE_MODE)) {
			reactorController.setPacketQueueMode(Script.getFirstParameter(invokeTarget));
		} else if (isMacro(invokeTarget, "load")) {
			// Without a parameter, the loading state is set with no UI. A parameter of "false",
			// "no" or "0" (any case) passes show=false, and any other value passes true.
			String listenerId = getFirstParameter(invokeTarget);
			if (listenerId == null) {
				reactorController.uiController.setLoading(true);
			} else {
				boolean show =
						!(listenerId.equalsIgnoreCase("false") || listenerId
								.equalsIgnoreCase("no") || listenerId.equalsIgnoreCase("0"));
				reactorController.uiController.setLoading(true, ui, show);
			}
		} else if (isMacro(invokeTarget, "customload")) {
			// The first parameter is a listener id. The second follows the same false/no/0 rule as
			// "load", and the default call is used when it is absent.
			String listenerId = getFirstParameter(invokeTarget);
			String displayDialog = getSecondParameter(invokeTarget);
			if (displayDialog == null) {
				reactorController.uiController.setLoading(listenerId, true);
			} else {
				boolean show =
						!(displayDialog.equalsIgnoreCase("false") || displayDialog
								.equalsIgnoreCase("no") || displayDialog.equalsIgnoreCase("0"));
				reactorController.uiController.setLoading(listenerId, true, ui, show);
			}
		} else if (isMacro(invokeTarget, "unload")) {
			reactorController.uiController.setLoading(false);
		} else if (isMacro(invokeTarget, "closecurrentalertdialog")) {
			if (reactorController.uiController.getCurrentViewController() != null) {
				reactorController.uiController.getCurrentViewController().hideCurrentDialog();
			}
		} else if (isMacro(invokeTarget, "abort")) {
			// Aborts only while loading, and clears the loading state after the abort.
			if (reactorController.uiController.isLoading()) {
				abortAction();
				reactorController.uiController.setLoading(false);
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_REFRESH_TEXTS)) {
			// Accepted without any action
		} else if (isMacro(invokeTarget, "setquizanswer")) {
			/*
			 * Set answer programatically. The first parameter is the survey
			 * object id, the second one the answer, and the third one the
			 * expected type of the answer. The default is null value, in which
			 * case the survey model check object type. In others cases it is
			 * forced to cast the answer as the specified type. The possible
			 * input types (and the expected behaviour) are: choice, multichoice
			 * (two or more numbers) numeric, date and text.
			 */
			String surveyId = resolveSurveyObjectId(Script.getParameter(invokeTarget, 0));
			String answer = Script.getParameter(invokeTarget, 1);
			String type = Script.getParameter(invokeTarget, 2);
			// The survey id goes through resolveSurveyObjectId, so "@surveyobj..." ids map to the
			// real object id before it is split.
			ContentObject surveyObj = getObject(surveyId);
			if (surveyObj == null) {
				Console.println("Cannot set quiz answer, ContentObject not found: " + surveyId);
			} else {
				AnswerPacket answerPacket = null;
				// The part before the first dot names the root survey, and the part after the
				// first dot of the resolved object's id is the question id. For example, "s1.q3"
				// gives root "s1" and question "q3".
				String rootSurveyId = surveyId.split("\\.")[0];
				String questionId = surveyObj.getObjectId();
				String[] questionIdSplit = surveyObj.getObjectId().split("\\.");
				if (questionIdSplit.length > 1) {
					questionId = questionIdSplit[1];
				}
				try {
					// An explicit type parameter overrides the instanceof checks. Without one, the
					// class of the survey object chooses the answer kind.
					if ((type == null && surveyObj instanceof ChoiceInput) || "choice".equals(type)) {
						int num = Integer.parseInt(answer, 10);
						answerPacket = new AnswerPacket(10, sectionId,
								questionId, num);
					} else if ((type == null && surveyObj instanceof MultiChoiceInput)
							|| "multichoice".equals(type)) {
						// Optional surrounding parentheses are stripped, and each comma-separated
						// number becomes a selected id. For example, "(1,3)" gives ids [1, 3] with
						// both selects set to true.
						int index = 0;
						int endIndex = answer.length();
						if (answer.charAt(0) == '(')
							index = 1;
						if (answer.charAt(answer.length() - 1) == ')')
							endIndex--;
						String strings[] = answer.substring(index, endIndex).split(",");
						int[] ids = new int[strings.length];
						boolean[] selects = new boolean[strings.length];
						for (int i = 0; i < strings.length; i++) {
							ids[i] = Integer.parseInt(strings[i], 10);
							selects[i] = true;
						}
						answerPacket = new AnswerPacket(sectionId, questionId, ids, selects);
					} else if ((type == null && surveyObj instanceof TextInput && ((TextInput) surveyObj)
							.getObjectType() == 7) || "numeric".equals(type)) {
						// The numeric case applies to TextInput objects of type 7, and the text
						// case below applies to type 5.
						int num = Integer.parseInt(answer, 10);
						answerPacket = new AnswerPacket(11, sectionId,
								questionId, num);
					} else if ((type == null && surveyObj instanceof DateInput) || "date".equals(type)) {
						Date date = DateInput.stringToDate(answer);
						answerPacket = new AnswerPacket(sectionId, questionId, date);

					} else if ((type == null && surveyObj instanceof TextInput && ((TextInput) surveyObj)
							.getObjectType() == 5) || "text".equals(type)) {
						answerPacket = new AnswerPacket(sectionId, questionId, answer);
					}
				} catch (NumberFormatException e) {
					// Not a number: no answer is set
				}
				// The answer is recorded on the root survey under the full surveyId and the short
				// question id. When no type matched or a number failed to parse, nothing is
				// recorded.
				if (answerPacket != null) {
					SurveyObject so = (SurveyObject) getObject(rootSurveyId);
					if (so == null) {
						Console.println("setquizanswer: no SurveyObject " + rootSurveyId);
					} else {
						so.questionAnswered(surveyId, questionId, answerPacket);
					}
				}
			}
		} else if (isMacro(invokeTarget, "quiznext")) {
			// A grid choice answer is validated here with true. A choice controller with a
			// positive delay defers the step through scheduleQuizNext, which blocks other __quiz
			// macros until the delayed step runs.
			if (source instanceof GridChoiceInputViewController) {
				// The answer of a grid choice ui is validated here
				if (!((GridChoiceInputViewController) source).validateAnswer(true))
					return;
			}
			if (source instanceof ChoiceInputViewController &&
					((ChoiceInputViewController) source).getQuizNextDelay() > 0) {
				scheduleQuizNext(invokeTarget, source, ((ChoiceInputViewController) source)
						.getQuizNextDelay());
			} else {
				quizNext(invokeTarget, source);
			}
		} else if (isMacro(invokeTarget, "quizprevious")) {
			/*
			 * Start previous survey item. The first parameter is the survey
			 * object.
			 */
			String surveyId = getFirstParameter(invokeTarget);
			// The survey id is used as given, without resolveSurveyObjectId, so "@surveyobj" ids
			// reach getObject directly.
			SurveyObject so = (SurveyObject) getObject(surveyId);

			if (so == null) {
				Console.println("Cannot start previous survey item, SurveyObject not found: "
						+ surveyId);
			} else {
				// The UI of the current item is found through the survey's current object id. Its
				// "answer_qid" property, when set, names the question whose answer is affected.
				String prevQuestionId = so.getCurrentObjectId();
				UserInterface obj = null;
				if (prevQuestionId != null) {
					obj = getUserInterface(prevQuestionId);
				}
				if (obj != null) {
					String answerQuestionId = obj.getObject().getProperty("answer_qid");
					if (answerQuestionId != null) {
						prevQuestionId = answerQuestionId;
					}
				}
				// obj is always the current object
				if (obj != null && obj instanceof Re4ctorViewController
						&& getStyleFlag("quiz-previous-reset",
								((Re4ctorViewController) obj).getStyleClass(), false)) {
					// The "quiz-previous-reset" style flag, which defaults to false, clears the
					// answer of the item being left.
					so.resetAnswer(prevQuestionId);
				}

				// The previous id is read before any reset. When the item being left is itself a
				// sub-survey, its answers are reset.
				String previousInvoke = so.getPreviousObjectId();
				if (getObject(prevQuestionId) instanceof SurveyObject) {
					so.resetAnswer(prevQuestionId);
				}
				if (previousInvoke == null) {
					// When there is no history to step back through, the survey's
					// "previous-target" property is used instead.
					previousInvoke = so.getProperty("previous-target");
				}

				if (previousInvoke != null) {
					ContentObject new_item_co = getObject(previousInvoke);
					// Stepping back into a sub-survey that has no history of its own uses that
					// sub-survey's "previous-target".
					if (new_item_co instanceof SurveyObject) {
						SurveyObject new_so = (SurveyObject) new_item_co;
						Console.println("new_item_co instanceof SurveyObject new_so.invocationHistory.size(): " + new_so.invocationHistory.size());
						if (new_so.invocationHistory.size() == 0) {
							previousInvoke = new_so.getProperty("previous-target");
						}
					}
					// Passing "quizprevious" makes a logic TextBox step back again instead of
					// running its logic target.
					displaySurveyItem(so, previousInvoke, so.getCurrentItemId(), "quizprevious");
				}
				if (obj != null) {
					// The old screen is closed only after the new one has been pushed.
					closeUI(obj);
				}
			}
		} else if (isMacro(invokeTarget, "quizjump")) {
			/*
			 * Start specified quiz item by id. The first parameter is the survey
			 * object to be questioned, the second one is the item to be started.
			 */
			String surveyId = getFirstParameter(invokeTarget);
			SurveyObject so = (SurveyObject) getObject(surveyId);

			if (so == null) {
				Console.println("Cannot start jump survey item, SurveyObject not found: "
						+ surveyId);
			} else {
				// Grid answers are validated with true and other inputs with false. An invalid
				// answer stops the jump before anything changes.
				if (source instanceof GridChoiceInputViewController) {
					if (!((GridChoiceInputViewController) source).validateAnswer(true))
						return;
				}
				if (source instanceof InputViewController) {
					if (!((InputViewController) source).validateAnswer(false))
						return;
				}
				String prevQuestionId = so.getCurrentObjectId();
				UserInterface obj = null;
				if (prevQuestionId != null) {
					obj = getUserInterface(prevQuestionId);
				}
				boolean reset = false;
				if (obj != null && obj instanceof Re4ctorViewController) {
					// The "quiz-jump-reset" style flag defaults to true, unlike
					// quiz-previous-reset.
					reset = getStyleFlag("quiz-jump-reset", ((Re4ctorViewController) obj).getStyleClass(), true);
				}
				// jumpToItemId returns null when there is no item to show, and in that case
				// nothing is displayed or closed.
				String surveyItemId = so.jumpToItemId(resolveSurveyObjectId(getSecondParameter(invokeTarget)), reset);
				if (surveyItemId != null) {
					displaySurveyItem(so, surveyItemId, so.getCurrentItemId(), "quizjump");
					if (obj != null) {
						closeUI(obj);
					}
				}
			}
		} else if (isMacro(invokeTarget, "quizanswer")) {
			/*
			 * Validate and save answer without advancing the quiz. The first
			 * parameter is the survey object id, the second one is the question
			 * object id, and the third one the id of the answered object. If
			 * absent, the object of the source ui is used.
			 */
			if (source instanceof GridChoiceInputViewController) {
				// quizanswer validates grids with false and other inputs with true, the reverse of
				// quizjump.
				if (!((GridChoiceInputViewController) source).validateAnswer(false))
					return;
			}
			if (source instanceof InputViewController) {
				if (!((InputViewController) source).validateAnswer(true))
					return;
			}
			String surveyId = Script.getFirstParameter(invokeTarget);
			String questionId = Script.getSecondParameter(invokeTarget);
			String UIId = Script.getParameter(invokeTarget, 2);
			// Without a question parameter, the source object's "answer_qid" is used, and failing
			// that the survey's current item id.
			if (questionId == null && source != null)
				questionId = source.getObject().getProperty("answer_qid");
			SurveyObject so = (SurveyObject) getObject(surveyId);
			if (so == null) {
				Console.println("Could not answer, survey object not found: " + surveyId);
			} else {
				if (questionId == null)
					questionId = so.getCurrentItemId();
				// When the current item is a sub-survey, its whole answer packet is recorded under
				// the current item.
				SurveyObject soSub = so.getCurrentItemSubSurvey();

				if (soSub != null) {
					so.questionAnswered(so.getCurrentItemId(), questionId,
							soSub.getSurveyAnswerPacket());
				} else {
					ContentObject questionCO = source.getObject();
					ContentObject answerCO;
					// The third parameter picks a different answered object. Otherwise the
					// source's own object is used.
					if (UIId != null) {
						answerCO = getObject(UIId);
					} else {
						answerCO = questionCO;
					}
					Console.println("source: " + source.getClass().getName());
					String answerCOId = answerCO.objectId;
					// Current item ids that start with "__" are used as the answer id instead of
					// the object's id.
					if (so.getCurrentItemId().startsWith("__")) {
						answerCOId = so.getCurrentItemId();
					}
					if (source instanceof InputViewController) {
						AnswerPacket answerPacket;
						// Choice, form and grid numeric controllers build their packet with the
						// survey's section id. A form narrows the result to the child packet for
						// UIId when one matches.
						if (source instanceof ChoiceInputViewController) {
							ChoiceInputViewController cicv = (ChoiceInputViewController) source;
							answerPacket = cicv.getAnswerPacket(so.sectionId);
						} else if (source instanceof FormViewController) {
							FormViewController cicv = (FormViewController) source;
							answerPacket = cicv.getAnswerPacket(so.sectionId);
							if (UIId != null) {
								AnswerPacket answerPacketChild =
										answerPacket.getAnswerPacketWithObjectId(UIId);
								if (answerPacketChild != null) {
									answerPacket = answerPacketChild;
								}
							}
						} else if (source instanceof GridNumericInputViewController) {
							GridNumericInputViewController cicv = (GridNumericInputViewController) source;
							answerPacket = cicv.getAnswerPacket(so.sectionId);
						} else {
							answerPacket = ((InputViewController) source).getAnswerPacket();
						}
						so.questionAnswered(answerCOId, questionId, answerPacket);
					} else {
						Console.w("Survey quiz answering is not implemented for object type "
								+ source.getClass().getName());
					}
				}
			}
		} else if (isMacro(invokeTarget, "quizsave")) {
			/*
			 * Save the answers of the survey to the survey file store.
			 */
			String surveyId = Script.getFirstParameter(invokeTarget);
			// The answers are stored together with surveyStartTime under the survey's object id,
			// and the packet is also logged.
			ContentObject surveyObj = getObject(surveyId);
			if (surveyObj instanceof SurveyObject) {
				SurveyObject so = (SurveyObject) surveyObj;
				AnswerPacket surveyAnswerPack = so.getSurveyAnswerPacket();
				SurveyFileStore.saveSurvey(surveyAnswerPack, ((SurveyObject) surveyObj).surveyStartTime, surveyObj.getObjectId());
				surveyAnswerPack.printRecursive();
			} else {
				Console.println("Could not save answers, survey object not found: " + surveyId);
			}
		} else if (isMacro(invokeTarget, "quizhassaved")) {
			/*
			 * Check if the given quiz has saved answers. The first parameter is
			 * the survey object id, the second one the target which will be
			 * invoked if there is at least one saved answer, and the third one
			 * the optional target which will be invoked if there are no saved
			 * answers.
			 */
			String surveyId = resolveSurveyObjectId(Script.getFirstParameter(invokeTarget));
			// Runs the second parameter when stored files exist for the survey, and the optional
			// third otherwise. In both cases the target goes through invokeTarget with the same
			// source.
			File[] surveyFiles = SurveyFileStore.listSurveyFiles(surveyId);
			if (surveyFiles != null && surveyFiles.length > 0) {
				if (Script.getSecondParameter(invokeTarget) != null) {
					invokeTarget(Script.getSecondParameter(invokeTarget), source);
				}
			} else {
				if (Script.getThirdParameter(invokeTarget) != null) {
					invokeTarget(Script.getThirdParameter(invokeTarget), source);
				}
			}
		} else if (isMacro(invokeTarget, "quizuploadsaved")) {
			/*
			 * Upload all saved surveys. The first parameter is the survey object
			 * id, which can be left empty to upload the saved answers of all
			 * surveys. The second parameter is the target that will be invoked
			 * once all receipts have arrived. The optional third and fourth
			 * parameters are a delay and the target that is run if the receipts
			 * have not arrived by then.
			 */
			File[] formFiles = null;
			String surveyId = resolveSurveyObjectId(Script.getFirstParameter(invokeTarget));
			// The third parameter value is passed unchanged as the delay of the runtarget macro
			// below.
			long validityHours = 0;

			// Both fallback fields are overwritten on every call, and onReceiptsNotReceived is set
			// only when a third parameter is present.
			onAllReceiptsReceived = Script.getSecondParameter(invokeTarget);
			String valString = Script.getThirdParameter(invokeTarget);
			onReceiptsNotReceived = null;
			if (valString != null) {
				// The third parameter must be numeric; Long.parseLong throws NumberFormatException
				// otherwise.
				validityHours = Long.parseLong(valString);
				onReceiptsNotReceived = Script.getParameter(invokeTarget, 3);
			}
			// Send all saved surveys
			if (surveyId != null && surveyId.length() > 0) {
				formFiles = new File[1];
				formFiles[0] = SurveyFileStore.getSurveyStoreFolder(surveyId);
			} else {
				formFiles = SurveyFileStore.listSurveyObjectFolders();
			}
			Console.println("STORED SURVEY FILES");
			// The receipt list stays locked while files are queued and sent, and
			// removeReceiptWaitFile takes the same lock.
			synchronized (receiptWaitFiles) {
				for (int fi = 0; fi < formFiles.length; fi++) {
					File[] files = formFiles[fi].listFiles();
					for (int i = 0; i < files.length; i++) {
						Console.println(files[i].getAbsolutePath());
						AnswerPacket answerPacket = SurveyFileStore.loadSurvey(files[i]);
						if (answerPacket != null) {
							answerPacket.printRecursive();

							// Only files that load into an AnswerPacket wait for a receipt.
							receiptWaitFiles.add(files[i]);
							reactorController.sendPacket(answerPacket);
						}
					}
				}
				// When nothing was queued, the end target runs at once, and no fallback timer is
				// started.
				if (onAllReceiptsReceived != null && receiptWaitFiles.size() == 0) {
					Console.println("invoking " + onAllReceiptsReceived + " from target "
							+ "quizuploadsaved");
					invokeTarget(onAllReceiptsReceived);
				} else if (onReceiptsNotReceived != null) {
					// A fresh random targetId tags the fallback. The delayed runwithtargetid runs
					// onReceiptsNotReceived only if targetId still holds this value when the delay
					// expires. For example, target "fail", id "42" and delay 5 produce
					// "__runtarget(__runwithtargetid(fail,42),5)".
					targetId = Integer.toString(new Random().nextInt());
					invokeTarget("__" + MACRO_TARGET_RUN_TARGET + "(__" +
							MACRO_TARGET_RUN_WITH_TARGET_ID + "(" + onReceiptsNotReceived + "," +
							targetId + ")," + validityHours + ")");
				}
			}
		} else if (isMacro(invokeTarget, "quizclearsaved")) {
			// Delete all saved answer files of the survey
			String surveyId = resolveSurveyObjectId(Script.getFirstParameter(invokeTarget));
			// Each stored file is deleted, and then its parent folder. File.delete removes a
			// folder only when it is empty, so folders that still hold files remain.
			File[] files = SurveyFileStore.listSurveyFiles(surveyId);
			for (int i = 0; files != null && i < files.length; i++) {
				files[i].delete();
				files[i].getParentFile().delete();
			}
		} else if (isMacro(invokeTarget, "uploadsavedform")) {
			File[] formFiles = null;
			// Stored forms are sent without receipt tracking, and the first parameter runs only
			// when at least one form file exists.
			formFiles = FormFileStore.listFormFiles();
			if (formFiles == null || formFiles.length == 0) {
				return;
			} else {
				for (int i = 0; i < formFiles.length; i++) {
					AnswerPacket ansPack = FormFileStore.loadForm(formFiles[i]);
					if (ansPack != null) {
						reactorController.sendPacket(ansPack);
					}
				}
				if (Script.getFirstParameter(invokeTarget) != null) {
					invokeTarget(Script.getFirstParameter(invokeTarget), source);
				}
			}
		} else if (isMacro(invokeTarget, "initformid")) {
			// The timestamp becomes the shared FormViewController.formSaveId; clearformid resets
			// it to 0.
			FormViewController.formSaveId = System.currentTimeMillis();
		} else if (isMacro(invokeTarget, "clearformid")) {
			FormViewController.formSaveId = 0;
		} else if (isMacro(invokeTarget, "clearsavedform")) {
			FormFileStore.clearFormStore();
		} else if (isMacro(invokeTarget, "hassavedform")) {
			File[] formFiles = FormFileStore.listFormFiles();
			if (formFiles != null && formFiles.length > 0) {
				Console.println("There are " + formFiles.length + " forms saved");
				if (Script.getFirstParameter(invokeTarget) != null) {
					invokeTarget(Script.getFirstParameter(invokeTarget), source);
				}
			} else {
				Console.println("There are 0 surveys saved");
				if (Script.getSecondParameter(invokeTarget) != null) {
					invokeTarget(Script.getSecondParameter(invokeTarget), source);
				}
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_ANSWER_RECEIPT)) {
			// Parameters are the answer id, the section id, a numeric form save id and the receipt
			// result. Long.parseLong throws when the third parameter is not numeric.
			String ansId = getFirstParameter(invokeTarget);
			String sectionId = getSecondParameter(invokeTarget);
			String formSaveIdString = Script.getThirdParameter(invokeTarget);
			long formSaveId = Long.parseLong(formSaveIdString);
			String receiptParam = Script.getParameter(invokeTarget, 3);
			Console.println("Receipt received for " + ansId + "," +
					sectionId + "," + formSaveId + " result=" + receiptParam);
			// Only an "OK" result deletes local copies: the survey file when one exists, otherwise
			// the form store entry for the save id.
			if (receiptParam.equals("OK")) {
				File saveFile = SurveyFileStore.getSurveyFile(sectionId, ansId, formSaveId, false);
				if (saveFile != null) {
					Console.println("Survey file " + saveFile.getAbsolutePath() + " exists=" + saveFile.exists() + ", deleting");
					saveFile.delete();
					File folder = saveFile.getParentFile();
					folder.delete();
				} else {
					FormFileStore.deleteForm(formSaveId);
				}
				if (receiptWaitFiles.size() > 0) {
					// The waiting file is matched by its save id appearing in the file name.
					removeReceiptWaitFile(formSaveIdString);
					if (receiptWaitFiles.size() == 0 && onAllReceiptsReceived != null) {
						Console.println("invoking " + onAllReceiptsReceived +
								" from target " + MACRO_TARGET_ANSWER_RECEIPT);
						// When a not-received fallback is pending, the end target is wrapped in
						// runwithtargetid, which also clears targetId, so the delayed fallback
						// finds no id and does nothing.
						if (onReceiptsNotReceived != null) {
							invokeTarget("__" + MACRO_TARGET_RUN_WITH_TARGET_ID + "(" + onAllReceiptsReceived + ")");
						} else {
							invokeTarget(onAllReceiptsReceived);
						}
					}
				}
			}
			// The hook and the reactor event are sent for every receipt, whatever the result.
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("receipt", invokeTarget);
			reactorController.getHookManager().throwHook("answerReceipt", map);
			reactorController.sendReactorEvent(
					new ReactorEventObject(this, MACRO_TARGET_ANSWER_RECEIPT, receiptParam));
		} else if (isMacro(invokeTarget, "quizupload")) {
			/*
			 * Upload questions answered (even if unconcluded) without saving
			 * them into local store. The first parameter is the survey id.
			 */
			String surveyId = Script.getFirstParameter(invokeTarget);
			// Sends the current answers, including unfinished ones, without writing them to the
			// survey store.
			ContentObject surveyObj = getObject(surveyId);
			if (surveyObj instanceof SurveyObject) {
				reactorController.sendPacket(((SurveyObject) surveyObj).getSurveyAnswerPacket());
			} else {
				Console.println("Could not upload answers, survey object not found: " + surveyId);
			}
		} else if (isMacro(invokeTarget, "quizreset")) {
			// The object id is used as given, and reset runs only for SurveyObject instances.
			String obj_id = getFirstParameter(invokeTarget);
			Object obj = getObject(obj_id);
			if (obj instanceof SurveyObject) {
				((SurveyObject) obj).resetSurvey(this);
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_EXIT)) {
			reactorController.exitRequest();
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_DYNAMIC_SERVER_LOGOUT)) {
			reactorController.dynamicServerLogout();
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_CLOSE)) {
			closeSection();
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_CLOSE_TO)) {
			// Without a parameter, closeTo(0) is called.
			String sectionId = getFirstParameter(invokeTarget);
			if (sectionId != null) {
				reactorController.closeTo(sectionId);
			} else {
				reactorController.closeTo(0);
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_BACK)) {
			// disableNextBack is consumed once. Dialog buttons set it around their target, so a
			// back macro inside that target does not pop a screen; the dialog is hidden instead.
			if (disableNextBack) {
				disableNextBack = false;
				return;
			}
			reactorController.uiController.popScreen();
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_BACK_TO)) {
			// backto acts only when the current UI is a Re4ctorViewController. It passes name,
			// screen and back parameters on, or calls popScreenTo(0) when no name is given.
			if (ui instanceof Re4ctorViewController) {
				String nameStr = getFirstParameter(invokeTarget);
				String screenStr = Script.getSecondParameter(invokeTarget);
				String backStr = Script.getThirdParameter(invokeTarget);

				if (nameStr != null) {
					reactorController.uiController.popScreenTo(sectionId, nameStr, screenStr, backStr);
				} else {
					reactorController.uiController.popScreenTo(0);
				}
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_CONSOLE)) {
			// The current UI gets uiAction(1) before the console form is shown on top of it.
			if (ui != null) {
				ui.uiAction(1);
			}
			showConsole();
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_MESSAGE)) {
			// The whole macro string, parameters included, is sent as the value of the "message"
			// property.
			reactorController.sendPacket(new PropertyPacket("message",
					invokeTarget));
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_GARBAGE_COLLECT)) {
			System.gc();
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_SEND_RESOURCE_LIST)) {
			String endTargetId = getFirstParameter(invokeTarget);
			String resourceList = MidpResource.getResourceList();
			if (endTargetId != null && !endTargetId.equals("")) {
				// An end target is put in front of the list as "{endtarget:id}". For example,
				// "__sendreslist(done)" sends "{endtarget:done}" followed by the list.
				resourceList = "{endtarget:" + endTargetId + "}" + resourceList;
			}
			reactorController.sendPacket(new PropertyPacket("resourcelist",
					resourceList));
		} else if (isMacro(invokeTarget,
				MACRO_TARGET_NAME_START_NETWORK_TIMEOUT) ||
				isMacro(invokeTarget, MACRO_TARGET_NAME_START_TIMEOUT)) {
			// Parameters are the timer id, the target and a time value. A time value that does not
			// parse falls back to 60000.
			String id = getFirstParameter(invokeTarget);
			String targetId = getSecondParameter(invokeTarget);

			String timeValue = getParameter(invokeTarget, 2);
			long timeout = 60000;
			if (timeValue != null) {
				try {
					timeout = Long.parseLong(timeValue.trim());
				} catch (Exception ex) {
					timeout = 60000;
				}
			}

			// With all three parameters, a timer is registered under the id. When any of them is
			// missing, the timer with that id is cancelled instead, so a start macro with only an
			// id stops that timer.
			if (targetId != null && timeValue != null && id != null) {
				if (isMacro(invokeTarget, MACRO_TARGET_NAME_START_NETWORK_TIMEOUT)) {
					NetworkTimeout timer = new NetworkTimeout(targetId, timeout, id, this);
					reactorController.addTimeoutTimer(id, timer);
					// A network timeout is scheduled repeatedly, first after 10 and then every
					// 2000, while a general timeout fires once after the timeout value.
					reactorController.getTimer().schedule(timer, 10, 2000);
				} else {
					GeneralTimeout timer = new GeneralTimeout(targetId, timeout, id, this);
					reactorController.addTimeoutTimer(id, timer);
					reactorController.getTimer().schedule(timer, timeout);
				}
			} else {
				GeneralTimeout timer = reactorController.clearTimeoutTimer(id);
				if (timer != null)
					timer.cancel();
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_IS_TIMEOUT_ACTIVE)) {
			// Only checks the controller's registry: the third parameter runs when no timer has
			// that id, and the second when one does.
			String id = getFirstParameter(invokeTarget);
			String activeTarget = getSecondParameter(invokeTarget);
			String inactiveTarget = getParameter(invokeTarget, 2);
			if (id != null) {
				GeneralTimeout gto = reactorController.getTimeoutTimer(id);
				if (gto == null)
					invokeTarget(inactiveTarget);
				else invokeTarget(activeTarget);
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_STOP_TIMEOUT)) {
			String id = getFirstParameter(invokeTarget);
			if (id != null) {
				GeneralTimeout timer = reactorController.clearTimeoutTimer(id);
				if (timer != null)
					timer.cancel();
			}
		} else if (isMacro(invokeTarget,
				MACRO_TARGET_NAME_UPDATE_RESOURCES)) {
			// Parameters are the end target and a section id, which defaults to this section. A
			// registration already present for that section is replaced.
			String end_target = getFirstParameter(invokeTarget);
			String section = getSecondParameter(invokeTarget);
			if (section == null || "".equals(section)) {
				section = getId();
			}
			if (end_target != null) {
				if (reactorController.updateResourcesTargets.get(section) != null) {
					Console.println("updateresources for section " + section + " already active!");
					reactorController.updateResourcesTargets.remove(section);
				}
				reactorController.updateResourcesTargets.put(section, end_target);
				// When the section has no section_resources property, the end target is invoked
				// right away rather than waiting for a check reply.
				String sectionResources = getSectionResources(section);
				if (sectionResources != null) {
					reactorController.sendPacket(new PropertyPacket("check_section_resources",
							sectionResources));
				} else {
					Console.println("updateresources: resource_list is null!");
					reactorController.invokeUpdateResourcesTarget(section);
				}
			} else {
				Console.println("No end_target specified for updateresources!");
			}
		} else if (isMacro(invokeTarget,
				MACRO_TARGET_NAME_SET_UPDATE_RESOURCES_TARGET)) {
			// Registers the end target for the section without sending a resource check.
			String end_target = getFirstParameter(invokeTarget);
			String section = getSecondParameter(invokeTarget);
			if (section == null || "".equals(section)) {
				section = getId();
			}
			reactorController.updateResourcesTargets.remove(section);
			reactorController.updateResourcesTargets.put(section, end_target);
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_CLEAR_RESOURCES)) {
			reactorController.clearResources();
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_CLEAR_CACHE)) {
			reactorController.clearCache();
		} else if (isMacro(invokeTarget, "resetrms")) {
			Console.w("RMS resetting not implemented");
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_FREE_RESOURCE)) {
			// Without a parameter, the least used resource is freed; otherwise the resource with
			// that id is unloaded.
			String resType = getFirstParameter(invokeTarget);
			if (resType == null || resType.length() == 0) {
				reactorController.getResourceList().freeLeastUsedResource();
			} else {
				MidpResource freedRes =
						reactorController.getResourceList().unloadResource(resType, true);
				if (freedRes != null) {
					Console.println("Resource " + freedRes.getResourceId() + " freed");
				}
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_DELETE_RESOURCE)) {
			// Removes the resource from memory and from the file store.
			String res = getFirstParameter(invokeTarget);

			reactorController.getResourceList().unloadResource(res, true);
			ResourceFileStore.deleteFileResource(res);
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_CLEAN_RESOURCES)) {
			reactorController.cleanResources();
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_SET_CACHE_SIZE)) {
			// getIntParameter returns -1 for a missing or unparseable first parameter, and
			// negative sizes are rejected.
			int size = getIntParameter(invokeTarget, -1);
			if (size >= 0) {
				reactorController.setCacheSize(size);
			} else {
				Console.println("Could not set cache size");
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_HIDE)) {
			// With no UI on screen, the whole section is closed. Otherwise the source UI is closed
			// when given, or else the current UI.
			if (ui == null) {
				closeSection();
			} else {
				if (source != null) {
					closeUI(source);
				} else {
					closeUI(ui);
				}
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_HIDE_BACKGROUND)) {
			reactorController.uiController.closeBackgroundUI();
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_HIDE_BACKGROUND_ALL)) {
			// Background screens are closed until a single screen remains.
			while (reactorController.uiController.getStackSize() >= 2) {
				reactorController.uiController.closeBackgroundUI();

			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_INSERT_BEFORE)
				|| isMacro(invokeTarget, MACRO_TARGET_NAME_INSERT_AFTER)) {
			// Without a second parameter, the new screen goes in just below the top of the stack,
			// at index size - 1. Otherwise it goes before or after the screen with that id.
			String objectId = getFirstParameter(invokeTarget);
			String nextObjectId = getSecondParameter(invokeTarget);
			ContentObject obj = getObject(objectId);

			if (obj != null && obj instanceof DisplayableObject) {
				UserInterface viewController = createUI((DisplayableObject) obj);
				if (nextObjectId == null || nextObjectId.length() <= 0) {
					reactorController.uiController.insertUI((Re4ctorViewController) viewController,
							reactorController.uiController.getStackSize() - 1);
				} else {
					if (isMacro(invokeTarget, MACRO_TARGET_NAME_INSERT_AFTER)) {
						reactorController.uiController.insertUIAfter((Re4ctorViewController) viewController,
								nextObjectId);
					} else {
						reactorController.uiController.insertUIBefore((Re4ctorViewController) viewController,
								nextObjectId);
					}
				}
			} else {
				Console.w("Object " + objectId + " not a displayable object");
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_CONNECT)) {
			reactorController.connectServer(false);
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_DISCONNECT)) {
			reactorController.disconnectServer();
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_DISCONNECT_WAIT)) {
			reactorController.disconnectServerWait();
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_SET_TRY_CONNECT_ATTEMPTS)) {
			// The first parameter must parse as an int; Integer.parseInt throws otherwise.
			reactorController.setRetryConnectAttempts(Integer.parseInt(getFirstParameter(invokeTarget)));
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_TRY_CONNECT)) {
			reactorController.tryConnectWithSuccessTarget(this, getFirstParameter(invokeTarget),
					getSecondParameter(invokeTarget), Script.getThirdParameter(invokeTarget));
		} else if (isMacro(invokeTarget,
				MACRO_TARGET_NAME_CHECK_CONNECTION)) {
			// A third parameter of "connected" tests isConnected, while "connecting" or no third
			// parameter tests isConnectedOrConnecting. Any other non-empty value queues nothing.
			// The chosen target is queued so it runs after the current target.
			String conn = Script.getThirdParameter(invokeTarget);
			if (conn != null && !conn.equals("")) {
				if (conn.equals("connected")) {
					if (reactorController.isConnected()) {
						Console.println("connected");
						targetsToRun.add(new TargetInvoke(getFirstParameter(invokeTarget), source));
					} else {
						Console.println("not connected");
						targetsToRun.add(new TargetInvoke(getSecondParameter(invokeTarget), source));
					}
				} else if (conn.equals("connecting")) {
					if (reactorController.isConnectedOrConnecting()) {
						Console.println("connected or connecting");
						targetsToRun.add(new TargetInvoke(getFirstParameter(invokeTarget), source));
					} else {
						Console.println("not connected");
						targetsToRun.add(new TargetInvoke(getSecondParameter(invokeTarget), source));
					}
				}
			} else {
				if (reactorController.isConnectedOrConnecting()) {
					Console.println("connected or connecting");
					targetsToRun.add(new TargetInvoke(getFirstParameter(invokeTarget), source));
				} else {
					Console.println("not connected");
					targetsToRun.add(new TargetInvoke(getSecondParameter(invokeTarget), source));
				}
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_ON_DISCONNECT)) {
			String target = getFirstParameter(invokeTarget);
			// The same target is passed for both of the last two networking targets.
			reactorController.setNetworkingTargets(this, null, target, target);
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_RECONNECT)) {
			reactorController.connectServer(true);
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_IS_SELECTED)) {
			// Parameters are an object id (optionally "ui.field"), a selected target, an else
			// target, and then answer numbers from index 3 onward. For example,
			// "__isselected(form1.q2,yes,no,1,3)" runs yes on form1's UI when the form answer
			// "form1.q2" has answer number 1 or 3, and no otherwise.
			String obj_id = getFirstParameter(invokeTarget);
			String selectedTarget = getSecondParameter(invokeTarget);
			String target = Script.getParameter(invokeTarget, 2);
			String obj_id2 = null;
			if (obj_id != null && selectedTarget != null && target != null) {
				Console.println("Found isselected");
				Console.println("Parameter 1 " + obj_id);
				// A dot at position 0 does not split the id.
				if (obj_id.indexOf(".") > 0) {
					obj_id2 = obj_id.substring(obj_id.indexOf(".") + 1);
					obj_id = obj_id.substring(0, obj_id.indexOf("."));
				}
				Console.println("obj_id  = " + obj_id);
				Console.println("obj_id2 = " + obj_id2);
				UserInterface o = getUserInterface(obj_id);
				if (o != null) {
					int answer_id = -1;
					// For a choice controller, the single selected answer number is compared.
					if (o instanceof ChoiceInputViewController) {
						answer_id = ((ChoiceInputViewController) o).getSingleChoiceAnswer();
					}
					AnswerPacket ansPack;
					if (o instanceof FormViewController) {
						FormViewController form_vc = ((FormViewController) o);
						ansPack = form_vc.getAnswerPacket();
						if (ansPack.ansPackets != null) {
							ReactorPacket[] ansPacks = ansPack.ansPackets;
							for (int pi = 0; pi < ansPacks.length; pi++) {
								Console.println("RP[" + pi + "] " + ansPacks[pi]);
								if (ansPacks[pi] instanceof AnswerPacket) {
									String pack_id = ((AnswerPacket)ansPacks[pi]).answerId;
									Console.println("ans_pack_id " + pack_id);
									if (pack_id.equals(obj_id + "." + obj_id2)) {
										answer_id = ((AnswerPacket)ansPacks[pi]).answerNumber;
										Console.println("answer_id "+answer_id);

									}
								}
							}
						}
					}
					// Remaining parameters are the answer numbers that count as selected
					Console.println("Get parameter " + 3);
					// Numbers are read from index 3 until a missing or negative value ends the
					// loop.
					int ind = 4;
					int value = Script.getIntParameter(invokeTarget, 3, -1);
					Console.println("...value is " + value);
					boolean found = false;
					while (value >= 0) {
						if (value == answer_id) {
							found = true;
						}
						Console.println("Get parameter " + ind);
						value = Script.getIntParameter(invokeTarget, ind, -1);
						Console.println("...value is " + value);
						ind++;
					}
					// The result target runs through the found UI, not through the section.
					if (found) {
						o.invokeTarget(selectedTarget);
					} else o.invokeTarget(target);
				} else {
					Console.println("No such UI: " + obj_id);
				}
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_OBJECT_TARGET)) {
			String objectIdParam = getFirstParameter(invokeTarget);
			String objectTarget = getSecondParameter(invokeTarget);
			if (objectIdParam != null && objectTarget != null) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("object", objectIdParam);
				map.put("section", this);
				// The "objTarget" hook may put a UI into the map under "userinterface", and that
				// UI takes precedence over the lookup by id.
				reactorController.getHookManager().throwHook("objTarget", map);
				UserInterface uiObj = null;
				if (map.get("userinterface") != null) {
					uiObj = (UserInterface) map.get("userinterface");
				}
				if (uiObj == null) {
					uiObj = getUserInterface(objectIdParam);
				}
				if (uiObj != null) {
					uiObj.invokeTarget(objectTarget);
				} else {
					Console.println("No such UI: " + objectIdParam);
				}
			} else if (objectIdParam != null) {
				// With only one parameter, that parameter is invoked on the current UI.
				if (ui != null) {
					ui.invokeTarget(objectIdParam);
				}
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_INVOKE)) {
			String objectIdParam = getFirstParameter(invokeTarget);
			String objectTarget = getSecondParameter(invokeTarget);
			reactorController.invokeTarget(objectIdParam, objectTarget);
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_POLL_INTERVAL)) {
			// pollinterval and pollmax need an integer first parameter; Integer.parseInt throws
			// otherwise.
			reactorController.setPollInterval(Integer.parseInt(getFirstParameter(invokeTarget)));
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_POLL_MAX)) {
			reactorController.setMaxPollInterval(Integer.parseInt(getFirstParameter(invokeTarget)));
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_IF)) {
			// Parameters are a condition, a target and an optional else target. For example,
			// "__if(a==b,t1,t2)" compares the literal strings "a" and "b", finds them different
			// and runs t2.
			String cond = getFirstParameter(invokeTarget);
			String target = getSecondParameter(invokeTarget);
			String elseTarget = getParameter(invokeTarget, 2);
			if (!validateCondition(cond)) {
				target = elseTarget;
			}
			// A false condition with no else target does nothing.
			if (target == null) {
				return;
			}
			if (source == null) {
				invokeTarget(target);
			} else {
				source.invokeTarget(target);
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_RMS_CLEAR)) {
			String key = getFirstParameter(invokeTarget);
			reactorController.delRMSProperty(key);
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_RMS_SET)) {
			// A missing value is stored as "", and a missing key does nothing.
			String arg1 = getFirstParameter(invokeTarget);
			if (arg1 == null) {
				return;
			}
			String arg2 = getSecondParameter(invokeTarget);
			if (arg2 == null) {
				arg2 = "";
			}
			reactorController.setRMSProperty(arg1, arg2);
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_SET_OBJECT_STYLE)) {
			// Only the object's style is changed; UIs already on screen are not refreshed here.
			String obj_id = getFirstParameter(invokeTarget);
			String obj_style = getSecondParameter(invokeTarget);
			if (obj_id != null && obj_style != null) {
				ContentObject obj = getObject(obj_id);
				if (obj instanceof DisplayableObject) {
					((DisplayableObject) obj).setStyle(obj_style);
				} else if (obj instanceof MenuItem) {
					((MenuItem) obj).itemStyle = obj_style;
				} else {
					Console.println("Could not set style for object " + obj_id);
				}
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_REVALIDATE)) {
			if (source != null) {
				source.uiAction(4);
			} else {
				revalidateCurrentUI();
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_OBJECT_SET)) {
			String obj_id = getFirstParameter(invokeTarget);
			String prop_name = getSecondParameter(invokeTarget);
			String prop_value = getParameter(invokeTarget, 2);
			ContentObject cont_obj = getObject(obj_id);
			if (cont_obj != null) {
				// The value goes through resolveExpression, so __rms, __prop and __null values are
				// resolved before the field is set.
				cont_obj.setField(prop_name, resolveExpression(prop_value));
			} else {
				Console.println("No such object: " + obj_id);
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_DELETE_OBJECT)) {
			String obj_id = getFirstParameter(invokeTarget);
			if (obj_id != null) {
				deleteObject(obj_id);
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_ADD_PARENT)) {
			// A missing parameter clears the parent, because addParentSection maps null to "".
			addParentSection(getFirstParameter(invokeTarget));
		} else if (isMacro(invokeTarget, MACRO_TARGET_RUN_TARGET)) {
			// After the delay (second parameter, default 0), the timer thread calls invokeTarget.
			// Because invokeInternal is synchronized, the call waits for any target already
			// running in this section.
			final String objectId = getFirstParameter(invokeTarget);
			int delay = Script.getIntParameter(invokeTarget, 1, 0);
			TimerTask task = new TimerTask() {
				public void run() {
					invokeTarget(objectId);
				}
			};
			reactorController.getTimer().schedule(task, delay);
		} else if (isMacro(invokeTarget, MACRO_TARGET_RUN_TARGET_SELF)) {
			// Creates a new event packet and passes it to the controller
			EventPacket ep = new EventPacket();
			ep.sectionId = getId();
			ep.objectId = getFirstParameter(invokeTarget);
			// The delay is the second parameter, defaulting to 0, and the event goes through the
			// controller like one received from the server.
			ep.eventDelay = Script.getIntParameter(invokeTarget, 1, 0);
			reactorController.incomingEvent(ep);
		} else if (isMacro(invokeTarget, MACRO_TARGET_RUN_WITH_TARGET_ID)) {
			// The first parameter is the target and the optional second is an id that must equal
			// targetId. The target runs only while targetId is set, and targetId is then cleared,
			// so only the first such call for a tag succeeds. The check is repeated inside the
			// lock because the field may change before the lock is taken.
			String targetId = getFirstParameter(invokeTarget);
			String runTargetId = getSecondParameter(invokeTarget);
			String tmpId = this.targetId;
			if (tmpId != null) {
				synchronized (tmpId) {
					if (runTargetId == null) {
						if (this.targetId != null) {
							invokeTarget(targetId);
							this.targetId = null;
						}
					} else {
						if (this.targetId != null && runTargetId.equals(this.targetId)) {
							invokeTarget(targetId);
							this.targetId = null;
						}
					}
				}
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_SET_WIFI_FAILED_TARGET)) {
			// Stores the target together with this section's id on the controller.
			String target = getFirstParameter(invokeTarget);
			reactorController.wifiNetworkFailTarget = target;
			reactorController.networkTargetSection = sectionId;
		} else if (isMacro(invokeTarget, MACRO_TARGET_CHECK_MODIFICATION)) {
			reactorController.reloadResource(getFirstParameter(invokeTarget));
		} else if (isMacro(invokeTarget, MACRO_TARGET_RESOURCE_REQUEST)) {
			String resId = getFirstParameter(invokeTarget);
			String target = getSecondParameter(invokeTarget);
			// The null cast selects the requestResource overload that takes a String.
			reactorController.requestResource(resId, target, sectionId, (String) null);
		} else if (isMacro(invokeTarget,
				MACRO_TARGET_WAIT_FOR_RESOURCE)) {
			String resId = getFirstParameter(invokeTarget);
			String target = getSecondParameter(invokeTarget);
			String wait = getParameter(invokeTarget, 2);
			String finish_target_id = getParameter(invokeTarget, 3);
			// Only the exact string "true" turns on waiting; the fourth parameter is the finish
			// target id.
			if (wait != null && wait.equals("true")) {
				reactorController.requestResource(resId, target, sectionId, true, finish_target_id);
			} else {
				reactorController.requestResource(resId, target, sectionId, false, finish_target_id);
			}
		} else if (isMacro(invokeTarget,
				MACRO_TARGET_SET_WAIT_FOR_RESOURCE_TARGET)) {
			// The target comes first and the resource id second, the reverse of waitforres.
			String target = getFirstParameter(invokeTarget);
			String resId = getSecondParameter(invokeTarget);
			// Nothing happens when the resource is not already known to the controller.
			MidpResource mr = reactorController.getResource(resId, false, false);
			if (mr != null) {
				mr.setFinishTarget(target);
			}
		} else if (isMacro(invokeTarget,
				MACRO_TARGET_CHECK_VERSION)) {
			// Compares the app's versionName with the first parameter and queues the second or
			// third parameter. For example, an app version "2.3.1" with
			// "__checkversion(2.3,new,old)" queues new.
			String versionString = getFirstParameter(invokeTarget);
			String atLeast = getSecondParameter(invokeTarget);
			String lessThan = getParameter(invokeTarget, 2);
			boolean check;
			if (isAppVersionAtLeast(versionString)) {
				check = true;
			} else check = false;
			if (check) {
				if (source != null) {
					targetsToRun.add(new TargetInvoke(atLeast, source));
				} else {
					targetsToRun.add(new TargetInvoke(atLeast, null));
				}
			} else {
				if (source != null) {
					targetsToRun.add(new TargetInvoke(lessThan, source));
				} else {
					targetsToRun.add(new TargetInvoke(lessThan, null));
				}
			}
		} else if (isMacro(invokeTarget, "fallback")) {
			// Offers each parameter in turn to the section listeners and stops at the first one
			// claimed. The last parameter, if reached, always runs through invokeTarget. For
			// example, "__fallback(a,b,c)" tries a and then b with the listeners, and finally
			// invokes c.
			for (int i = 0;; i++) {
				String p = Script.getParameter(invokeTarget, i);
				if (p == null) {
					break;
				}
				Console.println("p: " + p + ", Script.getP: " + Script.getParameter(invokeTarget, i + 1));
				if (Script.getParameter(invokeTarget, i + 1) == null) {
					if (source == null) {
						invokeTarget(p);
					} else {
						source.invokeTarget(p);
					}
					break;
				}
				boolean ok = false;
				for (SectionListener listener : reactorController.sectionListeners) {
					if (listener.invokeTarget(this, source, p)) {
						ok = true;
						break;
					}
				}
				if (ok) {
					break;
				}
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_TRANSITION)) {
			Console.w("Transition target not implemented");
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_VALIDATE_FORM)) {
			if (source instanceof FormViewController) {
				// The second parameter runs on the current UI only after the form's answer
				// validates.
				String arg1 = getSecondParameter(invokeTarget);

				if (((FormViewController) source).validateAnswer(true)) {
					if (ui == null) {
						getCurrentUI().invokeTarget(arg1);
					} else {
						ui.invokeTarget(arg1);
					}
				}
			} else {
				Console.println("Could not validate " + source.getObject().objectId);
			}
		} else if (isMacro(invokeTarget,
				MACRO_TARGET_DYNAMIC_SECTION_LOAD)) {
			// Opens the section with no initial object and not persistent.
			openSection(Script.getFirstParameter(invokeTarget), null, false);
		} else if (isMacro(invokeTarget, MACRO_TARGET_START_TIMED_PROGRESS)) {
			// The first parameter is a wait time (default 0) and the second an image id. The
			// source controller is used in preference to the current UI.
			int imageWaitMS = Script.getIntParameter(invokeTarget, 0, 0);
			String imageId = Script.getSecondParameter(invokeTarget);
			Re4ctorViewController rvc = null;
			if (source instanceof Re4ctorViewController) {
				rvc = (Re4ctorViewController) source;
			} else if (ui instanceof Re4ctorViewController) {
				rvc = (Re4ctorViewController) ui;
			}
			rvc.startTimedProgress(imageWaitMS, imageId);
		} else if (isMacro(invokeTarget, MACRO_TARGET_SET_IDLE_DISCONNECT)) {
			// The whole macro string is passed on for the application to parse.
			Re4ctorApplication.currentApp.setIdleDisconnect(invokeTarget, this);
		} else if (isMacro(invokeTarget, MACRO_TARGET_ORDER_ITEMS)) {
			ContentObject menuCO = getObject(Script.getFirstParameter(invokeTarget));
			if (menuCO instanceof Menu) {
				Menu menu = (Menu) menuCO;
				// Each TargetedMenuItem is bound to its MenuItem object before the menu orders its
				// items.
				for (TargetedMenuItem tmi : menu.menuItems) {
					tmi.setMenuItem((MenuItem) getObject(tmi.itemId));
				}
				menu.orderItems();
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_TRUNCATE)) {
			String target = Script.getFirstParameter(invokeTarget);
			Console.println("Truncating " + target);
			if (target != null) {
				ContentObject object = getObject(target);
				if (object instanceof Menu) {
					// A missing or negative limit becomes Integer.MAX_VALUE. The objects of the
					// items that were cut off are also deleted from the section.
					int limit = Script.getIntParameter(invokeTarget, 1, -1);
					if (limit < 0)
						limit = Integer.MAX_VALUE;
					Console.println("truncating " + target + " to limit " + limit);
					TargetedMenuItem[] removed = ((Menu) object).truncateItemsToLimit(limit);
					for (int i = 0; i < removed.length; i++) {
						deleteObject(removed[i].itemId);
					}

				}
			}
		} else if (isMacro(invokeTarget, MACRO_TARGET_START_GPS)) {
			reactorController.getLocationManager().requestUpdates();
		} else if (isMacro(invokeTarget, MACRO_TARGET_STOP_GPS)) {
			reactorController.getLocationManager().removeUpdates();
		} else if (isMacro(invokeTarget,
				MACRO_TARGET_GET_LOCATION_OFFLINE)) {
			// The whole macro, this section and true are passed to the location manager.
			reactorController.getLocationManager().getGPSLocation(invokeTarget, this, true);
		} else if (isMacro(invokeTarget, MACRO_TARGET_NAME_VIBRATE)) {
			Vibrator v = (Vibrator) Re4ctorApplication.currentApp.getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
			// Vibrator.vibrate takes milliseconds, so this is a fixed one-second vibration.
			v.vibrate(1000);
		} else if (isMacro(invokeTarget, MACRO_TARGET_FLUSH_ANSWER_STORAGE)) {
			reactorController.getAnswerStorage().removeNonRetainedAnswers();
		} else if (isMacro(invokeTarget, "wakelock")) {
			String target = Script.getFirstParameter(invokeTarget);
			reactorController.setupWakeLock(target);
		} else if (isMacro(invokeTarget, "hasticket")) {
			String yes = Script.getFirstParameter(invokeTarget);
			String no = Script.getSecondParameter(invokeTarget);
			// The ticket is looked up for the configured entrance URL and domain, and the yes or
			// no target runs with the same source.
			if (reactorController.getTicket(Re4ctorApplication.currentApp.getRe4ctorConfig().getEntranceURL(),
					Re4ctorApplication.currentApp.getRe4ctorConfig().getDomain()) != null) {
				invokeTarget(yes, source);
			} else {
				invokeTarget(no, source);
			}
		} else if (isMacro(invokeTarget, "setticket")) {
			reactorController.setTicket(Script.getFirstParameter(invokeTarget), Script.getSecondParameter(invokeTarget));
			// The ticket is saved after it is set, under the same entrance URL and domain.
			reactorController.saveTicket(Re4ctorApplication.currentApp.getRe4ctorConfig().getEntranceURL(), 
					Re4ctorApplication.currentApp.getRe4ctorConfig().getDomain());
		} else if (isMacro(invokeTarget, "resetapp")) {
			reactorController.resetApplication();
		} else if (isMacro(invokeTarget, "closesection")) {
			reactorController.closeSection(Script.getFirstParameter(invokeTarget));
		} else if (isMacro(invokeTarget, "httpresreq")) {
			// The request URL comes from the "http-resreq-url" section property, which follows the
			// parent chain. The first parameter lists the resource URLs, and the second and third
			// are the success and failure targets.
			String url = getPropertyValue("http-resreq-url");
			String resURLs = Script.getFirstParameter(invokeTarget);
			ReactorHTTPResourceRequest req = new ReactorHTTPResourceRequest(url, resURLs);
			req.setSuccessTarget(Script.getSecondParameter(invokeTarget));
			req.setFailTarget(Script.getThirdParameter(invokeTarget));
			req.setSection(this);
			req.startRequest();
		} else if (isMacro(invokeTarget, "clearstylecache")) {
			clearStyleCache();
		} else if (isMacro(invokeTarget, "email")) {
			// One recipient, plus an optional subject and body, are handed to a chooser built from
			// ACTION_SEND.
			String[] recipients = new String[]{Script.getFirstParameter(invokeTarget)};
			String subject = Script.getSecondParameter(invokeTarget);
			String body = Script.getThirdParameter(invokeTarget);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_EMAIL, recipients);
			if (subject != null)
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			if (body != null)
				intent.putExtra(Intent.EXTRA_TEXT, body);
			reactorController.getRootActivity().startActivity(Intent.createChooser(intent, "Email"));
		} else {
			// Reached only after the object lookup and every macro test have failed.
			Console.println("Could not invoke2 target " + invokeTarget
					+ " from section " + sectionId);
		}
	}

	/**
	 * Clears the cached style values, fonts and colors. Call when the section
	 * theme is changed or a style item is edited.
	 */
	private void clearStyleCache() {
		style_cache.clear();
		style_color_cache.clear();
		style_font_cache.clear();
	}

	/**
	 * Timer task for a delayed quiznext. surveyObjId holds the full quiznext macro string passed
	 * by scheduleQuizNext. run() catches all exceptions so that choice selection,
	 * quizMacrosEnabled and the static task field are always restored.
	 */
	public class QuizNextTask extends TimerTask implements Runnable {
		final String surveyObjId;
		final UserInterface sourceUI;

		public QuizNextTask(String surveyObjId, UserInterface sourceUI) {
			this.surveyObjId = surveyObjId;
			this.sourceUI = sourceUI;
		}

		public void run() {
			try {
				quizNext(surveyObjId, sourceUI);
				if (sourceUI instanceof ChoiceInputViewController) {
					((ChoiceInputViewController) sourceUI).setSelectionEnabled(true);
				}
			} catch (Exception e) {

			}
			quizMacrosEnabled = true;
			currentQuizNextTask = null;
		}
	}

	/**
	 * Advances a survey from the item shown by source. It returns early when another screen is
	 * current, when validation fails, when a postcondition target or an "alt<n>-next-target" takes
	 * over, or when there is no next item.
	 */
	void quizNext(String invokeTarget, UserInterface source) {
		/*
		 * Open next quiz item. The first parameter is the survey object id, and
		 * the second one is whether the answer must be validated ("novalidate"
		 * disables checking).
		 *
		 * For each "postcondition*" property of the source object whose
		 * expression evaluates to true, the matching "-target" property is
		 * invoked. Unless "postcondition_quiznext" is set, this ends the macro.
		 */
		String surveyObjId = getFirstParameter(invokeTarget);
		// Any second parameter other than "novalidate" keeps validation on.
		boolean validate = !"novalidate".equals(getSecondParameter(invokeTarget));
		SurveyObject so = (SurveyObject) getObject(surveyObjId);

		if (so == null) {
			Console.println("Cannot start next survey item, SurveyObject not found: " + surveyObjId);
		} else {
			String questionId = so.getCurrentObjectId();
			UserInterface ui = null;
			if (questionId != null) {
				ui = getUserInterface(questionId);
			}
			// A quiznext coming from a UI that is no longer the survey's current screen is
			// ignored, so a stale delayed or repeated call cannot advance the survey twice.
			if (ui != null && source != null && !(ui.getObject().objectId.equals(source.getObject().objectId))) {
				Console.println("Skipping quiznext, current screen: " + ui.getObject().objectId + ", quiznext invoked on: " + source.getObject().objectId);
				return;
			}
			boolean answerDefined = false;

			// Only input controllers are validated; other sources pass straight through.
			if (validate) {
				if (source instanceof InputViewController) {
					answerDefined = ((InputViewController) source).validateAnswer(false);
					if (!answerDefined)
						return;
				}
			}
			if (source != null) {
				ContentObject obj = source.getObject();
				boolean postcondition_quiznext = obj.getBooleanProperty("postcondition_quiznext", false);

				String[] propNames = obj.getPropertyNames();
				boolean invoked = false;
				for (String propName : propNames) {
					// Every property whose name starts with "postcondition", except the "-target"
					// ones and the flag itself, is evaluated by the survey. Each true condition
					// runs the property of the same name plus "-target". For example, a true
					// "postcondition1" runs "postcondition1-target". Several may fire, in the
					// order getPropertyNames returns.
					if (propName.startsWith("postcondition") && !propName.endsWith("-target")
							&& !propName.equals("postcondition_quiznext")) {
						String postcondition = obj.getProperty(propName);
						if (so.evaluateAndOrExpression(postcondition)) {
							String invokeT = obj.getProperty(propName + "-target");
							if (invokeT != null && invokeT.length() != 0) {
								invokeInternal(invokeT, source);
								invoked = true;
							}
						}
					}
				}
				if (invoked && !postcondition_quiznext) {
					return;
				}
			}
			// An answer dependent "alt<n>-next-target" replaces the default next item
			AnswerPacket answerPack = so.getAnswer(so.getCurrentObjectId());
			if (answerPack != null && source != null) {
				// A packet of type 10 is read through answerNumber; for example, answer 2 looks up
				// "alt2-next-target". A packet of type 45 checks each selected id in order, and
				// the first defined alternative wins.
				if (answerPack.getType() == 10) {
					String invokeTargetProp = "alt" + answerPack.answerNumber + "-next-target";
					String alternativeInvokeTarget = source.getObject().getProperty(invokeTargetProp);
					Console.println("alt next target: " + invokeTargetProp + "=" + alternativeInvokeTarget + " " + source.getObject());
					if (alternativeInvokeTarget != null) {
						invokeInternal(alternativeInvokeTarget, source);
						return;
					}
				} else if (answerPack.getType() == 45) {
					for (int i = 0; i < answerPack.answerIds.length; i++) {
						if (answerPack.answerSelects[i]) {
							String invokeTargetProp = "alt" + answerPack.answerIds[i] + "-next-target";
							String alternativeInvokeTarget = source.getObject().getProperty(invokeTargetProp);
							if (alternativeInvokeTarget != null) {
								invokeInternal(alternativeInvokeTarget, source);
								return;
							}
						}
					}
				}
			}
			// getNextObjectId moves the survey forward. The new item is pushed before the old
			// screen is closed.
			questionId = so.getNextObjectId();
			if (questionId != null) {
				displaySurveyItem(so, questionId, so.getCurrentItemId(), "quiznext");
				if (ui != null) {
					closeUI(ui);
				}
				ui = getUserInterface(questionId);
				// A choice question with no generated choices or no included items is skipped by
				// running the same macro again with the new UI as source. Its entry is then
				// dropped from the history so that quizprevious does not return to it.
				if (ui instanceof ChoiceInputViewController) {
					ChoiceInputViewController cicv = (ChoiceInputViewController) ui;
					if (cicv.isGeneratedQuestionWithNoGeneratedChoices()
							|| !cicv.hasIncludedItems()) {
						Console.println("skip question - no generated items or no included menu items.");
						invokeInternal(invokeTarget, ui);
						so.removeLastInvocationHistoryItem();
					}
				}
			}
		}
	}

	public Context getContext() {
		return Re4ctorApplication.currentApp;
	}

	public UserInterface createUI(DisplayableObject obj) {
		return reactorController.uiController.createUI(obj, this);
	}

	/**
	 * Shows one survey item. A toast TextBox only shows a toast. A logic TextBox reached by
	 * quizprevious steps back again; otherwise it runs its non-empty "logic-target", and with an
	 * empty target it falls through to display. Objects that are not displayable are invoked as
	 * targets.
	 */
	private void displaySurveyItem(SurveyObject so, String surveyItemId, String currentItemId, String invokeOverRideSource) {
		ContentObject object = getObject(surveyItemId);
		if (object instanceof TextBox) {
			TextBox tb = ((TextBox) object);
			String tbType = tb.getPropertyString("textbox-type", "");
			if (tbType.equals("toast")) {
				int duration = tb.getPropertyInt("toast-duration", 3000);
				Toast.makeText(getContext(), tb.getTitle(), duration).show();
				return;
			} else if (tbType.equals("logic")) {
				Console.println("logic textbox!");
				if (invokeOverRideSource.equals("quizprevious")) {
					Console.println("macro is previous: " + invokeOverRideSource);
					invokeTarget("__" + "quizprevious" + "("
							+ so.getObjectId() + ")");
					return;
				} else {
					String logicTarget = tb.getPropertyString("logic-target", "");
					if (!logicTarget.equals("")) {
						Console.println("macro is not previous: " + invokeOverRideSource);
						invokeTarget(logicTarget);
						return;
					}
				}
			}
		}
		if (object instanceof DisplayableObject) {
			// Set from isItemPreviousTo for the current and the new item, and kept only while
			// displayUI runs.
			invertNextTransition = !so.isItemPreviousTo(so.getCurrentItemId(), surveyItemId);
			DisplayableObject obj = (DisplayableObject) object;
			UserInterface ui = createUI(obj);
			// When there is no current item id, the new item's id is used to find a stored answer.
			if (currentItemId == null) {
				currentItemId = surveyItemId;
			}
			AnswerPacket answerPack = so.getAnswer(currentItemId);
			if (ui instanceof ChoiceInputViewController) {
				((ChoiceInputViewController) ui).checkAlternativeVisibility(so);
			}
			if (ui instanceof MultipleTextViewController) {
				((MultipleTextViewController) ui).checkAlternativeVisibility(so);
			}
			// A stored answer pre-fills the input, so answers reappear when the user moves back or
			// jumps.
			if (ui instanceof InputViewController && answerPack != null) {
				((InputViewController) ui).setInitialValueFromAnswerPacket(answerPack);
			}
			displayUI(obj, ui, true);
			invertNextTransition = false;
		} else {
			invokeTarget(surveyItemId);
		}
	}

	private boolean isMacro(String macro, String macroName) {
		return Script.isMacro(macro, macroName);
	}

	/**
	 * startObjectId takes mainObjectId once and keeps it, so later calls start from the same
	 * object even after mainObjectId changes.
	 */
	public void show() {
		if (startObjectId == null) {
			startObjectId = mainObjectId;
		}
		if (startObjectId != null) {
			invokeTarget(startObjectId);
		}
	}

	/**
	 * Shows the start object only when nothing is on screen.
	 */
	public void reShow() {
		UserInterface ui = (UserInterface) getCurrentUI();
		if (ui == null) {
			show();
		}
	}

	/**
	 * Splits at whichever of "||" or "&&" comes first, evaluates the left side as a single
	 * condition and recurses on the rest. Both indexes are equal only when both are -1. For
	 * example, "x==y||z==z" has a false left side, so the result is that of "z==z", which is true.
	 * For "a==b&&c==c", the false left side returns false at once.
	 */
	public boolean validateCondition(String cond) {
		int orIndex = cond.indexOf("||");
		int andIndex = cond.indexOf("&&");
		if (orIndex == andIndex) {
			return validateSingleCondition(cond);
		} else if (orIndex >= 0 && (orIndex < andIndex || andIndex == -1)) {
			if (!validateSingleCondition(cond.substring(0, orIndex))) {
				if (!validateCondition(cond.substring(orIndex + 2, cond.length()))) {
					return false;
				}
			}
		} else {
			if (validateSingleCondition(cond.substring(0, andIndex))) {
				if (!validateCondition(cond.substring(andIndex + 2, cond.length()))) {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Uses "==", or "!=" with the result negated; both sides go through resolveExpression, and
	 * null equals only null. "appver(v)" is true when the MIDlet-Version property is at least v.
	 * "ui.name" calls invokeMethod on the current UI and parses the result as a boolean. Anything
	 * else is false.
	 */
	public boolean validateSingleCondition(String cond) {
		int index = cond.indexOf("==");
		boolean neg = false;
		if (index < 0) {
			index = cond.indexOf("!=");
			neg = true;
		}
		if (index >= 0) {
			String first = cond.substring(0, index);
			String second = cond.substring(index + 2, cond.length());
			String v1 = resolveExpression(first);
			String v2 = resolveExpression(second);
			boolean result = v1 == v2;
			if (v1 != null && v2 != null) {
				result = v1.equals(v2);
			}
			if (neg) {
				result = !result;
			}
			return result;
		} else if (cond.startsWith("appver")) {
			int[] obtainedVer = parseVersion(Script.getFirstParameter(cond));
			int[] existingVer = parseVersion(ReactorController.getReactorProperty("MIDlet-Version"));
			// Only the shared prefix is compared, and an equal prefix counts as at least. For
			// example, a required "2.1" against an existing "2.0.5" gives 2 == 2 and then 0 < 1,
			// so the result is false.
			int maxIndex = Math.min(obtainedVer.length, existingVer.length);
			for (int i = 0; i < maxIndex; i++) {
				int versionCode = obtainedVer[i];
				if (existingVer[i] > versionCode) {
					return true;
				} else if (existingVer[i] < versionCode) {
					return false;
				}
			}
			return true;
		} else if (cond.startsWith("ui.")) {
			UserInterface ui = getCurrentUI();
			if (ui != null) {
				String prop = cond.substring(3);
				prop = ui.invokeMethod(prop);
				return Script.parseBoolean(prop);
			}
		}
		return false;
	}

	/**
	 * Parts that fail to parse stay 0 in the result.
	 */
	private int[] parseVersion(String str) {
		String[] strValues = ReactorController.splitString(str, ".");
		int[] result = new int[strValues.length];
		for (int i = 0; i < result.length; i++) {
			try {
				result[i] = Integer.parseInt(strValues[i]);
			} catch (Throwable t) {

			}
		}
		return result;
	}

	/**
	 * "__rms..." reads the RMS property named by its first parameter, "__prop..." reads a reactor
	 * property, "__null" gives null, and any other text is returned as a literal.
	 */
	private String resolveExpression(String expr) {
		if (expr == null) {
			return null;
		} else if (expr.startsWith("__rms")) {
			return reactorController.getRMSProperty(getParameter(expr, 0));
		} else if (expr.startsWith("__prop")) {
			return ReactorController.getReactorProperty(getFirstParameter(expr));
		} else if (Script.isMacro(expr, MACRO_TARGET_NAME_NULL)) {
			return null;
		}
		return expr;
	}

	public static String getParameter(String macro, int n) {
		return Script.getParameter(macro, n);
	}

	public static String getFirstParameter(String macro) {
		return getParameter(macro, 0);
	}

	public static String getSecondParameter(String macro) {
		return getParameter(macro, 1);
	}

	/**
	 * Reads only the first parameter. It returns defVal when that parameter is missing
	 * (parseInt(null) throws) or is not an integer.
	 */
	public int getIntParameter(String macro, int defVal) {
		try {
			String firstParameter = getFirstParameter(macro);
			return (Integer.parseInt(firstParameter));
		} catch (Exception e) {
			return defVal;
		}
	}

	public UserInterface getCurrentUI() {
		return reactorController.uiController.getCurrentViewController();
	}

	/**
	 * This section's UIs are closed before the section is removed from the controller.
	 */
	public synchronized void closeSection() {
		reactorController.uiController.closeSectionUIs(sectionId);
		reactorController.closeSection(this);
	}

	/**
	 * Builds and shows the dialog on the UI thread. The "getCustomFont" hook may put a Typeface
	 * under "customfont". The dialog is registered with the current controller before show so that
	 * hideCurrentDialog can find it, and nothing is shown while the activity is finishing.
	 */
	public void showAlertDialog(final TextBox tb) {
		ReactorController.reactorController.runOnUiThread(new Runnable() {
			public void run() {
				Re4ctorViewController vc = reactorController.uiController.getCurrentViewController();
				AlertDialog ad = createAlertDialog(tb);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("customfont", null);
				map.put("context", getContext());
				reactorController.getHookManager().throwHook("getCustomFont", map);
				if (vc != null) {
					vc.setCurrentDialog(ad);
				}
				if (reactorController.getRootActivity().isFinishing()) {
					return;
				}
				ad.show();
				// The font is applied after show(), because AlertDialog.getButton returns null and
				// the title and message views do not exist until the dialog has been shown. The
				// title view is found through the framework id named "alertTitle".
				if (map.get("customfont") != null) {
					Typeface font = (Typeface) map.get("customfont");
					TextView titleView = (TextView) ad.findViewById(
							getContext().getResources().getIdentifier("alertTitle","id","android"));
					TextView bodyView = (TextView) ad.findViewById(
							android.R.id.message);
					if (titleView != null) {
						titleView.setTypeface(font);
					}
					if (bodyView != null) {
						bodyView.setTypeface(font);
					}
					Button pos = ad.getButton(AlertDialog.BUTTON_POSITIVE);
					Button neutral = ad.getButton(AlertDialog.BUTTON_NEUTRAL);
					Button neg = ad.getButton(AlertDialog.BUTTON_NEGATIVE);
					if (pos != null) {
						pos.setTypeface(font);
					}
					if (neutral != null) {
						neutral.setTypeface(font);
					}
					if (neg != null) {
						neg.setTypeface(font);
					}
				}
				ReactorButton.applyTheme(ad);
			}
		});
	}

	/**
	 * Same flow as showAlertDialog, using the list dialog from createActionDialog.
	 */
	public void showActionDialog(final TextBox tb) {
		ReactorController.reactorController.runOnUiThread(new Runnable() {
			public void run() {
				Re4ctorViewController vc = reactorController.uiController.getCurrentViewController();
				AlertDialog ad = createActionDialog(tb);
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("customfont", null);
				map.put("context", getContext());
				reactorController.getHookManager().throwHook("getCustomFont", map);
				if (vc != null) {
					vc.setCurrentDialog(ad);
				}
				if (reactorController.getRootActivity().isFinishing()) {
					return;
				}
				ad.show();
				if (map.get("customfont") != null) {
					Typeface font = (Typeface) map.get("customfont");
					TextView titleView = (TextView) ad.findViewById(
							getContext().getResources().getIdentifier("alertTitle","id","android"));
					TextView bodyView = (TextView) ad.findViewById(
							android.R.id.message);
					if (titleView != null) {
						titleView.setTypeface(font);
					}
					if (bodyView != null) {
						bodyView.setTypeface(font);
					}
					Button pos = ad.getButton(AlertDialog.BUTTON_POSITIVE);
					Button neutral = ad.getButton(AlertDialog.BUTTON_NEUTRAL);
					Button neg = ad.getButton(AlertDialog.BUTTON_NEGATIVE);
					if (pos != null) {
						pos.setTypeface(font);
					}
					if (neutral != null) {
						neutral.setTypeface(font);
					}
					if (neg != null) {
						neg.setTypeface(font);
					}
				}
				ReactorButton.applyTheme(ad);
			}
		});
	}

	/**
	 * Title and message are compiled through getCompiledText with the TextBox style, and the
	 * dialog cannot be cancelled. The first positive command fills the positive button. Other
	 * commands fill the negative slot first and then the neutral slot, and further ones are only
	 * logged. Commands whose object is missing are skipped.
	 */
	public AlertDialog createAlertDialog(TextBox textBox) {
		AlertDialog ad;
		AlertDialog.Builder builder = new AlertDialog.Builder(reactorController.getRootActivity());
		builder.setTitle(getCompiledText(textBox.getTitle(), textBox.getStyle()));
		builder.setMessage(getCompiledText(textBox.getText(), textBox.getStyle()));
		builder.setCancelable(false);

		CommandObject positiveCommand = null;
		CommandObject neutralCommand = null;
		CommandObject negativeCommand = null;
		for (int i = 0; i < textBox.getCommandCount(); i++) {
			CommandObject command = (CommandObject) getObject(textBox.getCommandId(i));
			if (command != null) {
				final String target = textBox.getCommandTarget(i);
				if (command.isPositive() && positiveCommand == null) {
					builder.setPositiveButton(command.getLabel(),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// disableNextBack is held true while the target runs, so a
									// __back inside it does not pop the screen under the dialog.
									disableNextBack = true;
									invokeTarget(target);
									disableNextBack = false;
									Re4ctorViewController vc = reactorController.uiController.getCurrentViewController();
									if (vc != null && vc.getCurrentDialog() != null) {
										vc.hideCurrentDialog();
									}
								}
							});
					positiveCommand = command;
				} else if (negativeCommand == null) {
					builder.setNegativeButton(command.getLabel(), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							disableNextBack = true;
							invokeTarget(target);
							disableNextBack = false;
							Re4ctorViewController vc = reactorController.uiController.getCurrentViewController();
							if (vc != null && vc.getCurrentDialog() != null) {
								vc.hideCurrentDialog();
							}
						}
					});
					negativeCommand = command;
				} else if (neutralCommand == null) {
					builder.setNeutralButton(command.getLabel(),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									disableNextBack = true;
									invokeTarget(target);
									disableNextBack = false;
									Re4ctorViewController vc = reactorController.uiController.getCurrentViewController();
									if (vc != null && vc.getCurrentDialog() != null) {
										vc.hideCurrentDialog();
									}
								}
							});
					neutralCommand = command;
				} else {
					Console.println("Android alert dialog supports max 3 commands");
				}
			}
		}
		ad = builder.create();
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				Re4ctorViewController vc = reactorController.uiController.getCurrentViewController();
				if (vc != null && vc.getCurrentDialog() != null) {
					// Cancel events from dialogs other than the controller's current one are
					// ignored.
					if (!(dialog == vc.getCurrentDialog())) {
						return;
					}
					vc.hideCurrentDialog();
				}
			}
		});

		return ad;
	}

	/**
	 * Labels and targets are kept in parallel lists that skip missing commands, so the index of a
	 * click maps to the right target. This dialog can be cancelled, unlike the alert dialog.
	 */
	public AlertDialog createActionDialog(TextBox textBox) {
		AlertDialog ad;
		AlertDialog.Builder builder = new AlertDialog.Builder(reactorController.getRootActivity());
		builder.setTitle(textBox.getTitle());	
		builder.setCancelable(true);

		ArrayList<String> commandLabels = new ArrayList<String>();
		ArrayList<String> commandTargets = new ArrayList<String>();
		for (int i = 0; i < textBox.getCommandCount(); i++) {
			CommandObject command = (CommandObject) getObject(textBox.getCommandId(i));
			if (command != null) {
				commandLabels.add(command.getLabel());
				commandTargets.add(textBox.getCommandTarget(i));
			}
		}

		final String[] labelArray = commandLabels.toArray(new String[commandLabels.size()]);
		final String[] targetArray = commandTargets.toArray(new String[commandTargets.size()]);
		builder.setItems(labelArray, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				disableNextBack = true;
				invokeTarget(targetArray[which]);
				disableNextBack = false;
				Re4ctorViewController vc = reactorController.uiController.getCurrentViewController();
				if (vc != null && vc.getCurrentDialog() != null) {
					vc.hideCurrentDialog();
				}
			}
		});

		ad = builder.create();
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				Re4ctorViewController vc = reactorController.uiController.getCurrentViewController();
				if (vc != null && vc.getCurrentDialog() != null) {
					vc.hideCurrentDialog();
				}
			}
		});

		return ad;
	}

	public void showConsole() {
		// Builds a form with the fixed id "_console_obj" holding one StringItem with the console
		// text and a single command that runs "__back". Both objects replace earlier copies in the
		// section, and invoking the form displays it.
		Form form = new Form("_console_obj");
		StringItem item = new StringItem("_console_text");
		item.itemText = Console.currentConsole.getAllText();
		form.formItems = new FormItem[1];
		form.formItems[0] = new FormItem();
		form.formItems[0].objectId = item.objectId;
		form.commandIds = new String[1];
		form.commandIds[0] = "back_cmd";
		form.commandTargets = new String[1];
		form.commandTargets[0] = "__back";
		addReplaceObject(form);
		addReplaceObject(item);
		invokeTarget(form.objectId);
	}

	public void updateConsoleUi() {
		UserInterface consoleUi = getCurrentUI();
		if (consoleUi != null) {
			// Acts only while the console form is on screen. It replaces the text item and
			// revalidates on the UI thread.
			if (consoleUi.getObject().objectId.equals("_console_obj")) {
				StringItem item = new StringItem("_console_text");
				item.itemText = Console.currentConsole.getAllText();
				addReplaceObject(item);
				scheduleRevalidate(consoleUi);
			}
		}
	}

	/**
	 * The TimerTask serves only as a Runnable for runOnUiThread, and ui must be a
	 * Re4ctorViewController.
	 */
	public void scheduleRevalidate(final UserInterface ui) {
		TimerTask t = new TimerTask() {
			public void run() {
				((Re4ctorViewController) ui).revalidate();
			}
		};
		reactorController.runOnUiThread(t);
	}

	/**
	 * The "invokeObject" hook can handle the object by setting "handled". TextBoxes of type toast,
	 * alert, action or logic (with a non-empty logic target) are handled here. Displayable objects
	 * are pushed with the "next" animation, and other objects are dispatched by type.
	 */
	public synchronized void invokeObject(ContentObject invoker, UserInterface source) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("section", this);
		map.put("object", invoker);
		map.put("source", source);
		reactorController.getHookManager().throwHook("invokeObject", map);
		if (map.get("handled") != null) {
			return;
		}

		if (invoker instanceof TextBox) {
			TextBox tb = ((TextBox) invoker);
			String tbType = tb.getPropertyString("textbox-type", null);
			if (tbType != null) {
				if (tbType.equals("toast")) {
					// The default duration is 2500, and an empty text falls back to the title.
					int duration = tb.getPropertyInt("toast-duration", 2500);
					String text = tb.getText();
					if (text == null || text.length() == 0) {
						text = tb.getTitle();
					}
					showToast(text, duration);
					return;
				} else if (tbType.equals("logic")) {
					Console.println("logic textbox!");
					String logicTarget = tb.getPropertyString("logic-target", "");
					if (!logicTarget.equals("")) {
						invokeTarget(logicTarget);
						return;
					}
				} else if (tbType.equals("alert")) {
					showAlertDialog(tb);
					return;
				} else if (tbType.equals("action")) {
					showActionDialog(tb);
					return;
				}
			}
		}
		if (invoker instanceof DisplayableObject) {
			Console.println("Invoking displayable");
			displayObject((DisplayableObject) invoker, true);
		} else {
			switch (invoker.getObjectType()) {
			// Type 35 is cast to SurveyObject, 11 to ResourceObject for audio, 12 to
			// PlatformRequest, 13 to SMS and 8 to SectionLink.
			case 35:
				SurveyObject so = (SurveyObject) invoker;
				// Storing the root lets "@surveyobj" ids resolve against this survey.
				currentSurveyObject = so.getRootSurveyObject();
				String questionObjectId = null;
				// A sub-survey that already has history resumes at its previous object; otherwise
				// the survey starts at its first object.
				if (so.parentSurvey != null &&
						so.invocationHistory.size() > 0) {
					questionObjectId = so.getPreviousObjectId();
				} else {
					questionObjectId = so.getFirstObjectId(this);
				}
				if (questionObjectId != null) {
					displaySurveyItem(so, questionObjectId, so.getCurrentItemId(), "quiznext");
				}
				break;
			case 11:
				reactorController.getAudioManager().playAudio((ResourceObject) invoker);
				break;
			case 12:
				reactorController.platformRequest((PlatformRequest) invoker);
				break;
			case 13:
				// A new SMS built from the invoked one receives the compiled text, and the invoked
				// object is not assigned the compiled text.
				SMS sms = new SMS((SMS) invoker);
				sms.smsText = getCompiledText(sms.smsText).toString();
				Console.println("SMS " + sms.smsText + " to number " + sms.smsNumber);
				new SMSHandler(this, sms, source);
				break;
			case 8:
				openSection(((SectionLink) invoker).linkedSection,
						((SectionLink) invoker).entryPoint, ((SectionLink) invoker).persistentSection);
				break;

			default:
				Console.println("Could not invoke object of type " + invoker.getObjectType());
			}
		}
	}

	/**
	 * Shows a LENGTH_LONG toast and cancels it after duration milliseconds through a Handler on
	 * the thread that runs it, which is the UI thread when started from showToast.
	 */
	public class ReactorToast implements Runnable {
		private String text;
		private long duration;
		Toast toast;

		public ReactorToast(String text, long duration) {
			this.text = text;
			this.duration = duration;
		}

		public void run() {
			toast = Toast.makeText(Re4ctorApplication.currentApp, text, Toast.LENGTH_LONG);
			toast.show();

			final Handler handler = new Handler();

			Runnable hider = new Runnable() {
				@Override
				public void run() {
					toast.cancel();
				}
			};

			handler.postDelayed(hider, duration);
		}
	}

	public void showToast(String text, int duration) {
		ReactorToast toast = new ReactorToast(text, duration);
		reactorController.getRootActivity().runOnUiThread(toast);
	}

	/**
	 * Uses the package versionName of the installed app.
	 */
	public boolean isAppVersionAtLeast(String version) {
		String appVer = null;
		try {
			appVer = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return isAppVersion(appVer, version);
	}
	
	/**
	 * Compares dot-separated parts numerically across the platform version's parts, counting
	 * missing or unparseable parts as -1; the first difference decides. When all compared parts
	 * are equal, the longer target wins. For example, "2.3" against "2.3.1" compares equal for two
	 * parts, then returns 2 >= 3, which is false.
	 */
	public boolean isAppVersion(String platformVersion, String targetVersion) {
		String[] ourParts = Pattern.compile("\\.").split(platformVersion, 0);
		String[] targetParts = Pattern.compile("\\.").split(targetVersion, 0);
		for (int k = 0; k < ourParts.length; k++) {
			int target = -1;
			int ours = -1;
			try {
				ours = NumberFormat.getInstance().parse(ourParts[k]).intValue();
			} catch (ParseException e) {
				// Unparseable parts count as -1
			}
			try {
				if (k < targetParts.length) {
					target = NumberFormat.getInstance().parse(targetParts[k]).intValue();
				}
			} catch (java.text.ParseException e) {
				// Unparseable parts count as -1
			}
			if (ours != target) {
				return (ours >= target);
			}
		}
		return (ourParts.length >= targetParts.length);
	}

	/**
	 * Pushes a new UI for the object with the "next" animation.
	 */
	public UserInterface displayObject(DisplayableObject obj, boolean revalidate) {
		UserInterface ui = createUI(obj);
		displayUI(obj, ui, revalidate, "next");
		return ui;
	}

	public void pushScreen(UserInterface ui) {
		displayUI(null, ui, true, "next");
	}

	/**
	 * Pushes with the "none" animation.
	 */
	public void displayUI(DisplayableObject obj, UserInterface ui, boolean revalidate) {
		displayUI(obj, ui, revalidate, "none");
	}

	/**
	 * A null UI is ignored; any other UI must be a Re4ctorViewController.
	 */
	public void displayUI(DisplayableObject obj, UserInterface ui, boolean revalidate, String animation) {
		if (ui != null) {
			reactorController.uiController.pushScreen((Re4ctorViewController) ui, animation);
		}
	}

	public synchronized void closeUI(UserInterface ui) {
		reactorController.uiController.closeScreen(ui);
	}

	public synchronized void closeUI(int uiIndex) {
		reactorController.uiController.closeScreen(uiIndex);
	}

	public void openSection(String sectionId, String initialObjectId, boolean persistentSection) {
		reactorController.openSection(sectionId, initialObjectId, persistentSection);
	}

	/**
	 * Sends uiAction(1) to the current UI, the same action the console macro sends before it opens
	 * the console.
	 */
	public void hideSection() {
		UserInterface ui = getCurrentUI();
		if (ui != null) {
			ui.uiAction(1);
		}
	}

	/**
	 * Each sendAnswer builds an answer packet for this section and sends it at once. Image, video
	 * and audio answers use packet types 31, 35 and 36 with the raw data and media type.
	 */
	public void sendAnswer(TextInput input, String textAnswer) {
		reactorController.sendPacket(input.getTextAnswer(sectionId, textAnswer));
	}

	public void sendAnswer(ChoiceInput input, int answerNumber) {
		reactorController.sendPacket(input.getAnswer(sectionId, answerNumber));
	}

	public void sendAnswer(TextInput input, int answerNumber) {
		reactorController.sendPacket(input.getAnswer(sectionId, answerNumber));
	}

	public void sendAnswer(ImageInput input, byte data[], String mediaType) {
		reactorController.sendPacket(new AnswerPacket(
				31, sectionId, input.getObjectId(), data, mediaType));
	}

	public void sendAnswer(VideoInput input, byte data[], String mediaType) {
		reactorController.sendPacket(new AnswerPacket(
				35, sectionId, input.getObjectId(), data, mediaType));
	}

	public void sendAnswer(AudioInput input, byte data[], String mediaType) {
		reactorController.sendPacket(new AnswerPacket(
				36, sectionId, input.getObjectId(), data, mediaType));
	}

	public void sendAnswer(BarcodeInput input, String code, String format) {
		reactorController.sendPacket(input.getAnswer(sectionId, code, format));
	}

	public void sendAnswer(Form form, ReactorPacket[] ansPacks) {
		reactorController.sendPacket(new
				AnswerPacket(sectionId, form.getObjectId(), ansPacks));
	}

	public void sendAnswer(DateInput input, Date date) {
		// A null date sends nothing.
		if (date == null)
			return;
		reactorController.sendPacket(
				new AnswerPacket(sectionId, input.getObjectId(), date));
	}

	public void sendAnswer(MultiChoiceInput input, int[] netIds, boolean[] netSelects) {
		reactorController.sendPacket(
				new AnswerPacket(sectionId, input.getObjectId(), netIds, netSelects));
	}

	/**
	 * When the id already exists, the old object is released and replaced in place, and
	 * objectAdded runs while the lock is still held. Otherwise the array doubles if full, later
	 * entries shift right and the new object is inserted, with objectAdded running after the lock
	 * is released. For example, adding b to [a, c] finds insertion point 1, moves c to slot 2 and
	 * stores b in slot 1.
	 */
	public void addReplaceObject(ContentObject ob) {
		synchronized (syncObject) {
			int index = objectSearch(ob.getObjectId());
			if (index >= 0) {
				objectDeleted(contentObjects[index]);
				contentObjects[index] = ob;
				objectAdded(ob);
				return;
			} else {
				index = -index - 1;
			}
			if (objectCount >= contentObjects.length) {
				ContentObject tmp[] = new ContentObject[contentObjects.length << 1];
				System.arraycopy(contentObjects, 0, tmp, 0, objectCount);
				contentObjects = tmp;
			}
			for (int i = objectCount; i > index; i--) {
				contentObjects[i] = contentObjects[i - 1];
			}
			contentObjects[index] = ob;
			objectCount++;
		}
		objectAdded(ob);
	}

	/**
	 * Only ResourceObjects marked for preloading hold a reference to release.
	 */
	public void objectDeleted(ContentObject obj) {
		if (obj instanceof ResourceObject) {
			ResourceObject ro = (ResourceObject) obj;
			if (ro.shouldPreload) {
				MidpResource mr = getResourceStore(ro);
				if (mr != null) {
					mr.decPreloadReferenceCount();
				}
			}
		}
	}

	/**
	 * A preloaded resource is loaded and its reference count raised. A new StyleClass clears the
	 * style caches, because cached values may depend on it. Every added object raises the
	 * "objectAdded" hook.
	 */
	public void objectAdded(ContentObject obj) {
		if (obj instanceof ResourceObject) {
			ResourceObject ro = (ResourceObject) obj;
			if (ro.shouldPreload) {
				reactorController.loadResource(ro);
				MidpResource mr = getResourceStore(ro);
				if (mr != null) {
					mr.incPreloadReferenceCount();
				}
			}
		} else if (obj instanceof StyleClass) {
			clearStyleCache();
		}
		HashMap<String, Object> hookData = new HashMap<String, Object>();
		hookData.put("section", this);
		hookData.put("object", obj);
		reactorController.getHookManager().throwHook("objectAdded", hookData);
	}

	/**
	 * Shifts later entries left and nulls the freed last slot. An unknown id is ignored.
	 */
	public void deleteObject(String objectId) {
		synchronized (syncObject) {
			int i = objectSearch(objectId);
			if (i >= 0) {
				objectDeleted(contentObjects[i]);
				for (; i < objectCount - 1; i++) {
					contentObjects[i] = contentObjects[i + 1];
				}
				contentObjects[objectCount - 1] = null;
				objectCount--;
			}
		}
	}

	/**
	 * Releases each object before clearing its slot.
	 */
	public void deleteAllObjects() {
		synchronized (syncObject) {
			for (int i = 0; i < objectCount; i++) {
				objectDeleted(contentObjects[i]);
				contentObjects[i] = null;
			}
			objectCount = 0;
		}
	}

	public ContentObject getObject(String objectId) {
		if (objectId == null)
			return null;
		synchronized (syncObject) {
			int index = objectSearch(objectId);
			if (index >= 0) {
				ContentObject obj = contentObjects[index];
				if (obj instanceof ResourceObject) {
					ResourceObject res = (ResourceObject) obj;
					if (!res.isLoadingProtocolSpecified()) {
						reactorController.loadResource(res);
					}
				}
				return (obj);
			}
		}
		if (objectId.startsWith(CURRENT_SURVEY_OBJECT) && currentSurveyObject != null) {
			if (objectId.length() == CURRENT_SURVEY_OBJECT.length()) {
				return currentSurveyObject;
			} else {
				return getObject(currentSurveyObject.getObjectId()
						+ objectId.substring(CURRENT_SURVEY_OBJECT.length(), objectId.length()));
			}
		}
		if (parentSection.length() > 0) {
			ReactorSection mainSec = reactorController.getSection(parentSection);
			if (mainSec != null && mainSec != this) {
				return mainSec.getObject(objectId);
			}
		}
		return null;
	}

	public String resolveSurveyObjectId(String questionId) {
		ContentObject obj = getObject(questionId);
		if (obj != null) {
			questionId = obj.getObjectId();
		}
		return questionId;
	}

	public List<ContentObject> getObjects(int objectType) {
		List<ContentObject> result = new ArrayList<ContentObject>();
		// Scans the whole backing array, skipping the null slots past objectCount.
		for (ContentObject obj : contentObjects) {
			if (obj == null) {
				continue;
			} else if (obj.getObjectType() == objectType) {
				result.add(obj);
			}
		}
		return result;
	}

	public UserInterface getUserInterface(String uiId) {
		UserInterface ui = null;
		ui = reactorController.uiController.getUserInterface(sectionId, uiId);
		return ui;
	}

	/**
	 * Replaces the object while holding both the section monitor and syncObject, then records the
	 * id when a UI for it exists.
	 */
	public void updateObject(ContentObject object, ArrayList<String> objectIds) {
		synchronized (this) {
			addReplaceObject(object);
		}
		checkUIStack(object.getObjectId(), objectIds);
	}

	public synchronized void checkUIStack(String objectId, ArrayList<String> objectIds) {
		UserInterface ui = reactorController.uiController.getUserInterface(sectionId, objectId);
		if (ui != null) {
			objectIds.add(objectId);
		}
	}

	/**
	 * Each controller is looked up again at update time, so UIs closed since then are skipped.
	 */
	private void updateUserInterfaces(ArrayList<String> objects) {
		for (String objectId : objects) {
			Console.println("Updating UI for " + objectId);
			Re4ctorViewController viewController = reactorController.uiController.getUserInterface(sectionId, objectId);
			if (viewController != null) {
				viewController.onContentObjectUpdate(getObject(objectId));
			}
		}
	}

	/**
	 * "style", "theme", "delobj", "connlosttarget" and "parent" are handled here and never stored,
	 * so getPropertyValue does not return them. Empty "theme" and "delobj" values are ignored.
	 * Other names are passed to every listener and then stored, overwriting an earlier value.
	 */
	public void setProperty(String name, String value) {
		Console.println("Setting property " + name + "=" + value);
		if (name.equals("style")) {
			sectionStyle = value;
		} else if (name.equals("theme")) {
			if (value.length() > 0) {
				// The theme is loaded as a "__theme(...)" resource, and the caches are cleared
				// because cached values may come from the previous theme.
				themeStore = reactorController.loadResource("__theme(" + value + ")");
				clearStyleCache();
			}
		} else if (name.equals("delobj")) {
			if (value.length() > 0) {
				deleteObject(value);
			}
		} else if (name.equals("connlosttarget")) {
			connLostTarget = value;
		} else if (name.equals("parent")) {
			parentSection = value;
		} else {
			for (SectionListener listener : reactorController.sectionListeners) {
				listener.settingSectionProperty(this, name, value);
			}
			boolean newProp = true;
			for (int i = 0; i < sectionProperties.size(); i++) {
				PropertyPacket pp = (PropertyPacket) sectionProperties.elementAt(i);
				if (pp.propertyName.equals(name)) {
					pp.propertyValue = value;
					newProp = false;
				}
			}
			if (newProp) {
				sectionProperties.addElement(new PropertyPacket(name, value));
			}
		}
	}

	/**
	 * Own properties come first, then the parent chain; null when neither has the name.
	 */
	public String getPropertyValue(String name) {
		for (int i = 0; i < sectionProperties.size(); i++) {
			PropertyPacket pp = (PropertyPacket) sectionProperties.elementAt(i);
			if (pp.propertyName.equals(name)) {
				return (pp.propertyValue);
			}
		}
		if (parentSection.length() > 0) {
			ReactorSection mainSec = reactorController.getSection(parentSection);
			if (mainSec != null && mainSec != this) {
				return mainSec.getPropertyValue(name);
			}
		}
		return (null);
	}

	public void reloadViewControllersInSection() {
		// Reloads every controller on the stack, including those of other sections.
		for (int i = 0; i < reactorController.uiController.getStackSize(); i++) {
			reactorController.uiController.getViewController(i).reloadObjectsInSection();
		}
	}

	public void revalidateCurrentUI() {
		UserInterface ui =
				(UserInterface) getCurrentUI();
		if (ui != null) {
			ui.uiAction(4);
		}
	}

	public void repaintCurrentUI() {
		UserInterface ui =
				(UserInterface) getCurrentUI();
		if (ui != null) {
			ui.uiAction(3);
		}
	}

	public void resourceLoaded(MidpResource res) {
		// When the theme finishes loading, cached values computed without it are dropped.
		if (themeStore != null && themeStore.getResourceId().equals(res.getResourceId())) {
			clearStyleCache();
		}
	}
	
	public void recreateUserInterfaces() {
		Console.w("Recreate user interfaces not implemented");
	}

	public ResourceObject getImage(String imageTarget) {
		ContentObject imgRes = (getObject(imageTarget));
		if (imgRes instanceof ResourceObject) {
			ResourceObject resObj = (ResourceObject) imgRes;
			// Only ResourceObjects of type 10 are returned.
			if (resObj.getObjectType() == 10) {
				return resObj;
			}
		}
		return null;
	}


	public MidpResource getResourceStore(ResourceObject resObj) {
		return (MidpResource) resObj.getResource();
	}

	/**
	 * Returns 200 when there is no target, no image object or a negative frameTime.
	 */
	public int getBitmapImagesFrameTime(String imageTarget) {
		if (imageTarget == null || imageTarget.length() == 0) {
			return 200;
		}
		ResourceObject resObj = getImage(imageTarget);
		if (resObj != null && resObj.frameTime >= 0) {
			return resObj.frameTime;
		}
		return 200;
	}

	/**
	 * Cuts the image into frameWidth by frameHeight tiles, row by row, and drops leftover pixels
	 * at the edges. For example, a 300x100 image with 100x100 frames gives three bitmaps. Without
	 * a frame size, the whole image is returned. Ids that are not image objects are loaded
	 * directly as resource targets.
	 */
	public Bitmap[] getBitmapImageArray(String imageTarget) {
		if (imageTarget == null || imageTarget.length() == 0) {
			return null;
		}
		ResourceObject resObj = getImage(imageTarget);
		if (resObj != null) {
			int frameWidth = resObj.frameWidth;
			int frameHeight = resObj.frameHeight;
			MidpResource resStore = getResourceStore(resObj);
			if (resStore == null) {
				return null;
			}
			Bitmap image = (Bitmap) resStore.getImage();
			if (image == null) {
				return null;
			}
			int bitmapWidth = image.getWidth();
			int bitmapHeight = image.getHeight();
			if (frameHeight <= 0 || frameWidth <= 0 || bitmapHeight <= 0 || bitmapWidth <= 0) {
				setBitmapDefaultDensity(image);
				return new Bitmap[]{image};
			}
			List<Bitmap> bitmaps = new ArrayList<Bitmap>();
			int rows = bitmapHeight / frameHeight;
			for (int j = 0; j < rows; j++) {
				int columns = bitmapWidth / frameWidth;
				for (int i = 0; i < columns; i++) {
					Bitmap subBitmap = Bitmap.createBitmap(image, i * frameWidth, j * frameHeight, frameWidth, frameHeight);
					setBitmapDefaultDensity(subBitmap);
					bitmaps.add(subBitmap);
				}
			}
			return bitmaps.toArray(new Bitmap[0]);
		} else if (imageTarget.length() > 0) {
			MidpResource resStore = reactorController.loadResource(imageTarget);
			Bitmap image = (Bitmap) resStore.getImage();
			if (image != null) {
				setBitmapDefaultDensity(image);
				return new Bitmap[]{image};
			} else {
				return null;
			}
		}
		return null;
	}

	public Bitmap getBitmapImage(String imageTarget) {
		Bitmap[] images = getBitmapImageArray(imageTarget);
		if (images != null && images.length > 0) {
			return images[0];
		}
		return null;
	}

	public int getDefaultImageDensity() {
		// Reads the "image-density" style value from the "default" style class.
		String dens = getStyleString("image-density", null, "default");
		return getDensityDPI(dens);
	}

	/**
	 * Empty means 160, "display" or "screen" means the device density, "2x" or "xhigh" means
	 * DENSITY_XHIGH read by reflection (320 if that fails), "1.5x" or "high" means 240 and "0.75x"
	 * or "low" means 120. Any other value is parsed as an integer, with 160 when it does not
	 * parse; for example, "480" gives 480.
	 */
	public int getDensityDPI(String dens) {
		if (dens == null || dens.length() == 0) {
			return 160;
		} else if (dens.equals("display") || dens.equals("screen")) {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm =
					(WindowManager) Re4ctorApplication.currentApp.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			return metrics.densityDpi;
		} else if (dens.equals("2x") || dens.equals("xhigh")) {
			try {
				Field xhigh = DisplayMetrics.class.getDeclaredField("DENSITY_XHIGH");
				return xhigh.getInt(DisplayMetrics.class);
			} catch (Exception ex) {
				return 320;
			}
		} else if (dens.equals("1.5x") || dens.equals("high")) {
			return 240;
		} else if (dens.equals("0.75x") || dens.equals("low")) {
			return 120;
		} else {
			try {
				return Integer.parseInt(dens);
			} catch (Exception ex) {
				return 160;
			}
		}
	}

	public Bitmap setBitmapDefaultDensity(Bitmap b) {
		if (b == null) {
			return b;
		}
		// Changes the given bitmap itself and returns it.
		b.setDensity(getDefaultImageDensity());
		return b;
	}

	/**
	 * An "androidR" macro maps five named system icons; other names fall through to the normal
	 * lookup. The drawable is cached on the resource's loadedDrawable, so repeated calls return
	 * the same instance. Multi-frame images become a looping AnimationDrawable, and the image size
	 * is recorded on the object.
	 */
	public Drawable getDrawable(String target) {
		if (target == null) {
			return null;
		} else if (Script.isMacro(target, "androidR")) {
			String property = Script.getFirstParameter(target);
			int androidResourceId = -1;
			if (property.equals("ic_menu_mapmode")) {
				androidResourceId = android.R.drawable.ic_menu_mapmode;
			}
			if (property.equals("ic_menu_preferences")) {
				androidResourceId = android.R.drawable.ic_menu_preferences;
			}
			if (property.equals("ic_menu_compass")) {
				androidResourceId = android.R.drawable.ic_menu_compass;
			}
			if (property.equals("ic_menu_share")) {
				androidResourceId = android.R.drawable.ic_menu_share;
			}
			if (property.equals("ic_menu_manage")) {
				androidResourceId = android.R.drawable.ic_menu_manage;
			}
			if (androidResourceId > 0) {
				return Resources.getSystem().getDrawable(androidResourceId);
			}
		}
		ResourceObject cobj = getImage(target);
		if (cobj != null) {
			MidpResource resStore = getResourceStore(cobj);
			if (resStore == null) {
				return null;
			} else if (resStore.loadedDrawable != null) {
				return resStore.loadedDrawable;
			}
			Bitmap image = (Bitmap) resStore.getImage();
			if (image == null) {
				return null;
			}
			setBitmapDefaultDensity(image);
			cobj.imageWidth = image.getWidth();
			cobj.imageHeight = image.getHeight();
			if (cobj.getFrameCount() > 1) {
				AnimationDrawable frames = new AnimationDrawable();
				for (int i = 0; i < cobj.getFrameCount(); i++) {
					frames.addFrame(createBitmapDrawable(cobj.getFrameFromBitmap(i, image)), cobj.getFrameDuration(i));
				}
				frames.setOneShot(false);
				resStore.loadedDrawable = frames;
				return frames;
			} else {
				resStore.loadedDrawable = createBitmapDrawable(image);
				return resStore.loadedDrawable;
			}
		} else if (target.length() > 0) {
			MidpResource resStore = reactorController.loadResource(target);
			if (resStore.loadedDrawable != null) {
				return resStore.loadedDrawable;
			}
			Bitmap image = (Bitmap) resStore.getImage();
			if (image == null) {
				return null;
			}
			setBitmapDefaultDensity(image);
			resStore.loadedDrawable = createBitmapDrawable(image);
			return resStore.loadedDrawable;
		}

		return null;
	}

	public BitmapDrawable createBitmapDrawable(Bitmap bitmap) {
		return new BitmapDrawable(getContext().getResources(), bitmap);
	}

	public ResourceObject getVideo(String videoTarget) {
		ContentObject videoRes = getObject(videoTarget);
		if (videoRes instanceof ResourceObject) {
			ResourceObject resObj = (ResourceObject) videoRes;
			// Only ResourceObjects of type 17 are returned.
			if (resObj.getObjectType() == 17) {
				return resObj;
			}
		}
		return null;
	}

	public void playSound(byte data[], String mediaType, String protocol) {
		if (data == null) {
			return;
		}
		Console.w("Audio playback not supported");
	}

	/**
	 * An id that names a non-style object throws ClassCastException, which is ignored, and the
	 * lookup then falls back to the section theme.
	 */
	public StyleClass getStyleClass(String styleName) {
		StyleClass sClass = null;
		try {
			sClass = (StyleClass) getObject(styleName);
		} catch (Exception e) {
			// Ignore exception
		}
		if (sClass != null) {
			return sClass;
		}
		if (themeStore != null) {
			StyleClass theme = themeStore.getTheme();
			if (theme != null) {
				sClass = theme.getStyleClass(styleName);
			}
		}
		return sClass;
	}

	/**
	 * For a non-null style name that does not start with "android-", the "android-" prefixed name
	 * is looked up through the whole chain before the plain name. For example, "bg" in style "btn"
	 * tries "android-bg" first and then "bg". Null results are cached as well.
	 */
	public String getStyleValue(String name, String styleName) {
		String cacheKey = styleName == null ? "" : styleName;
		HashMap<String, String> cache;
		if (style_cache.containsKey(cacheKey)) {
			cache = style_cache.get(cacheKey);
		} else {
			cache = new HashMap<String, String>();
			style_cache.put(cacheKey, cache);
		}
		String value;
		if (cache.containsKey(name)) {
			value = cache.get(name);
		} else {
			if (styleName == null || styleName.startsWith("android-")) {
				value = null;
			} else {
				value = getStyleValueInternal("android-" +
						name, styleName);
			}
			if (value == null) {
				value = getStyleValueInternal(name, styleName);
			}
			cache.put(name, value);
		}
		return value;
	}

	/**
	 * Order of lookup: the object's style classes, the section style, the theme resource, then the
	 * controller's global styles.
	 */
	private String getStyleValueInternal(String name, String styleName) {
		String value = getMultipleStyleValue(name, styleName);
		if (value != null) {
			return value;
		}
		value = getMultipleStyleValue(name, sectionStyle);
		if (value != null) {
			return value;
		}
		if (themeStore != null) {
			StyleClass theme = themeStore.getTheme();
			if (theme != null) {
				value = theme.getValue(name);
				if (value != null) {
					return value;
				}
			}
		}
		return reactorController.getStyleValue(name);
	}

	/**
	 * Tries each space-separated class name in order, and the first one with a value wins. For
	 * example, "big red" tries "big" and then "red".
	 */
	private String getMultipleStyleValue(String name, String multipleStyle) {
		if (multipleStyle == null) {
			return null;
		}
		String value;
		int start = 0;
		for (int pos = 0; pos < multipleStyle.length(); pos++) {
			if (multipleStyle.charAt(pos) == ' ') {
				value = getSingularStyleValue(name,
						multipleStyle.substring(start, pos));
				start = pos + 1;
				if (value != null) {
					return value;
				}
			}
		}
		if (start < multipleStyle.length()) {
			value = getSingularStyleValue(name,
					multipleStyle.substring(start, multipleStyle.length()));
			if (value != null) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Checks the class's own value first, then the theme named by the class's styleTheme.
	 */
	private String getSingularStyleValue(String name, String styleName) {
		StyleClass sClass = getStyleClass(styleName);
		if (sClass != null) {
			String value = sClass.getValue(name);
			if (value != null) {
				return value;
			}
			if (sClass.styleTheme.length() > 0) {
				MidpResource res = reactorController.loadResource("__theme(" + sClass.styleTheme + ")");
				StyleClass themeClass = res.getTheme();
				if (themeClass != null) {
					value = themeClass.getValue(name);
					if (value != null) {
						return value;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Caches the parsed Integer, including null when the value is absent or not a color.
	 */
	public Integer getStyleColor(String name, String styleName) {
		HashMap<String, Integer> cache;
		String cacheKey = styleName == null ? "" : styleName;
		if (style_color_cache.containsKey(cacheKey)) {
			cache = style_color_cache.get(cacheKey);
		} else {
			cache = new HashMap<String, Integer>();
			style_color_cache.put(cacheKey, cache);
		}

		Integer color;
		if (cache.containsKey(name)) {
			color = cache.get(name);
		} else {
			String colorStr = getStyleValue(name, styleName);
			color = StyleClass.parseColor(colorStr, null);
			cache.put(name, color);
		}
		return color;
	}

	/**
	 * Shares the color cache with the overload above and returns defaultColor for null.
	 */
	public int getStyleColor(String name, String styleName, int defaultColor) {
		HashMap<String, Integer> cache;
		String cacheKey = styleName == null ? "" : styleName;
		if (style_color_cache.containsKey(cacheKey)) {
			cache = style_color_cache.get(cacheKey);
		} else {
			cache = new HashMap<String, Integer>();
			style_color_cache.put(cacheKey, cache);
		}

		Integer color;
		if (cache.containsKey(name)) {
			color = cache.get(name);
		} else {
			String colorStr = getStyleValue(name, styleName);
			color = StyleClass.parseColor(colorStr, null);
			cache.put(name, color);
		}
		if (color == null) {
			return defaultColor;
		} else {
			return color;
		}
	}
	
	public Drawable getStyleDrawable(String name, String styleClass) {
		String drawableStr = getStyleValue(name, styleClass);
		if (drawableStr == null) {
			return null;
		} else {
			return getDrawable(drawableStr);
		}
	}

	public TextProperties getStyleFont(String fontName, String styleName) {
		return getStyleFont(fontName, styleName, TextProperties.getDefaultFont());
	}
	
	/**
	 * An undefined font is cached as null and answered with the default font, sized by the
	 * "<fontName>-size" style; for example, "title-font" takes its size from "title-font-size". A
	 * defined font is cached and returned as a clone, so callers can change it without touching
	 * the cache.
	 */
	public TextProperties getStyleFont(String fontName, String styleName, TextProperties defFont) {
		HashMap<String, TextProperties> cache;
		String cacheKey = styleName == null ? "" : styleName;
		if (style_font_cache.containsKey(cacheKey)) {
			cache = style_font_cache.get(cacheKey);
		} else {
			cache = new HashMap<String, TextProperties>();
			style_font_cache.put(cacheKey, cache);
		}

		TextProperties font;
		if (cache.containsKey(fontName)) {
			font = cache.get(fontName);
			if (font == null) {
				if (defFont == null)
					return null;
				float size = getStyleFloat(fontName + "-size", styleName, defFont.getPointSize());
				defFont.setPointSize(size);
				return defFont;
			}
		} else {
			boolean defined = true;
			font = getInternalStyleFont(fontName, styleName, null);
			if (font == null) {
				defined = false;
				if (defFont == null)
					return null;
				font = defFont;
			}
			float size = getStyleFloat(fontName + "-size", styleName, font.getPointSize());
			font.setPointSize(size);
			if (!defined) {
				cache.put(fontName, null);
			} else {
				cache.put(fontName, font);
			}
		}
		return (TextProperties) font.clone();
	}

	/**
	 * Expects three space-separated integers, style face size, passed to getMIDPFont; for example,
	 * "1 0 16". Values starting with "bitmap", values with fewer than two spaces and values that
	 * do not parse all give defFont.
	 */
	private TextProperties getInternalStyleFont(String fontName, String styleName, TextProperties defFont) {
		String value = getStyleValue(fontName, styleName);
		if (value == null) {
			return defFont;
		}
		int sepPos1 = value.indexOf(" ");
		int sepPos2 = value.indexOf(" ", sepPos1 + 1);
		int valLen = value.length();
		if (sepPos1 >= 0 && sepPos2 >= 0) {
			if (value.startsWith("bitmap")) {
				Console.w("Bitmap fonts not support on Android");
				return defFont;
			}
			try {
				int style = Integer.parseInt(value.substring(0, sepPos1));
				int face = Integer.parseInt(value.substring(sepPos1 + 1, sepPos2));
				int size = Integer.parseInt(value.substring(sepPos2 + 1, valLen));
				return TextProperties.getMIDPFont(style, face, size);
			} catch (Exception nfe) {
				return defFont;
			}
		} else {
			return defFont;
		}
	}

	public boolean getStyleFlag(String flagName, String styleName, boolean defValue) {
		String value = getStyleValue(flagName, styleName);
		if (value == null) {
			return defValue;
		} else {
			// Only the exact value "1" counts as true.
			return value.equals("1");
		}
	}

	public int getStyleInteger(String intName, String styleName, int defInteger) {
		String intStr = getStyleValue(intName, styleName);
		if (intStr == null) {
			return defInteger;
		} else {
			try {
				return Integer.parseInt(intStr);
			} catch (NumberFormatException nfe) {
				return defInteger;
			}

		}
	}
	
	public int getStylePixels(String pixelName, String styleName, int defPixels) {
		String intStr = getStyleValue(pixelName, styleName);
		if (intStr == null) {
			return defPixels;
		} else {
			// Pixel values are parsed with "dp" as the default unit.
			return StyleClass.parsePixelValue(intStr, defPixels, "dp");
		}
	}

	public float getStyleFloat(String floatName, String styleName, float defFloat) {
		String floatStr = getStyleValue(floatName, styleName);
		if (floatStr == null) {
			return defFloat;
		} else {
			try {
				return Float.parseFloat(floatStr);
			} catch (NumberFormatException nfe) {
				return defFloat;
			}

		}
	}
	
	public String getStyleString(String strName, String styleName, String defStr) {
		String str = getStyleValue(strName, styleName);
		if (str == null) {
			return defStr;
		} else {
			return str;
		}
	}
	
	public int getStyleGravity(String gravityName, String styleName, int defValue) {
		String value = getStyleValue(gravityName, styleName);
		if (value == null) {
			return defValue;
		} else {
			// Only "top" (any case) is recognised; other values give defValue.
			if (value.toLowerCase().equals("top"))
				return Gravity.TOP;
			else
				return defValue;
		}
	}
	
	public Insets getStyleInsets(String insetsName, String styleName, Insets defInsets) {
		String value = getStyleValue(insetsName, styleName);
		if (value == null) {
			return defInsets;
		} else {
			return StyleClass.parseInsets(value, defInsets);
		}
	}

	public void addParentSection(String parent) {
		if (parent == null) {
			parentSection = "";
		} else {
			parentSection = parent;
		}
	}

	public void abortAction() {
		reactorController.abortAction();
	}

	public String getId() {
		return sectionId;
	}

	public int getObjectCount() {
		return objectCount;
	}

	public long getServerTime() {
		return (reactorController.getServerCurrentTime());
	}

	public void sendPacket(ReactorPacket reactorPacket) {
		reactorController.sendPacket(reactorPacket);
	}

	/**
	 * Objects are matched by identity with the unloaded resource, and their reference is cleared.
	 */
	public void resourceUnloaded(MidpResource resource) {
		synchronized (syncObject) {
			for (int i = 0; i < objectCount; i++) {
				ContentObject obj = contentObjects[i];
				if (obj instanceof ResourceObject) {
					ResourceObject resObj = (ResourceObject) obj;
					if (resObj.getResource() == resource) {
						resObj.setResource(null);
					}
				}
			}
		}
	}

	public void connectionLost() {
		String target = getConnectionLostTarget();
		if (target != null && target.length() > 0) {
			invokeTarget(target);
		}
	}

	public CharSequence getCompiledText(String rawText) {
		return getCompiledText(rawText, null);
	}

	/**
	 * Replaces each $variable with getVariableReplacement and then renders the text according to
	 * the "text-type" style. "plain" returns the string, "html" parses it as HTML, and the default
	 * first turns newlines into line breaks. Any exception returns the text reached so far.
	 */
	public CharSequence getCompiledText(String rawText, String styleName) {
		try {
			String prevText = "";
			int startInd = rawText.indexOf("$");
			int count = 0;
			while (startInd >= 0) {
				// An unknown variable resolves to itself, leaving the text unchanged. The next
				// round then searches for '$' past it instead of matching it again.
				if (prevText.equals(rawText)) // failed to match, search for next variable
					startInd = rawText.indexOf("$", startInd + 1);

				if (startInd == -1 || count >= SECTION_RESOLVE_COUNT_LIMIT) {
					break;
				}
				String replacementStr;
				if (rawText.charAt(startInd + 1) == '{') {
					int closePos = rawText.indexOf("{");
					int endPos = rawText.indexOf("}");

					String replaceStr = rawText.substring(startInd, endPos + 1);
					replacementStr = getVariableReplacement("$" + rawText.substring(closePos + 1, endPos));
					if (replacementStr == null) {
						replacementStr = "";
					}

					prevText = rawText;
					rawText = ReactorController.replaceStr(rawText, replaceStr, replacementStr);
				} else {
					// A name ends at the nearest delimiter. A "(" extends it to the matching ")",
					// so "$quizans(s1,q2)" is resolved with its arguments.
					int delimPos = -1;
					for (int i = 0; i < VARIABLE_DELIMITERS.length; i++) {
						int newPos = rawText.indexOf(VARIABLE_DELIMITERS[i], startInd + 1);
						if (newPos != -1 && (delimPos >= newPos || delimPos == -1)) {
							if (VARIABLE_DELIMITERS[i].equals("(")) {
								delimPos = Script.getMatchingEndParenthesisIndex(rawText, startInd + 1) + 1;
							} else {
								delimPos = newPos;
							}
						}
					}
					if (delimPos == -1)
						delimPos = rawText.length();

					String replaceStr = rawText.substring(startInd, delimPos);
					replacementStr = getVariableReplacement(replaceStr);
					if (replacementStr == null) {
						replacementStr = "";
					}

					prevText = rawText;
					rawText = ReactorController.replaceStr(rawText, replaceStr, replacementStr);

					// Replacements containing '$' count toward SECTION_RESOLVE_COUNT_LIMIT, which
					// bounds chains of variables that expand into other variables.
					if (replacementStr.indexOf("$") >= 0) { // Protect against recursive substitution
						count++;
					}
				}

				if (replacementStr.length() == 0) {    // Failed to match, prevent infinite loop
					startInd--;
				}

				startInd = rawText.indexOf("$", startInd);
			}

			// text-type defaults to "def", which takes the newline-to-break path.
			String textType = getStyleString("text-type", styleName, "def");
			if (textType.equals("plain")) {
				return rawText;
			} else if (textType.equals("html")) {
				Spanned html = Html.fromHtml(rawText, 0);
				fixLinks(html);
				return html;
			}
			rawText = rawText.replaceAll("\n", "<br />");
			Spanned html = Html.fromHtml(rawText, 0);
			fixLinks(html);
			return html;
		} catch (Exception e) {
			Console.println("");
			return rawText;
		}
	}

	private boolean isCompiledTextWellFormed(String rawText) {
		if (rawText == null || rawText.length() == 0)
			return true;
		int parCnt = 0, sqCnt = 0, coCnt = 0;
		if (rawText.indexOf("(") >= 0 || rawText.indexOf("[") >= 0 || rawText.indexOf("{") >= 0) {
			for (int i = 1; i < rawText.length(); i++) {
				if (rawText.charAt(i) == '(')
					parCnt++;
				if (rawText.charAt(i) == '[')
					sqCnt++;
				if (rawText.charAt(i) == '{')
					coCnt++;
				if (rawText.charAt(i) == ')')
					parCnt--;
				if (rawText.charAt(i) == ']')
					sqCnt--;
				if (rawText.charAt(i) == '}')
					coCnt--;
			}
		}
		return parCnt == 0 && sqCnt == 0 && coCnt == 0;
	}

	/**
	 * Replaces every URLSpan with one whose click calls reactorController.openURL. Other character
	 * styles with exactly the same start and end are removed and set again on that range. The
	 * ranges are matched through "start:end" strings.
	 */
	private void fixLinks(Spanned html) {
		if (html instanceof Spannable) {
			Spannable text = (Spannable) html;
			ArrayList<String> urlSpanLimits = new ArrayList<String>();
			URLSpan[] itemsURL = html.getSpans(0, html.length(), URLSpan.class);
			for (int i = 0; i < itemsURL.length; i++) {
				int start = html.getSpanStart(itemsURL[i]);
				int end = html.getSpanEnd(itemsURL[i]);
				String url = itemsURL[i].getURL();
				urlSpanLimits.add(start + ":" + end);
				text.removeSpan(itemsURL[i]);
				URLSpan span = new URLSpan(url) {
					public void onClick(View widget) {
						reactorController.openURL(getURL());
					}
				};
				text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			CharacterStyle[] items = html.getSpans(0, html.length(), CharacterStyle.class);
			for (int i = 0; i < items.length; i++) {
				if (!(items[i] instanceof URLSpan)) {
					int start = html.getSpanStart(items[i]);
					int end = html.getSpanEnd(items[i]);
					if (urlSpanLimits.contains(start + ":" + end)) {
						text.removeSpan(items[i]);
						text.setSpan(items[i], start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
	}

	/**
	 * Matches "$name" exactly or "$name(" with arguments. For example, "$date" matches "date" but
	 * "$dates" does not.
	 */
	public static boolean isVariable(String var, String name) {
		if (var.equals("$" + name)) {
			return true;
		} else if (var.startsWith("$" + name + "(")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Built-in variables are answered here. Unknown ones go to the section listeners, and when no
	 * listener answers, the value is returned unchanged, which getCompiledText treats as no match.
	 */
	public String getVariableReplacement(String value) {
		if (isVariable(value, "osname")) {
			return "ANDROID";
		} else if (isVariable(value, "osversion")) {
			return Build.VERSION.RELEASE;
		} else if (isVariable(value, "appver")) {
			// Returns versionName, or "" when it is missing or empty.
			String versionName = "";
			int versionCode = -1;

			Context context = getContext();
			try { versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; }
			catch (PackageManager.NameNotFoundException e) { }
			try { versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode; }
			catch (PackageManager.NameNotFoundException e) { }
			if (versionName == null || versionName.length() <= 0) {
				return "";
			} else {
				return versionName;
			}
		} else if (isVariable(value, "quizans")) {
			String surveyId = getFirstParameter(value);
			String qid = getSecondParameter(value);
			ContentObject surveyObj = getObject(surveyId);
			return ((SurveyObject) surveyObj).getAnswerString(qid, this);
		} else if (isVariable(value, "quizsummary")) {
			String surveyId = getFirstParameter(value);
			ContentObject surveyObj = getObject(surveyId);
			String answerString = ((SurveyObject) surveyObj).getAnswerSummaryString();
			return answerString;
		} else if (isVariable(value, "date")) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			// Day, month and year joined by dots, with a 1-based month and no zero padding.
			return "" + (calendar.get(Calendar.DATE)) + "." + (calendar.get(Calendar.MONTH) + 1) + "." + calendar.get(Calendar.YEAR);
		} else if (isVariable(value, "time")) {
			// 24-hour time padded to "HH:MM"; for example, 9:05 gives "09:05".
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			String hourTxt = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
			if (hourTxt.length() == 1) {
				hourTxt = "0" + hourTxt;
			}
			int minutes = calendar.get(Calendar.MINUTE);
			if (minutes < 10) {
				return (hourTxt + ":0" + minutes);
			} else {
				return (hourTxt + ":" + minutes);
			}
		} else if (isVariable(value, "currentanswer")) {
			// For a choice controller, the label of the first checked item is returned; other
			// inputs return their answer packet as a string.
			String surveyId = getFirstParameter(value);
			Object uiObj = getUserInterface(surveyId);
			if (uiObj != null && uiObj instanceof InputViewController) {
				AnswerPacket answerPack = ((InputViewController) uiObj).getAnswerPacket();
				if (uiObj instanceof ChoiceInputViewController) {
					ChoiceInputViewController cicv = (ChoiceInputViewController) uiObj;
					MenuItem[] items = cicv.getChoiceItems();
					for (MenuItem item : items) {
						if (cicv.getCheckedState(item.objectId)) {
							return item.itemLabel;
						}
					}
				}
				return answerPack.asString();
			}
		} else if (isVariable(value, "terms")) {
			String termsStr = "";
			AssetManager assets = Re4ctorApplication.currentApp.getAssets();
			String[] assetList = MidpResource.getAssetList();
			InputStream is = null;
			try {
				// Matches an asset named terms.txt at any folder depth. When several match, the
				// last one opened is read. The whole stream is read in one call sized by
				// available().
				for (int i = 0; i < assetList.length; i++) {
					if (assetList[i].contains("/")) {
						String assetName = assetList[i].substring(assetList[i].lastIndexOf("/")+1, assetList[i].length());
						if ("terms.txt".equals(assetName)) {
							is = assets.open(assetList[i]);
						}
					} else if ("terms.txt".equals(assetList[i])) {
						is = assets.open("terms.txt");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (is != null) {
				try {
					int size = is.available();
					byte[] buffer = new byte[size];
					is.read(buffer);
					String extracted = new String(buffer, "UTF-8");
					termsStr = extracted;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				termsStr = "No terms file found.";
			}
			return termsStr;
		} else if (isVariable(value, "privacy")) {
			String pStr = "";
			AssetManager assets = Re4ctorApplication.currentApp.getAssets();
			String[] assetList = MidpResource.getAssetList();
			InputStream is = null;
			try {
				for (int i = 0; i < assetList.length; i++) {
					if (assetList[i].contains("/")) {
						String assetName = assetList[i].substring(assetList[i].lastIndexOf("/")+1, assetList[i].length());
						if ("privacy.txt".equals(assetName)) {
							is = assets.open(assetList[i]);
						}
					} else if ("privacy.txt".equals(assetList[i])) {
						is = assets.open("privacy.txt");
					}	
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (is != null) {
				try {
					int size = is.available();
					byte[] buffer = new byte[size];
					is.read(buffer);
					String extracted = new String(buffer, "UTF-8");
					pStr = extracted;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				pStr = "No privacy file found.";
			}
			return pStr;
		}
		
		for (SectionListener listener : reactorController.sectionListeners) {
			String result = listener.getTextVariable(value, this);
			if (result != null) {
				return result;
			}
		}
		return value;
	}

	/**
	 * Blocks __quiz macros, cancels any pending delayed step, schedules the new one and disables
	 * choice selection until QuizNextTask re-enables it.
	 */
	public void scheduleQuizNext(String invokeTarget, final UserInterface ui, final int delay) {
		quizMacrosEnabled = false;
		if (currentQuizNextTask != null) {
			currentQuizNextTask.cancel();
		}
		currentQuizNextTask = new QuizNextTask(invokeTarget, ui);
		reactorController.getTimer().schedule(currentQuizNextTask, delay);
		if (ui instanceof ChoiceInputViewController) {
			((ChoiceInputViewController) ui).setSelectionEnabled(false);
		}
	}

	/**
	 * Clears lastAnswer on every survey item that is a ChoiceInput (type 6) or a MultiChoiceInput
	 * (type 24).
	 */
	public void resetLastAnswers(SurveyObject surveyObject) {
		Console.println("resetLastAnswers() !");
		for (int i = 0; i < surveyObject.surveyItems.length; i++) {
			resetLastAnswer(surveyObject, surveyObject.surveyItems[i].objId);
		}
	}

	public void resetLastAnswer(SurveyObject surveyObject, String id) {
		ContentObject obj = getObject(id);
		if (obj == null)
			return;
		if (obj.getObjectType() == 6) {
			ChoiceInput singInp = (ChoiceInput) obj;
			if (singInp.lastAnswer != null) {
				Console.println("resetting lastanswer for choice id: " + singInp.getObjectId());
			}
			singInp.lastAnswer = null;
		} else if (obj.getObjectType() == 24) {
			MultiChoiceInput muInp = (MultiChoiceInput) obj;
			if (muInp.lastAnswer != null) {
				Console.println("resetting lastanswer for multi choice id: " + muInp.getObjectId());
			}
			muInp.lastAnswer = null;
		}
	}

	private String getConnectionLostTarget() {
		return connLostTarget;
	}

	public ReactorController getReactorController() {
		return reactorController;
	}

	public String getSectionURL() {
		return sectionURL;
	}
	
	public MidpResource getThemeResource() {
		return themeStore;
	}

	/**
	 * Target string and source UI queued in targetsToRun and replayed at the end of invokeTarget.
	 */
	public class TargetInvoke {
		public String target;
		public UserInterface source;

		public TargetInvoke(String target, UserInterface source) {
			this.target = target;
			this.source = source;
		}
	}
}
