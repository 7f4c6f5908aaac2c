/*
 * Boolean check that the pull job's current parameters are the very JobParameters object captured
 * at construction. The comparison is by reference, so any later run with new parameters turns it
 * false.
 */
package app.update;

import android.app.job.JobParameters;

import java.util.function.BooleanSupplier;

import ru.fendafen.app.PullJob;

// Истина, пока у задачи те же параметры прогона
public final class JobMatchCheck implements BooleanSupplier {
    public final PullJob job;
    public final JobParameters params;

    @Override
    public final boolean getAsBoolean() {
        return this.job.currentParams == this.params;
    }

    public JobMatchCheck(PullJob pullJob, JobParameters jobParameters) {
        this.job = pullJob;
        this.params = jobParameters;
    }
}
