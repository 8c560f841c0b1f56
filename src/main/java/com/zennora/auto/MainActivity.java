/*
 * Bridges a Flutter UI to Android alarm, Wi-Fi and mobile-data services over one method channel.
 * Each channel call is dispatched by method name to a helper that either toggles a radio or
 * schedules or cancels an RTC_WAKEUP broadcast to AlarmReceiver. Every alarm's PendingIntent
 * request code comes from the static Utils.alarmKeyMap, which each alarm helper fills first if it
 * is empty. Because of this, setting an alarm and later cancelling it under the same key address
 * the same PendingIntent. Repeat flags and periodic durations are read from the shared preferences
 * file that the Flutter plugin writes.
 */
package com.zennora.auto;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zennora.auto.receiver.AlarmReceiver;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.Calendar;
import java.util.Date;

public class MainActivity extends FlutterActivity {
    private static final String TAG = "AlarmMainActivity";
    /**
     * The Dart side must open a MethodChannel with exactly this name, or none of the calls below
     * reach this handler.
     */
    private static final String CHANNEL = "wifi.native/helper";


    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        // Registers the generated plugins with this engine before the custom channel handler is
        // attached.
        GeneratedPluginRegistrant.registerWith( flutterEngine );

        // The handler runs once per incoming call, and each branch replies exactly once through
        // result. Unknown names get notImplemented, so the Dart future completes with an error
        // instead of waiting forever.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                if (call.method.equals( "setMinuteAlarm" )) {
                    String key = call.argument( "key" );
                    String minutes = call.argument( "minutes" );
                    result.success( setMinuteAlarm( key, minutes ) );
                }
                else if (call.method.equals( "setAtAlarm" )) {
                    String key = call.argument( "key" );
                    String minutes = call.argument( "minutes" );
                    // Like setMinuteAlarm, this reads the "minutes" argument as an
                    // epoch-millisecond string, not as a count of minutes.
                    result.success( setAtAlarm(MainActivity.this, key, minutes) );
                }
                else if(call.method.equals( "setPeriodicAlarm" )) {
                    String key = call.argument( "key" );
                    result.success( setPeriodicAlarm( getApplicationContext(), key) );
                }
                else if (call.method.equals( "cancelAlarm" )) {
                    String key = call.argument( "key" );
                    result.success(cancelAlarm( getApplicationContext(), key ));
                }
                else if (call.method.equals( "changeWiFiStatus" )) {
                    result.success(changeWiFiStatus());
                }
                else if (call.method.equals( "getWiFiStatus" )) {
                    result.success(getWiFiStatus());
                }
                else if (call.method.equals( "setMobileDataStatus" )) {
                    // The argument is unboxed to a primitive boolean, so Dart must send a non-null
                    // bool here.
                    result.success(setMobileDataStatus(MainActivity.this, call.argument( "isOn" )));
                }
                else {
                    result.notImplemented();
                }
            }
        } );
    }

    /**
     * The channel's "minutes" argument carries an absolute epoch time in milliseconds, and it is
     * used directly as the RTC_WAKEUP trigger time.
     */
    private String setMinuteAlarm(String key, String timeInMillis) {
        long targetTime;
        if(Utils.alarmKeyMap == null || Utils.alarmKeyMap.isEmpty()){
            Utils.initializeMap();
        }

        // The key must be one of the six keys that initializeMap stores, since unboxing the lookup
        // of any other key throws. The request code it yields keeps this alarm's PendingIntent
        // apart from the other five.
        int id = Utils.alarmKeyMap.get( key ) ;

        //Create intent to call AlarmReceiver class.
        Intent notificationIntent = new Intent( MainActivity.this, AlarmReceiver.class );
        notificationIntent.putExtra( "key", key );

        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same request code and
        // intent and replaces its extras. Setting the same key again therefore moves the one
        // pending alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( MainActivity.this, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService( Context.ALARM_SERVICE );

        // A string that is not a plain long throws NumberFormatException here, before anything is
        // scheduled.
        targetTime = Long.parseLong( timeInMillis );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //if API is greater than KitKat setExact() is available.
            alarmManager.setExact( AlarmManager.RTC_WAKEUP, targetTime, pendingIntent );
        }
        else {
            //if API is lower than KitKat, use set()
            alarmManager.set( AlarmManager.RTC_WAKEUP, targetTime, pendingIntent );
        }
        // The reply is the String "true", not a boolean, so the Dart side receives a string.
        return "true";
    }

    /**
     * Static so that it depends only on the passed context. timeInMillis is an epoch time, as in
     * setMinuteAlarm.
     */
    public static String setAtAlarm(Context mContext, String key, String timeInMillis) {
        // This is the file the Flutter shared_preferences plugin writes, and its keys carry the
        // "flutter." prefix.
        SharedPreferences prefs = mContext.getSharedPreferences( "FlutterSharedPreferences", Context.MODE_PRIVATE );

        if(Utils.alarmKeyMap == null || Utils.alarmKeyMap.isEmpty()){
            Utils.initializeMap();
        }

        int id = Utils.alarmKeyMap.get( key );

        //Create intent to call AlarmReceiver class.
        Intent notificationIntent = new Intent( mContext, AlarmReceiver.class );
        notificationIntent.putExtra( "key", key );

        PendingIntent pendingIntent = PendingIntent.getBroadcast( mContext, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );

        AlarmManager alarmManager = (AlarmManager) mContext.getApplicationContext().getSystemService( Context.ALARM_SERVICE );

        long targetTime = Long.parseLong( timeInMillis );
        Log.d( TAG, "Setting "+key+" at " + new Date( targetTime ) );
        // The repeat flag depends on the key: stop_at_time reads stop_at_time_repeat, and every
        // other key reads start_at_time_repeat. A missing flag means a one-time alarm.
        boolean is_repeating = prefs.getBoolean( "flutter." + (key.equals( Utils.stop_at_time ) ? Utils.stop_at_time_repeat : Utils.start_at_time_repeat), false );

        if (is_repeating) {
            // This repeats every INTERVAL_DAY from the first trigger, so a 07:30 target fires each
            // day near 07:30. From API 19 on, repeating alarms are inexact, so the delivery time
            // may drift.
            alarmManager.setRepeating( AlarmManager.RTC_WAKEUP, targetTime, AlarmManager.INTERVAL_DAY, pendingIntent );
            Log.d( TAG, "Setting repeating Alarm" );
        } else {

            Log.d( TAG, "Setting One time Alarm" );

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //if API is greater than KitKat setExact() is available.
                alarmManager.setExact( AlarmManager.RTC_WAKEUP, targetTime, pendingIntent );
            } else {
                //if API is lower than KitKat, use set()
                alarmManager.set( AlarmManager.RTC_WAKEUP, targetTime, pendingIntent );
            }
        }
        return "true";
    }


    /**
     * This flips the current Wi-Fi state and returns the state it asked for, not a state read back
     * after the call.
     */
    private boolean changeWiFiStatus() {
        boolean status;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService( Context.WIFI_SERVICE );
        boolean isWifiEnabled = wifiManager.isWifiEnabled();
        if(isWifiEnabled) {
            status = false;
            wifiManager.setWifiEnabled( false );
        }
        else {
            status = true;
            wifiManager.setWifiEnabled( true );
        }

        return status;
    }

    private boolean getWiFiStatus() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService( Context.WIFI_SERVICE );
        return wifiManager.isWifiEnabled();
    }

    /**
     * Returns whether mobile data now stands as asked. TelephonyManager.setDataEnabled needs API
     * 26; below that nothing changes and it returns false.
     */
    public static boolean setMobileDataStatus(Context context, boolean isOn) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
        telephonyManager.setDataEnabled( isOn );
        return telephonyManager.isDataEnabled() == isOn;
    }

    public static  String setPeriodicAlarm( Context mContext, String key) {
        long targetTime;
        // The interval in minutes. It stays 1 when the preference is absent or cannot be parsed.
        long time=1;

        SharedPreferences prefs = mContext.getSharedPreferences( "FlutterSharedPreferences", Context.MODE_PRIVATE );
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService( Context.ALARM_SERVICE );

        if(Utils.alarmKeyMap == null || Utils.alarmKeyMap.isEmpty()){
            Utils.initializeMap();
        }
        int id;
        // Only periodic_off_value selects the off duration and its request code. Any other key,
        // periodic_on_value included, takes the on duration and request code 55.
        if(key.equals( Utils.periodic_off_value )) {
            id = Utils.alarmKeyMap.get( Utils.periodic_off_value );
            try {
                // getString throws ClassCastException when the value was stored as another type,
                // so the catch covers that case as well as a parse failure.
                String timeString = prefs.getString( "flutter."+Utils.periodic_off_value, "1" );
                time = Long.parseLong( timeString );
            } catch (Exception e) {
                // keep the default of one minute
            }
        }
        else {
            id = Utils.alarmKeyMap.get( Utils.periodic_on_value );
            try {
                String timeString = prefs.getString( "flutter."+Utils.periodic_on_value, "1" );
                time = Long.parseLong( timeString );
            } catch (Exception e) {
                // keep the default of one minute
            }
        }

        Calendar calendar = Calendar.getInstance();
        // Seconds are zeroed but milliseconds are kept. For example, at 10:03:27 with time 5, the
        // target is 10:03:00 plus 300000 ms, which is 10:08:00 plus the leftover milliseconds.
        calendar.set( Calendar.SECOND, 0 );
        targetTime = calendar.getTimeInMillis() + (time * 60 * 1000);
        Log.d( TAG, "Setting: " + new Date(targetTime )+"  Code: "+targetTime );

        Intent intent = new Intent( mContext, AlarmReceiver.class );
        // The caller's own key is carried in the extra, and it can differ from the map key that
        // supplied the request code.
        intent.putExtra( "key", key );
        PendingIntent pendingIntent = PendingIntent.getBroadcast( mContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //if API is greater than KitKat setExact() is available.
            alarmManager.setExact( AlarmManager.RTC_WAKEUP, targetTime, pendingIntent );
        } else {
            //if API is lower than KitKat, use set()
            alarmManager.set( AlarmManager.RTC_WAKEUP, targetTime, pendingIntent );
        }

        return "true";

    }

    public static boolean cancelAlarm( Context mContext, String key) {

        if(Utils.alarmKeyMap == null || Utils.alarmKeyMap.isEmpty()){
            Utils.initializeMap();
        }

        // The same key rule applies as when setting the alarm, so cancelling under a key picks the
        // request code that alarm was scheduled with.
        int id = Utils.alarmKeyMap.get( key );
        //Create intent to call AlarmReceiver class.
        Intent notificationIntent = new Intent( mContext, AlarmReceiver.class );
        // This intent has no extras but still matches the scheduled one, because PendingIntent
        // matching compares component, action, data, type and categories and ignores extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( mContext, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService( Context.ALARM_SERVICE );

        alarmManager.cancel( pendingIntent );
        Log.d( TAG, "Alarm cancelled successfully code: "+id+" key: "+key );
        // Reports true even when nothing was pending under this key, since AlarmManager.cancel
        // does nothing when no alarm matches.
        return true;
    }



}
