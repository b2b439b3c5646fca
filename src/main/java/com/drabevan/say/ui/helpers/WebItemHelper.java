/*
 * Turns a web item's JSON into a navigation command. It compiles the URL, fills up to five
 * parameter placeholders through a hook, and lets a panel-home hook take over URLs that carry the
 * access-token marker. It then adds an https scheme when none is present and wraps the result in a
 * __gotolink command. An empty string comes back when the hook reports it handled the URL or when
 * the URL is empty.
 */
package com.drabevan.say.ui.helpers;

import com.dorvovik.ReactorSection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WebItemHelper {

    private final static String TAG = "WebItemHelper";
    /**
     * When this marker appears in the compiled URL, the openPanelhome hook gets the chance to open
     * the URL itself.
     */
    public static final String PANEL_HOME_ACCESS_TOKEN_STRING = "#PANEL_HOME_ACCESS_TOKEN#";

    public static String getWebItemTarget(ReactorSection section, JSONObject webitem_json) {
        String target = section.getCompiledText(webitem_json.optString("web_item_url")).toString();
        List<String> parLookups = new ArrayList<>();
        parLookups.add("web_item_url_parameter1");
        parLookups.add("web_item_url_parameter2");
        parLookups.add("web_item_url_parameter3");
        parLookups.add("web_item_url_parameter4");
        parLookups.add("web_item_url_parameter5");
        // Each placeholder has the form "#web_item_url_parameterN#", and the hook is thrown only
        // when that placeholder is present. The hook writes its answer under "result", and a null
        // answer leaves the placeholder in the URL.
        for (String lookup:parLookups) {
            String placeholder = "#" + lookup + "#";
            if (target.contains(placeholder)) {
                Map<String, Object> args = new HashMap<>();
                args.put("alias", lookup);
                section.getReactorController().getHookManager().throwHook("compassGetRespondentSample", args);
                String parameter = (String) args.get("result");
                // replace substitutes every occurrence of the placeholder with the parameter
                // taken literally.
                if (parameter != null) target = target.replace(placeholder, parameter);
            }
        }

        if (target.trim().contains(PANEL_HOME_ACCESS_TOKEN_STRING)) {
            Map<String, Object> hookParams = new HashMap<>();
            hookParams.put("section", section);
            hookParams.put("web_item_url", target);
            hookParams.put("web_item_open_internal", webitem_json.optString("web_item_open_internal"));
            section.getReactorController().getHookManager().throwHook("openPanelhome", hookParams);
            // The hook reports by putting a Boolean under "handled". A true value returns "" so
            // the caller gets no link, while null or false falls through to normal link building.
            Boolean handled = (Boolean) hookParams.get("handled");
            if (handled != null && handled)
                return "";
        }

        if (target.length() == 0)
            return target;

        if (!target.startsWith("http") && !target.startsWith("https")) {
            target = "https://"+target;
        }

        if(webitem_json.has("web_item_open_internal"))
            return "__gotolink("+target+","+ webitem_json.optString("web_item_open_internal")+",,__back)";

        return "__gotolink("+target+")";
    }
}
