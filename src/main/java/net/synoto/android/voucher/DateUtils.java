package net.synoto.android.voucher;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as the server writes them: UTC wall-clock times (yyyy-MM-dd'T'HH:mm:ss'Z') held in a Date
 * read in the device's zone. toLocalTime turns one into the real instant, toUtc the other way.
 */
public class DateUtils {

    private static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final long CLOCK_TOLERANCE_MS = 60 * 1000L;

    public static Date now() {
        return toUtc(new Date());
    }

    public static Date getCurrentDate() {
        return now();
    }

    public static Date currentDate() {
        return now();
    }

    public static Date toUtc(Date date) {
        return new Date(date.getTime() - TimeZone.getDefault().getOffset(date.getTime()));
    }

    public static Date toLocalTime(Date date) {
        return new Date(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()));
    }

    /** A server date as a real instant for scripts; an unset date stays at the epoch. */
    public static Date normalizeDate(Date date) {
        if (date == null || date.getTime() == 0) {
            return new Date(0);
        }
        return toLocalTime(date);
    }

    public static Date parseExpiryDate(Date expiry) {
        return toLocalTime(expiry);
    }

    public static Date parseDate(Date expiry) {
        return parseExpiryDate(expiry);
    }

    /** @return the server date written in value ('T' or ' ' between date and time), or null. */
    public static Date parseDate(String value) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(value.replace('T', ' '));
        } catch (Exception e) {
            return null;
        }
    }

    public static Date parse(String value) {
        return parseDate(value);
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat(SERVER_FORMAT, Locale.US).format(date);
    }

    /** The local calendar day of date, at midnight UTC. */
    public static Date formatDay(Date date) {
        Calendar local = Calendar.getInstance();
        local.setTime(date);
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.clear();
        day.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        return day.getTime();
    }

    /** Instant millis from the server into a server date. */
    public static Date toDate(long millis) {
        return toUtc(new Date(millis));
    }

    public static long toEpochMillis(Date date) {
        return date.getTime();
    }

    public static long toMillis(Date date) {
        return toEpochMillis(date);
    }

    /** A last-seen time less the tolerance allowed for clock corrections. */
    public static Date adjustDate(Date date) {
        return new Date(date.getTime() - CLOCK_TOLERANCE_MS);
    }

    public static Date offsetDate(Date date, long days) {
        return addDays(date, (int) days);
    }

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMinutes(Date date, int minutes) {
        return add(date, Calendar.MINUTE, minutes);
    }

    public static Date addMonths(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }
}
