/*
 * Places real widget receivers on a Robolectric home screen and checks what they draw after
 * update, connectivity, preference, resize and disable broadcasts. place() binds a fresh id with a
 * minimum width, send() delivers an intent straight to the receiver of one class and drains the
 * main looper, and await() polls until the asynchronous fetch and image loading have reached the
 * views. Views are read back through the AppWidgetManager shadow, and the layout id comes from its
 * private record of the last RemoteViews. Per-widget settings are the preference keys ending in
 * the widget id.
 */
package de.rensarex.datarush.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import de.rensarex.datarush.R;
import de.rensarex.datarush.RobolectricBase;
import de.rensarex.datarush.model.DataRushModel;
import de.rensarex.datarush.preferences.PreferenceStore;

/**
 * Native graphics mode lets the icon test below read real pixel values from the decoded bitmap.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataRushWidgetTest extends RobolectricBase {

    /**
     * Static and only ever incremented, so ids start at 100 and no two widgets placed in one JVM
     * share an id, nor their per-widget preference keys.
     */
    private static int nextId = 100;
    private AppWidgetManager manager;

    @Before
    public void home() {
        manager = AppWidgetManager.getInstance(app);
    }

    /** Places a widget of that receiver on the home screen with that width in dp. */
    private int place(Class<?> widget, int minWidth) {
        int id = nextId++;
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
        manager.bindAppWidgetIdIfAllowed(id, new ComponentName(app, widget), options);
        return id;
    }

    /** As the system does: to the manifest's receiver of that class alone (Robolectric's sendBroadcast
     *  would also hand it to every receiver whose filter has the action). */
    private void send(Class<?> widget, String action, int id) {
        // The id goes in both the one-element array and the single-id extra, alongside the options
        // stored for it by place() or updateAppWidgetOptions.
        Intent intent = new Intent(action).setClass(app, widget)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id})
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, manager.getAppWidgetOptions(id));
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // Exact class match, so receivers of any other class, subclasses included, never get
            // the intent.
            if (widget == receiver.getBroadcastReceiver().getClass()) {
                receiver.getBroadcastReceiver().onReceive(receiver.getContext(), intent);
            }
        }
        // onReceive may post work to the main looper; idling runs that work before the test reads
        // the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The deadline is 30 s (30,000,000,000 ns); each round sleeps 50 ms of real time and then
     * advances the paused main looper by 50 ms.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + 30_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            Thread.sleep(50);
            // Also moves the clock on, which Picasso's dispatcher thread waits for to batch results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * Returns null while the widget has no view yet or lacks that child, so await() conditions can
     * poll it before the first draw.
     */
    private String text(int id, int viewId) {
        View view = shadowOf(manager).getViewFor(id);
        TextView text = view == null ? null : (TextView) view.findViewById(viewId);
        return text == null ? null : text.getText().toString();
    }

    private boolean visible(int id, int viewId) {
        return shadowOf(manager).getViewFor(id).findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /** The layout of the RemoteViews the widget pushed last (the shadow keeps it, unexposed). */
    private int layout(int id) {
        // widgetInfos maps a widget id to the shadow's per-widget record, whose lastRemoteViews
        // field holds what the widget last pushed.
        Map<Integer, Object> infos = ReflectionHelpers.getField(shadowOf(manager), "widgetInfos");
        return ReflectionHelpers.<RemoteViews>getField(infos.get(id), "lastRemoteViews").getLayoutId();
    }

    private void put(String key, int value) {
        // commit() writes synchronously, so the value is in place before the next broadcast.
        PreferenceStore.getInstance(app).getEditor().putInt(key, value).commit();
    }

    /**
     * Serves Telekom at 3,5 of 5 GB, hence 70% on all three sizes. Only the large widget gets a
     * text colour (blue), and its download icon is then checked to be tinted with it.
     */
    @Test
    public void updateOfEachWidgetFetchesAndDrawsUsageWithTintedIcons() throws Exception {
        serve("page", "telekom-status", "used", "3,5 GB", "total", "5 GB");
        provider("Telekom");
        network(false, false, true);
        int small = place(DataRushWidgetSmall.class, 40);
        int large = place(DataRushWidgetLarge.class, 300);
        int circle = place(DataRushWidgetLargeCircle.class, 300);
        put("Widget::Text::Color::" + large, 0xFF0000FF);

        send(DataRushWidgetSmall.class, AppWidgetManager.ACTION_APPWIDGET_UPDATE, small);
        send(DataRushWidgetLarge.class, AppWidgetManager.ACTION_APPWIDGET_UPDATE, large);
        send(DataRushWidgetLargeCircle.class, AppWidgetManager.ACTION_APPWIDGET_UPDATE, circle);
        await(() -> "70%".equals(text(small, R.id.progressPercent)) && "70%".equals(text(large, R.id.progressPercent))
                && "70%".equals(text(circle, R.id.progressPercent)));

        // The widgets' other texts are compared with the last model they drew from rather than
        // with literals.
        DataRushModel model = DataRushWidgetAbstract.getLastResult();
        for (int id : new int[]{large, circle}) {
            assertEquals(model.getInfo(), text(id, R.id.progressInfo));
            assertEquals(model.getTotalInfo(), text(id, R.id.progressInfoTotal));
            assertEquals(model.getRemainingTime(), text(id, R.id.progressRemainingTime));
            assertEquals(model.getUpdateTime() + " Uhr", text(id, R.id.progressUpdate));
            assertTrue(visible(id, R.id.progressBarGreen));
        }
        assertEquals(model.getPercentTime() + "%", text(large, R.id.progressPercentTime));

        ImageView icon = (ImageView) shadowOf(manager).getViewFor(large).findViewById(R.id.iconDownload);
        await(() -> icon.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Pixels with alpha below 0xFF are left out; every fully opaque pixel must be exactly the
        // text colour 0xFF0000FF, so the whole icon was tinted.
        int[] opaque = Arrays.stream(pixels).filter(pixel -> pixel >>> 24 == 0xFF).distinct().toArray();
        assertArrayEquals(new int[]{0xFF0000FF}, opaque);
    }

    /**
     * A warning limit of 71 keeps 70% on the green bar; lowering it to 70 turns every widget red,
     * so reaching the limit exactly already counts.
     */
    @Test
    public void connectivityAndPreferencesChangeRedrawWithEachWidgetsOwnLimitAndColours() throws Exception {
        serve("page", "telekom-status", "used", "3,5 GB", "total", "5 GB");
        provider("Telekom");
        network(false, false, true);
        int[] ids = {place(DataRushWidgetSmall.class, 40), place(DataRushWidgetLarge.class, 300),
                place(DataRushWidgetLargeCircle.class, 300)};
        for (int id : ids) {
            put("Widget::Limit::Warning::" + id, 71);
        }

        // A connectivity change alone makes all three placed widgets fetch and redraw, without a
        // direct update broadcast.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> Arrays.stream(ids).allMatch(id -> "70%".equals(text(id, R.id.progressPercent))));
        for (int id : ids) {
            assertTrue(visible(id, R.id.progressBarGreen) && !visible(id, R.id.progressBarRed));
            put("Widget::Limit::Warning::" + id, 70);
            put("Widget::Background::Color::" + id, 0xFF00FF00);
            put("Widget::Text::Color::" + id, 0xFF0000FF);
        }

        // The preferences-change broadcast names only ids[1], yet all three widgets are expected
        // to redraw with their own new limit; a main-looper idle is enough here, with no polling.
        app.sendBroadcast(new Intent("de.rensarex.datarush.PREFERENCES_CHANGE").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[1]));
        shadowOf(Looper.getMainLooper()).idle();
        for (int id : ids) {
            assertTrue(visible(id, R.id.progressBarRed) && !visible(id, R.id.progressBarGreen));
        }
        for (int id : new int[]{ids[1], ids[2]}) { // the small one draws no colours
            View view = shadowOf(manager).getViewFor(id);
            assertEquals(0xFF00FF00, ((ColorDrawable) view.getBackground()).getColor());
            assertEquals(0xFF0000FF, ((TextView) view.findViewById(R.id.progressInfo)).getCurrentTextColor());
        }
    }

    @Test
    public void resizePicksTheLayoutByWidth() {
        // 110 and 111 straddle the switch from the 1x1 to the 2x1 layout; 181 and 251 are the
        // widths checked for 3x1 and large.
        int[][] widthToLayout = {
                {110, R.layout.data_rush_widget_1x1}, {111, R.layout.data_rush_widget_2x1},
                {181, R.layout.data_rush_widget_3x1}, {251, R.layout.data_rush_widget_large}};
        int id = place(DataRushWidgetLarge.class, 300);
        for (int[] row : widthToLayout) {
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, row[0]);
            manager.updateAppWidgetOptions(id, options);
            send(DataRushWidgetLarge.class, AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, id);
            assertEquals("width " + row[0], row[1], layout(id));
        }
        // The circle receiver at the large width picks its own circle layout rather than the plain
        // large one.
        int circle = place(DataRushWidgetLargeCircle.class, 251);
        send(DataRushWidgetLargeCircle.class, AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, circle);
        assertEquals(R.layout.data_rush_widget_large_circle, layout(circle));
    }

    /**
     * ACTION_APPWIDGET_DISABLED with id 0 still drops the per-widget keys of widget 5, which was
     * never placed, while the active provider setting survives.
     */
    @Test
    public void removingTheLastWidgetClearsTheWidgetSettingsOnly() {
        provider("Telekom");
        put("Widget::Limit::Warning::5", 70);
        put("Widget::Text::Color::5", 0xFF0000FF);

        send(DataRushWidgetSmall.class, AppWidgetManager.ACTION_APPWIDGET_DISABLED, 0);

        PreferenceStore prefs = PreferenceStore.getInstance(app);
        assertFalse(prefs.getPrefs().contains("Widget::Limit::Warning::5"));
        assertFalse(prefs.getPrefs().contains("Widget::Text::Color::5"));
        assertNotNull(prefs.getString("DataRushProviderManager::ActiveProvider"));
    }
}
