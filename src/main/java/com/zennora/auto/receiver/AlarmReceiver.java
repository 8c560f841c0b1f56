/*
 * Turns each alarm broadcast that carries a "key" string extra into a JobScheduler job for
 * TaskJobService, copying the key into the job's extras. onReceive ignores intents without a key.
 * scheduleJob asks for the job to run between one and three seconds later, so the WiFi work runs
 * inside the job rather than in the receiver.
 */
package com.zennora.auto.receiver;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

import com.zennora.auto.Utils;
import com.zennora.auto.service.TaskJobService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AlarmReceiver extends BroadcastReceiver {

    private static Map<Integer, Map<String, String>> msgMap = new HashMap<>();

    @TargetApi(Build.VERSION_CODES.M)
    public static void scheduleJob(Context context, String key) {
        PersistableBundle persistableBundle = new PersistableBundle();
        // TaskJobService.onStartJob reads this "key" extra to choose which timer action to carry
        // out.
        persistableBundle.putString("key", key);
        ComponentName componentName = new ComponentName(context, TaskJobService.class);
        // The job id is the key's alarm id, so alarms of other keys and BootReceiver's job 0 keep
        // their pending jobs; only the same key replaces its own.
        Utils.initializeMap();
        JobInfo.Builder builder = new JobInfo.Builder(Utils.alarmKeyMap.get(key), componentName);
        // The job becomes eligible after one second, and the override deadline forces it to run by
        // three seconds even if other constraints are unmet.
        builder.setMinimumLatency(1 * 1000);
        builder.setOverrideDeadline(3 * 1000);
        builder.setRequiresCharging(false);
        builder.setExtras(persistableBundle);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String key = intent.getStringExtra("key");
        Log.d("AlarmReceiver", "\nAlarmReceiver onReceive method at : " + new Date() + " key: " + key);
        if (key != null) {
            scheduleJob(context, key);
        }
    }
}
