/*
 * Converts between epoch milliseconds or seconds, packed decimal dates such as
 * year*10000+month*100+day, and display strings. Most methods read fields from a default-timezone
 * Calendar, zero-pad them by hand and concatenate, and the packed forms are parsed back into int
 * or long numbers. Hour output follows the device's 24-hour setting, read through App's context;
 * getAmPm returns an empty string in 24-hour mode or when there is no context, and callers use
 * that empty string to pick 24-hour formatting. The s2* methods widen seconds to milliseconds and
 * delegate, and the String overloads fall back to 0 when parsing fails.
 */
package net.zalsarix.app.util;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.zalsarix.app.App;

public class HTime {
    private final static String TAG = "HTime";

    public static int currentSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Returns the today, yesterday or tomorrow label, or strDays with {x} replaced by the day
     * count, then a space and the time. Dates two or more days back get weekday-day-month text
     * plus time. A non-positive ms gives "-".
     */
    @SuppressWarnings("SpellCheckingInspection")
    public static String ms2when(long ms, Locale locale, String strToday, String strTomorrow, String strYesterday, String strDays, String strOnday) {
        if (ms > 0) {
            long current = System.currentTimeMillis();
            int today = HTime.ms2Ymd(current);
            String when = "";
            if (today == HTime.ms2Ymd(ms)) {
                when += strToday;
            } else if (today == HTime.ms2Ymd(ms + 24*3600*1000)) {
                when += strYesterday;
            } else if (today == HTime.ms2Ymd(ms - 24*3600*1000)) {
                when += strTomorrow;
            } else {
                // Calendar days from today's midnight to the target day's midnight, rounded so a
                // 23- or 25-hour day still counts as one. Past days fall into the branch below.
                long daysTo = Math.round((ymd2ms(HTime.ms2Ymd(ms)) - ymd2ms(today)) / (24*3600*1000d));
                // Two days ahead gives daysTo 2, so "{x}" becomes "2". Past days return early with
                // the time already added, which is why they skip the shared append below.
                if (daysTo <= 0) {
                    // past dates fall back to the day/month text
                    when = HTime.ms2textDm(ms, locale) + " " + HTime.ms2textHmAmPm(ms);
                    return when;
                } else {
                    when += strDays.replace("{x}", daysTo + "");
                }
            }
            when += " " + HTime.ms2textHmAmPm(ms);
            return when;
        } else {
            return "-";
        }
    }

    /**
     * hhmm is packed as hours*100+minutes. For 1730, h is 17 and m is 30, giving (61200+1800)*1000
     * = 63000000 ms after midnight. The largest value, 2359, still fits in int arithmetic.
     */
    public static long hhmm2ms(int hhmm) {
        int h = hhmm / 100;
        int m = hhmm - h*100;
        return ((h*60*60 + m*60)*1000);
    }

    @SuppressWarnings("SpellCheckingInspection")
    public static String hhmm2Text(int hhmm) {
        int h = hhmm / 100;
        int m = hhmm - h*100;
        // 905 becomes "09:05".
        return (h > 9 ? h : "0"+h) + ":" + (m > 9 ? m : "0"+m);
    }

    public static int ms2Ymd(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        int month = cal.get(Calendar.MONTH)+1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // The four-digit year with padded month and day makes an eight-digit number, so two
        // instants have equal values exactly when they fall on the same calendar date in the
        // default timezone.
        return Integer.parseInt(""+cal.get(Calendar.YEAR)+(month > 9 ? month : "0"+month)+(day > 9 ? day : "0"+day));
    }

    @SuppressWarnings("unused")
    public static int ms2Ymd()  {
        return ms2Ymd(System.currentTimeMillis());
    }

    public static long ms2YmdHis(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        int month = cal.get(Calendar.MONTH)+1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        // The fourteen digits go beyond the int range, hence long.
        return Long.parseLong(""+cal.get(Calendar.YEAR)+(month > 9 ? month : "0"+month)+(day > 9 ? day : "0"+day)
                +(hour > 9 ? hour : "0"+hour)+(minute > 9 ? minute : "0"+minute)+(second > 9 ? second : "0"+second));
    }

    public static long ms2YmdHis()  {
        return ms2YmdHis(System.currentTimeMillis());
    }

    public static long ms2YmdHi(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        int month = cal.get(Calendar.MONTH)+1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        return Long.parseLong(""+cal.get(Calendar.YEAR)+(month > 9 ? month : "0"+month)+(day > 9 ? day : "0"+day)
                +(hour > 9 ? hour : "0"+hour)+(minute > 9 ? minute : "0"+minute));
    }

