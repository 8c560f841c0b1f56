/*
 * Restores WiFi timer state kept in the Flutter shared-preferences store, all inside onStartJob.
 * The relative "after N minutes" timers are cleared. The periodic cycle is re-armed, and the
 * clock-time stop/start alarms are re-armed for their next occurrence, both through MainActivity.
 * On a run where the "flutter.is_restarted" key is absent, it posts a "Device Restarted"
 * notification. It then sets that key so later runs skip the notification.
 */
package com.zennora.auto.service;

import android.annotation.TargetApi;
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
import android.os.Build;
import android.util.Log;

import com.zennora.auto.MainActivity;
import com.zennora.auto.R;

import java.util.Calendar;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BootJobService extends JobService {

    private static final String TAG = "BootJobService";

    /**
     * Assigned at the start of each doWork call; no other method here reads it.
     */
    private SharedPreferences sharedPreferences;

    private void doWork() {
        Log.d(TAG, "BootJobService called");
        Context context = this.getApplicationContext();
        // The "flutter." key prefix and this file name follow the Flutter shared_preferences
        // plugin's convention, so these are the values the Dart side reads and writes.
        sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        boolean isMinuteStop = sharedPreferences.getBoolean("flutter.Stop WiFi after", false);
        boolean isMinuteStart = sharedPreferences.getBoolean("flutter.Start WiFi after", false);
        boolean isAtStop = sharedPreferences.getBoolean("flutter.Stop WiFi at", false);
        boolean isAtStart = sharedPreferences.getBoolean("flutter.Start WiFi at", false);
        boolean isPeriodic = sharedPreferences.getBoolean("flutter.Periodic off & on WiFi", false);

        // Relative timers are dropped rather than re-armed: the flag is cleared and the target
        // time removed, since putString with null deletes the key.
        if (isMinuteStop) {
            editor.putBoolean("flutter.Stop WiFi after", false);
            editor.putString("flutter.stop_after_minutes_target_time", null);
        }

        if (isMinuteStart) {
            editor.putBoolean("flutter.Start WiFi after", false);
            editor.putString("flutter.start_after_minutes_target_time", null);
        }

        // The periodic cycle always restarts from its off phase.
        if (isPeriodic) {
            MainActivity.setPeriodicAlarm(this, "periodic_off_value");
        }

        Log.d(TAG, "isMinuteStop: " + isMinuteStop);
        Log.d(TAG, "isMinuteStart: " + isMinuteStart);
        Log.d(TAG, "isAtStop: " + isAtStop);
        Log.d(TAG, "isAtStart: " + isAtStart);
        Log.d(TAG, "isPeriodic: " + isPeriodic);

        String stopAt = sharedPreferences.getString("flutter.stop_at_time_value", null);
        String startAt = sharedPreferences.getString("flutter.start_at_time_value", null);

        // If the stored time is missing, the timer stays flagged on but gets no alarm, because
        // rescheduleAlarm ignores a null value.
        if (isAtStop) {
            rescheduleAlarm("Stop WiFi at", stopAt);
        }

        if (isAtStart) {
            rescheduleAlarm("Start WiFi at", startAt);
        }

        // Only the key's presence is checked, so once the key is set this code never shows the
        // notification again, whatever value is stored.
        boolean isRestarted = sharedPreferences.contains("flutter.is_restarted");
        Log.d(TAG, "Device Restated is: " + isRestarted);
        if (!isRestarted) {
            showNotifications(30, "Device Restarted", "Some timers will be rescheduled. Click here for more details.");
        }

        editor.putBoolean("flutter.is_restarted", true);
        editor.apply();

        editor.commit();
        stopSelf();
    }

    /**
     * Expects an "H:M" 24-hour string. Example: at 21:10, "7:30" yields today 07:30, which is
     * already past, so the alarm moves to tomorrow 07:30. The epoch millis go to
     * MainActivity.setAtAlarm as a string. A value without a colon or with non-numeric parts
     * throws.
     */
    private void rescheduleAlarm(String key, String value) {
        if (value != null) {
            Log.d(TAG, "The value is: " + value);
            String[] t = value.split(":");
            int hrs = Integer.parseInt(t[0]);
            int min = Integer.parseInt(t[1]);
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hrs);
            cal.set(Calendar.MINUTE, min);
            Calendar rightNow = Calendar.getInstance();
            // Seconds and millis come from the moment cal was created, which is just before
            // rightNow, so a time equal to the current minute usually rolls to tomorrow.
            if (cal.getTime().before(rightNow.getTime())) {
                cal.add(Calendar.DATE, 1);
            }
            Log.d(TAG, "Time: " + cal.getTime());
            MainActivity.setAtAlarm(this, key, Long.toString(cal.getTimeInMillis()));
        }
    }

    /**
     * doWork finishes synchronously, so returning false reports the job as done.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        doWork();
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "Job Ended");
        return false;
    }

    /**
     * Builds a high-importance notification that opens MainActivity when tapped. On API 26+ it
     * first registers channel "wifi_channel_id_10". Posting again with the same notificationId
     * replaces the earlier notification.
     */
    public void showNotifications(int notificationId, String contentTitle, String text) {
        Intent intent = new Intent(this, MainActivity.class);
        // The request code is derived from the current time so that separate calls get separate
        // PendingIntents.
        PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);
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

        // The notification dismisses itself when tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotifyMgr.notify(notificationId, notification);

    }
}
