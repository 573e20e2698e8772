/*
 * Holds app settings in a static map that is filled from an XML resource and read by key from
 * anywhere in the process. setDefaults must run before getString gives anything, and
 * SplashScreenActivity calls it before opening the map. The map is package-visible, so code in the
 * same package, such as AppHarness, writes entries directly.
 */
package com.selriren;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings, loaded at start from res/xml/remote_config_defaults.xml (remote config's
 * defaults format: entries of key and value).
 */
public class RemoteConfig {

    /**
     * A later put for the same key overwrites the earlier value.
     */
    static final Map<String, String> values = new HashMap<>();

    public static void setDefaults(Context context, int xmlResource) throws Exception {
        XmlResourceParser parser = context.getResources().getXml(xmlResource);
        String tag = null;
        String key = null;
        // Walks the parser's events; tag holds the latest start tag's name, so each text node
        // counts as a key or a value by the element it sits in.
        for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlResourceParser.START_TAG) {
                tag = parser.getName();
            } else if (event == XmlResourceParser.TEXT && "key".equals(tag)) {
                // Trimmed, so whitespace and line breaks around the text in the XML don't become
                // part of the key.
                key = parser.getText().trim();
            } else if (event == XmlResourceParser.TEXT && "value".equals(tag)) {
                // Pairs the value with the latest key read; for key A followed by value B it
                // stores A to B, and a value with no key before it is stored under null.
                values.put(key, parser.getText().trim());
            }
        }
        parser.close();
    }

    /**
     * An unknown key reads as an empty string.
     */
    public static String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }
}
