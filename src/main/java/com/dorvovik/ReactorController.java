/*
 * Coordinates a client that talks to a gateway server: it owns the current connection, the
 * registry and stack of sections on screen, the resource cache, and the shared timer. Incoming
 * packets reach packetArrived, which dispatches them by type number to section, resource, event,
 * property, time or hook handling. Outgoing packets pass through sendPacket; while no connection
 * exists they are buffered in a queue that the next connection thread takes over. Sections are
 * found in memory, built from downloaded section resources or classpath files, or requested from
 * the server, then shown through openSection and showSection, which push them on the stack.
 * Resources download chunk by chunk: checkResourceData sends a request, resourceArrived stores
 * each chunk and asks for the next offset, and listeners are told on the UI thread once loading
 * finishes. The constructor sets the static instance that several static and callback paths use,
 * so it must run before them.
 */
package com.dorvovik;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.PowerManager;

import com.dorvovik.content.PlatformRequest;
import com.dorvovik.content.ResourceObject;
import com.dorvovik.content.StyleClass;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ClientInfoPacket;
import com.dorvovik.net.CompressionPacket;
import com.dorvovik.net.EncryptedPacket;
import com.dorvovik.net.EventPacket;
import com.dorvovik.net.PropertyPacket;
import com.dorvovik.net.RSAPublicKeyPacket;
import com.dorvovik.net.ReactorConnector;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.net.ResourcePacket;
import com.dorvovik.net.ResourceRequestPacket;
import com.dorvovik.net.SectionPacket;
import com.dorvovik.net.SectionSelectionPacket;
import com.dorvovik.net.SocketThread;
import com.dorvovik.net.StringPacket;
import com.dorvovik.net.TicketPacket;
import com.dorvovik.net.TimePacket;
import com.dorvovik.net.XmlPacket;
import com.dorvovik.net.ZstdCompressedPacket;
import com.dorvovik.plugin.HookHandler;
import com.dorvovik.plugin.HookManager;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.plugin.ResourceListener;
import com.dorvovik.plugin.ResourceProvider;
import com.dorvovik.plugin.SectionListener;
import com.dorvovik.secuity.ReactorSecurityHandler;
import com.dorvovik.ui.ReactorUIController;
import com.dorvovik.ui.UIFactory;
import com.dorvovik.ui.UserInterface;
import com.dorvovik.ui.controller.Re4ctorViewController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main Reactor Framework class, controls all features of Reactor.
 * 
 */

public class ReactorController {
	/**
	 * Static instance assigned by the constructor. ensureMem, runWaitTarget, dynamicServerLogout
	 * and invokeUpdateResourcesTarget all go through it, so they need a controller to have been
	 * constructed first.
	 */
	public static ReactorController reactorController = null;

	/**
	 * Activity used for intents, UI-thread posting and connectivity lookups. runOnUiThread,
	 * openURL, isConnectedToWifi and destroyApp dereference it directly, so setRootActivity must
	 * be called before any of them.
	 */
	public Re4ctorActivity rootActivity;

	public static final String DEFAULT_GATEWAY_URL = "";
	public static final String DEFAULT_ENTRY_URL = "";

	public static final String DEFAULT_LOBBY_ID = "none";

	public static final String[] SYS_PROPS = { "microedition.platform",
			"microedition.media.version", "supports.mixing",
			"supports.audio.capture", "supports.video.capture",
			"supports.recording", "audio.encodings", "video.encodings",
			"video.snapshot.encodings", "streamable.contents",
			"microedition.io.file.FileConnection.version",
			"r3.revision", "microedition.location.version", };

	/**
	 * Property keys for the ticket id and password, read from the reactor properties first and
	 * from the stored RMS properties second.
	 */
	public static final String REACTOR_TICKET_ID_PROPERTY = "Reactor-Ticket-ID";
	public static final String REACTOR_TICKET_PASS_PROPERTY = "Reactor-Ticket-Pass";

	public static final String RMS_PROPERTIES_RECORD_NAME = "R3Props";
	/**
	 * Key under which notifyFirstPacket records the first working protocol: "1" for socket URLs,
	 * "2" for http URLs.
	 */
	public static final String RMS_PROPERTY_PROTOCOL = "protocol";
	public static final String RMS_PROPERTY_DATA_TRANSFER = "showxfer";

	/**
	 * Application property specifying the current application version.
	 */
	public static final String APP_VERSION_PROPERTY = "MIDlet-Version";

	/**
	 * Shared zero-length arrays returned by createShortArray and createStringArray for size 0, so
	 * repeated empty requests do not allocate.
	 */
	public static final short[] EMPTY_SHORT_ARRAY = new short[0];
	public static final String[] EMPTY_STRING_ARRAY = new String[0];

	/**
	 * sendPacket compares packetQueueMode against these constants by identity (==), and
	 * setPacketQueueMode stores exactly these instances.
	 */
	public static final String PACKET_QUEUE_MODE_ALL = "all";
	public static final String PACKET_QUEUE_MODE_IMPORTANT = "important";
	public static final String PACKET_QUEUE_MODE_NONE = "none";

	/**
	 * Section id macros recognised through Script.isMacro. getRealSectionId reduces a macro id to
	 * its first parameter, and the two dynamic forms are mapped to the resource macros below.
	 */
	public static final String SECTION_ID_MACRO_DYNAMIC_SECTION = "dynsec";
	public static final String SECTION_ID_MACRO_COMPILED_DYNAMIC_SECTION = "compileddynsec";
	public static final String SECTION_ID_MACRO_JAR_SECTION = "jarsection";

	/**
	 * Resource ids for downloadable sections are built as "__" + macro + "(" + id + ")". For
	 * example, the dynamic section id home becomes the resource __section(home), or
	 * __compiledsection(home) for the compiled form.
	 */
	public static final String RESOURCE_ID_MACRO_SECTION = "section";
	public static final String RESOURCE_ID_MACRO_COMPILED_SECTION = "compiledsection";

	/**
	 * Minimum gap in milliseconds between the automatic cleanResources runs that getResource
	 * triggers when it creates a resource.
	 */
	public static final int AUTO_RESOURCE_CLEANING_MAX_FREQUENCY = 3000; // ms

	public static final int BLACKBERRY_RECORD_STORE_MAX_LIMIT = 60000;// 60kb
	public static final String RESOURCE_RECORD_LIMIT_PROPERTY = "resreclimit";
	/**
	 * Starts unbounded and is changed only through setResourceRecordLimit, which the "resreclimit"
	 * server property calls.
	 */
	private static int resourceRecordLimit = Integer.MAX_VALUE;

	/**
	 * Policy for packets sent while no connection thread exists. The default buffers only packets
	 * flagged important; "all" buffers every packet and "none" drops them.
	 */
	public static String packetQueueMode = PACKET_QUEUE_MODE_IMPORTANT;

	/**
	 * Check modes understood by checkResourceData after upper-casing. NEVER sends nothing. ONCE
	 * asks only while the resource is not yet marked notModified. ALWAYS clears that mark first.
	 * ALWAYS_RELOAD also sends modification time 0.
	 */
	public static final String RESREQ_MODE_CHECKMOD_NEVER = "CHECK_MODIFIED_NEVER";
	public static final String RESREQ_MODE_CHECKMOD_ONCE = "CHECK_MODIFIED_ONCE";
	public static final String RESREQ_MODE_CHECKMOD_ALWAYS = "CHECK_MODIFIED_ALWAYS";
	public static final String RESREQ_MODE_ALWAYS_RELOAD = "ALWAYS_RELOAD";

	public static final int SERVER_TIME_PIPE_LENGTH = 16;

	/**
	 * Number the user just entered, not the configured one.
	 */
	public String enteredPhoneNumber;

	/**
	 * Ticket credentials. Set by setTicket, filled lazily by getTicket from storage, and cleared
	 * by clearTicket.
	 */
	TicketPacket currentTicket;

	/**
	 * Whether this section should be persisted between section switches.
	 */
	private boolean persistentSection = false;

	/**
	 * Replaced in the constructor when the "Reactor-URL" application property is present. In this
	 * class it is otherwise only logged.
	 */
	private String entryUrl = DEFAULT_ENTRY_URL;

	/**
	 * The listed section id which is to be used as the lobby/idle sections.
	 * Received directly from server
	 */
	public String lobbyId = DEFAULT_LOBBY_ID;

	/**
	 * Incremented once per packetArrived call. A compressed packet therefore counts twice: once
	 * for the wrapper and once for the decompressed packet handled recursively.
	 */
	private int packetCount = 0;

	/**
	 * Event packets waiting on the timer. Added in incomingEvent and removed in trigEvent, so
	 * getDisableEvent only sees events that have not fired yet.
	 */
	private Vector eventPackets = new Vector();

	/**
	 * Theme set by the "theme" server property. getStyleValue reads style keys from it.
	 */
	private MidpResource themeResource = null;

	/**
	 * Approximated server time difference, in ms
	 * {@link #getServerCurrentTime()} = localTime + serverTimeDiff
	 */
	public long serverTimeDiff = 0;
	/**
	 * Last recorded server time difference round trip time, in ms.
	 */
	public long lastTimeRTT = Long.MAX_VALUE;

	/**
	 * Repeating task that polls until pending resources finish before showing a section.
	 * updateSectionLoading lets only the task stored here continue; any other task cancels itself.
	 */
	private ControllerTimeoutTask loadingTask = null;

	/**
	 * Chunk size put on every ResourceRequestPacket. The "setmtu" server property replaces it;
	 * values below 1 or unparseable values are ignored.
	 */
	private int currentResourceMTU = 14800000;// 14 mb

	/**
	 * Current gateway connection. startConnectionThread replaces it and task type 2 in
	 * performTimerTask sets it to null. The status getters treat null as not connected.
	 */
	private ReactorConnector connectionThread = null;

	private long lastPing = -1;

	/**
	 * When true, invokeNetworkFailTarget first looks for a WiFi-specific failure target and then
	 * resets the flag.
	 */
	public boolean hasFailedOnWifiConnection = false;

	/**
	 * Packets buffered while no connection thread exists. The same Vector is handed to every new
	 * SocketThread through setPacketQueue, and getSection also appends requests to it directly
	 * before connecting.
	 */
	private Vector<ReactorPacket> packetQueue = new Vector<ReactorPacket>();

	private int pollInterval = -1;
	private int maxPollInterval = -1;

	/**
	 * Server RSA public key set by packet type 52. While it is null, sendEncryptedPacket drops
	 * packets.
	 */
	private PublicKey encryptionKey = null;
	private boolean encryptionAcceptKeys = true;

	private Object audioPlayerSyncObject = new Object();

	/**
	 * Entry point used when a section fill delivers the lobby section while nothing is showing.
	 */
	String appEntryPoint = null;

	/**
	 * Each plugin here is destroyed in destroyApp. Plugins that are HookHandlers are also
	 * registered with reactorHookManager.
	 */
	private ArrayList<Re4ctorPlugin> registeredPlugins = new ArrayList<Re4ctorPlugin>();
	private HookManager reactorHookManager = new HookManager();

	/**
	 * Guarded by its own monitor. ResourceUpdateTask copies the list under that lock and notifies
	 * the copy, so listeners can register or unregister during a callback.
	 */
	private ArrayList<ResourceListener> resourceListeners = new ArrayList<ResourceListener>();

	public ArrayList<SectionListener> sectionListeners = new ArrayList<SectionListener>();

	/**
	 * Consulted in registration order by loadResourceDataFromProviders. The first provider that
	 * reports success prevents a server request.
	 */
	private ArrayList<ResourceProvider> resourceProviders = new ArrayList<ResourceProvider>();

	/**
	 * Notified synchronously by sendReactorEvent, on the caller's thread and in registration
	 * order.
	 */
	public ArrayList<ReactorEventListener> reactorEventListeners = new ArrayList<ReactorEventListener>();

	/*
	 * User Interface Elements
	 */
	public ReactorUIController uiController = new ReactorUIController(this);

	/**
	 * Created lazily by getLocationManager; audioManager is created the same way by
	 * getAudioManager.
	 */
	private Re4ctorLocationManager locationManager = null;
	private ReactorAudioManager audioManager = null;

	/**
	 * Asks for twice the given amount, so ensureMem(1000) makes ensureMemoryAvailability try to
	 * have 2000 free bytes. It goes through the static instance.
	 */
	public static void ensureMem(int minBytes) {
		reactorController.ensureMemoryAvailability(minBytes * 2);
	}

	/**
	 * Repeating ping-check task (type 1). startConnectionThread cancels the previous one, so only
	 * one ping check runs per controller.
	 */
	private ControllerTimeoutTask pingTimeoutTask = null;

	/**
	 * Held wake lock. setupWakeLock replaces it, and turnOffWakeLock releases it and sets it to
	 * null.
	 */
	PowerManager.WakeLock wakeLock = null;

	/**
	 * JSONObjects from the "update_resources" property, each listing resource ids still to arrive.
	 * checkUpdateResourceList removes an entry and fires its section's target once the list
	 * becomes empty.
	 */
	Vector updateResources = new Vector();
	/**
	 * Timeouts keyed by client profile id; addTimeoutTimer keeps at most one per id.
	 */
	private Map<String, GeneralTimeout> commonTimeoutTimer = new HashMap<>();
	/**
	 * Target name per section id. invokeUpdateResourcesTarget consumes each entry once. As a
	 * Hashtable it rejects null keys and values.
	 */
	public Map<String, String> updateResourcesTargets = new Hashtable<String, String>();

	public ReactorController() {
		// Assigned first, so the static instance already points at this controller for the rest of
		// construction. Constructing another controller replaces it.
		reactorController = this;

		resourceList = new MidpResourceList(this);

		// Ticket sources are tried in order: reactor properties, then stored RMS properties.
		// setTicket leaves currentTicket null when the id does not parse or the password is
		// missing, which triggers the fallback.
		readTicketFromProperties();
		if (currentTicket == null) {
			Console.println("Reading ticket from RMS");
			readTicketFromRMS();
		}
		if (currentTicket == null) {
			Console.println("No ticket found!");
		} else {
			Console.println("Ticket id: " + currentTicket.ticketId);
		}

		reactorSections = new Vector<ReactorSection>();

		nextSection = "";
		sectionStack = new Vector<ReactorSection>();
		currentSection = null;

		String refUrl = ReactorController.getAppProperty("Reactor-URL");
		if (refUrl != null)
			entryUrl = refUrl;
		Console.println("entry URL: " + entryUrl);

		// Both activity stamps start at construction time, so the elapsed-time getters measure
		// from here until traffic occurs.
		lastIncomingActivity = currentTimeMillis();
		lastOutgoingActivity = currentTimeMillis();

		securityHandler = new ReactorSecurityHandler();
		// Re4ctorApplication.currentApp and its config must already exist when a controller is
		// created.
		securityHandler.setConfig(Re4ctorApplication.currentApp.getRe4ctorConfig());

		answerStorage.removeNonRetainedAnswers();
	}

/**
 * Replaces any timeout stored under the same profile id and cancels the old one first, so two
 * timeouts never run for one profile.
 */
public void addTimeoutTimer(String clientProfileId, GeneralTimeout game) {
		synchronized(commonTimeoutTimer) {
			GeneralTimeout timeout = (GeneralTimeout)commonTimeoutTimer.remove(clientProfileId);
			if (timeout != null) {
				timeout.cancel();
			}
			commonTimeoutTimer.put(clientProfileId, game);
		}
	}

