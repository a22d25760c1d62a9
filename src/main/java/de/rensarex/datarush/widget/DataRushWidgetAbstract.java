/*
 * Base for the home-screen widgets: decides when to fetch fresh usage data, caches the last model,
 * and redraws every widget instance through the subclass's updateView. onUpdate stores the
 * context, manager and widget ids in fields that updateAll and the FetchTask callback read later,
 * so it has to run before any redraw. lastResult and lastUpdate are static, so every widget class
 * in the process shares one cache. Connectivity changes and the app's preference-change broadcast
 * both trigger onUpdate, and onDisabled clears all "Widget::" preferences.
 */
package de.rensarex.datarush.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import de.rensarex.datarush.R;
import de.rensarex.datarush.callback.DataResult;
import de.rensarex.datarush.callback.TaskCallback;
import de.rensarex.datarush.model.DataRushModel;
import de.rensarex.datarush.model.NetworkStatus;
import de.rensarex.datarush.preferences.PreferenceStore;
import de.rensarex.datarush.task.FetchTask;
import de.rensarex.datarush.util.ErrorLogger;

import java.util.Map;

public abstract class DataRushWidgetAbstract extends AppWidgetProvider implements TaskCallback {

    /**
     * Shared by every subclass and instance, and set even when the fetched model is invalid.
     */
    protected static DataRushModel lastResult;
    /**
     * Millisecond timestamp of the last finished fetch; -1 means none yet, which shouldRefresh
     * treats as stale.
     */
    protected static long lastUpdate = -1;
    protected Context context;
    protected AppWidgetManager appWidgetManager;
    protected int[] appWidgetIds;
    protected PreferenceStore prefs;

    public static void setLastResult(DataRushModel model) {
        lastResult = model;
    }

    public static DataRushModel getLastResult() {
        return lastResult;
    }

    @Override
    public void onFetchStart() {
    }

    @Override
    public void onTaskFinished(DataResult result) {
        // Any non-null result is cached and stamped, but only a valid one is drawn; an invalid one
        // stays cached and makes shouldRefresh return true on the next update.
        if (null != result) {
            DataRushModel model = (DataRushModel) result;

            if (model instanceof DataRushModel) {
                setLastResult(model);
                lastUpdate = System.currentTimeMillis();

                if (model.isValid()) {
                    updateAll(model);
                }
            }
        }
    }

    public PreferenceStore getPrefs() {
        // Built lazily from the context saved by onUpdate and reused afterwards, so before
        // onUpdate it would be built with a null context.
        if (null == this.prefs) {
            this.prefs = new PreferenceStore(this.getContext());
        }

        return this.prefs;
    }

    /**
     * Used where onUpdate may not have run, taking the context passed in instead of the stored
     * one.
     */
    public PreferenceStore createPrefs(Context context) {
        return new PreferenceStore(context);
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Pushes a layout sized for the new options at once, then onUpdate fills it with data for
        // this one widget.
        appWidgetManager.updateAppWidget(
                appWidgetId,
                this.createViews(context, appWidgetId)
        );

        this.onUpdate(context, appWidgetManager, new int[]{appWidgetId});
    }

    @Override
    public void onDisabled(Context context) {
        try {
            PreferenceStore prefs = this.createPrefs(context);

            // Deletes every key starting with "Widget::", which covers the per-widget colour and
            // limit settings of all widget classes, committing each removal separately; a failure
            // is only logged.
            for (Map.Entry<String, ?> entry : prefs.getPrefs().getAll().entrySet()) {
                String key = entry.getKey();

                if (key.startsWith("Widget::")) {
                    prefs.getEditor().remove(key).commit();
                }
            }
        }
        catch (Exception e) {
            ErrorLogger.logException(e, "DataRushWidgetAbstract::onDisabled");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Both connectivity changes and the app's own preference broadcast redraw every instance
        // of the concrete subclass, found through the class returned by getListener.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) || "de.rensarex.datarush.PREFERENCES_CHANGE".equals(action)) {
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
            final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getApplicationContext(), this.getListener().getClass()));
            if (null != appWidgetIds && appWidgetIds.length > 0) {
                this.onUpdate(context, appWidgetManager, appWidgetIds);
            }
        }

        // Always passed on, so the standard widget broadcasts still reach onUpdate and the other
        // framework callbacks.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // updateAll and the later FetchTask callback draw with these fields.
        this.context = context;
        this.appWidgetManager = appWidgetManager;
        this.appWidgetIds = appWidgetIds;

        boolean alwaysLoadInBackground = true;
        NetworkStatus networkStatus = NetworkStatus.getInstance(context);

        // A fetch starts only when the mobile connection is up and the cache is stale.
        // Otherwise the cached model is drawn, or null when there is none.
        if (true == alwaysLoadInBackground && true == networkStatus.isConnected()) {
            if (true == this.shouldRefresh()) {
                AsyncTask<Void, Void, DataRushModel> dataRushTask = new FetchTask(this);
                try {
                    // The result arrives later in onTaskFinished, which caches it and redraws
                    // through updateAll.
                    dataRushTask.execute();
                } catch (Exception e) {
                    ErrorLogger.logException(e, "DataRushWidgetAbstract::onUpdate");
                }
            } else if (null != this.getLastResult()) {
                this.updateAll(this.getLastResult());
            }
        } else if (null != this.getLastResult()) {
            this.updateAll(this.getLastResult());
        } else {
            // With no cache, each widget is drawn with a null model, and each subclass then writes
            // no usage data.
            this.updateAll(null);
        }
    }

    public void updateAll(DataRushModel model) {
        int N = this.appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            this.updateView(model, this.context, this.appWidgetManager, this.appWidgetIds[i]);
        }
    }

    protected abstract void updateView(DataRushModel model, Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    protected abstract RemoteViews createFallbackViews(Context context);

    protected RemoteViews createViews(Context context, int appWidgetId) {
        // Size options need Jelly Bean, so older versions always get the fallback layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return this.createFallbackViews(context);
        }

        RemoteViews views = null;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);

        // A missing width reads as 0, which widthToCells maps to one column and so to the 1x1
        // layout.
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

        int columns = this.widthToCells(minWidth);
        if (1 == columns) {
            views = new RemoteViews(context.getPackageName(), R.layout.data_rush_widget_1x1);
        } else if (2 == columns) {
            views = new RemoteViews(context.getPackageName(), R.layout.data_rush_widget_2x1);
        } else if (3 == columns) {
            views = new RemoteViews(context.getPackageName(), R.layout.data_rush_widget_3x1);
        } else if (4 <= columns) {
            views = this.createFallbackViews(context);
        }

        return views;
    }

    // Converts a widget width in dp into the number of occupied cells.
    protected int widthToCells(int newWidth) {
        // Returns the smallest c of at least 2 with 70*c - 30 >= width, minus one: 110 dp gives 1,
        // 111 dp gives 2, 250 dp gives 3.
        int columns = 2;

        while (((columns * 70) - 30) < newWidth) {
            columns++;
        }

        return columns - 1;
    }

    // Refresh unless a valid result is younger than 30 minutes.
    protected boolean shouldRefresh() {
        if (null != this.getLastResult() && getLastResult().isValid() && this.lastUpdate > 0) {
            // 60 * 30 * 1000 is 1,800,000 ms; a valid result fetched 31 minutes ago triggers a
            // refresh, one fetched 10 minutes ago does not.
            return (System.currentTimeMillis() - this.lastUpdate) > (60 * 30 * 1000);
        } else {
            return true;
        }
    }

    /**
     * Its class determines which widget ids onReceive looks up.
     */
    protected abstract TaskCallback getListener();
}
