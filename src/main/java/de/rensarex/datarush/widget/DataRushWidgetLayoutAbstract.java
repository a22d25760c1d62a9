/*
 * Adds per-widget styling on top of the base widget. Background colour, text colour and warning
 * limit are read from preferences under keys ending in the widget id, with resource colours and 85
 * as defaults. The icon and text helpers both use the text colour, so that one setting recolours
 * labels and icons together.
 */
package de.rensarex.datarush.widget;

import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.rensarex.datarush.R;
import de.rensarex.datarush.util.ColorTransform;
import de.rensarex.datarush.util.ErrorLogger;

public abstract class DataRushWidgetLayoutAbstract extends DataRushWidgetAbstract {

    public void applyBackground(RemoteViews view, int viewId, int appWidgetId) {
        view.setInt(viewId, "setBackgroundColor",
                this.getBackgroundColor(appWidgetId)
        );
    }

    public int getBackgroundColor(int appWidgetId) {
        // For widget 7 the key is "Widget::Background::Color::7"; onDisabled removes these keys
        // through their shared prefix.
        String key = "Widget::Background::Color::" + appWidgetId;
        return this.getPrefs().getInt(
                key,
                this.getContext().getResources().getColor(R.color.datarush_color_white_transparent)
        );
    }

    /**
     * Percentage at or above which the subclasses switch from the green bar to the red bar.
     */
    public int getWarningLimit(int appWidgetId) {
        String key = "Widget::Limit::Warning::" + appWidgetId;
        return this.getPrefs().getInt(
                key,
                85
        );
    }

    public int getTextColor(int appWidgetId) {
        String key = "Widget::Text::Color::" + appWidgetId;

        return this.getPrefs().getInt(
                key,
                this.getContext().getResources().getColor(R.color.datarush_color_dark)
        );
    }

    public void loadIcon(RemoteViews views, int iconId, int viewId, int appWidgetId) {
        int[] appWidgetIds = {appWidgetId};

        // Picasso loads the drawable, tints it through ColorTransform, and writes it into the
        // RemoteViews for just this widget id once it is ready.
        RequestCreator creator = Picasso.get().load(iconId);
        creator.transform(new ColorTransform(this.getTextColor(appWidgetId)));

        creator.into(views, viewId, appWidgetIds);
    }

    public void applyTextColor(RemoteViews view, int viewId, int appWidgetId) {
        // A failure here is only logged, and the rest of the widget update continues.
        try {
            view.setTextColor(
                    viewId,
                    this.getTextColor(appWidgetId)
            );
        } catch (Exception e) {
            ErrorLogger.logException(e, "DataRushWidgetLayoutAbstract::setTextColor");
        }
    }
}
