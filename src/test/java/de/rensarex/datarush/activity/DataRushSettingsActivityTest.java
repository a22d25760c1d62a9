/*
 * Drives the settings and about screens through Robolectric and checks that each preference dialog
 * writes the stored value and refreshes the preference summary. Each settings test picks a
 * provider, starts the activity, opens a preference's dialog by key with the base class's open
 * helper, changes a view inside it, confirms with ok and then reads PreferenceStore back. The
 * about test instead compares each text view with its raw HTML resource rendered through
 * Html.fromHtml.
 */
package de.rensarex.datarush.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.preference.Preference;
import android.text.Html;
import android.widget.SeekBar;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.rensarex.datarush.R;
import de.rensarex.datarush.RobolectricBase;
import de.rensarex.datarush.preferences.PreferenceStore;
import de.rensarex.datarush.util.ResourceReader;

public class DataRushSettingsActivityTest extends RobolectricBase {

    /**
     * setup() runs the whole create, start and resume sequence, so the preference screen is built
     * before a test looks up keys on it.
     */
    private DataRushSettingsActivity settings() {
        return Robolectric.buildActivity(DataRushSettingsActivity.class).setup().get();
    }

    /**
     * The summary is read before and after the dialog to show that choosing an item both stores
     * the name and updates the visible summary without restarting the activity.
     */
    @Test
    public void providerPreferenceShowsTheActiveProviderAndItsCancellableDialogChangesIt() {
        provider("Telekom");
        DataRushSettingsActivity activity = settings();
        Preference preference = activity.getPreferenceScreen().findPreference("DataRushProviderManager::ActiveProvider");
        assertEquals("Telekom", preference.getSummary().toString());

        AlertDialog dialog = open(activity.getPreferenceScreen(), "DataRushProviderManager::ActiveProvider");
        assertTrue(shadowOf(dialog).isCancelable());
        // Four entries, and item 0 is Congstar, the same order ProvidersTest expects from
        // ProviderManager.getProviderNames().
        assertEquals(4, shadowOf(dialog).getItems().length);
        shadowOf(dialog).clickOnItem(0);

        assertEquals("Congstar", preference.getSummary().toString());
        assertEquals("Congstar", PreferenceStore.getInstance(app).getString("DataRushProviderManager::ActiveProvider"));
    }

    @Test
    public void colourAndLimitPreferencesStoreWhatTheirDialogsShowOnOk() {
        provider("Telekom");
        DataRushSettingsActivity activity = settings();
        PreferenceStore store = PreferenceStore.getInstance(app);

        // Moving the seek bar updates its info label at once, so progress 60 already reads "60%";
        // the stored int and the summary are checked after OK.
        AlertDialog limit = open(activity.getPreferenceScreen(), "ProgressBar::Limit::Warning");
        ((SeekBar) limit.findViewById(R.id.seekbar)).setProgress(60);
        assertEquals("60%", ((TextView) limit.findViewById(R.id.seekbar_info)).getText().toString());
        ok(limit);
        assertEquals(60, store.getIntOrNegativeOne("ProgressBar::Limit::Warning"));
        assertEquals("60%", activity.getPreferenceScreen().findPreference("ProgressBar::Limit::Warning").getSummary().toString());

        // OK without moving the picker keeps the colour it opened with.
        AlertDialog circle = open(activity.getPreferenceScreen(), "ProgressBar::Color::Circle");
        int shown = ((ColorPicker) circle.findViewById(R.id.colorPicker)).getColor();
        ok(circle);
        assertEquals(shown, store.getIntOrNegativeOne("ProgressBar::Color::Circle"));

        // Color.BLUE is stored as its int value, and the summary shows it as lowercase #aarrggbb
        // hex, so 0xFF0000FF reads "#ff0000ff".
        AlertDialog bar = open(activity.getPreferenceScreen(), "ProgressBar::Color::Bar::Alert");
        ((ColorPicker) bar.findViewById(R.id.colorPicker)).setColor(Color.BLUE);
        ok(bar);
        assertEquals(Color.BLUE, store.getIntOrNegativeOne("ProgressBar::Color::Bar::Alert"));
        assertEquals("#ff0000ff", activity.getPreferenceScreen().findPreference("ProgressBar::Color::Bar::Alert").getSummary().toString());
    }

    @Test
    public void aboutShowsTheVersionTheAboutTextAndTheLicences() {
        DataRushAboutActivity activity = Robolectric.buildActivity(DataRushAboutActivity.class).setup().get();

        // The version view holds the version label string, a newline and the version name 1.0.
        assertEquals(activity.getString(R.string.version) + "\n1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        // Each row pairs a text view id with the raw resource whose HTML that view should show.
        int[][] texts = {{R.id.about, R.raw.about}, {R.id.third_party_fabric_license, R.raw.license_fabric},
                {R.id.third_party_prettytime_license, R.raw.license_prettytime}, {R.id.third_party_holo_license, R.raw.license_holo},
                {R.id.third_party_jsoup_license, R.raw.license_jsoup}, {R.id.third_party_picasso_license, R.raw.license_picasso}};
        for (int[] text : texts) {
            String shown = ((TextView) activity.findViewById(text[0])).getText().toString();
            assertEquals(Html.fromHtml(ResourceReader.readRawResource(activity, text[1])).toString(), shown);
            // Guards against both sides being empty, which would let the equality above pass
            // trivially.
            assertTrue(shown.length() > 20);
        }
    }
}
