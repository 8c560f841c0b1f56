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

import com.zennora.auto.service.TaskJobService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AlarmReceiver extends BroadcastReceiver {

    private static Map<Integer, Map<String, String>> msgMap = new HashMap<>();

    @TargetApi(Build.VERSION_CODES.M)
    public static void scheduleJob(Context context, String key) {
        PersistableBundle persistableBundle = new PersistableBundle();
        persistableBundle.putString("key", key);
        ComponentName componentName = new ComponentName(context, TaskJobService.class);
        // Job id 0 is also used by BootReceiver; scheduling replaces any pending job with the same
        // id.
        JobInfo.Builder builder = new JobInfo.Builder(0, componentName);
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
        // An intent without a "key" extra is logged and dropped, so TaskJobService never gets a
        // null key from here.
        if (key != null) {
            scheduleJob(context, key);
        }
    }
}
