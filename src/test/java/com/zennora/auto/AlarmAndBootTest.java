/*
 * Exercises the path from a fired alarm or a boot broadcast, through the job that AlarmReceiver
 * schedules, to the resulting Wi-Fi state, notifications, preferences and alarms, all under
 * Robolectric. Each test writes timer settings into the shared_preferences file under their
 * "flutter." prefix. It then fires a broadcast with the helpers below, which deliver it, idle the
 * main looper so the receiver runs, and run the job it scheduled through AppHost. The assertions
 * tie request codes and notice ids to timers: 50 to "Stop WiFi after", 51 to "Start WiFi after",
 * 52 to "Stop WiFi at", 53 to "Start WiFi at", 54 and 55 to the periodic off and on keys, and 30
 * to the boot notice.
 */
package com.zennora.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.zennora.auto.receiver.AlarmReceiver;
import com.zennora.auto.service.TaskJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmAndBootTest {
    /**
     * Robolectric gives each test a fresh application, so the preferences, alarms, jobs and
     * notifications these fields reach carry nothing over from an earlier test.
     */
    private final Context context = AppHost.context();
    private final SharedPreferences prefs = AppHost.prefs();
    private final WifiManager wifi = context.getSystemService(WifiManager.class);
    private final JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    /** Delivers an alarm's intent to AlarmReceiver, then runs the job it scheduled. */
    private void alarmFires(String key) throws Exception {
        // The "key" extra is what the receiver passes on to the job; without it no job is
        // scheduled, and runPendingJob would then fail on an empty job list.
        broadcastAndRunJob(new Intent(context, AlarmReceiver.class).putExtra("key", key));
    }

    private void deviceBoots() throws Exception {
        // A broadcast with no target class; the job count in
        // alarmsAndBootFiringTogetherKeepEachTheirJob shows that boot schedules a job of its own.
        broadcastAndRunJob(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    /**
     * Order matters: sendBroadcast only queues delivery on the main looper, idle() runs the
     * receiver that schedules the job, and only then can runPendingJob find it; it takes the first
     * pending job and throws when there is none.
     */
    private void broadcastAndRunJob(Intent intent) throws Exception {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.runPendingJob();
    }

    @Test
    public void firedAlarmSchedulesTheTaskJobWithItsKeyThatEndsWhenItReturns() throws Exception {
        // 4000000 is an absolute trigger time in milliseconds; firing it sends the alarm's
        // PendingIntent, so the receiver schedules job 53 carrying the key, which is checked here
        // before it runs.
        MainActivity.setAtAlarm(context, "Start WiFi at", "4000000");
        AppHost.fireNextAlarm();
        JobInfo job = scheduler.getPendingJob(53);
        assertEquals(TaskJobService.class.getName(), job.getService().getClassName());
        assertEquals("Start WiFi at", job.getExtras().getString("key"));
        // runPendingJob returns onStartJob's result, and false means the job finished its work
        // before returning.
        assertFalse(AppHost.runPendingJob());
    }

    @Test
    public void alarmsAndBootFiringTogetherKeepEachTheirJob() {
        // All three broadcasts are queued before a single idle, so they are handled together;
        // three pending jobs show that none took another's job id and replaced it.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        context.sendBroadcast(new Intent(context, AlarmReceiver.class).putExtra("key", "Stop WiFi after"));
        context.sendBroadcast(new Intent(context, AlarmReceiver.class).putExtra("key", "Start WiFi after"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, scheduler.getAllPendingJobs().size());
    }

    @Test
    public void alarmWithoutKeySchedulesNoJob() {
        context.sendBroadcast(new Intent(context, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    @Test
    public void countdownTimersSwitchWiFiOnceAndClearTheirTimer() throws Exception {
        // Countdown settings as the Dart side stores them: a flag, the minutes as a string, and
        // the target time text that the notice quotes.
        prefs.edit().putBoolean("flutter.Stop WiFi after", true).putString("flutter.stop_after_minutes_value", "1")
                .putString("flutter.stop_after_minutes_target_time", "10:00 AM")
                .putBoolean("flutter.Start WiFi after", true).putString("flutter.start_after_minutes_value", "3")
                .putString("flutter.start_after_minutes_target_time", "10:03 AM").apply();
        alarmFires("Stop WiFi after");
        assertFalse(wifi.isWifiEnabled());
        // "1" gives the singular "minute" and "3" the plural, as in Utils.getFormattedString.
        assertEquals("Stop WiFi after 1 minute | WiFi was set to be disabled at 10:00 AM.", AppHost.notification(50));
        alarmFires("Start WiFi after");
        assertTrue(wifi.isWifiEnabled());
        assertEquals("Start WiFi after 3 minutes | WiFi was set to be enabled at 10:03 AM.", AppHost.notification(51));
        // The default of true makes a flag that was removed rather than cleared fail the check;
        // each countdown job clears its own flag and target time.
        assertFalse(prefs.getBoolean("flutter.Stop WiFi after", true));
        assertFalse(prefs.getBoolean("flutter.Start WiFi after", true));
        assertFalse(prefs.contains("flutter.stop_after_minutes_target_time"));
        assertFalse(prefs.contains("flutter.start_after_minutes_target_time"));
    }

    @Test
    public void stopTimerLeavesWiFiOnWhileMobileDataIsOnIfAsked() throws Exception {
        // With run_when_mobile_data_is_on_off set and mobile data on, the stop jobs leave Wi-Fi on
        // (it starts enabled here) and post the reason instead.
        context.getSystemService(TelephonyManager.class).setDataEnabled(true);
        prefs.edit().putBoolean("flutter.run_when_mobile_data_is_on_off", true)
                .putBoolean("flutter.Stop WiFi after", true).putString("flutter.stop_after_minutes_value", "2")
                .putBoolean("flutter.Stop WiFi at", true).putString("flutter.stop_at_time_value", "7:30").apply();
        alarmFires("Stop WiFi after");
        assertTrue(wifi.isWifiEnabled());
        assertEquals("Stop WiFi after 2 minutes | As mobile data is on, app did not turn off your WiFi.", AppHost.notification(50));
        alarmFires("Stop WiFi at");
        assertTrue(wifi.isWifiEnabled());
        // The clock timer keeps the same rule but posts it under its own notice id, 52, with a
        // different title.
        assertEquals("WiFi was not disabled by WiFi timer | As mobile data is on, app did not turn off your WiFi.", AppHost.notification(52));
    }

    @Test
    public void clockTimerWithoutRepeatSwitchesOnceAndCancelsItsAlarm() throws Exception {
        // No stop_at_time_repeat preference is set, so the job treats the timer as one-shot: it
        // clears the flag and cancels the alarm under request code 52.
        MainActivity.setAtAlarm(context, "Stop WiFi at", "4000000");
        prefs.edit().putBoolean("flutter.Stop WiFi at", true).putString("flutter.stop_at_time_value", "7:30").apply();
        alarmFires("Stop WiFi at");
        assertFalse(wifi.isWifiEnabled());
        // "7:30" is shown zero-padded in 12-hour form.
        assertEquals("Stop WiFi at 07:30 AM | WiFi was set to be disabled at 07:30 AM.", AppHost.notification(52));
        assertFalse(prefs.getBoolean("flutter.Stop WiFi at", true));
        assertNull(AppHost.alarm(52));
    }

    @Test
    public void clockTimerWithRepeatKeepsItsFlagAndAlarm() throws Exception {
        // Wi-Fi is switched off first so that the start job's effect can be seen.
        wifi.setWifiEnabled(false);
        prefs.edit().putBoolean("flutter.Start WiFi at", true).putBoolean("flutter.start_at_time_repeat", true)
                .putString("flutter.start_at_time_value", "21:5").apply();
        // The preferences go in before this call because setAtAlarm reads the repeat preference
        // when it sets the alarm; "21:5" means 21:05 and shows as 09:05 PM.
        MainActivity.setAtAlarm(context, "Start WiFi at", "4000000");
        alarmFires("Start WiFi at");
        assertTrue(wifi.isWifiEnabled());
        assertEquals("Start WiFi at 09:05 PM | WiFi was set to be enabled at 09:05 PM.", AppHost.notification(53));
        assertTrue(prefs.getBoolean("flutter.Start WiFi at", false));
        assertNotNull(AppHost.alarm(53));
    }

    @Test
    public void periodicTimerAlternatesOffAndOn() throws Exception {
        prefs.edit().putBoolean("flutter.Periodic off & on WiFi", true)
                .putString("flutter.periodic_off_value", "5").putString("flutter.periodic_on_value", "1").apply();
        // The off job switches Wi-Fi off, sets the on alarm (55) and names the time Wi-Fi returns;
        // the on job then does the reverse and sets the off alarm (54), and both reuse notice id
        // 54.
        alarmFires("periodic_off_value");
        assertFalse(wifi.isWifiEnabled());
        // The return time is a two-digit hour and minute with AM or PM, so it is matched by
        // pattern, because it depends on the current clock.
        assertTrue(AppHost.notification(54).matches("WiFi Timer \\(Periodic OFF 5 minutes\\) \\| WiFi will be enabled at \\d\\d:\\d\\d [AP]M\\."));
        assertEquals("periodic_on_value", AppHost.keyOf(AppHost.alarm(55)));
        alarmFires("periodic_on_value");
        assertTrue(wifi.isWifiEnabled());
        assertTrue(AppHost.notification(54).startsWith("WiFi Timer (Periodic ON 1 minute) | WiFi will be disabled at "));
        assertEquals("periodic_off_value", AppHost.keyOf(AppHost.alarm(54)));
    }

    @Test
    public void periodicTimerFollowsItsFlagScreenAndNoticePreferences() throws Exception {
        prefs.edit().putBoolean("flutter.Periodic off & on WiFi", false).apply();
        // With the periodic flag off, the job changes nothing and sets no next alarm.
        alarmFires("periodic_off_value");
        assertTrue(wifi.isWifiEnabled());
        assertTrue(AppHost.alarms().getScheduledAlarms().isEmpty());

        // With periodic_run_on_locked_screen set, an unlocked device keeps Wi-Fi on and gets no
        // notice, yet the next alarm is still set so the cycle goes on.
        prefs.edit().putBoolean("flutter.Periodic off & on WiFi", true)
                .putBoolean("flutter.periodic_run_on_locked_screen", true).apply();
        alarmFires("periodic_off_value");
        assertTrue(wifi.isWifiEnabled());
        assertNull(AppHost.notification(54));
        assertNotNull(AppHost.alarm(55));

        // Once the device is locked the switch happens, while periodic_off_on_notification set to
        // false keeps the notice from being posted.
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceLocked(true);
        prefs.edit().putBoolean("flutter.periodic_off_on_notification", false).apply();
        alarmFires("periodic_off_value");
        assertFalse(wifi.isWifiEnabled());
        assertNull(AppHost.notification(54));
    }

    @Test
    public void noticesUseTheChannelIconAndOpenTheApp() throws Exception {
        prefs.edit().putBoolean("flutter.Stop WiFi after", true).apply();
        alarmFires("Stop WiFi after");
        deviceBoots();
        // The stop notice (50) and the boot notice (30) must share the channel and small icon, and
        // tapping either must open MainActivity.
        for (int id : new int[] {50, 30}) {
            Notification notice = shadowOf(notifications).getNotification(id);
            assertEquals("wifi_channel_id_10", notice.getChannelId());
            assertEquals(R.drawable.ic_launcher, notice.getSmallIcon().getResId());
            assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void strictlyNoNotificationsPostsNothing() throws Exception {
        // strictly_no_notifications suppresses the notice but not the Wi-Fi switch.
        prefs.edit().putBoolean("flutter.strictly_no_notifications", true).putBoolean("flutter.Stop WiFi after", true).apply();
        alarmFires("Stop WiFi after");
        assertFalse(wifi.isWifiEnabled());
        assertNull(AppHost.notification(50));
    }

    @Test
    public void bootClearsCountdownsAndSetsTheOtherTimersAgain() throws Exception {
        prefs.edit().putBoolean("flutter.Stop WiFi after", true).putString("flutter.stop_after_minutes_target_time", "10:00 AM")
                .putBoolean("flutter.Stop WiFi at", true).putString("flutter.stop_at_time_value", "7:30")
                .putBoolean("flutter.Periodic off & on WiFi", true).apply();
        // The boot job clears the countdown flag and its target time, sets the clock alarm (52)
        // and the periodic off alarm (54) again, posts notice 30 and records is_restarted.
        deviceBoots();
        assertFalse(prefs.getBoolean("flutter.Stop WiFi after", true));
        assertFalse(prefs.contains("flutter.stop_after_minutes_target_time"));
        assertEquals("Stop WiFi at", AppHost.keyOf(AppHost.alarm(52)));
        assertEquals("periodic_off_value", AppHost.keyOf(AppHost.alarm(54)));
        assertEquals("Device Restarted | Some timers will be rescheduled. Click here for more details.", AppHost.notification(30));
        assertTrue(prefs.getBoolean("flutter.is_restarted", false));
    }

    @Test
    public void bootSetsClockTimesForTheirNextTimeAndNoticesOnlyOnce() throws Exception {
        long now = System.currentTimeMillis();
        // One clock time lies two minutes in the past and one two minutes ahead; the past one must
        // move to tomorrow, 23 to 24 hours ahead, and the future one must stay within the hour.
        prefs.edit().putBoolean("flutter.Stop WiFi at", true).putString("flutter.stop_at_time_value", hourMinute(now - 2 * 60 * 1000))
                .putBoolean("flutter.Start WiFi at", true).putString("flutter.start_at_time_value", hourMinute(now + 2 * 60 * 1000))
                .putBoolean("flutter.is_restarted", true).apply();
        deviceBoots();
        long stopAt = AppHost.alarm(52).triggerAtTime;
        long startAt = AppHost.alarm(53).triggerAtTime;
        assertTrue(stopAt > now + 23 * 60 * 60 * 1000L && stopAt < now + 24 * 60 * 60 * 1000L);
        assertTrue(startAt > now && startAt < now + 60 * 60 * 1000L);
        // is_restarted was already true, so no second boot notice is posted.
        assertNull(AppHost.notification(30));
    }

    /**
     * Writes the hour and minute without zero padding, the form the timer values use; for example,
     * 21:05 gives "21:5".
     */
    private static String hourMinute(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
    }
}
