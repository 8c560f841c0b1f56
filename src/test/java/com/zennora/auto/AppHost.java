package com.zennora.auto;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.Map;

/** Plays the hosts that Robolectric does not: Flutter's Dart side and JobScheduler's run of a job. */
final class AppHost {
    private AppHost() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The file and key prefix that the shared_preferences plugin writes. */
    static SharedPreferences prefs() {
        return context().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends a call on "wifi.native/helper" as the Dart side does; args are name, value pairs. */
    static Object call(MainActivity activity, String method, Object... args) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            arguments.put((String) args[i], args[i + 1]);
        }
        Object[] reply = {"no reply"};
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send("wifi.native/helper", new MethodCall(method, arguments), new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply[0] = result;
                    }

                    @Override
                    public void notImplemented() {
                        reply[0] = "not implemented";
                    }
                });
        return reply[0];
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm whose PendingIntent has this request code, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarm(int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
                return alarm;
            }
        }
        return null;
    }

    static String keyOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getStringExtra("key");
    }

    /** Fires the next alarm that AlarmManager holds, as Android does when its time comes. */
    static void fireNextAlarm() throws Exception {
        alarms().peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * As JobScheduler: takes the first pending job and runs its service with the job's extras.
     * Returns what onStartJob returns: whether the job still runs.
     */
    @SuppressWarnings("unchecked")
    static boolean runPendingJob() throws Exception {
        JobScheduler scheduler = context().getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        scheduler.cancel(job.getId());
        Class<? extends JobService> service = (Class<? extends JobService>) Class.forName(job.getService().getClassName());
        return Robolectric.buildService(service).create().get().onStartJob(new JobParameters(
                null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
    }

    /** "title | text" of notification id, or null when none was posted. */
    static String notification(int id) {
        Notification n = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }
}
