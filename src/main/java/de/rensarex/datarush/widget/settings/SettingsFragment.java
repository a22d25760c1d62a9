package de.rensarex.datarush.widget.settings;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.List;

import de.rensarex.datarush.R;

/**
 * Background color, text color and warning limit of one widget, stored under
 * "Widget::...::<id>" keys.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int appWidgetId = getArguments().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        addPreferencesFromResource(R.xml.widget_settings);

        // The keys in the XML get the widget id appended. Adding a preference again loads the value
        // stored under its new key.
        PreferenceScreen screen = getPreferenceScreen();
        List<Preference> preferences = new ArrayList<Preference>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            preferences.add(screen.getPreference(i));
        }
        for (Preference preference : preferences) {
            screen.removePreference(preference);
            preference.setKey(preference.getKey() + "::" + appWidgetId);
            screen.addPreference(preference);
        }
    }
}
