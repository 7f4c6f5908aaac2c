/*
 * Runs one sync pass for the main pull job on a worker thread with a JobMatchCheck built from the
 * job and its parameters. It then tells JobScheduler the run is finished, with retry set when the
 * sync threw.
 */
package sync;

import android.app.job.JobParameters;
import android.content.Context;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;

import app.update.JobMatchCheck;
import ru.fendafen.app.PullJob;

// Один цикл синка PullJob на EXEC
public final class PullRunnable implements Runnable {
    public final PullJob job;
    public final Context context;
    public final JobParameters params;
    public final int kind;

    public PullRunnable(PullJob job, Context context, JobParameters params, int kind) {
        this.job = job;
        this.context = context;
        this.params = params;
        this.kind = kind;
    }

    @Override
    public final void run() {
        boolean retry = false;
        try {
            PullJob.syncOnce(this.context, new JobMatchCheck(job, params));
        } catch (IOException | JSONException e) {
            // An I/O or JSON error asks the scheduler for a retry.
            Log.w("PullJob", "Синк не удался", e);
            retry = true;
        }
        // A job stopped meanwhile is not finished again.
        if (job.currentParams == params) {
            job.currentParams = null;
            job.jobFinished(params, retry);
        }
    }
}
