/*
 * An abstract Android Application base that holds the runtime's shared state: the storage manager,
 * the ticket manager and the controller, all created by initRe4ctor, which onCreate runs before
 * the platform's onCreate. startRe4ctor opens a locally stored entry or lobby section when one
 * exists. Otherwise it goes through startConnect to continueConnect, which needs a ticket. When no
 * ticket is held, continueConnect starts a background ticket request, and that request's
 * completion calls continueConnect again. Once a ticket exists, the controller's connection thread
 * starts with a client-info packet describing the device, locale, screen and any custom
 * properties. Activity pause and resume schedule and cancel an idle-disconnect timer task, and
 * resume reconnects if that task actually disconnected.
 */
package com.dorvovik;

import android.app.AlertDialog;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.dorvovik.c2dm.C2DMPlugin;
import com.dorvovik.net.ClientInfoPacket;
import com.dorvovik.net.PropertyPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.net.TicketPacket;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.ui.ReactorButton;
import com.dorvovik.util.LanguageHelper;
import com.dorvovik.util.ZstdHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses must supply getRe4ctorConfig. Many methods dereference reactorController,
 * storageManager or ticketManager, so they assume initRe4ctor has already run.
 */
public abstract class Re4ctorApplication extends Application {
	
	/**
	 * Null until initRe4ctor runs. The background ticket request and the lobby thread reach the
	 * application through this static reference.
	 */
	public static Re4ctorApplication currentApp=null;
	
	protected ReactorController reactorController;
	
	private TicketManager ticketManager;
	protected StorageManager storageManager;
	
	/**
	 * 15*60*1000 = 900000 ms. This is the starting value of disconnectTimeout and the fallback
	 * setIdleDisconnect passes when the parameters give no timeout.
	 */
	public static final int DEFAULT_IDLE_DISCONNECT_TIME = 15*60*1000; //15 min
	
	private Timer appTimer = null;
	private TimerTask idleDisconnectTask = null;
	/**
	 * Set only when doIdleDisconnect acted on a connected or connecting controller. It is the sole
	 * trigger for doIdleReconnect.
	 */
	private boolean hasDoneIdleDisconnect = false;
	private int disconnectTimeout = DEFAULT_IDLE_DISCONNECT_TIME;
	/**
	 * These three are filled by setIdleDisconnect. A null target means a plain disconnectServer or
	 * connectServer call instead of invoking a target in the section named by sectionId.
	 */
	private String disconnectTarget = null;
	private String connectTarget = null;
	private String sectionId = null;
	
	/**
	 * Shown by connectFailed; null means no dialog appears. Every startConnect call overwrites it,
	 * and the three-argument overload sets it to null.
	 */
	private String connectFailMessage = null;
	
	private Class<? extends AppCompatActivity> loginActivity;
	
    protected static final String LAST_HOST_PROPERTY = "LAST_HOST";
    protected static final String LAST_APPVER_PROPERTY = "LAST_APPVER";
	protected static final String LOBBY_SECTION_PROPERTY = "LOBBY_SECTION";
    public static final String DYNAMIC_SERVER_SHARED_PREFERENCES = "dynamic_server_preferences";
    public static final String PREFERENCE_DYNAMIC_SERVER_STARTED = "dynamic_server_started";
    
	/**
	 * Seeded from the config in initRe4ctor, then replaced by setConnectParameters and whenever
	 * continueConnect holds a ticket. startConnect() and doTicketRequest() use these only when all
	 * three are non-null.
	 */
	private String currentEntranceUrl;
	private String currentGatewayUrl;
	private String currentDomain;
	
	/**
	 * Makes startRe4ctor run once until exitRe4ctor clears it.
	 */
	private boolean isStarted = false;

	private boolean isRunning = false;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public void registerDefaultPlugins() {
	    registerPlugin(new C2DMPlugin());
	}
	
