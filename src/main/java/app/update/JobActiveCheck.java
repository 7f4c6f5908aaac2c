package app.update;

import java.util.function.BooleanSupplier;

import ru.fendafen.app.PullJob;

// Прогон ещё текущий: режим включён и поколение не сменилось
public final class JobActiveCheck implements BooleanSupplier {
    public final long jobId;

    @Override
    public final boolean getAsBoolean() {
        // Bumping PullJob.generation makes every check made for an earlier id return false.
        return PullJob.cardMode && this.jobId == PullJob.generation;
    }

    public JobActiveCheck(long jobId) {
        this.jobId = jobId;
    }
}
