/*
 * Formats a Date as text, either with the device's short date and time formats taken from a
 * Context or with any given java.text.DateFormat.
 */
package pt.cytafen.core.ggutils;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

public class GGDateTimeUtils {

    /**
     * Date and time in the phone's own short formats, e.g. "17/12/2026 10:20".
     */
    public static String getFormatedDateTime(Context ctx, Date date) {
        return DateFormat.getDateFormat(ctx).format(date) + " " + DateFormat.getTimeFormat(ctx).format(date);
    }

    /**
     * The caller's format decides locale and time zone; nothing here changes them.
     */
    public static String getFormatedDate(java.text.DateFormat format, Date date) {
        return format.format(date);
    }
}
