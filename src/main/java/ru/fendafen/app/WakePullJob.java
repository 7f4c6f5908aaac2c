/*
 * Runs wake-up pulls: each started job is stored by id in pendingJobs and handed, as a
 * WakeJobRunnable, to PullJob's shared single-thread executor, so it waits behind any queued pull.
 * A stop removes the entry and asks for a retry.
 */
package ru.fendafen.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

import jobs.WakeJobRunnable;

import java.util.concurrent.ConcurrentHashMap;

public final class WakePullJob extends JobService {

    public static final int DEFAULT_JOB_ID = 0;

    public final ConcurrentHashMap<Integer, JobParameters> pendingJobs = new ConcurrentHashMap<>();

    @Override
    public final boolean onStartJob(JobParameters params) {
        int jobId = params.getJobId();
        pendingJobs.put(jobId, params);
        PullJob.EXEC.execute(new WakeJobRunnable(this, jobId, params, 3));
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        Integer jobId = params.getJobId();
        pendingJobs.remove(jobId);
        return true;
    }
}
