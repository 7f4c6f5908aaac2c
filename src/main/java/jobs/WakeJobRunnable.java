/*
 * Runs one sync pass for a scheduled wake job off the main thread, then reports completion to
 * JobScheduler. The condition passed to syncOnce is built from this run's job id and parameters.
 * An I/O or JSON failure sets retry.
 */
package jobs;

import android.app.job.JobParameters;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;

import app.update.WakeJobCondition;
import ru.fendafen.app.PullJob;
import ru.fendafen.app.WakePullJob;

// Один цикл синка WakePullJob на EXEC
public final class WakeJobRunnable implements Runnable {
    public final WakePullJob job;
    public final int jobId;
    public final JobParameters params;
    public final int kind;

    public WakeJobRunnable(WakePullJob job, int jobId, JobParameters params, int kind) {
        this.job = job;
        this.jobId = jobId;
        this.params = params;
        this.kind = kind;
    }

    @Override
    public final void run() {
        boolean retry = false;
        try {
            PullJob.syncOnce(job.getApplicationContext(), new WakeJobCondition(job, this.jobId, this.params));
        } catch (IOException | JSONException e) {
            Log.w("PullJob", "Синк не удался", e);
            retry = true;
        }
        // Finished only while this run is still the one stored for the job id.
        if (job.pendingJobs.remove(this.jobId, this.params)) {
            job.jobFinished(this.params, retry);
        }
    }
}
