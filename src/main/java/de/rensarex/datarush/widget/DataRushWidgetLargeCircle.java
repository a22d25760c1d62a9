/*
 * Draws the circular variant of the large widget: a used-data bar coloured by the warning limit,
 * the percentage, usage and remaining time, plus a disk row and an update row that are hidden once
 * usage reaches 100%. Like the other large widget, it takes its RemoteViews from createViews and
 * fills data only for a valid model. It always applies the per-widget background, text colour and
 * tinted icons before pushing the result.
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

public class DataRushWidgetLargeCircle extends DataRushWidgetLayoutAbstract {

    @Override
    protected RemoteViews createFallbackViews(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.data_rush_widget_large_circle);
    }

    @Override
    protected TaskCallback getListener() {
        return this;
    }

    @Override
    protected void updateView(DataRushModel model, Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = createViews(context, appWidgetId);

        if (views instanceof RemoteViews) {
            // With FLAG_UPDATE_CURRENT, an existing matching PendingIntent is reused and takes
            // this intent's extras.
            views.setOnClickPendingIntent(
                    R.id.data_rush_widget,
                    PendingIntent.getActivity(
                            context,
                            0,
                            new Intent(context, DataRushCheckActivity.class),
                            PendingIntent.FLAG_UPDATE_CURRENT
                    )
            );

            if (model instanceof DataRushModel && model.isValid()) {
                // Same red/green split as the other widgets: usage at or above the warning limit
                // (85 by default) shows the red bar.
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
                views.setTextViewText(R.id.progressInfo, model.getInfo());
                views.setTextViewText(R.id.progressRemainingTime, model.getRemainingTime());

                // Below 100% the total and update rows are filled and shown; at 100% or more both
                // rows are hidden, so 99% shows them and 100% hides them.
                if (model.getPercentUsed() < 100) {
                    views.setTextViewText(R.id.progressInfoTotal, model.getTotalInfo());
                    views.setTextViewText(R.id.progressUpdate, model.getUpdateTime() + " Uhr");
                    views.setViewVisibility(R.id.diskRow, View.VISIBLE);
                    views.setViewVisibility(R.id.actualizeRow, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.diskRow, View.GONE);
                    views.setViewVisibility(R.id.actualizeRow, View.GONE);
                }
            }

            // Applied also for a null or invalid model, so the styling never depends on data.
            this.applyBackground(views, R.id.data_rush_widget, appWidgetId);
            this.applyTextColor(views, R.id.progressInfo, appWidgetId);
            this.applyTextColor(views, R.id.progressRemainingTime, appWidgetId);
            this.applyTextColor(views, R.id.progressInfoTotal, appWidgetId);
            this.applyTextColor(views, R.id.progressUpdate, appWidgetId);

            this.loadIcon(views, R.drawable.icon_hdd, R.id.iconDisk, appWidgetId);
            this.loadIcon(views, R.drawable.icon_clock, R.id.iconClock, appWidgetId);
            this.loadIcon(views, R.drawable.icon_download, R.id.iconDownload, appWidgetId);
            this.loadIcon(views, R.drawable.icon_refresh, R.id.iconActualize, appWidgetId);

            // Pushes the finished view to this widget id only.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
