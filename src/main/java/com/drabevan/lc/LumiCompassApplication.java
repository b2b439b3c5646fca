package com.drabevan.lc;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.privanix.zxingbarcodelib.AugaZXingBarcodeScannerPlugin;
import com.drabevan.compass.dbcache.LSDBCachePlugin;
import com.drabevan.fitbitlib.FitbitLibPlugin;
import com.drabevan.lclib.LumiCompassLibPlugin;
import com.drabevan.lclib.reminders.LocalNotificationHelper;
import com.drabevan.say.ui.SayUIPanelPlugin;
import com.evbevia.reactor.clientloglib.ClientLogLibPlugin;
import com.evbevia.reactor.googleanalyticslib.GoogleAnalyticsLibPlugin;
import com.evbevia.reactor.locationservicelib.LocationServiceLibPlugin;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.Re4ctorConfig;

public class LumiCompassApplication extends Re4ctorApplication {

    public static final String SERVER_ADDRESS = "app-host.example";
    public static final String NONSSL_SERVER_ADDRESS = "plain.app-host.example";
    public static final String SSL_SERVER_ADDRESS = "secure.app-host.example";

    public static final String DOMAIN = "lumi_compass";
    public static final String ENTRY_SECTION = "2";

    /**
     * Built at class load with the same entrance and gateway that the constructor sets again
     * below.
     */
    public static Re4ctorConfig lumiCompassConfig = new Re4ctorConfig(DOMAIN, "https://" + SERVER_ADDRESS + "/reactor3-entrance/", "ssl://" + SSL_SERVER_ADDRESS + ":443");

    public LumiCompassApplication() {

        lumiCompassConfig.statusBarEnabled = true;
        lumiCompassConfig.useCompactCheckboxes = true;
        lumiCompassConfig.entrySection = ENTRY_SECTION;
        // Socket connect timeout in milliseconds: 5000 gives five seconds.
        lumiCompassConfig.setSocketConnectTimeout(5000);
        lumiCompassConfig.enableCompassControlMenu();
        // Cached resources are dropped after an app update, so stale assets from an earlier build
        // are not served.
        lumiCompassConfig.cleanResourceCacheOnAppUpdate = true;

        lumiCompassConfig.setDomain(DOMAIN);

        // Server entrance defines which reactor-server a client tries to contact.
        // Gateway URL defines to which connector the client connects over a socket and if
        // the connection is over SSL or not.
        lumiCompassConfig.setEntranceURL("https://" + SERVER_ADDRESS + "/reactor3-entrance/");
        lumiCompassConfig.setGatewayURL("ssl://" + SSL_SERVER_ADDRESS + ":443");

    }

    @Override
    public void onCreate() {
        // currentApp must be set before framework init, since code such as FitbitStore resolves
        // its folder through it.
        currentApp = this;
        // Calls superOnCreate rather than super.onCreate, so whatever Re4ctorApplication.onCreate
        // adds beyond that is skipped.
        super.superOnCreate();
    }

    @Override
    public void initRe4ctor() {
        // Base setup runs first; the plugins below are registered after it, in this order.
        super.initRe4ctor();

        // Initialize Re4ctor UI plugin
        registerPlugin(new SayUIPanelPlugin(getResources().getDrawable(R.drawable.logo_image)));

        // Initialize lumi compass lib plugin
        registerPlugin(new LumiCompassLibPlugin(R.drawable.app_icon));

        // Initialize location service plugin
        registerPlugin(new LocationServiceLibPlugin(R.drawable.notification_icon));

        // Initialize the database cache
        registerPlugin(new LSDBCachePlugin());

        // Initialize the client-log plugin
        registerPlugin(new ClientLogLibPlugin());

        // Initialize Google Analytics
        registerPlugin(new GoogleAnalyticsLibPlugin());

        // Initialize fitbit library
        registerPlugin(new FitbitLibPlugin("lumisurvey", "YOUR_FITBIT_CLIENT_ID"));

        // Initialize the barcode library
        registerPlugin(new AugaZXingBarcodeScannerPlugin());

        // Set notification icon
        LocalNotificationHelper.setNotificationIcon(R.drawable.notification_icon, "2c6b7a");

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed in attachBaseContext, before any class from a secondary dex
        // is loaded.
        MultiDex.install(this);
    }

    @Override
    public Re4ctorConfig getRe4ctorConfig() {
        return lumiCompassConfig;
    }

}