	/**
	 * Removes and returns the timeout without cancelling it; cancelling is left to the caller.
	 */
	public GeneralTimeout clearTimeoutTimer(String clientProfileId) {
		synchronized(commonTimeoutTimer) {
			return (GeneralTimeout)commonTimeoutTimer.remove(clientProfileId);
		}
	}


	public GeneralTimeout getTimeoutTimer(String clientProfileId) {
		synchronized(commonTimeoutTimer) {
			return (GeneralTimeout)commonTimeoutTimer.get(clientProfileId);
		}
	}

	/*
	 * Section Handling
	 */

	private Vector<ReactorSection> reactorSections;
	private String nextSection;
	private Vector<ReactorSection> sectionStack;
	private ReactorSection currentSection;
	
	public int getSectionCount() {
		return reactorSections.size();
	}

	public int getSectionStackSize() {
		return sectionStack.size();
	}

	public static String getAppProperty(String key,
			String sectionId) {
		
		return null;
	}
	
	public static String getAppProperty(String key) {
		return getAppProperty(key, null);
	}

	/**
	 * Returns an empty string instead of null when the property is absent, so callers such as
	 * isAplixJBlend can call string methods without a null check.
	 */
	public static String getPlatformProperty() {
		String platform = System.getProperty("microedition.platform");
		if (platform == null)
			platform = "";
		return platform;
	}

	public static boolean isAplixJBlend() {
		String platform = getPlatformProperty();
		return platform.toLowerCase().indexOf("aplixjblend") != -1;
	}

	/**
	 * Tries the vendor-specific system property names in the listed order and returns the first
	 * non-null value, or null when none is set.
	 */
	public static String getIMEI() {
		String[] imeiLabels = { "com.nokia.mid.imei", "phone.imei",
				"com.nokia.IMEI", "com.siemens.IMEI", "com.sonyericsson.imei",
				"com.sonyericsson.IMEI", "IMEI", "imei", };
		for (int i = 0; i < imeiLabels.length; i++) {
			String imei = System.getProperty(imeiLabels[i]);
			if (imei != null)
				return imei;
		}

		return null;
	}

	/*
	 * Configuration
	 */
	private void readTicketFromProperties() {
		setTicket(getReactorProperty(ReactorController.REACTOR_TICKET_ID_PROPERTY),
				getReactorProperty(ReactorController.REACTOR_TICKET_PASS_PROPERTY));
	}

	private void readTicketFromRMS() {
		setTicket(getRMSProperty(ReactorController.REACTOR_TICKET_ID_PROPERTY),
				getRMSProperty(ReactorController.REACTOR_TICKET_PASS_PROPERTY));
	}

	/**
	 * Clears any previous ticket first, so bad input leaves no ticket instead of the old one. A
	 * null or non-numeric id fails to parse and stays -1; the id string "-1" is treated as absent
	 * too.
	 */
	public void setTicket(String ticketIdStr, String ticketPass) {
		currentTicket = null;
		int ticketId = -1;
		try {
			ticketId = Integer.parseInt(ticketIdStr);
		} catch (Exception e) {
		}

		if (ticketId == -1 || ticketPass == null)
			return;

		currentTicket = new TicketPacket(ticketId, ticketPass);
	}

	/**
	 * Saves nothing unless a ticket with a real id and a password is held.
	 */
	public void saveTicket(String entranceURLString, String domain) {
		if (currentTicket == null || currentTicket.ticketId == -1
				|| currentTicket.ticketPass == null)
			return;

		TicketManager.saveTicket(Re4ctorApplication.currentApp.getStorageManager(), currentTicket,
				entranceURLString, domain);
	}

	/**
	 * An empty entrance URL returns the in-memory ticket without touching storage. Otherwise
	 * storage is read only when no ticket is held, so a held ticket is returned whatever URL and
	 * domain are passed.
	 */
	public TicketPacket getTicket(String entranceURLString, String domain) {
		if (entranceURLString.length() == 0)
			return currentTicket;

		if (currentTicket == null) {
			currentTicket = TicketManager.getSavedTicket(Re4ctorApplication.currentApp.getStorageManager(),
					entranceURLString, domain);
		}
		return currentTicket;
	}

	public void clearTicket() {
		clearTicket(getReactorConfig().getEntranceURL(),
				getReactorConfig().getDomain());
	}

	/**
	 * Clears the stored ticket for this URL and domain as well as the in-memory one.
	 */
	public void clearTicket(String entranceURLString, String domain) {
		TicketManager.clearTicket(Re4ctorApplication.currentApp.getStorageManager(), entranceURLString, domain);
		currentTicket = null;
	}

	public void startingTicketRequest() {
		if (hasSection()) {
			setOverlayMessage(ReactorMidlet.getBuildAppProperty("regmsg",
					"Registering..."), -1);
		}
		SplashScreen.currentSplash.setProgress(21, "regmsg");
	}

	/**
	 * When a fail target handles the failure, no message is shown. Otherwise the error sits on the
	 * overlay for 20 s while a section is shown, and the early return then skips clearing the
	 * targets. Without a section, the application exits with a titled message.
	 */
	public void ticketRequestFailed() {
		if (!invokeNetworkFailTarget()) {
			String errMsg = ReactorMidlet.getBuildAppProperty("reg_err_msg",
					"Could not register application");
			if (hasSection()) {
				setOverlayMessage(errMsg, 20000);
				return;
			} else {
				String errTitle = ReactorMidlet.getBuildAppProperty(
						"reg_err_title", "");
				ReactorMidlet.reactorMidlet.exitMessage(errTitle, errMsg);
			}
		}

		// Reached after a fail target ran or after the exit message, so stale targets cannot fire
		// on a later attempt.
		networkSuccessTarget = null;
		networkFailTarget = null;
		this.wifiNetworkFailTarget = null;
	}

	/**
	 * Adds a property packet only when the reactor property has a value, so absent properties are
	 * simply left out of the result.
	 */
	private void addSystemProperty(Vector result, String property) {
		String value = ReactorController.getReactorProperty(property);
		if (value != null) {
			result.addElement(new PropertyPacket(property, value));
		}
	}

	/**
	 * Get get a system property. The supported properties are specified in 1.0
	 * addendum.
	 * 
	 * @param key
	 * @return
	 */
	public static String getReactorProperty(String key) {
		return (String) ReactorMidlet.getReactorProperty(key);
	}

	/*
	 * NETWORKING
	 */

	String networkSuccessTarget;
	/**
	 * Target names, invoked in section networkTargetSection on connect failure, WiFi failure and
	 * connection loss; networkSuccessTarget above is used on success. They are set by
	 * tryConnectWithSuccessTarget or setNetworkingTargets and cleared once used.
	 */
	String networkFailTarget;
	public String wifiNetworkFailTarget;
	String networkLostTarget;
	String networkTargetSection;

	/**
	 * Does nothing while the current connection waits for the user to accept an SSL certificate,
	 * so that prompt is not torn down. Otherwise any old connection is disconnected, with errors
	 * only logged, and a new SocketThread takes over the shared packetQueue.
	 */
	public void startConnectionThread(String[] gwURL,
			ClientInfoPacket clientInfo) {
		// Check if waiting on SSL user input first
		if (connectionThread != null && connectionThread.isWaitingOnSSLAcceptanceInput()) {
			Console.println("Waiting on SSL user input to finish before starting a new socket thread");
			return;
		}
		
		if (connectionThread != null) {
			try {
				connectionThread.disconnect();
			} catch (Exception e) {
				Console.println("Issues when closing connectionThread: "+ e.toString());
			}
		}
		connectionThread = new SocketThread(this, gwURL, clientInfo);
		connectionThread.setPacketQueue(packetQueue);
		connectionThread.startThread();
		// Activity stamps are reset so checkPing measures silence from this new connection, not
		// from the previous one.
		lastIncomingActivity = currentTimeMillis();
		lastOutgoingActivity = currentTimeMillis();

		Console.println("Scheduling PING timeout task");
		if (pingTimeoutTask != null) {
			pingTimeoutTask.cancel();
		}
		// Task type 1: check ping
		pingTimeoutTask = new ControllerTimeoutTask(this, 1);
		// The first check runs after the ping delay and then repeats at the ping frequency, both
		// taken from the config.
		getTimer().schedule(pingTimeoutTask, getReactorConfig().getPingDelay(), getReactorConfig().getPingFrequency());
	}

	/**
	 * Notifies that a connection attempt to the gateway server is starting.
	 */
	public void startConnect() {
		// Time -1 keeps the overlay until another message replaces it.
		if (hasSection()) {
			setOverlayMessage(ReactorMidlet.getBuildAppProperty("connmsg",
					"Connecting..."), -1);
		}
		SplashScreen.currentSplash.setProgress(25, "connmsg");
		Console.println("Starting connect");
	}

	/**
	 * Returns true when some target was invoked. After a WiFi failure the explicit WiFi target
	 * wins; otherwise the first section with a "wifi-failed-target" property is used, and failing
	 * both it falls through to the ordinary fail target. The WiFi flag is reset on this first
	 * check either way.
	 */
	public boolean invokeNetworkFailTarget() {
		if (hasFailedOnWifiConnection) {
			hasFailedOnWifiConnection = false;
			if (wifiNetworkFailTarget != null) {
				invokeTarget(networkTargetSection, wifiNetworkFailTarget);
				return true;
			}

			for (int i = 0; i < reactorSections.size(); i++) {
				ReactorSection reactorSection = (ReactorSection) reactorSections
						.get(i);
				String wifiFailTarget = reactorSection.getPropertyValue("wifi-failed-target");
				if (wifiFailTarget != null) {
					invokeTarget(reactorSection.getId(), wifiFailTarget);
					return true;
				}
			}
		}

		if (networkFailTarget != null) {
			invokeTarget(networkTargetSection, networkFailTarget);
			return true;
		}
		return false;
	}

	/**
	 * A connect to a gateway failed
	 */
	public void connectFailed() {
		Console.println("Connection failed");
		// Each failure uses one retry. While retries remain, no fail target fires and the targets
		// are kept for the retry. For example, with 2 retries set, the third failure invokes the
		// fail target.
		if (number_of_retry_attempts > 0) {
			number_of_retry_attempts--;
			retryTryConnect();
			return;
		}

		// Targets and the WiFi flag are cleared whether or not a target ran.
		invokeNetworkFailTarget();

		networkSuccessTarget = null;
		networkFailTarget = null;
		wifiNetworkFailTarget = null;
		hasFailedOnWifiConnection = false;

		Re4ctorApplication.currentApp.connectFailed();
	}

	/**
	 * Set by setRetryConnectAttempts and decremented by connectFailed.
	 */
	private int number_of_retry_attempts = 0;

	/**
	 * A null Integer throws when unboxed. Besides storing the count, it fires the "networkFailure"
	 * hook with an empty map.
	 */
	public void setRetryConnectAttempts(Integer attemts) {
		this.number_of_retry_attempts = attemts.intValue();
		HashMap map = new HashMap();
		getHookManager().throwHook("networkFailure", map);
	}

	/**
	 * Tries to connect to a gateway, invoking the given target if successful
	 * 
	 * @param successTarget
	 * @param failTarget
	 * @param lostTarget
	 */
	public void tryConnectWithSuccessTarget(ReactorSection controllingSection,
			String successTarget, String failTarget, String lostTarget) {
		// When a connection is already up or starting, the call is ignored entirely, targets
		// included, so the pending targets are not overwritten.
		if (isConnectedOrConnecting())
			return;

		networkSuccessTarget = successTarget;
		networkFailTarget = failTarget;
		networkLostTarget = lostTarget;
		networkTargetSection = controllingSection.getId();
		connectServer(false);
	}

	/**
	 * Used by connectFailed for retries. It reconnects without touching the stored targets.
	 */
	private void retryTryConnect() {
		if (isConnectedOrConnecting())
			return;

		connectServer(false);
	}

	/**
	 * Stores targets without starting a connection. The next connect outcome fires them.
	 */
	public void setNetworkingTargets(ReactorSection controllingSection,
			String successTarget, String failTarget, String lostTarget) {
		networkSuccessTarget = successTarget;
		networkFailTarget = failTarget;
		networkLostTarget = lostTarget;
		networkTargetSection = controllingSection.getId();
	}

	/**
	 * Stays -1 until the first connectSuccess.
	 */
	private long connectionEstablishedTime = -1;

	/**
	 * Absolute difference, so the result is elapsed time. Before any connection it measures from
	 * -1, which gives roughly the current epoch time.
	 */
	public long getTimeSinceLastConnectionEstablishement() {
		long currTime = ReactorController.currentTimeMillis();
		long time = connectionEstablishedTime - currTime;
		if (time < 0) {
			time = -time;
		}
		return time;
	}

