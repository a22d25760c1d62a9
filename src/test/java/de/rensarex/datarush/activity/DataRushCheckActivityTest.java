/*
 * Checks how the check screen routes a start under different network states. Each test sets the
 * Wi-Fi and mobile state with network, builds DataRushCheckActivity, and checks the title, the
 * views, the Wi-Fi switch and the next activity started. The Wi-Fi tests press the toggle or call
 * toggleWifi and then wait through settle for the background task to report back. The last test
 * leaves the provider unset and drives the first-run dialog.
 */
package de.rensarex.datarush.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import de.rensarex.datarush.R;
import de.rensarex.datarush.RobolectricBase;
import de.rensarex.datarush.preferences.PreferenceStore;
import de.rensarex.datarush.task.WifiTask;

public class DataRushCheckActivityTest extends RobolectricBase {

    /**
     * Returns the class name of the next activity the screen started, or null if it started none.
     * Robolectric removes the intent from its queue, so a second call gives the next one.
     */
    private String nextStarted(DataRushCheckActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void mobileDataWithWifiOffGoesStraightOnToUsage() {
        provider("Telekom");
        network(false, false, true);
        // Only create is run: with mobile data and Wi-Fi off the screen forwards and finishes at
        // once, which the test checks.
        DataRushCheckActivity activity = Robolectric.buildActivity(DataRushCheckActivity.class).create().get();

        assertEquals(DataRushMainActivity.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wifiOnShowsTheWifiScreenWhoseButtonSwitchesItOffAndGoesOn() throws Exception {
        provider("Telekom");
        // Wi-Fi is enabled but not connected, and mobile data is connected.
        network(true, false, true);
        // setup runs the full lifecycle up to resume, so the screen is showing when the title is
        // read.
        DataRushCheckActivity activity = Robolectric.buildActivity(DataRushCheckActivity.class).setup().get();

        assertEquals(activity.getString(R.string.error_wifi_enabled), activity.getTitle().toString());
        assertNull(nextStarted(activity));

        // The toggle starts a background task; settle waits until its progress dialog closes.
        activity.findViewById(R.id.toggleButtonWifi).performClick();
        settle();

        assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertEquals(DataRushMainActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void noNetworkShowsTheErrorScreen() {
        provider("Telekom");
        network(false, false, false);
        DataRushCheckActivity activity = Robolectric.buildActivity(DataRushCheckActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.buttonTryAgain));
        assertEquals(activity.getString(R.string.title_activity_error), activity.getTitle().toString());
        assertNull(nextStarted(activity));
    }

    @Test
    public void wifiThatStaysConnectedEndsOnTheErrorScreenWithTheNoNetworkAlert() throws Exception {
        provider("Telekom");
        // Wi-Fi is enabled and connected, and nothing in this test changes that network info
        // afterwards.
        network(true, true, true);
        DataRushCheckActivity activity = Robolectric.buildActivity(DataRushCheckActivity.class).setup().get();

        activity.findViewById(R.id.toggleButtonWifi).performClick();
        settle();

        assertNotNull(activity.findViewById(R.id.buttonTryAgain));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        // The title of the last alert tells that no network was found.
        assertEquals(activity.getString(R.string.error_no_network_available), shadowOf(alert).getTitle().toString());
        assertNull(nextStarted(activity));
    }

    @Test
    public void switchingWifiOnGoesOnOnceItConnectsAndGivesUpWhenNoNetworkIsInReach() throws Exception {
        provider("Telekom");
        network(false, false, false);
        DataRushCheckActivity reachable = Robolectric.buildActivity(DataRushCheckActivity.class).setup().get();
        // The network changes after setup, so the task started next finds Wi-Fi connected.
        network(false, true, false);
        reachable.toggleWifi(WifiTask.MODE_ENABLE);
        settle();
        assertEquals(DataRushMainActivity.class.getName(), nextStarted(reachable));

        // In the second half nothing is connected, so switching Wi-Fi on reaches no network.
        network(false, false, false);
        DataRushCheckActivity unreachable = Robolectric.buildActivity(DataRushCheckActivity.class).setup().get();
        unreachable.toggleWifi(WifiTask.MODE_ENABLE);
        settle();
        // The screen leaves Wi-Fi enabled after giving up.
        assertTrue(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertEquals(app.getString(R.string.error_no_network_available),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(nextStarted(unreachable));
    }

    @Test
    public void withoutAProviderTheFirstRunDialogOffersTheFourCarriersAndStoresTheChoice() {
        // No provider call is made, so no provider is active and the first-run dialog comes up.
        network(true, false, true);
        DataRushCheckActivity activity = Robolectric.buildActivity(DataRushCheckActivity.class).setup().get();
        AlertDialog dialog = providerDialog();

        assertEquals(Arrays.asList("Congstar", "Telekom", "Vodafone (Experimentell)", "1&1 (Experimentell)"),
                Arrays.asList(shadowOf(dialog).getItems()));
        // The dialog cannot be dismissed without a choice.
        assertFalse(shadowOf(dialog).isCancelable());

        // Index 2 is the third item, "Vodafone (Experimentell)".
        shadowOf(dialog).clickOnItem(2);
        // The choice is stored under this key as the shown name.
        assertEquals("Vodafone (Experimentell)", PreferenceStore.getInstance(app).getString("DataRushProviderManager::ActiveProvider"));
        // Picking a provider alone starts no other screen.
        assertNull(nextStarted(activity));
    }
}
