// Stand-in for the Play services client base: a service connection whose getService() is the connected interface.
package cloudmessaging;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

public abstract class BaseClient implements ServiceConnection {
    private IInterface service;

    /** Wraps the bound service's binder as its interface. */
    protected abstract IInterface asInterface(IBinder binder);

    /** The connected service interface; throws while not connected. */
    public final synchronized IInterface getService() {
        if (service == null) throw new IllegalStateException("Not connected to the service");
        return service;
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        service = asInterface(binder);
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
