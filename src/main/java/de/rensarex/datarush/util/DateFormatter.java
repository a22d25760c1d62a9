package de.rensarex.datarush.util;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

public class DateFormatter {

    /**
     * Shared instance using the default pattern and locale.
     */
    public static final SimpleDateFormat DEFAULT_FORMAT = new SimpleDateFormat();

    /**
     * Parse a date string with the given format.
     *
     * @param date   Date
     * @param format String
     * @return Date
     */
    public static Date parseDate(String date, String format) {
        // Null or empty input returns null without parsing. A parse failure also returns null.
        if (null == date || date.isEmpty()) {
            return null;
        }

        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
            return simpleDateFormat.parse(date);
        } catch (Exception e) {
            Log.e("DataRush", "Exception: " + Log.getStackTraceString(e));

            return null;
        }
    }

    /**
     * Format a Date into a short time.
     *
     * @param thetime Date
     * @return String
     */
    public static String formatTime(Date thetime) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(thetime);
    }

    /**
     * Format a date relative to now if it lies within the last 72 hours,
     * otherwise with the default format.
     *
     * @param date Date
     * @return String
     */
    public static String formatRelative(Date date) {
        try {
            Calendar today = Calendar.getInstance(Locale.getDefault());
            // Cutoff is now minus 72 hours. Any date after it, including a future one, gets
            // PrettyTime's relative text. Older dates get DEFAULT_FORMAT.
            today.add(Calendar.HOUR, -72);
            if (today.getTime().before(date)) {
                PrettyTime p = new PrettyTime(Locale.getDefault());
                return p.format(date);
            }

            return DEFAULT_FORMAT.format(date).toString();
        } catch (Exception e) {
            Log.e("DataRush", "Exception: " + Log.getStackTraceString(e));
            return null;
        }
    }
}
