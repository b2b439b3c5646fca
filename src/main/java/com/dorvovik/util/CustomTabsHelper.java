package com.dorvovik.util;

import android.content.Context;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

import java.util.Collections;

/**
 * CustomTabs helper class. Contains methods that help with launching custom tabs.
 */
public class CustomTabsHelper {
    /**
     * Launches the url with Chrome Custom Tabs, in Default configuration.
     *
     * @param context Context to use for accessing {@link CustomTabsIntent#launchUrl}.
     * @param packageNameToUse Package of the custom tab provider to launch.
     * @param url     Url to be opened.
     * @param toolbarColor The color to set the toolbar (of the custom tab) to.
     */
    public static void launchCustomTabsUrl(Context context, String packageNameToUse, String url, int toolbarColor) {
        // Set the color scheme params to be used in the custom tab
        CustomTabColorSchemeParams.Builder csParamsBuilder = new CustomTabColorSchemeParams.Builder();
        // Only the toolbar colour is set, so every other colour in the tab is left to the
        // provider's defaults.
        csParamsBuilder.setToolbarColor(toolbarColor);

        CustomTabsIntent intent = new CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(csParamsBuilder.build())                
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .build();
        // Pinning the package sends the launch to that provider; passing null leaves the choice to
        // the system.
        intent.intent.setPackage(packageNameToUse);
        // Uri.parse does not validate, so a malformed url reaches the provider unchanged.
        intent.launchUrl(context, Uri.parse(url));
    }

    /**
     * Returns the package name for the most appropriate custom tab provider installed.
     *
     * @param  context Context used to get the PackageManager.
     * @return Package name of the custom tab provider, or null if none is found.
     */
    public static String getPackageNameToUse(Context context) {
        // An empty preferred list means no provider is favoured, and the result is null when none
        // is installed.
        return CustomTabsClient.getPackageName(context, Collections.emptyList());
    }
}