	/**
	 * A connection to the gateway server was established
	 */
	public void connectSuccess() {
		if (hasSection()) {
			setOverlayMessage(ReactorMidlet.getBuildAppProperty("connectedmsg",
					"Connected"), 2000);
		}
		// Recorded here so checkPing uses it as its base when it is later than the last incoming
		// packet.
		connectionEstablishedTime = ReactorController.currentTimeMillis();

		SplashScreen.currentSplash.setProgress(50, "load1msg");
		Console.println("Connected successfully");
		if (networkSuccessTarget != null) {
			invokeTarget(networkTargetSection, networkSuccessTarget);
		}

		// Cleared after the success target has run, so a later failure or loss cannot fire targets
		// meant for this attempt.
		networkSuccessTarget = null;
		networkFailTarget = null;
		wifiNetworkFailTarget = null;
		hasFailedOnWifiConnection = false;

		// Each registered section whose URL is null or equals the current entrance URL
		// re-registers, unless its "autoupdate" property is exactly "false". The packet goes to
		// the front of the queue because addFirst is true.
		synchronized (reactorSections) {
			Console.println("Possible preregistering to sections");
			for (int i = 0; i < reactorSections.size(); i++) {
				ReactorSection s = (ReactorSection) reactorSections
						.elementAt(i);
				if(	s.getSectionURL() == null || 
						s.getSectionURL().equals(Re4ctorApplication.currentApp.getCurrentEntranceURL())) {
					Console.println("Registering to section " + s.getId());
					
					if( s.getPropertyValue("autoupdate") == null || 
							!s.getPropertyValue("autoupdate").equals("false")) 
						sendPacket(new PropertyPacket("sectionreg",
								s.getId()), true);
					}
			}
		}
		// Also preload dynamic entry sections (not saved on local device)
		if (getReactorConfig().entrySection != null
				&& getReactorConfig().getEntranceURL().equals(Re4ctorApplication.currentApp.getCurrentEntranceURL())
				&& !getReactorConfig().entrySectionDownloaded) {
			// Fetched as a compiled section resource with forced reload and marked as the next
			// section, so resourceLoaded opens it on arrival. resourceLoaded then sets
			// entrySectionDownloaded, which stops this preload on later connects.
			requestResource("__" + ReactorController.RESOURCE_ID_MACRO_COMPILED_SECTION
					+ "(" + getReactorConfig().entrySection + ")", ReactorController.RESREQ_MODE_ALWAYS_RELOAD);
			setNextSection(getReactorConfig().entrySection);
		}

		HashMap map = new HashMap();
		getHookManager().throwHook("connectSuccess", map);
	}

	/**
	 * lastIncomingActivity is updated for every arriving packet. lastOutgoingActivity is updated
	 * on every sendPacket call, even when the packet is dropped.
	 */
	private long lastIncomingActivity;
	private long lastOutgoingActivity;

	/**
	 * Send a packet to the gateway server
	 * 
	 * @param packet
	 */
	public void sendPacket(ReactorPacket packet) {
		sendPacket(packet, false);
	}

	/**
	 * addFirst places the packet ahead of those already waiting, whether on the connection thread
	 * or in the local buffer.
	 */
	public void sendPacket(ReactorPacket packet, boolean addFirst) {
		lastOutgoingActivity = ReactorController.currentTimeMillis();

		// Answers without multimedia are forced important, so they are buffered under the default
		// "important" queue mode.
		if (packet instanceof AnswerPacket) {
			AnswerPacket aPack = (AnswerPacket) packet;
			if (!aPack.isMultimedia()) {
				aPack.setImportant(true);
			}
		}

		if (connectionThread != null) {
			connectionThread.sendPacket(packet, addFirst);
		} else {
			// With no connection thread, mode "none" drops everything. Otherwise important
			// packets, or any packet in mode "all", are buffered for the next connection thread.
			if (ReactorController.packetQueueMode == ReactorController.PACKET_QUEUE_MODE_NONE)
				return;
			if (packet.isImportant()
					|| ReactorController.packetQueueMode == ReactorController.PACKET_QUEUE_MODE_ALL) {
				Console.println("Buffering important packet of type "
						+ packet.getType());
				if (addFirst)
					packetQueue.insertElementAt(packet, 0);
				else
					packetQueue.addElement(packet);
			}
		}
	}

	/**
	 * The socket connection to the gateway was closed.
	 */
	public void connectionClosed() {
		// A close while still connecting counts as a lost connection and shows for 10 s. Otherwise
		// a plain "Disconnected" shows for 2 s.
		if (hasSection()) {
			if (isConnecting()) { //Unexpected Connection close
				setOverlayMessage(ReactorMidlet.getBuildAppProperty(
						"connlost", "Connection lost"), 10000);
			} else { //Expected disconnect
				setOverlayMessage(ReactorMidlet.getBuildAppProperty(
						"conndisconnected", "Disconnected"), 2000); 
			}
			
		}

		Console.println("Connection closed");
		Console.println("isConnected: " + isConnected() + " isConnecting: "
				+ isConnecting() + " isDisconnecting: " + isDisconnecting());
		// Closes during connecting or disconnecting are expected and skip the loss handling.
		if (!isConnecting() && !isDisconnecting()) {
			// Unexpected
			connectionLost();
		}
	}

	private void connectionLost() {
		Console.println("Connection lost");
		// The loss target fires once and is cleared. Every registered section is told of the loss,
		// and the "networkFailure" hook fires.
		if (networkLostTarget != null) {
			// We Always fire to our network lost target
			invokeTarget(networkTargetSection, networkLostTarget);
			networkLostTarget = null;
		}

		synchronized (reactorSections) {
			for (int i = 0; i < reactorSections.size(); i++) {
				((ReactorSection) reactorSections.elementAt(i))
						.connectionLost();
			}
		}
		HashMap map = new HashMap();
		getHookManager().throwHook("networkFailure", map);
	}

	public boolean isConnecting() {
		if (connectionThread == null)
			return false;
		return connectionThread.isConnecting();
	}

	public boolean isDisconnecting() {
		if (connectionThread == null)
			return false;
		return connectionThread.isDisconnecting();
	}

	/**
	 * Entry point remembered for a section still being fetched. showSection prefers it over its
	 * argument and then clears it.
	 */
	private String nextSectionEntryPoint;

	/**
	 * Open the next section
	 * 
	 * @param id
	 *            Section id or macro string
	 */
	public void openSection(String id, String entryPoint, boolean persistent) {
		// Stored now and read by showSection, so a second openSection before the show overwrites
		// it. abortAction and showSection reset it to false.
		persistentSection = persistent;
		String realId = getRealSectionId(id);
		Console.println("opening section " + id + " (" + realId + ")");
		// getSection may build the section itself from a cached dynamic resource or a classpath
		// file, or start a resource fetch, before returning null.
		ReactorSection section = getSection(id);
		if (section == null) {
			Console.println("Requesting section " + id);
			// The real id is remembered so a later section fill or resourceLoaded can reopen it
			// with the stored entry point.
			nextSection = realId;
			nextSectionEntryPoint = entryPoint;
			// Dynamic ids are not requested with packet type 14, because getSection already asked
			// for their section resource.
			if (!Script.isMacro(id, SECTION_ID_MACRO_DYNAMIC_SECTION)
					&& !Script.isMacro(id,
							SECTION_ID_MACRO_COMPILED_DYNAMIC_SECTION)) {
				// Packet type 14: section request
				sendPacket(new StringPacket(14, id));
			}
		} else {
			// Cancels any earlier poll, so only the newest section load can show itself.
			if (loadingTask != null) {
				loadingTask.cancel();
				loadingTask = null;
			}

			// Shown at once when no resource is pending. Otherwise updateSectionLoading is polled
			// every 100 ms after a 100 ms delay.
			if (resourceList.getWaitingResourceCount() == 0) {
				SplashScreen.currentSplash.setProgress(100);
				showSection(section, entryPoint);
			} else {
				loadingTask = new ControllerTimeoutTask(this, section, entryPoint);
				getTimer().schedule(loadingTask, 100, 100);
			}
			// A section whose "offline_lobby" property parses as true becomes the application's
			// lobby.
			String lobby = section.getPropertyValue("offline_lobby");
			if (lobby != null && Script.parseBoolean(lobby)) {
				Re4ctorApplication.currentApp.setLobbySectionId(section.getId());
			}
		}
	}

	/**
	 * Hides the previous section, clears the pending id, pushes the section on the stack and makes
	 * it current, then takes its persistence flag. An entry point stored by openSection for a
	 * fetched section overrides the argument.
	 */
	public void showSection(ReactorSection section, String entryPoint) {
		Console.println("Showing section " + section.getId());
		if (currentSection != null) {
			currentSection.hideSection();
		}
		nextSection = "";
		sectionStack.addElement(section);
		currentSection = section;
		currentSection.startObjectId = entryPoint;
		if (nextSectionEntryPoint != null)
			currentSection.startObjectId = nextSectionEntryPoint;
		currentSection.persistentSection = persistentSection;
		nextSectionEntryPoint = null;
		persistentSection = false;

		long t = ReactorController.currentTimeMillis();
		section.show();
		Console.println("Section " + section.getId() + " showed in "
				+ (ReactorController.currentTimeMillis() - t) + "ms");

		// Called after the first show. Later calls go to the same splash object.
		SplashScreen.currentSplash.dispose();
	}

	/**
	 * Close the section stack to a certain level
	 * 
	 * @param sectionId
	 */
	public void closeTo(String sectionId) {
		// Searches from the top, so the highest stack entry with that id decides the level. An id
		// not on the stack closes nothing.
		synchronized (sectionStack) {
			for (int i = sectionStack.size() - 1; i >= 0; i--) {
				ReactorSection s = (ReactorSection) sectionStack
						.elementAt(i);
				if (s.getId().equals(sectionId)) {
					closeTo(i);
					return;
				}
			}
		}
	}

	/**
	 * Close the section stack to a certain level
	 * 
	 * @param level
	 */
	public void closeTo(int level) {
		synchronized (sectionStack) {
			// Always closes the top entry, since each close takes it off the stack and a section's
			// screens can only be closed from the top. For a stack of 5 and level 1, three
			// sections are closed.
			int closeCount = sectionStack.size() - level - 1;
			// When level is at or above the top index, closeCount is zero or negative and nothing
			// is closed.
			for (int i = 0; i < closeCount; i++) {
				((ReactorSection) sectionStack
						.elementAt(sectionStack.size() - 1)).closeSection();
			}
		}
	}

	/**
	 * Closes a section
	 * 
	 * @param id
	 */
	public void closeSection(String id) {
		// Passing false means closing the last section by id does not exit the application.
		ReactorSection s = getSection(id);
		closeSection(s, false);
	}

	/**
	 * Closes the current section
	 */

	public void closeSection(ReactorSection section) {
		// This form exits the application when the closed section was the last one on the stack.
		closeSection(section, true);
	}

	/**
	 * Removes the topmost stack entry with the section's id and drops non-persistent sections from
	 * memory. If it was current, the new top becomes current and is re-shown; an empty stack
	 * clears currentSection and may exit. The close packet (type 19) goes only for non-persistent
	 * sections.
	 */
	public void closeSection(ReactorSection section, boolean exitOnCloseLastSection) {
		if (section == null)
			return;
		Console.println("closing section " + section.getId());
		// Remove section from stack
		synchronized (sectionStack) {
			for (int i = sectionStack.size() - 1; i >= 0; i--) {
				ReactorSection s = (ReactorSection) sectionStack
						.elementAt(i);
				if (s.getId().equals(section.getId())) {
					sectionStack.removeElementAt(i);
					break;
				}
			}
		}
		// Persistent sections stay registered, so reopening them does not need a new download.
		if (!section.persistentSection) {
			removeSection(section.getId());
		}
		// With no current section the method returns before the close packet is sent.
		if (currentSection == null) {
			if( exitOnCloseLastSection ) this.exitRequest();
			return;
		}
		if (section.getId().equals(currentSection.getId())) {
			if (sectionStack.size() <= 0) {
				currentSection = null;
				// no sections to show. Application will be exited. 
				if( exitOnCloseLastSection ) exitRequest();
				return;
			}
			ReactorSection prev = (ReactorSection) sectionStack
					.elementAt(sectionStack.size() - 1);

			// Prefers the registry instance with that id over the stack entry, because addSection
			// may have replaced it. The stack entry is the fallback.
			currentSection = getSection(prev.getId());
			if (currentSection == null)
				currentSection = prev;
			currentSection.reShow();
		}
		// Sent only when the section was current and a section remains to show, or when it was not
		// current; both early returns above skip it.
		if (!section.persistentSection) {
			// Packet type 19: section close
			sendPacket(new StringPacket(19, section
					.getId()));
		}
	}

	/**
	 * Requests the application for exit. If confirmation is needed, this should
	 * currently done server-side
	 */
	public void exitRequest() {
		Console.println("Exit request");
		exitApp();
	}
	
