/*
 * Strips HTML from strings with jsoup, keeping only an allow-list of tags and attributes, and
 * renders HTML as styled text through Android's Html class. Both short strippers delegate to
 * removeAllHtmlExcept, one with empty sets and one with the shared defaults.
 */
package com.dorvovik.util;

import android.text.Html;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

public class HtmlHelper {
    /**
     * Public and mutable, so any change here alters what removeAllHtmlExceptDefaults keeps for
     * every later caller; the map allows one attribute per tag.
     */
    public static Map<String, String> defaultHtmlTagAttributesToKeep;
    public static Set<String> defaultHtmlTagsToKeep;

    static {
        defaultHtmlTagsToKeep = new HashSet<>();
        defaultHtmlTagsToKeep.add("b");
        defaultHtmlTagsToKeep.add("i");
        defaultHtmlTagsToKeep.add("font");

        defaultHtmlTagAttributesToKeep = new HashMap<>();
        defaultHtmlTagAttributesToKeep.put("font", "color");
    }

    public static String removeAllHtml(String string) {
        return removeAllHtmlExcept(string, new HashSet<String>(), new HashMap<String, String>());
    }

    public static String removeAllHtmlExceptDefaults(String string) {
        return removeAllHtmlExcept(string, defaultHtmlTagsToKeep, defaultHtmlTagAttributesToKeep);
    }

    public static String removeAllHtmlExcept(String string, Set<String> htmlTagsToKeep, Map<String, String> htmlTagAttributesToKeep) {
        // Starts with no allowed tags; jsoup keeps the text of removed elements, so with the
        // defaults "<b>x</b><a>y</a>" becomes "<b>x</b>y".
        Safelist safelist = Safelist.none();
        safelist.addTags(htmlTagsToKeep.toArray(new String[0]));
        for (Map.Entry<String, String> attributes : htmlTagAttributesToKeep.entrySet()) {
            safelist.addAttributes(attributes.getKey(), attributes.getValue());
        }
        Document.OutputSettings outputSettings = new Document.OutputSettings();
        outputSettings.prettyPrint(false);
        return Jsoup.clean(string, "", safelist, outputSettings);
    }

    public static CharSequence fromHtml(String string, boolean convertNewlines) {
        String stringToParseAsHtml = string;
        if (convertNewlines) {
            // Each newline becomes a line break, since HTML parsing would otherwise treat it as
            // plain whitespace.
            stringToParseAsHtml = stringToParseAsHtml.replaceAll("\n", "<br>");
        }
        return Html.fromHtml(stringToParseAsHtml, Html.FROM_HTML_MODE_LEGACY);
    }
}
