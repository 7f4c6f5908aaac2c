// Stand-in for the Play services client base: a service connection whose i() is the connected interface.
package com.google.android.gms.common.internal;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

public abstract class a_2 implements ServiceConnection {
    private IInterface service;

    /** Wraps the bound service's binder as its interface. */
    protected abstract IInterface a(IBinder binder);

    /** The connected service interface; throws while not connected. */
    public final synchronized IInterface i() {
        if (service == null) throw new IllegalStateException("Not connected to the service");
        return service;
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        service = a(binder);
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
