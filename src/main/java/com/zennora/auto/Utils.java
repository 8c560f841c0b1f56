/*
 * Holds the string keys shared by the Flutter settings store and the native alarm code, and the
 * table that maps alarm keys to PendingIntent request codes. It also holds small formatters that
 * turn minute counts and 24-hour times into display text. The key map starts empty and is filled
 * by initializeMap, which MainActivity calls whenever it finds the map empty before a lookup.
 * Apart from getNextTime, which reads the current clock, the formatters depend only on their
 * argument.
 */
package com.zennora.auto;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Utils {
    /**
     * These two values equal the literals that MainActivity writes inline for the preferences file
     * name and the key prefix.
     */
    public static final String KEY_PREFIX = "flutter.";
    public static final String FLUTTER_SHARED_PREFS = "FlutterSharedPreferences";
    /**
     * The first four labels also serve as alarm keys in alarmKeyMap.
     */
    public static final String stop_after_minutes = "Stop WiFi after";
    public static final String start_after_minutes = "Start WiFi after";
    public static final String stop_at_time = "Stop WiFi at";
    public static final String start_at_time = "Start WiFi at";
    public static final String periodic_off_on = "Periodic off & on WiFi";

    public static final String stop_after_minutes_value = "stop_after_minutes_value";
    public static final String start_after_minutes_value = "start_after_minutes_value";
    public static final String stop_after_minutes_target_time = "stop_after_minutes_target_time";
    public static final String start_after_minutes_target_time = "start_after_minutes_target_time";

    public static final String stop_at_time_value = "stop_at_time_value";
    public static final String start_at_time_value = "start_at_time_value";
    public static final String stop_at_time_repeat = "stop_at_time_repeat";
    public static final String start_at_time_repeat = "start_at_time_repeat";

    public static final String periodic_off_value = "periodic_off_value";
    public static final String periodic_on_value = "periodic_on_value";
    public static final String periodic_off_on_notification = "periodic_off_on_notification";
    public static final String strictly_no_notifications = "strictly_no_notifications";
    public static final String periodic_run_on_locked_screen = "periodic_run_on_locked_screen";

    public static final String run_when_mobile_data_is_on_off = "run_when_mobile_data_is_on_off";

    public static final String is_restarted = "is_restarted";

    /**
     * A mutable static table shared across callers, filled lazily and read to get PendingIntent
     * request codes.
     */
    public static Map<String, Integer> alarmKeyMap = new HashMap<>();

    /**
     * "1" or less gives " minute". Any larger number, null or an empty string gives " minutes". A
     * non-numeric string throws NumberFormatException.
     */
    public static String getFormattedString(String minutes) {
        int minute = 2;
        if (minutes != null && !minutes.equals( "" ) && Integer.parseInt( minutes ) <= 1)
            minute = 1;
        return minute > 1 ? " minutes" : " minute";
    }

    public static String getNextTime(String minutes) {
        Calendar return_date;
        if (minutes != null && !minutes.equals( "" )) {
            return_date = Calendar.getInstance();
            int mnts = Integer.parseInt( minutes );
            // Calendar is lenient by default, so minutes past 59 roll into the hour: 10:50 plus 15
            // sets MINUTE to 65 and formats as 11:05 AM.
            return_date.set( Calendar.MINUTE, return_date.get( Calendar.MINUTE ) + mnts );
            SimpleDateFormat sdf = new SimpleDateFormat( "hh:mm aa" );
            return sdf.format( return_date.getTime() );
        }
        // A null or empty input is returned unchanged.
        return minutes;
    }

    public static String getTimeAmPm(String _24HourTime) {
        String am_pm;
        String hour;
        String min;
        String amPmTime = null;
        // The placeholder " HH:MM " and null both yield null.
        if (_24HourTime != null && !_24HourTime.equals( " HH:MM " )) {
            String[] s = _24HourTime.split( ":" );
            int hourInt = Integer.parseInt( s[0] );  // 24-hour

            if (hourInt < 12)    // before midday
                am_pm = "AM";
            else
                am_pm = "PM";

            // For example, "13:30" gives PM and hour 1, which is padded to "01:30 PM", and "0:5"
            // gives AM and hour 12, with the minute padded to "12:05 AM".
            hourInt = hourInt % 12;
            if (hourInt == 0)
                hourInt = 12;

            hour = Integer.toString( hourInt );
            // Prepends as many zeros as the value lacks to reach two characters, so "5" becomes
            // "05".
            hour = "00".substring( hour.length() ) + hour;
            min = s[1];
            min = "00".substring( min.length() ) + min;
            amPmTime = hour + ":" + min + " " + am_pm;
        }
        return amPmTime;
    }

    /**
     * Request codes 50 to 55 are distinct, so the six alarms never share or replace each other's
     * PendingIntent. Calling this again just rewrites the same pairs.
     */
    public static void initializeMap(){
        alarmKeyMap.put(stop_after_minutes, 50);
        alarmKeyMap.put(start_after_minutes, 51);
        alarmKeyMap.put(stop_at_time, 52);
        alarmKeyMap.put(start_at_time, 53);
        alarmKeyMap.put(periodic_off_value, 54);
        alarmKeyMap.put(periodic_on_value, 55);
    }
}
