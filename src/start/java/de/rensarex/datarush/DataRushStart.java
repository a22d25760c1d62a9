package de.rensarex.datarush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import carrier.Carrier;
import de.rensarex.datarush.activity.DataRushCheckActivity;
import de.rensarex.datarush.components.DataRushProgressWheel;

/**
 * The host's part of a start, as a phone's home screen would do it: boots the app from its
 * manifest in Robolectric, sets the device's network, launches the launcher activity, picks the
 * provider in the first-run dialog, lets the fetch finish and prints the screen and a PNG of it.
 * The carriers' pages come from the stand-in in stubs/carrier.
 *
 * Options: -Dprovider=NAME (default Telekom), -Dwifi=on, -Dstate=FILE (account state of the
 * stand-in, see stubs/carrier/Carrier.java), -Dpng=FILE (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataRushStart {

    @Test
    public void start() throws Exception {
        Properties state = new Properties();
        String stateFile = System.getProperty("state", "");
        if (!stateFile.isEmpty()) {
            state.load(new InputStreamReader(new FileInputStream(stateFile), StandardCharsets.UTF_8));
        }
        String provider = System.getProperty("provider", "Telekom");
        // Without a page shape in the state, each carrier's own page is served.
        if (!state.containsKey("page")) {
            state.setProperty("page", provider.startsWith("1&1") ? "oneandone"
                    : provider.startsWith("Vodafone") ? "vodafone-content" : "telekom-status");
        }
        System.setProperty("provider", provider);
        Carrier carrier = Carrier.start(state);
        try {
            Application app = RuntimeEnvironment.getApplication();
            setNetwork(app, "on".equals(System.getProperty("wifi", "off")));

            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(app, DataRushCheckActivity.class);
            Activity activity = null;
            // Each screen that the app starts is launched in turn, as the system would.
            while (intent != null) {
                activity = launch(intent);
                intent = shadowOf(app).getNextStartedActivity();
            }
            print(activity);
        } finally {
            carrier.stop();
        }
    }

    private static void setNetwork(Application app, boolean wifi) {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(wifi);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(mobile);
    }

    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // An activity that finishes in onCreate is not started or resumed.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        Activity activity = controller.get();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getListView() != null) {
            chooseProvider((AlertDialog) dialog, System.getProperty("provider"));
            settle();
        }
        return activity;
    }

    private static void chooseProvider(AlertDialog dialog, String provider) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (provider.equals(list.getItemAtPosition(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new IllegalArgumentException("No provider named " + provider);
    }

    /**
     * Runs the main looper until no progress dialog is showing any more, so a fetch in the
     * background can finish and hand its result on.
     */
    private static void settle() throws InterruptedException {
        long end = System.nanoTime() + 60_000_000_000L;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!(dialog instanceof android.app.ProgressDialog) || !dialog.isShowing()) {
                return;
            }
            Thread.sleep(100);
        } while (System.nanoTime() < end);
    }

    private static void print(Activity activity) throws Exception {
        System.out.println("== " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- Dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof DataRushProgressWheel) {
            System.out.println("(" + ((DataRushProgressWheel) view).getText() + ")");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
