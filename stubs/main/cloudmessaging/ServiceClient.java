// Stand-in for the cloud messaging service client: its connected interface is a MessagingService.
package cloudmessaging;

import android.os.IBinder;
import android.os.IInterface;

public class ServiceClient extends BaseClient {
    @Override
    protected IInterface asInterface(IBinder binder) {
        return new MessagingService(binder);
    }
}
