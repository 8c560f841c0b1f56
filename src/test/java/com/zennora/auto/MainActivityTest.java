/*
 * Checks the methods that MainActivity answers on the "wifi.native/helper" channel. Each test
 * launches a fresh activity and sends a call through AppHost.call as the Dart side would. It then
 * reads the answer together with the alarm, Wi-Fi or mobile data state that the call left behind.
 * The alarm methods answer the string "true", the others answer Booleans, and an unknown method
 * name gets notImplemented.
 */
package com.zennora.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One day in milliseconds, the interval of a repeating clock alarm; 86,400,000 fits in an int,
     * so the int product does not overflow.
     */
    private static final long DAY = 24 * 60 * 60 * 1000;

    private final WifiManager wifi = AppHost.context().getSystemService(WifiManager.class);
    /**
     * Launching creates the engine and runs configureFlutterEngine, which must set the channel
     * handler before any call, or BinaryMessenger.send throws.
     */
    private final MainActivity activity = AppHost.launch();

    @Test
    public void launchedActivityAnswersGetWiFiStatusOnTheChannel() {
        wifi.setWifiEnabled(false);
        assertEquals(false, AppHost.call(activity, "getWiFiStatus"));
        wifi.setWifiEnabled(true);
        assertEquals(true, AppHost.call(activity, "getWiFiStatus"));
    }

    @Test
    public void setMinuteAlarmSetsAnExactWakeUpAlarmForTheKey() {
        long at = System.currentTimeMillis() + 5 * 60 * 1000;
        // Expected: an exact one-shot RTC_WAKEUP alarm at the given time with interval 0, under
        // request code 50.
        assertEquals("true", AppHost.call(activity, "setMinuteAlarm", "key", "Stop WiFi after", "minutes", Long.toString(at)));
        ScheduledAlarm alarm = AppHost.alarm(50);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(at, alarm.triggerAtTime);
        assertEquals(0, alarm.interval);
        assertEquals("Stop WiFi after", AppHost.keyOf(alarm));
    }

    @Test
    public void setAtAlarmRepeatsDailyWhenItsRepeatPreferenceIsSet() {
        // The repeat preference must be in place before the call, because it is read when the
        // alarm is set.
        AppHost.prefs().edit().putBoolean("flutter.stop_at_time_repeat", true).apply();
        assertEquals("true", AppHost.call(activity, "setAtAlarm", "key", "Stop WiFi at", "minutes", "4000000"));
        ScheduledAlarm alarm = AppHost.alarm(52);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(4000000, alarm.triggerAtTime);
        assertEquals(DAY, alarm.interval);
        assertEquals("Stop WiFi at", AppHost.keyOf(alarm));
    }

    @Test
    public void onlyTheMatchingRepeatPreferenceMakesAnAtAlarmRepeat() {
        // stop_at_time_repeat affects only "Stop WiFi at"; "Start WiFi at" stays one-shot until
        // start_at_time_repeat is set, and the third call replaces alarm 53 with a daily one.
        AppHost.call(activity, "setAtAlarm", "key", "Stop WiFi at", "minutes", "4000000");
        assertEquals(0, AppHost.alarm(52).interval);
        AppHost.prefs().edit().putBoolean("flutter.stop_at_time_repeat", true).apply();
        AppHost.call(activity, "setAtAlarm", "key", "Start WiFi at", "minutes", "4000000");
        assertEquals(0, AppHost.alarm(53).interval);
        AppHost.prefs().edit().putBoolean("flutter.start_at_time_repeat", true).apply();
        AppHost.call(activity, "setAtAlarm", "key", "Start WiFi at", "minutes", "4000000");
        assertEquals(DAY, AppHost.alarm(53).interval);
    }

    @Test
    public void setPeriodicAlarmWaitsTheOffMinutesFromThisMinute() {
        AppHost.prefs().edit().putString("flutter.periodic_off_value", "5").putString("flutter.periodic_on_value", "9").apply();
        assertPeriodic("periodic_off_value", 54, 5);
    }

    @Test
    public void periodicMinutesComeFromTheKeysValueOrDefaultToOne() {
        AppHost.prefs().edit().putString("flutter.periodic_off_value", "5").putString("flutter.periodic_on_value", "9").apply();
        assertPeriodic("periodic_on_value", 55, 9);
        // "soon" does not parse and the removed on value is absent; both fall back to one minute.
        AppHost.prefs().edit().putString("flutter.periodic_off_value", "soon").remove("flutter.periodic_on_value").apply();
        assertPeriodic("periodic_off_value", 54, 1);
        assertPeriodic("periodic_on_value", 55, 1);
    }

    /**
     * Bounds are taken before and after the call so that a minute boundary crossed during it still
     * passes; for example, at 10:07:42 with 5 minutes, the alarm falls at 10:12 with seconds at
     * zero.
     */
    private void assertPeriodic(String key, int requestCode, int minutes) {
        long earliest = thisMinute() + minutes * 60 * 1000L;
        assertEquals("true", AppHost.call(activity, "setPeriodicAlarm", "key", key));
        long latest = thisMinute() + minutes * 60 * 1000L;
        ScheduledAlarm alarm = AppHost.alarm(requestCode);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= earliest && alarm.triggerAtTime <= latest);
        assertEquals(key, AppHost.keyOf(alarm));
    }

    /**
     * Sets the seconds to zero but leaves the milliseconds as they are.
     */
    private static long thisMinute() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void sameKeyScheduledTwiceLeavesOneAlarm() {
        // Both calls use request code 51 for this key, so the second replaces the first, and one
        // alarm remains, at 5000000.
        AppHost.call(activity, "setMinuteAlarm", "key", "Start WiFi after", "minutes", "4000000");
        AppHost.call(activity, "setMinuteAlarm", "key", "Start WiFi after", "minutes", "5000000");
        assertEquals(1, AppHost.alarms().getScheduledAlarms().size());
        assertEquals(5000000, AppHost.alarm(51).triggerAtTime);
    }

    @Test
    public void cancelAlarmRemovesThatKeysAlarmOnly() {
        AppHost.call(activity, "setMinuteAlarm", "key", "Stop WiFi after", "minutes", "4000000");
        AppHost.call(activity, "setMinuteAlarm", "key", "Start WiFi after", "minutes", "4000000");
        // Only the alarm under request code 50 is removed; 51 stays.
        assertEquals(true, AppHost.call(activity, "cancelAlarm", "key", "Stop WiFi after"));
        assertNull(AppHost.alarm(50));
        assertEquals("Start WiFi after", AppHost.keyOf(AppHost.alarm(51)));
    }

    @Test
    public void changeWiFiStatusSwitchesWiFiOverAndAnswersTheNewState() {
        wifi.setWifiEnabled(true);
        // The answer is the Wi-Fi state after the toggle, not before it.
        assertEquals(false, AppHost.call(activity, "changeWiFiStatus"));
        assertEquals(false, wifi.isWifiEnabled());
        assertEquals(true, AppHost.call(activity, "changeWiFiStatus"));
        assertEquals(true, wifi.isWifiEnabled());
    }

    @Test
    public void setMobileDataStatusSwitchesMobileDataAndAnswers() {
        TelephonyManager telephony = AppHost.context().getSystemService(TelephonyManager.class);
        // The answer is true whether data is turned off or on, while the data state follows isOn.
        assertEquals(true, AppHost.call(activity, "setMobileDataStatus", "isOn", false));
        assertEquals(false, telephony.isDataEnabled());
        assertEquals(true, AppHost.call(activity, "setMobileDataStatus", "isOn", true));
        assertEquals(true, telephony.isDataEnabled());
    }

    @Test
    public void unknownMethodIsAnsweredNotImplemented() {
        // AppHost.call turns notImplemented into the string "not implemented".
        assertEquals("not implemented", AppHost.call(activity, "setBluetoothStatus"));
    }
}
