package app.update;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;

import androidx.core.app.NotificationManagerCompat;
import ru.fendafen.app.PullJob;

// Отложенное получение уведомлений для прогона jobId
public final class DeferredNotifyTask implements Runnable {
    public DeferredNotifyTask(long jobId, Context context) {
        this.jobId = jobId;
        this.context = context;
    }

    public final Context context;
    public final long jobId;

    @Override
    public final void run() {
        long j = this.jobId;
        Context context = this.context;
        // Выполняем, только если прогон всё ещё текущий
        if (PullJob.cardMode && j == PullJob.generation) {
            // All shown notifications are cleared before the fresh pull.
            NotificationManagerCompat.from(context).cancelAll();
            try {
                // syncOnce gets the same liveness check for this generation. I/O or JSON errors
                // only postpone the pull.
                PullJob.syncOnce(context, new JobActiveCheck(j));
            } catch (IOException | JSONException e) {
                Log.w("PullJob", "Получение уведомлений отложено");
            }
        }
    }
}
