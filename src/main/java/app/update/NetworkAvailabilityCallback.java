/*
 * Network callback that, each time a network becomes available, posts a kind-4 dispatch task to
 * the main activity's handler. The task therefore runs on that handler's thread, not the
 * callback's.
 */
package app.update;

import android.net.ConnectivityManager;
import android.net.Network;

import ru.fendafen.app.MainActivity;
import tasks.DispatchTask;

// При появлении сети передаём задачу в обработчик активности
public final class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    @Override
    public final void onAvailable(Network network) {
        MainActivity mainActivity = this.activity;
        mainActivity.handler.post(new DispatchTask(4, mainActivity));
    }

    public NetworkAvailabilityCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
