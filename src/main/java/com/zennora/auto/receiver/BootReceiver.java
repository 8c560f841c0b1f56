/*
 * Answers the boot broadcast by scheduling a one-off job for BootJobService, which restores the
 * WiFi timers, to run one to three seconds later.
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
import android.util.Log;

import com.zennora.auto.service.BootJobService;

public class BootReceiver extends BroadcastReceiver {

    @TargetApi(Build.VERSION_CODES.M)
    public static void scheduleJob(Context context) {
        ComponentName componentName = new ComponentName(context, BootJobService.class);
        // The fixed id 0 means a repeated boot broadcast replaces a job that is still pending
        // instead of queuing a second one.
        JobInfo.Builder builder = new JobInfo.Builder(0, componentName);
        builder.setMinimumLatency(1 * 1000);
        // Same one-to-three-second window as the jobs that AlarmReceiver schedules.
        builder.setOverrideDeadline(3 * 1000);
        builder.setRequiresCharging(false);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("AlarmBootReceiver", "Device booted");
        scheduleJob(context);
    }
}
