/*
 * Starts the per-widget configuration screen with and without an app widget id and checks where
 * its preferences land and what it returns. With an id, every widget preference key carries that
 * id as a suffix (here 42), the values go to the default SharedPreferences, and the Done menu item
 * finishes with RESULT_OK, echoes the id and broadcasts the preferences-change action with the
 * same id.
 */
package de.rensarex.datarush.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.SeekBar;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.rensarex.datarush.R;
import de.rensarex.datarush.RobolectricBase;

public class DataRushWidgetSettingsActivityTest extends RobolectricBase {

    /**
     * Chooses Telekom before building, so each test starts from the same active provider.
     */
    private DataRushWidgetSettingsActivity launch(Intent intent) {
        provider("Telekom");
        return Robolectric.buildActivity(DataRushWidgetSettingsActivity.class, intent).setup().get();
    }

    /**
     * The preferences live in a PreferenceFragment placed in android.R.id.content, not in the
     * activity's own preference screen.
     */
    private static PreferenceScreen screen(DataRushWidgetSettingsActivity activity) {
        return ((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen();
    }

    @Test
    public void configuringAWidgetStoresItsSettingsUnderItsIdAndDoneReturnsIt() {
        DataRushWidgetSettingsActivity activity = launch(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42));

        AlertDialog limit = open(screen(activity), "Widget::Limit::Warning::42");
        ((SeekBar) limit.findViewById(R.id.seekbar)).setProgress(70);
        ok(limit);
        // Text gets blue 0xFF0000FF and background green 0xFF00FF00; with distinct values, a
        // swapped key would fail the checks below.
        for (String key : new String[]{"Widget::Background::Color::42", "Widget::Text::Color::42"}) {
            AlertDialog colour = open(screen(activity), key);
            ((ColorPicker) colour.findViewById(R.id.colorPicker)).setColor(key.contains("Text") ? 0xFF0000FF : 0xFF00FF00);
            ok(colour);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(70, prefs.getInt("Widget::Limit::Warning::42", -1));
        assertEquals(0xFF00FF00, prefs.getInt("Widget::Background::Color::42", -1));
        assertEquals(0xFF0000FF, prefs.getInt("Widget::Text::Color::42", -1));

        shadowOf(activity).clickMenuItem(R.id.action_done);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(42, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // Index 0: the Done action is expected to be the first broadcast sent in this test.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("de.rensarex.datarush.PREFERENCES_CHANGE", broadcast.getAction());
        assertEquals(42, broadcast.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    /**
     * With no EXTRA_APPWIDGET_ID the activity is already finishing right after setup(), with
     * RESULT_CANCELED.
     */
    @Test
    public void withoutAWidgetIdItFinishesCancelled() {
        DataRushWidgetSettingsActivity activity = launch(new Intent());

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
