/*
 * Draws the small widget: always the 1x1 layout regardless of size, with a tap target to the check
 * activity and, for a valid model, a green or red used-data bar and the percentage. Unlike the
 * large widgets, it skips createViews and sets no background, text colour or icons.
 */
package de.rensarex.datarush.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import de.rensarex.datarush.R;
import de.rensarex.datarush.activity.DataRushCheckActivity;
import de.rensarex.datarush.callback.TaskCallback;
import de.rensarex.datarush.model.DataRushModel;

public class DataRushWidgetSmall extends DataRushWidgetLayoutAbstract {

    @Override
    protected RemoteViews createFallbackViews(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.data_rush_widget_small);
    }

    @Override
    protected TaskCallback getListener() {
        return this;
    }

    @Override
    protected void updateView(DataRushModel model, Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Built directly instead of through createViews, so resizing never changes this widget's
        // layout.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.data_rush_widget_1x1);
        views.setOnClickPendingIntent(
                R.id.data_rush_widget,
                PendingIntent.getActivity(
                        context,
                        0,
                        new Intent(context, DataRushCheckActivity.class),
                        0
                )
        );


        // A null model, as drawn when there is no cache, leaves the bars and percentage as the
        // layout defines them.
        if (null != model && model.isValid()) {
            // At or above the warning limit (85 by default), the red bar replaces the green one.
            if (model.getPercentUsed() >= this.getWarningLimit(appWidgetId)) {
                views.setProgressBar(R.id.progressBarRed, 100, model.getPercentUsed(), false);
                views.setViewVisibility(R.id.progressBarGreen, View.GONE);
                views.setViewVisibility(R.id.progressBarRed, View.VISIBLE);
            } else {
                views.setProgressBar(R.id.progressBarGreen, 100, model.getPercentUsed(), false);
                views.setViewVisibility(R.id.progressBarGreen, View.VISIBLE);
                views.setViewVisibility(R.id.progressBarRed, View.GONE);
            }

            views.setTextViewText(R.id.progressPercent, model.getPercentUsed() + "%");
        }

        // Pushed even without data, so the tap target is still installed.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }
}
