package ru.fendafen.app;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;

public final class WakeMessagingService extends FirebaseMessagingService {

    @Override
    public final void c() {
        Context context = getApplicationContext();
        // Each push message wakes a pull: WakePullJob runs one sync cycle on any network.
        context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(WakePullJob.DEFAULT_JOB_ID,
                new ComponentName(context, WakePullJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }
}
