/*
 * Reads a string from the app's default shared preferences, giving defaultValue when the key is
 * absent.
 */
package com.selriren;

import android.content.Context;
import android.preference.PreferenceManager;

public class SharedPrefHelper {

    public static String getString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }
}