	/**
	 * Order matters here. The storage manager must exist before the host and version checks read
	 * persistent properties, and reactorController must exist before registerDefaultPlugins,
	 * because registerPlugin calls into it.
	 */
	public void initRe4ctor() {
		Console.currentConsole.clearHistory();
		Console.println("Initializing RE4CTOR");
		
		currentApp=this;

		// A fresh map replaces any custom client-info properties set before a re-init.
		customClientInfoProperties = new HashMap<String, String>();
		initStorageManager();
		
		Re4ctorConfig re4ctorConfig = getRe4ctorConfig();
		
		currentEntranceUrl = re4ctorConfig.getEntranceURL();
		currentGatewayUrl = re4ctorConfig.getGatewayURL();
		currentDomain = re4ctorConfig.getDomain();
		
		ticketManager = new TicketManager();
    	
    	String lastHostKey = storageManager.getPersistentProperty(LAST_HOST_PROPERTY);
    	// The key joins the entrance URL and the domain with a space, so entrance E and domain D
    	// give "E D". A stored key that differs clears the stored ticket for the new entrance and
    	// domain, then records the new key. On first run the key is only recorded.
    	String currentKey = re4ctorConfig.getEntranceURL() + " " + re4ctorConfig.getDomain();
    	
    	if(lastHostKey == null) {
    		storageManager.setPersistentProperty(LAST_HOST_PROPERTY, currentKey);
    	} else {
    		if(!lastHostKey.equals(currentKey)) {
    			Console.println("Reactor host has changed, clearing ticket info");
    			TicketManager.clearTicket(storageManager, re4ctorConfig.getEntranceURL(), re4ctorConfig.getDomain());
    	    	storageManager.setPersistentProperty(LAST_HOST_PROPERTY, currentKey);
    		}
    	}
    	
        PackageInfo pInfo = getPackageInfo();

        String currentAppVersion;
        // A missing package info becomes the empty string, which is then stored and compared like
        // any other version.
        if (pInfo == null) {
            currentAppVersion = "";
        } else {
            currentAppVersion = pInfo.versionName;
        }

        if (re4ctorConfig.cleanResourceCacheOnAppUpdate) {
            String lastAppVersion = storageManager.getPersistentProperty(LAST_APPVER_PROPERTY);
            // When the flag is on, the cache is also cleared on first run, because there is no
            // stored version yet.
            if (lastAppVersion == null || !lastAppVersion.equals(currentAppVersion)) {
                Console.println("App version has changed - cleaning resource cache.");                
                MidpResource.clearCache();
            }
        }
        // Stored whether or not the flag is set, so turning the flag on later compares against the
        // last recorded version.
        storageManager.setPersistentProperty(LAST_APPVER_PROPERTY, currentAppVersion);
    	
    	reactorController = new ReactorController();
    	
    	isRunning = true;
    	registerDefaultPlugins();
    	
	}
	
	/**
	 * Creates the manager only once. A load failure is just logged, and startup continues with the
	 * manager as constructed.
	 */
	public void initStorageManager() {
		if(storageManager == null) {
			storageManager = new StorageManager();
			try {
				storageManager.loadPersistentProperties();
			} catch(Exception ex) {
				Console.w("Could not load persistent attribute file");
			}
		}
	}
	
	/**
	 * The plugin is registered with the controller before its initPlugin receives this
	 * application. This needs reactorController to be non-null.
	 */
	public void registerPlugin(Re4ctorPlugin plugin) {
	    reactorController.registerPlugin(plugin);
	    plugin.initPlugin(this);
	}
	
	/**
	 * Tries the plain section before the compiled one. For id "lobby": if resource
	 * "__section(lobby)" has a section packet, the result is "__dynsec(lobby)". Otherwise, if
	 * "__compiledsection(lobby)" has one, the result is "__compileddynsec(lobby)". With neither,
	 * the result is null.
	 */
	public String findOfflineSectionId(String sectionId) {
		if(reactorController.getResource("__section(" + sectionId + ")", true, true).getSectionPacket(false) != null) {
			return "__dynsec(" + sectionId + ")";
		} else {
			if(reactorController.getResource("__compiledsection(" + sectionId + ")", true, true).getSectionPacket(false) != null) {
				return "__compileddynsec(" + sectionId + ")";
			}
		}
		return null;
	}
	
