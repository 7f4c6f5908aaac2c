/*
 * Reports whether the JobParameters given here are still the ones stored for jobId in the job's
 * pendingJobs. The comparison is by reference, so a replaced or removed entry yields false.
 */
package app.update;

import android.app.job.JobParameters;

import java.util.function.BooleanSupplier;

import ru.fendafen.app.WakePullJob;

public final class WakeJobCondition implements BooleanSupplier {
    public final WakePullJob job;
    public final int jobId;
    public final JobParameters params;

    public WakeJobCondition(WakePullJob job, int jobId, JobParameters params) {
        this.job = job;
        this.jobId = jobId;
        this.params = params;
    }

    @Override
    public final boolean getAsBoolean() {
        return this.job.pendingJobs.get(this.jobId) == this.params;
    }
}