    public static long ms2YmdHi()  {
        return ms2YmdHi(System.currentTimeMillis());
    }

    public static String ms2YmdHisText(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);

        String amPm = getAmPm(ms);
        int month = cal.get(Calendar.MONTH)+1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // In 12-hour mode HOUR gives 0 to 11 and 0 is shown as 12, so 00:30 prints as 12:30 with
        // AM. Unlike ms2textHmAmPm, the hour is still zero-padded here.
        int hour = cal.get((amPm.equals("") ? Calendar.HOUR_OF_DAY : Calendar.HOUR));
        if (!amPm.equals("") && hour == 0) hour = 12;
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        return cal.get(Calendar.YEAR)+"."+(month > 9 ? month : "0"+month)+"."+(day > 9 ? day : "0"+day)
                +" "+(hour > 9 ? hour : "0"+hour)+":"+(minute > 9 ? minute : "0"+minute)+":"+(second > 9 ? second : "0"+second) + (!amPm.equals("") ? " " + amPm : "");
    }

    public static String s2YmdHisText(int s) {
        return ms2YmdHisText((long)s*1000);
    }

    public static String s2YmdHisText(String s) {
        long ms;
        try {
            // The input is parsed as int seconds, so non-numeric text or a value outside the int
            // range becomes 0, the epoch in local time.
            ms = (long)Integer.parseInt(s)*1000;
        } catch (Exception e) {
            android.util.Log.e(TAG, "s2YmdHisText, parseLong Exception: " + e.getMessage());
            ms = 0;
        }
        return ms2YmdHisText(ms);
    }

    public static String ms2YmdHisText(String ms) {
        long lms;
        try {
            lms = Long.parseLong(ms);
        } catch (Exception e) {
            android.util.Log.e(TAG, "ms2YmdHisText, parseLong Exception: " + e.getMessage());
            lms = 0;
        }
        return ms2YmdHisText(lms);
    }

    public static String ms2YmdHisText() {
        return ms2YmdHisText(System.currentTimeMillis());
    }

    public static String ms2text(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        return DateFormat.getLongDateFormat(App.getAppContext()).format(new Date(cal.getTimeInMillis()));
    }

    @SuppressWarnings("SpellCheckingInspection")
    public static String ms2textDm(long ms, Locale locale) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        return new SimpleDateFormat("EEE, d MMM", locale).format(new Date(cal.getTimeInMillis()));
    }

    public static String ms2textHm(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        // In 12-hour mode the hour is neither padded nor given a suffix. For 13:07 the result is
        // "1:07", while 24-hour mode gives "13:07".
        boolean use12hrFormat = !DateFormat.is24HourFormat(App.getAppContext());
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        if (use12hrFormat) {
            hours = cal.get(Calendar.HOUR);
            if (hours == 0) hours = 12;
        }
        int minutes = cal.get(Calendar.MINUTE);
        return (hours > 9 || use12hrFormat ? hours : "0"+hours) + ":" + (minutes > 9 ? minutes : "0"+minutes);
    }

    public static String ms2textHmAmPm(long ms) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        String amPm = getAmPm(ms);
        // Same hour rule as ms2textHm but with the suffix added, so 13:07 becomes "1:07 PM" and
        // 00:05 becomes "12:05 AM".
        int hours = cal.get((amPm.equals("") ? Calendar.HOUR_OF_DAY : Calendar.HOUR));
        if (!amPm.equals("") && hours == 0) hours = 12;
        int minutes = cal.get(Calendar.MINUTE);
        return (hours > 9 || !amPm.equals("") ? hours : "0"+hours) + ":" + (minutes > 9 ? minutes : "0"+minutes) + (!amPm.equals("") ? " " + amPm : "");
    }

    public static long ymd2ms(int ymd) {
        Calendar cal = Calendar.getInstance();
        int year = ymd / 10000;
        int monthday = ymd - year*10000;
        int month = monthday / 100;
        int day = monthday - month*100;
        // Local midnight of the packed date. Zeroing the milliseconds as well makes two results
        // differ by whole days apart from DST shifts, which ms2when rounds away.
        cal.set(year, month-1, day, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static String ymd2text(int ymd) {
        if (ymd > 0) {
            int year = ymd / 10000;
            int monthday = ymd - year * 10000;
            int month = monthday / 100;
            int day = monthday - month * 100;

            Calendar cal = Calendar.getInstance();
            // Only year, month and day are set, and the time of day stays at now, which the long
            // date format does not show.
            cal.set(year, month - 1, day);
            return DateFormat.getLongDateFormat(App.getAppContext()).format(new Date(cal.getTimeInMillis()));
        } else {
            return "-";
        }
    }

    /**
     * The argument of these s2* methods is in seconds. It is widened to long before multiplying
     * by 1000.
     */
    public static long s2YmdHis(int s) {
        return ms2YmdHis((long)s*1000);
    }

    public static int s2Ymd(int s) {
        return ms2Ymd((long)s*1000);
    }

    public static String s2text(int s) {
        return ms2text((long)s*1000);
    }

    public static String s2text(int s, String today, String yesterday) {
        int todayYmd = ms2Ymd();
        long ms = (long)s*1000;
        // Uses the same 24-hour shift as ms2when, with no tomorrow case; other days get the long
        // date.
        if (todayYmd == ms2Ymd(ms)) {
            return today;
        } else if (todayYmd == ms2Ymd(ms + 24*3600*1000)) {
            return yesterday;
        } else {
            return s2text(s);
        }
    }

    public static String s2textHm(int s) {
        return ms2textHm((long)s*1000);
    }

    public static String s2textHmAmPm(int s) {
        return ms2textHmAmPm((long)s*1000);
    }

    public static String s2textHmAmPm(String s) {
        int sInt;
        try {
            sInt = Integer.parseInt(s);
        } catch (Exception e) {
            android.util.Log.e(TAG, "s2textHmAmPm, parseLong Exception: " + e.getMessage());
            sInt = 0;
        }
        return s2textHmAmPm(sInt);
    }

    public static String getAmPm(long ms) {
        String amPm = "";
        // With no app context this returns "", so callers fall back to 24-hour output. Any
        // exception thrown while reading the setting also leaves "".
        if (App.getAppContext() == null) return "";
        try {
            if (!DateFormat.is24HourFormat(App.getAppContext())) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(ms);
                int hours = cal.get(Calendar.HOUR_OF_DAY);
                amPm = (hours >= 12 ? "PM" : "AM");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return amPm;
    }

    public static String ms2gmt(long ms) {
        Date dateObj = new Date();
        dateObj.setTime(ms);
        // The English locale and the GMT zone make the output the same whatever the device
        // settings.
        SimpleDateFormat df = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.ENGLISH);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df.format(dateObj);
    }

    public static String ms2mediumDateTime(long ms, Locale locale) {
        Date date = new Date(ms);
        java.text.DateFormat dateFormat = new SimpleDateFormat("d. MMM yyyy", locale);
        String dateResult = dateFormat.format(date);
        // The date part uses the given locale, but the time part uses the default locale's short
        // time format.
        java.text.DateFormat tf = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
        String timeResult = tf.format(date);
        return ucFirstLetters(dateResult + " - " + timeResult);
    }

    public static String ms2DateText(long ms, Locale locale) {
        Date date = new Date(ms);
        java.text.DateFormat dateFormat = new SimpleDateFormat("d. MMMM yyyy", locale);
        String dateResult = dateFormat.format(date);
        return ucFirstLetters(dateResult);
    }

    @SuppressWarnings("SpellCheckingInspection")
    public static String ms2Day(long ms, Locale locale) {
        Date date = new Date(ms);
        java.text.DateFormat dateFormat = new SimpleDateFormat("EEEE", locale);
        String dateResult = dateFormat.format(date);
        return ucFirstLetters(dateResult);
    }

    /**
     * A letter is capitalised only at the start or right after whitespace. "5. märz" becomes "5.
     * März", but in "a-b" the hyphen sets next to false, so the result is "A-b".
     */
    public static String ucFirstLetters(String s) {
        if (s == null) return null;
        boolean next = true;
        char[] sa = s.toCharArray();
        for (int i = 0; i < sa.length; ++i) {
            if (Character.isLetter(sa[i])) {
                if (next) {
                    sa[i] = Character.toUpperCase(sa[i]);
                }
                next = false;
            } else {
                next = Character.isWhitespace(sa[i]);
            }
        }
        return new String(sa);
    }

    public static int ymd2ymd(int year, int month, int day) {
        // Packs a date the same way ms2Ymd does. Month is 1 to 12, not Calendar's zero-based
        // month, so month 3 and day 5 add 305.
        return day + (month * 100) + (year * 10000);
    }
}
