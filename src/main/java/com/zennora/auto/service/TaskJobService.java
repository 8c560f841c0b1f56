/*
 * Performs one WiFi timer action per job, chosen by the job's "key" extra. The four timer keys
 * turn WiFi off or on once their enable flag in the Flutter shared-preferences store is set. The
 * two periodic keys alternate WiFi off and on, and each one schedules the opposite phase through
 * MainActivity.setPeriodicAlarm, which keeps the cycle going. One-shot timers clear their flag
 * afterwards, while clock-time timers stay armed when their repeat flag is set. Notifications use
 * ids from Utils.alarmKeyMap. All preference edits are committed at the end, before stopSelf.
 */
package com.zennora.auto.service;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zennora.auto.MainActivity;
import com.zennora.auto.R;
import com.zennora.auto.Utils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TaskJobService extends JobService {

    private static final String TAG = "TaskJobService";

    /**
     * Assigned in doWork; showNotifications reads it, so it must run only after doWork has set
     * this field, otherwise the field is still null.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Returns false without acting when WiFi is already in the requested state. It returns true
     * whenever setWifiEnabled was called, whatever that call reports. The callers here ignore the
     * result.
     */
    public static boolean changeWiFiStatus(Context context, boolean shouldEnable) {
        WifiManager wm = (WifiManager) context.getSystemService(WIFI_SERVICE);
        if (wm.isWifiEnabled() == shouldEnable) {
            Log.d(TAG, "No change in WiFi status: " + shouldEnable);
            return false;
        } else {
            Log.d(TAG, "Changing WiFi status to: " + shouldEnable);
            wm.setWifiEnabled(shouldEnable);
            return true;
        }
    }

    private void doWork(String alarmkey) {
        Log.d(TAG, "WiFi Service called");
        Context context = this.getApplicationContext();
        sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Only the two stop branches consult this gate; starting WiFi is never held back by it.
        boolean shouldChangeWiFiStatus = true;

        // Pre-Checks
        if (sharedPreferences.getBoolean("flutter.run_when_mobile_data_is_on_off", false)) {
            // With the option on and API 26+, WiFi is not turned off while mobile data is enabled.
            // Below API 26 the gate stays true, so the stop timers always act.
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                shouldChangeWiFiStatus = !telephonyManager.isDataEnabled();
            }
        }

        // Each alarm key doubles as its preference name after the "flutter." prefix. An unknown
        // key matches no case and only commits and stops. A null key makes the string switch throw
        // NullPointerException.
        switch (alarmkey) {

            case "Stop WiFi after" : {
                // A disabled timer whose alarm still fires does nothing here.
                boolean isTimerOn = sharedPreferences.getBoolean("flutter."+alarmkey, false);
                if (isTimerOn) {
                    String stopAfterMinVal = sharedPreferences.getString("flutter.stop_after_minutes_value", "");
                    if (shouldChangeWiFiStatus) {
                        changeWiFiStatus(this, false);
                        Log.d(TAG, "WiFi has been disabled: " + alarmkey);
                        String msgBody = "WiFi was set to be disabled at " + sharedPreferences.getString("flutter.stop_after_minutes_target_time", "") + ".";
                        showNotifications(Utils.alarmKeyMap.get(alarmkey), "Stop WiFi after " + stopAfterMinVal + Utils.getFormattedString(stopAfterMinVal), msgBody);
                    } else {
                        Log.d(TAG, "mobile data is on. do not turn off the WiFi: " + alarmkey);
                        // The user is told the stop was skipped, yet the timer below is still
                        // cleared, so it will not retry.
                        showNotifications(Utils.alarmKeyMap.get(alarmkey), "Stop WiFi after " + stopAfterMinVal + Utils.getFormattedString(stopAfterMinVal), "As mobile data is on, app did not turn off your WiFi.");
                    }
                    // Cleared in both outcomes, making this timer strictly one-shot.
                    editor.putBoolean("flutter."+alarmkey, false);
                    editor.putString("flutter.stop_after_minutes_target_time", null);
                }
                break;

            }

            case "Start WiFi after" : {
                boolean isTimerOn = sharedPreferences.getBoolean("flutter."+alarmkey, false);
                if (isTimerOn) {
                    // The start branch ignores the mobile-data gate and always requests WiFi on.
                    changeWiFiStatus(this, true);
                    Log.d(TAG, "WiFi has been enabled: " + alarmkey);
                    String msgBody = "WiFi was set to be enabled at " + sharedPreferences.getString("flutter.start_after_minutes_target_time", "") + ".";
                    // These edits are only staged; they are stored by the commit after the switch.
                    editor.putBoolean("flutter."+alarmkey, false);
                    editor.putString("flutter.start_after_minutes_target_time", null);
                    String startAfterMinVal = sharedPreferences.getString("flutter.start_after_minutes_value", "");
                    showNotifications(Utils.alarmKeyMap.get(alarmkey), "Start WiFi after " + startAfterMinVal + Utils.getFormattedString(startAfterMinVal), msgBody);
                }
                break;
            }

            case "Stop WiFi at" : {
                boolean isTimerOn = sharedPreferences.getBoolean("flutter."+alarmkey, false);
                if (isTimerOn) {
                    // The same formatted time is used in the title and the body of the
                    // notification.
                    String timeVal = Utils.getTimeAmPm(sharedPreferences.getString("flutter.stop_at_time_value", null));
                    if (shouldChangeWiFiStatus) {
                        changeWiFiStatus(this, false);
                        Log.d(TAG, "WiFi has been disabled: " + alarmkey);
                        Log.d(TAG, "Disabling Stop WiFi at alarm");
                        String msgBody = "WiFi was set to be disabled at " + timeVal + ".";
                        showNotifications(Utils.alarmKeyMap.get(alarmkey), "Stop WiFi at " + timeVal, msgBody);

                    } else {
                        Log.d(TAG, "mobile data is on. do not turn off the WiFi: " + alarmkey);
                        showNotifications(Utils.alarmKeyMap.get(alarmkey), "WiFi was not disabled by WiFi timer", "As mobile data is on, app did not turn off your WiFi.");
                    }

                    // Without the repeat flag the timer is one-shot: both its flag and its alarm
                    // are cleared. With repeat set, both are left in place.
                    if (!sharedPreferences.getBoolean("flutter.stop_at_time_repeat", false)) {
                        editor.putBoolean("flutter."+alarmkey, false);
                        MainActivity.cancelAlarm(this, "Stop WiFi at");
                    }
                }
                break;
            }

            case "Start WiFi at" : {
                boolean isTimerOn = sharedPreferences.getBoolean("flutter."+alarmkey, false);
                if (isTimerOn) {
                    changeWiFiStatus(this, true);
                    // Clearing the flag before the notification is posted changes nothing, since
                    // nothing is written until the final commit.
                    if (!sharedPreferences.getBoolean("flutter.start_at_time_repeat", false)) {
                        editor.putBoolean("flutter."+alarmkey, false);
                        MainActivity.cancelAlarm(this, "Start WiFi at");
                        Log.d(TAG, "Disabling Start WiFi at alarm");
                    }
                    Log.d(TAG, "WiFi has been enabled: " + alarmkey);
                    String timeVal = Utils.getTimeAmPm(sharedPreferences.getString("flutter.start_at_time_value", null));
                    String msgBody = "WiFi was set to be enabled at " + timeVal + ".";
                    showNotifications(Utils.alarmKeyMap.get(alarmkey), "Start WiFi at " + timeVal, msgBody);
                }
                break;
            }

            // A periodic key acts only while the periodic master flag is on. If it is off, no next
            // phase is scheduled, so the off/on chain ends here.
            case "periodic_off_value": {
                boolean isScreenLocked = isScreenLocked();
                boolean isPeriodicWiFiOn = sharedPreferences.getBoolean("flutter.Periodic off & on WiFi", false);
                boolean periodicRunOnScreenLocked = sharedPreferences.getBoolean("flutter.periodic_run_on_locked_screen", false);
                // Missing key defaults to true, so periodic notifications are on unless explicitly
                // disabled.
                boolean periodicOffOnNotification = sharedPreferences.getBoolean("flutter.periodic_off_on_notification", true);

                if (isPeriodicWiFiOn) {
                    // When the option to run only on a locked screen is set and the screen is
                    // unlocked, this phase is skipped but the next phase is still scheduled, so
                    // the cycle keeps its rhythm.
                    if (periodicRunOnScreenLocked && !isScreenLocked) {
                        Log.d(TAG, "Screen is not locked "+alarmkey);
                    } else {
                        changeWiFiStatus(this, false);
                        Log.d(TAG, "Periodic OFF WiFi has been disabled:=> " + alarmkey);
                        if (periodicOffOnNotification) {
                            // Falls back to "1" when unset, giving a title like "WiFi Timer
                            // (Periodic OFF 1...)" with Utils.getFormattedString's suffix.
                            String offValue = sharedPreferences.getString("flutter.periodic_off_value", "1");
                            String nextTime = Utils.getNextTime(offValue);
                            String msgBody = "WiFi will be enabled at " + nextTime + ".";
                            showNotifications(Utils.alarmKeyMap.get("periodic_off_value"), "WiFi Timer (Periodic OFF " + offValue + Utils.getFormattedString(offValue) + ")", msgBody);
                        }
                    }
                    // Hands off to the on phase; the on case below hands back to
                    // "periodic_off_value", and together the two form the loop.
                    MainActivity.setPeriodicAlarm(this, "periodic_on_value");
                }
                break;
            }

            case "periodic_on_value": {
                boolean isScreenLocked = isScreenLocked();
                boolean isPeriodicWiFiOn = sharedPreferences.getBoolean("flutter.Periodic off & on WiFi", false);
                boolean periodicRunOnScreenLocked = sharedPreferences.getBoolean("flutter.periodic_run_on_locked_screen", false);
                boolean periodicOffOnNotification = sharedPreferences.getBoolean("flutter.periodic_off_on_notification", true);

                if (isPeriodicWiFiOn) {
                    if (periodicRunOnScreenLocked && !isScreenLocked) {
                        Log.d(TAG, "Screen is not locked "+alarmkey);
                    } else {
                        changeWiFiStatus(this, true);
                        Log.d(TAG, "Periodic ON WiFi has been disabled:=> " + alarmkey);
                        if (periodicOffOnNotification) {
                            Log.d(TAG, "Show Notificaiton " + alarmkey);
                            String onValue = sharedPreferences.getString("flutter.periodic_on_value", "1");
                            String nextTime = Utils.getNextTime(onValue);
                            String msgBody = "WiFi will be disabled at " + nextTime + ".";
                            // Reuses the off phase's notification id, so each phase's notice
                            // replaces the other's rather than stacking.
                            showNotifications(Utils.alarmKeyMap.get("periodic_off_value"), "WiFi Timer (Periodic ON " + onValue + Utils.getFormattedString(onValue) + ")", msgBody);
                        }
                    }
                    MainActivity.setPeriodicAlarm(this, "periodic_off_value");
                }
                break;
            }
        }

        // Update Shared Preference
        editor.commit();

        // kill yourself
        stopSelf();
    }

    /**
     * Uses isDeviceLocked on API 22+ and isKeyguardLocked on API 16–21. It returns false on older
     * versions, which there counts as unlocked.
     */
    public boolean isScreenLocked() {
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        boolean status = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            status = km.isDeviceLocked();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            status = km.isKeyguardLocked();
        }
        return status;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // The key comes from the job's extras bundle; if absent it is null, and the switch in
        // doWork then throws.
        String key = params.getExtras().getString("key");
        Log.d(TAG, "Job Started: " + key);
        // Must run before doWork, because every branch that notifies looks up its id in
        // Utils.alarmKeyMap.
        Utils.initializeMap();
        doWork(key);
        // The work is done here, so the job ends now.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "Job Ended");
        return false;
    }

    /**
     * Same builder logic as the boot service's notifier. The difference is a "strictly no
     * notifications" preference, which suppresses every notice and only logs.
     */
    public void showNotifications(int notificationId, String contentTitle, String text) {
        boolean strictlyNoNotifications = sharedPreferences.getBoolean("flutter.strictly_no_notifications", false);
        if (!strictlyNoNotifications) {
            Intent intent = new Intent(this, MainActivity.class);

            // The request code is taken from the current time, so that successive calls yield
            // distinct PendingIntents.
            PendingIntent pIntent = PendingIntent.getActivity(this,  (int) System.currentTimeMillis(), intent, 0);

            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification notification = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //adding a notification channel for android 26 and above
                String CHANNEL_ID = "wifi_channel_id_10";
                CharSequence name = "wifi_channel";
                String description = "WiFi Timer";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.setDescription(description);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(false);
                mChannel.setShowBadge(false);
                mNotifyMgr.createNotificationChannel(mChannel);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Notification.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String channelId = "wifi_channel_id_10";
                        builder = new Notification.Builder(this, channelId)
                                .setContentTitle(contentTitle)
                                .setTicker("Some Tracker information")
                                .setContentText(text)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentIntent(pIntent);
                    } else {
                        builder = new Notification.Builder(this)
                                .setContentTitle(contentTitle)
                                .setTicker("Some Tracker information")
                                .setContentText(text)
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentIntent(pIntent);
                    }
                    notification = builder.build();
                }
            }

            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // A repeated id replaces the previous notification for that timer instead of adding
            // another.
            mNotifyMgr.notify(notificationId, notification);
        } else {
            Log.d(TAG, "Strictly No Notification is: "+strictlyNoNotifications);
        }
    }
}
