/*
 * Walks one "Stop WiFi after" timer from start to finish and prints the result rather than
 * asserting it: it launches MainActivity, stores the timer as the Dart side would, asks over the
 * channel for the Wi-Fi status and a minute alarm, fires that alarm, and runs the job.
 */
package com.zennora.auto;

import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: a user sets "Stop WiFi after" 5 minutes. Robolectric hosts Android; this plays
 * Flutter's Dart side and JobScheduler. Run with: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void stopWiFiAfterFiveMinutes() throws Exception {
        MainActivity activity = AppHost.launch();
        WifiManager wifi = AppHost.context().getSystemService(WifiManager.class);

        // The "minutes" argument carries an absolute time in milliseconds, here five minutes
        // ahead.
        long target = System.currentTimeMillis() + 5 * 60 * 1000;
        // Utils.getNextTime("5") supplies the target-time text that the notice quotes.
        AppHost.prefs().edit()
                .putBoolean("flutter.Stop WiFi after", true)
                .putString("flutter.stop_after_minutes_value", "5")
                .putString("flutter.stop_after_minutes_target_time", Utils.getNextTime("5"))
                .apply();
        System.out.println("getWiFiStatus -> " + AppHost.call(activity, "getWiFiStatus"));
        System.out.println("setMinuteAlarm -> " + AppHost.call(activity, "setMinuteAlarm",
                "key", "Stop WiFi after", "minutes", Long.toString(target)));

        AppHost.fireNextAlarm();
        // Firing the alarm only schedules the job; running the job is what switches Wi-Fi and
        // posts notice 50.
        AppHost.runPendingJob();

        System.out.println("Wi-Fi on: " + wifi.isWifiEnabled());
        System.out.println("Notification: " + AppHost.notification(50));
    }
}