	public void startRe4ctor() {
	    if(isStarted){
	        return;
        } else {
            isStarted=true;
        }
	    
		Console.println("Starting RE4CTOR!!!");
		
		// A locally available entry section is opened without connecting. Marking it downloaded
		// makes connectFailed suppress its dialog and makes getClientInfoPacket report
		// entry_section.
		if(getRe4ctorConfig().entrySection != null) {
			String entrySectionId = findOfflineSectionId(getRe4ctorConfig().entrySection);
			if(entrySectionId != null) {
		    	reactorController.openSection(entrySectionId, null, false);
		    	getRe4ctorConfig().entrySectionDownloaded = true;
		    	return;
			}
		}

		// An empty stored lobby id counts as absent. When a lobby id exists, the lookup and the
		// open run on a new thread. The code connects with the config's first-connect failure
		// message when nothing is available locally.
		final String offline_lobby = currentApp.getLobbySectionId();
		if(offline_lobby != null && offline_lobby.length() > 0){
			(new Thread() {
				public void run() {
					String offlineSectionId = findOfflineSectionId(offline_lobby);
					if(offlineSectionId != null) {
				    	reactorController.openSection(offlineSectionId, null, false);
					} else {
						startConnect(getRe4ctorConfig().getEntranceURL(), getRe4ctorConfig().getGatewayURL(), getRe4ctorConfig().getDomain(), getRe4ctorConfig().firstConnectFailMessage);
					}
				}
				
			}).start();
		} else {
			startConnect(getRe4ctorConfig().getEntranceURL(), getRe4ctorConfig().getGatewayURL(), getRe4ctorConfig().getDomain(), getRe4ctorConfig().firstConnectFailMessage);
		}
	}
	
	/**
	 * Returns the held ticket without asking the TicketManager. Otherwise it caches the lookup
	 * result, which may be null. On an exception it returns null and notifies the controller,
	 * unless SSL input is awaited.
	 */
	public TicketPacket checkTicket() {
        // Check if already have a ticket, use that instead
        if(reactorController.currentTicket != null)
            return reactorController.currentTicket;

        TicketPacket ticket = null;
        try {
            Re4ctorConfig config = getRe4ctorConfig();
            ticket = TicketManager.getTicket(this, config.getEntranceURL(), 
                    config.getGatewayURL(), config.getDomain());

            reactorController.currentTicket = ticket;

        } catch(Exception ex) {
            Console.println("Could not perform ticket request", ex);

            if (!ticketManager.isWaitingForSSLInput) {
                reactorController.ticketRequestFailed();
            }
        }
        return ticket;
    }
	
	/**
	 * Unlike the no-argument form, this never reads or writes currentTicket; continueConnect
	 * stores the result itself.
	 */
	public TicketPacket checkTicket(String entrance_url, String gateway_url, String domain) {
		TicketPacket ticket = null;
		
		try {
			ticket = TicketManager.getTicket(this, entrance_url, gateway_url, domain);
		} catch(Exception ex) {
			Console.println("Could not perform ticket request", ex);
			if(!ticketManager.isWaitingForSSLInput) {
				reactorController.ticketRequestFailed();
			}
			return null;
		}
		
		return ticket;
	}
	
	/**
	 * When all three current values are set, it goes through the three-argument overload, which
	 * clears the failure message so a failed connect shows no dialog. The config fallback keeps
	 * firstConnectFailMessage.
	 */
	public void startConnect() {
		if(currentEntranceUrl != null && currentGatewayUrl != null && currentDomain != null) {
			startConnect(currentEntranceUrl, currentGatewayUrl, currentDomain);
		} else {
			startConnect(getRe4ctorConfig().getEntranceURL(), getRe4ctorConfig().getGatewayURL(), getRe4ctorConfig().getDomain(), getRe4ctorConfig().firstConnectFailMessage);
		}
	}
	
	public void startConnect(String entrance_url, String gateway_url, String domain) {
		startConnect(entrance_url, gateway_url, domain, null);
	}
	
	public void startConnect(String entrance_url, String gateway_url, String domain, String failMessage) {
		connectFailMessage = failMessage;
		
		continueConnect(entrance_url, gateway_url, domain);
	}
	
