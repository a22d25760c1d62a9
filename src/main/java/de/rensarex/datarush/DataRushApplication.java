/*
 * Logs application startup, reads one stored preference before the framework's startup runs, and
 * offers a static bridge to Crashlytics custom keys.
 */
package de.rensarex.datarush;

import android.app.Application;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.rensarex.datarush.preferences.PreferenceStore;
import de.rensarex.datarush.util.ErrorLogger;

public class DataRushApplication extends Application {
    
    /**
     * Static, so any class can attach a key-value pair to crash reports without holding a
     * reference to the Application.
     */
    public static void setCustomKey(String key, String value) {
    	FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    @Override
    public void onCreate() {
		ErrorLogger.logTagged("Start Application...", "DataRushApplication::onCreate");
    	
    	// Reads the error report setting; the result is not used
    	PreferenceStore.getInstance(this).getBoolean("acra.enable");
        super.onCreate();
    }

}
