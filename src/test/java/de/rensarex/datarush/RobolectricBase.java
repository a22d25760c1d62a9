/*
 * Base for the app's Robolectric tests. Before each test, newProcess resets the app's singletons
 * and static fields through reflection, so no state carries over between tests. After each test,
 * stopCarrier shuts down the page server that serve may have started. Tests set their inputs with
 * serve, network and provider, then drive the screens with providerDialog, open, ok and settle,
 * which idle the main looper.
 */
package de.rensarex.datarush;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceScreen;

import java.time.Duration;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import carrier.Carrier;
import de.rensarex.datarush.activity.DataRushBaseActivity;
import de.rensarex.datarush.model.NetworkStatus;
import de.rensarex.datarush.preferences.PreferenceStore;
import de.rensarex.datarush.providers.AbstractDataProvider;
import de.rensarex.datarush.providers.DataProvider;
import de.rensarex.datarush.providers.ProviderManager;
import de.rensarex.datarush.widget.DataRushWidgetAbstract;

/**
 * Base of the app's tests: a German device in Robolectric, as a fresh process (the app's
 * singletons and static caches cleared), with the carrier pages served by the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public abstract class RobolectricBase {

    /**
     * The application Robolectric creates for the current test. It is set anew in newProcess.
     */
    protected Application app;
    /**
     * Null until the first serve call of a test. It is shared by later serve calls in the same
     * test.
     */
    protected Carrier carrier;

    @Before
    public void newProcess() {
        app = RuntimeEnvironment.getApplication();
        // Each singleton is nulled so that its next getInstance builds it again against the new
        // application.
        ReflectionHelpers.setStaticField(PreferenceStore.class, "instance", null);
        ReflectionHelpers.setStaticField(NetworkStatus.class, "instance", null);
        ReflectionHelpers.setStaticField(ProviderManager.class, "instance", null);
        ReflectionHelpers.setStaticField(DataRushBaseActivity.class, "wifiEnabled", false);
        // The app's redirect flag is cleared alongside the reflected statics, so a test starts
        // without a pending redirect.
        DataRushBaseActivity.redirectToCheck = false;
        DataRushWidgetAbstract.setLastResult(null);
        // -1 stands for no update yet.
        ReflectionHelpers.setStaticField(DataRushWidgetAbstract.class, "lastUpdate", -1L);
        // This runs after the ProviderManager reset, so it clears the models of the freshly built
        // providers.
        for (DataProvider provider : ProviderManager.getInstance(app).getProviders()) {
            ((AbstractDataProvider) provider).setModel(null);
        }
        // Picasso's singleton is dropped and its provider set up again, so Picasso starts fresh
        // with this test's application.
        ReflectionHelpers.setStaticField(com.squareup.picasso.Picasso.class, "singleton", null);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
    }

    @After
    public void stopCarrier() {
        // Null when the test never called serve.
        if (carrier != null) {
            carrier.stop();
        }
    }

    /** Serves the carrier pages from the given state, as key, value pairs (see Carrier). */
    protected void serve(String... keyValues) throws Exception {
        Properties state = new Properties();
        // Arguments are read in key, value pairs. An odd count makes keyValues[i + 1] run past the
        // end and throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            state.setProperty(keyValues[i], keyValues[i + 1]);
        }
        // The first call starts the server. Later calls only replace its state, so a test can
        // change the pages between two fetches.
        if (carrier == null) {
            carrier = Carrier.start(state);
        } else {
            carrier.setState(state);
        }
    }

    /**
     * Sets each network type's info separately, without naming an active network.
     */
    protected void network(boolean wifiEnabled, boolean wifiConnected, boolean mobileConnected) {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(wifiEnabled);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, wifiConnected));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, mobileConnected));
    }

    /**
     * The state, the detailed state and the resulting connection all follow the one connected
     * flag.
     */
    private static NetworkInfo info(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /**
     * Makes the provider with that name the active one before any screen is built.
     */
    protected void provider(String name) {
        ProviderManager.getInstance(app).setActiveProvider(name);
    }

    /** The shown dialog that lists the providers. */
    protected static AlertDialog providerDialog() {
        // ProgressDialog extends AlertDialog and is excluded here. Only a dialog with a list view
        // counts as the provider list.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                    && ((AlertDialog) dialog).getListView() != null) {
                return (AlertDialog) dialog;
            }
        }
        // Null when no such dialog is showing.
        return null;
    }

    /** Taps the preference with that key and returns the dialog it opens. */
    protected static AlertDialog open(PreferenceScreen screen, String key) {
        // The preference must exist under that key, or findPreference returns null and the click
        // throws.
        screen.findPreference(key).performClick(screen);
        // Lets the dialog the click posts actually appear.
        shadowOf(Looper.getMainLooper()).idle();
        // Assumes the tapped preference opens an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void ok(AlertDialog dialog) {
        // The looper runs afterwards so the button's handlers and any dismissal take effect.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until a task in the background has handed on its result. */
    protected static void settle() throws InterruptedException {
        // Gives up after 30 seconds.
        long end = System.nanoTime() + 30_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // It also returns on timeout, without an error, leaving the test's assertions to judge
            // the screen.
            if (!(dialog instanceof ProgressDialog) || !dialog.isShowing() || System.nanoTime() > end) {
                // and lets the next frame lay out what the result put on the screen
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return;
            }
            // A short pause lets the background thread work before the looper is idled again.
            Thread.sleep(50);
        }
    }
}
