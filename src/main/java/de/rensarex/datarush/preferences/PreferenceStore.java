/*
 * Wraps the app's default SharedPreferences in a lazily created shared instance that offers typed
 * reads with fixed fallbacks and one string write. Only the first context given to getInstance is
 * used, and later contexts are ignored. One Editor is created up front, and putString writes
 * through it and commits synchronously.
 */
package de.rensarex.datarush.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore {

    private static PreferenceStore instance = null;
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor editor = null;
    public PreferenceStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
    }

    public static PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance =  new PreferenceStore(context);
        }
        return instance;
    }

    public SharedPreferences.Editor getEditor() {
        return editor;
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    /**
     * -1 marks a missing key, so it cannot be told apart from a stored -1.
     */
    public int getIntOrNegativeOne(String key) {
        return prefs.getInt(key,-1);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key,defaultValue);
    }

    /**
     * A key that was never stored reads as true.
     */
    public boolean getBoolean(String key) {
        return prefs.getBoolean(key,true);
    }

    public void putString(String key, String value) {
        getEditor().putString(key, value);
        getEditor().commit();
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }
}
