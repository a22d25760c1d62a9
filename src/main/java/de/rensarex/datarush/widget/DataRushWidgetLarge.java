/*
 * Draws the large widget: a used-data bar, an optional time bar, text for usage, total, remaining
 * time and update time, and four icons. Colours come from the per-widget settings in
 * DataRushWidgetLayoutAbstract. The layout comes from createViews, so the widget's width chooses
 * between the grid layouts and this class's large layout. Usage data is written only for a valid
 * model, while background, text colour and icons are applied in every case before the widget is
 * pushed.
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

public class DataRushWidgetLarge extends DataRushWidgetLayoutAbstract {

    @Override
    protected RemoteViews createFallbackViews(Context context) {
        // Used below Jelly Bean and for widths of four or more cells.
        return new RemoteViews(context.getPackageName(), R.layout.data_rush_widget_large);
    }

    @Override
    protected TaskCallback getListener() {
        return this;
    }

    @Override
    protected void updateView(DataRushModel model, Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = createViews(context, appWidgetId);

        // Skips the whole update when createViews returned no layout.
        if (views instanceof RemoteViews) {
            // Tapping anywhere on the widget opens DataRushCheckActivity.
            views.setOnClickPendingIntent(
                    R.id.data_rush_widget,
                    PendingIntent.getActivity(
                            context,
                            0,
                            new Intent(context, DataRushCheckActivity.class),
                            0
                    )
            );

            if (model instanceof DataRushModel && model.isValid()) {
                // A value at or above the per-widget warning limit shows the red bar and hides the
                // green one; with the default limit of 85, 85% is red and 84% is green.
                if (model.getPercentUsed() >= this.getWarningLimit(appWidgetId)) {
                    views.setProgressBar(R.id.progressBarRed, 100, model.getPercentUsed(), false);
                    views.setViewVisibility(R.id.progressBarGreen, View.GONE);
                    views.setViewVisibility(R.id.progressBarRed, View.VISIBLE);
                } else {
                    views.setProgressBar(R.id.progressBarGreen, 100, model.getPercentUsed(), false);
                    views.setViewVisibility(R.id.progressBarGreen, View.VISIBLE);
                    views.setViewVisibility(R.id.progressBarRed, View.GONE);
                }

                // The time bars are touched only when the model has a time percentage; otherwise
                // they keep the state the layout defines.
                if (model.getPercentTime() != null) {
                    if (model.getPercentTime() >= this.getWarningLimit(appWidgetId)) {
                        views.setProgressBar(R.id.progressBarTimeRed, 100, model.getPercentTime(), false);
                        views.setViewVisibility(R.id.progressBarTimeGreen, View.GONE);
                        views.setViewVisibility(R.id.progressBarTimeRed, View.VISIBLE);
                    } else {
                        views.setProgressBar(R.id.progressBarTimeGreen, 100, model.getPercentTime(), false);
                        views.setViewVisibility(R.id.progressBarTimeGreen, View.VISIBLE);
                        views.setViewVisibility(R.id.progressBarTimeRed, View.GONE);
                    }
                }

                views.setTextViewText(R.id.progressPercent, model.getPercentUsed() + "%");

                if (model.getPercentTime() != null) {
                    views.setTextViewText(R.id.progressPercentTime, model.getPercentTime() + "%");
                }

                views.setTextViewText(R.id.progressInfo, model.getInfo());
                views.setTextViewText(R.id.progressInfoTotal, model.getTotalInfo());
                views.setTextViewText(R.id.progressRemainingTime, model.getRemainingTime());
                views.setTextViewText(R.id.progressUpdate, model.getUpdateTime() + " Uhr");
            }

            // Styling runs even without valid data, so an empty widget still shows the configured
            // background and colours.
            this.applyBackground(views, R.id.data_rush_widget, appWidgetId);
            this.applyTextColor(views, R.id.progressInfo, appWidgetId);
            this.applyTextColor(views, R.id.progressRemainingTime, appWidgetId);
            this.applyTextColor(views, R.id.progressInfoTotal, appWidgetId);
            this.applyTextColor(views, R.id.progressUpdate, appWidgetId);


            // Each icon is loaded through Picasso and tinted with the widget's text colour; see
            // loadIcon.
            this.loadIcon(views, R.drawable.icon_hdd, R.id.iconDisk, appWidgetId);
            this.loadIcon(views, R.drawable.icon_clock, R.id.iconClock, appWidgetId);
            this.loadIcon(views, R.drawable.icon_download, R.id.iconDownload, appWidgetId);
            this.loadIcon(views, R.drawable.icon_refresh, R.id.iconActualize, appWidgetId);

            // Pushes the bars, text and styling to this widget id.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