	/**
	 * Only records the connection target and the network targets; nothing connects until
	 * startConnect() or doTicketRequest() reads these values.
	 */
	public void setConnectParameters(String entrance_url, String gateway_url, String domain, String networkTargetSection, String networkSuccessTarget, String networkFailTarget) {
        currentEntranceUrl = entrance_url;
        currentGatewayUrl = gateway_url;
        currentDomain = domain;
		
		reactorController.networkSuccessTarget = networkSuccessTarget;
		reactorController.networkFailTarget = networkFailTarget;
		reactorController.networkTargetSection = networkTargetSection;
	}
	
	/**
	 * Returns early while SSL input is awaited. With no ticket, it also returns if a request is
	 * pending, because that request's completion calls back here. A previously failed request
	 * stops the flow instead of starting a new one, which prevents a request loop until Retry
	 * clears the flag. Otherwise it starts the async request.
	 */
	public void continueConnect(String entrance_url, String gateway_url, String domain) {
		
		if(ticketManager.isWaitingForSSLInput) {
			return;
		}
		
		// Must precede startConnectionThread, because getClientInfoPacket reads the ticket from
		// reactorController.currentTicket.
		reactorController.currentTicket = checkTicket(entrance_url, gateway_url, domain);
		
		if(reactorController.currentTicket == null) {
			if(ticketManager.isWaitingForSSLInput) {
				return;
			} else if (ticketManager.hasPendingTicketRequest) {
				return;
			} else if (!ticketManager.ticketRequestFailed) {
				doTicketRequestAsync(entrance_url, gateway_url, domain);
			}
			return;
		}
		
		try {
			currentEntranceUrl = entrance_url;
			currentGatewayUrl = gateway_url;
			currentDomain = domain;
			// Exactly one gateway URL is passed, and the client-info packet is built at this
			// moment, so custom properties set afterwards miss this connection.
			reactorController.startConnectionThread(new String[]{ gateway_url }, getClientInfoPacket());
		} catch(Exception ex) {
			Console.println("Could not start connect", ex);
		}
	}

	public void doTicketRequest() {
		if(currentEntranceUrl != null && currentGatewayUrl != null && currentDomain != null) {
			doTicketRequestAsync(currentEntranceUrl, currentGatewayUrl, currentDomain);
			return;
		}
		doTicketRequestAsync(getRe4ctorConfig().getEntranceURL(), getRe4ctorConfig().getGatewayURL(), getRe4ctorConfig().getDomain());
	}
	
	/**
	 * doInBackground runs the request off the UI thread. A failure sets ticketRequestFailed, so
	 * the follow-up continueConnect makes no further request. onPostExecute runs on the UI thread:
	 * it clears the pending flag and calls continueConnect, which retries the ticket lookup and
	 * connects if a ticket is now found.
	 */
	private void doTicketRequestAsync(final String entrance_url, final String gateway_url, final String domain) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				ticketManager.hasPendingTicketRequest = true;
				
