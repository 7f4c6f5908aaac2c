package app.update;

import java.util.function.BooleanSupplier;

import ru.fendafen.app.PullJob;

public final class CombinedJobCheck implements BooleanSupplier {
    public final BooleanSupplier check;
    public final long jobId;

    @Override
    public final boolean getAsBoolean() {
        // Переданная проверка и совпадение поколения прогона
        // Short-circuits: the wrapped check runs first, and the generation is compared only when
        // it passes.
        return this.check.getAsBoolean() && this.jobId == PullJob.generation;
    }

    public CombinedJobCheck(BooleanSupplier check, long jobId) {
        this.check = check;
        this.jobId = jobId;
    }
}
