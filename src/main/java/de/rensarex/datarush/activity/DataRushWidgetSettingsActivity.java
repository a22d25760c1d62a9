package de.rensarex.datarush.activity;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import de.rensarex.datarush.R;
import de.rensarex.datarush.util.ErrorLogger;
import de.rensarex.datarush.widget.settings.SettingsFragment;

/**
 * Configuration screen for a home-screen widget. The widget is only added if this finishes with
 * RESULT_OK carrying the same widget id it was launched with.
 */
public class DataRushWidgetSettingsActivity extends DataRushBaseActivity  {

    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Receivers of this action get the configured widget id as EXTRA_APPWIDGET_ID, so they can
     * redraw just that widget.
     */
    public void sendWidgetBroadcast() {
        ErrorLogger.logTagged("send widget broadcast", DataRushWidgetSettingsActivity.class.getSimpleName() + "::sendWidgetBroadcast");
        Intent intent = new Intent();
        intent.setAction("de.rensarex.datarush.PREFERENCES_CHANGE");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setMenuEnabled(false);

        // set result to CANCELED, user must hit DONE button to get the widget
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // The settings screen uses the framework fragment manager, which exists only from
        // Honeycomb on, so older devices cancel the configuration.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        SettingsFragment settingFrag = new SettingsFragment();
        // Passing the launch extras on also gives the fragment the widget id.
        settingFrag.setArguments(extras);

        // Replacing android.R.id.content fills the whole window, so no layout file is needed.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, settingFrag)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        setMenuEnabled(false);
        getMenuInflater().inflate(R.menu.data_rush_widget, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_done) {
            ErrorLogger.logTagged("selected action done", DataRushWidgetSettingsActivity.class.getSimpleName() + "::onOptionsItemSelected");
            try {
                // You need to get the AppWidgetId for the widget you are configuring from the
                // incoming intent, and return it as part of the result Intent
                Intent resultValue = new Intent();
                // The host matches the result to the widget by this id.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                // Broadcast before finishing so the widget picks up the new settings right away.
                sendWidgetBroadcast();
                finish();
            }
            catch (Exception e) {
                // If anything throws, the activity stays open and the result is whatever was last
                // set.
                ErrorLogger.logTagged("Exception", DataRushWidgetSettingsActivity.class.getSimpleName() + "::onOptionsItemSelected");
                reportException(e);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