				try {
					ticketManager.doTicketRequest(Re4ctorApplication.currentApp, entrance_url, gateway_url, domain);
				} catch(Exception ex) {
					Console.println("Could not perform ticket request", ex);
					ticketManager.ticketRequestFailed=true;
					if(!ticketManager.isWaitingForSSLInput) {
						reactorController.ticketRequestFailed();
					}

					reactorController.connectFailed();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				ticketManager.hasPendingTicketRequest = false;
				continueConnect(entrance_url, gateway_url, domain);
			}
		};
		
		task.execute();
	}
	
	/**
	 * If the entry section was opened offline and is still found locally, the failure is ignored.
	 * Otherwise, with a failure message set, it disconnects and posts a non-cancelable dialog to
	 * the UI thread.
	 */
	public void connectFailed() {
		//if we manage to start an offline section, do not display error dialog
		if(getRe4ctorConfig().entrySection != null && getRe4ctorConfig().entrySectionDownloaded) {
			String entrySectionId = findOfflineSectionId(getRe4ctorConfig().entrySection);
			if(entrySectionId != null) {
				return;
			}
		}
		
		if (connectFailMessage != null && reactorController != null) {
            reactorController.disconnectServer();
            Runnable r = new Runnable() {

                @Override
                public void run() {
                	// The runnable runs later on the UI thread, so the field is checked again at
                	// that point.
                	if(reactorController == null) {
                		return;
                	}
                	
                    AlertDialog.Builder builder = new AlertDialog.Builder(reactorController.getRootActivity());
                    builder.setMessage(connectFailMessage)
                            .setCancelable(false)
                            .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                          	    public void onClick(DialogInterface dialog, int id) {
                                        // Close hands the exit to the controller rather than only
                                        // dismissing the dialog.
                                        reactorController.exitRequest();
                                }
                            })
                            .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    connectFailMessage = getRe4ctorConfig().firstConnectFailMessage;
                                    // Without this reset, continueConnect would return after the
                                    // earlier failed request instead of requesting a new ticket.
                                    ticketManager.ticketRequestFailed = false;
                                    startConnect(getRe4ctorConfig().getEntranceURL(), getRe4ctorConfig().getGatewayURL(), getRe4ctorConfig().getDomain(), getRe4ctorConfig().firstConnectFailMessage);

                                    reactorController.uiController.setLoading(true, null, false);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                    ReactorButton.applyTheme(alert);
                }
            };

            if(reactorController != null) {
                reactorController.runOnUiThread(r);
            }
		}
	}
	
	/**
	 * Extra name/value pairs appended to every client-info packet after the fixed properties.
	 * Setting an existing name replaces its value.
	 */
	private Map<String, String> customClientInfoProperties = new HashMap<String, String>();
	
	/**
	 * The ticket goes first, then the fixed device properties, then custom properties,
	 * entry_section, lobby, the standby bucket and compression. A missing ticket is replaced by
	 * TicketPacket(-1, "") with a warning, so the connection is still attempted.
	 */
	public ClientInfoPacket getClientInfoPacket() {
		ClientInfoPacket clientInfoPacket;

		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		
		display.getMetrics(displayMetrics);
		
		int screenWidth = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;
		

		String versionCode;
		String versionName;
		PackageInfo pInfo = getPackageInfo();
		
		if (pInfo == null) {
			versionCode = "";
			versionName = "";
		} else {
			versionCode = Integer.toString(pInfo.versionCode);
			versionName = pInfo.versionName;
		}
		
        TicketPacket ticket = reactorController.currentTicket;
        if(ticket == null) {
            ticket = new TicketPacket(-1, "");
            Console.w("Ticket is NULL! Trying to connect anyway");
        }
		
		ReactorPacket[] packets = new ReactorPacket[]{
				ticket,
				new PropertyPacket("microedition.platform", "Android"),
		        new PropertyPacket("timezoneId", TimeZone.getDefault().getID()),
		        new PropertyPacket("timezone", TimeZone.getDefault().getOffset(System.currentTimeMillis())),
				new PropertyPacket("locale", Locale.getDefault().toString()),
				new PropertyPacket("language", LanguageHelper.getLocale(false)),
				new PropertyPacket("sw", screenWidth),
				new PropertyPacket("sh", screenHeight),
				new PropertyPacket("screen.dpi", displayMetrics.densityDpi),
				new PropertyPacket("allowPingTimeout", "true"),
				new PropertyPacket("Android.model", Build.MODEL),
				new PropertyPacket("Android.version.code", versionCode),
				new PropertyPacket("Android.version.name", versionName),

				new PropertyPacket("App-Version", versionName),
				new PropertyPacket("Device-Platform", "Android"),
				new PropertyPacket("Device-OS-Name", "Android"),
				new PropertyPacket("Device-OS-Version", Build.VERSION.RELEASE),
				new PropertyPacket("Device-Manufacturer", Build.MANUFACTURER),
				new PropertyPacket("Device-Model", Build.MODEL),
				new PropertyPacket("packagename", getPackageName())
		};
		
		clientInfoPacket = new ClientInfoPacket(packets);
		
		synchronized (customClientInfoProperties) {
			Set<String> keys = customClientInfoProperties.keySet();
			for(String key : keys){
			    String value = customClientInfoProperties.get(key);
				clientInfoPacket.addPropertyPacket(new PropertyPacket(key, value));
			}
		}
		
		if(getRe4ctorConfig().entrySection != null && getRe4ctorConfig().entrySectionDownloaded) {
			clientInfoPacket.addPropertyPacket(new PropertyPacket("entry_section", getRe4ctorConfig().entrySection));
		}
		// Added for any lobbyId except "none", including a null one, because "none".equals(null)
		// is false.
		if(!"none".equals(reactorController.lobbyId)){
			clientInfoPacket.addPropertyPacket(new PropertyPacket("lobby", reactorController.lobbyId));
		}

        // API 28 is needed for UsageStatsManager.getAppStandbyBucket, which matches the
        // RequiresApi annotation on the helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            clientInfoPacket.addPropertyPacket(new PropertyPacket("App-Standby-Bucket", getAppStandbyBucket()));
        }

        // Advertised only when ZstdHelper reports itself loaded.
        if(ZstdHelper.isLoaded()){
            clientInfoPacket.addPropertyPacket(new PropertyPacket("reactor.compression", "2.1"));
        }

		return clientInfoPacket;
	}

    @RequiresApi(api = Build.VERSION_CODES.P)
    private String getAppStandbyBucket() {
        UsageStatsManager manager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        switch (manager.getAppStandbyBucket()) {
            case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
                return "STANDBY_BUCKET_ACTIVE";
            case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
                return "STANDBY_BUCKET_WORKING_SET";
            case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
                return "STANDBY_BUCKET_FREQUENT";
            case UsageStatsManager.STANDBY_BUCKET_RARE:
                return "STANDBY_BUCKET_RARE";
            case UsageStatsManager.STANDBY_BUCKET_RESTRICTED:
                return "STANDBY_BUCKET_RESTRICTED";
            default:
                return "NA";
        }

    }
	
	/**
	 * Takes effect at the next getClientInfoPacket call, which happens when a connection thread
	 * starts.
	 */
	public void setClientInfoProperty(String name, String value) {
		customClientInfoProperties.put(name, value);
	}
	
	public String getClientInfoProperty(String name) {
		return customClientInfoProperties.get(name);
	}
	
	public void removeClientInfoProperty(String name) {
		customClientInfoProperties.remove(name);
	}
	
	@Override
	public void onCreate() {
		Console.println("Re4ctorApplication.onCreate");
		if(appTimer == null) {
			appTimer = new Timer();
		}
		initRe4ctor();
		super.onCreate();
	}
	

	/**
	 * Skips initRe4ctor, so the controller and managers stay unset until something calls it.
	 */
	public void superOnCreate() {
		// The idle-disconnect timer belongs to process start even without RE4CTOR init here.
		if(appTimer == null) {
			appTimer = new Timer();
		}
		super.onCreate();
	}
	
	@Override
	public void onLowMemory() {
		Console.println("Re4ctorApplication.onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		Console.println("Re4ctorApplication.onTerminate");
		super.onTerminate();
	}
	
	/**
	 * Cancelling the timer drops any pending idle task. Afterwards scheduleIdleDisconnect creates
	 * tasks but schedules none, until onCreate or superOnCreate creates a new timer. Clearing
	 * isStarted lets startRe4ctor run again.
	 */
	public void exitRe4ctor() {
		if(appTimer != null) {
			appTimer.cancel();
			appTimer = null;
		}
		
		isStarted = false;
		isRunning = false;
	}
	
	public void setLobbySectionId(String id){
		// Writes only when the id differs from the stored one.
		if(getLobbySectionId() == null || !getLobbySectionId().equals(id)){
			storageManager.setPersistentProperty(LOBBY_SECTION_PROPERTY, id);
		}
	}
	
	public String getLobbySectionId(){
		return storageManager.getPersistentProperty(LOBBY_SECTION_PROPERTY);
	}
	
	/**
	 * Any lookup exception is printed and turned into null; callers then use empty version
	 * strings.
	 */
	public PackageInfo getPackageInfo() {
	    try {
	      return getPackageManager().getPackageInfo(this.getPackageName(), 0);
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    	return null;
	    }
	}
	
	public void cancelIdleDisconnect() {
		if(idleDisconnectTask != null) {
			idleDisconnectTask.cancel();
			idleDisconnectTask = null;
		}
	}
	
	/**
	 * Acts only while connected or connecting. A configured disconnectTarget is invoked instead of
	 * a direct disconnect. The flag is set in both cases, so resume reconnects.
	 */
	public void doIdleDisconnect() {
		if(reactorController.isConnectedOrConnecting()) {
			Console.println("Idle Disconnect!");
			
			if(disconnectTarget != null) {
				reactorController.invokeTarget(sectionId, disconnectTarget);
			} else {
				reactorController.disconnectServer();
			}
			hasDoneIdleDisconnect = true;
		}
	}
	
	/**
	 * Clears the flag before reconnecting, so a second resume does not reconnect again.
	 */
	public void doIdleReconnect() {
		if(hasDoneIdleDisconnect) {
			Console.println("Reconnect after idle disconnect");
			hasDoneIdleDisconnect = false;
			
			if(connectTarget != null) {
				reactorController.invokeTarget(sectionId, connectTarget);
			} else {
				reactorController.connectServer(false);
			}
		}
	}
	
	/**
	 * Cancels first, so at most one idle task is pending. The task runs on the Timer's thread
	 * after disconnectTimeout ms; with appTimer null, it is created but never run.
	 */
	public void scheduleIdleDisconnect() {
		cancelIdleDisconnect();
		
		idleDisconnectTask = new TimerTask() {
			@Override
			public void run() {
				if(reactorController == null) {
					return;
				}
				
				doIdleDisconnect();
			}
		};
		
		if(appTimer != null) {
			appTimer.schedule(idleDisconnectTask, disconnectTimeout);
		}
	}
	
	/**
	 * Releases the wake lock and starts the idle countdown. With the default timeout, a pause
	 * longer than 900000 ms disconnects.
	 */
	public void onActivityPause(Re4ctorActivity activity) {
	    if(reactorController!=null){
            reactorController.releaseWakeLock();
        }
		scheduleIdleDisconnect();
	}
	
	/**
	 * Resuming within the timeout only cancels the task. Resuming later finds
	 * hasDoneIdleDisconnect set and reconnects before the wake lock is reacquired.
	 */
	public void onActivityResume(Re4ctorActivity activity) {
		cancelIdleDisconnect();
		doIdleReconnect();
		if(reactorController!=null){
            reactorController.acquireWakeLock();
        }
	}
	
	/**
	 * Positional parameters: index 0 is the timeout in ms, defaulting to 900000; index 1 is the
	 * disconnect target; index 2 is the connect target. The section id records where targets are
	 * invoked. An already scheduled task keeps its old delay.
	 */
	public void setIdleDisconnect(String params, ReactorSection section) {
		disconnectTimeout = Script.getIntParameter(params, 0, DEFAULT_IDLE_DISCONNECT_TIME);
		disconnectTarget = Script.getParameter(params, 1);
		connectTarget = Script.getParameter(params, 2);
		sectionId = section.getId();
	}
	
	/**
	 * Keeps only the size bits of screenLayout. Large and xlarge give true; small, normal and
	 * undefined give false.
	 */
	public boolean isLargeScreenDevice() {
		int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
		
		if(screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || 
				screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE){
			return true;
		} else {
			return false;
		}
	}
	
    /**
     * Gets the re4ctor controller
     * @return the re4ctor controller
     */
    public ReactorController getController() {
        return reactorController;
    }

    /*
    * Get the entry point of the current host
    */
    public String getCurrentEntranceURL() {
    	return currentEntranceUrl;
    }
    
    /**
     * Gets the re4ctor configuration
     * @return the re4ctor configuration
     */
    public abstract Re4ctorConfig getRe4ctorConfig();

    public Class<? extends AppCompatActivity> getLoginActivity() {
        return loginActivity;
    }

    public StorageManager getStorageManager() {
        return storageManager;
    }

    public TicketManager getTicketManager() {
        return ticketManager;
    }

	public boolean hasDoneIdleDisconnect() {
		return hasDoneIdleDisconnect;
	}

	public boolean isRe4ctorRunning() {
		return isRunning;
	}

	public void setLoginActivity(Class<? extends AppCompatActivity> loginActivity) {
		this.loginActivity = loginActivity;
	}
}
