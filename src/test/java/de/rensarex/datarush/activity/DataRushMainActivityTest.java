/*
 * Checks the usage screen end to end. Each test sets the provider and the pages Carrier serves,
 * then opens DataRushMainActivity on mobile data with Wi-Fi off and waits in settle for the fetch.
 * It then checks texts, visibilities, the wheel's drawn pixels and bar colors, reloading, the
 * error screen, the options menu and the back key. The last test runs in a second JVM, because
 * pressing back twice ends the process.
 */
package de.rensarex.datarush.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import de.rensarex.datarush.R;
import de.rensarex.datarush.RobolectricBase;
import de.rensarex.datarush.components.DataRushProgressWheel;
import de.rensarex.datarush.preferences.PreferenceStore;

/**
 * Native graphics make View.draw produce real pixels, which getPixel then reads.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataRushMainActivityTest extends RobolectricBase {

    /**
     * Kept so a test can pause and resume the same activity.
     */
    private ActivityController<DataRushMainActivity> controller;

    /**
     * Wi-Fi off with mobile data connected. setup and settle let the fetch finish before the
     * activity is returned.
     */
    private DataRushMainActivity usageScreen() throws Exception {
        network(false, false, true);
        controller = Robolectric.buildActivity(DataRushMainActivity.class).setup();
        settle();
        return controller.get();
    }

    private static String text(DataRushMainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(DataRushMainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * The view must already be laid out, since Bitmap.createBitmap rejects a zero width or height.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void validModelShowsTheWheelWithTheSettingsColoursAndTheUsage() throws Exception {
        provider("Telekom");
        // 3.5 of 5 GB used gives 70%.
        serve("used", "3,5 GB", "total", "5 GB", "name", "Datenpass M");
        PreferenceStore.getInstance(app).getEditor().putInt("ProgressBar::Color::Circle", Color.BLUE).commit();
        DataRushMainActivity activity = usageScreen();

        assertEquals("DataRush - Datenpass M", activity.getTitle().toString());
        DataRushProgressWheel wheel = activity.findViewById(R.id.progress);
        assertEquals("70%", wheel.getText());
        // 70% of 360 degrees is 252.
        assertEquals(252, wheel.getProgress());
        // The remaining amount is 5 minus 3.5, so 1.5 GB.
        assertEquals("noch 1,5 GB verfügbar", text(activity, R.id.progressInfo));
        assertEquals("3,5 GB / 5 GB", text(activity, R.id.progressInfoTotal));
        assertFalse(text(activity, R.id.progressRemainingTime).isEmpty());
        assertEquals(View.VISIBLE, visibility(activity, R.id.progressUpdateView));
        assertEquals(View.GONE, visibility(activity, R.id.dataFull));

        // The bar starts at the top; the circle is filled inside the bar's ring.
        Bitmap bitmap = draw(wheel);
        // ring is a small fraction of the width. The point half-center plus ring, ring down lies
        // just clockwise of the top center, inside the bar's stroke where the arc starts.
        int ring = wheel.getWidth() / 48;
        assertEquals(activity.getResources().getColor(R.color.datarush_color_green), bitmap.getPixel(wheel.getWidth() / 2 + ring, ring));
        // A sixth of the width on the middle line lies inside the ring, so it shows the circle's
        // fill, set to blue above.
        assertEquals(Color.BLUE, bitmap.getPixel(wheel.getWidth() / 6, wheel.getHeight() / 2));

        // Back from the settings, the wheel takes the colours stored there.
        PreferenceStore.getInstance(app).getEditor().putInt("ProgressBar::Color::Circle", Color.YELLOW).commit();
        // Pausing and resuming mimics coming back from the settings; idleFor lets the wheel redraw
        // with the new color.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        wheel = activity.findViewById(R.id.progress);
        assertEquals(Color.YELLOW, draw(wheel).getPixel(wheel.getWidth() / 6, wheel.getHeight() / 2));
    }

    @Test
    public void barTurnsToTheAlertColourFromTheWarningLimit() throws Exception {
        provider("Telekom");
        serve("used", "1 GB", "total", "5 GB");
        DataRushMainActivity activity = usageScreen();
        int green = activity.getResources().getColor(R.color.datarush_color_green);
        int red = activity.getResources().getColor(R.color.datarush_color_red);

        // By default the bar stays green at 84 and turns red from 85.
        assertEquals(green, activity.getBarColor(84));
        assertEquals(red, activity.getBarColor(85));

        // A stored limit of 50 and an alert color replace the defaults. The same activity picks
        // them up, so getBarColor reads them on every call.
        PreferenceStore.getInstance(app).getEditor().putInt("ProgressBar::Limit::Warning", 50)
                .putInt("ProgressBar::Color::Bar::Alert", Color.MAGENTA).commit();
        assertEquals(green, activity.getBarColor(49));
        assertEquals(Color.MAGENTA, activity.getBarColor(50));
    }

    @Test
    public void usedUpWithReducedSpeedShowsTheFullBlock() throws Exception {
        provider("Telekom");
        // Used equals total and a reduced speed is served, which selects the full block.
        serve("used", "5 GB", "total", "5 GB", "speed", "64 kbit/s");
        DataRushMainActivity activity = usageScreen();

        assertEquals("100%", ((DataRushProgressWheel) activity.findViewById(R.id.progress)).getText());
        assertEquals(View.VISIBLE, visibility(activity, R.id.dataFull));
        assertEquals(View.GONE, visibility(activity, R.id.dataNormal));
        assertTrue(text(activity, R.id.progressInfoFull).contains("64 kbit/s"));
        assertTrue(text(activity, R.id.progressRemainingTimeFull).contains("Abrechnungszeitraum"));
    }

    @Test
    public void tappingTheWheelFetchesAgain() throws Exception {
        provider("Telekom");
        serve("used", "1 GB", "total", "5 GB");
        DataRushMainActivity activity = usageScreen();
        // The server's pages change after the first fetch, so only a new fetch can show them.
        serve("used", "4 GB", "total", "5 GB");

        activity.findViewById(R.id.progress).performClick();
        settle();

        // 4 of 5 GB used gives 80%.
        assertEquals("80%", ((DataRushProgressWheel) activity.findViewById(R.id.progress)).getText());
    }

    @Test
    public void invalidModelShowsTheErrorScreenWithThePagesErrorAndTryAgainGoesBackToTheCheck() throws Exception {
        provider("Telekom");
        // A page with an error makes the model invalid. The page's own message appears in
        // errorMessage.
        serve("error", "Der Dienst ist gerade nicht erreichbar");
        DataRushMainActivity activity = usageScreen();

        assertEquals(activity.getString(R.string.title_activity_error), activity.getTitle().toString());
        assertEquals("Der Dienst ist gerade nicht erreichbar", text(activity, R.id.errorMessage));
        assertEquals(View.GONE, visibility(activity, R.id.textError));
        assertTrue(text(activity, R.id.no_valid_operator_part2).contains("https://datapass.de"));

        activity.findViewById(R.id.buttonTryAgain).performClick();
        assertEquals(DataRushCheckActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Try Again starts the check screen and ends this one.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void providerChosenOnTheErrorScreenRestartsTheCheck() throws Exception {
        // Empty state and no provider set, so the usage screen ends in the error state with the
        // provider dialog.
        serve();
        DataRushMainActivity activity = usageScreen();
        AlertDialog dialog = providerDialog();
        assertEquals(activity.getString(R.string.title_activity_error), activity.getTitle().toString());

        // Index 1 is "Telekom", the second item in the list order.
        shadowOf(dialog).clickOnItem(1);

        assertEquals("Telekom", PreferenceStore.getInstance(app).getString("DataRushProviderManager::ActiveProvider"));
        assertEquals(DataRushCheckActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void optionsMenuOpensAboutSettingsAndTheProviderPageInTheBrowser() throws Exception {
        provider("Telekom");
        serve();
        DataRushMainActivity activity = usageScreen();

        // Each item starts its screen. The intent is taken from the queue before the next click.
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(DataRushAboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(DataRushSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_open_browser);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://datapass.de", browser.getDataString());
    }

    @Test
    public void backOnceShowsTheHintAndBackTwiceEndsTheAppWithWifiBackOn() throws Exception {
        provider("Telekom");
        serve();
        DataRushMainActivity activity = usageScreen();

        // The first press is consumed and only shows the hint.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals(activity.getString(R.string.message_double_click_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The second press ends the process, so it runs in a JVM of its own.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Drobolectric.usePreinstrumentedJars=false", "-Drobolectric.conscryptMode=OFF",
                "org.junit.runner.JUnitCore", BackTwice.class.getName()).redirectErrorStream(true).start();
        // The child's output is read in full before waitFor, then used as the assertion message so
        // a failure shows it.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
        // The child's shutdown hook prints this line, so Wi-Fi was back on when that JVM exited.
        assertTrue(output, output.contains("Wi-Fi on at exit: true"));
    }

    /** Run by the test above in a JVM of its own: the check screen finds Wi-Fi on and switches it off. */
    public static class BackTwice extends RobolectricBase {
        /**
         * Inside the child JVM, the check screen first switches Wi-Fi off.
         */
        @Test
        public void pressBackTwice() throws Exception {
            provider("Telekom");
            serve();
            network(true, false, true);
            Robolectric.buildActivity(DataRushCheckActivity.class).setup().get().findViewById(R.id.toggleButtonWifi).performClick();
            settle();
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            // The hook runs when the second back press ends the process and reports the Wi-Fi
            // state at that moment.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("Wi-Fi on at exit: " + wifi.isWifiEnabled())));
            DataRushMainActivity activity = Robolectric.buildActivity(DataRushMainActivity.class).setup().get();
            settle();

            KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
            // Two presses in a row: the first shows the hint, the second exits.
            activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
            activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        }
    }
}