	/**
	 * Perform a logout operation in a dynamic server
	 */
	public void dynamicServerLogout() {
		// Acts only in dynamic-server mode. It runs "__unload" and closes the current section,
		// tears the application down, clears the "dynamic_server_started" preference, and
		// relaunches the login activity as a new task. A current section must exist.
		if( Re4ctorApplication.currentApp.getRe4ctorConfig().isDynamicServer() ) {
			reactorController.getCurrentSection().invokeTarget("__unload");
			reactorController.getCurrentSection().closeSection();
			reactorController.exitApp();
			SharedPreferences prefs = Re4ctorApplication.currentApp.getSharedPreferences("dynamic_server_preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
		    editor.putBoolean("dynamic_server_started", false);
		    editor.commit();
		    
		    // Finally, open up the login activity again
			if( Re4ctorApplication.currentApp.getLoginActivity() != null ) {
				Intent intent = new Intent(reactorController.getRootActivity(), Re4ctorApplication.currentApp.getLoginActivity());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				reactorController.getRootActivity().startActivity(intent);
			}
		}
	}

	/**
	 * Returns the first macro parameter for dynamic and jar macros, without a trailing ".sp" for
	 * jar sections. For example, a jar parameter home.sp gives home. Plain ids come back
	 * unchanged.
	 */
	public String getRealSectionId(String id) {
		String realId = id;
        if (Script.isMacro(id, SECTION_ID_MACRO_DYNAMIC_SECTION) ||
            Script.isMacro(id, SECTION_ID_MACRO_COMPILED_DYNAMIC_SECTION)) {
			realId = Script.getFirstParameter(id);
        }
		if (Script.isMacro(id, SECTION_ID_MACRO_JAR_SECTION)) {
			realId = Script.getFirstParameter(id);
			if (realId.endsWith(".sp")) {
				realId = realId.substring(0, realId.length() - 3);
			}
		}
		return realId;
	}

	/**
	 * Gets a section object, either by retrieving a previously fetched one or
	 * by interpreting a dynamic section
	 * 
	 * @param id
	 *            Section id, or __dynsec(id) for dynamic section
	 */
	public ReactorSection getSection(String id) {
		// "__current" is a shortcut for whatever is shown now, possibly null.
		if (id.equals("__current"))
			return currentSection;
		String realId = getRealSectionId(id);
		// A registry hit needs the same real id and a section URL equal to the current entrance
		// URL. Sections with a null URL never match here.
		synchronized (reactorSections) {
			for (int i = 0; i < reactorSections.size(); i++) {
				ReactorSection s = (ReactorSection) reactorSections
						.elementAt(i);
				if (s.getId().equals(realId) 
						&& s.getSectionURL() != null
						&& s.getSectionURL().equals(Re4ctorApplication.currentApp.getCurrentEntranceURL())) {
					return s;
				}
			}
		}

		// For dynamic ids, the matching section resource is looked up or created. If its data
		// already holds a section packet, a new section is built, registered and filled
		// synchronously.
		if (Script.isMacro(id, SECTION_ID_MACRO_DYNAMIC_SECTION)
				|| Script.isMacro(id, SECTION_ID_MACRO_COMPILED_DYNAMIC_SECTION)) {
			String resourceId = "__" + RESOURCE_ID_MACRO_SECTION + "("
					+ Script.getFirstParameter(id) + ")";
			if (Script.isMacro(id, SECTION_ID_MACRO_COMPILED_DYNAMIC_SECTION)) {
				resourceId = "__" + RESOURCE_ID_MACRO_COMPILED_SECTION + "("
						+ Script.getFirstParameter(id) + ")";
			}
			MidpResource resource = getResource(resourceId, true);
			SectionPacket sectionPacket = resource.getSectionPacket(true);
			if (sectionPacket != null) {
				ReactorSection s = new ReactorSection(this, realId);
				addSection(s);
				s.packetArrived(sectionPacket);
				return s;
			} else {
				Console.println("Dynamic section "
						+ id
						+ " is not directly available... requesting...");
				// Offline, the resource request goes straight into packetQueue, bypassing
				// sendPacket's queue-mode checks, and a connection is started; the new connection
				// thread takes over that queue.
				if (!isConnected()) {
					ResourceRequestPacket req = new ResourceRequestPacket(resourceId, 0);
					req.setMTU(currentResourceMTU);
					packetQueue.addElement(req);
					connectServer(false);
				} else {
					// Online, a ONCE check sends at most one request. resourceLoaded later reopens
					// the section through nextSection.
					checkResourceData(resource,
							ReactorController.RESREQ_MODE_CHECKMOD_ONCE);
				}
			}
		} else if (Script.isMacro(id, SECTION_ID_MACRO_JAR_SECTION)
				|| !isConnected()) {
			// Jar macros, and any plain id while offline, are read from a classpath file named by
			// the macro parameter or by the id plus ".sp". Any failure, a wrong packet type
			// included, is logged and ends in null.
			String fileName;
			if (Script.isMacro(id, SECTION_ID_MACRO_JAR_SECTION)) {
				fileName = Script.getFirstParameter(id);
			} else {
				fileName = id + ".sp";
			}
			try {
				long t = ReactorController.currentTimeMillis();
				SectionPacket sectionPacket = (SectionPacket)ReactorPacket.readParsePacket(getClass().getResourceAsStream("/" + fileName));
				Console.println("Loaded JAR section " + fileName + " in " + (ReactorController.currentTimeMillis() - t)
						+ "ms");

				ReactorSection s = new ReactorSection(this, realId);
				addSection(s);
				t = ReactorController.currentTimeMillis();
				s.packetArrived(sectionPacket);
				Console.println("Section populated in " + (ReactorController.currentTimeMillis() - t) + "ms");
				return s;
			} catch (Exception e) {
				Console.println("Could not load jar section " + fileName, e);
			}
		}
		// Null means the section is being fetched or cannot be found. openSection then waits for
		// it through nextSection.
		return null;
	}

	/**
	 * Removes a section from memory
	 * 
	 * @param id
	 */
	public void removeSection(String id) {
		// Unlike getSection, this ignores the section URL and removes every registered section
		// with the id. Each one's objects are deleted, it leaves the stack, and both section
		// resource forms are unloaded; i-- keeps the index on the element shifted down.
		synchronized (reactorSections) {
			for (int i = 0; i < reactorSections.size(); i++) {
				ReactorSection s = (ReactorSection) reactorSections
						.elementAt(i);
				if (s.getId().equals(id)) {
					s.deleteAllObjects();
					reactorSections.removeElementAt(i);
					i--;
					sectionStack.remove(s);

					String resourceId = "__section("
							+ Script.getFirstParameter(id) + ")";
					resourceList.unloadResource(resourceId, false);
					resourceId = "__compiledsection("
							+ Script.getFirstParameter(id) + ")";
					resourceList.unloadResource(resourceId, false);
				}
			}
		}
	}

	/**
	 * Inserts a fetched section into the internal memory
	 * 
	 * @param section
	 */
	public void addSection(ReactorSection section) {
		// Only sections with the same id and the current entrance URL are replaced and their
		// objects deleted. Same-id sections from other URLs stay, and the new section is appended.
		synchronized (reactorSections) {
			for (int i = 0; i < reactorSections.size(); i++) {
				ReactorSection s = (ReactorSection) reactorSections
						.elementAt(i);
				if (s.getId().equals(section.getId()) 
						&& s.getSectionURL() != null
						&& s.getSectionURL().equals(Re4ctorApplication.currentApp.getCurrentEntranceURL())) {
					s.deleteAllObjects();
					reactorSections.removeElementAt(i);
					i--;
				}
			}
			reactorSections.addElement(section);
		}
	}

	/**
	 * Set on the first packet so notifyFirstPacket runs only once per controller.
	 */
	private boolean hasGotPackets = false;

	/**
	 * Remembers the protocol of the first working connection
	 */
	private void notifyFirstPacket() {
		// Records the protocol only when none is stored yet: "1" for socket URLs, "2" for http and
		// https URLs.
		String protocol = getRMSProperty(RMS_PROPERTY_PROTOCOL);
		if (protocol == null || protocol.length() == 0) {
			String currentUrl = connectionThread.getCurrentUrl();
			if (currentUrl != null && (currentUrl.startsWith("socket") || currentUrl.startsWith("http"))) {
				setRMSProperty(RMS_PROPERTY_PROTOCOL,
						currentUrl.startsWith("socket") ? "1" : currentUrl.startsWith("http") ? "2" : null);
			}
		}
	}

	/**
	 * Starting at Long.MIN_VALUE, the first difference in getResource wraps to a large negative
	 * value whose absolute value exceeds 3000. The first created resource therefore triggers a
	 * cleanup.
	 */
	private long lastResourceAutoClean = Long.MIN_VALUE;
	/**
	 * Counters for downloaded chunk bytes and not-modified replies. Both are only incremented in
	 * resourceArrived.
	 */
	public int resourceDataDownloaded = 0;
	public int notModifiedCount = 0;

	/**
	 * Identifies a packet coming from the server and executes it
	 * 
	 * @param packet
	 *            Incoming packet
	 */
	public void packetArrived(ReactorPacket packet) {
		// Recursive calls for decompressed packets go through here again, so counts and activity
		// stamps are updated once per layer.
		packetCount++;
		lastIncomingActivity = ReactorController.currentTimeMillis();
		if (!hasGotPackets) {
			hasGotPackets = true;
			notifyFirstPacket();
		}
		switch (packet.getType()) {
		case 0:
			// Nothing to do
			break;
		case 29:
			// Server ping request
			Console.println("Answering on ping");
			sendPacket(new ReactorPacket(0));
			break;
		case 5:
			SectionPacket sectionPacket = (SectionPacket) packet;
			Console.println("section packet for section "
					+ sectionPacket.getSectionId());
			ReactorSection section = getSection(sectionPacket.getSectionId());
			// A section packet for an unknown section is used only when its action is 0 (fill).
			// Packets for known sections are handed to them whatever the action.
			if (section == null) {
				// Action 0: fill section
				if (sectionPacket.getAction() == 0) {
					uiController.setLoading(false);
					Console.println("section fill");
					SplashScreen.currentSplash.setProgress(70);
					section = new ReactorSection(this, sectionPacket);
					addSection(section);
					// The new section opens if it was requested by openSection, or as the lobby
					// when nothing is showing yet.
					if (section.getId().equals(nextSection)) {
						openSection(section.getId(), nextSectionEntryPoint, persistentSection);
					} else if (getCurrentSection() == null
							&& lobbyId.equals(section.getId())) {
						openSection(section.getId(), appEntryPoint, false);
					}
				}
			} else {
				section.packetArrived(sectionPacket);
			}
			break;
		case 46:
			PropertyPacket property = (PropertyPacket) packet;
			setProperty(property.propertyName, property.propertyValue);
			break;
		case 27:
			ResourcePacket rsPacket = (ResourcePacket) packet;
			resourceArrived(rsPacket);
			break;
		case 17:
			EventPacket evPacket = (EventPacket) packet;
			incomingEvent(evPacket);
			break;
		case 54:
			CompressionPacket compactedPacket = (CompressionPacket) packet;
			ReactorPacket decompressedPacket = compactedPacket
					.getDecompressedPacket();
			packetArrived(decompressedPacket);
			break;
		case 62:
			ZstdCompressedPacket zstdPacket = (ZstdCompressedPacket) packet;
			ReactorPacket decompressZstdPacket = zstdPacket.getDecompressedPacket();
			packetArrived(decompressZstdPacket); // Recursive processing of packet
			break;
		case 12:
			incomingXML((XmlPacket) packet);
			break;
		case 52:
			// encryptionAcceptKeys gates whether server key packets replace the key.
			if (encryptionAcceptKeys) {
				setAsymmetricEncryptionKey((RSAPublicKeyPacket) packet);
			}
			break;

		case 8:
			SectionSelectionPacket selsPacket = (SectionSelectionPacket) packet;
			if (selsPacket.sectionSelection == 0) {
				SplashScreen.currentSplash.setProgress(70);
				// Identity comparison, true only while lobbyId still holds the initial constant.
				// The lobby id is added to the client info on that first selection only.
				if (lobbyId == ReactorController.DEFAULT_LOBBY_ID) {
					if (connectionThread != null) {
						connectionThread
						.getClientInfoPacket()
						.addPropertyPacket(
								new PropertyPacket("lobby",
										selsPacket.sectionId));
					}
				}
				lobbyId = selsPacket.sectionId;
				ReactorSection lobbySection = getSection(selsPacket.sectionId);

				// The lobby opens only when nothing is showing; otherwise lobbyId is merely
				// updated.
				if (lobbySection != null && currentSection == null) {
					openSection(lobbySection.getId(), null, false);
				}
			}
			break;
		case 61:
			HashMap map = new HashMap();
			map.put("packet", packet);
			getHookManager().throwHook("binaryPacketArrived", map);
			break;
		case 47:
			// NOTE: We can not use time packets to determine DOUBLE round trip
			// only, we must find the lowest baseline (source of error is
			// greater when RTT is higher)
			TimePacket tPacket = (TimePacket) packet;
			if (tPacket.requestedAt != -1) {
				long now = ReactorController.currentTimeMillis();
				long rtt = now - tPacket.requestedAt;
				// Accept a short rtt, or the best rtt so far
				if (rtt >= 0 && (rtt <= 8000 || lastTimeRTT >= rtt)) {
					// Estimates server time at arrival as the server stamp plus half the round
					// trip. For example, with requestedAt 1000, now 1300 and currentTime 5000: rtt
					// is 300, the estimate is 5150, and serverTimeDiff becomes 3850. Negative
					// round trips are ignored.
					long currentTime = tPacket.currentTime + rtt / 2;
					long timeDiff = currentTime - now;
					serverTimeDiff = timeDiff;
					lastTimeRTT = rtt;
				}
			}
			break;
		default:
			Console.println("Unknown packet of type " + packet.getType());
		}
	}

	/**
	 * Handles only "uimsg" elements, routed to the UI whose id is in the "object" attribute of the
	 * current section. A current section must exist.
	 */
	private void incomingXML(XmlPacket packet) {
		if (packet.getElementName().equals("uimsg")) {
			String objectId = packet.getAttributeValue("object");

			Re4ctorViewController controller = uiController.getUserInterface(
					currentSection.getId(), objectId);
			Console.println("XML message for UI " + objectId + " " + controller
					+ " " + currentSection.getId());

			if (controller != null) {
				controller.xmlMessage(packet);
			}
		}
	}

	/**
	 * Logs bit lengths as byte counts times 8. On either failure the previous key, possibly null,
	 * is kept.
	 */
	private void setAsymmetricEncryptionKey(RSAPublicKeyPacket packet) {
		Console.println("Setting server RSA public key; length(n)="
				+ (packet.keyModulus.length * 8) + ", length(e)="
				+ (packet.keyExponent.length * 8));
		KeyFactory keyFactory;
		try {
			keyFactory = KeyFactory.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			Console.println("setAsymmetricEncryptionKey:No such algorithm");
			return;
		}

		try {
			encryptionKey = (PublicKey) keyFactory
					.generatePublic(new RSAPublicKeySpec(new BigInteger(
							packet.keyModulus), new BigInteger(
							packet.keyExponent)));
		} catch (InvalidKeySpecException e) {
			Console.println("Invalid key specified");
		}
	}

	/**
	 * Executes an incoming event packet in the correct time. This method is
	 * invoked by the gateway connection thread and should schedule the event
	 * for later execution.
	 * 
	 * @param event
	 */
	public void incomingEvent(EventPacket event) {
		// Recorded before scheduling, so getDisableEvent can see the event until trigEvent removes
		// it.
		eventPackets.addElement(event);
		EventTask task = new EventTask(this, event);
		// atWhen -1 means relative: the event runs after eventDelay, and negative delays run
		// immediately.
		if (event.atWhen == -1) {
			long duration = event.eventDelay;
			if (event.eventDelay < 0)
				duration = 0;

			getTimer().schedule(task, duration);
		} else {
			// Otherwise the delay is atWhen minus the estimated server time, plus eventDelay,
			// clamped at 0. For example, atWhen 10000, server time 9400 and eventDelay 200 give
			// 800 ms.
			int timeToStart = (int) (event.atWhen - getServerCurrentTime());
			Console.println("Syncing event with " + timeToStart + " ms");
			timeToStart += event.eventDelay;
			if (timeToStart < 0)
				timeToStart = 0;

			getTimer().schedule(task, timeToStart);
		}
	}

	/**
	 * Executes an event, according to Event packet instructions
	 * 
	 * @param event
	 */
	public void trigEvent(EventPacket event) {
		// An empty sectionId means the current section.
		eventPackets.removeElement(event);

		ReactorSection section = currentSection;

		if (event.sectionId.length() > 0) {
			section = getSection(event.sectionId);
		}
		if (section == null) {
			Console.println("No such section: " + event.sectionId);
			return;
		}
		// With an event target, the target runs on the UI named by objectId. Without one, objectId
		// itself is invoked as a target on the section.
		if (event.eventTarget.length() > 0) {
			UserInterface ui = section.getUserInterface(event.objectId);
			if (ui != null) {
				ui.invokeTarget(event.eventTarget);
			} else {
				Console.println("No such UI: " + event.objectId);
			}
		} else {
			section.invokeTarget(event.objectId);
		}
	}

	/**
	 * Invokes a target in a section by name
	 * 
	 * @param sectionId
	 *            Section id
	 * @param target
	 *            Target name
	 */
	public void invokeTarget(String sectionId, String target) {
		ReactorSection section = getSection(sectionId);
		if (section != null) {
			section.invokeTarget(target);
		} else {
			Console.println("Could not invoke " + target + " in section "
					+ sectionId + ", no such section.");
		}
	}

	/**
	 * Returns the first pending "__disable" event for that object in that section, or null once
	 * none is waiting.
	 */
	public EventPacket getDisableEvent(String sectionId, String objectId) {
		for (int i = 0; i < eventPackets.size(); i++) {
			EventPacket packet = (EventPacket) eventPackets.elementAt(i);
			if (packet.eventTarget.equals("__disable")
					&& packet.objectId.equals(objectId)
					&& packet.sectionId.equals(sectionId))
				return packet;
		}
		return null;
	}

	/**
	 * 
	 * @return The gateway's current time, measured in milliseconds after
	 *         January 1, 1970 (Unix epoch)
	 */
	public long getServerCurrentTime() {
		// serverTimeDiff stays 0 until a time packet is accepted, so until then this is local
		// time.
		return currentTimeMillis() + serverTimeDiff;
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	/**
	 * Dispatches on the property name. Keys not listed below are ignored.
	 */
	public void setProperty(String key, String value) {
		if (key.equals("theme")) {
			// An empty value keeps the current theme. Priority 10 is set on the theme resource.
			if (value.length() > 0) {
				themeResource = loadResource("__theme(" + value + ")");
				themeResource
				.setCachePriority(10);
			}
		} else if (key.equals("resupdate")) {
			reloadResource(value);
		} else if (key.equals("polltime")) {
			// Answers with a time packet built from the current local time.
			long t = ReactorController.currentTimeMillis();
			sendPacket(new TimePacket(t, t));
		} else if (key.equals("setmtu")) {
			// Values below 1 return early without a change.
			int newMTU = 0;
			try {
				newMTU = Integer.parseInt(value);
				if (newMTU < 1)
					return;
				Console.println("Setting MTU: " + newMTU);
				currentResourceMTU = newMTU;
			} catch (NumberFormatException e) {
				Console.println("Could not parse MTU: " + value);
			}
		} else if (key.equals("propreq")) {
			// String concatenation turns a missing property into the text "null". The reply's name
			// is prefixed with "sysprop ".
			String propertyValue = "" + ReactorController.getReactorProperty(value);
			Console.println("Sending property " + value + "=" + propertyValue
					+ " to server");
			PropertyPacket reply = new PropertyPacket("sysprop " + value,
					propertyValue);
			sendPacket(reply);
		} else if (key
				.equals("gatewayurls")) {
			Console.println("Changing of gateway URL:s not supported on Android");
		} else if (key.equals(RESOURCE_RECORD_LIMIT_PROPERTY)) {
			// Any parse error is ignored and the limit stays unchanged.
			try {
				setResourceRecordLimit(Integer.parseInt(value));
			} catch (Throwable t) {
			}
		} else if (key.equals("session-property")) {
			// The value is split at the first ": ", so "lang: en" gives key lang and value en.
			// Values without that separator are ignored. The pair goes into the application and,
			// when a connection thread exists, into its client info.
			int sepIndex = value.indexOf(": ");
			if (sepIndex >= 0) {
				String sessionKey = value.substring(0, sepIndex);
				String sessionVal = value.substring(sepIndex + 2,
						value.length());
				Re4ctorApplication.currentApp.setClientInfoProperty(sessionKey, sessionVal);
				if (connectionThread != null) {
					connectionThread.getClientInfoPacket().setPropertyPacket(new PropertyPacket(sessionKey, sessionVal));
				}
			}

		} else if(key.equals("update_resources")) {
			try {
				// Expects a "resources" array of objects with "id" plus a "sectionid". Each
				// resource is re-requested with an ALWAYS check; an empty array fires the
				// section's update target at once. JSON errors are printed and dropped.
				JSONObject update = new JSONObject(value);
				JSONArray resources = update.getJSONArray("resources");


				if(resources != null && resources.length( ) > 0) {
					updateResources.add(update);

					for(int i=0; i<resources.length(); i++) {
						JSONObject resource = resources.getJSONObject(i);
						requestResource(resource.getString("id"),
								ReactorController.RESREQ_MODE_CHECKMOD_ALWAYS);
					}
				} else {
					//fire immediate referenced target
					invokeUpdateResourcesTarget(update.getString("sectionid"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Acts only on resources that already exist. Clearing the pending flag lets checkResourceData
	 * send a fresh request even if an earlier one is still outstanding.
	 */
	public void reloadResource(String resourceId) {
		MidpResource resource = getResource(resourceId, false, false);
		if (resource != null) {
			resource.isProgressPending = false;
			reloadResource(resource,
					ReactorController.RESREQ_MODE_CHECKMOD_ALWAYS);
		}
	}

	/**
	 * Existing resources are re-checked with the given mode. Unknown ids are created with caching
	 * on and requested.
	 */
	public void requestResource(String resourceId, String checkMod) {
		MidpResource resource = getResource(resourceId, false, false);
		if (resource != null) {
			reloadResource(resource, checkMod);
		} else {
			resource = loadResource(resourceId, true, checkMod);
		}
	}

	public void requestResource(String resourceId, String donetarget, String targetSection,
			String checkMod) {
		requestResource(resourceId, donetarget, targetSection,
				false, checkMod);
	}

	public void requestResource(String resourceId, String donetarget, String targetSection, 
			boolean useFileSystem, String checkMod) {
		// The finish target and its section are set before the request is sent, so a reply handled
		// by another thread still finds them.
		MidpResource resource = getResource(resourceId, false, false);
		if (resource != null) {
			resource.setFinishTarget(donetarget);
			resource.setFinishTargetSection(targetSection);
			reloadResource(resource, checkMod);
		} else {
			resource = loadResource(resourceId, true, checkMod);
			resource.setFinishTarget(donetarget);
			resource.setFinishTargetSection(targetSection);

		}
		// Only switches the file-system flag on; it never turns it off here.
		if( useFileSystem ) resource.setUseFileSystem(useFileSystem);
		//possible already fetched resource
		if(! resource.isProgressPending) {
			// When no request is outstanding (the data is already present, a provider supplied it,
			// or no request could be sent), the finish target runs immediately.
			runWaitTarget(resource);
		}
	}


	public void reloadResource(MidpResource resource, String checkMod) {
		Console.println("Reloading resource " + resource.getResourceId());
		checkResourceData(resource, checkMod);
	}

	/**
	 * Parts are trimmed and empty parts dropped, so "a, ,b," split by "," gives a and b. A string
	 * without the separator comes back as one untrimmed element, and an empty string gives an
	 * empty array.
	 */
	public static String[] splitString(String str, String splitBy) {
		if (str.length() == 0)
			return new String[0];
		if (str.indexOf(splitBy) == -1) {
			return new String[] { str };
		}

		Vector v = new Vector();
		int index = 0;
		int oldIndex = 0;
		while ((index = str.indexOf(splitBy, oldIndex)) != -1) {
			String part = str.substring(oldIndex, index).trim();
			if (part.length() > 0) {
				v.addElement(part);
			}
			oldIndex = index + splitBy.length();
		}

		String endPart = str.substring(oldIndex, str.length()).trim();
		if (endPart.length() > 0) {
			v.addElement(endPart);
		}

		String[] result = new String[v.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) v.elementAt(i);
		}
		return result;
	}

	/**
	 * Replaces non-overlapping matches from left to right, so replacing "aa" with "b" in "aaa"
	 * gives "ba". A null or empty search string returns the input unchanged.
	 */
	public static String replaceStr(String str, String from, String to) {
		if (from == null || from.length() == 0)
			return str;
		StringBuffer result = new StringBuffer();
		int index = 0;
		int oldIndex = 0;

		while ((index = str.indexOf(from, oldIndex)) >= 0) {
			result.append(str.substring(oldIndex, index));
			result.append(to);
			oldIndex = index + from.length();
		}

		result.append(str.substring(oldIndex));
		return result.toString();
	}

	/*
	 * RESOURCES
	 */

	public void connectingEntryServer() {
		if (hasSection()) {
			setOverlayMessage(ReactorMidlet.getBuildAppProperty("ereqmsg",
					"Configuring..."), -1);
		}
		SplashScreen.currentSplash.setProgress(15, "ereqmsg");
	}

	/**
	 * The retrieval of gateway URL through entry URL failed
	 */
	public void entryFailed() {
		// With a section shown, the failure goes on the overlay for 10 s. Otherwise the
		// application exits with a titled message.
		if (hasSection()) {
			String errMsg = ReactorMidlet.getBuildAppProperty("conn_err_msg",
					"Connection failed");
			setOverlayMessage(errMsg, 10000);
		} else {
			String errTitle = ReactorMidlet.getBuildAppProperty(
					"conn_err_title", "");
			String errMsg = ReactorMidlet.getBuildAppProperty("conn_err_msg",
					"Could not connect");
			ReactorMidlet.reactorMidlet.exitMessage(errTitle, errMsg);
		}
	}

	public int getResourceCount() {
		return resourceList.size();
	}

	public int getResourceDataCount() {
		return resourceList.getDataCount();
	}

	public MidpResource getResource(String resourceId, boolean doCache) {
		return getResource(resourceId, doCache, true);
	}

	/**
	 * Runs under the resource list's lock. Creating a new resource may first call cleanResources,
	 * at most once per 3 s.
	 */
	public MidpResource getResource(String resourceId, boolean doCache,
			boolean createIfUnavailable) {
		synchronized (resourceList) {
			MidpResource resource = resourceList.getResource(resourceId);
			if (resource != null)
				return resource;
			if (!createIfUnavailable)
				return null;

			// Clean old resources. If this becomes problematic, we can instead
			// make it an alarm that fires occasionally
			long currentTimeMillis = currentTimeMillis();
			if (Math.abs(currentTimeMillis - lastResourceAutoClean) > AUTO_RESOURCE_CLEANING_MAX_FREQUENCY) {
				cleanResources();
				lastResourceAutoClean = currentTimeMillis;
			}

			resource = new MidpResource(resourceId, doCache);
			// Theme resources get a preload reference as soon as they are created.
			if (resourceId.startsWith("__theme")) {
				// Themes must be kept in memory
				resource.incPreloadReferenceCount();
			}
			return resourceList.addResource(resource);
		}
	}

	public void loadResource(ResourceObject rObject) {
		// Locked on the resource object, so two threads cannot both create a resource for it. The
		// object's file-system, direct-file-system and cache-priority settings are copied on every
		// call.
		synchronized (rObject) {
			MidpResource mr = (MidpResource) rObject.getResource();
			if (mr == null) {
				mr = loadResource(rObject.resourceId, rObject.mayCache, null);
				rObject.setResource(mr);
			} else {
				checkResourceData(mr, RESREQ_MODE_CHECKMOD_ONCE);
			}
			mr.setUseFileSystem(rObject.useFileSystem);
			mr.useDirectFilesystem(rObject.directFilesystem);
			mr.setCachePriority(rObject.cachePriority);
		}
	}
	
	/**
	 * Checks memory, then the resource file store, then bundled assets. Unlike getResource, it
	 * never creates a resource.
	 */
	public boolean isResourceLoadedOrCached(String resourceId) {
		MidpResource mr = getResource(resourceId, true, false);
		if(mr != null && mr.isAvailable()) {
			return true;
		}
		
		File resourceFile = ResourceFileStore.getResourceFile(resourceId);
		if( resourceFile.exists() ) {
			return true;
		}
		if( MidpResource.assetResourceExists(resourceId) ) {
			return true;
		}
		return false;
	}

	public MidpResource loadResource(String resourceId) {
		return loadResource(resourceId, null);
	}

	public MidpResource loadResource(String resourceId, String checkMod) {
		return loadResource(resourceId, true, checkMod);
	}

	public MidpResource loadResource(String resourceId, boolean doCache,
			String checkMod) {
		MidpResource resource = getResource(resourceId, doCache);
		// An empty id returns the created resource without any request.
		if (resourceId.length() == 0)
			return resource;
		checkResourceData(resource, checkMod);
		return resource;
	}

	public boolean loadResourceDataFromProviders(MidpResource resource,
			String checkMod) {
		// Stops at the first provider that handles the resource. With no providers this returns
		// false.
		for (ResourceProvider provider : resourceProviders) {
			if (provider.loadResourceData(resource, checkMod)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Retrieves a resource from the server (if needed)
	 * 
	 * @param resource
	 *            The resource to retrieve
	 * @param checkMod
	 *            Only retrive resource if modified
	 * @return true if a packet was sent to the gateway
	 */
	public boolean checkResourceData(MidpResource resource, String checkMod) {
		// Read before ALWAYS_RELOAD forces the sent modification time to 0.
		long modTime = resource.getLastModified();
		// Null means ONCE; other values are upper-cased, so "always_reload" also works.
		// Unrecognised modes behave like ONCE.
		if (checkMod == null)
			checkMod = RESREQ_MODE_CHECKMOD_ONCE;
		else
			checkMod = checkMod.toUpperCase();

		if (checkMod.equals(RESREQ_MODE_CHECKMOD_NEVER)) {
			return false;
		}
		if (checkMod.equals(RESREQ_MODE_CHECKMOD_ALWAYS)) {
			resource.notModified = false;
		}
		if (checkMod.equals(RESREQ_MODE_ALWAYS_RELOAD)) {
			resource.notModified = false;
			modTime = 0;
		}

		// Empty ids, jar resources, provider-supplied data and offline state all return false
		// without a request.
		if (resource.getResourceId().length() == 0)
			return false;

		if (resource.isJarResource())
			return false; // Auto-reload of jar resources is not supported

		if (loadResourceDataFromProviders(resource, checkMod))
			return false;

		if (!isConnected())
			return false;

		// A resource without data is requested from its current progress. One that has data but is
		// not known to be unmodified gets a conditional request with its modification time.
		if (!resource.isAvailable()) {
			synchronized (resource) {
				// Checked again under the resource lock, so concurrent callers send at most one
				// request. resourceArrived clears the pending flag.
				if (!resource.isProgressPending
						&& !resource.isAvailable()) {
					Console.println("Loading resource " + resource.getResourceId());
					ResourceRequestPacket packet2 = new ResourceRequestPacket(
							resource.getResourceId(), resource.getProgress());
					packet2.setMTU(currentResourceMTU);
					sendPacket(packet2);
					resource.isProgressPending = true;
					return true;
				}
			}
		} else if (!resource.notModified) {
			// Same double check for the conditional request. Offset 0 asks for the whole resource
			// if the server finds it modified.
			synchronized (resource) {
				if (!resource.isProgressPending
						&& !resource.notModified) {
					Console.println("Checking if " + resource.getResourceId()
							+ " is modified, last_modified: " + modTime
							+ "resreq_mode: " + checkMod);
					ResourceRequestPacket packet2 = new ResourceRequestPacket(
							resource.getResourceId(), modTime, 0);
					packet2.setMTU(currentResourceMTU);
					sendPacket(packet2);
					resource.isProgressPending = true;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Incorporates incoming resource data into an existing resource object
	 * 
	 * @param packet
	 *            The incoming resource packet
	 */
	public void resourceArrived(ResourcePacket packet) {
		// Counted before any check, so not-modified replies add their chunk length (normally 0)
		// too.
		resourceDataDownloaded += packet.getChunkLength();
		MidpResource resource = getResource(packet.getResourceId(), true);
		// A reply with no newer timestamp, no offset and no data means not modified. The resource
		// is marked, pending update lists advance, the finish target fires and listeners are told.
		if (packet.getLastModified() <= resource.getLastModified()
				&& packet.getOffset() <= 0 && packet.getChunkLength() <= 0) {
			Console.println("resource " + resource.getResourceId()
					+ " not modified");
			notModifiedCount++;
			synchronized (resource) {
				resource.notModified = true;
				resource.isProgressPending = false;
			}
			checkUpdateResourceList(resource);
			runWaitTarget(resource);

			postResourceUpdate(resource, ResourceUpdateTask.TYPE_NOT_MODIFIED);

			return;
		}

		boolean skipPacket = false;
		synchronized (resource) {
			try {
				// Chunks must arrive in order. For example, with progress 4000 a chunk at offset
				// 8000 is skipped, while a chunk at offset 0 first calls resetOffset and then
				// loads.
				if (resource.getProgress() != packet.getOffset()) {
					if (resource.getProgress() < packet.getOffset()) {
						skipPacket = true;
					} else {
						resource.resetOffset();
					}
				}
				// When load fails, the resource is marked unmodified and not pending, so a ONCE
				// check will not re-request it on its own.
				if (!skipPacket && !resource.load(packet)) {
					resource.notModified = true;
					resource.isProgressPending = false;
					Console.println("Could not load resource "
							+ resource.getResourceId());
					return;
				}
			} catch (Exception e) {
				Console.println("Failed to load resource", e);
			}
			// Flags are cleared once the last chunk is in, even if loading threw an exception
			// above.
			if( resource.isDoneLoading() ) {
				resource.notModified = true;
				resource.isProgressPending = false;
			}
		}

		Console.println("resource arrived " + packet.getResourceId() + " ("
				+ resource.getProgress() + "/" + resource.getResourceSize()
				+ ")");

		// After a skipped chunk no new request goes out, so the download continues with the chunk
		// already in flight.
		if (skipPacket) {
			Console.println("Skipping packet with offset: "
					+ packet.getOffset() + ", MidpResource offset is: "
					+ resource.getProgress());
		} else if (!resource.isDoneLoading()) {
			// Requests the next chunk from the new progress; this repeats until isDoneLoading
			// holds.
			Console.println("Downloading more resource data for "
					+ packet.getResourceId());
			ResourceRequestPacket packet2 = new ResourceRequestPacket(resource
					.getResourceId(), resource.getProgress());
			packet2.setMTU(currentResourceMTU);
			sendPacket(packet2);
		} else {
			// An error while applying the finished resource is logged and does not stop the finish
			// target.
			try {
				resourceLoaded(resource);
			} catch (Exception e) {
				Console.println("Could not load downloaded resource", e);
			}
			runWaitTarget(resource);
		}
	}

	/*
	 * Fired when the resource we were requesting is done loading
	 */
	void runWaitTarget(MidpResource resource) {
		// The target is read and cleared under the resource lock, so each target setting fires at
		// most once even with concurrent replies.
		String finishTarget, targetSection;
		synchronized (resource) {
			finishTarget = resource.getFinishTarget();
			targetSection = resource.getFinishTargetSection();
			resource.setFinishTarget("");
			resource.setFinishTargetSection("");
		}

		if (finishTarget != null && !finishTarget.equals("")) {
			reactorController.invokeTarget(targetSection, finishTarget);
		}
	}


	/**
	 * Ordinary resources go to the current section, advance pending update lists and notify
	 * listeners. Section resources skip those steps: they mark the entry section as downloaded,
	 * refresh the matching registered section and its UIs, and open the section if it is awaited.
	 */
	private void resourceLoaded(MidpResource resource) {
		if (!Script.isMacro(resource.getResourceId(),
				RESOURCE_ID_MACRO_SECTION)
				&& !Script.isMacro(resource.getResourceId(),
						RESOURCE_ID_MACRO_COMPILED_SECTION)) {
			if (currentSection != null) {
				currentSection.resourceLoaded(resource);
			}
			checkUpdateResourceList(resource);
			postResourceUpdate(resource, ResourceUpdateTask.TYPE_LOADED);
			return;
		}

		// The section id is the macro parameter, so __compiledsection(home) gives home.
		String sectionId = Script.getFirstParameter(resource.getResourceId());
		if (getReactorConfig().entrySection != null
				&& getReactorConfig().entrySection.equals(sectionId)) {
			getReactorConfig().entrySectionDownloaded = true;
		}

		ReactorSection section = null;
		synchronized (reactorSections) {
			for (int i = 0; i < reactorSections.size(); i++) {
				ReactorSection s = (ReactorSection) reactorSections
						.elementAt(i);
				if (s.getId().equals(sectionId)
						&& s.getSectionURL() != null
						&& s.getSectionURL().equals(Re4ctorApplication.currentApp.getCurrentEntranceURL())) {
					section = s;
					break;
				}
			}
		}

		// Only a registered section for the current entrance URL is refreshed. The hook fires even
		// when the resource holds no section packet.
		if (section != null) {
			Console.println("Updating loaded section " + sectionId);
			SectionPacket sectionPacket = resource.getSectionPacket(true);
			if (sectionPacket != null) {
				section.packetArrived(sectionPacket);
				section.recreateUserInterfaces();
			}
			HashMap map = new HashMap();
			getHookManager().throwHook("loadedSectionUpdated", map);
		}

		// Open the section if it is the one waited for
		if (nextSection != null && sectionId.equals(nextSection)) {
			// Reopens through the matching dynamic macro, so getSection builds the section from
			// this resource. For example, __compiledsection(home) with nextSection home opens
			// __compileddynsec(home).
			String r = "__dynsec("
				+ Script.getFirstParameter(resource.getResourceId())
				+ ")";
			if (Script.isMacro(resource.getResourceId(),
					RESOURCE_ID_MACRO_COMPILED_SECTION))
				r = "__compileddynsec("
					+ Script.getFirstParameter(resource.getResourceId())
					+ ")";
			openSection(r, nextSectionEntryPoint, persistentSection);
		}
	}
    
	/**
	 * Removes this resource id from every pending update, in order. The first update whose list
	 * becomes empty is removed and its section target fired, and the method then returns, so at
	 * most one update completes per call.
	 */
	private void checkUpdateResourceList( MidpResource resource ) {
		String resourceId = resource.getResourceId();
		for(int i=0; i<updateResources.size(); i++) {
			JSONObject update = (JSONObject) updateResources.get(i);
			Console.println("UPDATERESOURCES Resource list contents: "+ update.toString());
			try {
				JSONArray resources = update.getJSONArray("resources");
				for(int j=0; j<resources.length(); j++ ) {
					JSONObject resource1 = resources.getJSONObject(j);
					String resId = resource1.getString("id");
					if(resourceId.equals(resId)) {
						resources = removeResourceFromJSONArray(resources, resource1.getString("id"));
						update.put("resources", resources);
						break;
					}
				}
				
				if(resources.length() == 0 ) {
					String sectionId = update.getString("sectionid");
					//remove update object and fire referenced target
					updateResources.remove(i);
					invokeUpdateResourcesTarget(sectionId);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a new array without every entry whose id matches. Entries that fail to read are
	 * printed and left out.
	 */
	private JSONArray removeResourceFromJSONArray(JSONArray resources, String resourceId) {
		JSONArray returned = new JSONArray();
		for(int i=0; i<resources.length(); i++ ) {
			try {
				JSONObject res = resources.getJSONObject(i);
				if (!res.getString("id").equals(resourceId)) {
					returned.put(res);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return returned;
	}

	public void platformRequest(PlatformRequest packet) {
		platformRequestDo(packet);
	}



	public void platformRequestDo(PlatformRequest packet) {
		String requestUrl = packet.requestUrl;
		openURL(requestUrl);
	}

	public void openURL(String requestUrl) {
		// Any URL starting with "http", https included, opens in a browser view intent.
		if(requestUrl.startsWith("http") ) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl));
			rootActivity.startActivity(browserIntent);
		} else if(requestUrl.startsWith("mailto")) {
			// The address is taken between the first ':' and the first '&'. The subject is
			// everything after the first '=', used only when a '&' is present; for example
			// "mailto:x&subject=Hi" gives address x and subject Hi.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			
			String parameters[] = requestUrl.split("&");
			//handle email
			String address = parameters[0];
			address = address.substring(address.indexOf(":")+1, address.length());
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { address });
			
			//handle subject
			if (requestUrl.contains("&")) {
				String subject = requestUrl.substring(requestUrl.indexOf("=") + 1);
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			}
			
			rootActivity.startActivity(Intent.createChooser(intent, "Email"));
		} else if(requestUrl.startsWith("reactor")) {
			// Expects "reactor:invoke:target". Only the "invoke" action is handled, always in the
			// current section, and fewer than three parts throws.
			String[] p = requestUrl.split(":");
			Console.println("reactor link, parameter 1(action): "+ p[1] +", parameter 2(target): "+ p[2]);
			
			if(p[1].equals("invoke")) {
				//Force to current section
				currentSection.invokeTarget(p[2]);	
			}
		} else if (requestUrl.startsWith("tel://")) {
			try {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:"+requestUrl.substring(6)));
				getRootActivity().startActivity(callIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Console.w("Unknown platform request type, cannot invoke "
					+ requestUrl);
		}
	}

	public static boolean isEmulator() {
		//There is no other way to determine emulator as we cannot get 
		//runtime properties from midlet in multi-platform environment.
		return false;
	}

	/**
	 * Returns true only when a class named "SMSSenderImpl" loads and can be instantiated with its
	 * no-argument constructor.
	 */
	public boolean hasSMSing() {
		if (isEmulator())
			return false;
		try {
			Class smsSenderImplementation;

			smsSenderImplementation = Class.forName("SMSSenderImpl");

			Object smsSenderObj = smsSenderImplementation.newInstance();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public void updateConsoleUi() {
		if (currentSection != null) {
			currentSection.updateConsoleUi();
		}
	}

	public void openLobby() {
		Console.println("Opening lobby " + lobbyId);
		ReactorSection lobby = getSection(lobbyId);
		if (lobby != null) {
			openSection(lobby.getId(), null, false);
		} else {
			Console.println("Lobby section not found");
		}
	}

	
	/**
	 * Pausing drops all loaded resources from memory. They are fetched again on demand.
	 */
	public void pauseApp() {
		Console.println("pauseApp: clearing resources");
		clearResources();
	}



	/**
	 * Releases the wake lock, finishes the activity, starts an asynchronous disconnect, cancels
	 * the shared timer, destroys plugins and exits the application, then sleeps 100 ms.
	 */
	public void destroyApp() {
		turnOffWakeLock();

		rootActivity.finish();
		
		disconnectServer();
		
		if (reactorTimer != null) {
			reactorTimer.cancel();
			reactorTimer = null;
		}
		for (Re4ctorPlugin plugin : registeredPlugins) {
			plugin.destroyPlugin();
		}

		Re4ctorApplication.currentApp.exitRe4ctor();

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			// Ignore
		}
	}

	/**
	 * Shared timer for events, loading polls and ping checks. Created lazily by getTimer;
	 * destroyApp cancels it and sets it to null, so a later getTimer creates a new one.
	 */
	private Timer reactorTimer;

	public int getIncomingDataCount() {
		if (connectionThread == null)
			return 0;
		return connectionThread.getIncomingCount();
	}

	public int getOutgoingDataCount() {
		if (connectionThread == null)
			return 0;
		return connectionThread.getOutgoingCount();
	}

	public int getProtocolOverheadCount() {
		if (connectionThread == null)
			return 0;
		return connectionThread.getProtocolOverheadCount();
	}

	public Timer getTimer() {
		if (reactorTimer == null) {
			reactorTimer = new Timer();
		}
		return reactorTimer;
	}

	/**
	 * Returns null when no theme is loaded, its style data is missing, or the key is absent.
	 */
	public String getStyleValue(String key) {
		if (themeResource != null) {
			StyleClass theme = themeResource.getTheme();
			if (theme != null) {
				String returnValue = theme.getValue(key);
				if (returnValue != null)
					return returnValue;
			}
		}
		return null;
	}

	/**
	 * Sums object counts over every registered section, whatever its URL, without taking the
	 * registry lock.
	 */
	public int getObjectCount() {
		int count = 0;
		for (int i = 0; i < reactorSections.size(); i++) {
			ReactorSection section = (ReactorSection) reactorSections
					.elementAt(i);
			count += section.getObjectCount();
		}
		return count;
	}

	/**
	 * Clears all loaded resources
	 */
	public void clearResources() {
		resourceList.clear();
	}

	/**
	 * Clears all cached resources
	 */
	public void clearCache() {
		MidpResource.clearCache();
	}

	/**
	 * Sets the maximum size the cache
	 * 
	 * @param bytes
	 */
	public void setCacheSize(int bytes) {
		Console.w("Resource cache setting not implemented");
	}

	/**
	 * Aborts all active actions. This may be used to abort an action triggered
	 * by a user when it takes too long.
	 */
	public void abortAction() {
		// Clears the pending section and stops the loading poll. A fetch already requested still
		// arrives, but no longer opens automatically because nextSection is empty.
		nextSection = "";
		nextSectionEntryPoint = null;
		persistentSection = false;
		if (loadingTask != null) {
			loadingTask.cancel();
			loadingTask = null;
		}
	}

	/**
	 * Prints the status of the network connection(s) to the console UI.
	 */
	public void getNetstat() {
		if (connectionThread == null) {
			Console.println("Never connected");
		} else {
			connectionThread.getNetstat();
		}
	}

	public void updateSectionLoading(ControllerTimeoutTask updateSectionLoadTimerTask,
			ReactorSection section, String entryPoint) {
		// Polls from replaced load requests cancel themselves, so only the latest openSection can
		// show a section.
		if (updateSectionLoadTimerTask != loadingTask) {
			updateSectionLoadTimerTask.cancel();
			return;
		}
		// After more than 300 runs, about 30 s at 100 ms, the section is shown even with resources
		// still pending.
		if (updateSectionLoadTimerTask.runCount > 300) {
			// Timed out, abort loading.
			Console.println("Loading timeout");
			updateSectionLoadTimerTask.cancel();
			loadingTask = null;
			showSection(section, entryPoint);
			return;
		}

		// Progress is 100 minus two per waiting resource, floored at 75; for example, 3 waiting
		// gives 94. Only 100, meaning nothing waiting, shows the section.
		int progress = 100 - this.resourceList.getWaitingResourceCount() * 2;
		if (progress < 75)
			progress = 75;

		MidpResource resource = this.resourceList
		.getCurrentWaitingResource();
		if(resource != null )
			Console.println("Waiting on resource " + resource.getResourceId());


		if (progress == 100) {// Completed. Show section!
			updateSectionLoadTimerTask.cancel();
			loadingTask = null;
			showSection(section, entryPoint);
		}
	}

	public void performTimerTask(ControllerTimeoutTask reactorControllerTimerTask) {
		// Type 1 checks the ping, type 2 disconnects and sets the connection to null (run on its
		// own thread by disconnectServer), and type 3 only logs.
		switch (reactorControllerTimerTask.taskType) {
		case 1: {
			// Check ping
			checkPing();
			break;
		}
		case 2: {
			// Close connection
			if (connectionThread != null) {
				connectionThread.disconnect();
			}
			connectionThread = null;
			break;
		}
		case 3: {
			// Queue audio
			Console.println("Audio playback not implemented");
		}
		}
	}

	/**
	 * Returns the time since last incoming activity (activity from server)
	 * 
	 * @return Time in milliseconds
	 */
	public long getTimeSinceLastIncomingActivity() {
		// Absolute difference, so the result is elapsed time even though the subtraction is
		// reversed.
		long t = currentTimeMillis();
		t = lastIncomingActivity - t;
		if (t < 0)
			t = -t;
		return t;
	}

	/**
	 * Returns the time since last outgoing activity (activity from client)
	 * 
	 * @return Time in milliseconds
	 */
	public long getTimeSinceLastOutgoingActivity() {
		long t = currentTimeMillis();
		t = lastOutgoingActivity - t;
		if (t < 0)
			t = -t;
		return t;
	}

	public boolean isConnected() {
		if (connectionThread == null)
			return false;
		return connectionThread.isConnected();
	}

	/**
	 * True as soon as either state holds. tryConnectWithSuccessTarget and retryTryConnect use it
	 * to avoid starting a second connection.
	 */
	public boolean isConnectedOrConnecting() {
		if (connectionThread == null)
			return false;
		return connectionThread.isConnected() || connectionThread.isConnecting();
	}

	public void checkPing() {
		long currentActivity = ReactorController.currentTimeMillis();
		long lastActivity = lastIncomingActivity;
		// Silence is measured from the later of the last incoming packet and the connection's
		// start.
		if(connectionEstablishedTime > lastIncomingActivity )
			lastActivity = connectionEstablishedTime;
		
		long t = currentActivity - lastActivity;
		
		if (t < 0)
			t = -t;
		long ping = (currentActivity - lastPing);
		if (ping < 0)
			ping = -ping;
		
		// No ping or timeout handling without a live connection.
		if(connectionThread == null )
			return;
		
		if(! connectionThread.isConnected())
			return;

		// Returns early while the connection has been quiet for less than the ping delay, or while
		// the time since lastPing is below the ping frequency.
		if (t < getReactorConfig().getPingDelay()) {
			return;
		}
		if (ping < getReactorConfig().getPingFrequency() ) {
			return;
		}
		
		long timeout = getReactorConfig().getPingTimeout();
		// While a packet is being read, the longer packet-read timeout applies instead of the ping
		// timeout.
		if( connectionThread.isInputInProgress() ) {
			timeout = getReactorConfig().getPacketReadTimeout();
		}
		
		// Past the timeout, the connection is dropped asynchronously and a fresh connect starts
		// after 100 ms. Otherwise a ping (type 29) is sent, whose reply updates
		// lastIncomingActivity.
		if (t > timeout) {
			// Activity timed out...
			Console.println("Connection timed out");
			if (connectionThread != null) {
				// Re connect
				disconnectServer();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// Ignore
				}
				Console.println("Reconnecting to server");
				Re4ctorApplication.currentApp.startConnect();
			}
		} else {
			// Ping server
			Console.println("Pinging server");
			sendPacket(new ReactorPacket(29));
		}
	}

	public void connectServer(boolean forced) {
		connectServer(null, null, null, forced);
	}
	public void connectServer(String url, String ticketId, String ticketPass, boolean forced) {
		// Does nothing when already connected unless forced.
		if(this.isConnected() && ! forced ) return;

		// The disconnect runs on its own thread; the 100 ms sleep gives it time before the new
		// connect.
		disconnectServer();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			// Ignore this
		}
		// A non-empty URL connects there with the given ticket; otherwise the application's
		// default connect is used.
		if(url != null && url.length() > 0)
			Re4ctorApplication.currentApp.startConnect(url, ticketId, ticketPass);
		else		
			Re4ctorApplication.currentApp.startConnect();
	}
	
	public boolean isWifiOnlySet() {
		// A stored "wifi-only" value takes precedence. Only "1" means WiFi only, and when nothing
		// is stored the config's wifiOnlyEnabled decides.
		String wifiOnly = Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty("wifi-only");
		if( wifiOnly == null ) {
			if( Re4ctorApplication.currentApp.getRe4ctorConfig().wifiOnlyEnabled ) {
				return true;// We should be connected to WiFi
			}
		} else if( "1".equals(wifiOnly) ) {
			return true;
		}
		return false;
	}

	public boolean isConnectedToWifi() {
		// Check for WiFi connection
		ConnectivityManager cm = 
				(ConnectivityManager) rootActivity.getApplicationContext().
				getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the capabilities come back null and the result is false.
		Network network = cm.getActiveNetwork();
		NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
		if (capabilities != null) {
			// Transport 1 is NetworkCapabilities.TRANSPORT_WIFI.
			return capabilities.hasTransport(1); // Wi-Fi
		}
		return false;
	}

	/**
	 * Returns before the disconnect completes. Task type 2 sets connectionThread to null when it
	 * runs.
	 */
	public void disconnectServer() {
		// Task type 2: close connection
		new Thread(new ControllerTimeoutTask(this, 2)).start();
	}

	/**
	 * Disconnects from the gateway immediately, while waiting for the thread to
	 * finish.
	 */
	public void disconnectServerWait() {
		// Disconnects on the caller's thread but leaves the connectionThread reference in place.
		if (connectionThread != null) {
			connectionThread.disconnect();
		}
	}

	public boolean isInputInProgress() {
		if (connectionThread == null)
			return false;
		return connectionThread.isInputInProgress();
	}

	public UserInterface getCurrentUI() {
		if (currentSection != null) {
			return currentSection.getCurrentUI();
		}
		return null;
	}

	/**
	 * Creates a string that only contains Alphabetical characters
	 * 
	 * @param s
	 * @return
	 */
	public static String safeTrim(String s) {
		if (s == null)
			return null;
		// Lower-cases the string and keeps only ASCII a to z, so "Ab-3c" gives "abc". Digits,
		// punctuation and non-ASCII letters are dropped.
		s = s.toLowerCase();
		// now only alphabetical chars
		StringBuffer safeString = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= 'a' && c <= 'z')
				safeString.append(c);
		}
		return safeString.toString();
	}

	public void cleanResources() {
		// totalMemory, the heap currently allocated, serves as the maximum here.
		Runtime runTime = Runtime.getRuntime();
		long maxMem = runTime.totalMemory();
		long freeMemory = runTime.freeMemory();
		int cachedResData = getResourceDataCount();
		// Cleans only when cached resource data is at least 25% of that total and free memory is
		// at most 25%.
		if ((long) cachedResData * 100 / maxMem < 25) {
			// Under 25% memory dedicated for resources, skipping cleanup
			return;
		}
		if (freeMemory * 100 / maxMem > 25) {
			// More than 25% free memory, no need to clean...
			return;
		}

		// Aims to bring free memory back to 25% of the total, keeping cached data at most 50%. For
		// example, total 100 MB, free 10 MB and cached 40 MB give memoryToFree 15 MB and freeBytes
		// 40 - min(50, 25) = 15 MB.
		long maxUsableMemForResourceData = maxMem * 50 / 100;
		long memoryToFree = maxMem * 25 / 100 - freeMemory;
		long freeBytes = cachedResData
				- Math.min(maxUsableMemForResourceData, cachedResData
						- memoryToFree);
		Console.println("Trying to free " + freeBytes
				+ " bytes of resource data");
		Console.println("Currently loaded resource data: " + cachedResData
				+ " bytes");
		Console.println("Free mem: " + freeMemory + "/" + maxMem);

		freeResourceData((int) freeBytes);
	}

	public int ensureMemoryAvailability(int bytes) {
		Runtime runtime = Runtime.getRuntime();
		// Frees only the shortfall against current free memory, then always runs System.gc. The
		// return value counts bytes freed from resources, not the gain from collection.
		long freeMemory = runtime.freeMemory();
		int freedBytes = 0;
		if (freeMemory < bytes) {
			freedBytes = freeResourceData((int) (bytes - freeMemory));
		}
		System.gc();
		Console.println("Free memory: " + runtime.freeMemory());
		return freedBytes;
	}

	/**
	 * Attempts to free the specified number of bytes from cached resource data.
	 * This method may free more data than requested.
	 * 
	 * @param bytes
	 *            The minimum amount of bytes to free
	 * @return The number of bytes freed
	 */
	public int freeResourceData(int bytes) {
		int freedBytes = 0;
		// Free at most 7 resources - can be adjusted, but keep in mind this will
		// be run in an OutOfMemory situation
		int length = 7;
		int i = 0;
		// Stops after 7 resources, when nothing more can be freed, or once the target is met. For
		// example, asking for 5000 bytes from resources of 3000 bytes each frees two, 6000 bytes
		// in total.
		for (; i < length; i++) {
			int resBytes = this.resourceList.freeLeastUsedResource();

			if (resBytes > 0) {
				freedBytes += resBytes;
			} else {
				break;
			}

			if (freedBytes >= bytes) {
				break;
			}
		}
		Console.println("Freed " + freedBytes + " from " + i + " resources");
		return freedBytes;
	}

	public void resourceUnloaded(MidpResource resource) {
		// Every registered section is told, whatever its URL, so any section using the resource
		// can react.
		synchronized (reactorSections) {
			for (int i = 0; i < reactorSections.size(); i++) {
				ReactorSection section = (ReactorSection) reactorSections
				.elementAt(i);
				section.resourceUnloaded(resource);
			}
		}
	}

	/*
	 * RMS PROPERTIES
	 */

	private Vector rmsProperties = null;

	public String getRMSProperty(String key) {
		if (key == null)
			return null;
		// Properties are loaded lazily on first access and then kept in rmsProperties.
		if (rmsProperties == null) {
			loadRMSProperties();
		}
		for (int i = 0; i < rmsProperties.size(); i++) {
			PropertyPacket packet = (PropertyPacket) rmsProperties
			.elementAt(i);
			if (packet.propertyName.equals(key)) {
				return packet.propertyValue;
			}
		}
		return null;
	}

	public void setRMSProperty(String key, int val) {
		setRMSProperty(key, String.valueOf(val));
	}

	public void setRMSProperty(String key, String value) {
		// An existing key has its value replaced in place. A length of -1 marks an entry created
		// here, which goes through the add path again instead of the update path.
		if (rmsProperties == null) {
			loadRMSProperties();
		}
		for (int i = 0; i < rmsProperties.size(); i++) {
			PropertyPacket packet = (PropertyPacket) rmsProperties
			.elementAt(i);
			if (packet.propertyName.equals(key)) {
				packet.propertyValue = value;
				if (packet.getLength() == -1) {
					addRMSProperty(packet);
				} else {
					updateRMSProperty(packet);
				}
				return;
			}
		}
		// New keys are appended after being passed to addRMSProperty.
		PropertyPacket packet = new PropertyPacket(key, value);
		packet.setLength(-1);
		addRMSProperty(packet);
		rmsProperties.addElement(packet);
	}

	private byte[] toRMSPropertyData(PropertyPacket packet) throws IOException {
		// Serialises name then value, each as a length-prefixed modified UTF-8 string written by
		// DataOutputStream.writeUTF.
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bo);
		dos.writeUTF(packet.propertyName);
		dos.writeUTF(packet.propertyValue);
		return bo.toByteArray();
	}

	private void addRMSProperty(PropertyPacket packet) {
		try {
			Console.println("RMS property saving not implemented");
			
			byte[] data = toRMSPropertyData(packet);
			Console.println("Added RMS property " + packet.propertyName);
		} catch (Throwable e) {
			Console.println("Could not add RMS property", e);
		}
	}

	private void updateRMSProperty(PropertyPacket packet) {
		try {
			Console.println("RMS property saving not implemented");
			
			Console.println("Updated RMS property " + packet.propertyName);
		} catch (Throwable e) {
			Console.println("Could not update RMS property", e);
		}
	}

	private void loadRMSProperties() {
		rmsProperties = new Vector();
		try {
			Console.println("RMS property saving not implemented");
		} catch (Throwable e) {
			Console.println("Could not load RMS properties", e);
		}
	}

	public void delRMSProperty(String propertyKey) {
		if (propertyKey == null)
			return;
		if (rmsProperties == null) {
			loadRMSProperties();
		}
		synchronized (rmsProperties) {
			// Only the first entry with the key is removed. Entries created in this session
			// (length -1) return without further work.
			for (int i = 0; i < rmsProperties.size(); i++) {
				PropertyPacket packet = (PropertyPacket) rmsProperties
				.elementAt(i);
				if (packet.propertyName.equals(propertyKey)) {
					rmsProperties.removeElementAt(i);
					
					if (packet.getLength() == -1)
						return;
					try {
						Console.println("RMS property saving not implemented");
					} catch (Throwable e) {
						Console.println("Could not delete RMS property", e);
					}
					return;
				}
			}
		}
	}

	public void sendEncryptedPacket(ReactorPacket packet) {
		// Wraps the packet with the current server key. Without a key the packet is dropped and
		// only logged.
		if (encryptionKey != null) {
			Console.println("Sending encrypted packet with cipher RSA/NONE/OAEPPadding");
			sendPacket(new EncryptedPacket(packet, encryptionKey));
		} else {
			Console.println("Could not send encrypted packet, no cipher available");
		}
	}

	/**
	 * Repaints the current UI
	 */
	public void repaintScreen() {
		currentSection.repaintCurrentUI();
	}

	private long overlayTimeoutTime = -1;

	private String overlayMessage = null;

	/**
	 * Time -1 keeps the message until it is replaced. Otherwise it expires; for example, 2000 set
	 * at time 10000 shows until 12000.
	 */
	public void setOverlayMessage(String message, int time) {
		overlayMessage = message;
		if (time == -1) {
			overlayTimeoutTime = -1;
		} else {
			overlayTimeoutTime = currentTimeMillis() + time;
		}
	}

	public String getOverlayMessage() {
		if (overlayTimeoutTime == -1) {
			return overlayMessage;
		} else {
			// After expiry null is returned, but the message stays stored.
			if (currentTimeMillis() < overlayTimeoutTime) {
				return overlayMessage;
			} else {
				return null;
			}
		}
	}

	public HookManager getHookManager() {
		return reactorHookManager;
	}

	public void clearPacketQueue() {
		packetQueue.removeAllElements();
	}

	public void setPacketQueueMode(String value) {
		// Matching ignores case. An unknown value leaves the mode unchanged.
		if (value.equalsIgnoreCase(PACKET_QUEUE_MODE_ALL)) {
			packetQueueMode = PACKET_QUEUE_MODE_ALL;
		} else if (value.equalsIgnoreCase(PACKET_QUEUE_MODE_IMPORTANT)) {
			packetQueueMode = PACKET_QUEUE_MODE_IMPORTANT;
		} else if (value.equalsIgnoreCase(PACKET_QUEUE_MODE_NONE)) {
			packetQueueMode = PACKET_QUEUE_MODE_NONE;
		} else {
			Console.println("No such packet queue mode: " + value);
		}
	}

	/**
	 * @return The configured build date, or -1 if unknown
	 */
	public static long getJarTimestamp() {
		// Returns the configured build date as it is, including -1 when unknown.
		long jar_timestamp = Re4ctorApplication.currentApp.getRe4ctorConfig().getBuildDate();
		if( jar_timestamp != -1 ) 
			return jar_timestamp;

		return -1;
	}

	public void addResourceListener(ResourceListener listener) {
		// Listener changes lock the same list that ResourceUpdateTask copies, so callbacks see a
		// consistent snapshot.
		synchronized (resourceListeners) {
			resourceListeners.add(listener);
		}
	}

	public void removeResourceListener(ResourceListener listener) {
		synchronized (resourceListeners) {
			resourceListeners.remove(listener);
		}
	}

	public void registerResourceProvider(ResourceProvider resProvider) {
		resourceProviders.add(resProvider);
	}

	public void removeResourceProvider(ResourceProvider resProvider) {
		resourceProviders.remove(resProvider);
	}

	public void registerSectionListener(SectionListener sectionListener) {
		sectionListeners.add(sectionListener);
	}

	public void removeSectionListener(SectionListener sectionListener) {
		sectionListeners.remove(sectionListener);
	}

	public void addReactorEventListener(ReactorEventListener rel) {
		reactorEventListeners.add(rel);
	}

	public void removeReactorEventListener(ReactorEventListener rel) {
		reactorEventListeners.remove(rel);
	}

	public void sendReactorEvent(ReactorEventObject reo) {
		Iterator<ReactorEventListener> it = reactorEventListeners.iterator();
		while (it.hasNext()) {
			ReactorEventListener rel = (ReactorEventListener) it.next();
			rel.onReactorEvent(reo);
		}
	}

	public void exitApp() {
		destroyApp();
	}

	public void resourceDownloadProgress(ResourcePacket resourcePacket,
			int downloadedBytes, int resourceSize) {
		// Progress is posted only for resources already known; chunks for unknown ids are not
		// reported.
		MidpResource resource = getResource(resourcePacket.getResourceId(),
				true, false);
		if (resource != null) {
			postResourceUpdate(resource, ResourceUpdateTask.TYPE_PROGRESS_UPDATE,
					downloadedBytes, resourceSize);
		}
	}

	public void postResourceUpdate(MidpResource midpResource, int taskType) {
		// Keeps at most one pending task per type per resource: an earlier unrun task of the same
		// type is cancelled before the new one is posted. Cancellation only takes effect when the
		// main view exists.
		cancelTaskOnUIThread(midpResource.uiTasks.get(taskType));

		ResourceUpdateTask rut = new ResourceUpdateTask(midpResource, taskType);
		midpResource.uiTasks.put(taskType, rut);

		runOnUiThread(rut);
	}

	public void postResourceUpdate(MidpResource midpResource, int taskType,
			int progress, int length) {
		cancelTaskOnUIThread(midpResource.uiTasks.get(taskType));

		ResourceUpdateTask rut = new ResourceUpdateTask(midpResource, taskType,
				progress, length);
		midpResource.uiTasks.put(taskType, rut);

		runOnUiThread(rut);
	}

	/**
	 * Inner class, so each task reaches the controller's listener list. The type constants key
	 * each resource's uiTasks map.
	 */
	public class ResourceUpdateTask implements Runnable {
		public static final int TYPE_LOADED = 1;
		public static final int TYPE_NOT_MODIFIED = 2;
		public static final int TYPE_PROGRESS_UPDATE = 3;

		MidpResource midpResource;
		int taskType;
		int resourceProgress = 0;
		int resourceLength = 0;

		public ResourceUpdateTask(MidpResource resource, int taskType) {
			this.midpResource = resource;
			this.taskType = taskType;
		}

		public ResourceUpdateTask(MidpResource resource, int taskType,
				int resourceProgress, int resourceLength) {
			this.midpResource = resource;
			this.taskType = taskType;
			this.resourceProgress = resourceProgress;
			this.resourceLength = resourceLength;
		}

		public void run() {
			try {
				// The copy is taken under the lock and notified outside it. Any Throwable from a
				// listener is logged, and the listeners after it in the copy are skipped.
				ArrayList<ResourceListener> notificationList;
				synchronized (resourceListeners) {
					notificationList = (ArrayList<ResourceListener>) resourceListeners
					.clone();
				}
				if (taskType == TYPE_LOADED) {
					for (ResourceListener rl : notificationList) {
						rl.resourceLoaded(midpResource);
					}
				} else if (taskType == TYPE_NOT_MODIFIED) {
					for (ResourceListener rl : notificationList) {
						rl.resourceNotModified(midpResource);
					}
				} else if (taskType == TYPE_PROGRESS_UPDATE) {
					for (ResourceListener rl : notificationList) {
						rl.resourceDownloadProgress(midpResource,
								resourceProgress, resourceLength);
					}
				}
			} catch (Throwable e) {
				Console.println("Could not handle resource update", e);
			}
		}
	}

	/**
	 * This lets the reactor plugins register custom UIs in the UI implementation <br>
	 * This includes things like motion sensors etc. <br>
	 * 
	 * @param factory
	 */
	public void registerUIFactory(UIFactory factory) {
		uiController.registerUIFactory(factory);
	}

	public void revalidateOnUiThread(Re4ctorViewController controller) {
		runOnUiThread(new RevalidateTask(controller));
	}

	public class RevalidateTask implements Runnable {
		Re4ctorViewController rvc;

		public RevalidateTask(Re4ctorViewController rvc) {
			this.rvc = rvc;
		}

		public void run() {
			rvc.revalidate();
		}
	}

	/**
	 * Posts to the main view when it exists, otherwise through the activity. Only view-posted
	 * tasks can be cancelled later.
	 */
	public void runOnUiThread(Runnable r) {
		if (rootActivity.mainActivityView == null) {
			rootActivity.runOnUiThread(r);
		} else {
			rootActivity.mainActivityView.post(r);
		}
	}

	public void cancelTaskOnUIThread(Runnable r) {
		// Removes the task only from the main view's queue. Tasks posted through the activity
		// cannot be withdrawn.
		if (r == null)
			return;
		if (rootActivity.mainActivityView != null) {
			rootActivity.mainActivityView.removeCallbacks(r);
		}
	}

	private MidpResourceList resourceList;

	public MidpResourceList getResourceList() {
		return resourceList;
	}

	/**
	 * @return The current active section, or null
	 */
	public ReactorSection getCurrentSection() {
		return currentSection;
	}

	public String getNotificationTarget() {
		return notificationTarget;
	}

	public void setNotificationTarget(String notificationTarget) {
		this.notificationTarget = notificationTarget;
	}

	private String notificationTarget = null;

	private ReactorSecurityHandler securityHandler;

	public ReactorSecurityHandler getSecurityHandler() {
		return securityHandler;
	}

	public Vector getSectionStack() {
		return sectionStack;
	}

	public Re4ctorLocationManager getLocationManager() {
		if (locationManager == null) {
			locationManager = new Re4ctorLocationManager(this);
		}
		return locationManager;
	}

	public ReactorAudioManager getAudioManager() {
		if (audioManager == null) {
			audioManager = new ReactorAudioManager(this);
		}
		return audioManager;
	}

	public Re4ctorConfig getReactorConfig() {
		return Re4ctorApplication.currentApp.getRe4ctorConfig();
	}

	/**
	 * Releases only a held lock and always drops the reference afterwards, so a later
	 * acquireWakeLock does nothing.
	 */
	public void turnOffWakeLock() {
		Console.println("Release wakelock");
		if (wakeLock != null) {
			if (wakeLock.isHeld())
				wakeLock.release();
		}
		wakeLock = null;
	}

	public void setupWakeLock(String value) {

		if (value == null)
			return;

		// "off" releases the lock; "partial", "dim", "bright" and "full" select a lock type. Any
		// other value is ignored and leaves the current lock as it is.
		if (value.equals("off")) {
			turnOffWakeLock();
			return;
		}
		
		int type = -1;
		
		if (value.equals("partial")) {
			type = PowerManager.PARTIAL_WAKE_LOCK;
        } else if (value.equals("dim")) {
        	type = PowerManager.SCREEN_DIM_WAKE_LOCK;
        } else if (value.equals("bright")) {
        	type = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
        } else if (value.equals("full")) {
        	type = PowerManager.FULL_WAKE_LOCK;
        }
		
		// An unknown type returns before the current lock is touched.
		if( type == -1 ) return;
		PowerManager pm = (PowerManager) Re4ctorApplication.currentApp.getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
            // Any earlier lock is released before a new one replaces it.
            turnOffWakeLock();
            wakeLock = pm.newWakeLock(type, "Reactor");
            wakeLock.acquire();
	    }				
	}

	/**
	 * Keeps the reference after release, so acquireWakeLock can take the same lock again.
	 */
	public void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
		}
	}

	public void acquireWakeLock() {
		if (wakeLock != null) {
			wakeLock.acquire();
		}
	}

	/**
	 * HookHandler plugins also receive hooks. The list does not reject duplicates.
	 */
	public void registerPlugin(Re4ctorPlugin plugin) {
		registeredPlugins.add(plugin);
		if (plugin instanceof HookHandler) {
			reactorHookManager.registerHandler(plugin);
		}
	}

	public void unregisterPlugin(Re4ctorPlugin plugin) {
		registeredPlugins.remove(plugin);
		if (plugin instanceof HookHandler) {
			reactorHookManager.unregisterHandler(plugin);
		}
	}

	/**
	 * Matches the exact runtime class, so subclasses of pluginClass are not found.
	 */
	public Re4ctorPlugin getRegisteredPlugin(Class pluginClass) {
		for (int i = 0; i < registeredPlugins.size(); i++) {
			if (registeredPlugins.get(i).getClass() == pluginClass) {
				return registeredPlugins.get(i);
			}
		}
		return null;
	}

	/**
	 * Completely resets the application to it's initial state
	 */
	public void resetApplication() {
		// Clears the survey store, the resource cache, the ticket and the entry-section state,
		// then passes this controller to hook handlers under "reactor_controller".
		SurveyFileStore.clearSurveyStore();

		clearCache();
		this.clearTicket(getReactorConfig().getEntranceURL(),
				getReactorConfig().getDomain());
		getReactorConfig().entrySection = null;
		getReactorConfig().entrySectionDownloaded = false;

		HashMap map = new HashMap();
		map.put("reactor_controller", this);
		getHookManager().throwHook("resetApplication", map);
	}

	public void invokeUpdateResourcesTarget(String sectionid) {
		// The target is removed before it is invoked, so it fires once per registration.
		String t = reactorController.updateResourcesTargets.get(sectionid);
		if(t != null) {
			reactorController.updateResourcesTargets.remove(sectionid);
			invokeTarget(sectionid, t);
		}
	}

	private AnswerStorage answerStorage = new AnswerStorage();

	public String getLoadingAudioResourceMsg() {
		return null;
	}

	public AnswerStorage getAnswerStorage() {
		return answerStorage;
	}

	public static String[] createStringArray(int size) {
		// Size 0 returns the shared empty array; any other size allocates a new one.
		if (size == 0)
			return EMPTY_STRING_ARRAY;
		return new String[size];
	}

	public static short[] createShortArray(int size) {
		if (size == 0)
			return EMPTY_SHORT_ARRAY;
		return new short[size];
	}

	public boolean hasSection() {
		return currentSection != null;
	}

	public ClientInfoPacket getClientInfoPacket() {
		return Re4ctorApplication.currentApp.getClientInfoPacket();
	}

	public int getPollInterval() {
		return pollInterval;
	}

	public int getMaxPollInterval() {
		return maxPollInterval;
	}

	public void setPollInterval(int pollInterval) {
		this.pollInterval = pollInterval;
	}

	public void setMaxPollInterval(int nextPollInterval) {
		this.maxPollInterval = nextPollInterval;
	}

	public static int getResourceRecordLimit() {
		return resourceRecordLimit;
	}

	public static void setResourceRecordLimit(int resourceRecordLimit) {
		ReactorController.resourceRecordLimit = resourceRecordLimit;
	}

	public void setNextSection(String section) {
		this.nextSection = section;
	}

	public Re4ctorActivity getRootActivity() {
		return rootActivity;
	}

	public void setRootActivity(Re4ctorActivity context) {
		this.rootActivity = context;
	}

	public int getPacketCount() {
		return packetCount;
	}
}
